/*
 * Builds one monocyclic ring from a Hantzsch-Widman style name, i.e. a list of heteroatom prefixes
 * plus an ending that encodes ring size and saturation. create checks the combination and maps
 * special locant words to explicit positions. It returns null for anything it rejects, so the
 * caller gets no ring for that reading. createParentMolecule gives each heteroatom a ring
 * position, builds ringSize atoms closed into a ring, labels them with numeric and N/N' locants,
 * and tags a default connection point. hasLocant and addDefaultLocantsFrom narrow which locants
 * the ring claims.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.Misc;

import java.util.ArrayList;

/**
 * Represents a Hantzsch-Widman ring (aziridine, diaziridin, azetidine,
 * oxane, tetrazole etc.)
 */
public class HantzschWidmanStr extends Str {

    /**
     * Ring size derived from the ending by getRingSize, or fixed at 5 for the imidazole prefix
     * pair.
     */
    private int ringSize;
    /**
     * Set by isAromatic, but turned off in createParentMolecule when an oline double bond is
     * placed.
     */
    private boolean aromatic;
    private boolean oline;
    /**
     * When no locants are given, iso makes the heteroatoms default to positions 1 and 2.
     */
    private boolean iso;
    /**
     * Heteroatoms in name order; each one's locant-in-parent decides which ring position it
     * occupies.
     */
    private ArrayList<HeteroAtomStr> heteroAtoms;
    
    /**
     * Every rejected combination returns null rather than throwing, including an unknown ending, a
     * bad ring size, or locants that do not match the heteroatom count.
     */
    public static HantzschWidmanStr create(LocantList locants, ArrayList<HeteroAtomStr> heteros, String ending, boolean iso) {
        // A single "stann" prefix with ending "ol" is rejected outright.
        if (is(heteros, ending, "stann", "ol")) {
            return null;
        }
        int ringSize;
        Boolean aromatic; //null means an unrecognized ending
        // Matches exactly the two prefixes "imid" and "azo" with no ending, giving an aromatic
        // five-membered ring.
        if (is(heteros, ending, "imid", "azo", null)) { //imidazole
            ringSize = 5;
            aromatic = true;
        } else {
            if (ending == null) {
                return null;
            }
            // An "ane" ending is accepted only when every heteroatom is a chalcogen.
            if (UtilLegacy.isName(ending, "ane")) {
                for (HeteroAtomStr h : heteros) {
                    if (! Chem.isChalcogen(h.getAtno())) {
                        return null;
                    }
                }
            }
            // Ring size depends on the ending and, for six-membered endings, on the last
            // heteroatom.
            ringSize = getRingSize(ending, heteros.get(heteros.size()-1));
            if (ringSize == -1) {
                return null;
            }
            aromatic = isAromatic(ending);
            if (aromatic == null) {
                return null;
            }
        }
        // In foreign-name mode, a lone "az" in a five-membered ring gets an "ox" inserted in
        // front, so the ring carries oxygen and nitrogen.
        if (heteros.size() == 1 && heteros.get(0).is("az") && ringSize == 5 && N2S.isForeignName()) {
            heteros.add(0, new HeteroAtomStr("ox", 8));
        }
        // A first prefix beginning with "pyr" is allowed only in a five-membered ring.
        if (heteros.get(0).getName().startsWith("pyr") && ringSize != 5) {
            return null;
        }
        if (locants != null) {
            // Special locant words become explicit positions. Example: sym with three heteroatoms
            // in a six-ring gives 1,3,5, with four gives 1,2,4,5, and in a five-ring with three
            // gives 1,2,4. Any other count is rejected.
            if (locants.is(SpecialLocant.sym)) {
                if (ringSize == 6 && heteros.size() == 3) {
                    locants = LocantList.simpleList(1, 3, 5);
                } else if (ringSize == 6 && heteros.size() == 4) {
                    locants = LocantList.simpleList(1, 2, 4, 5);
                } else if (ringSize == 5 && heteros.size() == 3) { 
                    locants = LocantList.simpleList(1, 2, 4);
                } else {
                    return null;
                }
            } else if (locants.is(SpecialLocant.asym)) {
                if ((ringSize == 5 || ringSize == 6) && heteros.size() == 3) {
                    locants = LocantList.simpleList(1, 2, 4);
                } else {
                    return null;
                }
            } else if (locants.is(SpecialLocant.vicinal)) {
                if ((ringSize == 5 || ringSize == 6) && heteros.size() == 3) {
                    locants = LocantList.simpleList(1, 2, 3);
                } else {
                    return null;
                }
            } else {
                // Plain locants are expanded to the heteroatom count and must then match it one to
                // one.
                locants = locants.expandOMP(heteros.size());
                if (locants.size() != heteros.size()) {
                    return null;
                }
            }
        }
        HantzschWidmanStr hw = new HantzschWidmanStr(ringSize, heteros, aromatic, "oline".equals(ending), iso);
        if (locants != null) {
            hw.locantsBefore = locants;
        }
        return hw;
    }

    /**
     * Compares the last component with the ending and the others, back to front, with the
     * heteroatom names. The heteroatom count must equal the component count minus one.
     */
    private static boolean is(ArrayList<HeteroAtomStr> heteros, String ending, String... components) {
        if (! Misc.isEqual(components[components.length-1], ending)) {
            return false;
        }
        if (heteros.size() != components.length-1) {
            return false;
        }
        int i = components.length-1;
        while (--i>=0) {
            if (! components[i].equals(heteros.get(i).getName())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * Returns the ring index where a double bond starts, or -1 when this is not an oline. No
     * locant gives 2, and a single locant 2 or 4 gives that value. That locant is removed from the
     * list as it is read. Any other locant throws.
     */
    private int getDoubleBondPosition() {
        if (! oline) {
            return -1;
        }
        LocantList l = getLocantsBefore();
        if (l == null) {
            return 2;
        } else if (l.size() == 1) {
            Locant loc = l.removeLocant(0);
            if (loc.getValue() == 2) {
                return 2;
            } else if (loc.getValue() == 4) {
                return 4;
            }
        }
        throw new RuntimeException("imidazoline");
    }

    @Override
    public Molecule createParentMolecule() {
        // Locants taken by suffixes no longer number the heteroatoms.
        if (locantsBefore != null && useLocantsForSuffixes(locantsBefore, true)) {
            locantsBefore = null;
        }
        // One locant per heteroatom: they are assigned in order, e.g. "1,3-" puts the first
        // heteroatom at 1 and the second at 3.
        if (locantsBefore != null && locantsBefore.size() == heteroAtoms.size()) {
            // pl. 4-aziridino---
            int n = 0;
            for (Locant l : locantsBefore.getLocantsList()) {
                heteroAtoms.get(n++).setLocantInParent(l);
            }
            locantsBefore = null;
        } else if (heteroAtoms.get(0).getLocantInParent() == null) {
            LocantList locants = null;
            if (is(heteroAtoms, null, "pyr", "az", null)) { //pyrrole etc.: "1-methylpyrrole" "methanopyrrole" etc.
                locants = LocantList.simpleList(1, 2);
            } else if (iso) {
                locants = LocantList.simpleList(1, 2);
            }
            RevolutionParser.setLocants(heteroAtoms, locants, ringSize);
        }
        int doubleBond = getDoubleBondPosition();
        if (doubleBond != -1) {
            aromatic = false;
        }
        // Every ring bond gets bond type 4 when aromatic and 1 otherwise, apart from the single
        // oline double bond.
        int bondType = aromatic ? 4 : 1;
        String currentN = "N";
        Molecule res = Util.newMolecule();
        // Atom index i carries locant i+1 and is carbon unless a heteroatom sits at that position.
        for (int i=0; i<ringSize; i++) {
            HeteroAtomStr hetero = getHeteroAt(i+1);
            int atno;
            if (hetero == null) {
                atno = 6;
            } else {
                atno = hetero.getAtno();
            }
            MolAtom a = new MolAtom(atno);
            if (hetero != null) {
                hetero.getLocantInParent().getLocant(0).applyTo(a);
            }
            addLocant(a, Integer.toString(i + 1));
            // Nitrogens also get N, N', N'' and so on in ring order.
            if (atno == 7) {
                addLocant(a, currentN);
                currentN += "'";
            }
            res.add(a);
            // Only the first ring atom has default hydrogens enabled.
            if (i == 0) {
                Util.enableDefaultHydro(a);
            }
            int bond;
            // The bond from atom i-1 to atom i is the double bond when i equals doubleBond.
            // Example: value 2 makes the bond between locants 2 and 3 double.
            if (doubleBond == i) {
                bond = 2;
            } else {
                bond = bondType;
            }
            if (i > 0) {
                res.add(new MolBond(res.getAtom(i-1), a, bond));
            }
            // The closing bond from the last atom back to the first always uses the plain ring
            // bond type.
            if (i == ringSize-1) {
                res.add(new MolBond(res.getAtom(0), a, bondType));
            }
        }
        // One atom is tagged with both the defCon and defaultRadical locants, unless no connection
        // point is found.
        MolAtom def = getDefaultConnectionPoint(res);
        if (def != null) {
            addLocant(def, "defCon");
            addLocant(def, "defaultRadical");
        }
        return res;
    }

    /**
     * Returns the default connection point: position 1 in imidazole,
     * otherwise the first ring atom that has implicit hydrogens.
     */
    private MolAtom getDefaultConnectionPoint(Molecule res) {
        // Imidazole always connects at position 1. Otherwise Util.valenceCheck runs before the
        // scan for the first atom reporting implicit hydrogens, and null is returned if none has
        // any.
        if (isImidazole()) {
            return res.getAtom(0);
        }
        Util.valenceCheck(res);
        for (int i=0; i<ringSize; i++) {
            MolAtom a = res.getAtom(i);
            if (a.getImplicitHcount() > 0) {
                return a;
            }
        }
        return null;
    }
    
    /**
     * True for a five-membered ring whose two heteroatoms are nitrogens at positions 1 and 3.
     */
    private boolean isImidazole() {
        return ringSize == 5 && heteroAtoms.size() == 2 && 
                heteroAtoms.get(0).getAtno() == 7 && heteroAtoms.get(1).getAtno() == 7 &&
                heteroAtoms.get(0).getLocantInParent().is(SimpleLocant.One) && 
                heteroAtoms.get(1).getLocantInParent().is(SimpleLocant.Three);
    }
    
    /**
     * Finds the heteroatom placed at this ring position by its simple locant value; null means the
     * position is carbon.
     */
    private HeteroAtomStr getHeteroAt(int locant) {
        for (HeteroAtomStr hetero : heteroAtoms) {
            if (hetero.getLocantInParent().getSimpleLocant().getValue() == locant) {
                return hetero;
            }
        }
        return null;
    }

    private HantzschWidmanStr(int ringSize, ArrayList<HeteroAtomStr> heteroAtoms, boolean aromatic, boolean oline, boolean iso) {
        name = "HW";
        this.ringSize = ringSize;
        this.aromatic = aromatic;
        this.oline = oline;
        this.heteroAtoms = heteroAtoms;
        this.iso = iso;
    }

    /**
     * Endings starting with ir, et, ol, ep, oc, on or ec give 3, 4, 5, 7, 8, 9 or 10 directly. The
     * six-membered endings depend on the Hantzsch-Widman group of the last heteroatom. For
     * example, "ine" is accepted for groups 6A or 6B or a "phosphor" prefix. -1 means the pair is
     * rejected.
     */
    private static int getRingSize(String ending, HeteroAtomStr h) {
        if (ending.startsWith("ir")) {//irine
            return 3;
        } else if (ending.startsWith("et")) { //4-ring ending
            return 4;
        } else if (ending.startsWith("ol")) {
            return 5;
        } else if (ending.startsWith("ep")) { //7-membered
            return 7;
        } else if (ending.startsWith("oc")) { //8-membered
            return 8;
        } else if (ending.startsWith("on")) { //9-membered
            return 9;
        } else if (ending.startsWith("ec")) { //10-membered
            return 10;
        }
        int atno = h.getAtno();
        if (UtilLegacy.isName(ending, "ane")) {
            if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6A) {
                return -1;
            } else {
                return 6;
            }
        } else if (UtilLegacy.isName(ending, "inine")) {
            if (Chem.getHantzschWidmanGroup(atno) != Chem.HantzschWidmanGroup.Group6C) {
                return -1;
            } else {
                return 6;
            }
        } else if (UtilLegacy.isName(ending, "inane")) {
            Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
            if (group != Chem.HantzschWidmanGroup.Group6B &&
                group != Chem.HantzschWidmanGroup.Group6C) {
                return -1;
            } else {
                return 6;
            }
        } else if (UtilLegacy.isName(ending, "ine")) {
            Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(atno);
            if (group != Chem.HantzschWidmanGroup.Group6A &&
                group != Chem.HantzschWidmanGroup.Group6B &&
                !h.is("phosphor")) {
                return -1;
            } else {
                return 6;
            }
        } else {
            return -1;
        }
    }

    /**
     * Three-way result: false for saturated endings, true for unsaturated ones, and null for an
     * unknown ending, which makes create reject. The "idine"/"idin" checks come before "ine"/"in",
     * so "etidine" is saturated.
     */
    private static Boolean isAromatic(String ending) {
        if (ending.endsWith("ane") || ending.endsWith("an") ||
                ending.endsWith("idine") || ending.endsWith("idin")) {
            return false;
        } else if (ending.endsWith("ine") || ending.endsWith("in") ||
                UtilLegacy.isName(ending, "irene") || UtilLegacy.isName(ending, "ete") || UtilLegacy.isName(ending, "ole") ||
                UtilLegacy.isName(ending, "olene")) {
            return true;
        } else if ("olid".equals(ending)) {//azolidine, oxolidine etc.
            return false;
        } else {
            return null;
        }
    }

    @Override
    public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
        // An unlocanted "benz" substituent is rejected, since the ring cannot place a benzo
        // fusion.
        if (locant == null && substituent.is("benz")) {
            throw new RuntimeException("Unrecognized benzofused");
        }
        super.addSubstituent(locant, substituent, prepend);
    }

    @Override
    public void addDefaultLocantsFrom(Molecule m, boolean suffix) {
        // Only suffix default locants pass through to super; other default locants are ignored.
        if (suffix) {
            super.addDefaultLocantsFrom(m, true);
        }
    }

    @Override
    public boolean hasLocant(Locant l, boolean strictGreek) {
        // Greek-letter locants are never claimed; numbers from 1 to ringSize always are, and
        // anything else goes to super.
        if (l.isGreekLetter()) {
            return false;
        }
        int val = l.getSimpleValue();
        if (val >= 1 && val <= ringSize) {
            return true;
        }
        return super.hasLocant(l, strictGreek);
    }
}

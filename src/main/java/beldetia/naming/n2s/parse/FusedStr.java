/*
 * Builds the molecule for a fused ring name by merging one or more attached components onto a base
 * component. create chains successive fusions: when the left side is already a FusedStr, its old
 * base becomes one more attached component, so attached and fusions grow as index-aligned pairs.
 * createParentMolecule first moves the hydrogens and non-hetero substituents of the attached
 * components onto this object, then copies the base molecule and resolves each fusion against the
 * base. It then merges every attached component in list order and finally labels the atoms with
 * locants from NamingCentral numbering.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.FirstOrderFusion;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.HigherOrderFusion;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FusedStr extends Str {

    /**
     * Parallel to fusions: attached entry i is joined by fusions entry i, and addAttached is the
     * only place that appends to either list, so both always have the same length.
     */
    List<Str> attached = new ArrayList<Str>(5);
    List<SingleFusion> fusions = new ArrayList<SingleFusion>(5);
    /**
     * Base component; first-order fusions resolve their parent atoms against it, and its molecule
     * is the starting point of the combined molecule.
     */
    Str rightStructure;
    /**
     * Locants set aside by getLocantInParent when more than one was given;
     * getSubstructureSubstituents hands them out front to back to substituents lifted from
     * attached components.
     */
    LocantList tmpLocants;

    public static FusedStr create(Str leftStructure, FusionDescriptor fusion, Str rightStructure) {
        // Chaining reuses and mutates the existing FusedStr instead of creating a new one, so a
        // name with n fusion steps yields one object.
        if (leftStructure instanceof FusedStr) {
            //in this case rightStructure is the first fusion component of leftStructure
            //so we need to add the earlier rightStructure to leftStructure
            FusedStr fused = (FusedStr) leftStructure;
            // The base of the earlier step becomes an attached component, joined by the newly
            // parsed descriptor.
            Str middle = fused.rightStructure;
            fused.addAttached(middle, fusion);
            fused.rightStructure = rightStructure;
            rightStructure.makeFusedComponent();
            return fused;
        }
        return new FusedStr(leftStructure, fusion, rightStructure);
    }
    
    private FusedStr(Str leftStructure, FusionDescriptor fusion, Str rightStructure) {
        name = "FusedStr";
        leftStructure.makeFusedComponent();
        rightStructure.makeFusedComponent();
        addAttached(leftStructure, fusion);
        this.rightStructure = rightStructure;
        // A fused component keeps no radical of its own once it is merged into the fused system.
        if (leftStructure.radical != null) {
            leftStructure.remove(leftStructure.radical);
        }
    }

    /**
     * Adds one attached entry per single fusion in the descriptor; from the second fusion on a
     * clone is stored, so each fusion merges its own copy. Example: a descriptor with two fusions
     * stores the component and one clone.
     */
    private void addAttached(Str leftStructure, FusionDescriptor fusion) {
        for (int i=0; i<fusion.size(); i++) {
            SingleFusion f = fusion.getFusion(i);
            fusions.add(f);
            if (i > 0) {
                leftStructure = leftStructure.clone();
            }
            attached.add(leftStructure);
        }
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    /**
     * Unlocanted "ane"/"an"/"ene"/"en" suffixes are passed on to the base component.
     */
    @Override
    public void addSuffix(Suffix suffix) {
        if (!suffix.hasLocant() && (suffix.is("ane") || suffix.is("an") || suffix.is("ene")  || suffix.is("en") )) {
            rightStructure.addSuffix(suffix);
        } else {
            super.addSuffix(suffix);
        }
    }

    @Override
    public Molecule createParentMolecule() {
        for (Str leftStructure : attached) {
            //in this case all of their attached stuff become part of us
            getSubstructureHydrogens(leftStructure);
            getSubstructureSubstituents(leftStructure);
        }
        Molecule rightMolecule = rightStructure.getMolPublic();
        Molecule m = Util.newMolecule();
        // The base molecule is fused into an empty molecule, so m starts as a copy of the base to
        // which the attached components are then merged.
        m.fuse(rightMolecule);
        // Fusion atoms are resolved against the base before any merge, while its atoms are still
        // in their original molecule.
        for (SingleFusion f : fusions) {
            f.resolveAtoms(rightStructure);
        }
        // Order matters: entry i uses fusions entry i, and a higher-order fusion at rank i merges
        // into an attached component further down the list.
        for (int i=0; i<attached.size(); i++) {
            fuseAtoms(attached.get(i), m, fusions.get(i), i);
        }
        //atom mapping:
        clearNumbering(m);
        int[] numbering = NamingCentral.getNumbering(m, true);
        setAtomMap(m, numbering);
        return m;
    }

    @Override
    public LocantList getLocantInParent() {
        // With more than one locant, the list moves to tmpLocants and an empty list replaces it,
        // so super sees no locants. The set-aside locants are later assigned to substituents moved
        // from components.
        if (locantInParent != null && locantInParent.size() > 1) {
            tmpLocants = locantInParent;
            locantInParent = new LocantList();
        }
        return super.getLocantInParent();
    }

    public List<Str> getAttachedComponents() {
        return attached;
    }

    /**
     * rank is the index of the component in attached, used to search for a higher-order parent.
     */
    private void fuseAtoms(Str leftStructure, Molecule m, SingleFusion fusion, int rank) {
        if (fusion instanceof FirstOrderFusion) {
            fuseAtoms(leftStructure, m, (FirstOrderFusion)fusion);
        } else {
            fuseAtoms(leftStructure, (HigherOrderFusion)fusion, rank);
        }
    }

    /**
     * Merges a first-order fusion into the combined molecule. The child molecule is added to m
     * first. The bonds between consecutive parent fusion atoms are then removed, and each child
     * atom is merged into its parent counterpart. Example: parent atoms p0, p1 and child atoms c0,
     * c1 drop bond p0-p1, then merge c0 into p0 and c1 into p1.
     */
    private void fuseAtoms(Str leftStructure, Molecule m, FirstOrderFusion numbering) {
        Str left = leftStructure;
        Molecule leftMolecule = left.getMolPublic();
        MolAtom[] childFusionAtoms = getChildFusedAtoms(numbering, left);
        MolAtom[] parentFusionAtoms = numbering.getParentAtoms();
        fuseCleared(m, leftMolecule);
        for (int i=1; i<parentFusionAtoms.length; i++) {
            // Consecutive parent atoms must be bonded; a gap means the fusion locants do not
            // describe a ring edge.
            MolBond b = parentFusionAtoms[i-1].getBondTo(parentFusionAtoms[i]);
            if (b == null) {
                throw new NameImportException("Invalid fused numbering: "+numbering);
            }
            m.removeBond(b);
        }
        for (int i=0; i<parentFusionAtoms.length; i++) {
            Util.mergeAtoms(m, childFusionAtoms[i], parentFusionAtoms[i]);
        }
    }

    /**
     * Merges a higher-order fusion into another attached component instead of the combined
     * molecule. That parent is chosen by the prime count of the first lower-order locant. Both
     * sides must give exactly two locants, and primes are stripped before atom lookup.
     */
    private void fuseAtoms(Str leftStructure, HigherOrderFusion fusion, int rank) {
        Str left = leftStructure;
        Molecule leftMolecule = left.getMolPublic();
        Str parent = getParentFromOrder(fusion.getLowerOrderLocants().get(0).getPrimes(), rank);
        Molecule m = parent.getMolPublic();
        {   //child's atoms:
            List<Locant> leftLocants = fusion.getHigherOrderLocants();
            if (leftLocants.size() != 2) {
                throw new RuntimeException("Unsupported fusion type");
            }
            MolAtom left0 = left.getAtom(leftLocants.get(0).withoutPrimes());
            MolAtom left1 = left.getAtom(leftLocants.get(1).withoutPrimes());
            List<Locant> rightLocants = fusion.getLowerOrderLocants();
            if (rightLocants.size() != 2) {
                throw new RuntimeException("Unsupported fusion type");
            }
            MolAtom right0 = parent.getAtom(rightLocants.get(0).withoutPrimes());
            MolAtom right1 = parent.getAtom(rightLocants.get(1).withoutPrimes());
            fuseCleared(m, leftMolecule);
            // The two parent atoms must share a bond, which is removed before each child atom is
            // merged onto its matching parent atom.
            if (right0.isBoundTo(right1)) {
                m.removeBond(right0.getBondTo(right1));
                Util.mergeAtoms(m, left0, right0);
                Util.mergeAtoms(m, left1, right1);
            } else {
                throw new NameImportException("Invalid fused numbering: "+fusion);
            }
        }
    }

    /**
     * converts the numbering[] to the fused locants:
     * sometimes atoms are not given a locant, this happens:
     * - if the atom is shared among the fused components (it only gets the higher locant)
     * - if the atom is bridgehead (but not interrupting the ring at the fusion):
     *   the locants just increase by one counted from the letter
     */
    private MolAtom[] getChildFusedAtoms(FirstOrderFusion numbering, Str left) {
        // Expects letters + 1 atoms, e.g. a fusion over one letter (one bond) needs two child
        // atoms. Numbers are read until the first null, and any shortfall is filled from common
        // neighbours.
        List<MolAtom> res = new LinkedList<MolAtom>();
        int right = numbering.getLetters().length + 1;
        for (int i = 0; i<right; i++) {
            SimpleLocant locant = numbering.getNumber(i);
            if (locant == null) {
                break;
            }
            res.add(left.getAtom(locant));
        }
        if (res.size() < right) {
            addFusionAtoms(res);
        }
        return res.toArray(new MolAtom[res.size()]);
    }

    /**
     * For each consecutive pair that is not bonded, inserts an atom bonded to both and steps past
     * it; the loop bound is re-read as the list grows. Example: [a, c] with a-b-c becomes [a, b,
     * c].
     */
    private void addFusionAtoms(List<MolAtom> res) {
        for (int i=1; i<res.size(); i++) {
            MolAtom prev = res.get(i-1);
            MolAtom cur = res.get(i);
            if (! prev.isBoundTo(cur)) {
                MolAtom between = commonNeighbour(prev, cur);
                if (between != null) {
                    res.add(i, between);
                    i++;
                }
            }
        }
    }

    /**
     * Returns the first ligand of a that is also bonded to b, or null when the atoms share no
     * neighbour.
     */
    private MolAtom commonNeighbour(MolAtom a, MolAtom b) {
        for (MolAtom neighbour : a.ligands()) {
            if (b.isBoundTo(neighbour)) {
                return neighbour;
            }
        }
        return null;
    }

    /**
     * Looks only at entries after rank whose fusion order equals the prime count; the first match
     * wins, and no match throws.
     */
    private Str getParentFromOrder(int primes, int rank) {
        for (int i=rank+1; i<fusions.size(); i++) {
            if (fusions.get(i).getOrder() == primes) {
                return attached.get(i);
            }
        }
        throw new RuntimeException("Invalid number of primes in fusion: "+primes);
    }

    /**
     * A null numbering leaves the atoms unlabelled; otherwise numbering entry i gives the locant
     * of atom i of m.
     */
    private void setAtomMap(Molecule m, int[] numbering) {
        if (numbering == null) {
            return;
        }
        for (int i=0; i<numbering.length; i++) {
            setLocant(m.getAtom(i), beldetia.marvin.io.formats.name.nameexport.Util.locant(numbering[i]));
        }
    }

    //the following methods converts the beldetia fused locants to IUPAC fused locants

    private int getLocant(int number) {
        if (number > 100) { //fused
            int letter = (number/100) % 10;
            int index = (number / 10000);
            if (letter == 0) { //shared atom
                index /= 100;
            }
            return index+letter;
        } else {
            return number;
        }
    }

    private void getSubstructureHydrogens(Str substruc) {
        for (Hydro hydro : substruc.getHydros()) {
            addHydro(hydro);
        }
    }

    /**
     * Moves every non-hetero substituent from the component onto this object; hetero substituents
     * stay with the component. After each removal i is stepped back, so the shifted next entry is
     * not skipped.
     */
    private void getSubstructureSubstituents(Str substruc) {
        boolean useLocant = false;
        for (int i=0; i<substruc.substituentCount(); i++) {
            Str ligand = substruc.substituents.get(i);
            if (! UtilLegacy.isHetero(ligand)) {
                addSubstituent(ligand);
                ligand.setParent(this);
                substruc.removeSubstituent(i);
                // An unlocanted substituent takes the next set-aside locant first. It falls back
                // to this object's own first locant only if no set-aside locant was used earlier
                // in this call.
                if (ligand.getLocantInParent() == null) {
                    if (tmpLocants != null && tmpLocants.size() > 0) {
                        ligand.setLocantInParent(tmpLocants.getLocant(0));
                        tmpLocants.removeLocant(0);
                        useLocant = true;
                    } else if (getLocantInParent() != null) {
                        if (! useLocant) {
                            ligand.setLocantInParent(getLocantInParent().getLocant(0));
                            removeLocant(0);
                        }
                    }
                }
                i--;
            }
        }
    }

    private boolean needToDeleteHydrogens(Str struc) {
        if (struc.is("inden") || struc.is("pyrazol")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public FusedStr clone() {
        // The attached list is rebuilt through Str.clone with the new object as owner, and the
        // base is cloned as well.
        FusedStr res = (FusedStr) super.clone();
        res.attached = Str.clone(attached, res);
        res.rightStructure = rightStructure.clone();
        return res;
    }

    private static final boolean dbg = false;

    private void dbg(String msg) {
        System.out.println(msg);
    }
}

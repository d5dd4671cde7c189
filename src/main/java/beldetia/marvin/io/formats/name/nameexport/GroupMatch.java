/*
 * Records one match of a dictionary structure: map[i] is the index in the working molecule of the
 * atom matched to query atom i. Its methods carry the match over to the atoms. They write query
 * aliases as locant labels onto both the submolecule and the original atoms, record which part
 * owns the matched original atoms, list those atoms, and return the E/Z double bond of the group.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/** represents a match of a {@link GroupDictionary.Structure} in the 
 * molecule being processed. */
class GroupMatch {
    /** what structure this is */
    GroupDictionary.Structure group;
    /** atoms of molecule matched to atoms of the querymol. */
    int[] map;
    ArrayList substituentRoots;
    
    GroupMatch(GroupDictionary.Structure group, 
                      int[] map, 
                      ArrayList substituentRoots) {
        this.group = group;
        this.map = map;
        this.substituentRoots = substituentRoots;
    }

    /**
     * Sets the locants given by the aliases of the query atoms on the
     * matched atoms, both locally and globally. For a carbamimidamido
     * substituent the N and N' locants may be exchanged.
     */
    void setSpecialLocants(Acyclic acyclic, CharacteristicGroup g) {
        Molecule m = acyclic.m;
        Molecule query = group.query;
        // For a urea-type suffix with exactly one outside attachment, every matched atom gets an
        // empty label in place of its query alias.
        boolean noLocants = group.suffixName != null 
            && group.suffixName.endsWith("urea")
            && nbSubstituents(acyclic) == 1;
        // A null alias clears the label through setLocant instead of setting it.
        for (int i = map.length; --i >= 0; ) {
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            MolAtom queryAtom = query.getAtom(i);
            String locant = noLocants ? "" : queryAtom.getAliasstr();
            setLocantGlobally(localMatched, locant);
        }
        if ("carbamimidamido".equals(group.prefixName)
                && isPossiblySubstituent(g, acyclic)
                && "N'".equals(g.radical.getExtraLabel())) {
            //carbamimidamido: the radical atom gets locant N, the other
            //nitrogen gets N'
            MolAtom otherN = m.getAtom(map[3]);
            assert "N".equals(otherN.getExtraLabel());
            setLocantGlobally(g.radical, "N");
            setLocantGlobally(otherN, "N\'");
        }
    }
    
    /**
     * Labels both the submolecule atom and its original-molecule atom, so code reading either
     * molecule sees the same locant.
     */
    private static void setLocantGlobally(MolAtom atom, String locant) {
        setLocant(atom, locant);
        setLocant(SubmoleculeBuilder.originalAtom(atom), locant);
    }
    
    private static void setLocant(MolAtom atom, String locant) {
        if (locant == null) {
            atom.clearExtraLabel();
        } else {
            atom.setExtraLabel(locant);
        }
    }
    
    /**
     * Returns true when the group has a root, or when the acyclic part's root bond touches the
     * radical atom.
     */
    private boolean isPossiblySubstituent(CharacteristicGroup g, Acyclic acyclic) {
        if (g.root != null) {
            return true;
        }
        if (acyclic.rootBond != null && 
            (SubmoleculeBuilder.sameAtom(acyclic.rootBond.getAtom1(), g.radical) || 
             SubmoleculeBuilder.sameAtom(acyclic.rootBond.getAtom2(), g.radical))) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the number of atoms attached to acyclic.m's map atoms
     * that are not in the map.
     */
    private int nbSubstituents(Acyclic acyclic) {
        Molecule m = acyclic.m;
        int res = 0;
        for (int i = map.length; --i >= 0;) {
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            MolAtom matched = acyclic.global(localMatched);
            // Counts once per bond, so an outside atom bonded to two matched atoms adds 2.
            for (int j = matched.getBondCount(); --j >= 0;) {
                MolAtom n = matched.getLigand(j); 
                // Falls back to the neighbour itself when it has no counterpart in m.
                MolAtom neighbour = SubmoleculeBuilder.localAtom(n, m);
                if (neighbour == null) {
                    neighbour = n;
                }                
                int index = m.indexOf(neighbour);
                if (Util.indexOf(index, map) == -1) {
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * Maps the original atom of each matched atom to res. Query atoms with atomic number 131 are
     * skipped and get no owner.
     */
    void setOwners(Molecule m, HashMap atomOwner,
                          Part res) {
        Molecule query = group.query;
        for (int i = map.length; --i >= 0;) {
            MolAtom queryAtom = query.getAtom(i);
            if (queryAtom.getAtno() == 131) {
                continue;
            }
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            atomOwner.put(
                SubmoleculeBuilder.originalAtom(localMatched),
                res);
        }
    }

    /**
     * Does nothing when atoms or the owners map is null. Null entries, such as those getAtoms
     * leaves, are skipped.
     */
    static void setOwners(MolAtom[] atoms, 
                                 Part res) {
        if (atoms == null || res.owners == null) {
            return;            
        }
        for (int i = atoms.length; --i >= 0; ) {
            MolAtom a = atoms[i];
            if (a == null) {
                continue;
            }
            res.owners.put(a, res);
        }
    }

    /**
     * Returns an array parallel to map holding original atoms, with null where the query atom has
     * atomic number 131.
     */
    MolAtom[] getAtoms(Acyclic acyclic) {
        Molecule m = acyclic.m;
        Molecule query = group.query;
        MolAtom[] res = new MolAtom[map.length]; 
        for (int i = map.length; --i >= 0; ) {
            MolAtom queryAtom = query.getAtom(i);
            if (queryAtom.getAtno() == 131) {
                continue;
            }
            int atom = map[i];
            MolAtom localMatched = m.getAtom(atom);
            res[i] = SubmoleculeBuilder.originalAtom(localMatched);
        }
        return res;
    }

    /**
     * Returns the bond in the working molecule between the atoms matched to the group's double
     * bond, only when Canonicalizer reports a nonzero stereo value for it. Otherwise, and for
     * groups without a double bond, it returns null.
     */
    MolBond getEZBond(Acyclic acyclic, CharacteristicGroup g) {
        if (group.doubleBond == null) {
            return null;
        }
        Molecule m = acyclic.m;
        Molecule query = group.query;
        int ga1 = query.indexOf(group.doubleBond.getAtom1());
        int ga2 = query.indexOf(group.doubleBond.getAtom2());
        MolAtom a1 = m.getAtom(map[ga1]);
        MolAtom a2 = m.getAtom(map[ga2]);
        if (Canonicalizer.getStereo(a1, a2) != 0) {
            return a1.getBondTo(a2);
        } else {
            return null;
        }
    }
}

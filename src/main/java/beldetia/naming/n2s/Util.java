package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility functions
 */
public class Util {

    /**
     * Molecule property key of the valence check marker; new molecules get it set to "N".
     */
    public static final String VALENCE_CHECK_MARKER = "ValenceCheck";

    /**
     * New molecules have no coordinates (dim 0) and carry the valence check marker "N". The empty
     * case of parseSmilesOrAny builds a plain Molecule with neither.
     */
    public static Molecule newMolecule() {
        Molecule res = new Molecule();
        res.setDim(0);
        res.setProperty(VALENCE_CHECK_MARKER, "N");
        return res;
    }

    public static void mergeAtoms(Molecule molecule, MolAtom atom1, MolAtom atom2) {
        molecule.mergeAtoms(atom1, atom2);
    }

    /**
     * Every occurrence of key in the alias string is replaced by its upper-case form, so a key
     * that is already upper case leaves the alias unchanged.
     */
    public static void disableKeyword(MolAtom atom, String key) {
        atom.setAliasstr(atom.getAliasstr().replace(key, key.toUpperCase()));
    }

    public static boolean isDefaultHydro(MolAtom atom) {
        return atom.getExtraLabel() != null && atom.getExtraLabel().equals("defHydro");
    }

    /**
     * Overwrites any other extra label on the atom; disableDefaultHydro clears the label to null.
     */
    public static void enableDefaultHydro(MolAtom atom) {
        atom.setExtraLabel("defHydro");
    }

    public static void disableDefaultHydro(MolAtom atom) {
        atom.setExtraLabel(null);
    }

    /**
     * @return if the atom is an OH or analog group whose neighbour has a double bond
     *         to an oxygen or analog (as the OH in COOH)
     */
    public static boolean isOHOrAnalogInCOOH(MolAtom atom) {
        if (!isOHOrAnalog(atom)) {
            return false;
        }
        // Holds because isOHOrAnalog accepts only atoms with exactly one bond, so ligand 0 is the
        // neighbour.
        assert atom.getBondCount() == 1;
        return hasKetoneBond(atom.getLigand(0));
    }

    /**
     * Only type-2 bonds count, so the single-bonded OH atom itself never matches; in COOH the
     * carbonyl O is the one found.
     */
    private static boolean hasKetoneBond(MolAtom atom) {
        for (final MolAtom ligand : atom.getLigands()) {
            if (isOxygenOrAnalog(ligand)) {
                if (atom.getBondTo(ligand).getType() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return if the atom is a O, S, Se or Te with one single bond (thus a OH, SH, SeH or TeH group
     *         or a 'OX' group)
     */
    public static boolean isOHOrAnalog(MolAtom atom) {
        if (!isOxygenOrAnalog(atom)) {
            return false;
        }
        if (atom.getBondCount() != 1) {
            return false;
        }
        return atom.getBond(0).getType() == 1;
    }

    /**
     * 8, 16, 34 and 52 are O, S, Se and Te. Null gives false, so callers may pass a missing
     * neighbour.
     */
    public static boolean isOxygenOrAnalog(MolAtom atom) {
        if (atom == null) {
            return false;
        }
        final int atno = atom.getAtno();
        return atno == 8 || atno == 16 || atno == 34 || atno == 52;
    }

    public static boolean isAtom(MolAtom atom, int atno) {
        if (atom == null) {
            return false;
        }
        return atom.getAtno() == atno;
    }

    /**
     * Describes the valence error in the molecule
     *
     * @param mol a molecule that has valence errors
     * @return a description of the first atom that has valence error, or "unknown"
     */
    public static String describeValenceError(Molecule mol) {
        // Uses the atom's own valence error flag, not the tolerant rules of hasValenceError below,
        // so the two can disagree.
        for (final MolAtom atom : mol.getAtomArray()) {
            if (atom.hasValenceError()) {
                return atom + ": valence=" + atom.getValence();
            }
        }
        return "unknown";
    }

    /**
     * @param mol a molecule that has validation errors
     * @return the atoms that have valence error
     */
    public static List<MolAtom> findValenceErrors(Molecule mol) {
        // Returns null rather than an empty list when no atom has an error; callers must test for
        // null.
        List<MolAtom> res = null; // Null means no errors
        for (final MolAtom atom : mol.getAtomArray()) {
            if (hasValenceError(atom)) {
                if (res == null) {
                    res = new LinkedList<>();
                }
                res.add(atom);
            }
        }
        return res;
    }

    /**
     * Checks for valences above the maxvalence of the given atom,
     * accepting certain halogen and oxygen valences and complex metals.
     *
     * @return whether there is a valence error on this atom
     */
    public static boolean hasValenceError(MolAtom atom) {
        final int atno = atom.getAtno();
        final int valence = Chem.getValence(atom);
        final int charge = atom.getCharge();

        //these valences are accepted
        switch (atno) {
            case 17: {
                if (valence == 7) {
                    return false;
                }
            }
            case 53:
            case 35: {
                if (valence == 5 || valence == 7) {
                    return false;
                }
            }
            case 8: {
                if (valence == 4 && charge == 1) {
                    return false;
                }
            }
        }

        //complex metal compounds are not reported
        if (ElementStr.isComplexMetal(atom)) {
            return false;
        }

        // Only a valence above the element maximum counts; a valence below it is never reported
        // here.
        return valence > Chem.maxValence(atno);
    }

    /**
     * @param structure a SMILES, an InChI, a CAS number or an MRV structure
     * @return the structure parsed as Molecule
     * @throws MolFormatException if the structure cannot be imported
     */
    public static Molecule parseSmilesOrAny(String structure) throws MolFormatException {
        // Checked before charAt(0) below, which would throw on an empty string.
        if (structure.isEmpty()) {
            return new Molecule();
        }
        // Order matters: the InChI prefix is tested first, then '<' for MRV, then a CAS number,
        // and anything else is read as CXSMILES.
        if (structure.startsWith("InChI=")) {
            return MolImporter.importMol(structure, "inchi");
        } else if (structure.charAt(0) == '<') {
            if (!structure.startsWith("<?xml")) {
                // Wrap bare MRV content into a full document
                structure = "<?xml version='1.0'?>"
                        + "<cml>"
                        + "<MDocument>"
                        + "<MChemicalStruct>" + structure + " </MChemicalStruct>"
                        + "</MDocument>"
                        + "</cml>";
            }
            return MolImporter.importMol(structure);
        } else if (CASNumberConverter.isCASNumber(structure)) {
            return CASNumberConverter.convertCasNumber(structure);
        } else {
            return Formats.importCxSmiles(structure);
        }
    }

    /**
     * @param atom an atom
     * @return whether the given atom is part of a ring or not
     */
    public static boolean isRingAtom(MolAtom atom) {
        // An atom without bonds gives false; one ring bond is enough for true.
        try {
            int i = atom.getBondCount();
            while (--i >= 0) {
                if (atom.getParent().isRingBond(atom.getParent().indexOf(atom.getBond(i)))) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            // e.g. the atom is not part of any molecule
            return false;
        }
    }

    public static void addBond(MoleculeGraph graph, MolBond bond) {
        // The duplicate check runs before the self-bond check; the graph is unchanged when either
        // throws.
        if (bond.getAtom1().getBondTo(bond.getAtom2()) != null) {
            throw new RuntimeException("Duplicate bond");
        } else if (bond.getAtom1() == bond.getAtom2()) {
            throw new RuntimeException("Invalid bond between the same atom");
        }
        graph.add(bond);
    }

    /**
     * @return the atom that is common in the two bonds
     */
    public static MolAtom commonAtom(MolBond bond1, MolBond bond2) {
        // Returns null if no end is shared; for two bonds sharing both ends, the first atom of
        // bond1 is returned.
        final MolAtom bond1Atom1 = bond1.getAtom1();
        final MolAtom bond1Atom2 = bond1.getAtom2();
        final MolAtom bond2Atom1 = bond2.getAtom1();
        final MolAtom bond2Atom2 = bond2.getAtom2();
        if (bond1Atom1 == bond2Atom1 || bond1Atom1 == bond2Atom2) {
            return bond1Atom1;
        } else if (bond1Atom2 == bond2Atom1 || bond1Atom2 == bond2Atom2) {
            return bond1Atom2;
        }
        return null;
    }

    /** Runs valenceCheck on the molecule, restoring its valence check setting afterwards.
     */
    public static void valenceCheck(Molecule molecule) {
        // The previous setting is put back after the check, so a molecule with checking disabled
        // stays disabled.
        final boolean valenceCheck = molecule.isValenceCheckEnabled();
        molecule.setValenceCheckEnabled(true);
        molecule.valenceCheck();
        molecule.setValenceCheckEnabled(valenceCheck);
    }

    public static int getImplicitHcount(MolAtom atom) {
        // Run the valence check if the parent is not set to do valence check.

        if (atom.getParent() != null && !atom.getParent().isValenceCheckEnabled()) {
            atom.valenceCheck();
        }
        return atom.getImplicitHcount();
    }

    public static int[] getGraphInvariants(Molecule molecule) {
        // One entry per atom of the molecule.
        final int[] grinv = new int[molecule.getAtomCount()];
        if (!molecule.isValenceCheckEnabled()) {
            valenceCheck(molecule);
        }
        molecule.getGrinv(grinv);
        return grinv;
    }

    public static String getProperty(Molecule molecule, String key) {
        // A missing key gives null; any other value is returned through toString.
        final Object prop = molecule.properties().getObject(key);
        if (prop == null) {
            return null;
        } else {
            return prop.toString();
        }
    }

    /** Like {@link MolAtom#MolAtom(int)} but checks the atno for validity */
    public static MolAtom newMolAtom(int atomicNumber) {
        // Fails with an unchecked exception instead of building an atom with an invalid atomic
        // number.
        if (!MolAtom.checkAtno(atomicNumber)) {
            throw new RuntimeException("Invalid atno: " + atomicNumber);
        }
        return new MolAtom(atomicNumber);
    }

    /**
     * @param bond a bond in a molecule
     * @param stereoFlag stereo flags from {@link MolBond#getFlags()}
     */
    public static boolean setEZ(MolBond bond, int stereoFlag) {
        // 1008 equals 0x3f0, the mask hasEZ tests, so only those flag bits are replaced. Returns
        // false only when the parent computes no E/Z for the bond, and then those bits are
        // cleared.
        bond.setFlags(stereoFlag, 1008);
        final int actual = bond.getParent().getStereo2(bond);
        if (actual == stereoFlag) {
             // if we could set E/Z and it gave the same value back it was consistent with the 2d structure
            return true;
        } else if (actual == 0) {
            // if we could not set E/Z it was not consistent with the 2d structure
            bond.setFlags(0, 1008);
            return false;
        } else {
            // some other E/Z configuration got assigned
            bond.setFlags(actual, 1008);
            return true;
        }
    }

    public static boolean hasEZ(MolBond bond) {
        return (bond.getFlags() & 0x3f0) != 0;
    }

    /**
     * Iterate over all neighbours of an atom, and return
     * atoms belonging to NON-cyclic bonds
     *
     * @param atom an atom
     * @return an object to iterate over the neighbours of the atom
     */
    public static Iterable<MolAtom> nonCyclicNeighbours(MolAtom atom) {
        // The atom must belong to a graph. The result is a new list, so later changes to the
        // molecule do not affect it.
        final MoleculeGraph graph = atom.getParent();

        final List<MolAtom> res = new ArrayList<>();
        for (final MolBond bond : atom.getBondArray()) {
            if (!graph.isRingBond(graph.indexOf(bond))) {
                res.add(bond.getOtherAtom(atom));
            }
        }
        return res;
    }

    public static int charge(Molecule molecule) {
        // Sum of formal charges, e.g. atoms with +1, +1 and -1 give +1; an empty molecule gives 0.
        int res = 0;
        for (final MolAtom atom : molecule.getAtomArray()) {
            res += atom.getCharge();
        }
        return res;
    }

}

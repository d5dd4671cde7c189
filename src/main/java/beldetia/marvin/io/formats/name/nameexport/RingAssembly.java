package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Representation of ring assemblies
 */
class RingAssembly extends SimplePart {

    /** First ring */
    SimplePart ring1;

    /** Second ring */
    SimplePart ring2;

    /** Ring atom from ring1 bonded to ring2 */
    MolAtom root1;

    /** Ring atom from ring2 bonded to ring1 */
    MolAtom root2;

    /** Number of atoms in ring1 */
    int atomCount1;

    /** Name of ring1 */
    String ringName;


    /**
     * Creates a new ring assembly
     *
     * @param ring1 First ring
     * @param ring2 Second ring
     * @param root1 Ring atom from ring1 which is bonded to ring2
     * @param root2 Ring atom from ring2 which is bonded to ring1
     * @return The created ring assembly part
     */
    static RingAssembly create(SimplePart ring1, SimplePart ring2, MolAtom root1, MolAtom root2) {
        // mergeMolecule fuses ring2 into ring1's own molecule object, so a copy is kept here and
        // put back afterwards; ring1 keeps describing its own ring, while the fused object becomes
        // the assembly's molecule.
        Molecule originalMolecule1 = ring1.originalMolecule.clone();
        Molecule fullMolecule = mergeMolecule(ring1.originalMolecule, ring2.originalMolecule, root1, root2);
        ring1.originalMolecule = originalMolecule1;

        int atomCount1 = ring1.getAtomCount();
        // This runs after the restore, so the name and the array sizes refer to ring1 alone.
        String ringName = ring1.nameDescriptor(new int[atomCount1], new int[atomCount1], ring1.hasSaturatedBase(), false);
        return new RingAssembly(fullMolecule, ring1, ring2, root1, root2, atomCount1, ringName);
    }


    /**
     * Constructor of the RingAssembly class
     *
     * @param fullMolecule Molecule which contains both rings connected by a bond
     * @param ring1        First ring
     * @param ring2        Second ring
     * @param root1        Ring atom from ring1 which is bonded to ring2
     * @param root2        Ring atom from ring2 which is bonded to ring1
     * @param atomCount1   Number of atoms of ring1
     * @param ringName     name of ring1
     */
    private RingAssembly(Molecule fullMolecule, SimplePart ring1, SimplePart ring2, MolAtom root1, MolAtom root2, int atomCount1, String ringName) {
        super(fullMolecule);
        this.ring1 = ring1;
        this.ring2 = ring2;
        this.root1 = SubmoleculeBuilder.localAtom(root1, originalMolecule);
        this.root2 = SubmoleculeBuilder.localAtom(root2, originalMolecule);
        this.atomCount1 = atomCount1;
        this.ringName = ringName;

        // Repeated here because the call made by the parent constructor is skipped while ring1 is
        // still null.
        analyseSaturation();

        MolBond connector = root1.getBondTo(root2);
        // double bond between the rings
        if (connector.getType() == 2) {
            int stereo = Canonicalizer.getStereo(root1, root2);
            if (stereo != 0) {
                modifiers.addEZBondStereo(stereo);
            }
        }
    }


    /**
     * root1 and root2 form a stereogenic axis.
     * Our job is to translate this axe-s stereochemistry to as if they were
     * sp3 carbons
     */
    private void findStereogenicAxe(int[] numbering) {
        State state = State.getState();
        if (null == state.atropStereo) {
            return;
        }

        MolAtom root1 = SubmoleculeBuilder.originalAtom(this.root1);
        MolAtom root2 = SubmoleculeBuilder.originalAtom(this.root2);
        Integer stereo = state.atropStereo.get(root1);
        if (null == stereo) {
            return;
        }
        // Both axis atoms are expected to carry the same atropisomer value.
        assert stereo.intValue() == state.atropStereo.get(root2).intValue();

        int index1 = originalMolecule.indexOf(this.root1);
        int index2 = originalMolecule.indexOf(this.root2);
        int locant1 = numbering[index1];
        int locant2 = numbering[index2];

        // The stereo mark goes on whichever axis atom has the lower locant.
        int index = locant1 < locant2 ?
                        index1
                        :
                        index2;

        modifiers.addChiralAtom(index, stereo.intValue());
    }


    @Override
    boolean skipStereogenixAxeAtom(MolAtom atom) {
        // The axis atoms are handled by findStereogenicAxe, so they are excluded here.
        if (atom == root1 || atom == root2) {
            return true;
        }
        return super.skipStereogenixAxeAtom(atom);
    }

    @Override
    void analyseSaturation() {
        // called from parent constructor, too
        if (ring1 != null) {
            super.analyseSaturation();
        }
    }

    /**
     * Merges two molecules into one connected by a bond instead of fusion.
     * The second molecule is fused into the first one.
     *
     * @param root1 Atom from originalMolecule1
     * @param root2 Atom from originalMolecule2
     * @return the two molecules connected
     */
    private static Molecule mergeMolecule(Molecule originalMolecule1, Molecule originalMolecule2, MolAtom root1, MolAtom root2) {
        originalMolecule1.fuse(originalMolecule2);

        MolBond originalBond = root1.getBondTo(root2);
        root1 = SubmoleculeBuilder.localAtom(root1, originalMolecule1);
        root2 = SubmoleculeBuilder.localAtom(root2, originalMolecule2);
        // The new bond reuses the flags of the bond between the original root atoms.
        MolBond bond = new MolBond(root1, root2, originalBond.getFlags());
        bond.setFlags(2048, 3072);

        originalMolecule1.add(bond);

        return originalMolecule1;
    }


    @Override
    boolean hasRetainedName() {
        return ring1.hasRetainedName();
    }

    @Override
    boolean hasSaturatedBase() {
        return ring1.hasSaturatedBase();
    }


    @Override
    boolean ignoreHeteroAtoms() {
        return ring1.ignoreHeteroAtoms();
    }


    @Override
    boolean cyclic() {
        return true;
    }


    @Override
    boolean replaced(Part part) {
        return part == ring1 || part == ring2;
    }


    @Override
    int[][][] recognize() {
        int root1Index = originalMolecule.indexOf(root1);
        // The merged numbering is ring1's numbering followed by ring2's, so root1's index in the
        // merged molecule also indexes ring1's numbering.
        int root2Index = ring2.indexOf(root2);

        int[][][] numberings1 = ring1.recognize();
        int[][][] numberings2 = ring2.recognize();

        numberings1 = minimizeLocant(root1Index, numberings1);
        numberings2 = minimizeLocant(root2Index, numberings2);

        // missing numbering (unnumberable ring)
        numberings1 = ring1.addMissingNumbering(numberings1, null, false);
        numberings2 = ring2.addMissingNumbering(numberings2, null, false);

        // The ring whose root gets the higher locant is primed, so the lower locant stays
        // unprimed. With equal locants, both ways of priming are kept as candidates.
        int diff = numberings1[0][1][root1Index] - numberings2[0][1][root2Index];

        if (diff == 0) {
            int[][][] numberings1Prime = addPrimes(numberings1);
            int[][][] numberings2Prime = addPrimes(numberings2);
            // Two candidates per pair: even slots prime ring1 and odd slots prime ring2.
            int[][][] res = new int[numberings1.length * numberings2.length * 2][][];

            for (int i = 0; i < numberings1.length; i++) {
                for (int j = 0; j < numberings2.length; j++) {
                    int[] numbering = Util.concat(numberings1Prime[i][1], numberings2[j][1]);
                    res[(i * numberings2.length + j) * 2] = new int[][]{null, numbering};

                    numbering = Util.concat(numberings1[i][1], numberings2Prime[j][1]);
                    res[(i * numberings2.length + j) * 2 + 1] = new int[][]{null, numbering};
                }
            }

            return res;
        }

        if (diff > 0) {
            numberings1 = addPrimes(numberings1);
        } else {
            numberings2 = addPrimes(numberings2);
        }

        int[][][] res = new int[numberings1.length * numberings2.length][][];

        for (int i = 0; i < numberings1.length; i++) {
            for (int j = 0; j < numberings2.length; j++) {
                int[] numbering = Util.concat(numberings1[i][1], numberings2[j][1]);
                res[i * numberings2.length + j] = new int[][] {null, numbering};
            }
        }

        return res;
    }


    private int[][][] minimizeLocant(int location, int[][][] numberings) {
        // A single entry with a null numbering means the ring has no numbering of its own.
        // Clockwise and counterclockwise numberings starting from the root are generated instead.
        if (numberings.length == 1 && numberings[0][1] == null) {
            return new int[][][] {
                    {null, Util.leftRingNumbering(location, atomCount1)},
                    {null, Util.rightRingNumbering(location, atomCount1)}
            };
        }

        ArrayList<int[][]> res = new ArrayList<int[][]>(numberings.length);

        int[][] best = numberings[0];
        res.add(best);

        // This keeps every numbering that gives the lowest locant at location, with ties retained.
        // For locants 3, 1, 1 the last two are kept.
        for (int i = 1; i < numberings.length; i++) {
            int[][] current = numberings[i];
            int diff = best[1][location] - current[1][location];

            if (diff >= 0) {
                if (diff > 0) {
                    res.clear();
                    best = current;
                }
                res.add(current);
            }
        }

        return Util.intArrayArrayArray(res);
    }


    /**
     * Adds prime numbering to a ring
     */
    private int[][][] addPrimes(int[][][] numbering) {
        // The outer and row arrays are copied, so the caller's numberings are left unchanged.
        int[][][] res = (int[][][]) numbering.clone();
        for (int i = 0; i < numbering.length; i++) {
            res[i] = (int[][]) res[i].clone();
            res[i][1] = addPrimes((int[]) numbering[i][1].clone());
        }

        return res;
    }


    /**
     * Adds prime numbering to a ring
     */
    private int[] addPrimes(int[] numbering) {
        // This changes the array in place, so callers pass a copy.
        for (int i = 0; i < numbering.length; i++) {
            int locant = numbering[i];
            numbering[i] = addPrime(locant);
        }
        return numbering;
    }


    private int addPrime(int locant) {
        // Number, letter and superscript are kept and a single prime is added.
        return Util.locant(Util.getNumber(locant), 1, Util.getLetter(locant), Util.getSuperscript(locant));
    }


    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        // The axis stereo depends on the final numbering, so it is resolved here rather than in
        // the constructor.
        findStereogenicAxe(numbering);

        StringBuffer res = new StringBuffer();

        // Brackets are added whenever suffixes, bond modifiers or a parent part will be attached
        // to the name.
        boolean inBrackets = modifiers.suffixGroups != null ||
                modifiers.suffixes.size() > 0 ||
                modifiers.bonds2.size() > 0 ||
                getParent() != null;

        if (inBrackets) {
            res.append('[');
        }

        int bondLocant1 = numbering[originalMolecule.indexOf(root1)];
        int bondLocant2 = numbering[originalMolecule.indexOf(root2)];
        // The bond locants are always written in ascending numeric order.
        if (bondLocant1 > bondLocant2) {
            int temp = bondLocant1;
            bondLocant1 = bondLocant2;
            bondLocant2 = temp;
        }

        res.append(Util.locant(bondLocant1));
        res.append(",");
        res.append(Util.locant(bondLocant2));
        res.append("-bi");
        String name = ring1.isBenzene() ?
                // benzene rings are named as phenyl
                "phenyl" :
                ringName;
        boolean addParentheses = name.startsWith("cyclo");
        if (addParentheses) {
            res.append('(');
        }
        res.append(name);
        // With a double bond between the rings, "ane" is dropped and "ylidene" is added, for
        // example cyclohexane becomes cyclohexylidene.
        if (root1.getBondTo(root2).getType() == 2) {
            if (res.toString().endsWith("ane")) {
                res.setLength(res.length() - 3);
            }
            Util.appendRemovingVowel("ylidene", res);
        }
        if (addParentheses) {
            res.append(')');
        }

        if (inBrackets) {
            res.append(']');
        }

        return res.toString();
    }

}

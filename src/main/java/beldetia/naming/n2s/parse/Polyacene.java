/*
 * Builds the carbon skeleton of number fused rings in a row, or with an angled middle ring when
 * polyaphene is set. It names the result from Chem.greek plus an ending picked by the two flags.
 * Atoms are added around the perimeter with locant aliases, using bond type 4 when aromatic and 1
 * otherwise.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * benzene, naphthalene, anthracene etc
 *
 */
class Polyacene extends Str {
    private int number;
    private boolean aromatic;
    private boolean polyaphene;

    Polyacene(int number, boolean aromatic) {
        this(number, aromatic, false);
    }

    Polyacene(int number, boolean aromatic, boolean polyaphene) {
        super(name(number, aromatic, polyaphene));
        this.number = number;
        this.aromatic = aromatic;
        this.polyaphene = polyaphene;
    }

    private static String name(int number, boolean aromatic, boolean polyaphene) {
        String name;
        if (polyaphene) {
            name = aromatic ? "phene" : "phane";
        } else {
            name = aromatic ? "cene" : "cane";
        }
        return Chem.greek(number) + name;
    }

    public boolean isCyclic() {
        return true;
    }

    public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
        if (polyaphene && substituent instanceof HeteroAtomStr) {
            throw new RuntimeException("Heteroatom replacement on polyaphene");
        }
        super.addSubstituent(locant, substituent, prepend);
    }

    public Molecule createParentMolecule() {
        Molecule m = Util.newMolecule();
        int bondType = aromatic ? 4 : 1;
        int locant = 0;
        // The first ring starts as a chain of atoms 1 to 4 and 4a.
        for (int a = 0; a < 5; a++) {
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(a == 4 ? "4a" : "" + (++locant));
            if (a > 0) {
                m.add(new MolBond(m.getAtom(a - 1), atom, bondType));
            }
        }
        for (int i = 1; i < number - 1; i++) {
            // A middle ring adds an extra atom to the top row. For number 3 with polyaphene, the
            // top row is 5, 6, 6a instead of 5, 5a.
            boolean middleRing = polyaphene && i == (number - 1) / 2;
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr("" + (++locant));
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            if (middleRing) {
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr("" + (++locant));
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            }
            atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(locant + "a");
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
        }
        // The last ring adds four numbered atoms and a fused atom, which also bonds to the atom
        // six back to close the ring. For number 2 this gives atoms 5 to 8 and 8a, with 8a bonded
        // to 4a.
        for (int a = 0; a < 5; a++) {
            MolAtom atom = new MolAtom(6);
            m.add(atom);
            atom.setAliasstr(a == 4 ? (locant + "a") : "" + (++locant));
            m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            if (a == 4) {
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 6), atom, bondType));
            }
        }
        // Walks back along the bottom row, bonding each new fused atom to its partner on the top
        // row at index 4 + (i-1)*2.
        for (int i = number - 1; --i >= 1;) {
            boolean middleRing = polyaphene && i == (number - 1) / 2;
            MolAtom atom;
            if (middleRing) {
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr(locant + "b");
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            } else {
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr("" + (++locant));
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
                atom = new MolAtom(6);
                m.add(atom);
                atom.setAliasstr(locant + "a");
                m.add(new MolBond(m.getAtom(m.getAtomCount() - 2), atom, bondType));
            }
            // Past the middle ring, the top row holds one more atom, so the partner index shifts
            // by one.
            int offset = polyaphene && i > (number - 1) / 2 ? 1 : 0;
            m.add(new MolBond(m.getAtom(4 + (i - 1) * 2 + offset), atom, bondType));
        }
        // Closes the first ring. For number 2 this bonds 1 to 8a, completing a ten-atom
        // naphthalene-shaped skeleton.
        m.add(new MolBond(m.getAtom(0), m.getAtom(m.getAtomCount() - 1), bondType));
        return m;
    }
}

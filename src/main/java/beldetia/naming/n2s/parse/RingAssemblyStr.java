/*
 * Makes multiplier copies of one ring, adding i primes to every locant of copy i, and generate
 * joins the two atoms named by the locant pair. A radical on the single ring moves to the assembly
 * and sets the order of that joining bond; without a radical the bond is single.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * RingAssemblyStr - biph, terph etc.
 *
 */
public class RingAssemblyStr extends Str {
    private Str single;
    private int multiplier;
    private LocantList locants;
    private final int bondOrder;

    public RingAssemblyStr(int multiplier, Str single, LocantList locants) {
        this.name = "RingAssemblyStr";
        this.multiplier = multiplier;
        this.single = single;
        single.setParent(this);
        // bondOrder is read before the radical is removed from single and its field is cleared, so
        // the order survives the move.
        if (single.radical == null) {
            bondOrder = 1;
        } else {
            radical = single.radical;
            bondOrder = single.radical.getRadical();
            single.remove(radical);
            single.radical = null;
        }
        this.locants = locants;
    }

    public boolean isCyclic() {
        return true;
    }

    protected void addExplicitRadical() {
        // no explicit radical marking for ring assemblies
    }

    /**
     * Gives the clone its own copies of single and locants.
     */
    public Str clone() {
        RingAssemblyStr res = (RingAssemblyStr) super.clone();
        res.single = single.clone();
        res.locants = locants == null ? null : locants.clone();
        return res;
    }

    /**
     * Copy 0 keeps plain locants. For example, multiplier 3 fuses an unprimed copy, a ' copy and a
     * '' copy, while multiplier 1 yields one clone.
     */
    public Molecule createParentMolecule() {
        Molecule one = single.getMolPublic();
        Molecule res = one.cloneMolecule();
        for (int i = 1; i < multiplier; i++) {
            Molecule cur = createPrimedVersion(one, i);
            res.fuse(cur);
        }
        return res;
    }

    public void generate() {
        if (locants != null) {
            // Only a pair with different primes is accepted: 1,1' links copies 0 and 1, while 1,1
            // throws.
            if (locants.size() != 2) {
                throw new RuntimeException("Not implemented");
            }
            Locant l0 = locants.getLocant(0);
            Locant l1 = locants.getLocant(1);
            if (l0.getPrimes() == l1.getPrimes()) {
                throw new RuntimeException("Missing primes in ring assembly");
            }
            MolAtom a0 = getAtom(l0);
            MolAtom a1 = getAtom(l1);
            Util.addBond(getParentMol(), new MolBond(a0, a1, bondOrder));
        }
        super.generate();
    }

    /**
     * For example, i of 2 turns locant 4 into 4''; atoms without locants are left as they are.
     */
    private Molecule createPrimedVersion(Molecule one, int i) {
        String primes = "";
        while (i-- > 0) {
            primes += "'";
        }
        Molecule res = one.cloneMolecule();
        for (MolAtom a : res.getAtomArray()) {
            String[] locants = getLocants(a);
            if (locants != null) {
                setLocant(a, null);
                for (String locant : locants) {
                    addLocant(a, locant + primes);
                }
            }
        }
        return res;
    }
}

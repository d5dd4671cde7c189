/*
 * Represents one heteroatom prefix of a ring or replacement name as an element number plus an
 * optional charge. create turns a token into an instance: an existing instance is cloned, four
 * prefixes map to fixed elements, and element-prefix tokens use their own number. Any other token
 * has its value parsed as an element symbol. The object counts as monoatomic and can never be a
 * parent, and building a parent molecule from it throws, so callers such as HantzschWidmanStr read
 * only its element and charge.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.ElementPrefix;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Represents the "a" being the 1st letter in "azetidine" etc.
 */
public class HeteroAtomStr extends Str {

    private int atno;
    private int charge;

    public static HeteroAtomStr create(Token t) {
        if (t instanceof HeteroAtomStr) {
            return (HeteroAtomStr) t.clone();
        }
        // Fixed prefixes: thi gives sulfur (16), ox oxygen (8), azo nitrogen (7) and ars arsenic
        // (33).
        if (t.is("thi")) {
            return new HeteroAtomStr("thi", 16);
        }
        if (t.is("ox")) {
            return new HeteroAtomStr("ox", 8);
        }
        if (t.is("azo")) {
            return new HeteroAtomStr("azo", 7);
        }
        if (t.is("ars")) {
            return new HeteroAtomStr("ars", 33);
        }
        if (t instanceof ElementPrefix) {
            return new HeteroAtomStr(t.getName(), ((ElementPrefix)t).getAtno());
        }
        return create(t.getName(), t.getValue(), false);
    }
    
    /**
     * Strips surrounding brackets, and a trailing "+" sets charge 1; for example "[N+]" gives
     * nitrogen with charge 1. An unknown symbol returns null, and replacement selects the
     * ReplacementAtomStr subclass.
     */
    public static HeteroAtomStr create(String name, String representation, boolean replacement) {
        int charge = 0;
        if (representation.startsWith("[")) {
            representation = representation.substring(1, representation.length()-1);
        }
        if (representation.endsWith("+")) {
            charge = 1;
            representation = representation.substring(0, representation.length()-1);
        }
        int atno = PeriodicSystem.getAtomicNumber(representation);
        if (atno == -1) {
            return null;
        }
        if (replacement) {
            return new ReplacementAtomStr(name, atno, charge);
        } else {
            return new HeteroAtomStr(name, atno, charge);
        }
    }

    public HeteroAtomStr(String name, int atno) {
        super(name);
        this.atno = atno;
    }

    protected HeteroAtomStr(String name, int atno, int charge) {
        this(name, atno);
        this.charge = charge;
    }

    @Override
    public boolean isMonoAtomic() {
        return true;
    }

    @Override
    public boolean cannotBeParent() {
        return true;
    }

    protected String printValue() {
        return getValue();
    }

    public int getRadicalMultiplicity() {
        return 0;
    }

    public int getAtno() {
        return atno;
    }
    
    public int getCharge() {
        return charge;
    }

    public String getSymbol() {
        return PeriodicSystem.getSymbol(atno);
    }
    
    @Override
    protected MolAtom[] getConnectionPointInParent(Str str) {
        // For thia, selena and tellura prefixes, the connection is the first parent atom that is
        // an oxygen with exactly two bonds; otherwise null is returned.
        if (this.is("thia") || this.is("selena") || this.is("tellura")) {
            for (MolAtom a : str.parentAtoms()) {
                if (a.getAtno() == 8 && a.getBondCount() == 2) {
                    return new MolAtom[]{a};
                }
            }
        }
        
        return null;
    }
    
    @Override
    public Molecule createParentMolecule() {
        throw new RuntimeException("Should not happen");
    }
    
    @Override
    public MolAtom getAtomInCore(Locant l) {
        return null;
    }
}

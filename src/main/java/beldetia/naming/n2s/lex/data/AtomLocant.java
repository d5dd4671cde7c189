/*
 * Locant naming a heteroatom such as N, O, S or B, optionally tied to a numbered position and
 * primes, as in "N", "N'" or "3N". The atomic number is stored in value, so getValue throws and
 * callers use getAtno. Locants come from the static factories or from a numeric locant plus an
 * element, and every construction sets the shared parser state's structureMatches flag. getAtom
 * and getAtomHarder resolve the locant to an atom of a Str. With an index they search by position;
 * otherwise they look for a single substitutable atom of that element.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.parse.ReplacementAtomStr;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Iterator;

public class AtomLocant extends Locant {

    /**
     * Shared constants. N_prime carries its prime as an index prime, so it prints as "N'".
     */
    public static final Locant N = create('N');
    public static final Locant O = create('O');
    public static final Locant S = create('S');
    public static final Locant B = create('B');
    public static final Locant N_prime = create(0, 1, 'N');

    public static AtomLocant create(char atom) {
        return create(0, atom);
    }

    public static AtomLocant create(int num, char atom) {
        return create(num, 0, atom);
    }

    public static AtomLocant create(int num, int primes, char atom) {
        return create(num, primes, atomCharacterToAtno(atom));
    }

    private static int atomCharacterToAtno(char atom) {
        return PeriodicSystem.findAtomicNumber(Character.toString(atom));
    }

    //atno vonatkozhat tetszoleges atomra, nem csak C-re
    public static AtomLocant create(int num, int primes, int atno) {
        // The primes argument becomes indexPrimes, not the parent primes: create(0, 1, 'N') gives
        // index 0, parent 0 and indexPrimes 1.
        return new AtomLocant(num, 0, atno, primes);
    }

    public static AtomLocant create(int num, char atom, int primes, int indexPrimes) {
        return new AtomLocant(num, primes, atomCharacterToAtno(atom), indexPrimes);
    }

    /**
     * Both constructors overwrite this value. 0 means no numeric index, and a positive value gives
     * the position, such as 3.
     */
    protected int locantIndex = -1;

    /**
     * Primes printed after the numeric index rather than after the element symbol.
     */
    int indexPrimes = 0;

    /**
     * Set by getAtomHarder when an indexed position was found but no atom of the right element lay
     * on or near it. getUnmatchedAtno then reports this element.
     */
    public boolean atomUnmatched;

    @Override
    public int getUnmatchedAtno() {
        if (atomUnmatched) {
            return getAtno();
        }
        return super.getUnmatchedAtno();
    }

    //0: no locant, 1, 2, 3
    //locantIndex: "3N-" ill.
    private AtomLocant(int num, int primes, int atno, int indexPrimes) {
        value = atno;
        locantIndex = num;
        setParent(primes);
        this.indexPrimes = indexPrimes;
        N2S.getState().structureMatches = true;
    }

    public AtomLocant(Locant l, char atom) {
        this(l, atomCharacterToAtno(atom));
    }

    /**
     * The numeric locant must give a positive simple value, otherwise construction fails. Its
     * primes become the index primes.
     */
    public AtomLocant(Locant l, int atno) {
        value = atno;
        locantIndex = l.getSimpleValue();
        if (locantIndex <= 0) {
            throw new RuntimeException("Invalid atom locant");
        }
        indexPrimes = l.primes;
    }

    public int getLocantIndex() {
        return locantIndex;
    }

    public void setLocantIndex(int locantIndex) {
        this.locantIndex = locantIndex;
    }

    public boolean setLocantIndex(LocantList l) {
        return setLocantIndex(l.getSingleLocant());
    }

    /**
     * Fills in the index only once. It is refused when an index is already set, when the locant is
     * null, or when its value is not positive.
     */
    private boolean setLocantIndex(Locant locant) {
        if (locantIndex != 0) {
            return false;
        }
        if (locant == null) {
            return false;
        }
        int value = locant.getSimpleValue();
        if (value <= 0) {
            return false;
        }
        locantIndex = value;
        return true;
    }

    public int getIndexPrimes() {
        return indexPrimes;
    }

    public void setIndexPrimes(int indexPrimes) {
        this.indexPrimes = indexPrimes;
    }

    /**
     * Output order is symbol, getPrimes apostrophes, index, then index primes: for N with index 3
     * and one index prime, this gives "N3'".
     */
    @Override
    public String toString() {
        String res = getAtomSymbol();
        for (int i = getPrimes(); --i >= 0;) {
            res += "'";
        }
        if (locantIndex > 0) {
            res += Integer.toString(locantIndex);
        }
        for (int i = indexPrimes; --i >= 0;) {
            res += "'";
        }
        return res;
    }

    public String getAtomSymbol() {
        return MolAtom.symbolOf(value);
    }

    /**
     * Equality compares only the element, the numeric index and getPrimes.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AtomLocant)) {
            return false;
        }
        AtomLocant oo = (AtomLocant)o;
        return getAtno() == oo.getAtno() && locantIndex == oo.locantIndex && getPrimes() == oo.getPrimes();
    }

    @Override
    public StereoNumber toStereoNumber() {
        // Only sulfur gives a stereo number here, built from atomic number 16; every other element
        // gives null.
        if (getAtno() == 16) {
            return new StereoNumber(16);
        }
        return null;
    }

    @Override
    public int getValue() {
        throw new RuntimeException("use getAtno");
    }

    public int getAtno() {
        return value;
    }

    /**
     * Boron locants count as equivalent to beta, so getAtom falls back to the beta position when
     * direct lookup finds nothing.
     */
    @Override
    public boolean isEquivalentToBeta() {
        return getAtno() == 5;
    }

    /**
     * Besides the inherited check, a replacement-atom substituent of the same element also counts
     * as providing this locant.
     */
    @Override
    public boolean hasLocant(Str str, boolean strictGreek) {
        if (super.hasLocant(str, strictGreek)) {
            return true;
        }
        if (str.hasSubstituents()) {
            for (Str sub : str.substituents) {
                if (sub instanceof ReplacementAtomStr) {
                    ReplacementAtomStr replacement = (ReplacementAtomStr) sub;
                    if (replacement.getAtno() == getAtno()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public MolAtom getAtom(Str str) {
        MolAtom res = super.getAtom(str);
        if (res == null && isEquivalentToBeta()) {
            res = str.getAtom(SimpleLocant.Beta);
        }
        return res;
    }

    /**
     * With an index, the position is resolved first and the element is looked for on it or up to
     * two acyclic bonds away. With neither index nor parent primes, a single substitutable atom of
     * that element is chosen.
     */
    @Override
    MolAtom getAtomHarder(Str str) {
        if (getLocantIndex() > 0) {
            atomUnmatched = false;
            Locant base = new SimpleLocant(getLocantIndex(), indexPrimes);
            MolAtom res = str.getAtom(base);
            if (res != null) {
                if (res.getAtno() == getAtno()) { //correct
                    return res;
                }
                // Tries acyclic neighbours first and then their ligands, and each must pass
                // matches, so it needs a hydrogen to replace.
                for (MolAtom a : Util.nonCyclicNeighbours(res)) {
                    if (matches(a)) {
                        return a;
                    }
                }
                for (MolAtom a : Util.nonCyclicNeighbours(res)) {
                    for (MolAtom b : a.getLigands()) {
                        if (matches(b)) {
                            return b;
                        }
                    }
                }
                // Falling back to the indexed atom keeps the position usable while recording the
                // element mismatch.
                atomUnmatched = true;
                return res;
            }
        }
        if (getParent() == 0 && getLocantIndex() <= 0) {
            ArrayList<MolAtom> candidates = new ArrayList<MolAtom>();
            for (MolAtom a : str.parentAtoms()) {
                if (a.getAtno() != getAtno()) {
                    continue;
                }
                if (!str.canSubstitute(a, false)) {
                    continue;
                }
                candidates.add(a);
            }
            // When all candidates are equivalent, the first one is taken. Otherwise ester oxygens
            // are removed and exactly one candidate must remain, or nothing is returned.
            if (!Str.allEquivalent(str.getParentMol(), candidates)) {
                Iterator<MolAtom> it = candidates.iterator();
                while (it.hasNext()) {
                    MolAtom a = it.next();
                    //O can be a parent in case of hydroxy => have to exclude this
                    if (a.getAtno() == 8 && Str.hasKeyword(a, "ester")) {
                        it.remove();
                    }
                }
                if (candidates.size() != 1) {
                    candidates = null;
                }
            }
            if (candidates != null) {
                MolAtom res = candidates.get(0);
                // A terminal S double-bonded to its root is swapped with a singly bonded oxygen on
                // the same root, so C(=S)O- becomes C(-S)=O with the oxygen neutralised.
                if (res.getAtno() == 16 && res.getBondCount() == 1 && res.getBond(0).getType() == 2) {
                    //description should continue with the root atom
                    //this will go through the oxygen
                    MolBond b1 = res.getBond(0);
                    MolAtom root = res.getLigand(0);
                    for (MolAtom other : root.getLigands()) {
                        int atno = other.getAtno();
                        if (atno == 8) { //pq substituent is accepted but pq on carbon is not...
                            MolBond b2 = root.getBondTo(other);
                            if (b2.getType() == 1) {
                                b1.setType(1);
                                b2.setType(2);
                                if (other.getCharge() == -1) {
                                    other.setCharge(0);
                                }
                                return res;
                            }
                        }
                    }
                }
                return res;
            }
        }
        return null;
    }

    /**
     * An atom matches when it has this element and at least one implicit hydrogen. When parent
     * primes are set, its locant text must also contain the symbol followed by that many primes: N
     * with 2 primes needs "N''".
     */
    private boolean matches(MolAtom a) {
        if (a.getAtno() != getAtno()) {
            return false;
        }
        if (Util.getImplicitHcount(a) == 0) {
            return false;
        }
        if (primes > 0) {
            String expectedLocant = getAtomSymbol();
            for (int i = primes; --i >= 0;) {
                expectedLocant += "'";
            }
            String locant = Str.getLocant(a);
            if (locant == null || !locant.contains(expectedLocant)) {
                return false;
            }
        }
        return true;
    }

}

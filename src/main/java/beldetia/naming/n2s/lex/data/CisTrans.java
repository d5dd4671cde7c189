/*
 * Stereo locant pairing two locants with a cis or trans flag. isTrans is the negation of isCis,
 * and toString prints both locants and then the descriptor, as in "2,3-cis".
 */
package beldetia.naming.n2s.lex.data;

public class CisTrans extends Locant {

    public final boolean isCis;

    public final Locant locant1;

    public final Locant locant2;

    public CisTrans(boolean isCis, Locant locant1, Locant locant2) {
        this.isCis = isCis;
        this.locant1 = locant1;
        this.locant2 = locant2;
    }

    @Override
    public boolean isStereo() {
        return true;
    }

    @Override
    public boolean isCis() {
        return this.isCis;
    }

    @Override
    public boolean isTrans() {
        return !this.isCis;
    }

    @Override
    public String toString() {
        return locant1 + "," + locant2 + "-" + (isCis ? "cis" : "trans");
    }
}

/*
 * Token for a mixture ratio of two integers, printed as "(1:2)", or "(1:?)" when the second is
 * UnknownMix.
 */
package beldetia.naming.n2s.lex.data;

public class RatioToken extends Token {
    public static final int UnknownMix = -1;

    public final int ratio1;
    public final int ratio2;

    public RatioToken(int ratio1, int ratio2) {
        this.ratio1 = ratio1;
        this.ratio2 = ratio2;
    }

    @Override
    public String getValue() {
        return "(" + ratio1 + ":" + (ratio2 == UnknownMix ? "?" : ratio2) + ")";
    }
}

/*
 * Token for a carbon count range such as C10-12. The name is built from "C", the lower bound, "-"
 * and the upper bound, and it also serves as the value.
 */
package beldetia.naming.n2s.lex.data;

public class CarbonCountRange extends Token {

    private final int lower;

    private final int higher;

    public CarbonCountRange(int lower, int higher) {
        this.name = "C"+lower+"-"+higher;
        this.lower = lower;
        this.higher = higher;
    }

    @Override
    public String getValue() {
        return name;
    }

    public int getLowerCount() {
        return lower;
    }

    public int getHigherCount() {
        return higher;
    }

}

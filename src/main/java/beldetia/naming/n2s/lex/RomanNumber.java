/*
 * Token holding a Roman numeral's integer; getValue gives an empty string, so the number lives
 * only in value.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Token;

public class RomanNumber extends Token {
    public final int value;

    public RomanNumber(int value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public String toString() {
        return "roman(" + value + ")";
    }
}

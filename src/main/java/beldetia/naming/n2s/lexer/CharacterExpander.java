package beldetia.naming.n2s.lexer;

import java.text.Normalizer;

/**
 * Expands the compatibility characters of a text, as ligatures (U+FB01 "fi"),
 * into the plain characters they stand for.
 */
public class CharacterExpander {

    /**
     * @return the plain characters that c stands for, or null if c stands for itself
     */
    public static String expand(char c) {
        String s = String.valueOf(c);
        String expanded = Normalizer.normalize(s, Normalizer.Form.NFKC);
        return expanded.isEmpty() || expanded.equals(s) ? null : expanded;
    }
}

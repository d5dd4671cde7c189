/*
 * Parses a single locant string with a fresh NameLexer and casts the result to SimpleLocant.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.SimpleLocant;

public class LocantLexer {
    public static SimpleLocant parseSimpleLocant(String locant) {
        NameLexer lexer = new NameLexer(locant, false);
        return (SimpleLocant) lexer.parseLocant();
    }
}

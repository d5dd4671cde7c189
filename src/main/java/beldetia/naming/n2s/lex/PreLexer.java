/*
 * Normalizes a name before lexing by trimming it and applying fixed literal replacements such as
 * "sulph" to "sulf"; main prints one argument before and after.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.util.StringRewriter;

public class PreLexer {
    static String preParseName(String IUPACName) {
        IUPACName = IUPACName.trim();
        IUPACName = rewriter.rewrite(IUPACName);

        return IUPACName;
    }

    private static StringRewriter rewriter = getRewriter();

    private static StringRewriter getRewriter() {
        StringRewriter res = new StringRewriter();

        res.replaceLiteral("iso-", "iso");
        res.replaceLiteral("sulph", "sulf");
        res.replaceLiteral("oylamido", "oylamino");

        return res;
    }

    public static void main(String[] args) {
        String input = args[0];
        System.out.println();
        System.out.println("Original name : "+input);
        System.out.println();
        System.out.println("Preparsed name: "+preParseName(input));
        System.out.println();
    }

    /**
     * Tries to undo changes to begin with originalName, as long as the edits are only transpositions.
     */
    static String undo(String originalName, String name) {
        // Otherwise walks both strings and, where they differ but the next original char matches,
        // emits the original char first. For original "ab" and name "ba" this gives "ab".
        if (originalName.startsWith(name)) {
            return name;
        }
        StringBuilder res = new StringBuilder();
        for (int from = 0, to = 0; to < name.length() && from < originalName.length(); to++) {
            char c = name.charAt(to);
            char oc = originalName.charAt(from);
            if (oc != c && from < originalName.length() - 1) {
                if (originalName.charAt(from + 1 ) == c) {
                    res.append(oc);
                    from ++;
                }
            }
            res.append(c);
            from ++;
        }
        return res.toString();
    }
}

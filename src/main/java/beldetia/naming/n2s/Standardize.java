package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.StringRewriter;
import beldetia.naming.n2s.lex.data.NewStructureLexer;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Standardizes chemical names.
 *
 */
public class Standardize {

    /**
     * @param name   the name to be standardized
     * @return the standardized name
     */
    public static String get(String name) {
        return get(name, true);
    }

    /**
     * @param name   the name to be standardized
     * @param decodeHTML   true, if HTML entity-like Unicode code point references of
     *                     the form &#, &#x, <i> etc. shall be replaced
     * @return the standardized name
     */
    public static String get(String name, boolean decodeHTML) {
        return get(name, decodeHTML, true);
    }

    /**
     * Order matters: HTML decoding comes first so entities become characters the later rewriters
     * know. Trimming follows qualifier removal because stripping a suffix like "(USAN)" leaves the
     * preceding space behind.
     */
    public static String get(String name, boolean decodeHTML, boolean trimQualifiers) {
        if (decodeHTML) {
            name = decodeHTML(name);
        }
        name = removeQualifiers(name, trimQualifiers);
        name = name.trim();
        // This runs before lowering because its keys are case sensitive; "•HCl" would no longer
        // match once lowered to "•hcl".
        name = fastRewriter.rewrite(name);
        name = toLowerCase(name);
        // This runs after lowering, so ".ALPHA." or "[BETA]" has already become the lowercase key.
        name = fastRewriter2.rewrite(name);
        // The regex rewriter needs the lowered text and also collapses spaces left by earlier
        // mappings, such as the non-breaking space.
        name = rewriter.rewrite(name).trim();
        // A leading "a-" or "b-" becomes a Greek letter and the hyphen is kept, so "a-pinene"
        // gives "α-pinene". The capital form can survive lowering because isSingle keeps a lone
        // "A" before '-'.
        if (name.startsWith("a-") || name.startsWith("A-")) {
            name = "α" + name.substring(1);
        }
        if (name.startsWith("b-") || name.startsWith("B-")) {
            name = "β" + name.substring(1);
        }
        return name;
    }
    
    /**
     * Maps typographic and full-width variants to ASCII, "~n~" to the digit n, and some salt
     * separators to '.'. Keys are matched case sensitively.
     */
    private static AutomatonRewriter fastRewriter = new AutomatonRewriter(
            "\u0092", "'",
            "\u0094", "\"",
            "・", ",",
            "′", "'",
            "″", "\"",
            "‴", "'''",
            "⁗", "\"\"",
            "‘", "'",
            "’", "'",
            "‐", "-",
            "‒", "-",
            "–", "-",
            "—", "-",
            "―", "-",
            "−", "-",
            "－", "-", // full-width dash
            "\u00ad", "", // soft hyphen
            "【", "[",
            "】", "]",
            "〈", "(",
            "〉", ")",
            "（", "(",
            "）", ")",
            "［", "[",
            "］", "]",
            "｛", "{",
            "｝", "}",
            "．", ".", // full-width full stop
            "，", ",", // full-width comma
            "~0~", "0",
            "~1~", "1",
            "~2~", "2",
            "~3~", "3",
            "~4~", "4",
            "~5~", "5",
            "~6~", "6",
            "~7~", "7",
            "~8~", "8",
            "~9~", "9",
            "Η", "H", // greek capital eta to latin H 
            "\u00a0", " ", // non-breaking space
            "•TFA", ".TFA",
            "»TFA", ".TFA",
            "»HCl", ".HCl",
            "•HCl", ".HCl",
            "•HBr", ".HBr",
            "<plusmn/>", "±"
            );
    
    /** Fast preliminary name rewriter. Necessary greek transformations are omitted, but should be 
     * performed by the {@link Standardize} class afterwards. */
    private static AutomatonRewriter fastRewriter2 = new AutomatonRewriter(
            ".alpha.", "α", ".beta.", "β", "ß", "β", // sharp s as greek beta
            ".gamma.", "γ", ".lambda.", "λ", ".omega.", "ω",
            "$a", "α", "$b", "β", "$g", "γ",
            "[alpha]", "α", "[beta]", "β",
            "[gamma]", "γ", "[lambda]", "λ", "[omega]", "ω");
    
    private static StringRewriter rewriter = getRewriter();
    
    private static StringRewriter getRewriter() {
        StringRewriter res = new StringRewriter();
        // This replaces only when not followed by a lowercase letter or at the end. The preceding
        // character is not checked. "alpha-d" gives "α-d", while "alphanumeric" stays.
        res.replaceAll("alpha([^a-z]|$)", "α$1");
        res.replaceAll("beta([^a-z]|$)", "β$1");
        res.replaceAll("omega([^a-z]|$)", "ω$1");
        res.replaceAll(" +", " ");
        // Drops a '#' and the next '&', keeping the text between them, so "#12&" gives "12". A '#'
        // with no later '&' is kept.
        res.replaceAll("#([^&]*)&", "$1");
        return res;
    }

    /**
     * Replaces HTML entity references with their Unicode symbol.
     *
     * @param name   name with HTML elements to be decoded
     * @return decoded name
     */
    public static String decodeHTML(String name) {
        // Numeric references are decoded first, so a named "&amp;" that yields "&#..." stays
        // literal text and is not decoded a second time.
        name = decodeHTMLNumeric(name);
        name = HTMLrewriter.rewrite(name);
        name = removeITag.matcher(name).replaceAll("$1");
        return name;
    }

    /**
     * Matches only a tag pair with no '<' inside, so "<i>N</i>-methyl" gives "N-methyl". Nested or
     * unclosed tags remain.
     */
    private static final Pattern removeITag = Pattern.compile("<[iI]>([^<]*)</[iI]>");

    /**
     * Replaces HTML numeric character reference (entity-like) escape sequences
     * '&#' followed by one or more digits (decimal reference) or a lowercase 'x'
     * followed by one or more hexadecimal digits (hexadecimal reference) are
     * replaced by the unicode character whose encoding it is.
     *
     * @param name  name with the references
     * @return the name where the numerical references are replaced
     */
    public static String decodeHTMLNumeric(String name) {
        // All or nothing: a reference with no later ';' or an unparsable body makes the method
        // return the input unchanged, dropping any references already decoded. "&#945;" and
        // "&#x3B1;" both give "α".
        int entityIndex = name.indexOf("&#");
        if (entityIndex == -1) {
            return name;
        }
        StringBuilder res = new StringBuilder(name.substring(0, entityIndex));
        entityIndex += 2;
        while (true) {
            int endEntity = name.indexOf(';', entityIndex);
            if (endEntity == -1) {
                return name;
            }
            String entity = name.substring(entityIndex, endEntity);
            int base = 10;
            // Only a lowercase 'x' marks hex. "&#X3B1;" fails to parse and leaves the name as it
            // is, and an empty body "&#;" fails the same way.
            if (entity.startsWith("x")) {
                entity = entity.substring(1);
                base = 16;
            }
            try {
                int val = Integer.parseInt(entity, base);
                res.append((char)val);
            } catch (NumberFormatException e) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Ignoring invalid numeric character reference in '" + name + "'");
                }
                return name;
            }
            // Steps past ';' so the next search and the copied text start after the reference.
            endEntity++;
            entityIndex = name.indexOf("&#", endEntity);
            if (entityIndex == -1) {
                res.append(name.substring(endEntity));
                return res.toString();
            } else {
                res.append(name.substring(endEntity, entityIndex));
                entityIndex += 2;
            }
        }
    }
    
    private static final AutomatonRewriter HTMLrewriter = new AutomatonRewriter(
            "&alpha;", "α",
            "&Alpha;", "α",
            "&agr;", "α",
            "&beta;", "β",
            "&Beta;", "β",
            "&bgr;", "β",
            "&gamma;", "γ",
            "&Gamma;", "γ",
            "&ggr;", "γ",
            "&delta;", "δ",
            "&Delta;", "δ",
            "&dgr;", "δ",
            "&Dgr;", "Δ",
            "&egr;", "ε",
            "&eegr;", "η",
            "&lambda;", "λ",
            "&lgr;", "λ",
            "&ohgr;", "ω",
            "&pgr;", "π",
            "&lt;", "<",
            "&gt;", ">",
            "&laquo;", "«",
            "&raquo;", "»",
            "&prime;", "'",
            "&apos;", "'",
            "&Prime;", "\"",
            "&quot;", "\"",
            "&lpar;", "(",
            "&rpar;", ")",
            "&lcub;", "{",
            "&rcub;", "}",
            "&lbrack;", "[",
            "&rbrack;", "]",
            "&amp;", "&",
            "&lsqb;", "[",
            "&rsqb;", "]",
            "&hyphen;", "-",
            "&sol;", "/",
            "&middot;", "·",
            "&bull;", "•", 
            "&nbsp;"," ",
            "&thinsp;"," ",
            "&minus;", "-",
            "&plus;", "+",
            "&plusmn;", "±"
            );
    
    /**
     * Lowers case only when the name looks like a plain all-capital or capitalized name.
     * Mixed-case, mostly numeric and peptide names are returned unchanged.
     */
    private static String toLowerCase(String name) {
        int len = name.length();
        // A name of at most four characters is lowered only if it is capitalized like "Abcd" and
        // the lexer knows it as a short token. "CO" and "NaCl" keep their case.
        if (len <= 4) {
            // short names are lowered only if capitalized and a known short token
            if (!firstUpperOnly(name)) {
                return name;
            } else if (!NewStructureLexer.isShortToken(name)) {
                return name;
            }
        }
        TextState state = analyze(name);
        if (state == TextState.ManyUpperAfterLower) {
            return name;
        }
        if (mostlyNumeric(name)) {
            return name;
        }
        if (PeptideConverter.isPeptide(name)) {
            return name;
        }
        // The buffer is created lazily; if nothing needs lowering, the original string is returned
        // without a copy.
        StringBuffer buff = null;
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            // 0 means lower this character, and n > 0 means copy n characters unchanged. The
            // checks never let n reach past the end of the name.
            int keepUnchanged = keepCharsUnchanged(c, i, len, name);
            if (keepUnchanged > 0) {
                if (buff != null) {
                    buff.append(name.substring(i, i + keepUnchanged));
                }
                // Skips the rest of the kept run; the loop's i++ supplies the last step.
                i += keepUnchanged - 1;
            } else {
                if (buff == null) {
                    buff = new StringBuffer(name.substring(0, i));
                }
                buff.append(Character.toLowerCase(c));
            }
        }
        if (buff == null) {
            return name;
        } else {
            return buff.toString();
        }
    }
		
	/**
	 * True for a capital followed only by lowercase letters and spaces. "Abc def" passes; "AbC",
	 * "Ab-c" and "Ab2" fail. An empty name gives false.
	 */
	private static boolean firstUpperOnly(String name) {
	    if (name.length() == 0) {
	        return false;
	    }
		if (!Character.isUpperCase(name.charAt(0))) {
			return false;
		}
		for (int i = name.length(); --i >= 1;) {
			char c = name.charAt(i);
			if (!Character.isLowerCase(c) && c != ' ') {
				return false;
			}
		}
		return true;
	}

    static enum TextState {
        /** No lowercase letter was found in the text. */
        AllUpper,
        /** Many uppercase letters follow lowercase ones within a word. */
        ManyUpperAfterLower,
        Mixed
    }
    
    /**
     * Counts capitals that follow a lowercase letter in the same word. The first character is
     * never taken as lowercase. A lowercase letter between punctuation, as in "-d-" or "(n)", does
     * not count.
     */
    private static TextState analyze(String name) {
        int len = name.length();
        if (len == 0){
            return TextState.Mixed;
        }
        boolean hasSeenLower = false;
        boolean currentWordHadLower = false;
        int numUpperAfterLower = 0;
        char prev1 = name.charAt(0);
        for (int i = 1; i < len; i++) {
            char curChar = name.charAt(i);
            if (Character.isLowerCase(curChar) && 
                    !(isPunctuation(prev1) && isPunctuation(charAt(name, i+1)))) {
                hasSeenLower = true;
                currentWordHadLower = true;
            } else if (curChar == ' ') {
                currentWordHadLower = false;
            } else {
                // Capitals right after ',', '-', '(' or a digit, and Roman numerals, are not
                // counted.
                if (currentWordHadLower && Character.isUpperCase(curChar) && 
                        prev1 != ',' && prev1 != '-' && prev1 != '(' && !Character.isDigit(prev1) &&
                        !isRomanNumeral(curChar, i, len, name)) {
                    numUpperAfterLower++;
                }
            }
            prev1 = curChar;
        }
        // Needs at least one counted capital per ten characters, so a 25-character name needs 3.
        // This test comes before AllUpper.
        if (numUpperAfterLower * 10 >= len) {
            return TextState.ManyUpperAfterLower;
        } else if (!hasSeenLower) {
            return TextState.AllUpper;
        } else {
            return TextState.Mixed;
        }
    }

    /**
     * Returns '\0' past the end, so lookahead at the last character needs no bounds check.
     */
    private static char charAt(String name, int i) {
        if (i >= name.length()) {
            return '\0';
        } else {
            return name.charAt(i);
        }
    }

    private static boolean isPunctuation(char c) {
        return c == '-' || c == '(' || c == ')' || c == '[' || c == ']';
    }

    /**
     * True when at least half the characters are digits: "1234ab" (4 of 6) is, "12abc" (2 of 5) is
     * not. An empty name gives true.
     */
    private static boolean mostlyNumeric(String name) {
        int len = name.length();
        int numeric = 0;
        for (int i = len; --i >= 0;) {
            char c = name.charAt(i);
            if (Character.isDigit(c)) {
                numeric++;
            }
        }
        return numeric * 2 >= len;
    }

    /**
     * Returns the number of characters in the lower case return value, that
     * should be remain unchanged. The checked character is always 
     * the first of these characters.
     * If this number is zero, then it shall
     * also be lowercase. Methods recognize character sequences such as roman
     * numerals, single or double capital letters,
     * sequences of capital letters followed by a number.
     *
     * @param c   the character to be checked
     * @param i   the character index in the string
     * @param len the length of the string
     * @param name   the name to be standardized
     * @return the number of characters of the sequence from the current position
     *         that should remain unchanged
     */
    static int keepCharsUnchanged(char c, int i, int len, String name) {
        // The checks run in order and the first match wins. Fusion locants and letters return 0
        // before isSingle could keep them.
        if (c >= 256) {
            return 1; // non-ascii character should not be changed
        }
        if (!Character.isUpperCase(c)) {
            return 1; // lowercase characters don't change ever
        }
        // In "4A,8A-" each A follows a digit and precedes ',' or '-', so the result is "4a,8a-".
        if (isUppercaseFusionLocant(c, i, len, name)) {
            return 0;
        }
        // A capital inside brackets, after '[' or ',' and before ',' or ']', is lowered: "[A,B]"
        // gives "[a,b]".
        if (isUppercaseFusionLetter(c, i, len, name)) {
            return 0;
        }
        // A capital with no letter on either side stays, as do both N in "N,N-".
        if (isSingle(c, i, len, name)) {
            return 1;
        }
        // Two capitals framed by non-letters stay, like "NH" in "-NH-". "YL", "OL", and "DI"
        // followed by '-' are lowered.
        if (isDoubleUpper(c, i, len, name)) {
            return 2;
        }
        // A capital after a digit or apostrophe plus a lowercase letter stays, like the H in
        // "4aH".
        if (isUpperAfterLocant(c, i, len, name)) {
            return 1;
        }
        if (isRomanNumeral(c, i, len, name)) {
            return 1;
        }
        // Keeps "CI" and the following ')' or ',' after a digit, as in "(9CI)".
        if (isCasNameVersion(c, i, len, name)) {
            return 3;
        }
        // A run of capitals directly followed by a digit stays: "CH" in "CH3" is kept, and a lone
        // capital as in "C6" gives 1.
        int res = countUpperThenNumber(i, len, name);
        if (res != 0) {
            return res;
        }
        return 0;
    }

    private static boolean isUppercaseFusionLocant(char c, int i, int len, String name) {
        if (!(c >= 'A' && c <= 'B')) {
            return false;
        }
        if (i == 0) {
            return false;
        }
        if (!Character.isDigit(name.charAt(i - 1))) {
            return false;
        }
        if (i == len - 1) {
            return false;
        }
        char next = name.charAt(i + 1);
        if (next != ',' && next != '-') {
            return false;
        }
        return true;
    }

    private static boolean isUppercaseFusionLetter(char c, int i, int len, String name) {
        if (!(c >= 'A' && c <= 'Z')) {
            return false;
        }
        if (i == 0 || i == len - 1) {
            return false;
        }
        char prev = name.charAt(i - 1);
        if (prev != '[' && prev != ',' || !name.substring(0, i).contains("[")) {
            return false;
        }
        char next = name.charAt(i + 1);
        if (next != ',' && next != ']') {
            return false;
        }
        return true;
    }

    /**
     *
     * @param c
     * @param i the current character position
     * @param len   the length of the string
     * @param name
     * @return        true if the character has no letter neighbours.
     */
    static boolean isSingle(char c, int i, int len, String name) {
        if (i != 0 && Character.isLetter(name.charAt(i - 1))) {
            return false;
        }
        if (i + 1 != len && Character.isLetter(name.charAt(i + 1))) {
            return false;
        }
        return true;
    }

    static boolean isDoubleUpper(char c, int i, int len, String name) {
        if (i + 1 >= len) {
            return false;
        }
        if (c == 'Y' && name.charAt(i + 1) == 'L') {
            return false;
        }
        if (c == 'O' && name.charAt(i + 1) == 'L') {
            return false;
        }
        if (c == 'D' && i + 2 < len && name.charAt(i + 1) == 'I' && name.charAt(i + 2) == '-') {
            return false; // catch SS4N.DI-2,5-BENZO[B]THIOPHENE
        }
        return (i == 0 || !Character.isLetter(name.charAt(i - 1))) && 
                Character.isUpperCase(name.charAt(i + 1)) &&
                (i + 2 == len || !Character.isLetter(name.charAt(i + 2)));
    }

    static boolean isUpperAfterLocant(char c, int i, int len, String name) {
        if (i < 2) {
            return false;
        }
        char c2 = name.charAt(i - 2);
        return (c2 == '\'' || Character.isDigit(c2)) && 
                Character.isLowerCase(name.charAt(i - 1));
    }

    static boolean isRomanNumeral(char c, int i, int len, String name) {
        if (!isRomanNumeral(c)) {
            return false;
        }
        for (int j = i; --j >= 0;) {
            char prev = name.charAt(j);
            if (prev == ' ' || prev == '(') {
                break;
            }
            if (!isRomanNumeral(prev)) {
                return false;
            }
        }
        for (int j = i; ++j < len;) {
            char next = name.charAt(j);
            if (next == ' ' || next == ')') {
                break;
            }
            if (!isRomanNumeral(next)) {
                return false;
            }
        }
        return true;
    }

    static boolean isRomanNumeral(char c) {
        return c == 'I' || c == 'V' || c == 'X';
    }

    static boolean isCasNameVersion(char c, int i, int len, String name) {
        if (c != 'C') {
            return false;
        }
        if (i == 0 || i >= len - 2) {
            return false;
        }
        return Character.isDigit(name.charAt(i - 1)) &&
                name.charAt(i + 1) == 'I' &&
                (name.charAt(i + 2) == ')' || name.charAt(i + 2) == ',');
    }

    /**
     * Counts the capital at i plus the following capitals up to the first digit. Returns 0 if the
     * run ends in anything else or at the end of the name.
     */
    static int countUpperThenNumber(int i, int len, String name) {
        int res = 1;
        while (i + res < len) {
            char c = name.charAt(i + res);
            if (Character.isDigit(c)) {
                return res;
            }
            if (!Character.isUpperCase(c)) {
                return 0;
            }
            res++;
        }
        return 0;
    }
    
    private static String[] qualifiers = {"(USAN)", "®", "(R)", "™", "(TM)"};
    
    /**
     * Removes the (USAN), "®" etc. qualifiers from the end of 
     * the name, and removes some annotations in parenthesis
     * or brackets.
     */
    public static String removeQualifiers(String name, boolean trimQualifiers) {
        // Only the first matching trailing qualifier is removed, even when trimQualifiers is
        // false, and the method returns at once without the bracket or parenthesis checks. Nothing
        // is trimmed, so "Foo (USAN)" gives "Foo ".
        for (String qual : qualifiers) {
            if (name.endsWith(qual)) {
                return name.substring(0, name.length() - qual.length());
            }
        }
        if (!trimQualifiers) {
            return name;
        }
        if (name.endsWith("]")) { // INCI names: "CEMULGIN [USAN, INCI]" etc.
            int start = name.lastIndexOf(" [");
            // The suffix from " [" to the end may be at most 12 characters. " [INCI]" (7) is
            // removed; longer bracket text stays.
            if (start != -1 && name.length() - start <= 12) {
                return name.substring(0, start);
            }
        }
        if (name.endsWith(")")) { // LIFE or INCI names like "Acetosulfam (German)", "ACETYLCYSTEIN (VAN)"
            int start = name.lastIndexOf("(");
            if (start != -1) {
                String end = name.substring(start + 1, name.length() - 1);
                // "german" matches in any case; "VAN" matches only in capitals.
                if (end.equalsIgnoreCase("german") || end.equals("VAN")) {
                    return name.substring(0, start).trim();
                }
            }
        }
        return name;
    }
    
    /**
     * Collapses multiple spaces and removes the space around
     * '(', ')' or '-'.
     * @param name   the name
     * @return the normalized name
     */
    public static String normalize(String name) {
        // Spaces are collapsed first, so "(  x" ends as "(x". Each replace then removes the single
        // remaining space.
        name = name.replaceAll(" +", " ");
        name = name.replace("( ", "(");
        name = name.replace(" )", ")");
        name = name.replace(" -", "-");
        name = name.replace("- ", "-");
        return name;
    }
    
    /**
     * Standardizes the names read from the standard input and writes out the results.
     * @param args   not used; names are read from the standard input, each in separate line
     */
    public static void main(String[] args) {
        // Each input line is standardized on its own, with HTML decoding and qualifier trimming
        // on.
        for (String line : IO.readLines(new BufferedReader(new InputStreamReader(System.in)))) {
            System.out.println(get(line));
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(Standardize.class);
}

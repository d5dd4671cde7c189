package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.util.AutomatonRewriter;

import dk.brics.automaton.AutomatonMatcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Rewrites a name with the inherited automaton rules, then repairs the joints between replacements
 * using marker characters that each replacement carries at its ends. A rewrite either consumes the
 * whole input or gives the input back unchanged.
 */
public class JapaneseAutomatonRewriter extends AutomatonRewriter {
    /**
     * Any value of the aar.verbose system property turns on tracing; it is read once when the
     * class loads.
     */
    private static boolean verbose = System.getProperty("aar.verbose") != null;

    public JapaneseAutomatonRewriter(List<String> rules) {
        super(rules);
    }

    @Override
    public String rewrite(String EngName) {
        // A zero character means no name follows, which computeFinalResult treats as the end of
        // the run.
        return rewrite(EngName, (char) 0);
    }

    /**
     * @param nextEngName This parameter is used to determine the ending of a
     * name. Useful when EngName is a name run.
     */
    public String rewrite(String EngName, char nextEngName) {
        StringBuilder res = new StringBuilder();
        // On failure the input is returned as it is, never a partial rewrite.
        if (rewrite(res, EngName, "", null)) {
            return computeFinalResult(res, nextEngName);
        }
        return EngName;
    }

    /**
     * This method recursively rewrites the string. It stores the string before
     * changing it. If rewrite fails it restores the string and calls itself
     * again with a reduced string.
     *
     * @param res Result of rewriting
     * @param current String to be rewritten
     * @param after Directly appended string located after current in the
     * original string
     * @param lastEng the last replacement
     * @return True if rewriting was finished, false if rewriting was failed and
     * old value needs to be restored
     */
    private boolean rewrite(StringBuilder res, String current, String after, String lastEng) {
        // An empty current means the shortened prefix is used up. The held-back text then becomes
        // the next input, and the rewrite is complete only when both are empty.
        if (current.isEmpty()) {
            if (after.isEmpty()) {
                return true;
            } else {
                // prepare the following token as the current one
                return rewrite(res, after, "", lastEng);
            }
        }
        AutomatonMatcher matcher = newMatcher(current);
        // Only a match at position 0 counts, so every character must be covered by some rule.
        if (!matcher.find() || matcher.start() != 0) {
            // failure: no match
            return false;
        }
        // Snapshot taken before appending, so a failed branch can be undone exactly.
        String savedState = res.toString();
        String matched = matcher.group();
        String replaced = replacement(matched);
        // The raw replacement, markers included, becomes lastEng for the next segment; the '&' and
        // '*' checks in append0 compare against that raw form.
        if (appendReplaced(res, replaced, lastEng)
                && rewrite(res, current.substring(matcher.end()) + after, "", replaced)) {
            return true;
        }
        // Backtracking restores the snapshot and retries with a match one character shorter. For
        // current "abcd" with a failed match of length 3, the retry matches within "ab" and "cd"
        // is held in after.
        res.setLength(0);
        res.append(savedState);
        int end = matcher.end();
        // A one-character match cannot be shortened, so this branch fails and the caller
        // backtracks.
        if (end == 1) {
            // lets not get into an infinite loop
            return false;
        }
        // lets not bother of cleaning up 'after' now
        String shorter = current.substring(0, end - 1);
        after = current.substring(end - 1) + after;
        return rewrite(res, shorter, after, lastEng);
    }

    /**
     * Appends the new value if it is proper.
     *
     * @param destination String to append the replacement to
     * @param replaced Replacement to be appended
     * @param lastEng Replacement executed for the previous segment
     * @return True if replaced was properly appended
     */
    protected boolean appendReplaced(StringBuilder destination, String replaced, String lastEng) {
        // Protected so subclasses can filter whole replacements; the full string is passed as the
        // slice.
        return append(destination, replaced, 0, replaced.length(), true, lastEng);
    }

    /**
     * Appends the given slice of 'chunck' to the given 'destination.'
     *
     * @param destination String to append the replacement to
     * @param chunk Replacement to be appended
     * @param start start index of chunk
     * @param end end index of chunk
     * @param replaced True if chunk is a replacement
     * @param lastEng the previous replacement
     * @return True if replaced was properly appended
     */
    private boolean append(StringBuilder destination, String chunk,
            int start, int end, boolean replaced, String lastEng) {
        final boolean res;
        if (verbose) {
            // Traces the buffer before and after each join.
            System.err.println("\u256d" + destination + " <+> " + chunk.substring(start, end));
            res = append0(destination, chunk, start, end, replaced, lastEng);
            System.err.println("\u2570" + destination);
            return res;
        } else {
            return append0(destination, chunk, start, end, replaced, lastEng);
        }
    }

    /**
     * Appends the given slice of 'chunck' to the given 'destination.' Does the
     * actual work of append().
     *
     * @param destination String to append the replacement to
     * @param chunk Replacement to be appended
     * @param start start index of chunk
     * @param end end index of chunk
     * @param replaced True if chunk is a replacement
     * @param lastEng the previous replacement
     * @return True if replaced was properly appended
     */
    private boolean append0(StringBuilder destination, String chunk,
            int start, int end, boolean replaced, String lastEng) {
        // An empty slice is accepted without touching destination; this also guarantees that the
        // charAt calls below have a character to read.
        if (start == end) {
            return true;
        }
        // plast is captured once and keeps the original last character even after later steps
        // delete or replace it in destination. A zero stands for an empty destination.
        char plast = destination.length() == 0 ? 0 : destination.charAt(destination.length() - 1);
        char rfirst = chunk.charAt(start);
        char rlast = chunk.charAt(end - 1);
        // TODO: precalculate properties of replacements
        
        /*
         * type_y: 1 if the chunk starts with '<', plus 2, 4 or 6 if the
         * previous symbol is '>', '=' or '+'
         */
        int type_y = 0;
        if (rfirst == '<') {
            type_y++;
        }
        if (plast == '>') {
            type_y += 2;
        } else if (plast == '=') {
            type_y += 4;
        } else if (plast == '+') {
            type_y += 6;
        }
        // After anything other than '>', '=' or '+', a chunk beginning with '<' must be swapped
        // for its altYend form or rejected; after those three, the chunk must begin with '<'. For
        // example "<yl" after a letter becomes "0l", which the '0' check below then admits only
        // after '1'.
        if (plast != '>' && plast != '=' && plast != '+') {
            if (type_y == 2 || type_y == 4 || type_y == 6 || type_y == 0) {
                // nothing to replace
            } else {
                // if we are not at 'yl' we must replace the end
                String alternative = replace_yend(chunk.substring(start, end));
                if (alternative == null) {
                    return false;
                }
                /*
                 * Chunk is replaced, now reinitialize variables.
                 */
                chunk = alternative;
                start = 0;
                end = chunk.length();
                rfirst = chunk.charAt(start);
                rlast = chunk.charAt(end - 1);
            }
        } else {
            if (type_y == 1 || type_y == 3 || type_y == 5 || type_y == 7) {
                // we are OK
            } else {
                return false;
            }
        }

        // with_l1 == true means ';l'
        // ';' chunks are kept after ':', 't' chunks are kept after '`'
        boolean with_l1 = rfirst == ';';
        // with_t1 == true means 't' is approaching
        boolean with_t1 = isWithT1(chunk);
        // A ';' chunk or a withT1 chunk keeps its form only after its keeper. Otherwise it takes
        // its altOend form when one exists, and stays as it is when none does. For example ";late"
        // after a letter becomes "0late".
        if (with_t1 || with_l1) {
            if ((!with_l1 || plast != ':') && (!with_t1 || plast != '`')) {
                String alternative = replace_oend(chunk.substring(start, end));
                if (alternative != null) {
                    chunk = alternative;
                    start = 0;
                    end = chunk.length();
                    rfirst = chunk.charAt(start);
                    rlast = chunk.charAt(end - 1);
                }
            }
        }

        /*
         * Chunks starting with '0' are only allowed after '1', O3 chunks only
         * after '3' or '4'.
         */
        boolean with_k = rfirst == '0';
        boolean with_o = isWithO3(chunk);
        // '0' chunks and withO3 chunks are checked together: "0late" is in both, so it is accepted
        // after '1', '3' or '4'.
        if (!with_k && !with_o
                || (with_k && plast == '1' || with_o && (plast == '3' || plast == '4'))) {
            // ok
        } else {
            return false;
        }


        /*
         * Special handling of the 'computer part' which replaces the last
         * symbols.
         */
        /*
         * take care of '%' endings: replaced by 'o' unless the chunk starts
         * with 'a', 'o' or 'i'
         */
        if (plast == '%') {
            // For example "hex%" followed by "ane" gives "hexane".
            deleteLast(destination);
            if (rfirst != 'a' && rfirst != 'o' && rfirst != 'i') {
                destination.append('o');
            }
        }
        /*
         * take care of '+' endings - only allowed before '<yl'
         */
        if (plast == '+') {
            // The earlier '<' rule already guarantees a '<' here; both the '+' and the '<' are
            // removed. For example "x+" followed by "<yl" gives "xyl".
            if (startsWith(chunk, "<yl", start)) {
                deleteLast(destination);
                start++;
            } else {
                return false;
            }
        }
        /* take care of '1' endings, before '<yl' cut '<y' as well
         */
        if (plast == '1') {
            // The '1' itself is removed in every case.
            if (startsWith(chunk, "<yl", start)) {
                deleteLast(destination);
                start 	+= 2;
            } else {
                deleteLast(destination);
            }
        }
        /* take care of '‾' endings: before '_' drop both, before '<yl' after
         * 'nyn‾' cut 'yn‾'
         */
        if (plast == '\u203e') {
            if (rfirst == '_') {
                // Both the '‾' and the leading '_' are dropped.
                deleteLast(destination);
                start++;
            } else if (startsWith(chunk, "<yl", start) && endsWith(destination, "nyn\u203e")) {
                deleteLast(destination, 3);
                start++;
            } else {
                return false;
            }
        }
        /*
         * take care of '|'
         * if the chunk is an ester/salt/ion form choose the 'ate' variant,
         * otherwise choose the acid variant
         */
        if (plast == '|') {
            // Precondition: destination ends with "|acid|ate|". For "x|abc|def|", an ate chunk
            // leaves "xdef" and returns without appending the chunk itself; any other chunk leaves
            // "xabc" followed by a space.
            if (isWithAte(chunk)) {
                chooseAte(destination);
                return true;
            } else {
                chooseAcid(destination);
                destination.append(' ');
            }
        }
        // ^ - > o
        if (startsWith(chunk, "|^", start)) {
            replaceLast(destination, 'o');
            chunk = "|" + chunk.substring(start+2,end);
            start = 0;
            end = chunk.length();
            rfirst = '^';
        }
        // '><' deletion
        if (plast == '>' && rfirst == '<') {
            // Chunks after '>' begin with '<', as checked above; both characters are dropped.
            deleteLast(destination);
            start++;
        }
        /*
         * take care of '.' and 't:': converted to 'o' before '^' (or ';'
         * after 't:'), in any other cases changed to 'e'
         */
        boolean eto = plast == ':' && destination.charAt(destination.length() - 2) == 't';
        if (plast == '.' || eto) {
            if (rfirst == '^' || (eto && rfirst == ';')) {
                replaceLast(destination, 'o');
            } else {
                replaceLast(destination, 'e');
            }
        }
        // Conditions for valid replacements should be reexamined
        // Should we allow "ine_yne@cine" without the "x" or not?
        if (rfirst == '_' && plast != '\u203e') {
            return false;
        }
        // '&' and '*' chunks are accepted only when the previous raw replacement is listed in
        // withZa or withXa. At the start of a name lastEng is null, so such chunks are rejected
        // there.
        if (rfirst == '&' && (lastEng == null || !isWithZa(lastEng))) {
            return false;
        }
        if (rfirst == '*' && (lastEng == null || !isWithXa(lastEng))) {
            return false;
        }
        
        /*
         * Append chunk to destination
         */
        if (discardLast(plast) && !eto)
            deleteLast(destination);
        if (discardFirst(rfirst))
            start++;
        if (plast == '\u0153') {
            if (startsWith(chunk, "hydro", start)) {
                replaceLast(destination, 'e');
                destination.append(' ');
            } else {
                replaceLast(destination, 'o');
            }
        }
        if (plast == '\u24a0') {
            if (beldetia.marvin.io.formats.name.nameexport.Util.isVowel(rfirst)) {
                deleteLast(destination);
            } else {
                replaceLast(destination, 'e');
            }
        }
        destination.append(chunk, start, end);
        // A trailing '@' is always shown as 'a', but lastEng still carries the '@'. This is why
        // withZa lists forms such as "hex@".
        if (rlast == '@') {
            replaceLast(destination, 'a');
        }
        return true;
    }

    /**
     * keeps the acid (first) alternative in 'destination'
     * |abc|def| -> abc
     */
    private void chooseAcid(StringBuilder destination) {
        // Precondition: destination ends with '|' and holds two more '|' before it. For
        // "x|abc|def|", acidEnd is 5 and acidStart is 1, and the result is "xabc".
        int acidEnd = destination.lastIndexOf("|", destination.length() - 2);
        int acidStart = destination.lastIndexOf("|", acidEnd - 1);
        destination.setLength(acidEnd);
        destination.delete(acidStart, acidStart + 1);
    }

    /**
     * removes the leading |acid| from 'destination'
     * |abc|def| -> def
     */
    private void chooseAte(StringBuilder destination) {
        // Uses the same indices as chooseAcid. Deleting 1..5 of "x|abc|def|" leaves "xdef|", then
        // the last '|' goes, giving "xdef".
        int acidEnd = destination.lastIndexOf("|", destination.length() - 2);
        int acidStart = destination.lastIndexOf("|", acidEnd - 1);
        destination.delete(acidStart, acidEnd + 1);
        destination.setLength(destination.length() - 1);
    }

    /**
     * The chunk is matched as a whole string, not as a prefix.
     */
    private static final HashSet<String> withAte = new HashSet<>(Arrays.asList(new String[]{
        "anion",
        " ester",
        "/ion",
        "/salt",}));

    private boolean isWithAte(String chunk) {
        return withAte.contains(chunk);
    }

    private static final HashSet<String> withT1 = new HashSet<>(Arrays.asList(new String[]{
        "te",
        "to$",
        "se",
        ";l",
        ";late",
        ";lato$",
        ";lase",}));

    private boolean isWithT1(String chunk) {
        return withT1.contains(chunk);
    }

    private static final HashSet<String> withO3 = new HashSet<>(Arrays.asList(new String[]{
        "0late",
        "0lato$",
        "0lase",
        "l",}));

    private boolean isWithO3(String chunk) {
        return withO3.contains(chunk);
    }

    /*
     * Special handling of the '*' to be used after names that needs an 'x' inserted anywhere
     */
    private static final HashSet<String> withXa = new HashSet<>(Arrays.asList(new String[]{
        "benz%",
        "tetr%",
        "pent%",
        "hex%",
        "hept%",
        "oct%",
        "non%",
        "!dec%",
        "undec%",
        "thio$",
        "seleno$",
        "telluro$",
        "fluoro$",
        "chloro$",
        "bromo$",
        "iodo$",
        "astato$",
        "halo$",
        "halogeno$",
        "chalcogeno$",
        "hetero$",
        "metallo$",}));

    private boolean isWithXa(String chunk) {
        return withXa.contains(chunk);
    }

    /*
     * Special handling of the '&' to be used after names that needs a 'z' inserted anywhere
     */
    private static final HashSet<String> withZa = new HashSet<>(Arrays.asList(new String[]{
        "tetra$",
        "!decaza$",
        "!decarsa$",
        "!dec@",
        "undecaza$",
        "undecarsa$",
        "undec@",
        "pentaza$",
        "pentarsa$",
        "pent@",
        "hexaza$",
        "hexarsa$",
        "hex@",
        "heptaza$",
        "heptarsa$",
        "hept@",
        "octaza$",
        "octarsa$",
        "oct@",
        "nonaza$",
        "nonarsa$",
        "non@",
        "tetraza$",
        "tetrarsa$",
        "bora$",
        "carba$",
        "aza$",
        "oxa$",
        "*xa$",
        "fluora$",
        "sila$",
        "phospha$",
        "thia$",
        "chlora$",
        "germa$",
        "arsa$",
        "selena$",
        "broma$",
        "stanna$",
        "stiba$",
        "tellura$",
        "ioda$",
        "mercura$",
        "plumba$",
        "bisma$",
        "epoxa$",
        "hala$",
        "halogena$",
        "chalcogena$",
        "hetera$",
        "metalla$",
        "benza$",
        "phenoxa$",
        "phenaza$",
        "phenarsa$",
        "halogenaza$",
        "halaza$",
        "fluoraza$",
        "chloraza$",
        "bromaza$",
        "iodaza$",
        "chalcogenaza$",
        "oxaza$",
        "*xaza$",
        "thiaza$",
        "selenaza$",
        "telluraza$",
        "heteraza$",
        "metallaza$",
        "halogenarsa$",
        "halarsa$",
        "fluorarsa$",
        "chlorarsa$",
        "bromarsa$",
        "iodarsa$",
        "chalcogenarsa$",
        "oxarsa$",
        "*xarsa$",
        "thiarsa$",
        "selenarsa$",
        "tellurarsa$",
        "azarsa$",
        "&zarsa$",
        "phospharsa$",
        "heterarsa$",
        "metallarsa$",}));

    private boolean isWithZa(String chunk) {
        return withZa.contains(chunk);
    }

    private static final Map<String, String> altOend = new HashMap<>();
    private static final Map<String, String> altYend;
    static {
        String[] alt_oend = new String[]{
            "HHRU-;l",
            "KISI-;xy$",
            "NN-;ne",
            "QAHHTO-;ate",
            "QATO-;ato$",
            "QEHHTO-;ate",
            "QEQITO-;ate",
            "QINN-;in",
            "RAHHTO-;late",
            "RAHHZE-;lase",
            "RATO-;lato$",
            "REHHTO-;late",
            "REQITO-;late",
            "HHRU-l",
            "KISI-*xin~",
            "NN-_.",
            "QAHHTO-ate",
            "QATO-ato$",
            "QEHHTO-ate",
            "QEQITO-ate",
            "QINN-yn.",
            "RAHHTO-0late",
            "RAHHZE-0lase",
            "RATO-0lato$",
            "REHHTO-0late",
            "REQITO-0late",};
        // Sources fill the first half of each table and targets the second, paired by position;
        // only the text after the '-' is kept. In alt_oend num is 13, so "HHRU-;l" pairs with
        // "HHRU-l" and ";l" maps to "l". The table length must stay even, with both halves in the
        // same order.
        int num = alt_oend.length / 2;
        for (int i = 0; i < num; i++) {
            String from = TextUtils.split(alt_oend[i], '-')[1];
            String to = TextUtils.split(alt_oend[num + i], '-')[1];
            // Repeated keys such as ";ate" and ";late" get the same value each time, so the later
            // put leaves the mapping unchanged.
            altOend.put(from, to);
        }
        altYend = new HashMap<>();
        String[] alt_yend = new String[]{
            "DO-<ide",
            "RAHHTO-<ylate",
            "RAHHZE-<ylase",
            "RATO-<ylato$",
            "REHHTO-<ylate",
            "REQITO-<ylate",
            "RIDO-<ylide",
            "RIQUMU-<ylium",
            "RIZINN-<ylidyne",
            "RU-<yl",
            "RUQAMINN-<ylamine",
            "DO-2do$",
            "RAHHTO-;late",
            "RAHHZE-;lase",
            "RATO-;lato$",
            "REHHTO-;late",
            "REQITO-;late",
            "RIDO-;lide",
            "RIQUMU-0lium",
            "RIZINN-lysin(e)",
            "RU-0l",
            "RUQAMINN-0lamine",};
        // In alt_yend num1 is 11, so "RU-<yl" pairs with "RU-0l" and "<yl" maps to "0l".
        int num1 = alt_yend.length / 2;
        for (int i = 0; i < num1; i++) {
            String from = TextUtils.split(alt_yend[i], '-')[1];
            String to = TextUtils.split(alt_yend[num1 + i], '-')[1];
            altYend.put(from, to);
        }
    }

    private String replace_oend(String end) {
        // Returns null when the chunk has no alternative; append0 then keeps the chunk.
        return altOend.get(end);
    }

    private String replace_yend(String end) {
        // Returns null when there is no alternative; append0 then rejects the chunk.
        return altYend.get(end);
    }

    /**
     * @param nextEngName Next character of English name rewriting, or Name run
     */
    public String computeFinalResult(StringBuilder result, char nextEngName) {
        // Trailing markers that no following chunk resolved are settled here before the base class
        // finishes.
        boolean isLast = nextEngName == 0;
        if (result.length() > 0) {
            char lastChar = result.charAt(result.length() - 1);
            if (lastChar == '|') {
                // handle the last token's (isAcid) value: choose acid
                chooseAcid(result);
                if (!isLast) {
                    // A space separates the acid form from the next name in the run.
                    result.append(' ');
                }
            } else if (lastChar == '.') {
                replaceLast(result, 'e');
            } else if (lastChar == '%') {
                replaceLast(result, 'o');
            } else if (lastChar == '\u0153') {
                replaceLast(result, isLast || nextEngName == ' ' ? 'e' : 'o');
            } else if (lastChar == '\u24a0') {
                replaceLast(result, 'e');
            } else if (discardTrailing(lastChar)) {
                deleteLast(result);
            }
        }
        return super.computeFinalResult(result);
    }

    /**
     * Checks if 'chunk' start with 'substring' at 'start' position
     *
     * @param chunk String to be checked
     * @param substring String checked
     * @param start start position
     * @return true if it does. FALSE otherwise
     */
    private boolean startsWith(String chunk, String substring, int start) {
        // Returns false when the chunk is too short, so callers need no bounds check; characters
        // are compared from the end backwards.
        int pos = start + substring.length();
        if (chunk.length() < pos) {
            return false;
        }
        int index = substring.length();
        while (pos > start) {
            pos--;
            char charAt = chunk.charAt(pos);
            index--;
            if (charAt != substring.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if 's' ends with 'substring'
     *
     * @param s String to be checked
     * @param substring String checked
     * @return true if it does. FALSE otherwise
     */
    private boolean endsWith(StringBuilder s, String substring) {
        int pos = s.length() - substring.length();
        // A buffer shorter than substring never matches.
        if (pos < 0) {
            return false;
        }
        int i = substring.length();
        while (--i >= 0) {
            if (substring.charAt(i) != s.charAt(pos + i)) {
                return false;
            }
        }
        return true;
    }

    private void deleteLast(StringBuilder destination) {
        // Precondition: destination is not empty.
        destination.setLength(destination.length() - 1);
    }

    private void deleteLast(StringBuilder destination, int num) {
        destination.setLength(destination.length() - num);
    }

    private void replaceLast(StringBuilder destination, char c) {
        // Unlike deleteLast, this leaves an empty buffer as it is.
        if (destination.length() == 0) {
            return;
        }
        destination.setCharAt(destination.length() - 1, c);
    }

    /**
     * These markers are dropped when a chunk follows; discardTrailing covers the end of the name.
     */
    private boolean discardLast(char c) {
        switch (c) {
            // do not forward last english name char (',', ':', '`', 3, 4, '$')
            case '$':
            case ',':
            case '3':
            case '4':
            case ':':
            case '`':
                return true;
            default:
                return false;
        }
    }

    private boolean discardFirst(char c) {
        // A chunk starting with one of these loses that character when appended.
        switch (c) {
            case '!':
            case '&':
            case '*':
            case '0':
            case '2':
            case ';':
            case '?':
                return true;
            default:
                return false;
        }
    }

    private boolean discardTrailing(char c) {
        switch (c) {
            case '$':
            case '1':
            case '4':
            case ':':
            case '>':
                return true;
            default:
                return false;
        }
    }

}

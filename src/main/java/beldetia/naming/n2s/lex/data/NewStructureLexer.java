/*
 * Builds one dictionary-driven lexer when the class loads, from tab-separated resource files, and
 * turns its output into the parser's Token objects. Each dictionary line registers a token under
 * its name, plus variants spelled with "@". It also records the name's value and flags in dict,
 * collects each space-ended head of a multi-word name, and keeps names of up to four characters.
 * Heads the finished lexer cannot consume whole become prefix tokens that match only at end of
 * input. addStructures uses them to reject a name that stops inside a multi-word token.
 * dictFormatToToken picks the Token subclass from markers in the value and name.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lexer.CorrectionTable;
import beldetia.naming.n2s.lexer.Lexer;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

public class NewStructureLexer {

    static final String PREFIX = "!PREFIX";

    /**
     * Lexes the input and appends the resulting tokens to the given list.
     *
     * @param in the name to lex
     * @param tokens the list receiving the new tokens
     * @return the length of the lexed text
     * @throws NamePrefixException if the input ends with an incomplete prefix
     */
    public static int addStructures(Reader in, ArrayList<Token> tokens) throws NamePrefixException {
        Lexer.State res;
        try {
            res = lexer.lex(in);
        } catch (IOException e) {
            throw new RuntimeException("StringReader throws no IOException", e);
        }

        List<beldetia.naming.n2s.lexer.Token> lexedTokens = res.getTokens();
        int nbTokens = lexedTokens.size();
        // An empty result leaves tokens unchanged and reports length 0.
        if (nbTokens == 0) return 0;

        assert(lexedTokens instanceof RandomAccess);
        for (int i=0; i<nbTokens; i++) {
            beldetia.naming.n2s.lexer.Token t = lexedTokens.get(i);
            // Tokens in this lexer are added as TokenContainer by put and addPrefixes, which this
            // cast relies on.
            TokenContainer tc = (TokenContainer)t;
            // The lexer token's val is passed as the value and its name as the name.
            Token tok = dictFormatToToken(tc.val, tc.name, tc.flags);
            tokens.add(tok);
        }

        if (nbTokens != 0) {
            // examine last token, to determine if EOF was hit
            Token t = tokens.get(tokens.size()-1);
            String name = t.getName();
            // A prefix token matches only at end of input, so a final prefix with no trailing text
            // means the name ended partway through a multi-word token. Its value starts with "!",
            // so dictFormatToToken made it a SpecialGroup.
            if (PREFIX.equals(t.getValue()) && res.trailingText().length() == 0) {
                throw new NamePrefixException(res.getLexedText(), name);
            }
        }
        // The consumed length can be shorter than the input.
        return res.textLength();
    }

    private static final Lexer lexer;
    
    /* The dictionary maps token names to their values, given as a SMILES
     * string or as a special code starting with "!", followed by the flags.
     */
    private static final HashMap<String, String> dict =
        new HashMap<String, String>();
    /* Token names not longer than SHORT_TOKEN_LENGTH. */
    private static final Set<String> shortTokens = new HashSet<String>();

    /**
     * Names up to this length go into shortTokens for isShortToken.
     */
    public static final int SHORT_TOKEN_LENGTH = 4;

    static {
        lexer = reloadDictionary();
    }
    
    /**
     * Fills the same static dict and shortTokens, so a second call adds to what earlier loads
     * stored; the returned lexer is not written to the lexer field here.
     */
    public static Lexer reloadDictionary() {
        Lexer _lexer = new Lexer();
        try {
            _lexer = loadTokens(_lexer, dict);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        _lexer.setCorrectionTable(CorrectionTable.instance);

        return _lexer;
    }

    private static Lexer loadTokens(Lexer lexer, HashMap<String, String> dict) throws IOException {
        Set<String> prefixes = new HashSet<String>(100);

        // The main dictionary loads first, then the non-SMILES one, then the prefixes, so prefix
        // tokens are tested against names from both files. The second path is read only when the
        // first resource is missing; the non-SMILES file has no fallback and is skipped when
        // absent.
        lexer = loadTokens(lexer, "/beldetia/naming/n2s/dictionary.smi", "/beldetia/naming/n2s/table4.dat", dict, prefixes);
        lexer = loadTokens(lexer, "/beldetia/naming/n2s/nonSmilesDict.txt", null, dict, prefixes);

        lexer = addPrefixes(lexer, prefixes);

        return lexer;
    }

    /* add prefixes that the lexer cannot fully lex as prefix tokens */
    private static Lexer addPrefixes(Lexer lexer, Set<String> prefixes) {
        // For a name "a b c" the heads "a" and "a b" were collected; each one the lexer cannot
        // consume in full gets a prefix token. The lexer grows inside this loop, so later heads
        // are lexed with the earlier prefixes present.
        for (String prefix : prefixes) {
            try {
                Lexer.State state = lexer.lex(new StringReader(prefix));
                if (state.textLength() != prefix.length()) {
                    TokenContainer t = new TokenContainer(prefix, PREFIX, null);
                    lexer = lexer.addToken(t);
                }
            } catch (IOException e) {
                assert(false);
            }
        }

        return lexer;
    }

    private static Lexer loadTokens(Lexer lexer, String dictionary, String encrypted, HashMap<String, String> dict, Set<String> prefixes)
            throws IOException
    {
        InputStream stream = NewStructureLexer.class.getResourceAsStream(dictionary);
        boolean decrypt = false;
        if (stream == null) {
            if (encrypted == null) {
                return lexer;
            }
            stream = NewStructureLexer.class.getResourceAsStream(encrypted);
            decrypt = true;
        }

        // These flags are always false on this path, so processLine skips the standardizing branch
        // and honours the fourth column.
        boolean userData = false;

        boolean onlyWhenNew = false;
        boolean allowExtraData = false;

        int lineNum = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, IO.UTF8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (decrypt) {
                // Lines from the fallback resource pass through NamingDataLoader.read before
                // parsing.
                line = NamingDataLoader.read(line);
            }
            ++lineNum;
            lexer = processLine(lexer, line, userData, onlyWhenNew, allowExtraData, lineNum, dictionary, dict, prefixes);
        }
        return lexer;
    }

    private static Lexer processLine(Lexer lexer, String line, boolean userData, boolean onlyWhenNew, boolean allowExtraData,
                                     int lineNum, String dictName, HashMap<String, String> dict, Set<String> prefixes)
    {
        // Blank lines and "##" lines are skipped. Column 0 is the value, column 1 the name, and
        // later columns are flags, e.g. "C\tmethyl\t{a}\tb" gives value "C", name "methyl" and
        // flags "\ta\tb".
        if (!line.equals("") && !line.startsWith("##")) {
            String[] data = line.split("\t");
            // An empty value column drops the line silently; fewer than two columns is logged to
            // stderr and skipped; a fourth column of "false" disables the entry.
            if (data[0].equals("")) {
                return lexer;
            }
            if (data.length < 2) {
                System.err.println("Dictionary format error in " + dictName + " line " + lineNum + ".\nLine >>" + line + "<< is ignored.");
                return lexer;
            }
            if (!userData && data.length > 3 && data[3].equalsIgnoreCase("false")) {
                return lexer;
            }
            String name = data[1];
            if (userData) {
                name = Standardize.get(name);
                if (name.endsWith("ane")) {
                    name = name.substring(0, name.length() - 3);
                }
            }
            String flags;
            if (data.length == 2) {
                flags = null;
            } else {
                // Each flag column gets a leading tab, so flags always start with a tab; braces
                // are stripped only from the first flag column.
                StringBuilder flagsBuilder = new StringBuilder();
                for (int i = 2; i < data.length; i++) {
                    flagsBuilder.append('\t');
                    String flag = data[i];
                    if (i == 2 && flag.startsWith("{") && flag.endsWith("}")) {
                        flag = flag.substring(1, flag.length() - 1);
                    }
                    flagsBuilder.append(flag);
                }
                flags = flagsBuilder.toString();
            }
            try {
                return extendLexer(lexer, name, data[0], flags, onlyWhenNew, userData, dict, prefixes);
            } catch (RuntimeException e) {
                throw new RuntimeException("Error while processing dictionary line '" + line + "'", e);
            }
        }
        return lexer;
    }

    private static Lexer extendLexer(Lexer lexer, String key, String val, String flags, boolean onlyWhenNew, boolean override,
                                     HashMap<String, String> dict, Set<String> prefixes)
    {
        // "x" registers "x"; "x@y" registers "x" and "xy"; "x@y@z" registers only "xy" and "xz",
        // because the bare "x" is added only when there are exactly two parts.
        String[] keyArray = key.split("@");
        if (keyArray.length == 1) {
            return put(lexer, keyArray[0], val, flags, onlyWhenNew, override, dict, prefixes);
        } else if (keyArray.length == 2) {
            lexer = put(lexer, keyArray[0], val, flags, onlyWhenNew, override, dict, prefixes);
        }
        for (int i = 1; i < keyArray.length; i++) {
            lexer = put(lexer, keyArray[0] + keyArray[i], val, flags, onlyWhenNew, override, dict, prefixes);
        }
        return lexer;
    }

    private static Lexer put(Lexer lexer, String name, String val, String flags, boolean onlyWhenNew, boolean override,
                             HashMap<String, String> dict, Set<String> prefixes)
    {
        
        // Overwrites any earlier entry of the same name; the key keeps any "vowel?" or bracket
        // suffix that TokenContainer strips.
        dict.put(name, flags == null ? val : val + flags);

        TokenContainer t = new TokenContainer(name, val, flags);
        Lexer extended = lexer.addToken(t);
        
        // Searching from index 1 collects each head that ends before a space, e.g. "a b c" adds
        // "a" and then "a b".
        int space = 0;
        while ((space = name.indexOf(' ', space + 1)) != -1) {
            String prefix = name.substring(0, space);
            prefixes.add(prefix);
        }

        if (name.length() <= SHORT_TOKEN_LENGTH) {
            shortTokens.add(name);
        }

        return extended;
    }

    /**
     * Case-insensitive; also accepts a four-character name with a space at index 2 whose first two
     * characters are short, e.g. "ab c" when "ab" is.
     */
    public static boolean isShortToken(String name) {
        name = name.toLowerCase();
        if(shortTokens.contains(name)) return true;
        if(name.length() == SHORT_TOKEN_LENGTH && name.charAt(SHORT_TOKEN_LENGTH/2) == ' ' && isShortToken(name.substring(0, SHORT_TOKEN_LENGTH/2))) return true;
        return false;
    }

    /**
     * Lexer token carrying the dictionary name, value and flags, and restricting which character
     * may follow a match.
     */
    private static class TokenContainer implements beldetia.naming.n2s.lexer.Token {
        private String name; // fully lowercase, may contain spaces

        /*
         * A token may have a val different from name, e.g.
         * name="Ameliorate", val="CC(N)C"
         * 
         * In this case the corresponding token in dict maps name to val.
         */
        private String val;
        
        // concatenation of strings associated to flags
        private String flags;
        /**
         * Null allows any next character; a "vowel?" suffix sets "aeiou", and a bracket suffix
         * such as "[xyz]", checked second, replaces it with the bracket contents.
         */
        private String allowedAfter = null;

        public TokenContainer(String name, String val, String flags) {
            if (name.endsWith("vowel?")) {
                name = name.substring(0, name.length() - "vowel?".length());
                allowedAfter = "aeiou";
            }
            if (name.endsWith("]")) {
                int start = name.indexOf('['); 
                // Interned so the identity checks against "$" and "^$" in acceptableBefore can
                // succeed.
                allowedAfter = name.substring(start + 1, name.length() - 1).intern();
                name = name.substring(0, start);
            }
            // use the interned constant so that identity comparison works
            if (PREFIX.equals(val)) {
                val = PREFIX;
            }
            this.name = name;
            this.val = val;
            this.flags = flags;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean acceptableBefore(int nextCharacter) {
            // "$" allows only end of input (-1) and "^$" anything else. A leading "^" rejects
            // listed characters, and a plain set requires one. Since indexOf(-1) finds nothing,
            // end of input passes a "^" rule and fails a plain set.
            if (allowedAfter != null) {
                if (allowedAfter == "$") {
                    return nextCharacter == -1;
                } else if (allowedAfter == "^$") {
                    return nextCharacter != -1;
                } else if (allowedAfter.startsWith("^")) {
                    return allowedAfter.indexOf(nextCharacter) == -1;
                }
                return allowedAfter.indexOf(nextCharacter) != -1;
            }
            // A prefix token without its own rule matches only at end of input.
            if (val == PREFIX) {
                return nextCharacter == -1;
            }
            return true;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Earlier checks win, so "!ortho", "!endo" and similar markers never reach the general "!"
     * branch, and the names spiro and cyclo always give a SpecialGroup.
     */
    private static Token dictFormatToToken(String value, String name, String flags) {
        // A trailing dot marks an ending: it is removed before the flags are appended.
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
            if (flags != null) {
                value += flags;
            }
            return new EndingToken(name, value);
        }
        // Flags are appended before the tests below, so "*" and " |$elementRoot$|" are seen at the
        // end of the combined string.
        if(flags != null) {
            value += flags;
        }
        if (value.endsWith("*") && value.length() > 1) {
            value = value.substring(0, value.length()-1);
            Number.Type type;
            // A name ending in "a" gives BOTH even if the value ends in "(latin)", and that suffix
            // then stays in the value.
            if (name.endsWith("a")) {
                type = Number.Type.BOTH;
            } else if (value.endsWith("(latin)")) {
                type = Number.Type.LATIN;
                value = value.substring(0, value.length() - "(latin)".length());
            } else {
                type = Number.Type.MULTIPLIER;
            }
            return new Number(name, value, type);
        } else if ((value.equalsIgnoreCase("H") || value.equalsIgnoreCase("-H")) && !name.equals("hydrogen")) {
            return new Hydro(name, value);
        } else if (value.equals(" ")) {
            return new Separator(' ');
        } else if (value.equals("!EPI")) {
            return new BridgeStr();
        } else if (name.equals("anhydro")) {
            return new Anhydro();
        } else if (value.equals("!ether")) {
            return new EtherStr("ether", 8);
        } else if (value.equals("!thioether")) {
            return new EtherStr(name, 16);
        } else if (value.equals("!ortho")) {
            // These markers become one-locant lists rather than group tokens.
            return LocantList.create(new SimpleLocant(2, true));
        } else if (value.equals("!endo")) {
            return LocantList.create(StereoNumber.endo);
        } else if (value.equals("!exo")) {
            return LocantList.create(StereoNumber.exo);
        } else if (value.equals("!dl-")) {
            return LocantList.create(NameLexer.lowercaseDL("dl", 5, null));
        } else if (name.equalsIgnoreCase("spiro") || name.equalsIgnoreCase("cyclo") || value.startsWith("!")) {
            return new SpecialGroup(name, value);
        } else if (value.endsWith(" |$elementRoot$|")) {
            // The symbol runs from index 1 to the first ']', e.g. "[Si] |$elementRoot$|" yields
            // "Si".
            String symbol = value.substring(1, value.indexOf(']', 1));
            return ElementPrefix.create(name, symbol);
        } else {
            return StructureToken.create(name, value);
        }
    }

    /**
     * Returns the value with its tab-prefixed flags, or null for a name never registered.
     */
    static String getValue(String token) {
        return dict.get(token);
    }
}

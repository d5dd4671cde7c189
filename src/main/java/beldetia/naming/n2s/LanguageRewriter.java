package beldetia.naming.n2s;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.NameRunRecognizer;
import beldetia.naming.n2s.util.AutomatonRewriter;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade for 'language' specific name rewriting.
 */
public class LanguageRewriter {

    private static final Logger log = LoggingUtil.getLogger(LanguageRewriter.class);

    /**
     * Cached license flags; they are valid only while licensesLoaded is true.
     */
    private static boolean _hasCN2SLicense;
    private static boolean _hasJN2SLicense;
    private static boolean licensesLoaded;

    static {
        // Writing RulesLoader.languageRewriter initializes RulesLoader first, which loads the
        // rules once. The null then makes the first getLanguageRewriter call load them again.
        reloadLicenses();
    }

    /**
     * Rewrites the name to something that can be processed by N2S. If the rewriting
     * module is not licensed, returns the same string back.
     */
    public static String rewrite(String name) {
        final String englishName = languageRewrite(name);
        // Hack: notify the state object were the English name came from...
        if (englishName != name) {
            N2S.getState().englishName = englishName;
        }
        return englishName;
    }

    private static boolean hasAsianLicense() {
        loadLicenses();
        return _hasCN2SLicense || _hasJN2SLicense;
    }

    private static boolean hasCN2SLicense() {
        loadLicenses();
        return _hasCN2SLicense;
    }

    private static boolean hasJN2SLicense() {
        loadLicenses();
        return _hasJN2SLicense;
    }

    /**
     * Forces an update of licensing information.
     */
    public static void reloadLicenses() {
        licensesLoaded = false;
        // make sure rules are also reloaded
        RulesLoader.languageRewriter = null;
    }

    // lazily loads licensing information
    private static void loadLicenses() {
        if (licensesLoaded) {
            return;
        }
        // licensesLoaded is set only after both lookups, so an exception from either leaves the
        // next call to retry.
        _hasCN2SLicense = LicenseHandler.getInstance().isLicensed("Chinese Name to Structure");
        _hasJN2SLicense = LicenseHandler.getInstance().isLicensed("Japanese Name to Structure");
        licensesLoaded = true;
    }

    /**
     * Converts the input asian name to the rewritten one.
     *
     * @param name asian name
     * @return the rewritten name or the original one if no rewriting is needed
     */
    private static String languageRewrite(String name) {
        // do a Japanese translation first, the Chinese rewriting if that fails
        // beware that Chinese rewriting does not fail if it does not know the name
        if (hasJN2SLicense()) {
            // The Japanese result is taken only when it is a different instance from the input,
            // and only then is the state's language set to "ja".
            final String translated = JN2S.translate(name);
            if (translated != name) {
                N2S.getState().language = "ja";
                return translated;
            }
        }
        if (hasCN2SLicense()) {
            // Chinese rewriting runs whenever its license is present, even after the Japanese path
            // was tried.
            return RulesLoader.getLanguageRewriter().rewrite(name);
        }
        return name;
    }

    /**
     * Attempts to identify an asian name run in the text.
     * Does not check for licensing.
     * @return The name part found by the asian name run recognizer.
     */
    public static String findAsianNamePart(String text) {
        return RulesLoader.asianNameRunRecognizer.findNamePart(text);
    }

    /**
     * Checks if a name character is applicable for a Asian name.
     */
    public static boolean isAsianNameChar(char c) {
        return RulesLoader.asianNameRunRecognizer.validChars.get(c);
    }

    /**
     * Splits the name to tokens according to the rules.
     * Returns null unless both Chinese and Japanese are licensed.
     */
    public static String[] tokenize(String name) {
        if (hasCN2SLicense() && hasJN2SLicense()) {
            // isJapanese scans every character, so a mixed name with any kana goes to JN2S.
            if (isJapanese(name)) {
                return JN2S.tokenize(name);
            } else {
                return RulesLoader.getLanguageRewriter().tokenize(name);
            }
        }
        return null;
    }

    /**
     * Returns the name run recognizer.
     * Returns null if no Asian languages are licensed.
     */
    public static NameRunRecognizer getNameRunRecognizer() {
        if (!hasAsianLicense()) {
            return null;
        }
        return RulesLoader.asianNameRunRecognizer;
    }

    /**
     * Encapsulates data and state used for rewriting the names to a
     * language-independent (assumed to be English) form.
     *
     */
    private static class RulesLoader {
        static AutomatonRewriter languageRewriter;
        private static NameRunRecognizer asianNameRunRecognizer;
        private static boolean refresh;

        static {
            reload();
            // refresh is cleared after the first load, so a "#option:refresh" line takes effect
            // only when read during a later reload. Once set, it stays set and every
            // getLanguageRewriter call reloads.
            refresh = false;
        }

        static void reload() {
            final List<String> prRules = loadRules();
            languageRewriter = new AutomatonRewriter(prRules);
            // The rewriter and the recognizer are built from the same rule list.
            asianNameRunRecognizer = NameRunRecognizer.create(prRules, JN2S.japaneseChars);
        }

        static AutomatonRewriter getLanguageRewriter() {
            if (refresh || languageRewriter == null) {
                // call reload again
                // this way different ones can be used
                reload();
            }
            return languageRewriter;
        }

         /**
         * Loads Chinese (and Japanese) rewrite rules
         *
         * @return the rewrite rules
         */
        static List<String> loadRules() {
            // Rules form a flat list of pairs: each source at an even position, with its
            // replacement right after it.
            final List<String> rules = new ArrayList<>(100);
            if (hasAsianLicense()) {
                // Without an Asian license only the dot-file rules are loaded.
                loadRules(rules, "chinese", "table3.dat");
            }
            /**
             * Chinese FullWidth -> ASCII variants are converted to ASCII. This
             * simplifies handling of Chinese names a great deal. Japanese is
             * not converted to ASCII at the moment.
             */
            if (!rules.isEmpty()) {
                // Fullwidth pairs are added only when some rules were loaded, so an empty list
                // stays empty until the dot file is read.
                convertFullwidthCharactersToAscii(rules);
            }
            /*
             * That way users can add rules in a naming/rewrite-rules.txt dot file
             */
            File rulesFile = DotfileUtil.getDotFile("/naming/rewrite-rules.txt");
            // A file that disappears between exists() and opening is skipped like a missing one.
            if (rulesFile.exists()) {
                try {
                    loadRules(rules, new FileInputStream(rulesFile), rulesFile.getName(), false);
                } catch (FileNotFoundException e) {
                    // fails silently
                }
            }
            return rules;
        }

        private static void convertFullwidthCharactersToAscii(List<String> rules) {
            // fullwidth digits and Latin letters
            for (char c = '0'; c <= '9'; c++) {
                convertFullwidthCharacterToASCII(rules, c);
            }
            for (char c = 'A'; c <= 'Z'; c++) {
                convertFullwidthCharacterToASCII(rules, c);
            }
            for (char c = 'a'; c <= 'z'; c++) {
                convertFullwidthCharacterToASCII(rules, c);
            }
        }

        private static void convertFullwidthCharacterToASCII(List<String> rules, char ascii) {
            // This is the offset from an ASCII character to its fullwidth form: 'A' (65) + 65248 =
            // 65313, which is U+FF21.
            int diff = 65248;
            char fullwidth = (char) (((int) ascii) + diff);
            // Appended as a source/replacement pair after the existing rules.
            rules.add(Character.toString(fullwidth));
            rules.add(Character.toString(ascii));
        }

        private static void loadRules(List<String> rules, String language, String coded) {
            // first let's try *.txt
            InputStream resource = LanguageRewriter.class.getResourceAsStream("/beldetia/naming/n2s/lang/" + language + ".txt");
            // A plain-text resource under lang/ takes precedence over the encoded table. A missing
            // encoded table only logs a warning.
            if (resource != null) {
                // language/*.txt - plain data
                loadRules(rules, resource, language, false);
            } else {
                // encoded data
                resource = LanguageRewriter.class.getResourceAsStream("/beldetia/naming/n2s/" + coded);
                loadRules(rules, resource, coded, true);
            }
        }

        private static void loadRules(List<String> rules, InputStream in, String sourceName, boolean encoded) {
            if (in == null) {
                log.log(Level.WARNING, "Missing language dictionary: " + sourceName);
                return;
            }
            try {
                log.fine("Loading " + sourceName);
                final BufferedReader r = new BufferedReader(new InputStreamReader(in, IO.UTF8));
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.length() == 0) {
                        continue;
                    }
                    if (encoded) {
                        // Encoded lines are decoded before the comment check, so comments and
                        // options may be encoded too.
                        line = NamingDataLoader.read(line);
                    }
                    // skip comments
                    if (line.startsWith("#")) {
                        // The directive is matched as a case-insensitive prefix.
                        if (line.toLowerCase().startsWith("#option:refresh")) {
                            refresh = true;
                        }
                        continue;
                    }
                    String[] fields = TextUtils.split(line, '\t');
                    // Lines must split into exactly two tab-separated fields; others are logged
                    // and skipped, which keeps the list in pairs.
                    if (fields.length != 2) {
                        log.warning("Invalid line: " + line);
                        continue;
                    }
                    rules.add(fields[0]);
                    rules.add(fields[1]);
                }
                r.close();
            } catch (IOException e) {
                // no  need to stop parsing
                log.log(Level.WARNING, "I/O Exception while loading " + sourceName +" rewrite rules", e);
            }
        }
    }
    
    /**
     * Checks the license of the module the token refers to if that module is
     * not licensed.
     */
    public static void reportMissingLicense(String token) {
        if (!hasCN2SLicense() && isChinese(token)) {
            LicenseHandler.getInstance().checkLicense("Chinese Name to Structure");
        }
        if (!hasJN2SLicense() && isJapanese(token)) {
            LicenseHandler.getInstance().checkLicense("Japanese Name to Structure");
        }
    }

    /**
     * Checks whether the name is Chinese or Japanese.
     *
     * @param name name to be checked
     */
    public static boolean isAsian(String name) {
        return isChinese(name) || isJapanese(name);
    }

    /**
     * Checks whether the token starts or ends with a CJK unified ideograph.
     *
     * @param token token to be checked
     */
    private static boolean isChinese(String token) {
        if (token.length() == 0) {
            return false;
        }
        // Only the first and last characters are checked, unlike isJapanese, which scans them all.
        return isChinese(token.charAt(0)) || isChinese(token.charAt(token.length() - 1));
    }

    private static boolean isChinese(char c) {
        // Quick exit for characters up to 256, which lie far below the CJK block.
        if (c <= 256) {
            return false;
        }
        return Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }

    /**
     * Checks whether the token contains a Hiragana or Katakana character.
     *
     * @param token token to be checked
     */
    private static boolean isJapanese(String token) {
        int i = token.length();
        while (--i >= 0) {
            if (isJapanese(token.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isJapanese(char c) {
        return isHiragana(c) || isKatakana(c);
    }

    private static boolean isHiragana(char c) {
        // Unicode Hiragana block, U+3040 to U+309F.
        return c >= '\u3040' && c <= '\u309f';
    }

    private static boolean isKatakana(char c) {
        // Unicode Katakana block, U+30A0 to U+30FF.
        return c >= '\u30a0' && c <= '\u30ff';
    }

}

/*
 * Converts Japanese chemical names to systematic names. Each character in a fixed code range is
 * mapped to a two-letter code. A run of such characters becomes one code string, and a
 * JapaneseAutomatonRewriter rewrites it, using the next character after any closing brackets as
 * context. Other characters are copied, with equal signs turned into spaces, and full-width
 * letters and digits in the result become ASCII. The static initializer fills the code table, then
 * reads the rewrite rules from a resource. If the _JN2S_PROCESS environment variable is set, each
 * name goes to that external command instead. tokenize splits a name into chunks using the same
 * table and rewriter.
 */
package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.NamingDataLoader;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * Japanese name -> systematic name converter.
 */
class JN2S {
    /**
     * Suffix that is stripped from the name before translation.
     */
    private static final String STRIP_ENDING = "(ノン-プレフェレド ナム)";

    /**
     * Transliterations of Japanese characters, indexed by the offset from {@link #FIRST_TRANSLITERATED_CHAR}.
     */
    private static final String[] transliterations = new String[28303];   // one slot for each character from FIRST_TRANSLITERATED_CHAR to LAST_TRANSLITERATED_CHAR
    /**
     * Characters in this range that have no table entry keep a null slot, and translate0 treats
     * them as unknown.
     */
    private static final int FIRST_TRANSLITERATED_CHAR = 'い';
    private static final int LAST_TRANSLITERATED_CHAR = '黒';

    /**
     * Japanese characters that have an entry in the {@link #transliterations} array.
     */
    static final BitSet japaneseChars = new BitSet();
    /**
     * Built once in the static initializer, after the table is filled.
     */
    private static final JapaneseAutomatonRewriter rewriter;

    /**
     * Read once when the class loads. When set, its value is run as a command for every
     * translation.
     */
    private static final String jn2sProcess = System.getenv("_JN2S_PROCESS");

    static String translate(String name) {
        if (jn2sProcess != null) {
            return translateUsingExternalProcess(name);
        }
        return translate0(name);
    }

    /**
     * Returns the input unchanged in three cases: it holds no in-range characters, it holds an
     * in-range character without a code, or a space-joined chunk cannot be finished. res is
     * created only when the first chunk is translated. The non-Japanese prefix is then copied from
     * the source, because the loop skips appending while res is null.
     */
    private static String translate0(String japaneseName) {
        japaneseName = strip(japaneseName);
        int len = japaneseName.length();
        if (len == 0) {
            return japaneseName;
        }
        StringBuilder res = null;
        int cur = 0;
        char c = japaneseName.charAt(cur);
        mainChunkConvert:
        while (cur < len) {
            for (; ; ) {
                if (c < FIRST_TRANSLITERATED_CHAR || c > LAST_TRANSLITERATED_CHAR) {
                    // non-Japanese character: copy translation to output
                    if (res != null) {
                        // This character replacement takes effect only after the first Japanese
                        // chunk, since before that res is null.
                        res.append(handleNonJapaneseChar(c));
                    }
                    if (++cur == len) {
                        break mainChunkConvert;
                    }
                    c = japaneseName.charAt(cur);
                } else {
                    break;
                }
            }
            // entered the Japanese portion of the name
            StringBuilder japaneseChunk = new StringBuilder(len * 2);
            int start = cur;
            String translated;
            while (true) {
                // The offset is safe here because c was checked to lie inside the transliterated
                // range.
                String transliteration = transliterations[c - FIRST_TRANSLITERATED_CHAR];
                if (transliteration == null) {
                    // unknown Japanese character (probably misspelt or very rare Kanji) -> return name untouched
                    return japaneseName;
                }
                japaneseChunk.append(transliteration);
                if (++cur != len) {
                    c = japaneseName.charAt(cur);
                    if (c >= FIRST_TRANSLITERATED_CHAR && c <= LAST_TRANSLITERATED_CHAR) {
                        continue;
                    }
                }
                int end = cur;
                String source = japaneseChunk.toString();
                // Closing brackets are skipped so that the rewriter sees the character after a
                // parenthesised chunk as its context.
                char next = nextCharacter(japaneseName, cur);
                translated = rewriter.rewrite(source, next);
                // Identity comparison: the chunk counts as untranslated only when the rewriter
                // returns the same string object. An untranslated chunk not followed by a space is
                // still appended as its raw code string.
                if (translated != source || next != ' ') {
                    break;
                }
                // untranslated chunk followed by a space: skip the space and continue the chunk
                if (++cur == len) {
                    return japaneseName;
                }
                c = japaneseName.charAt(cur);
                // A space followed by a non-Japanese character means the joined chunk cannot be
                // completed, so the whole name is returned untouched.
                if (c < FIRST_TRANSLITERATED_CHAR || c > LAST_TRANSLITERATED_CHAR) {
                    return japaneseName;
                }
            }
            if (res == null) {
                res = new StringBuilder(len * 2);
                // Copies the non-Japanese text before this first chunk, which the loop above did
                // not append.
                res.append(japaneseName, 0, start);
            }
            res.append(translated);
        }
        if (res == null) {
            return japaneseName;
        }
        convertFullwidthCharactersToAscii(res);
        return res.toString();
    }

    private static char handleNonJapaneseChar(char c) {
        // Applies to both the ASCII and the full-width equal sign.
        if (c == '=' || c == '＝') {
            // equal signs (ASCII or full-width) are replaced by a space
            return ' ';
        }
        return c;
    }

    /**
     * Returns the next character that is not a closing parenthesis, or {@code '\0'} if the end of the string is reached.
     */
    private static char nextCharacter(String japaneseName, int cur) {
        // Recursion stops at the string end, returning character 0 after any run of trailing
        // closing brackets.
        if (cur == japaneseName.length()) {
            return 0;
        }
        char next = japaneseName.charAt(cur);
        if (next == ')' || next == ']' || next == '}') {
            return nextCharacter(japaneseName, cur + 1);
        } else {
            return next;
        }
    }

    /**
     * Translate full width digits and Latin letters to normal ASCII characters.
     */
    private static void convertFullwidthCharactersToAscii(StringBuilder res) {
        // Only digits and Latin letters are converted; full-width punctuation is left as it is.
        int i = res.length();
        while (--i >= 0) {
            char c = res.charAt(i);
            if (c >= convertASCIICharacterToFullwidth('0') && c <= convertASCIICharacterToFullwidth('9') ||
                    c >= convertASCIICharacterToFullwidth('A') && c <= convertASCIICharacterToFullwidth('Z') ||
                    c >= convertASCIICharacterToFullwidth('a') && c <= convertASCIICharacterToFullwidth('z')) {
                res.setCharAt(i, convertFullwidthCharacterToASCII(c));
            }
        }
    }

    private static char convertASCIICharacterToFullwidth(char ascii) {
        // Adding 65248 maps an ASCII character to its Unicode full-width form, e.g. '0' (48)
        // becomes 65296.
        char fullwidth = (char)(ascii + 65248);
        return fullwidth;
    }

    private static char convertFullwidthCharacterToASCII(char fullwidth) {
        // The inverse shift, e.g. 65313 becomes 'A' (65).
        char ascii = (char)(fullwidth - 65248);
        return ascii;
    }

    private static String strip(String japaneseName) {
        // Removes only one exact trailing occurrence of the suffix.
        if (japaneseName.endsWith(STRIP_ENDING)) {
            return japaneseName.substring(0, japaneseName.length() - STRIP_ENDING.length());
        }
        return japaneseName;
    }

    /**
     * Splits the name into tokens. A run of non-Japanese characters forms one token. An in-range
     * character without a code forms its own token. Known characters are grouped by the rewriter.
     * The name must be non-empty after stripping, because the first character is read before the
     * length is checked.
     */
    static String[] tokenize(String japaneseName) {
        japaneseName = strip(japaneseName);
        List<String> res = new ArrayList<String>();
        int cur = 0;
        char c = japaneseName.charAt(cur);
        int len = japaneseName.length();
        mainChunkConvert:
        while (cur < len) {
            // look for Japanese chunks
            StringBuilder nonJapanese = new StringBuilder();
            for (; ; ) {
                if (c < FIRST_TRANSLITERATED_CHAR || c > LAST_TRANSLITERATED_CHAR) {
                    // non-Japanese character: append to buffer and continue looking
                    nonJapanese.append(c);
                    if (++cur == len) {
                        res.add(nonJapanese.toString());
                        break mainChunkConvert;
                    }
                    c = japaneseName.charAt(cur);
                } else {
                    break;
                }
            }
            if (nonJapanese.length() > 0) {
                res.add(nonJapanese.toString());
            }
            // entered the Japanese portion of the name
            StringBuilder japaneseChunk = new StringBuilder(len);
            StringBuilder transliteratedChunk = new StringBuilder(len * 2);
            int start = cur;
            do {
                String transliteration = transliterations[c - FIRST_TRANSLITERATED_CHAR];
                if (transliteration == null) {
                    // process Japanese chunk before the unknown chars
                    if (japaneseChunk.length() > 0) {
                        res.addAll(Arrays.asList(japaneseTokens(japaneseChunk.toString(), transliteratedChunk.toString())));
                    }
                    // unknown Japanese character (probably misspelt or very rare Kanji)
                    res.add(String.valueOf(c));
                    // initialize to create a new chunk
                    japaneseChunk.setLength(0);
                    transliteratedChunk.setLength(0);
                } else {
                    japaneseChunk.append(c);
                    transliteratedChunk.append(transliteration);
                }
                if (++cur == len) {
                    break;
                }
                c = japaneseName.charAt(cur);
            } while(c >= FIRST_TRANSLITERATED_CHAR && c <= LAST_TRANSLITERATED_CHAR);
            int end = cur;
            // Tokens the last run of known characters, which may be empty if the run ended on an
            // unknown character.
            res.addAll(Arrays.asList(japaneseTokens(japaneseChunk.toString(), transliteratedChunk.toString())));
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * Maps rewriter tokens back to source characters. Every code is two letters, so a token of
     * length L covers L/2 Japanese characters. Example: a three-character chunk gives six letters;
     * tokens of length 4 and 2 give substrings [0,2) and [2,3). Each token length must be even,
     * and together the tokens must cover the code string exactly.
     */
    private static String[] japaneseTokens(String japaneseChunk, String transliteratedChunk) {
        String[] tokens = rewriter.tokenize(transliteratedChunk);
        List<String> res = new ArrayList<String>(tokens.length);
        int cur = 0;
        for (String token : tokens) {
            int end = cur + token.length() / 2;
            res.add(japaneseChunk.substring(cur, end));
            cur = end;
        }
        return res.toArray(new String[res.size()]);
    }

    static {
        // Each entry is one Japanese character, a dash and a two-letter code, which the loop below
        // unpacks.
        String sourceTransliterations[] = {
                "ア-QA", "イ-QI", "ウ-QU", "エ-QE", "オ-QO",
                "ァ-LA", "ィ-LI", "ゥ-LU", "ェ-LE", "ォ-LO",
                "カ-KA", "キ-KI", "ク-KU", "ケ-KE", "コ-KO",
                "ガ-GA", "ギ-GI", "グ-GU", "ゲ-GE", "ゴ-GO",
                "サ-SA", "シ-SI", "ス-SU", "セ-SE", "ソ-SO",
                "ザ-ZA", "ジ-ZI", "ズ-ZU", "ゼ-ZE", "ゾ-ZO",
                "タ-TA", "チ-TI", "ツ-TU", "テ-TE", "ト-TO",
                "ダ-DA", "ヂ-DI", "ヅ-DU", "デ-DE", "ド-DO",
                "ナ-NA", "ニ-NI", "ヌ-NU", "ネ-NE", "ノ-NO",
                "ハ-HA", "ヒ-HI", "フ-HU", "ヘ-HE", "ホ-HO",
                "バ-BA", "ビ-BI", "ブ-BU", "ベ-BE", "ボ-BO",
                "パ-PA", "ピ-PI", "プ-PU", "ペ-PE", "ポ-PO",
                "マ-MA", "ミ-MI", "ム-MU", "メ-ME", "モ-MO",
                "ヤ-YA", "ユ-YU", "ヨ-YO",
                "ャ-XA", "ュ-XU", "ョ-XO",
                "ラ-RA", "リ-RI", "ル-RU", "レ-RE", "ロ-RO",
                "ワ-WA",
                "ヴ-VU",
                "ッ-TT",
                "ー-HH",
                "ン-NN",
                "い-IQ", "う-UQ", "え-EQ", "お-OQ",
                "く-UK", "け-EK", "こ-OK",
                "ぎ-IG", "ご-OG",
                "し-IS", "す-US",
                "じ-IZ", "ず-UZ",
                "た-AT", "つ-UT",
                "ど-OD",
                "は-AH", "ひ-IH", "ふ-UH", "ほ-OH",
                "ぶ-UB",
                "ぱ-AP",
                "ゆ-UY", "よ-OY",
                "ゅ-UX", "ょ-OX",
                "り-IR",
                "っ-TS",
                "ん-NH",
                "一-HN",
                "二-TW",
                "三-TR",
                "四-FR",
                "五-FV",
                "六-SX",
                "七-SV",
                "八-EI",
                "九-NK",
                "十-TN",
                "単-MN",
                "少-LG",
                "多-PL",
                "半-HM",
                "第-DY",
                "青-BL",
                "黄-YL",
                "白-WH",
                "黒-GR",
                "量-MR",
                "素-MT",
                "過-SG",
                "亜-AA",
                "次-TG",
                "超-SP",
                "化-BK",
                "物-BT",
                "無-NS",
                "環-CY",
                "状-JO",
                "双-HT",
                "性-SS",
                "和-WW",
                "正-TD",
                "原-HR",
                "内-UC",
                "外-ST",
                "基-GP",
                "級-KY",
                "芳-HW",
                "族-KZ",
                "式-SQ",
                "体-BD",
                "因-YN",
                "非-RZ",
                "反-SR",
                "水-HY",
                "硼-BN",
                "炭-CB",
                "窒-ZT",
                "酸-XY",
                "弗-FL",
                "珪-KX",
                "燐-RN",
                "硫-TH",
                "塩-CL",
                "鉄-FE",
                "銅-CU",
                "砒-RS",
                "臭-BR",
                "銀-RG",
                "錫-SN",
                "沃-JD",
                "金-AU",
                "鉛-PB",
                "蒼-NV",
                "硝-NT",
                "雷-FN",
                "蟻-FM",
                "酢-AC",
                "醋-ZZ",
                "酪-RK",
                "吉-VL",
                "纈-VA",
                "草-KS",
                "蓚-XL",
                "琥-SC",
                "珀-CN",
                "乳-LC",
                "酒-WN",
                "石-SK",
                "枸-CT",
                "櫞-CR",
                "樟-CM",
                "脳-NM",
                "菊-CH",
                "角-KK",
                "葉-HF",
                "安-AN",
                "息-IK",
                "香-KQ",
                "桂-CI",
                "皮-HD",
                "没-SZ",
                "食-TB",
                "子-SH",
                "馬-BM",
                "尿-UR",
                "粘-NB",
                "液-LQ",
                "麹-KJ",
                "林-RM",
                "檎-PP",
                "糖-ZG",
                "質-QL",
                "核-NC",
                "脂-FT",
                "肪-LP",
                "蛋-DN",
                "麦-MG",
                "芽-MM",
                "蔗-KB",
                "果-KD",
                "葡-BV",
                "萄-DV",
                "樹-JU",
                "胆-YI",
                "汁-JY",
                "補-WG",
                "酵-ZY",
                "脱-DT",
                "加-DD",
                "解-LY",
                "細-KM",
                "胞-SB",
                "還-RD",
                "元-GN",
                "属-ZK",
                "転-KR",
                "写-WR",
                "移-WT",
                "合-GW",
                "共-TM",
                "役-YK",
                "異-KT",
                "複-FK",
                "製-SY",
                "供-DS",
                "与-YQ",
                "受-WK",
                "容-YW",
                "残-ZN",
                "錯-CX",
                "重-HV",
                "軽-LT",
                "有-YR",
                "機-KL",
                "誘-YS",
                "導-MB",
                "焦-KG",
                "色-FB",
        };

        // The split is at the dash, so the character must not itself be a dash. The assertion
        // enforces one character per key.
        for (String s : sourceTransliterations) {
            String[] data = TextUtils.split(s, '-');
            String japanese = data[0];
            String transliterated = data[1];
            assert japanese.length() == 1;
            char c = japanese.charAt(0);
            japaneseChars.set(c);
            // Makes the character's position in the transliterations array relative to the start
            // of the code range.
            int offset = c - FIRST_TRANSLITERATED_CHAR; // index relative to the first transliterated character
            transliterations[offset] = transliterated;
        }

        // Needs the transliterations table filled first, and collectRules must succeed; an
        // IOException there makes class initialisation fail.
        rewriter = new JapaneseAutomatonRewriter(collectRules());
    }

    /**
     * Reads the rewriting rules from {@code lang/ja.txt}, or from the encoded {@code table6.dat} if the former is
     * missing, and returns them as alternating source and target strings, followed by a few extra rules.
     */
    private static List<String> collectRules() {
        // The plain rule file wins. Only when it is absent is the encoded resource read, with each
        // line passed through NamingDataLoader.read.
        InputStream rules = JN2S.class.getResourceAsStream("lang/ja.txt");
        boolean encoded = false;
        if (rules == null) {
            rules = JN2S.class.getResourceAsStream("table6.dat");
            assert rules != null;
            encoded = true;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(rules, IO.UTF8));
        List<String> res = new ArrayList<String>();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (encoded) {
                    line = NamingDataLoader.read(line);
                }
                if (line.isEmpty()) {
                    continue;
                }
                // Splits at the first dash, so each non-empty rule line must contain one and the
                // source part must not.
                int cut = line.indexOf('-');
                String from = line.substring(0, cut);
                String to = line.substring(cut + 1);
                // a target ending in a pipe gets a leading pipe as well
                if (to.endsWith("|")) {
                    to = "|" + to;
                }
                // a trailing "(e,o)" is replaced by a single marker character
                if (to.endsWith("(e,o)")) {
                    to = to.substring(0, to.length() - 5) + "œ";
                }
                // a trailing "(e)" is replaced by a single marker character
                if (to.endsWith("(e)")) {
                    to = to.substring(0, to.length() - 3) + "⒠";
                }
                res.add(from);
                res.add(to);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // extra rules not read from the rule file
        res.add("BENNZIRU");
        res.add("benzyl");

        res.add("KARUBOQARUDEHIDO");
        res.add("carbaldehyde");

        res.add("KARUBOQAMIDO");
        res.add("carboxamidœ");

        res.add("QOKISIDO");
        res.add("?oxidœ");

        return res;
    }

    private static String translateUsingExternalProcess(String name) {
        try {
            // Starts a new process per call. Closing its input after writing the Shift-JIS bytes
            // signals end of input, and only the first output line is used.
            Process proc = Runtime.getRuntime().exec(jn2sProcess);
            proc.getOutputStream().write(name.getBytes("Shift-JIS"));
            proc.getOutputStream().close();
            String out = new BufferedReader(new InputStreamReader(proc.getInputStream(), "Shift-JIS")).readLine();
            out = out.replace("(a)", "a");
            // Must run before the plain "(e)" replacement, which would otherwise leave the
            // following space in place.
            out = out.replace("(e) ", "e");
            out = out.replace("(e)", "e");
            out = out.replace("(o)", "o");
            if (out.endsWith("(e,o)")) {
                out = out.substring(0, out.length() - 5) + "e";
            }
            return out;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads names from standard input, one per line, and prints each translation.
     */
    public static void main(String[] args) {
        new JN2S();
        for (String line : IO.readLines(new BufferedReader(new InputStreamReader(System.in)))) {
            System.out.println(JN2S.translate(line));
        }
    }
}

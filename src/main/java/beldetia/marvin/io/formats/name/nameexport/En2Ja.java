/*
 * Translates an English chemical name into a Japanese reading by rewriting one working string,
 * self, through a long fixed sequence of substring rules. translate builds a fresh instance, whose
 * constructor runs a license check, and calls jk. In jk, punctuation becomes five-character marks
 * such as ~HY|_, and cvtitalic keeps some words as Latin letters. Then euphony, translele,
 * translnum, ousacid, moveacid and, with inversion, spaninvert and invert turn word parts into $
 * codes. The remaining Latin is spelled into keys ending in '_', which cvtjapan maps to katakana,
 * code strings or symbols. Every helper shares self, dest, head and tail, so call order is
 * behaviour.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseHandler;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// Purpose: This class contains English to Japanese translation

class En2Ja {
    /**
     * Decides whether spaninvert runs and whether the biochemical, enzyme and -ide word rules in
     * jk write $ codes. When false, which is what main passes, the words keep their English order,
     * and donor/acceptor-style words are spelled phonetically instead.
     */
    private boolean inv;

    /**
     * One new instance per call, so the shared working fields self, dest, head and tail never
     * carry state from one name to the next. An empty name gives "" straight from jk.
     */
    static String translate(String englishName, boolean invert) {
        return new En2Ja(invert).jk(englishName);
    }

    /**
     * Stores the inversion flag first, then asks LicenseHandler to check the license for the named
     * feature. Since translate always goes through this constructor, the check runs once for every
     * name translated.
     */
    private En2Ja(boolean invert) {
        inv = invert;
        LicenseHandler.getInstance().checkLicense("Japanese Name to Structure");
    }

    /**
     * Highest bracket depth that spaninvert reorders: its loop runs lev from 0 to invlev. With 3,
     * the whole name (depth 0) and brackets nested one, two and three deep are each handed to
     * invert on their own pass.
     */
    private int invlev = 3;
    /** length of a punctuation mark, eg. ~HY|_ */
    private int lenpct = 5;
    /** string being converted */
    private String self;
    /** result */
    private String dest;
    /** for convenience (head and tail of current token) */
    private String head;
    /**
     * head and tail are scratch strings written by euphony, ousacid, moveacid, translnum, invert
     * and spaninvert. g, glookahead and glookbehind never touch them, which lets ousacid compute
     * head and tail and still use them after a run of g calls. dest, in contrast, is overwritten
     * by every g, glookahead, glookbehind and cvtjapan call, so it must be read before the next
     * substitution.
     */
    private String tail;

    //----------------
    // symbols written for the escape keys in es[] (same index)
    private static final char[] sy = new char[46];

    /**
     * es[i] is the mark that jk writes for the raw character sy[i], and cvtjapan writes sy[i] back
     * for it. Every mark is '~', two uppercase letters, then '|_', which is why lenpct is 5. Both
     * arrays must keep the same order, and jk's escape loop runs over exactly 46 entries.
     */
    private static final String[] es = new String[46];

    // ----------- for cvtitalic
    private static final String[] noi2 = new String[11];

    /**
     * noi2 and noi3 hold two- and three-letter words that cvtitalic leaves as ordinary lowercase
     * text instead of Latin letters. They are compared with the lowercased key, so "ETH" and "eth"
     * are treated alike.
     */
    private static final String[] noi3 = new String[70];

    /**
     * i4 through i10 hold words that cvtitalic keeps as Latin letters when nothing else decided.
     * The array is chosen by key length (i4 for four letters up to i10 for ten), and matching is
     * case-sensitive, so "VIII" matches while "viii" does not.
     */
    private static final String[] i4 = new String[36];

    private static final String[] i5 = new String[25];

    private static final String[] i6 = new String[8];

    private static final String[] i7 = new String[8];

    private static final String[] i8 = new String[2];

    private static final String[] i9 = new String[2];

    private static final String[] i10 = new String[1];

    // keys in jr[] are written as jc[] (same index)
    private static final String[] jr = new String[80];

    /**
     * jr[i] is a romanized key that cvtjapan replaces with the single katakana jc[i]. Every key
     * ends in '_', the character cvtjapan splits on. Q keys give the full vowels, L keys the small
     * vowels, X keys the small ya/yu/yo, TT_ the small tsu, NN_ the n and HH_ the long-vowel mark.
     */
    private static final String[] jc = new String[80];

    // keys in zr[] (beginning with '$') are written as zc[] (same index)
    private static final String[] zr = new String[105];

    /**
     * zr[i], always starting with '$' and ending with '_', is replaced by zc[i] in cvtjapan, and
     * some zc entries are two or three characters long. A key of just "$_" is not in this table:
     * cvtjapan skips it, and it is used to start runs of kana keys such as "$_RI_NN_".
     */
    private static final String[] zc = new String[105];

    //-----------------------------------
    // for euphony
    private static final String[] noeu = new String[11];

    /**
     * Suffix lists for euphony, each entry ending in the '@' marker. An entry of en, yl or ul
     * found right before the marker blocks the inserted vowel for the endings en/yn, yl and ulo
     * respectively. An entry of enok, ylok or ulok re-allows it.
     */
    private static final String[] en = new String[2];

    private static final String[] enok = new String[3];

    private static final String[] yl = new String[9];

    private static final String[] ylok = new String[1];

    private static final String[] ul = new String[4];

    private static final String[] ulok = new String[3];

    /**
     * Stems whose "ate" is literal text, not an anion ending: spaninvert turns their "@"
     * placeholder back into "ate" instead of the a!e ending code.
     */
    private static final String[] noat = new String[32];

    /**
     * Stems after which spaninvert turns a word-final "ite~" into the i!e ending code that invert
     * recognises.
     */
    private static final String[] it = new String[40];

    /**
     * Stems after which spaninvert turns a word-final "ide~" into the i#e ending code that invert
     * recognises.
     */
    private static final String[] id = new String[120];

    /**
     * ie[i], a stem followed by the %D_ ending code, is rewritten to ka[i] near the end of
     * spaninvert. ka values are built from $ codes and kana keys for cvtjapan. Any %D_ not matched
     * here becomes $KA_.
     */
    private static final String[] ie = new String[22];

    private static final String[] ka = new String[22];

    // for moveacid
    private static final String[] va = new String[18];

    // for substnum
    private static final String[] num = new String[12];

    static {
        // Each es/sy pair is set on neighbouring lines with the same index. The marks contain only
        // uppercase letters besides '~', '|' and '_', so escaping one character never inserts a
        // raw symbol that a later round of jk's escape loop would escape again.
        es[0] = "~SP|_";
        sy[0] = ' ';
        es[1] = "~ES|_";
        sy[1] = '!';
        es[2] = "~OP|_";
        sy[2] = '(';
        es[3] = "~CL|_";
        sy[3] = ')';
        es[4] = "~ST|_";
        sy[4] = '*';
        es[5] = "~PL|_";
        sy[5] = '+';
        es[6] = "~CM|_";
        sy[6] = ',';
        es[7] = "~HY|_";
        sy[7] = '-';
        es[8] = "~PE|_";
        sy[8] = '.';
        es[9] = "~SL|_";
        sy[9] = '/';
        es[10] = "~ZE|_";
        sy[10] = '0';
        es[11] = "~ON|_";
        sy[11] = '1';
        es[12] = "~TW|_";
        sy[12] = '2';
        es[13] = "~TR|_";
        sy[13] = '3';
        es[14] = "~FO|_";
        sy[14] = '4';
        es[15] = "~FV|_";
        sy[15] = '5';
        es[16] = "~SX|_";
        sy[16] = '6';
        es[17] = "~SV|_";
        sy[17] = '7';
        es[18] = "~EI|_";
        sy[18] = '8';
        es[19] = "~NN|_";
        sy[19] = '9';
        es[20] = "~CN|_";
        sy[20] = ':';
        es[21] = "~SC|_";
        sy[21] = ';';
        es[22] = "~LT|_";
        sy[22] = '<';
        es[23] = "~EQ|_";
        sy[23] = '=';
        es[24] = "~GT|_";
        sy[24] = '>';
        es[25] = "~QU|_";
        sy[25] = '?';
        es[26] = "~AT|_";
        sy[26] = '@';
        es[27] = "~LS|_";
        sy[27] = '[';
        es[28] = "~RS|_";
        sy[28] = ']';
        es[29] = "~LB|_";
        sy[29] = '{';
        es[30] = "~RB|_";
        sy[30] = '}';
        es[31] = "~SQ|_";
        sy[31] = '\'';
        es[32] = "~DQ|_";
        sy[32] = '\"';
        es[33] = "~CR|_";
        sy[33] = '\r';
        es[34] = "~LF|_";
        sy[34] = '\n';
        es[35] = "~TB|_";
        sy[35] = '\t';
        es[36] = "~SH|_";
        sy[36] = '#';
        es[37] = "~DL|_";
        sy[37] = '$';
        es[38] = "~PC|_";
        sy[38] = '%';
        es[39] = "~AM|_";
        sy[39] = '&';
        es[40] = "~HT|_";
        sy[40] = '^';
        es[41] = "~BQ|_";
        sy[41] = '`';
        es[42] = "~YE|_";
        sy[42] = '\\';
        es[43] = "~LL|_";
        sy[43] = '_';
        es[44] = "~TD|_";
        sy[44] = '~';
        es[45] = "~VB|_";
        sy[45] = '|';
        // The two-letter non-Latin words, compared against the lowercased key.
        noi2[0] = "al";
        noi2[1] = "ol";
        noi2[2] = "yl";
        noi2[3] = "en";
        noi2[4] = "yn";
        noi2[5] = "bi";
        noi2[6] = "di";
        noi2[7] = "de";
        noi2[8] = "id";
        noi2[9] = "io";
        noi2[10] = "ic";
        noi3[0] = "alk";
        noi3[1] = "eth";
        noi3[2] = "but";
        noi3[3] = "hex";
        noi3[4] = "oct";
        noi3[5] = "non";
        noi3[6] = "dec";
        noi3[7] = "tri";
        noi3[8] = "bis";
        noi3[9] = "kis";
        noi3[10] = "ane";
        noi3[11] = "ene";
        noi3[12] = "ine";
        noi3[13] = "one";
        noi3[14] = "yne";
        noi3[15] = "ano";
        noi3[16] = "eno";
        noi3[17] = "ino";
        noi3[18] = "ono";
        noi3[19] = "yno";
        noi3[20] = "aza";
        noi3[21] = "azi";
        noi3[22] = "azo";
        noi3[23] = "azy";
        noi3[24] = "oxa";
        noi3[25] = "oxo";
        noi3[26] = "oxy";
        noi3[27] = "oic";
        noi3[28] = "oyl";
        noi3[29] = "ium";
        noi3[30] = "hen";
        noi3[31] = "apo";
        noi3[32] = "des";
        noi3[33] = "iso";
        noi3[34] = "neo";
        noi3[35] = "nor";
        noi3[36] = "ion";
        noi3[37] = "mer";
        noi3[38] = "ter";
        noi3[39] = "tin";
        noi3[40] = "ate";
        noi3[41] = "ete";
        noi3[42] = "ite";
        noi3[43] = "ide";
        noi3[44] = "ole";
        noi3[45] = "ato";
        noi3[46] = "eto";
        noi3[47] = "ito";
        noi3[48] = "olo";
        noi3[49] = "ulo";
        noi3[50] = "ylo";
        noi3[51] = "uid";
        noi3[52] = "gel";
        noi3[53] = "gas";
        noi3[54] = "ase";
        noi3[55] = "ose";
        noi3[56] = "cub";
        noi3[57] = "buf";
        noi3[58] = "car";
        noi3[59] = "cev";
        noi3[60] = "con";
        noi3[61] = "gon";
        noi3[62] = "hop";
        noi3[63] = "lup";
        noi3[64] = "pin";
        noi3[65] = "ros";
        noi3[66] = "tax";
        noi3[67] = "urs";
        noi3[68] = "tar";
        noi3[69] = "sol";
        i4[0] = "beta";
        i4[1] = "zeta";
        i4[2] = "iota";
        i4[3] = "endo";
        i4[4] = "anti";
        i4[5] = "tert";
        i4[6] = "peri";
        i4[7] = "pros";
        i4[8] = "tele";
        i4[9] = "meso";
        i4[10] = "ambo";
        i4[11] = "keto";
        i4[12] = "ribo";
        i4[13] = "xylo";
        i4[14] = "lyxo";
        i4[15] = "allo";
        i4[16] = "gulo";
        i4[17] = "muco";
        i4[18] = "talo";
        i4[19] = "nido";
        i4[20] = "asym";
        i4[21] = "stat";
        i4[22] = "prim";
        i4[23] = "VIII";
        i4[24] = "TBPY";
        i4[25] = "PBPY";
        i4[26] = "SAPR";
        i4[27] = "HBPY";
        i4[28] = "NADH";
        i4[29] = "NADP";
        i4[30] = "tRNA";
        i4[31] = "mRNA";
        i4[32] = "rRNA";
        i4[33] = "UDPG";
        i4[34] = "dATP";
        i4[35] = "dUTP";
        i5[0] = "alpha";
        i5[1] = "gamma";
        i5[2] = "delta";
        i5[3] = "theta";
        i5[4] = "kappa";
        i5[5] = "sigma";
        i5[6] = "omega";
        i5[7] = "trans";
        i5[8] = "threo";
        i5[9] = "altro";
        i5[10] = "gluco";
        i5[11] = "manno";
        i5[12] = "chiro";
        i5[13] = "retro";
        i5[14] = "cyclo";
        i5[15] = "hapto";
        i5[16] = "block";
        i5[17] = "graft";
        i5[18] = "quasi";
        i5[19] = "amphi";
        i5[20] = "unsym";
        i5[21] = "NADPH";
        i5[22] = "closo";
        i5[23] = "hypho";
        i5[24] = "klado";
        i6[0] = "lambda";
        i6[1] = "scyllo";
        i6[2] = "active";
        i6[3] = "cisoid";
        i6[4] = "quadro";
        i6[5] = "abcdeg";
        i6[6] = "catena";
        i6[7] = "rotaxa";
        i7[0] = "epsilon";
        i7[1] = "omicron";
        i7[2] = "upsilon";
        i7[3] = "glycero";
        i7[4] = "erythro";
        i7[5] = "arabino";
        i7[6] = "galacto";
        i7[7] = "arachno";
        i8[0] = "aldehydo";
        i8[1] = "transoid";
        i9[0] = "triangulo";
        i9[1] = "octahedro";
        i10[0] = "tetrahedro";
        // Keys pair with the katakana on the line just above; the index must stay the same in both
        // arrays.
        jc[0] = "ア";
        jr[0] = "QA_";
        jc[1] = "イ";
        jr[1] = "QI_";
        jc[2] = "ウ";
        jr[2] = "QU_";
        jc[3] = "エ";
        jr[3] = "QE_";
        jc[4] = "オ";
        jr[4] = "QO_";
        jc[5] = "カ";
        jr[5] = "KA_";
        jc[6] = "キ";
        jr[6] = "KI_";
        jc[7] = "ク";
        jr[7] = "KU_";
        jc[8] = "ケ";
        jr[8] = "KE_";
        jc[9] = "コ";
        jr[9] = "KO_";
        jc[10] = "ガ";
        jr[10] = "GA_";
        jc[11] = "ギ";
        jr[11] = "GI_";
        jc[12] = "グ";
        jr[12] = "GU_";
        jc[13] = "ゲ";
        jr[13] = "GE_";
        jc[14] = "ゴ";
        jr[14] = "GO_";
        jc[15] = "サ";
        jr[15] = "SA_";
        jc[16] = "シ";
        jr[16] = "SI_";
        jc[17] = "ス";
        jr[17] = "SU_";
        jc[18] = "セ";
        jr[18] = "SE_";
        jc[19] = "ソ";
        jr[19] = "SO_";
        jc[20] = "ザ";
        jr[20] = "ZA_";
        jc[21] = "ジ";
        jr[21] = "ZI_";
        jc[22] = "ズ";
        jr[22] = "ZU_";
        jc[23] = "ゼ";
        jr[23] = "ZE_";
        jc[24] = "ゾ";
        jr[24] = "ZO_";
        jc[25] = "タ";
        jr[25] = "TA_";
        jc[26] = "チ";
        jr[26] = "TI_";
        jc[27] = "ツ";
        jr[27] = "TU_";
        jc[28] = "テ";
        jr[28] = "TE_";
        jc[29] = "ト";
        jr[29] = "TO_";
        jc[30] = "ダ";
        jr[30] = "DA_";
        jc[31] = "ヂ";
        jr[31] = "DI_";
        jc[32] = "ヅ";
        jr[32] = "DU_";
        jc[33] = "デ";
        jr[33] = "DE_";
        jc[34] = "ド";
        jr[34] = "DO_";
        jc[35] = "ナ";
        jr[35] = "NA_";
        jc[36] = "ニ";
        jr[36] = "NI_";
        jc[37] = "ヌ";
        jr[37] = "NU_";
        jc[38] = "ネ";
        jr[38] = "NE_";
        jc[39] = "ノ";
        jr[39] = "NO_";
        jc[40] = "ハ";
        jr[40] = "HA_";
        jc[41] = "ヒ";
        jr[41] = "HI_";
        jc[42] = "フ";
        jr[42] = "HU_";
        jc[43] = "ヘ";
        jr[43] = "HE_";
        jc[44] = "ホ";
        jr[44] = "HO_";
        jc[45] = "バ";
        jr[45] = "BA_";
        jc[46] = "ビ";
        jr[46] = "BI_";
        jc[47] = "ブ";
        jr[47] = "BU_";
        jc[48] = "ベ";
        jr[48] = "BE_";
        jc[49] = "ボ";
        jr[49] = "BO_";
        jc[50] = "パ";
        jr[50] = "PA_";
        jc[51] = "ピ";
        jr[51] = "PI_";
        jc[52] = "プ";
        jr[52] = "PU_";
        jc[53] = "ペ";
        jr[53] = "PE_";
        jc[54] = "ポ";
        jr[54] = "PO_";
        jc[55] = "マ";
        jr[55] = "MA_";
        jc[56] = "ミ";
        jr[56] = "MI_";
        jc[57] = "ム";
        jr[57] = "MU_";
        jc[58] = "メ";
        jr[58] = "ME_";
        jc[59] = "モ";
        jr[59] = "MO_";
        jc[60] = "ヤ";
        jr[60] = "YA_";
        jc[61] = "ユ";
        jr[61] = "YU_";
        jc[62] = "ヨ";
        jr[62] = "YO_";
        jc[63] = "ラ";
        jr[63] = "RA_";
        jc[64] = "リ";
        jr[64] = "RI_";
        jc[65] = "ル";
        jr[65] = "RU_";
        jc[66] = "レ";
        jr[66] = "RE_";
        jc[67] = "ロ";
        jr[67] = "RO_";
        jc[68] = "ワ";
        jr[68] = "WA_";
        jc[69] = "ン";
        jr[69] = "NN_";
        jc[70] = "ァ";
        jr[70] = "LA_";
        jc[71] = "ィ";
        jr[71] = "LI_";
        jc[72] = "ゥ";
        jr[72] = "LU_";
        jc[73] = "ェ";
        jr[73] = "LE_";
        jc[74] = "ォ";
        jr[74] = "LO_";
        jc[75] = "ャ";
        jr[75] = "XA_";
        jc[76] = "ュ";
        jr[76] = "XU_";
        jc[77] = "ョ";
        jr[77] = "XO_";
        jc[78] = "ッ";
        jr[78] = "TT_";
        jc[79] = "ー";
        jr[79] = "HH_";
        // Each zc value is kept as Unicode escapes; only the zr key beside it is referred to
        // elsewhere in the code.
        zc[0] = "\u4e00";
        zr[0] = "$1_";
        zc[1] = "\u4e8c";
        zr[1] = "$2_";
        zc[2] = "\u4e09";
        zr[2] = "$3_";
        zc[3] = "\u56db";
        zr[3] = "$4_";
        zc[4] = "\u4e94";
        zr[4] = "$5_";
        zc[5] = "\u516d";
        zr[5] = "$6_";
        zc[6] = "\u4e03";
        zr[6] = "$7_";
        zc[7] = "\u516b";
        zr[7] = "$8_";
        zc[8] = "\u4e5d";
        zr[8] = "$9_";
        zc[9] = "\u5341";
        zr[9] = "$10_";
        zc[10] = "\u9178";
        zr[10] = "$SAN_";
        zc[11] = "\u5316";
        zr[11] = "$KA_";
        zc[12] = "\u7269";
        zr[12] = "$BUTU_";
        zc[13] = "\u5869";
        zr[13] = "$EN_";
        zc[14] = "\u6b21";
        zr[14] = "$HYP_";
        zc[15] = "\u4e9c";
        zr[15] = "$A_";
        zc[16] = "\u904e";
        zr[16] = "$PER_";
        zc[17] = "\u6c34";
        zr[17] = "$SUI_";
        zc[18] = "\u9162";
        zr[18] = "$SAKU_";
        zc[19] = "\u916a";
        zr[19] = "$RAKU_";
        zc[20] = "\u5409\u8349";
        zr[20] = "$VL_";
        zc[21] = "\u5b89\u606f\u9999";
        zr[21] = "$BZ_";
        zc[22] = "\u6ca1\u98df\u5b50";
        zr[22] = "$MOT_";
        zc[23] = "\u9152";
        zr[23] = "$SAKE_";
        zc[24] = "\u77f3";
        zr[24] = "$SEKI_";
        zc[25] = "\u4e73";
        zr[25] = "$NYU_";
        zc[26] = "\u8449";
        zr[26] = "$YOU_";
        zc[27] = "\u786b";
        zr[27] = "$RYU_";
        zc[28] = "\u785d";
        zr[28] = "$SYO_";
        zc[29] = "\u70ad";
        zr[29] = "$TAN_";
        zc[30] = "\u91d1";
        zr[30] = "$KIN_";
        zc[31] = "\u9280";
        zr[31] = "$GIN_";
        zc[32] = "\u9285";
        zr[32] = "$DOU_";
        zc[33] = "\u9244";
        zr[33] = "$TETU_";
        zc[34] = "\u767d";
        zr[34] = "$SIRO_";
        zc[35] = "\u7a92";
        zr[35] = "$TITU_";
        zc[36] = "\u7d20";
        zr[36] = "$SO_";
        zc[37] = "\u925b";
        zr[37] = "$NAM_";
        zc[38] = "\u9ec4";
        zr[38] = "$OU_";
        zc[39] = "\u81ed";
        zr[39] = "$SYU_";
        zc[40] = "\u99ac";
        zr[40] = "$UMA_";
        zc[41] = "\u5c3f";
        zr[41] = "$NYO_";
        zc[42] = "\u548c";
        zr[42] = "$WA_";
        zc[43] = "\u9ed2";
        zr[43] = "$KURO_";
        zc[44] = "\u8d85";
        zr[44] = "$TYO_";
        zc[45] = "\u91cd";
        zr[45] = "$OMO_";
        zc[46] = "\u591a";
        zr[46] = "$OOI_";
        zc[47] = "\u7b2c";
        zr[47] = "$DAI_";
        zc[48] = "\u7121";
        zr[48] = "$MU_";
        zc[49] = "\u57fa";
        zr[49] = "$KI_";
        zc[50] = "\u76ae";
        zr[50] = "$HI_";
        zc[51] = "\u74b0";
        zr[51] = "$KAN_";
        zc[52] = "\u72b6";
        zr[52] = "$JOU_";
        zc[53] = "\u89d2";
        zr[53] = "$KADO_";
        zc[54] = "\u6838";
        zr[54] = "$KAKU_";
        zc[55] = "\u96f7";
        zr[55] = "$RAI_";
        zc[56] = "\u7cd6";
        zr[56] = "$TOU_";
        zc[57] = "\u83ca";
        zr[57] = "$KIKU_";
        zc[58] = "\u5358";
        zr[58] = "$MONO_";
        zc[59] = "\u534a";
        zr[59] = "$HAN_";
        zc[60] = "\u5408";
        zr[60] = "$GOU_";
        zc[61] = "\u8cea";
        zr[61] = "$SITSU_";
        zc[62] = "\u9175";
        zr[62] = "$KOU_";
        zc[63] = "\u5c5e";
        zr[63] = "$ZOKU_";
        zc[64] = "\u8102";
        zr[64] = "$SHI_";
        zc[65] = "\u80aa";
        zr[65] = "$BOU_";
        zc[66] = "\u8272";
        zr[66] = "$IRO_";
        zc[67] = "\u6027";
        zr[67] = "$SEI_";
        zc[68] = "\u53cc";
        zr[68] = "$SOU_";
        zc[69] = "\u4e21";
        zr[69] = "$RYO_";
        zc[70] = "\u88dc";
        zr[70] = "$HO_";
        zc[71] = "\u8131";
        zr[71] = "$DAT_";
        zc[72] = "\u4e0d\u8db3";
        zr[72] = "$HUSOK_";
        zc[73] = "\u904e\u5270";
        zr[73] = "$KAJO_";
        zc[74] = "\u5171\u5f79";
        zr[74] = "$CONJ_";
        zc[75] = "\u7c98\u6db2";
        zr[75] = "$NENEK_";
        zc[76] = "\u9084\u5143";
        zr[76] = "$RED_";
        zc[77] = "\u8ee2";
        zr[77] = "$TEN_";
        zc[78] = "\u5199";
        zr[78] = "$SYA_";
        zc[79] = "\u79fb";
        zr[79] = "$II_";
        zc[80] = "\u7d30\u80de";
        zr[80] = "$CYT_";
        zc[81] = "\u5185";
        zr[81] = "$NAI_";
        zc[82] = "\u5916";
        zr[82] = "$GAI_";
        zc[83] = "\u52a0";
        zr[83] = "$ADD_";
        zc[84] = "\u5206\u89e3";
        zr[84] = "$DEC_";
        zc[85] = "\u6d3b";
        zr[85] = "$KAT_";
        zc[86] = "\u5206\u5b50";
        zr[86] = "$MOL_";
        zc[87] = "\u7a2e";
        zr[87] = "$SHU_";
        zc[88] = "\u7d1a";
        zr[88] = "$KYU_";
        zc[89] = "\u539f\u5b50";
        zr[89] = "$ATOM_";
        zc[90] = "\u82b3\u9999";
        zr[90] = "$AR_";
        zc[91] = "\u65cf";
        zr[91] = "$ZK_";
        zc[92] = "\u8907\u88fd";
        zr[92] = "$DUPL_";
        zc[93] = "\u5f0f";
        zr[93] = "$SIKI_";
        zc[94] = "\u4f53";
        zr[94] = "$BODY_";
        zc[95] = "\u4f9b\u4e0e";
        zr[95] = "$DON_";
        zc[96] = "\u53d7\u5bb9";
        zr[96] = "$ACC_";
        zc[97] = "\u56e0\u5b50";
        zr[97] = "$FAC_";
        zc[98] = "\u6b8b";
        zr[98] = "$ZAN_";
        zc[99] = "\u6709";
        zr[99] = "$YUU_";
        zc[100] = "\u6a5f";
        zr[100] = "$KIY_";
        zc[101] = "\u975e";
        zr[101] = "$NON_";
        zc[102] = "\u53cd";
        zr[102] = "$ANTI_";
        zc[103] = "\u6a39";
        zr[103] = "$TREE_";
        zc[104] = "\u80c6\u6c41";
        zr[104] = "$BILE_";
        // The lookup in spaninvert appends "ide~" to each stem. Order matters only where one stem
        // ends another, and the ide rules run in this order.
        id[0] = "hydr";
        id[1] = "deuter";
        id[2] = "trit";
        id[3] = "bor";
        id[4] = "carb";
        id[5] = "acetyl";
        id[6] = "nitr";
        id[7] = "cyan";
        id[8] = "az";
        id[9] = "ox";
        id[10] = "ozon";
        id[11] = "fluor";
        id[12] = "silic";
        id[13] = "phosph";
        id[14] = "sulf";
        id[15] = "chlor";
        id[16] = "arsen";
        id[17] = "selen";
        id[18] = "brom";
        id[19] = "antimon";
        id[20] = "tellur";
        id[21] = "iod";
        id[22] = "halogen";
        id[23] = "hal";
        id[24] = "chalcogen";
        id[25] = "stann";
        id[26] = "plumb";
        id[27] = "astat";
        id[28] = "prot";
        id[29] = "muon";
        id[30] = "germ";
        id[31] = "bismuth";
        id[32] = "polon";
        id[33] = "alumin";
        id[34] = "gall";
        id[35] = "ind";
        id[36] = "thall";
        id[37] = "zinc";
        id[38] = "cadm";
        id[39] = "mercur";
        id[40] = "cupr";
        id[41] = "argent";
        id[42] = "aur";
        id[43] = "nickel";
        id[44] = "pallad";
        id[45] = "platin";
        id[46] = "cobalt";
        id[47] = "rhod";
        id[48] = "irid";
        id[49] = "ferr";
        id[50] = "ruthen";
        id[51] = "osm";
        id[52] = "mangan";
        id[53] = "technet";
        id[54] = "rhen";
        id[55] = "chrom";
        id[56] = "molybden";
        id[57] = "tungst";
        id[58] = "vanad";
        id[59] = "niob";
        id[60] = "tantal";
        id[61] = "titan";
        id[62] = "zircon";
        id[63] = "hafn";
        id[64] = "scand";
        id[65] = "yttr";
        id[66] = "lanthan";
        id[67] = "cer";
        id[68] = "praseodym";
        id[69] = "neodym";
        id[70] = "prometh";
        id[71] = "samar";
        id[72] = "europ";
        id[73] = "gadolin";
        id[74] = "dyspros";
        id[75] = "holm";
        id[76] = "erb";
        id[77] = "thul";
        id[78] = "lutet";
        id[79] = "actin";
        id[80] = "thor";
        id[81] = "uran";
        id[82] = "neptun";
        id[83] = "pluton";
        id[84] = "americ";
        id[85] = "cur";
        id[86] = "berkel";
        id[87] = "californ";
        id[88] = "einstein";
        id[89] = "ferm";
        id[90] = "mendelev";
        id[91] = "nobel";
        id[92] = "lawrenc";
        id[93] = "beryll";
        id[94] = "magnes";
        id[95] = "calc";
        id[96] = "stront";
        id[97] = "bar";
        id[98] = "rad";
        id[99] = "lith";
        id[100] = "natr";
        id[101] = "kal";
        id[102] = "rubid";
        id[103] = "ces";
        id[104] = "franc";
        id[105] = "hel";
        id[106] = "neon";
        id[107] = "argon";
        id[108] = "krypton";
        id[109] = "xenon";
        id[110] = "radon";
        id[111] = "sod";
        id[112] = "potass";
        id[113] = "rutherford";
        id[114] = "dubn";
        id[115] = "seaborg";
        id[116] = "bohr";
        id[117] = "hass";
        id[118] = "meitner";
        id[119] = "pnict";
        // ie/ka pairs. Every ie entry ends with %D_, so "hydr%D_" cannot match inside "hydrox%D_",
        // and a shorter stem listed first does not take over a longer one.
        ie[0] = "hydr%D_";
        ka[0] = "$SUI_$SO_$KA_";
        ie[1] = "bor%D_";
        ka[1] = "$_HO_QU_$KA_";
        ie[2] = "carb%D_";
        ka[2] = "$TAN_$KA_";
        ie[3] = "nitr%D_";
        ka[3] = "$TITU_$KA_";
        ie[4] = "cyan%D_";
        ka[4] = "cyan$KA_";
        ie[5] = "az%D_";
        ka[5] = "QA_ZI_$KA_";
        ie[6] = "hydrox%D_";
        ka[6] = "$SUI_$SAN_$KA_";
        ie[7] = "ox%D_";
        ka[7] = "$SAN_$KA_";
        ie[8] = "ozon%D_";
        ka[8] = "QO_ZO_NN_$KA_";
        ie[9] = "fluor%D_";
        ka[9] = "$_HU_TT_$KA_";
        ie[10] = "silic%D_";
        ka[10] = "$_KE_QI_$KA_";
        ie[11] = "phosph%D_";
        ka[11] = "$_RI_NN_$KA_";
        ie[12] = "sulf%D_";
        ka[12] = "$RYU_$KA_";
        ie[13] = "chlor%D_";
        ka[13] = "$EN_$KA_";
        ie[14] = "arsen%D_";
        ka[14] = "$_HI_$KA_";
        ie[15] = "brom%D_";
        ka[15] = "$SYU_$KA_";
        ie[16] = "antimon%D_";
        ka[16] = "$_QA_NN_TI_MO_NN_$KA_";
        ie[17] = "iod%D_";
        ka[17] = "$_YO_QU_$KA_";
        ie[18] = "hal%D_";
        ka[18] = "$_HA_RO_GE_NN_$KA_";
        ie[19] = "astat%D_";
        ka[19] = "$_QA_SU_TA_TI_NN_$KA_";
        ie[20] = "germ%D_";
        ka[20] = "$_GE_RU_MA_NI_QU_MU_$KA_";
        ie[21] = "acetyl%D_";
        ka[21] = "$_QA_SE_TI_RE_NN_$KA_";
        it[0] = "fluor";
        it[1] = "chlor";
        it[2] = "brom";
        it[3] = "iod";
        it[4] = "hal";
        it[5] = "halogen";
        it[6] = "sulf";
        it[7] = "selen";
        it[8] = "tellur";
        it[9] = "thion";
        it[10] = "nitr";
        it[11] = "phosph";
        it[12] = "phosphon";
        it[13] = "phosphin";
        it[14] = "phosphen";
        it[15] = "arsen";
        it[16] = "arson";
        it[17] = "arsin";
        it[18] = "arsenen";
        it[19] = "antimon";
        it[20] = "stibon";
        it[21] = "stibin";
        it[22] = "peroxo";
        it[23] = "thio";
        it[24] = "seleno";
        it[25] = "telluro";
        it[26] = "fluorid";
        it[27] = "chlorid";
        it[28] = "bromid";
        it[29] = "iodid";
        it[30] = "hydrazid";
        it[31] = "amid";
        it[32] = "imid";
        it[33] = "azid";
        it[34] = "nitrid";
        it[35] = "cyanid";
        it[36] = "cyanatid";
        it[37] = "hydrazon";
        it[38] = "stann";
        it[39] = "plumb";
        noat[0] = "ol";
        noat[1] = "hydr";
        noat[2] = "ammoni";
        noat[3] = "conjug";
        noat[4] = "alanin";
        noat[5] = "arginin";
        noat[6] = "asparagin";
        noat[7] = "cystein";
        noat[8] = "glutamin";
        noat[9] = "glycin";
        noat[10] = "histidin";
        noat[11] = "leucin";
        noat[12] = "lysin";
        noat[13] = "ethionin";
        noat[14] = "prolin";
        noat[15] = "serin";
        noat[16] = "threonin";
        noat[17] = "tryptophan";
        noat[18] = "tyrosin";
        noat[19] = "valin";
        noat[20] = "citrullin";
        noat[21] = "cystin";
        noat[22] = "ornithin";
        noat[23] = "sarcosin";
        noat[24] = "thyronin";
        noat[25] = "thyroxin";
        noat[26] = "porphyrin";
        noat[27] = "phthalocyanin";
        noat[28] = "diazo";
        noat[29] = "diazot";
        noat[30] = "chel";
        noat[31] = "ly";
        // euphony tests these against text that ends at the first '@', so each entry is in effect
        // a test of how the stem ends. A stem ending in a vowel, y, yl, bis, tris, kis or ium
        // never receives the inserted vowel.
        noeu[0] = "a@";
        noeu[1] = "i@";
        noeu[2] = "e@";
        noeu[3] = "o@";
        noeu[4] = "y@";
        noeu[5] = "u@";
        noeu[6] = "yl@";
        noeu[7] = "bis@";
        noeu[8] = "tris@";
        noeu[9] = "kis@";
        noeu[10] = "ium@";
        en[0] = "an@";
        en[1] = "en@";
        yl[0] = "an@";
        yl[1] = "en@";
        yl[2] = "yn@";
        yl[3] = "in@";
        yl[4] = "on@";
        yl[5] = "et@";
        yl[6] = "id@";
        yl[7] = "os@";
        yl[8] = "ol@";
        ul[0] = "os@";
        ul[1] = "ol@";
        ul[2] = "en@";
        ul[3] = "yn@";
        enok[0] = "olean@";
        enok[1] = "hasuban@";
        enok[2] = "guai@";
        ylok[0] = "non@";
        ulok[0] = "icos@";
        ulok[1] = "docos@";
        ulok[2] = "acos@";
        va[0] = "~OP|_~ZE|_~CL|_";
        va[1] = "~OP|_~^I|_~CL|_";
        va[2] = "~OP|_~^I|_~^I|_~CL|_";
        va[3] = "~OP|_~^I|_~^I|_~^I|_~CL|_";
        va[4] = "~OP|_~^I|_~^V|_~CL|_";
        va[5] = "~OP|_~^V|_~CL|_";
        va[6] = "~OP|_~^V|_~^I|_~CL|_";
        va[7] = "~OP|_~^V|_~^I|_~^I|_~CL|_";
        va[8] = "~OP|_~^V|_~^I|_~^I|_~^I|_~CL|_";
        va[9] = "~OP|_~HY|_~^I|_~CL|_";
        va[10] = "~OP|_~HY|_~^I|_~^I|_~CL|_";
        va[11] = "~OP|_~HY|_~^I|_~^I|_~^I|_~CL|_";
        va[12] = "~OP|_~HY|_~^I|_~^V|_~CL|_";
        va[13] = "~OP|_~HY|_~^V|_~CL|_";
        va[14] = "~OP|_~HY|_~^V|_~^I|_~CL|_";
        va[15] = "~OP|_~HY|_~^V|_~^I|_~^I|_~CL|_";
        va[16] = "~OP|_~HY|_~^V|_~^I|_~^I|_~^I|_~CL|_";
        va[17] = "~OP|_~^I|_~^I|_~^I|_~CM|_~^V|_~CL|_";
        // num[i] is the numeral prefix for i that substnum puts in place of '?'. num[0] is empty,
        // so i = 0 matches the bare suffix, which is why substnum counts down and tries it last.
        num[0] = "";
        num[1] = "hen";
        num[2] = "do";
        num[3] = "tri";
        num[4] = "tetra";
        num[5] = "penta";
        num[6] = "hexa";
        num[7] = "hepta";
        num[8] = "octa";
        num[9] = "nona";
        num[10] = "deca";
        num[11] = "undeca";
    }

    //---------------------------------------------------------------------------
    // substitution of a string with another string
    private void g(String bef, String aft) {
        // When bef does not occur, self and dest are both left as they were. bef must be
        // non-empty, since indexOf("") is always 0 and the loop would never advance.
        if (self.indexOf(bef) == -1) {
            return;
        }

        int pos = 0;
        dest = "";
        // Replaces every non-overlapping occurrence of bef, scanning left to right. Replaced text
        // is never rescanned, so aft may contain bef, as in g("$", "$TMP_$"). Example: self
        // "a~HY|_b~HY|_c" with g("~HY|_", "-") gives dest "a-b-c", which is then copied to self.
        while ((pos = self.indexOf(bef)) != -1) {
            dest = dest + self.substring(0, pos) + aft;
            self = self.substring(pos + bef.length());
        }
        dest = dest + self;
        self = dest;
    }
    //---------------------------------------------------------------------------
    // global lookahead substitution
    private void glookahead(String bef, String list, String aft) {
        // Like g, but bef is replaced only where the character right after it is in list. Each
        // occurrence of bef needs at least one character after it; in jk the working text ends
        // with the ~FN|_ mark, which provides it.
        if (self.indexOf(bef) == -1) {
            return;
        }

        int pos = 0, blen = bef.length();
        dest = "";
        while ((pos = self.indexOf(bef)) != -1) {
            // Match: emit the text before bef plus aft and continue after bef. Example:
            // glookahead("caes", "aiy", "ces") turns "caesium" into "cesium", because the next
            // character 'i' is in the list.
            if (list.indexOf(self.substring(pos + blen, pos + blen + 1)) != -1) {
                dest = dest + self.substring(0, pos) + aft;
                self = self.substring(pos + blen);
            } else {
                // No match: copy only one character and search again from there, so an occurrence
                // that starts inside this one is still examined.
                dest = dest + self.substring(0, pos + 1);
                self = self.substring(pos + 1);
            }
        }
        dest = dest + self;
        self = dest;
    }
    //---------------------------------------------------------------------------
    // global lookbehind substitution
    private void glookbehind(String list, String bef, String aft) {
        // Like g, but bef is replaced only where the character just before it is in list. An
        // occurrence at position 0 never matches.
        if (self.indexOf(bef) == -1) {
            return;
        }

        int pos = 0, blen = bef.length();
        dest = "";
        while ((pos = self.indexOf(bef)) != -1) {
            // Example: glookbehind of uppercase letters with "ase~" matches in "RNase~", because
            // the character before "ase" is 'N'.
            if (0 < pos && list.indexOf(self.substring(pos - 1, pos)) != -1) {
                dest = dest + self.substring(0, pos) + aft;
                self = self.substring(pos + blen);
            } else {
                dest = dest + self.substring(0, pos + 1);
                self = self.substring(pos + 1);
            }
        }
        dest = dest + self;
        self = dest;
    }
    //---------------------------------------------------------------------------
    // guess for italic
    private void cvtitalic() {
        // lastpct keeps the mark that ended the previous token, for the cyclo test below. abc is
        // used for the consecutive-letter tests.
        String pct = "", key, lowkey;
        boolean isIt;
        int lenkey, seclen, i, pos, pos_sec;
        String abc = "abcdefghijklmnopqrstuvwxyz";

        // Must run before the lookbehind below. In "Base~" the 'B' is uppercase, so that rule
        // would otherwise split off "B" and keep it as a Latin letter.
        g("_Base~", "_base~");

        // An "ase" ending after an uppercase letter is split into its own ~AS|_ mark, so the
        // letters before it are judged as a separate token. Example: ~BG|_RNase~FN|_ becomes
        // ~BG|_RN~AS|_~FN|_.
        glookbehind("ABCDEFGHIJKLMNOPQRSTUVWXYZ", "ase~", "~AS|_~");

        dest = "";
        // Each pass takes one token: the text up to the next '_', whose last lenpct characters are
        // the mark ending it. The key is the word before the mark; it is empty for the leading
        // ~BG|_ and between adjacent marks. This relies on every '_' closing a five-character
        // mark, which jk ensures by converting raw '_' to ~LW|_ and escaping symbols first.
        while ((pos = self.indexOf('_')) != -1) {
            String lastpct = pct;
            key = self.substring(0, pos + 1 - lenpct);
            pct = self.substring(pos + 1 - lenpct, pos + 1);
            self = self.substring(pos + 1);
            // treat key, is it ok to put in italic?
            isIt = false;
            lenkey = key.length();
            lowkey = key.toLowerCase();
            // one letter is ok
            if (lenkey == 1) {
                isIt = true;
            }
            else if (pct.equals("~AS|_")) {
                // Letters split off by the ~AS|_ rule, such as RN in RNase, are kept as Latin
                // letters.
                isIt = true;
            } else if (lenkey == 2) {
                isIt = true;
                // "Bi" and "de" (exact case) skip the noi2 list. They stay Latin unless a hyphen
                // or an opening bracket mark follows them. A lowercase "bi" still reaches noi2 and
                // is not kept.
                if (key.equals("Bi") || key.equals("de")) {
                    if (pct.equals("~HY|_") || pct.equals("~OP|_") || pct.equals("~LS|_")
                                    || pct.equals("~LB|_")) {
                        isIt = false;
                    }
                } else if (!key.equals("Al")) {
                    for (i = 0; i < noi2.length; ++i) {
                        if (lowkey.equals(noi2[i])) {
                            isIt = false;
                            break;
                        }
                    }
                }
            } else if (lenkey == 3) {
                // Three-letter keys are kept as Latin letters unless their lowercased form is in
                // noi3.
                isIt = true;
                for (i = 0; i < noi3.length; ++i) {
                    if (lowkey.equals(noi3[i])) {
                        isIt = false;
                        break;
                    }
                }
                // "epi" is put in italic only before ~HY|_
                if (key.equals("epi") && !pct.equals("~HY|_")) {
                    isIt = false;
                }
                // "cob" directly before an opening bracket mark is treated as an ordinary word.
                if (key.equals("cob") && pct.equals("~OP|_")) {
                    isIt = false;
                }
            } else {
                // long words with no vowels
                if ((lowkey.indexOf('a') == -1) && (lowkey.indexOf('e') == -1) && (lowkey.indexOf('i') == -1)
                                && (lowkey.indexOf('o') == -1) && (lowkey.indexOf('u') == -1)
                                && (lowkey.indexOf('y') == -1)) {
                    // Keys of four or more letters with none of a, e, i, o, u, y stay Latin. The
                    // empty key before a mark also lands here, but it has no letters to wrap.
                    isIt = true;
                }
                // stack of letters?
                else if (abc.indexOf(key) != -1) {
                    // A run of consecutive alphabet letters of four or more, such as "cdef", stays
                    // Latin; only lowercase letters can match abc.
                    isIt = true;
                }
            }
            // key made of two runs of consecutive letters
            if (!isIt) {
                // Two-run test for keys still undecided: the second run must end at the key's last
                // letter and start at 'a', so its length is that letter's alphabet position plus
                // one. Example: "abcab" ends in 'b', so seclen is 2; "ab" and "abc" are both runs,
                // so the key is kept. A last character outside lowercase a-z gives pos_sec -1.
                pos_sec = abc.indexOf(key.substring(lenkey - 1, lenkey));
                if (pos_sec != -1) {
                    seclen = pos_sec + 1;
                    if ((lenkey - seclen > 0) && (abc.indexOf(key.substring(lenkey - seclen, lenkey)) != -1)
                                    && (abc.indexOf(key.substring(0, lenkey - seclen)) != -1)) {
                        isIt = true;
                    }
                }
            }
            // if still not true, it will check the word itself
            if (!isIt) {
                // Last check: exact, case-sensitive membership in the word list for the key's
                // length. Keys longer than ten letters are never kept here.
                if (lenkey == 4) {
                    for (i = 0; i < i4.length; ++i) {
                        if (key.equals(i4[i]))
                        {
                            isIt = true;
                            break;
                        }
                    }
                    if (key.equals("keto") && !pct.equals("~HY|_")) {
                        isIt = false;
                    }
                } else if (lenkey == 5) {
                    for (i = 0; i < i5.length; ++i) {
                        if (key.equals(i5[i])) {
                            isIt = true;
                            break;
                        }
                    }
                    // "cyclo" stays Latin only when a hyphen follows it and the previous token did
                    // not also end with a hyphen.
                    if (key.equals("cyclo") && (!pct.equals("~HY|_") || lastpct.equals("~HY|_"))) {
                        isIt = false;
                    }
                    // "small" in any casing is kept when something other than a hyphen follows it.
                    if (lowkey.equals("small") && !pct.equals("~HY|_")) {
                        isIt = true;
                    }
                } else if (lenkey == 6) {
                    for (i = 0; i < i6.length; ++i) {
                        if (key.equals(i6[i])) {
                            isIt = true;
                            break;
                        }
                    }
                } else if (lenkey == 7) {
                    for (i = 0; i < i7.length; ++i) {
                        if (key.equals(i7[i])) {
                            isIt = true;
                            break;
                        }
                    }
                } else if (lenkey == 8) {
                    for (i = 0; i < i8.length; ++i) {
                        if (key.equals(i8[i])) {
                            isIt = true;
                            break;
                        }
                    }
                } else if (lenkey == 9) {
                    for (i = 0; i < i9.length; ++i) {
                        if (key.equals(i9[i])) {
                            isIt = true;
                            break;
                        }
                    }
                } else if (lenkey == 10) {
                    for (i = 0; i < i10.length; ++i) {
                        if (key.equals(i10[i])) {
                            isIt = true;
                            break;
                        }
                    }
                }
            }

            // Words not kept are emitted in lowercase, which is why the later rules in jk are all
            // written in lowercase.
            if (!isIt) {
                dest = dest + lowkey;
                dest = dest + pct;
            } else {
                for (i = 0; i < lenkey; ++i) {
                    // each letter becomes ~^X|_ (upper case) or ~`X|_ (lower case)
                    char ch = key.charAt(i);
                    char uc = Character.toUpperCase(ch);
                    // Example: "tert" becomes ~`T|_~`E|_~`R|_~`T|_, which cvtjapan turns back into
                    // "tert" instead of spelling it in kana. An uppercase N becomes ~^N|_. These
                    // marks hold uppercase letters, so the lowercase spelling rules in jk do not
                    // alter them.
                    dest = dest + ((ch == uc) ? "~^" : "~`") + uc + "|_";
                }
                dest = dest + pct;
            }

        }

        // The ~AS|_ marks made before the loop become plain "ase" again once every token is
        // decided.
        self = dest;
        g("~AS|_", "ase");
    } // end of cvtitalic

    //---------------------------------------------------------------------------
    // conversion
    private void cvtjapan()
    {
        String key;
        int keynext;
        int pos;
        dest = "";

        // Consumes self one key at a time, each key ending at the next '_'. By now every part of
        // self must be a mark, a $ key or a romanized key from jr.
        while ((pos = self.indexOf('_')) != -1)
        {
            keynext = 0;
            key = self.substring(0, pos + 1);
            self = self.substring(pos + 1);
            // Mark keys: ~^X|_ gives X, ~`X|_ gives lowercase x, and a mark listed in es gives its
            // symbol. Any other mark, such as ~BG|_, ~FN|_, ~NL|_, ~QT|_, ~BB|_ or ~LW|_, writes
            // nothing, so those marks act as silent separators.
            if (key.charAt(0) == '~')
            {
                if (key.indexOf('^') != -1)
                    dest = dest + key.substring(2, 3);
                else if (key.indexOf('`') != -1)
                    dest = dest + key.substring(2, 3).toLowerCase();
                else
                {
                    for (int i = 0; i < es.length; i++)
                    {
                        if (key.equals(es[i]))
                        {
                            dest = dest + sy[i];
                            break;
                        }
                    }

                }
            }
            else
            {
                if (key.charAt(0) == '$')
                {
                    // A "$_" key only separates kana runs: it is skipped, and the continue also
                    // bypasses the unhandled-key check.
                    if (key.charAt(1) == '_')
                        continue;
                    // Tables are scanned linearly. keynext records whether any entry matched.
                    for (int i = 0; i < zr.length; i++)
                        if (key.equals(zr[i]))
                        {
                            dest = dest + zc[i];
                            keynext++;
                            break;
                        }
                }
                else
                {
                    for (int i = 0; i < jr.length; i++)
                        if (key.equals(jr[i]))
                        {
                            dest = dest + jc[i];
                            keynext++;
                            break;
                        }
                }
                // Any key found in neither table makes the whole translation fail with this
                // exception. This happens, for example, when a Latin letter that no rule converted
                // is still present before the next '_'.
                if (0 == keynext)
                    throw new RuntimeException("Unhandled key " + key);
            }
        }
        self = dest;
    }

    //---------------------------------------------------------------------------
    // adds the vowel after the punctuation mark before the ending where allowed
    private void euphony(String ending, String vowel)
    {
        int pos, pp;

        String from = "|_";
        String to = "|_@";

        // Marks each occurrence of the ending that directly follows a mark: "|_en" becomes
        // "|_@en". Occurrences protected earlier with '%' (such as e%n) do not match.
        from += ending;
        to += ending;
        g(from, to);

        // euphonization
        boolean flag;
        // Each pass handles the first '@'. The marker hops left over marks until letters precede
        // it, then it is either replaced by the vowel or removed. The loop ends when no '@'
        // remains.
        while ((pos = self.indexOf('@')) != -1)
        {
            flag = true;
            // pp is the first "|_@". Since pos is the first '@', pos == pp + 2 exactly when a mark
            // ends right before the marker.
            pp = self.indexOf("|_@");
            head = self.substring(0, pos - lenpct);
            String pct = self.substring(pos - lenpct, pos);
            dest = self.substring(0, pos + 1);
            tail = self.substring(pos + 1);
            // Reaching the start mark means there is no stem before the ending, so the marker is
            // dropped and no vowel is added.
            if (pct.equals("~BG|_"))
            {
                self = head;
                self += pct;
                self += tail;
                continue;
            }
            else if (pos == pp + 2)
            {
                // Moves the marker in front of the mark and tries again. A run such as
                // ~HY|_~TW|_~HY|_ is crossed one mark per pass.
                self = head;
                self += "@";
                self += pct;
                self += tail;
                continue;
            }

            int i;
            // dest is self up to and including the first '@', so each indexOf below in effect
            // tests the letters just before the marker.
            for (i = 0; i < noeu.length; i++)
            {
                if (dest.indexOf(noeu[i]) != -1)
                {
                    flag = false;
                    break;
                }
            }
            // For en and yn, stems ending "an" or "en" get no vowel unless the stem ends in one of
            // enok.
            if (ending.equals("en") || ending.equals("yn"))
            {
                for (i = 0; i < en.length; i++)
                {
                    if (dest.indexOf(en[i]) != -1)
                    {
                        flag = false;
                        break;
                    }
                }
                // Re-allowing entries are checked after the blocking ones, so they win when both
                // match.
                for (i = 0; i < enok.length; i++)
                {
                    if (dest.indexOf(enok[i]) != -1)
                    {
                        flag = true;
                        break;
                    }
                }
            }
            else if (ending.equals("ulo"))
            {
                for (i = 0; i < ul.length; i++)
                {
                    if (dest.indexOf(ul[i]) != -1)
                    {
                        flag = false;
                        break;
                    }
                }
                // For ulo, stems ending os, ol, en or yn are blocked, except those ending icos,
                // docos or acos.
                for (i = 0; i < ulok.length; i++)
                {
                    if (dest.indexOf(ulok[i]) != -1)
                    {
                        flag = true;
                        break;
                    }
                }
            }
            else if (ending.equals("yl"))
            {
                for (i = 0; i < yl.length; i++)
                {
                    if (dest.indexOf(yl[i]) != -1)
                    {
                        flag = false;
                        break;
                    }
                }
                // For yl, "non" is re-allowed although "on" blocks it.
                for (i = 0; i < ylok.length; i++)
                {
                    if (dest.indexOf(ylok[i]) != -1)
                    {
                        flag = true;
                        break;
                    }
                }
                // "quinon" is blocked again even though it ends in "non".
                if (dest.indexOf("quinon@") != -1)
                {
                    flag = false;
                }
            }
            else
                flag = false;

            // Worked example: in ~BG|_but~HY|_~TW|_~HY|_@ene the marker hops back over three marks
            // to sit after "but". No list matches "but@", so "a" is inserted, giving
            // ~BG|_buta~HY|_~TW|_~HY|_ene.
            if (flag)
            {
                self = head;
                self += pct;
                self += vowel;
                self += tail;
            }
            else
            {
                self = head;
                self += pct;
                self += tail;
            }
        }

    }
    //---------------------------------------------------------------------------
    // ous -> oic conversions
    private void ousacid() {
        int pos;
        // Rewrites every "ous" that ends a word to "oic" with an '@' in front. The loop then
        // decides where a $A_ code goes for each marker.
        g("ous~", "@oic~");

        // Each pass handles the first '@' and either moves it, removes it through a $A_ rule, or
        // replaces it with $A_. The loop ends when none remains.
        while ((pos = self.indexOf('@')) != -1) {
            head = self.substring(0, pos - lenpct);
            String pct = self.substring(pos - lenpct, pos);
            tail = self.substring(pos + 1);
            // marker preceded by a punctuation mark
            if ((pct.indexOf("~") == 0) && (pct.indexOf("|_") == 3)) {
                if (pct.indexOf("BG") != -1) {
                    self = head;
                    self += pct;
                    self += "$A_";
                    self += tail;
                }
                else {
                    self = head;
                    self += "@";
                    self += pct;
                    self += tail;
                }
                continue;
            }

            // Letters before the marker: the marker is moved left past the listed prefixes and
            // stems, so $A_ lands in front of them.
            g("iso@", "@iso");
            g("o@", "@o");
            g("thi@", "@thi");
            g("selen@", "@selen");
            g("tellur@", "@tellur");
            g("perox@", "@perox");
            g("fluorid@", "@fluorid");
            g("chlorid@", "@chlorid");
            g("bromid@", "@bromid");
            g("iodid@", "@iodid");
            g("hydrazid@", "@hydrazid");
            g("hydrazon@", "@hydrazon");
            g("amid@", "@amid");
            g("imid@", "@imid");
            g("azid@", "@azid");
            g("nitrid@", "@nitrid");
            g("cyanid@", "@cyanid");
            g("cyanatid@", "@cyanatid");
            g("di@", "@di");
            g("tri@", "@tri");
            g("bis@", "@bis");
            // For the phosphorus, arsenic and antimony stems, $A_ is written in front of the stem
            // directly and the marker disappears.
            g("phosphor@", "$A_phosphor");
            g("phosphon@", "$A_phosphon");
            g("phosphin@", "$A_phosphin");
            g("phosphen@", "$A_phosphen");
            g("arsen@", "$A_arsen");
            g("arson@", "$A_arson");
            g("arsin@", "$A_arsin");
            g("arsenen@", "$A_arsenen");
            g("stibon@", "$A_stibon");
            g("stibin@", "$A_stibin");
            // The earlier "o@" to "@o" rule lets stems ending in o be tested without that o. This
            // rule moves the marker back over any o that nothing claimed, including the o of the
            // oic ending itself.
            g("@o", "o@");
            // If the marker ends where it started, $A_ replaces it; if it moved, the next pass
            // tests it again. Example: "propan@oic" first becomes "propano@ic"; the next pass
            // leaves it there, so the result is "propano$A_ic".
            if (pos == self.indexOf('@')) {
                self = head;
                self += pct;
                self += "$A_";
                self += tail;
            }
        } // end while

    }

    //---------------------------------------------------------------------------
    // move acid
    private void moveacid() {
        int pos, pp;

        // Turns each word-final "ic" into an ~AC|_ mark so that it can be moved and merged with a
        // following "acid". Example: acetic~SP|_acid becomes acet~AC|_~SP|_acid.
        g("ic~", "~AC|_~");
        // A silent ~NL|_ mark right after the acid mark is dropped, so it cannot stand between the
        // acid mark and what follows.
        g("~AC|_~NL|_", "~AC|_");
        // An "acid" word after a hyphen and a closing bracket is dropped together with its space.
        g("~HY|_~CL|_~SP|_acid~", "~HY|_~CL|_~");
        // An "acid" word that follows any mark becomes the '@' marker plus $SAN_.
        g("|_acid~", "|_@$SAN_~");

        // Moves the acid mark behind a valence marker, e.g. ~AC|_(II) becomes (II)~AC|_, so the
        // valence stays next to the stem.
        for (int iv = 0; iv < va.length; iv++) {
            String from = "~AC|_";
            from += va[iv];
            String to = va[iv];
            to += "~AC|_";
            g(from, to);
        }

        // Each '@' walks left over marks. A space mark is deleted, the start mark drops the '@',
        // and reaching ~AC|_ deletes both so that "ic" and "acid" become one $SAN_. Example:
        // acet~AC|_~SP|_@$SAN_ becomes acet~AC|_@$SAN_, then acet$SAN_.
        while ((pos = self.indexOf('@')) != -1) {
            pp = self.indexOf("|_@");
            head = self.substring(0, pos - lenpct);
            String pct = self.substring(pos - lenpct, pos);
            tail = self.substring(pos + 1);
            if (pct.equals("~BG|_")) {
                self = head;
                self += pct;
                self += tail;
            } else if (pct.equals("~AC|_")) {
                self = head;
                self += tail;
            } else if (pct.equals("~SP|_")) {
                self = head;
                self += "@";
                self += tail;
            }
            else if (pos == pp + 2) {
                // Any other mark is crossed one per pass.
                self = head;
                self += "@";
                self += pct;
                self += tail;
            } else {
                // Letters before the marker: only the marker is removed, and the $SAN_ stays where
                // it is.
                self = head;
                self += pct;
                self += tail;
            }
        }
        // An ~AC|_ that found no acid word to merge with is read as $SAN_ on its own.
        g("~AC|_", "$SAN_");
    } // end : move acid

    //---------------------------------------------------------------------------
    // substitution with each numeral of num[ini..fin] put in place of '?'
    private void substnum(String from, String to, int ini, int fin) {
        // Does nothing unless both patterns contain '?'. Only the first '?' in each is replaced.
        int p = from.indexOf('?');
        int pp = to.indexOf('?');

        if ((p == -1) || (pp == -1)) {
            return;
        }
        // Clamps the range to num's indices 0..11.
        if (ini < 0)
        {
            ini = 0;
        }
        if (fin >= 12)
        {
            fin = 11;
        }
        // Counts down so the empty num[0] is tried last. Otherwise, with i = 0, "deca$" would
        // match inside "tetradeca$" before i = 4 could. Example: substnum("?deca$", "$10_$NUM_?$",
        // 0, 9) turns "tetradeca$" into "$10_$NUM_tetra$".
        for (int i = fin; ini <= i; --i) {
            String str0 = from.substring(0, p) + num[i] + from.substring(p + 1);
            String str1 = to.substring(0, pp) + num[i] + to.substring(pp + 1);
            g(str0, str1);
        }
        // Strips any '?' from self. Question marks from the input were escaped to ~QU|_ by jk, so
        // they are not affected.
        g("?", "");

    } // end substnum sub

    //---------------------------------------------------------------------------
    // translation of numerals
    private void translnum() {
        int p;

        // Tags every $ code with $TMP_. The loop below turns each tag into $DUM_ placed in front
        // of the marks that precede that code, so a numeral word separated from its code by marks
        // still ends right before a '$'.
        g("$", "$TMP_$");

        // move each $TMP_ marker in front of the punctuation marks before it, as $DUM_
        while ((p = self.indexOf("$TMP_")) != -1)
        {
            int numpct = 0;

            // Walks back over consecutive five-character marks immediately before the tag. It
            // stops at anything not shaped like ~XX|_, or when fewer than lenpct characters remain
            // before p.
            while (lenpct < p) {
                String pct = self.substring(p - 5, p);

                if ((pct.indexOf("~") != 0) || (pct.indexOf("|_") != 3)) {
                    break;
                }
                p -= lenpct;
                numpct++;
            }

            // Reassembles head + $DUM_ + the skipped marks + the text after $TMP_, which is itself
            // lenpct long. Example: ~BG|_di$TMP_$SAN_ becomes ~BG|_di$DUM_$SAN_. The di$ rule
            // below then makes ~BG|_$2_$DUM_$SAN_, and the cleanup leaves ~BG|_$2_$SAN_.
            head = self.substring(0, p);
            dest = self.substring(p, p + (numpct * lenpct));
            tail = self.substring(p + ((numpct + 1) * lenpct));
            self = head;
            self += "$DUM_";
            self += dest;
            self += tail;
        }

        // hyper and super must come before per, because both contain "per$" and would otherwise be
        // split.
        g("hyper$", "$TYO_$");
        g("super$", "$PER_$");
        g("per$", "$PER_$");
        g("sub$", "$HYP_$");
        g("hypo$", "$HYP_$");
        g("hemi$", "$HAN_$");
        g("sesqui$", "$3_$2_$");

        // Tens 30 to 90: "acont$" is first extended to "aconta$", so one pattern per tens word
        // covers both spellings. Each unit prefix is then moved after the tens codes with a $NUM_
        // tag.
        if (self.indexOf("acont") != -1) {
            g("acont$", "aconta$");
            substnum("?triaconta$", "$3_$10_$NUM_?$", 0, 9);
            substnum("?tetraconta$", "$4_$10_$NUM_?$", 0, 9);
            substnum("?pentaconta$", "$5_$10_$NUM_?$", 0, 9);
            substnum("?hexaconta$", "$6_$10_$NUM_?$", 0, 9);
            substnum("?heptaconta$", "$7_$10_$NUM_?$", 0, 9);
            substnum("?octaconta$", "$8_$10_$NUM_?$", 0, 9);
            substnum("?nonaconta$", "$9_$10_$NUM_?$", 0, 9);
        }

        // Twenties: hen(e)icosa gets $2_$10_$1_ directly, do through nona go through substnum from
        // 2, and bare (e)icosa is handled last.
        if (self.indexOf("cos") != -1) {
            g("heneicosa$", "$2_$10_$1_$");
            g("heneicos$", "$2_$10_$1_$");
            g("henicosa$", "$2_$10_$1_$");
            g("henicos$", "$2_$10_$1_$");
            substnum("?cosa$", "$2_$10_$NUM_?$", 2, 9);
            substnum("?cos$", "$2_$10_$NUM_?$", 2, 9);
            g("eicosa$", "$2_$10_$");
            g("eicos$", "$2_$10_$");
            g("icosa$", "$2_$10_$");
            g("icos$", "$2_$10_$");
        }

        // Teens: undeca first, then units 0 to 9 in front of deca.
        g("undeca$", "$10_$1_$");
        g("undec$", "$10_$1_$");
        // Example: "dodeca$" becomes "$10_$NUM_do$", which the next rule turns into "$10_$2_$".
        substnum("?deca$", "$10_$NUM_?$", 0, 9);
        substnum("?dec$", "$10_$NUM_?$", 0, 9);

        // $NUM_ marks a unit written after a tens code, where 1 and 2 are spelled hen and do.
        // Those spellings are read as numerals only in this position.
        g("$NUM_hen$", "$1_$");
        g("$NUM_do$", "$2_$");

        // Plain multiplying prefixes. Each must end right at the '$' that translnum placed after
        // it.
        g("mono$", "$1_$");
        g("di$", "$2_$");
        g("tri$", "$3_$");

        // Both the full and the a-less spelling of each prefix are mapped.
        g("tetra$", "$4_$");
        g("tetr$", "$4_$");
        g("penta$", "$5_$");
        g("pent$", "$5_$");
        g("hexa$", "$6_$");
        g("hex$", "$6_$");
        g("hepta$", "$7_$");
        g("hept$", "$7_$");
        g("octa$", "$8_$");
        g("oct$", "$8_$");
        g("nona$", "$9_$");
        g("non$", "$9_$");

        // Removes the temporary tags. A $DUM_ that no numeral rule absorbed simply disappears.
        g("$NUM_", "");
        g("$DUM_", "");
    }

    /**
     * Substring that behaves like JavaScript's: an empty or reversed range gives "",
     * negative bounds are clamped to zero.
     */
    private static String JSsubstring(String s, int from, int to) {
        // Example: JSsubstring("ic", -1, 2) gives "ic". This lets invert's suffix tests ask for
        // the last three characters of a two-character token without an exception; the test then
        // just fails to match.
        if (to <= from) {
            return "";
        }
        if (from < 0) {
            from = 0;
        }
        if (to < 0) {
            to = 0;
        }
        return s.substring(from, to);
    }

    /**
     * Reorders the space separated tokens so that the electronegative part
     * (anion, oxide, ...) comes first, as Japanese names require.
     */
    private String invert(String input, int cnt_tok) {
        // Per-token state. electro is -1 for a token ending in an anion code, 1 for a word that
        // may be moved behind it, 2 for a word that only allows the salt form, and 0 for a word
        // that stops the scan. endptr is where the three-character ending code starts, and ending
        // records which code: 1 ate/ic, 2 ite/ous, 3 ide.
        int[] electro = new int[cnt_tok];
        int[] endptr = new int[cnt_tok];
        int[] ending = new int[cnt_tok];
        // cnt_tok must equal the number of space-separated tokens; spaninvert passes its space
        // count plus one.
        String[] tok = input.split(" ");
        // localinv selects full reordering. salt selects the salt form: 1 appends $EN_ to ate/ite
        // words, and -1 does not. When neither is set, the tokens are just rejoined.
        boolean localinv = true;
        int salt = 1;
        int firstneg = -1;
        int afterneg = cnt_tok;
        for (int i = 0; i < cnt_tok; ++i) {
            int p = endptr[i] = tok[i].length();
            ending[i] = 0;
            electro[i] = 0;
            // skip trailing "~XX|_" markers
            while (p > this.lenpct) {
                String pct = tok[i].substring(p - this.lenpct, p);
                if (pct.indexOf("~") != 0 || pct.indexOf("|_") != 3) break;
                p -= this.lenpct;
            }
            // Ending codes come in two spellings. a!e, i!e and i#e are the placeholders spaninvert
            // made from ate, ite and ide; %I_, %O_ and %D_ are the codes a previous level's
            // inversion already wrote.
            if (JSsubstring(tok[i], p - 3, p).equals("a!e") || JSsubstring(tok[i], p - 3, p).equals("%I_")) {
                endptr[i] = p - 3;
                ending[i] = 1;
                electro[i] = -1;
            } else if (JSsubstring(tok[i], p - 3, p).equals("i!e") || JSsubstring(tok[i], p - 3, p).equals("%O_")) {
                endptr[i] = p - 3;
                ending[i] = 2;
                electro[i] = -1;
            } else if (JSsubstring(tok[i], p - 3, p).equals("i#e") || JSsubstring(tok[i], p - 3, p).equals("%D_")) {
                endptr[i] = p - 3;
                ending[i] = 3;
                electro[i] = -1;
            }
            // firstneg is the first token with an ending code.
            if (electro[i] < 0 && firstneg < 0) {
                firstneg = i;
            }
            // afterneg becomes the first token without an ending code after firstneg, and stays
            // cnt_tok if the anion words run to the end. Example: "$_NA_TO_RI_QU_MU_ chlori#e"
            // gives firstneg 1 and afterneg 2.
            if (electro[i] != 0 || afterneg != cnt_tok || firstneg < 0) continue;
            afterneg = i;
        }
        // The second pass classifies the words before the anion, from the first word onward, until
        // a class-0 word records its position in afterpos and stops the scan.
        int afterpos = firstneg;
        for (int i = 0; i < firstneg; ++i) {
            int p = tok[i].length();
            while (p > this.lenpct) {
                String pct = JSsubstring(tok[i], p - this.lenpct, p);
                if (pct.indexOf("~") != 0 || pct.indexOf("|_") != 3) break;
                p -= this.lenpct;
            }
            // A '$' (char 36) means the word already contains a code, class 2. A word ending in
            // ium is class 2 if it contains a mark ('~', char 126) and class 1 otherwise, and
            // keeps salt at 1.
            if (tok[i].indexOf(36) != -1) {
                electro[i] = 2;
            } else if (JSsubstring(tok[i], p - 3, p).equals("ium")) {
                electro[i] = tok[i].indexOf(126) != -1 ? 2 : 1;
                salt = 1;
            } else {
                salt = 0;
            }
            // The second chain can override the first. An all-uppercase token, such as the element
            // code $_NA_TO_RI_QU_MU_ written by translele, is class 1 and may be moved.
            if (tok[i].toUpperCase().equals(tok[i])) {
                electro[i] = 1;
            } else if (JSsubstring(tok[i], p - 2, p).equals("ic")) {
                // ic adjectives stop the scan as class 0, except cyanuric, which is class 2 with
                // salt.
                if (JSsubstring(tok[i], p - 8, p - 2).equals("cyanur")) {
                    electro[i] = 2;
                    salt = 1;
                } else {
                    electro[i] = 0;
                    salt = 0;
                }
            } else if (JSsubstring(tok[i], p - 3, p).equals("ous")) {
                // ous adjectives stop the scan as class 0.
                electro[i] = 0;
                salt = 0;
            } else if (JSsubstring(tok[i], p - 2, p).equals("yl") || JSsubstring(tok[i], p - 7, p).equals("ylidene") || JSsubstring(tok[i], p - 7, p).equals("ylidyne") || JSsubstring(tok[i], p - 5, p).equals("ylene") || JSsubstring(tok[i], p - 8, p).equals("glycerol") || JSsubstring(tok[i], p - 9, p).equals("cellulose")) {
                // yl-type substituent words and glycerol/cellulose are class 1 and clear salt.
                electro[i] = 1;
                salt = 0;
            } else if (JSsubstring(tok[i], p - 3, p).equals("ine") && !JSsubstring(tok[i], p - 9, p).equals("phosphine") && !JSsubstring(tok[i], p - 6, p).equals("arsine") && !JSsubstring(tok[i], p - 7, p).equals("stibine") && !JSsubstring(tok[i], p - 10, p).equals("bismuthine")) {
                // ine words other than the listed hydrides are class 2 and keep salt.
                electro[i] = 2;
                salt = 1;
            }
            // A class-0 word records its position. If that position is before firstneg, both forms
            // are cancelled below.
            if (electro[i] == 0) {
                afterpos = i;
                break;
            }
            // Only class 1 or 2 reaches this point, and class 2 cancels full inversion while
            // leaving salt as set.
            if (electro[i] == 1) continue;
            localinv = false;
        }
        // No anion word (firstneg -1) or an anion word first (firstneg 0): no full inversion and
        // no salt.
        if (firstneg <= 0 || afterneg <= 0) {
            localinv = false;
            salt = 0;
        }
        // A class-0 word before the anion cancels both forms.
        if (afterpos != firstneg) {
            localinv = false;
            salt = 0;
        }
        // An anion code in the first token selects salt = -1. Example: a lone "sulfa!e" at one
        // level comes out of the salt branch as sulf%I_~QT|_, without $EN_.
        if (electro[0] == -1) {
            localinv = false;
            salt = -1;
        }
        // Before reordering, the hydrogen part that translele marked with ~AH|_ is moved from the
        // front of each anion word to behind its ending.
        if (localinv || salt != 0) {
            // move the "~AH|_" hydro part behind the stem of each negative token
            for (int i = firstneg; i < afterneg; ++i) {
                int p = 0;
                while (tok[i].length() - this.lenpct > p) {
                    String pct = tok[i].substring(p, p + this.lenpct);
                    if (pct.indexOf("~") != 0 || pct.indexOf("|_") != 3) break;
                    p += this.lenpct;
                }
                // p skips the token's leading marks, and hp is where ~AH|_ starts. A token without
                // ~AH|_ is skipped below, because hp and both indexOf tests are then -1 and equal.
                int hp = tok[i].indexOf("~AH|_");
                int tp = p >= hp ? -1 : JSsubstring(tok[i], p, hp).indexOf(126);
                // The token is also left alone when a mark lies between the leading marks and
                // ~AH|_, or when ~AH|_ sits directly before the ending code.
                if (tp != -1 || hp == tok[i].indexOf("~AH|_a!e") || hp == tok[i].indexOf("~AH|_%I_")) continue;
                int lenhydro = this.lenpct;
                int ival = -1;
                // A valence marker from va directly after the ending code moves together with the
                // stem.
                for (int iv = 0; iv < va.length; ++iv) {
                    if (!tok[i].startsWith(va[iv], endptr[i] + 3)) continue;
                    ival = iv;
                    break;
                }
                // Rebuilds the token as leading marks, then stem, ending and valence, then the
                // hydrogen part, then the rest. Example: /H_~AH|_sulfa!e, with endptr 12, becomes
                // sulfa!e/H_~AH|_.
                tok[i] = tok[i].substring(0, p) + tok[i].substring(hp + lenhydro, endptr[i] + 3 + (ival >= 0 ? va[ival].length() : 0)) + tok[i].substring(p, hp + lenhydro) + tok[i].substring(endptr[i] + 3 + (ival >= 0 ? va[ival].length() : 0));
                // endptr shifts left by the length of the moved prefix: 12 - (3 + 5 - 0) = 4,
                // which again points at a!e.
                endptr[i] = endptr[i] - (hp + lenhydro - p);
            }
        }
        if (localinv) {
            // Full inversion: the anion words come first with their codes restored to %I_, %O_ or
            // %D_, then the preceding words in reverse order, then the words after the anion; each
            // is followed by ~QT|_. Example: "$_NA_TO_RI_QU_MU_ chlori#e" gives
            // chlor%D_~QT|_$_NA_TO_RI_QU_MU_~QT|_.
            this.head = "";
            int cnt_i = 0;
            for (int i = firstneg; i < afterneg; ++i) {
                String replace;
                if (ending[i] == 1) {
                    replace = "%I_";
                } else if (ending[i] == 2) {
                    replace = "%O_";
                } else if (ending[i] == 3) {
                    replace = "%D_";
                } else {
                    throw new RuntimeException("No replace in localinv");
                }
                tok[i] = tok[i].substring(0, endptr[i]) + replace + tok[i].substring(endptr[i] + 3);
                // A space is kept only before a word that starts with a mark, so the other words
                // run together.
                if (cnt_i > 0 && tok[i].charAt(0) == '~') {
                    this.head = this.head + " ";
                }
                this.head = this.head + tok[i];
                this.head = this.head + "~QT|_";
                ++cnt_i;
            }
            for (int i = firstneg - 1; i >= 0; --i) {
                if (cnt_i > 0 && tok[i].charAt(0) == '~') {
                    this.head = this.head + " ";
                }
                this.head = this.head + tok[i];
                this.head = this.head + "~QT|_";
                ++cnt_i;
            }
            for (int i = afterneg; i < cnt_tok; ++i) {
                if (cnt_i > 0 && tok[i].charAt(0) == '~') {
                    this.head = this.head + " ";
                }
                this.head = this.head + tok[i];
                this.head = this.head + "~QT|_";
                ++cnt_i;
            }
        } else if (salt != 0) {
            // Salt form: the preceding words come first in reverse order, then the anion words,
            // with ide written as %B_. The remaining words follow, each preceded by ~QT|_ and a
            // space; here every word after the first gets a space.
            this.head = "";
            int cnt_i = 0;
            for (int i = firstneg - 1; i >= 0; --i) {
                if (cnt_i > 0) {
                    this.head = this.head + " ";
                }
                this.head = this.head + tok[i];
                this.head = this.head + "~QT|_";
                ++cnt_i;
            }
            for (int i = firstneg; i < afterneg; ++i) {
                String replace;
                if (ending[i] == 1) {
                    replace = "%I_";
                } else if (ending[i] == 2) {
                    replace = "%O_";
                } else if (ending[i] == 3) {
                    replace = "%B_";
                } else {
                    throw new RuntimeException("No replace in salt");
                }
                tok[i] = tok[i].substring(0, endptr[i]) + replace + tok[i].substring(endptr[i] + 3);
                if (cnt_i > 0) {
                    this.head = this.head + " ";
                }
                this.head = this.head + tok[i];
                this.head = this.head + "~QT|_";
                // With salt 1, each ate or ite word is followed by $EN_.
                if ((ending[i] == 1 || ending[i] == 2) && salt > 0) {
                    this.head = this.head + "$EN_";
                }
                ++cnt_i;
            }
            for (int i = afterneg; i < cnt_tok; ++i) {
                this.head = this.head + "~QT|_";
                if (cnt_i > 0) {
                    this.head = this.head + " ";
                }
                this.head = this.head + tok[i];
                ++cnt_i;
            }
        } else {
            // No inversion: tokens are rejoined with single spaces. The hydrogen move above ran
            // only when localinv or salt was set, so the tokens are unchanged.
            for (int i = 0; i < cnt_tok; ++i) {
                if (i == 0) {
                    this.head = tok[i];
                    continue;
                }
                this.head = this.head + " ";
                this.head = this.head + tok[i];
            }
        }
        return this.head;
    }


    /**
     * Replaces English element names with their Japanese transliteration codes.
     */
    private void translele() {
        // Puts a ~KK|_ mark in front of every $ code. Element patterns written with a trailing '~'
        // (word end), such as carbon~ or sulfur~, then also match before a code, because ~KK|_
        // begins with '~'.
        this.g("$", "~KK|_$");
        // The -ium/-um names are only tried when "um" occurs somewhere in self.
        if (this.self.indexOf("um") != -1) {
            this.g("lithium", "$_RI_TI_QU_MU_");
            this.g("sodium", "$_NA_TO_RI_QU_MU_");
            this.g("natrium", "$_NA_TO_RI_QU_MU_");
            this.g("potassium", "$_KA_RI_QU_MU_");
            this.g("kalium", "$_KA_RI_QU_MU_");
            this.g("rubidium", "$_RU_BI_ZI_QU_MU_");
            this.g("cesium", "$_SE_SI_QU_MU_");
            this.g("francium", "$_HU_RA_NN_SI_QU_MU_");
            this.g("beryllium", "$_BE_RI_RI_QU_MU_");
            this.g("magnesium", "$_MA_GU_NE_SI_QU_MU_");
            this.g("calcium", "$_KA_RU_SI_QU_MU_");
            this.g("strontium", "$_SU_TO_RO_NN_TI_QU_MU_");
            this.g("barium", "$_BA_RI_QU_MU_");
            this.g("radium", "$_RA_ZI_QU_MU_");
            this.g("scandium", "$_SU_KA_NN_ZI_QU_MU_");
            this.g("titanium", "$_TI_TA_NN_");
            this.g("vanadium", "$_BA_NA_ZI_QU_MU_");
            this.g("chromium", "$_KU_RO_MU_");
            this.g("yttrium", "$_QI_TT_TO_RI_QU_MU_");
            this.g("zirconium", "$_ZI_RU_KO_NI_QU_MU_");
            this.g("niobium", "$_NI_QO_BU_");
            this.g("molybdenum", "$_MO_RI_BU_DE_NN_");
            this.g("technetium", "$_TE_KU_NE_TI_QU_MU_");
            this.g("ruthenium", "$_RU_TE_NI_QU_MU_");
            this.g("rhodium", "$_RO_ZI_QU_MU_");
            this.g("palladium", "$_PA_RA_ZI_QU_MU_");
            this.g("cadmium", "$_KA_DO_MI_QU_MU_");
            this.g("lanthanum", "$_RA_NN_TA_NN_");
            this.g("cerium", "$_SE_RI_QU_MU_");
            this.g("praseodymium", "$_PU_RA_SE_QO_ZI_MU_");
            this.g("neodymium", "$_NE_QO_ZI_MU_");
            this.g("promethium", "$_PU_RO_ME_TI_QU_MU_");
            this.g("samarium", "$_SA_MA_RI_QU_MU_");
            this.g("europium", "$_YU_QU_RO_PI_QU_MU_");
            this.g("gadolinium", "$_GA_DO_RI_NI_QU_MU_");
            // ytterbium must come before terbium, because it contains "terbium".
            this.g("ytterbium", "$_QI_TT_TE_RU_BI_QU_MU_");
            this.g("terbium", "$_TE_RU_BI_QU_MU_");
            this.g("dysprosium", "$_ZI_SU_PU_RO_SI_QU_MU_");
            this.g("holmium", "$_HO_RU_MI_QU_MU_");
            this.g("erbium", "$_QE_RU_BI_QU_MU_");
            this.g("thulium", "$_TU_RI_QU_MU_");
            this.g("lutetium", "$_RU_TE_TI_QU_MU_");
            // protoactinium must come before actinium, because it contains "actinium". jk rewrites
            // protactin to protoactin beforehand, so both spellings arrive here.
            this.g("protoactinium", "$_PU_RO_TO_QA_KU_TI_NI_QU_MU_");
            this.g("actinium", "$_QA_KU_TI_NI_QU_MU_");
            this.g("thorium", "$_TO_RI_QU_MU_");
            this.g("neptunium", "$_NE_PU_TU_NI_QU_MU_");
            this.g("plutonium", "$_PU_RU_TO_NI_QU_MU_");
            this.g("americium", "$_QA_ME_RI_SI_QU_MU_");
            this.g("curium", "$_KI_XU_RI_QU_MU_");
            this.g("berkelium", "$_BA_HH_KU_RI_QU_MU_");
            this.g("californium", "$_KA_RI_HO_RU_NI_QU_MU_");
            this.g("einsteinium", "$_QA_QI_NN_SU_TA_QI_NI_QU_MU_");
            this.g("fermium", "$_HU_LE_RU_MI_QU_MU_");
            this.g("mendelevium", "$_ME_NN_DE_RE_BI_QU_MU_");
            this.g("nobelium", "$_NO_HH_BE_RI_QU_MU_");
            this.g("lawrencium", "$_RO_HH_RE_NN_SI_QU_MU_");
            this.g("rutherfordium", "$_RA_ZA_HO_HH_ZI_QU_MU_");
            this.g("dubnium", "$_DO_BU_NI_QU_MU_");
            this.g("seaborgium", "$_SI_HH_BO_HH_GI_QU_MU_");
            this.g("bohrium", "$_BO_HH_RI_QU_MU_");
            this.g("hassium", "$_HA_TT_SI_QU_MU_");
            this.g("meitnerium", "$_MA_QI_TO_NE_RI_QU_MU_");
            this.g("hafnium", "$_HA_HU_NI_QU_MU_");
            this.g("tantalum", "$_TA_NN_TA_RU_");
            this.g("rhenium", "$_RE_NI_QU_MU_");
            this.g("osmium", "$_QO_SU_MI_QU_MU_");
            this.g("iridium", "$_QI_RI_ZI_QU_MU_");
            this.g("platinum", "$SIRO_$KIN_");
            this.g("aluminum", "$_QA_RU_MI_NI_QU_MU_");
            this.g("aluminium", "$_QA_RU_MI_NI_QU_MU_");
            this.g("gallium", "$_GA_RI_QU_MU_");
            this.g("indium", "$_QI_NN_ZI_QU_MU_");
            this.g("thallium", "$_TA_RI_QU_MU_");
            this.g("germanium", "$_GE_RU_MA_NI_QU_MU_");
            this.g("polonium", "$_PO_RO_NI_QU_MU_");
            this.g("helium", "$_HE_RI_QU_MU_");
            this.g("selenium", "$_SE_RE_NN_");
            this.g("tellurium", "$_TE_RU_RU_");
            this.g("uranium", "$_QU_RA_NN_");
            // A muonium that ends a word becomes the element code. Any other becomes the /M_~AH|_
            // placeholder, which jk resolves after spaninvert.
            this.g("muonium~", "$_MI_XU_QO_NI_QU_MU_~");
            this.g("muonium", "/M_~AH|_");
            this.g("protium", "$_PU_RO_TI_QU_MU_");
            this.g("deuterium", "$_ZI_XU_QU_TE_RI_QU_MU_");
            this.g("tritium", "$_TO_RI_TI_QU_MU_");
        }
        this.g("manganese", "$_MA_NN_GA_NN_");
        this.g("iron", "$TETU_");
        this.g("copper", "$DOU_");
        this.g("silver", "$GIN_");
        this.g("gold", "$KIN_");
        this.g("mercury", "$SUI_$GIN_");
        // The -on gases and carbon, silicon and boron are replaced only at a word end, where '~'
        // follows.
        if (this.self.indexOf("on~") != -1 || this.self.indexOf("on$") != -1) {
            this.g("argon~", "$_QA_RU_GO_NN_~");
            this.g("krypton~", "$_KU_RI_PU_TO_NN_~");
            this.g("xenon~", "$_KI_SE_NO_NN_~");
            this.g("neon~", "$_NE_QO_NN_~");
            this.g("radon~", "$_RA_DO_NN_~");
            this.g("carbon~", "$TAN_$SO_~");
            this.g("silicon~", "$_KE_QI_$SO_~");
            this.g("boron~", "$_HO_QU_$SO_~");
        }
        this.g("sulfur~", "$RYU_$OU_~");
        this.g("tungsten~", "$_TA_NN_GU_SU_TE_NN_~");
        this.g("wolfram~", "$_TA_NN_GU_SU_TE_NN_~");
        this.g("cobalt~", "$_KO_BA_RU_TO_~");
        this.g("nickel~", "$_NI_TT_KE_RU_~");
        this.g("zinc~", "$A_$NAM_~");
        this.g("bismuth~", "$_BI_SU_MA_SU_~");
        if (this.self.indexOf("gen") != -1) {
            this.g("oxygen~", "$SAN_$SO_~");
            this.g("halogen~", "$_HA_RO_GE_NN_~");
            this.g("chalcogen~", "$_KA_RU_KO_GE_NN_~");
            this.g("pnicogen~", "$_PU_NI_KO_GE_NN_~");
            this.g("hydrogen~", "$SUI_$SO_~");
            this.g("nitrogen~", "$TITU_$SO_~");
            // These hydrogen words get a ~HN|_ mark inside, so the general hydrogen rule below no
            // longer matches them. jk deletes ~HN|_ later.
            this.g("hydrogenob", "hydro~HN|_genob");
            this.g("hydrogenas", "hydro~HN|_genas");
            this.g("hydrogenosome~", "hydro~HN|_genosome~");
            // Any other hydrogen becomes /H_~AH|_. invert uses ~AH|_ to move the hydrogen part,
            // and jk later turns /H_~AH|_~ into a code or spells /H_ back as hydrogen.
            this.g("hydrogen", "/H_~AH|_");
        }
        if (this.self.indexOf("arsenic") != -1) {
            // arsenic before acid and amide words keeps a literal "ic", so moveacid and the ic
            // rules still see the ending.
            this.g("arsenic~SP|_acid", "$_HI_ic~SP|_acid");
            this.g("arsenic~SP|_amide", "$_HI_ic~SP|_amide");
            this.g("arsenic~SP|_diamide", "$_HI_ic~SP|_diamide");
            this.g("arsenic~SP|_triamide", "$_HI_ic~SP|_triamide");
            this.g("arsenic", "$_HI_$SO_");
        }
        this.g("phosphorus", "$_RI_NN_");
        this.g("lead", "$NAM_");
        this.g("antimony", "$_QA_NN_TI_MO_NN_");
        if (this.self.indexOf("ine") != -1) {
            this.g("fluorine", "$_HU_TT_$SO_");
            this.g("chlorine", "$EN_$SO_");
            this.g("bromine", "$SYU_$SO_");
            this.g("iodine", "$_YO_QU_$SO_");
            this.g("astatine", "$_QA_SU_TA_TI_NN_");
        }
        if (this.self.indexOf("tin") != -1) {
            // Prefixes such as numerals, aqua or di get a ~SN|_ mark before "tin", so "_tin~"
            // below matches a tin that follows them. Example: "tetratin~" becomes
            // "tetra~SN|_tin~", then "tetra~SN|_$_SU_ZU_~", then "tetra$_SU_ZU_~".
            this.substnum("?tin", "?~SN|_tin", 4, 10);
            this.g("aquatin", "aqua~SN|_tin");
            this.g("cosatin", "cosa~SN|_tin");
            this.g("contatin", "conta~SN|_tin");
            this.g("amminetin", "ammine~SN|_tin");
            this.g("ylenetin", "ylene~SN|_tin");
            this.g("idenetin", "idene~SN|_tin");
            this.g("ynetin", "yne~SN|_tin");
            this.g("oxytin", "oxy~SN|_tin");
            this.g("ditin", "di~SN|_tin");
            this.g("tritin", "tri~SN|_tin");
            // A tin right after o or l also gets the mark.
            this.glookbehind("ol", "tin", "~SN|_tin");
            // Only a tin that starts after a mark or key and ends a word becomes the tin code;
            // words like nicotin are left alone.
            this.g("_tin~", "_$_SU_ZU_~");
            this.g("~SN|_", "");
        }
        // Removes the ~KK|_ marks added at the start of this method.
        this.g("~KK|_", "");
        // Numeral prefixes next to the new codes are converted now.
        if (this.self.indexOf('$') != -1) {
            this.translnum();
        }
    }

    /**
     * Marks anion endings with placeholders, reorders each bracket level's words with invert, then
     * spells the ending codes %I_, %O_, %D_ and %B_ that invert wrote as ic, ous or $ codes.
     */
    private void spaninvert() {
        if (self.indexOf("ate~") != -1) {
            // A word-final "ate" becomes the '@' placeholder. The listed stems and the noat stems
            // get a literal "ate" back, and the rest become a!e, the code invert looks for.
            // catechol and dolichol are restored from a!e because the chol rule caught them.
            g("ate~", "@~");
            if (self.indexOf("ol@") != -1) {
                g("fol@", "fola!e");
                g("chol@", "chola!e");
                g("catechola!e", "catecholate");
                g("dolichola!e", "dolicholate");
                g("glycol@", "glycola!e");
                g("pipecol@", "pipecola!e");
                g("propiol@", "propiola!e");
                g("tetrol@", "tetrola!e");
                g("behenol@", "behenola!e");
                g("labdanol@", "labdanola!e");
                g("mycol@", "mycola!e");
                g("nitrol@", "nitrola!e");
                g("nitrosol@", "nitrosola!e");
                g("niccol@", "niccola!e");
                g("helvol@", "helvola!e");
                g("oleanol@", "oleanola!e");
                g("reserpinol@", "reserpinola!e");
                g("ursol@", "ursola!e");
            }
            for (int i = 0; i < noat.length; i++) {
                g((noat[i] + "@"), (noat[i] + "ate"));
            }
            g("@", "a!e");
        }

        if (self.indexOf("ite~") != -1) {
            // "ite" becomes i!e when it stands alone after a mark or follows a stem from it.
            g("_ite~", "_i!e~");
            for (int i = 0; i < it.length; i++) {
                g((it[i] + "ite~"), (it[i] + "i!e~"));
            }
        }

        if (self.indexOf("ide~") != -1) {
            // "ide" becomes i#e after the stems in id.
            for (int i = 0; i < id.length; i++) {
                g((id[i] + "ide~"), (id[i] + "i#e~"));
            }
            // oxide, azide and halide are restored where the letter before them is not a, e, o, u
            // or y, and not a mark end. A standalone oxide, or one after a vowel, stays an anion.
            glookbehind("bcdfghijklmnpqrstuvwxz", "oxi#e", "oxide");
            glookbehind("bcdfghijklmnpqrstuvwxz", "azi#e", "azide");
            glookbehind("bcdfghijklmnpqrstuvwxz", "hali#e", "halide");
            if (self.indexOf("oxide~") != -1) {
                // The common oxide words are then marked as anions again.
                g("hydroxide~", "hydroxi#e~");
                g("suboxide~", "suboxi#e~");
                g("peroxide~", "peroxi#e~");
                g("dioxide~", "dioxi#e~");
                g("sesquioxide~", "sesquioxi#e~");
                g("trioxide~", "trioxi#e~");
                g("tetroxide~", "tetroxi#e~");
                g("pentoxide~", "pentoxi#e~");
                g("heptoxide~", "heptoxi#e~");
            }
            g("diazide~", "diazi#e~");
            g("triazide~", "triazi#e~");
            g("dihalide~", "dihali#e~");
            g("trihalide~", "trihali#e~");
            g("hydriodi#e", "hydriodide");
            g("anhydri#e", "anhydride");
            g("glyceri#e", "glyceride");
            g("molozoni#e", "molozonide");
            // /I_ is placed after hydro and moved past per, poly, di and numeral prefixes. The ide
            // words right after it are restored. Example: hydro/I_sulfi#e becomes hydro/I_sulfide,
            // and finally hydrosulfide once /I_ is removed.
            g("hydro","hydro/I_");
            g("/I_per","per/I_");
            g("/I_poly","poly/I_");
            g("/I_di","di/I_");
            substnum("/I_?", "?/I_", 2, 11);
            g("/I_deca", "deca/I_");
            g("benzotri", "benzotri/I_");
            g("/I_oxi#e", "/I_oxide");
            g("/I_sulfi#e", "/I_sulfide");
            g("/I_seleni#e", "/I_selenide");
            g("/I_telluri#e", "/I_telluride");
            g("/I_fluori#e", "/I_fluoride");
            g("/I_chlori#e", "/I_chloride");
            g("/I_bromi#e", "/I_bromide");
            g("/I_iodi#e", "/I_iodide");
            g("/I_hali#e", "/I_halide");
            g("/I_halogeni#e", "/I_halogenide");
            g("/I_", "");
        }

        // One pass per bracket depth, from 0 to invlev.
        for (int lev = 0; lev <= invlev; lev++) {
            // Only level 0 turns the start and end marks into < and >, which then enclose the
            // whole name as one group. At later levels they stay as marks and are not grouped.
            if (lev == 0) {
                g("~BG|_","<");
            }
            if (lev == 0) {
                g("~FN|_",">");
            }
            // Bracket and space marks become real characters so that nesting can be counted.
            g("~OP|_","(");
            g("~CL|_",")");
            g("~LS|_","[");
            g("~RS|_","]");
            g("~LB|_","{");
            g("~RB|_","}");
            g("~SP|_"," ");
            // paren counts open brackets; < and > are not counted, so text directly inside the
            // name is at depth 0.
            int paren = 0, havenest = 0;
            int i;
            for (i = 0; i < self.length(); i++) {
                char ch = self.charAt(i);
                boolean to_be_replaced = false;
                // ++paren sits inside the condition but runs for every opening bracket. Brackets
                // not at depth lev become placeholders: '.', ':' and '-' for openers, ',', ';' and
                // '=' for closers. The input's own copies of these characters were escaped to
                // marks by jk.
                if ((ch == '(' || ch == '[' || ch == '{') && ++paren != lev) {
                    if (ch == '<'){
                        ch = '\'';
                        to_be_replaced = true;
                    } else if (ch == '(') {
                        ch = '.';
                        to_be_replaced = true;
                    } else if (ch == '[') {
                        ch = ':';
                        to_be_replaced = true;
                    } else if (ch == '{') {
                        ch = '-';
                        to_be_replaced = true;
                    }
                }
                // Spaces not at depth lev become '*'. havenest records that at least one space was
                // hidden during this pass.
                if (ch == ' ' && paren != lev) {
                    ch = '*';
                    to_be_replaced = true;
                    havenest = 1;
                }
                // A closer is compared with the depth of its own opener, and paren is decremented
                // only after the test.
                if (ch == ')' || ch == ']' || ch == '}') {
                    if (paren != lev) {
                        if (ch == '>') {
                            ch = '"';
                            to_be_replaced = true;
                        } else if (ch == ')') {
                            ch = ',';
                            to_be_replaced = true;
                        } else if (ch == ']') {
                            ch = ';';
                            to_be_replaced = true;
                        } else if (ch == '}') {
                            ch = '=';
                            to_be_replaced = true;
                        }
                    }
                    paren--;
                }
                if (to_be_replaced == true) {
                    self = self.substring(0,i) + ch + self.substring(i+1);
                }
            }
            // Hidden brackets and spaces go back to marks, so only brackets at depth lev, and the
            // < > pair at level 0, remain as characters.
            g("'","~BG|_");
            g("\"","~FN|_");
            g(".","~OP|_");
            g(",","~CL|_");
            g(":","~LS|_");
            g(";","~RS|_");
            g("-","~LB|_");
            g("=","~RB|_");
            g("*","~SP|_");

            // Second scan: the text inside each remaining bracket pair is collected in tail and
            // replaced by invert's result. cnt counts the spaces, so invert receives cnt + 1
            // tokens.
            tail = "";
            dest = "";
            boolean to_tail = false;
            int cnt = 0;
            for (i = 0; i < self.length(); i++) {
                char ch = self.charAt(i);
                if (ch == '(' || ch == '[' || ch == '{' || ch == '<') {
                    dest = dest + ch;
                    to_tail = true;
                } else {
                    if (ch == ')' || ch == ']' || ch == '}' || ch == '>') {
                        if (cnt > 0) {
                            dest = dest + invert(tail, cnt+1);
                        } else {
                            // A group without spaces is copied unchanged whenever any space was
                            // hidden during this pass. Otherwise it is passed to invert as a
                            // single token.
                            if (havenest != 0) {
                                dest = dest + tail;
                            } else {
                                dest = dest + invert(tail, 1);
                            }
                        }
                        dest = dest + ch;
                        to_tail = false;
                        cnt = 0;
                        tail = "";
                    } else {
                        if (to_tail == true) {
                            tail = tail + ch;
                            if (ch == ' ') {
                                cnt++;
                            }
                        } else {
                            dest = dest + ch;
                        }
                    }
                }
            }
            // Everything returns to marks before the next level.
            self = dest;
            g("<","~BG|_");
            g(">","~FN|_");
            g("(","~OP|_");
            g(")","~CL|_");
            g("[","~LS|_");
            g("]","~RS|_");
            g("{","~LB|_");
            g("}","~RB|_");
            g(" ","~SP|_");
        }

        // Resolves the codes written by invert. %B_ becomes %D_, plus $BUTU_ when a mark follows.
        // %I_ and %O_ get a silent ~NL|_ after them, and stems in front of any '%' are turned into
        // element codes.
        if (self.indexOf('%') != -1) {
            g("%B_~", "%D_$BUTU_~");
            g("%B_", "%D_");
            g("%I_", "%I_~NL|_");
            g("%O_", "%O_~NL|_");
            g("biselen%I_", "$OMO_selen%I_");
            g("bichrom%I_", "$OMO_chrom%I_");
            g("sulf%I_", "sulfuric");
            g("sulf%O_", "sulfurous");
            g("selen%O_", "selenious");
            g("phosph%I_","phosphoric");
            g("phosph%O_","phosphorous");
            g("arsen%I_","$_HI_ic");
            g("halogen%O_","$A_HA_RO_GE_NN_ic");
            g("stann%O_","$A_SU_ZU_ic");
            g("plumb%O_","$A_NA_MA_RI_ic");
            g("alumin%I_","$_QA_RU_MI_NN_ic");
            g("vanad%I_","vanadic");
            g("molybden%D_","$_MO_RI_BU_DE_NN_%D_");
            g("mangan%","$_MA_NN_GA_NN_%");
            g("ferr%","$TETU_%");
            g("cobalt%","$_KO_BA_RU_TO_%");
            g("nickel%","$_NI_TT_KE_RU_%");
            g("niccol%","$_NI_TT_KE_RU_%");
            g("cupr%","$DOU_%");
            g("zinc%","$A_$NAM_%");
            g("argent%","$GIN_%");
            g("stann%","$_SU_ZU_%");
            g("lanthan%","$_RA_NN_TA_NN_%");
            g("tantal%","$_TA_NN_TA_RU_%");
            g("tungst%","$_TA_NN_GU_SU_TE_NN_%");
            g("platin%","$SIRO_$KIN_%");
            // oxylaur and ylaur are listed before laur and aur, because each later pattern is
            // contained in the earlier ones.
            g("oxylaur%","oxylaurin%");
            g("ylaur%","yl$KIN_%");
            g("laur%","laurin%");
            g("aur%","$KIN_%");
            g("mercur%","$SUI_$GIN_%");
            g("plumb%","$NAM_%");
            g("bismuth%","$_BI_SU_MA_SU_%");
            g("halogen%","$_HA_RO_GE_NN_%");
            g("chalcogen%","$_KA_RU_KO_GE_NN_%");
            g("pnict%","$_PU_NI_KO_GE_NN_%");
            g("neon%","$_NE_QO_NN_%");
            g("argon%","$_QA_RU_GO_NN_%");
            g("krypton%","$_KU_RI_PU_TO_NN_%");
            g("xenon%","$_KI_SE_NO_NN_%");
            g("radon%","$_RA_DO_NN_%");
        }
        if (self.indexOf("%I_") != -1) {
            g("~GL|_gall%I_","$MOT_ic");
            g("ribar%I_","ribaRU_%I_");
            g("tribaRU_%I_","tribar%I_");
            g("glycer%I_","glycerin%I_");
            g("lignocer%I_","lignocerin%I_");
            glookbehind("cn", "cer%I_", "ceRU_%I_");
            g("/H_~AH|_%I_","$SUI_$SO_ic");
        }
        if (self.indexOf("%D_") != -1 || self.indexOf("%I_") != -1) {
            // "ium~NL|_" is inserted before %I_ and %D_ so that translele recognises full element
            // names. Example: natr%D_ becomes natrium~NL|_%D_, then $_NA_TO_RI_QU_MU_~NL|_%D_. For
            // non-element stems the suffix is removed again, so chlor%D_ comes back unchanged.
            g("%I_", "ium~NL|_%I_");
            g("%D_", "ium~NL|_%D_");
            // A stem already ending in i would read "iium", so the doubled i is folded back to
            // one.
            g("iium~NL|_%I_", "ium~NL|_%I_");
            translele();
            g("ium~NL|_%I_", "%I_");
            g("ium~NL|_%D_", "%D_");
        }
        if (self.indexOf("%I_") != -1) {
            g("tartr%I_", "tartaric");
            g("azel%I_", "azelaic");
            // Every remaining %I_ is spelled as "ic", after two stems that take a longer form.
            g("%I_","ic");
        }
        // o%O_ absorbs the stem's final o, so a stem ending in o gets "ous" rather than "oous".
        g("o%O_","ous");
        g("%O_", "ous");
        if (self.indexOf("%D_") != -1) {
            g("|_borohydr%D_~","|_hydr%D_~QT|_HO_QU_$SO_~");
            g("borohydr%D_","$_HO_QU_hydr%D_");
            g("borofluor%D_","$_HO_QU_fluor%D_");
            g("silicofluor%D_","$_KE_QI_fluor%D_");
            g("bifluor%D_","$OMO_fluor%D_");
            g("polysulf%D_","$OOI_sulf%D_");
            g("subox%D_","$A_ox%D_");
            g("superox%D_","$TYO_ox%D_");
            // Known stems before %D_ become the ka code strings. Any other %D_ becomes $KA_.
            for (int i = 0; i < ie.length; i++) {
                g(ie[i], ka[i]);
            }
            g("%D_", "$KA_");
        }
        // Placeholders that no reordering consumed, for example in groups copied unchanged, are
        // spelled back as ate, ite and ide.
        g("a!e","ate");
        g("i!e","ite");
        g("i#e","ide");
    }

    /**
     * Converts an English chemical name into its Japanese reading by applying
     * a long sequence of rewrite rules to the working text.
     */
    private String jk(String engl) {
        int len = engl.length();
        // Empty input returns at once. A name that escaping leaves empty returns "" at the check
        // after the wrap loop.
        if (len == 0) return "";

        self = engl;
        // Raw ~ and | are deleted and _ becomes ~LW|_, so afterwards every ~, | and _ in self
        // belongs to a mark, which cvtitalic and cvtjapan depend on. ~LW|_ has no es entry, so
        // underscores produce no output.
        g("~", "");
        g("|", "");
	g("_", "~LW|_");
        // Collapses runs of spaces, so that later space counts match the number of words.
        while (self.indexOf("  ") != -1) {
            g("  ", " ");
        }
	// Wraps the name in the start and end marks and removes spaces next to them.
	self = "~BG|_" + self + "~FN|_";
	while (self.indexOf("~BG|_ ") != -1) {
	    g("~BG|_ ", "~BG|_");
	}
	while (self.indexOf(" ~FN|_") != -1) {
	    g(" ~FN|_", "~FN|_");
	}
	/* 変換テーブルの変換*/
        for (int i = 0; i < 46; i++) {
            // Escape loop: every symbol in sy except the three mark characters becomes its es
            // mark. Example: "2-butene" becomes "~TW|_~HY|_butene".
            if (sy[i] != '~' && sy[i] != '|' && sy[i] != '_') {
                g(Character.toString(sy[i]), es[i]);
	    }
        }

	/* 0x80 を超える文字を ~^ と |_ で囲む */
	dest = "";
	for (int i = 0; i < self.length(); i++) {
	    // Characters above 0x80 are wrapped as ~^c|_, the form cvtitalic uses for kept letters, so
	    // cvtjapan copies them back unchanged.
	    if (self.charAt(i) > 0x80) {
		dest += "~^" + self.charAt(i) + "|_";
	    } else {
		dest += self.charAt(i);
	    }
	}
	self = dest;
	if (self.equals("~BG|_~FN|_")) return "";

	// cvtitalic lowercases the words OCT and NON because they are in noi3. ~UP|_ records that they
	// stood alone in capitals, and a later rule rebuilds them as Latin letters.
	g("_OCT~", "_OCT~UP|_~");
	g("_NON~", "_NON~UP|_~");
	// neo before a hyphen gets ~LO|_. It is rebuilt as Latin letters only before "inosit", and
	// otherwise the mark is just removed.
	g("_neo~HY|_", "_neo~LO|_~HY|_");
	// From here on, words are lowercase text, and kept letters are ~^ or ~` marks.
	cvtitalic();
	g("sulph", "sulf");
	g("protactin", "protoactin");
	glookahead("caes", "aiy", "ces");
	// Whole-name special cases: these exact names are swapped for forms that later rules handle.
	// /A_ becomes the $MU_$SUI_ prefix just below.
	if (self.equals("~BG|_acetic~SP|_anhydride~FN|_")) {
	    self = "~BG|_/A_acetic~SP|_acid~FN|_";
	} else if (self.equals("~BG|_succinic~SP|_anhydride~FN|_")) {
	    self = "~BG|_/A_succinic~SP|_acid~FN|_";
	} else if (self.equals("~BG|_maleic~SP|_anhydride~FN|_")) {
	    self = "~BG|_/A_maleic~SP|_acid~FN|_";
	} else if (self.equals("~BG|_phthalic~SP|_anhydride~FN|_")) {
	    self = "~BG|_/A_phthalic~SP|_acid~FN|_";
	} else if (self.equals("~BG|_cyanogen~FN|_")) {
	    self = "~BG|_dicyan~FN|_";
	}

	/* en/yn/yl/ulo */
	g("/A_", "$MU_$SUI_");
	// Every "en" is protected as e%n, and glookahead releases those followed by a vowel or a mark.
	// Words after a space mark that start with en, yn, yl or ulo are protected again. euphony only
	// matches an ending directly after a mark, so the '%' keeps these occurrences out.
	g("en", "e%n");
	glookahead("e%n", "aeiouy~", "en");
	g("ylide~", "y%lide~");
	g("~SP|_en", "~SP|_e%n");
	g("~SP|_yn", "~SP|_y%n");
	g("~SP|_yl", "~SP|_y%l");
	g("~SP|_ulo", "~SP|_ul%o");
	// Each call handles one ending; "a" is inserted for en, yn and yl, and "o" for ulo.
	euphony("en", "a");
	euphony("yn", "a");
	euphony("yl", "a");
	euphony("ulo", "o");
	// Removes every protection marker. The input's own '%' was escaped to ~PC|_, so it is not
	// affected.
	g("%", "");
	g("aspartica~", "asparagin$SAN_~");
	g("glutamica~", "glutamin$SAN_~");
	// Rebuilds the standalone OCT and NON as capital Latin letters.
	g("_oct~UP|_~", "_~^O|_~^C|_~^T|_~");
	g("_non~UP|_~", "_~^N|_~^O|_~^N|_~");
	g("_neo~LO|_~HY|_inosit", "_~`N|_~`E|_~`O|_~HY|_inosit");
	g("~UP|_", "");
	g("~LO|_", "");
	
	// ~SS|_ has no es entry, so cvtjapan writes nothing for it. The space between these words and
	// a following kept letter therefore disappears.
	if (self.indexOf("~SP|_~") != -1) {
	    g("coenzyme~SP|_~^", "coenzyme~SS|_~^");
	    g("penicillin~SP|_~^", "penicillin~SS|_~^");
	    g("prostaglandin~SP|_~^", "prostaglandin~SS|_~^");
	    g("thromboxane~SP|_~^", "thromboxane~SS|_~^");
	    g("vitamin~SP|_~^", "vitamin~SS|_~^");
	    g("chlorophyll~SP|_~`", "chlorophyll~SS|_~`");
	    g("chlorophyllide~SP|_~`", "chlorophyllide~SS|_~`");
	    g("pheophytin~SP|_~`", "pheophytin~SS|_~`");
	    g("pheofarnesin~SP|_~`", "pheofarnesin~SS|_~`");
	    g("pheophorbide~SP|_~`", "pheophorbide~SS|_~`");
	}
	// A temporary space mark before ~FN|_ lets the single-capital-letter rules below also match a
	// letter at the end of the name; it is removed again afterwards.
	g("~FN|_", "~SP|_~FN|_");
	g("~SP|_~^A|_~SP|_", "~SS|_~^A|_~SP|_");
	g("~SP|_~^B|_~SP|_", "~SS|_~^B|_~SP|_");
	g("~SP|_~^C|_~SP|_", "~SS|_~^C|_~SP|_");
	g("~SP|_~^D|_~SP|_", "~SS|_~^D|_~SP|_");
	g("~SP|_~^E|_~SP|_", "~SS|_~^E|_~SP|_");
	g("~SP|_~^F|_~SP|_", "~SS|_~^F|_~SP|_");
	g("~SP|_~^G|_~SP|_", "~SS|_~^G|_~SP|_");
	g("~SP|_~^H|_~SP|_", "~SS|_~^H|_~SP|_");
	g("~SP|_~^I|_~SP|_", "~SS|_~^I|_~SP|_");
	g("~SP|_~^P|_~SP|_", "~SS|_~^P|_~SP|_");
	g("~SP|_~^V|_~SP|_", "~SS|_~^V|_~SP|_");
	g("~SP|_~^X|_~SP|_", "~SS|_~^X|_~SP|_");
	g("~SP|_~FN|_", "~FN|_");
	g("~SP|_~^I|_~^", "~SS|_~^I|_~^");
	g("~SP|_~^V|_~^", "~SS|_~^V|_~^");
	g("~SP|_~^X|_~^", "~SS|_~^X|_~^");
	// A ~SS|_ that directly follows another mark goes back to a normal space mark.
	g("|_~SS|_", "|_~SP|_");
	

	// With inversion, the biochemical class words become $ codes here. ~BS|_ before some of them
	// is resolved further down.
	if (inv == true) {
	    if (self.indexOf("saccharide~") != -1) {
		g("monosaccharide~", "$MONO_$TOU_~");
		g("polysaccharide~", "$OOI_$TOU_~");
		g("saccharide~", "$TOU_~");
	    }
	    if (self.indexOf("lipid~") != -1) {
		g("glycolipid~", "$TOU_$SHI_$SITSU_~");
		g("phospholipid~", "$_RI_NN_$SHI_$SITSU_~");
		g("lipid~", "$SHI_$SITSU_~");
	    }
	    if (self.indexOf("protein~") != -1) {
		g("chromoprotein~", "$IRO_$SO_TA_NN_PA_KU_$SITSU_~");
		g("glycoprotein~", "$TOU_TA_NN_PA_KU_$SITSU_~");
		g("metalloprotein~", "$KIN_$ZOKU_TA_NN_PA_KU_$SITSU_~");
		g("nucleoprotein~", "$KAKU_TA_NN_PA_KU_$SITSU_~");
		g("phosphoprotein~", "$_RI_NN_TA_NN_PA_KU_$SITSU_~");
		g("protein~", "$_TA_NN_PA_KU_$SITSU_~");
	    }
	    if (self.indexOf("ase~") != -1) {
		g("codehydrogenase~", "~BS|_$HO_$DAT_$SUI_$SO_$KOU_$SO_~");
		g("decarboxylase~", "~BS|_$DAT_$TAN_$SAN_$KOU_$SO_~");
		g("dehydrogenase~", "~BS|_$DAT_$SUI_$SO_$KOU_$SO_~");
		g("duplicase~", "~BS|_$DUPL_$KOU_$SO_~");
		g("hydrolase~", "~BS|_$ADD_$SUI_$DEC_$KOU_$SO_~");
		g("oxidoreductase~", "~BS|_$SAN_$KA_$RED_$KOU_$SO_~");
		g("reductase~", "~BS|_$RED_$KOU_$SO_~");
		g("replicase~", "~BS|_$DUPL_$KOU_$SO_~");
		g("transaminase~", "~BS|_QA_MI_NO_$KI_$TEN_$II_$KOU_$SO_~");
		g("transcriptase~", "~BS|_$TEN_$SYA_$KOU_$SO_~");
		g("transferase~", "~BS|_$TEN_$II_$KOU_$SO_~");	
	    }
	    if (self.indexOf("zyme~") != -1) {
		g("endoenzyme~", "$CYT_$NAI_$KOU_$SO_~");
		g("exoenzyme~", "$CYT_$GAI_$KOU_$SO_~");
		g("metalloenzyme~", "$KIN_$ZOKU_$KOU_$SO_~");
		g("coenzyme~", "~BS|_$HO_$KOU_$SO_~");
		g("isozyme~", "QI_SO_$KOU_$SO_~");
		g("enzyme~", "$KOU_$SO_~");
	    }
	    
	} else {
	    // Without inversion, transferase gets a ~BB|_ mark in front of it, which writes nothing.
	    g("transferase~", "~BB|_transferase~");
	}
	/* monoxide -> monooxide */
	g("|_monoxide~", "|_monooxide~");

	/* phosphonitrile */
	g("|_phosphonitrile~", "|_HO_SU_HO_NI_TO_RI_RU_~");
	/* cyanogen */
	g("|_cyanogen~", "|_SI_QA_NN_~");

	// /L_ breaks these words at fixed points, so that substitutions applied before its removal, in
	// translele and spaninvert included, cannot match across the break.
	g("pelargon", "pelar/L_gon");
	g("hexenon", "hex/L_enon");
	g("spiron", "spi/L_ron");
	g("irone~", "iro/L_ne~");
	g("sulfuryl", "sul/L_furyl");
	if (self.indexOf("uran") != -1) {
	    g("selenuran", "selenu/L_ran");
	    g("telluran", "tellu/L_ran");
	    g("kauran", "kau/L_ran");
	    g("furan", "fu/L_ran");
	    g("curan", "cu/L_ran");
	}
	g("galanthan", "galan/L_than");
	g("antimonyl", "anti/L_monyl");
	g("theobromine", "theobro/L_mine");
	g("_hydrocarbon~", "_$TAN_$KA_$SUI_$SO_~");
	g("ferrosilicon", "ferrosili/L_con");
	if (self.indexOf("tin~") != -1) {
	    g("biotin~", "biot/L_in~");
	    g("carotin~", "carot/L_in~");
	    g("cresotin~", "cresot/L_in~");
	    g("cefalotin~", "cefalot/L_in~");
	    g("indigotin~", "indigot/L_in~");
	    g("narcotin~", "narcot/L_in~");
	    g("nicotin~", "nicot/L_in~");
	    g("parotin~", "parot/L_in~");
	    g("voachalotin~", "voachalot/L_in~");
	}
	// Element names become codes now, before the ic/ous adjectives are examined.
	translele();
	if (self.indexOf("ic~") != -1 || self.indexOf("ous~") != -1) {
	    // ~DA|_ marks an ic or ous word followed by a space or by the end of the name. It is then
	    // dropped before a mark or an "acid" word. The metal rules written with ~DA|_ therefore
	    // apply only to an adjective not followed by acid.
	    g("ic~SP|_", "ic~DA|_~SP|_");
	    g("ous~SP|_", "ous~DA|_~SP|_");
	    g("ic~FN|_", "ic~DA|_~FN|_");
	    g("ous~FN|_", "ous~DA|_~FN|_");
	    g("~DA|_~SP|_~", "~SP|_~");
	    g("~DA|_~SP|_acid", "~SP|_acid");
	    g("antimonous~DA|_~", "$DAI_$1_QA_NN_TI_MO_NN_~");
	    g("antimonic~DA|_~", "$DAI_$2_QA_NN_TI_MO_NN_~");
	    g("argentous~", "$DAI_$1_$GIN_~");
	    g("argentic~", "$DAI_$2_$GIN_~");
	    g("_aurous~", "_$DAI_$1_$KIN_~");
	    g("_auric~DA|_~", "_$DAI_$2_$KIN_~");
	    g("chromous~", "$DAI_$1_KU_RO_MU_~");
	    g("chromic~DA|_~", "$DAI_$2_KU_RO_MU_~");
	    g("cobaltous~", "$DAI_$1_KO_BA_RU_TO_~");
	    g("cobaltic~", "$DAI_$2_KO_BA_RU_TO_~");
	    g("cuprous~", "$DAI_$1_$DOU_~");
	    g("cupric~", "$DAI_$2_$DOU_~");
	    g("ferrous~", "$DAI_$1_$TETU_~");
	    g("ferric~", "$DAI_$2_$TETU_~");
	    g("manganous~", "$DAI_$1_MA_NN_GA_NN_~");
	    g("manganic~DA|_~", "$DAI_$2_MA_NN_GA_NN_~");
	    g("mercurous~", "$DAI_$1_$SUI_$GIN_~");
	    g("mercuric~", "$DAI_$2_$SUI_$GIN_~");
	    g("nickelous~", "$DAI_$1_NI_TT_KE_RU_~");
	    g("nickelic~", "$DAI_$2_NI_TT_KE_RU_~");
	    g("palladous~", "$DAI_$1_PA_RA_ZI_QU_MU_~");
	    g("palladic~", "$DAI_$2_PA_RA_ZI_QU_MU_~");
	    g("platinous~", "$DAI_$1_$SIRO_$KIN_~");
	    g("platinic~DA|_~", "$DAI_$2_$SIRO_$KIN_~");
	    g("plumbous~DA|_~", "$DAI_$1_$NAM_~");
	    g("plumbic~DA|_~", "$DAI_$2_$NAM_~");
	    g("stannous~DA|_~", "$DAI_$1_SU_ZU_~");
	    g("stannic~DA|_~", "$DAI_$2_SU_ZU_~");
	    g("thallous~", "$DAI_$1_TA_RI_QU_MU_~");
	    g("thallic~", "$DAI_$2_TA_RI_QU_MU_~");
	    // Removes the remaining adjective marks.
	    g("~DA|_", "");
	}

	/* ガロイルを一時的に避難 */
	if (self.indexOf("gallate~") != -1) {
	    // gallate is shielded with ~GL|_ while spaninvert runs, where ~GL|_gall%I_ becomes
	    // $MOT_ic. A gallate directly before an opening bracket is exempt.
	    g("|_gallate~", "|_~GL|_gallate~");
	    g("|_~GL|_gallate~OP|_", "|_gallate~OP|_");
	    g("pyrogallate~", "pyro~GL|_gallate~");
	    g("subgallate~", "sub~GL|_gallate~");
	}

	// Reordering runs only after translele, so the invert classification can rely on element
	// codes.
	if (inv == true) {
	    spaninvert();
	}
	// Removes the /L_ breaks; every substitution that needed them has run.
	g("/L_", "");

	g("~GL|_", "");

	// A whole-word /H_~AH|_ or /M_~AH|_ becomes a code. Otherwise /H_ and /M_ are spelled back as
	// hydrogen and muonium, and ~AH|_ becomes a silent ~NL|_, or vanishes before ate.
	g("/H_~AH|_~", "$SUI_$SO_~");
	g("/M_~AH|_~", "$_MI_XU_QO_NI_QU_MU_~");
	g("/H_", "hydrogen");
	g("/M_", "muonium");
	g("~AH|_ate", "ate");
	g("~AH|_", "~NL|_");
	g("~HN|_", "");
	g("ammonium~", "$_QA_NN_MO_NI_QU_MU_~");
	if (self.indexOf("ic~") != -1) {
	    g("hydrohalic~", "$_HA_RO_GE_NN_$KA_$SUI_$SO_ic~");
	    g("hydrohalogenic~", "$_HA_RO_GE_NN_$KA_$SUI_$SO_ic~");
	    g("hydrochloric~", "$EN_ic~");
	    g("hydrobromic~", "$SYU_$KA_$SUI_$SO_ic~");
	    g("hydriodic~", "$_YO_QU_$KA_$SUI_$SO_ic~");
	    g("hydroiodic~", "$_YO_QU_$KA_$SUI_$SO_ic~");
	    g("hydrofluoric~", "$_HU_TT_$KA_$SUI_$SO_ic~");
	    g("hydroisocyanic~", "$_QI_SO_SI_QA_NN_$KA_$SUI_$SO_ic~");
	    g("hydrocyanic~", "$_SI_QA_NN_$KA_$SUI_$SO_ic~");
	    g("hydrazoic~", "$_QA_ZI_$KA_$SUI_$SO_ic~");
	    g("hydrosulfuric~", "$RYU_$KA_$SUI_$SO_ic~");
	    g("hydroselenic~", "$_SE_RE_NN_$KA_$SUI_$SO_ic~");
	    g("hydrotelluric~", "$_TE_RU_RU_$KA_$SUI_$SO_ic~");
	    g("mucobromic~", "mucoBU_romic~");
	    g("mucochloric~", "mucoKU_loric~");
	    // halic is replaced only after a vowel, y, l, m, n, r or a mark end.
	    glookbehind("aiueoylmnr_", "halic~", "$_HA_RO_GE_NN_ic~");
	    g("halogenic~", "$_HA_RO_GE_NN_ic~");
	    g("astatic~", "$_QA_SU_TA_TI_NN_ic~");
	    g("fluoric~", "$_HU_TT_$SO_ic~");
	    g("chloric~", "$EN_$SO_ic~");
	    g("bromic~", "$SYU_$SO_ic~");
	    g("iodic~", "$_YO_QU_$SO_ic~");
	    // /B_ marks acid codes that take $OMO_ when "bi" precedes them. The bi/B_ rule below
	    // applies that, and then every /B_ is removed.
	    g("sulfuric~", "/B_$RYU_ic~");
	    g("selenic~", "/B_$_SE_RE_NN_ic~");
	    g("telluric~", "$_TE_RU_RU_ic~");
	    g("nitric~", "$SYO_ic~");
	    g("phosphoric~", "$_RI_NN_ic~");
	    g("fulminic~", "$RAI_ic~");
	    g("carbonic~", "/B_$TAN_ic~");
	    g("borosilicic~", "$_HO_QU_KE_QI_ic~");
	    g("silicic~", "$_KE_QI_ic~");
	    g("boric~", "$_HO_QU_ic~");
	    g("chromic~", "/B_$_KU_RO_MU_ic~");
	    g("manganic~", "$_MA_NN_GA_NN_ic~");
	    g("antimonic~", "$_QA_NN_TI_MO_NN_ic~");
	    g("stibic~", "$_QA_NN_TI_MO_NN_ic~");
	    g("stannic~", "$_SU_ZU_ic~");
	    g("plumbic~", "$NAM_ic~");
	    g("titanic~", "$_TI_TA_NN_ic~");
	    g("vanadic~", "$_BA_NA_ZI_NN_ic~");
	    g("niobic~", "$_NI_QO_BU_ic~");
	    g("molybdic~", "$_MO_RI_BU_DE_NN_ic~");
	    g("technetic~", "$_TE_KU_NE_TI_QU_MU_ic~");
	    g("tantalic~", "$_TA_NN_TA_RU_ic~");
	    g("tungstic~", "$_TA_NN_GU_SU_TE_NN_ic~");
	    g("wolframic~", "$_TA_NN_GU_SU_TE_NN_ic~");
	    g("rhenic~", "$_RE_NI_QU_MU_ic~");
	    g("osmic~", "$_QO_SU_MI_QU_MU_ic~");
	    g("platinic~", "$SIRO_$KIN_ic~");
	    g("hexen", "hex/L_en");
	    g("xenoic~", "$_KI_SE_NO_NN_ic~");
	    g("xenonic~", "$_KI_SE_NO_NN_ic~");
	    g("/L_", "");
	    g("basic~", "$EN_$KI_ic~");
	}
	if (self.indexOf("ous~") != -1) {
	    g("fluorous~", "$A_HU_TT_$SO_ic~");
	    g("chlorous~", "$A_$EN_$SO_ic~");
	    g("bromous~", "$A_$SYU_$SO_ic~");
	    g("iodous~", "$A_YO_QU_$SO_ic~");
	    g("halous~", "$A_halogenic~");
	    g("halogenous~", "$A_halogenic~");
	    g("sulfurous~", "/B_$A_$RYU_ic~");
	    g("selenious~", "/B_$A_selenic~");
	    g("|_tellurous~", "|_$A_telluric~");
	    g("dithionous~", "$A_dithionic~");
	    substnum("?decathionous~", "$A_?decathionic~", 2, 9);
	    substnum("?thionous~", "$A_?thionic~", 3, 11);
	    g("nitrous~", "$A_$SYO_ic~");
	    g("phosphorous~", "$A_RI_NN_ic~");
	    g("arsenous~", "$A_HI_ic~");
	    g("arsenious~", "$A_HI_ic~");
	    g("antimonous~", "$A_QA_NN_TI_MO_NN_ic~");
	    g("stannous~", "$A_SU_ZU_ic~");
	    g("plumbous~", "$A_NA_MA_RI_ic~");
	    // The remaining ous words go through ousacid once the explicit ous list has been applied.
	    ousacid();
	}
	if (self.indexOf("ic~") != -1) {
	    g("kojic~", "$_koujiic~");
	    g("shikimic~", "$_sikimiic~");
	    
	    g("chrysanthemic~", "$KIKU_ic~");
	    g("chrysanthemumic~", "$KIKU_ic~");
	    g("squaric~", "$4_$KADO_ic~");
	    g("quadratic~", "$4_$KADO_ic~");
	    g("thujic~", "thuyaic~");
	    g("atrolactic~", "atrolactinic~");
	    g("citramalic~", "citraMA_lic~");
	    g("itamalic~", "itaMA_lic~");
	    g("oxalacetic~", "oxalo$SAKU_ic~");
	    g("acetic~", "$SAKU_ic~");
	    g("butyric~", "$RAKU_ic~");
	    g("valeric~", "$VL_ic~");
	    g("benzoic~", "$BZ_ic~");
	    g("gallic~", "$MOT_ic~");
	    g("carbolic~", "$SEKI_$TAN_ic~");
	    g("cinnamic~", "$_KE_QI_$HI_ic~");
	    g("camphoric~", "$_SI_XO_QU_NO_QU_ic~");
	    g("lactic~", "$NYU_ic~");
	    g("tartaric~", "/B_$SAKE_$SEKI_ic~");
	    g("formic~", "$_GI_ic~");
	    g("mesoxalic~", "meso$_SI_XU_QU_ic~");
	    g("binoxalic~", "$OMO_SI_XU_QU_ic~");
	    g("oxalic~", "$_SI_XU_QU_ic~");
	    g("succinic~", "/B_$_KO_HA_KU_ic~");
	    glookbehind("aeioyl_", "malic~", "/B_$_RI_NN_GO_ic~");
	    g("citric~", "$_KU_QE_NN_ic~");
	    g("folic~", "$YOU_ic~");
	    g("nucleic~", "$KAKU_ic~");
	    g("mucic~", "$NENEK_ic~");
	    g("saccharic~", "$TOU_ic~");
	    g("clupanodonic~", "$_QI_WA_SI_ic~");
	    g("_resinic~", "_$TREE_$SHI_ic~");
	}
	g("biphthalic~", "$OMO_phthalic~");
	g("bi/B_", "$OMO_");
	g("/B_", "");
	
	// Hydrohalide salt words become codes only with inversion.
	if (inv == true && self.indexOf("ide~") != -1) {
	    g("hydrofluoride~", "$_HU_TT_$KA_$SUI_$SO_$SAN_$EN_~");
	    g("hydrochloride~", "$EN_$SAN_$EN_~");
	    g("hydrobromide~", "$SYU_$KA_$SUI_$SO_$SAN_$EN_~");
	    g("hydriodide~", "$_YO_QU_$KA_$SUI_$SO_$SAN_$EN_~");
	    g("hydroiodide~", "$_YO_QU_$KA_$SUI_$SO_$SAN_$EN_~");
	    g("hydrohalide~", "$_HA_RO_GE_NN_$KA_$SUI_$SO_$SAN_$EN_~");
	    g("hydrohalogenide~", "$_HA_RO_GE_NN_$KA_$SUI_$SO_$SAN_$EN_~");
	}
	/* ------------------------
	 * 重水素
	 */
	g("deuter", "ZI_XU_QU_TE_r");

	g("muon", "MI_XU_on");
	g("prometh", "PU_RO_ME_th");
	glookahead("europ", "ay", "YU_QU_rop");
	glookahead("europi", "do", "YU_QU_ropi");
	g("yttri", "QI_TT_TO_RI_");
	g("berkel", "BA_HH_KU_l");
	g("einstein", "QA_QI_NN_stain");
	g("nobel", "NO_HH_BE_l");
	g("lawrenc", "RO_HH_RE_NN_c");
	g("rutherford", "RA_ZA_HO_HH_d");
	g("dubn", "DO_BU_n");
	g("seaborg", "SI_HH_BO_HH_g");
	g("meitner", "MA_QI_TO_NE_r");
	g("tungst", "TA_NN_GU_st");
	g("perruthen", "PE_RU_RU_TE_n");
	g("perrhod", "PE_RU_RO_d");
	g("perrhen", "PE_RU_RE_n");
	g("perhal", "PE_RU_HA_l");

	if (self.indexOf("cur") != -1) {
	    g("curan", "KU_ran");
	    g("mercurochrom", "MA_HH_KI_XU_RO_chrom");
	    g("mercur", "ME_RU_KU_r");
	    g("tubocurar", "tubokurar");
	    glookahead("cur", "ay", "KI_XU_r");
	    glookahead("curi", "do", "KI_XU_ri");
	}
    
	/* コンジュゲイト */
	g("conjugate", "$CONJ_");
	g("$CONJ_~SP|_acid", "$CONJ_$SAN_");
	g("_inner~", "_$MOL_$NAI_~");
	g("protonated", "proton$KA_");
	/* 無水 */
	g("anhydride", "$MU_$SUI_$BUTU_");
	/* 炭水化物 */
	g("carbohydrate", "$TAN_$SUI_$KA_$BUTU_");
	/* 水和物 */
	g("hydrate", "$SUI_$WA_$BUTU_");
	/* アンモニア付加物 */
	g("ammoniate", "$_QA_NN_MO_NI_QA_$WA_$BUTU_");

	// ~BS|_ goes before generic class words such as atom, salt, group and base, and is resolved
	// after the class-word list.
	g("atom~", "~BS|_$ATOM_~");
	// acid after a vowel or y becomes $SAN_ directly.
	glookbehind("aiueoy", "acid~", "$SAN_~");
	g("_salt~", "_~BS|_$EN_~");
	g("_group~", "_~BS|_$KI_~");
	g("_base~", "_~BS|_$EN_$KI_~");
	g("_residue~", "_~BS|_$ZAN_$KI_~");
	g("_ring~", "_~BS|_$KAN_~");
	g("_nucleus~", "_~BS|_$KAKU_~");
	g("_compound~", "_~BS|_$KA_$GOU_$BUTU_~");
	g("_species~", "_~BS|_$SHU_~");
	g("_sugar~", "_~BS|_$TOU_~");
	g("_glass~", "_~BS|_GA_RA_SU_~");

	g("_alum~", "_~BS|_MI_XO_QU_BA_NN_~");
	g("_amalgam~", "_~BS|_QA_MA_RU_GA_MU_~");
	g("_metal~", "_~BS|_$KIN_$ZOKU_~");
	g("_bile~", "_~BS|_$BILE_~");
	g("_resin~", "_~BS|_$TREE_$SHI_~");
	g("_cyclorubber~", "_~BS|_$KAN_$KA_GO_MU_~");
	g("_rubber~", "_~BS|_GO_MU_~");
	g("_water~", "_~BS|_$SUI_~");

	// ~BS|_ is also placed before every alcohol word that starts after a mark.
	g("_alcohol", "_~BS|_alcohol");

	g("_glycol~", "_~BS|_glycol~");
	if (self.indexOf("radical~") != -1) {
	    g("_radical~", "_~BS|_radical~");
	    g("_biradical~", "_~BS|_biradical~");
	    g("_diradical~", "_~BS|_diradical~");
	    substnum("_?radical~", "_~BS|_?radical~", 3, 11);
	}

	if (self.indexOf("ion~") != -1) {
	    g("_zwitterion~", "_~BS|_$SOU_$SEI_ion~");
	    g("_cation~", "_~BS|_cation~");
	    g("_anion~", "_~BS|_anion~");
	    g("_dication~", "_~BS|_dication~");
	    g("_dianion~", "_~BS|_dianion~");
	    substnum("_?cation~", "_~BS|_?cation~", 3, 11);
	    substnum("_?anion~", "_~BS|_?anion~", 3, 11);
	    g("_ion~", "_~BS|_ion~");
	}

	/* donor, acceptor など -or で終わるもの */
	if (self.indexOf("or~") != -1) {
	    if (inv == true) {
		g("_donor~", "_~BS|_$DON_$BODY_~");
		g("_acceptor~", "_~BS|_$ACC_$BODY_~");
		g("_receptor~", "_~BS|_$ACC_$BODY_~");
		g("_factor~", "_~BS|_$FAC_~");
		g("_cofactor~", "_~BS|_$HO_$FAC_~");
	    } else {
		g("_donor~", "_~BS|_donah~");
		g("_acceptor~", "_~BS|_akceptah~");
		g("_receptor~", "_~BS|_receptah~");
		g("_factor~", "_~BS|_factah~");
		g("_cofactor~", "_~BS|_cofactah~");
	    }
	}

	g("_deficient~", "_~BS|_$HUSOK_~");
	g("_excess~", "_~BS|_$KAJO_~");
	g("_active~SP|_~", "_$KAT_$SEI_~SP|_~");
	// After a comma and a space, ~BS|_ is dropped and the space is kept. After any other space,
	// the space and ~BS|_ become one silent ~BB|_. Anywhere else ~BS|_ is removed.
	g("~CM|_~SP|_~BS|_", "~CM|_~SP|_");
	g("~SP|_~BS|_", "~BB|_");
	g("~BS|_", "");

	if (self.indexOf("al~") != -1) {
	    // ~PS|_ tags descriptive adjectives. A ~PS|_ followed by a space becomes a silent ~BB|_,
	    // so the space after them is dropped.
	    g("_achiral~", "_QA_KI_RA_RU_~PS|_~");
	    g("_chiral~", "_KI_RA_RU_~PS|_~");
	    g("_normal~", "_NO_RU_MA_RU_~PS|_~");
	}

	if (self.indexOf("ary~") != -1) {
	    g("_primary~", "_$DAI_$1_$KYU_~PS|_~");
	    g("_secondary~", "_$DAI_$2_$KYU_~PS|_~");
	    g("_tertiary~", "_$DAI_$3_$KYU_~PS|_~");
	    g("_quaternary~", "_$DAI_$4_$KYU_~PS|_~");

	}
	if (self.indexOf("cyclic") != -1) {
	    g("_cyclic~", "_$KAN_$JOU_~PS|_~");
	    g("acyclic", "$NON_$KAN_$SIKI_~PS|_");
	    g("alicyclic", "$SHI_$KAN_$SIKI_~PS|_");
	    g("monocyclic", "$MONO_$KAN_$SIKI_~PS|_");
	    g("bicyclic", "$2_$KAN_$SIKI_~PS|_");
	    g("polycyclic", "$OOI_$KAN_$SIKI_~PS|_");
	    g("cyclic~", "$KAN_$SIKI_~PS|_~");
	}
	g("_racemic~", "_RA_SE_MI_~PS|_~");

	g("antiaromatic", "$ANTI_$AR_$ZK_~PS|_");
	g("aromatic", "$AR_$ZK_~PS|_");
	g("aliphatic", "$SHI_$BOU_$ZK_~PS|_");
	g("inorganic", "$MU_$KIY_~PS|_");
	g("organic", "$YUU_$KIY_~PS|_");
	g("organometallic", "$YUU_$KIY_$KIN_$ZOKU_~PS|_");
	g("~PS|_~SP|_", "~BB|_");
	g("~PS|_", "");

	g("_fatty~SP|_", "_$SHI_$BOU_");
	g("_fatty~HY|_", "_$SHI_$BOU_");
	g("_fatty~", "_$SHI_$BOU_~");

	g("_graphite~", "_$KURO_$NAM_~");
	g("_diamond~", "_DA_QI_YA_MO_NN_DO_~");
	g("_starch~", "_$_DE_NN_PU_NN_~");
	g("_tar~", "_TA_HH_RU_~");

	if (self.indexOf("ur") != -1) {
	    g("urea~", "$NYO_$SO_~");
	    g("oxaluric~", "QO_xaluRU_ic~");
	    g("maleur", "MA_RE_QU_r");
	    g("lauric~", "laurinic~");
	    glookbehind("eioy_", "auric~", "$KIN_ic~");
	    g("hippuric~", "$UMA_$NYO_ic~");
	    g("yluric~", "yl$NYO_ic~");
	    glookbehind("eioy_", "uric~", "$NYO_ic~");
	    g("glycoluril", "glycol~NL|_uril");
	}

	// Numeral prefixes next to codes added since translele are converted.
	if (self.indexOf('$') != -1) {
	    translnum();
	}

	g("monoxide", "monooxide");

	// These word parts are tagged with '@' and an uppercase first letter, so the numeral-stem
	// rules can add a final "a" in front of them; "@A" and "@O" then become lowercase again.
	// Example: "tetramin" becomes "tetr@Amin", then "tetra@Amin", then "tetraamin".
	g("amid", "@Amid");
	g("amin", "@Amin");
	g("ol~", "@Ol~");
	g("one~", "@One~");
	g("oxid", "@Oxid");
	if (self.indexOf('@') != -1) {
	    g("acetohex@Amid", "acetohexamyd");
	    glookbehind("abcdefghijklmnopqrstuvwxyz", "non@Amid", "nonamid");

	    g("tetr@", "tetra@");
	    g("pent@", "penta@");
	    g("hex@", "hexa@");
	    g("hept@", "hepta@");
	    g("oct@", "octa@");
	    g("non@", "nona@");
	    g("dec@", "deca@");
	    g("icos@", "icosa@");
	    g("acos@", "acosa@");
	    g("docos@", "docosa@");
	    g("triacont@", "triaconta@");
	    substnum("?cont@", "?conta@", 4, 9);
	    g("hect@", "hecta@");
	    substnum("ylene?@Amin", "ylene?min", 4, 12);

	    g("@A", "a");
	    g("@O", "o");
	}

	// ~FR|_ inserts a break in front of common stems. A ter, nor, bis, tris or kis just before
	// such a break then counts as word-final for the rules further down, and all ~FR|_ are removed
	// after them.
	g("oct", "~FR|_oct");
	if (self.indexOf("iso") != -1) {
	    g("trisox", "tris~FR|_ox");
	    g("bisox", "bis~FR|_ox");
	    g("kisox", "kis~FR|_ox");
	    g("trisoval", "tris~FR|_oval");
	    g("bisoval", "bis~FR|_oval");
	    g("kisoval", "kis~FR|_oval");
	    g("iso", "~FR|_iso");
	}
	g("epi", "~FR|_epi");
	g("epox", "~FR|_epox");
	g("ind", "~FR|_ind");
	g("iod", "~FR|_iod");
	g("imino", "~FR|_imino");
	g("imidazo", "~FR|_imidazo");
	g("ovalen", "~FR|_ovalen");
	g("oxanthren", "~FR|_oxanthren");
	g("xanth", "~FR|_xanth");
	g("oxyacanth", "~FR|_QO_xiacanth");
	g("oxy", "o~FR|_xy");
	g("ox", "~FR|_ox");
	g("undec", "~FR|_undec");
	g("zinc", "~FR|_zinc");
	g("zircon", "~FR|_zircon");
	g("az", "~FR|_az");
	g("antimon", "~FR|_antimon");
	g("adamant", "~FR|_adamant");
	g("annul", "~FR|_annul");
	g("benzalk", "benzal~FR|_k");
	g("alk", "~FR|_alk");
	if (self.indexOf("ac") != -1) {
	    g("acenaphth", "~FR|_acenaphth");
	    g("acephen", "~FR|_acephen");
	    g("aceanth", "~FR|_aceanth");
	    g("aconit", "~FR|_aconit");
	    g("acrid", "~FR|_acrid");
	    g("acr~FR|_ind", "~FR|_acrind");
	}
	if (self.indexOf("ar") != -1) {
	    g("ars", "~FR|_ars");
	    g("aryl", "~FR|_aryl");
	    g("aryn", "~FR|_aryn");
	    g("aren", "~FR|_aren");
	    g("aroyl", "~FR|_aroyl");
	    g("aristol", "~FR|_aristol");
	}
	if (self.indexOf("eth") != -1) {
	    g("ethan", "~FR|_ethan");
	    g("ethen", "~FR|_ethen");
	    g("ethyn", "~FR|_ethyn");
	    g("ethyl", "~FR|_ethyl");
	}
	g("androst", "~FR|_androst");
	g("anth", "~FR|_anth");
	g("emet", "~FR|_emet");
	g("ergo", "~FR|_ergo");
	g("estr", "~FR|_estr");
	if (self.indexOf("rh") != -1) {
	    g("rhamn", "~FR|_rhamn");
	    g("rhapont", "~FR|_rhapont");
	    g("rhea", "~FR|_rhea");
	    g("rhein", "~FR|_rhein");
	    g("rhizo", "~FR|_rhizo");
	    g("rhyncho", "~FR|_rhyncho");
	    glookahead("rhen", "aiueoy", "~FR|_rhen");
	    g("~FR|_rhenicos", "rhenicos");
	    g("~FR|_rheneicos", "rheneicos");
	    glookahead("rhod", "aiueoy", "~FR|_rhod");
	}

	g("quinque", "~NL|_quinKU_");
	g("abiet", "~FR|_abiet");
	g("ajmal", "~FR|_ajmal");
	g("akuamm", "~FR|_akuamm");
	g("alsto", "~FR|_alsto");
	g("ambros", "~FR|_ambros");
	g("aspido", "~FR|_aspido");
	g("atid", "~FR|_atid");
	g("atis", "~FR|_atis");
	g("eburnam", "~FR|_eburnam");
	g("eremophil", "~FR|_eremophil");
	g("eudesm", "~FR|_eudesm");
	g("erythr", "~FR|_erythr");
	g("iboga", "~FR|_iboga");
	g("ophiobol", "~NL|_QO_phiobol");
	g("formosan", "fo~FR|_rmosan");
	g("ormosan", "~NL|_QO_rmosan");
	g("olean", "~NL|_QO_lean");
	g("urs", "~FR|_urs");
	g("yohimb", "~FR|_yohimb");
	g("guanabenz~", "guanabenzu~");
	g("benz~", "benzo~");
        g("naphth~", "naphtho~");
	g("peryl~", "perylo~");
	g("perylo", "perilo");
	if (self.indexOf("cyclo") != -1) {
	    g("cyclo~FR|_oct", "cyclooct");
	    g("cycloprop~", "cyclopropa~");
	    g("cyclobut~", "cyclobuta~");
	    g("cyclopent~", "cyclopenta~");
	    g("cyclohex~", "cyclohexa~");
	    g("cyclohept~", "cyclohepta~");
	    g("cyclooct~", "cycloocta~");
	    g("cyclonon~", "cyclonona~");
	    g("cyclodec~", "cyclodeca~");
	    g("cyclo~FR|_alk~", "cycloalka~");
	    g("cyclo~FR|_undec~", "cycloundeca~");
	    substnum("cyclo?dec~", "cyclo?deca~", 2, 9);
	}
	if (self.indexOf("cos~") != -1) {
	    g("acos~", "acosa~");
	    g("docos~", "docosa~");
	    g("tricos~", "tricosa~");
	    g("icos~", "icosa~");
	}
	g("acont~", "aconta~");
	g("hect~", "hecta~");

	g("apo", "~FR|_apo");
	g("iss", "is~FR|_s");
	glookahead("isc", "eiy", "is~FR|_c");
	glookahead("ish", "aiueoy", "is~FR|_h");
	// An r before h or r also gets a break, so a ter followed by it counts as word-final. terra
	// and terryl are restored just below.
	glookahead("r", "hr", "r~FR|_");
	g("sester", "SE_SU_TA_");

	g("heter~FR|_", "heter");
	g("ter~FR|_ra", "terra");
	g("ter~FR|_ryl", "terryl");
	// Example: "bisox" becomes "bis~FR|_ox", then "~NL|_BI_SU_~FR|_ox", because "bis~" matches the
	// start of the break mark.
	g("ter~", "~NL|_TE_RU_~");
	g("nor~", "~NL|_NO_RU_~");
	g("bis~", "~NL|_BI_SU_~");
	g("tris~", "~NL|_TO_RI_SU_~");
	g("kis~", "~NL|_KI_SU_~");
	g("~FR|_", "");
	    
	glookbehind("nl", "esterase~", "~NL|_esterase~");
	glookahead("trans", "aeio", "TO_RA_NN_SU_");
	g("_terpolymer", "_tahpolymer");
	g("tautomer", "tohtomer");
	g("plasma~", "plazma~");
	if (self.indexOf("gen") != -1) {
	    g("collagen", "collahgen");
	    g("cyanogen~", "cian~");
	    g("glycogen", "glycohgen");
	    g("fibrinogen", "fibrinohgen");
	    g("mitogen", "mitohgen");
	    g("phosphagen~", "phosphahgen~");
	    g("plasmalogen", "plazmalohgen");
	    g("plasminogen", "plasminohgen");
	    g("resinogen", "rezinohgen");
	    g("zymogen", "zymohgen");
	}
	    
	if (self.indexOf("ar") != -1) {
	    g("stearyl", "steQA_ryl");
	    g("calixaren", "calikksu~AR|_aren");
	    g("resorcin", "resorcin~AR|_");
	    g("yl", "yl~AR|_");
	    g("het", "het~AR|_");
	    g("het~AR|_er", "heter~AR|_");
	    glookbehind("aeioy_", "aren", "a/R_ren");
	    glookbehind("aeioy_", "aryl", "a/R_ryl");
	    glookbehind("aeioy_", "aryn", "arayn");
	    // The ~AR|_ marks are removed once the three lookbehinds have run. The /R_ they leave
	    // behind is resolved near the end of jk.
	    g("~AR|_", "");
	}

	if (self.indexOf("chlor") != -1) {
	    g("chlorhex", "chloruhex");
	    g("chloramphenicol", "chloramuphenicol");
	    g("chloromycetin", "chloromaicetin");
	}
	if (self.indexOf("dur") != -1) {
	    g("osiduron", "osidowuron");
	    g("dural", "ZI_XU_ral");
	    g("duren", "ZI_XU_ren");
	    g("durid", "ZI_XU_rid");
	    g("durohydro", "ZI_XU_rohydro");
	    g("duroqui", "ZI_XU_roqui");
	    g("durol", "ZI_XU_rol");
	    g("duryl", "ZI_XU_ril");
	}
	if (self.indexOf("glycyr") != -1) {
	    g("glycyrrhizic~", "glycyrrhizinic~");
	    g("glycyrrhetic~", "glycyrrhetinic~");
	    g("glycyrrhizin", "glytyrurhitin");
	    g("glycyrrh", "glytirurh");
	}
	if (self.indexOf("hydr") != -1) {
	    g("hydrangel", "hydroangel");
	    g("hydracryl", "hydroacril");
	    g("hydratrop", "hydroatrop");
	    g("hydrind", "hydroind");
	    g("hydriod", "hydroiod");
	    g("hydroxylami", "hydroxilami");
	    g("xanthydr", "xantohydr");
	}
	if (self.indexOf("iso") != -1) {
	    g("sulfisoxazol", "sulfuisokisazol");
	    g("isoxazo", "isooxazo");
	    g("erisocalci", "eruisocalci");
	    g("cortiso", "cortizo");
	    g("predniso", "prednizo");
	}
	if (self.indexOf("met") != -1) {
	    g("methemo", "metohemo");
	    g("methaqualon", "metakalon");
	    g("metason", "metazon");
	    g("methason", "metazon");
	    g("methacryl", "metacril");
	}
	if (self.indexOf("orphin") != -1) {
	    g("dynorphin", "dainorphin");
	    g("morphine~", "moruhiNE_~");
	    g("morphin", "moruhin");
	}
	if (self.indexOf("oxy") != -1) {
	    g("carboxylic~", "~NL|_karbonic~");
	    g("glyoxyl", "~NL|_glyoxil");
	    g("cycloxygen", "cyclooxygen");
	    g("lipoxygen", "lipooxygen");
	    g("desoxy", "desuoxy");
	}
	if (self.indexOf("per") != -1) {
	    g("perox", "~NL|_per~NL|_ox");
	    g("tolperison", "tolperizon");
	    g("ypperite~", "iperite~");
	}
	if (self.indexOf("quin") != -1) {
	    g("camphorquinon", "camforquinon");
	    g("quinine~", "KI_NI_HH_NE_~");
	    g("quinic~", "quinaic~");
	    g("quinaldic~", "quinaldinic~");
	}
	if (self.indexOf("res") != -1) {
	    g("resorcin~", "rezorcin~");
	    g("resorcyl", "resorcil");
	    g("_resin", "_rezin");
	    g("_resol~", "_rezol~");
	    g("_resite~", "_rezite~");
	}
	if (self.indexOf("ros") != -1) {
	    g("_rosin~", "_rozin~");
	    g("rosanilin", "rohzanilin");
	}
	if (self.indexOf("strychn") != -1) {
	    g("strychnine~", "strykiniHH_NE_~");
	    g("strychnic~", "strykininic~");
	    g("strychn", "strykin");
	}
	if (self.indexOf("thre") != -1) {
	    g("threuron", "threwuron");
	    g("threul", "threwul");
	    g("indanthren", "indansren");
	}
	if (self.indexOf("ubi") != -1) {
	    g("ubichrom", "YU_bichrom");
	    g("ubidecar", "YU_bidecar");
	    g("ubihydro", "YU_bihydro");
	    g("ubiqui", "YU_biqui");
	}
	if (self.indexOf("xyl") != -1) {
	    g("hexyl", "hekisyl");
	    g("_xylic~", "_xililic~");
	    g("xyl", "xil");
	}
	if (self.indexOf("zym") != -1) {
	    g("lysozyme~", "lyzotihm~");
	    g("enzyme~", "QE_nzaim~");
	    g("isozyme~", "QA_isozaim~");
	    g("zym", "tim");
	}

	g("bromfenac", "bromufenac");
	g("_captan~", "_KI_XA_ptan~");
	g("carbetho", "carboetho");
	g("carbanion~", "carboanion~");
	g("cefo", "ceHU_LO_");
	g("chelat", "chileht");
	g("dewar~SP|_benz", "DE_XU_wahbenz");
	g("dewarbenz", "DE_XU_wahbenz");
	glookbehind("aioy_", "ether", "QE_HH_ther");
	g("fried", "frihd");
	g("gyrase~", "jairehsu~");
	g("kaempf", "kempf");
	g("litmus~", "litmas~");
	g("magenta~", "mazenta~");
	g("mecloqualon", "meclokalon");
	g("mineralocorticoid", "mineralcorticoid");
	g("naphtha~", "nafsa~");
	g("prism", "prizm");
	g("twist", "tuist");

	g("allophane~", "allofen~");
	g("aspartame~", "aspartehm~");
	g("carrageen", "caragihn");
	g("crown", "kraun");
	g("cellophane~", "cellohan~");
	glookahead("cub", "aey~", "KI_XU_b");
	g("_dopa~", "_dohpa~");
	g("duct", "dact");
	g("eucalypt", "YU_HH_calypt");
	g("fuller", "~NL|_fulahr");
	g("gibberellic~", "jiberellinic~");
	g("gibb", "jib");
	g("ginkgo", "ginko");
	g("multi", "malti");
	g("nitren", "naitren");

	g("pyrethroid", "pyresuroid");
	g("silicone~", "silicohn~");
	g("_soda~", "_sohda~");
	g("thalidomid", "salidomaid");

	if (self.indexOf("in") != -1) {
	    g("ovalbumin", "ovoalbumin");
	    g("albumin", "QA_lbumin");
	    g("angiotensin", "anziotensin");
	    g("blasticidin", "blastosaidin");
	    g("calmodulin", "calmojulin");
	    g("casein", "kazein");
	    g("colchicin", "kolhitin");
	    g("cyclin", "saiklin");
	    g("flagellin", "flajelin");
	    g("gelatin", "zelatin");
	    g("margarine~", "mahgarine~");
	    g("niacin~", "naiacin~");
	    g("niacinamid", "naiacinamid");
	    g("niacinat", "naiacinat");
	    g("rhodanin", "rohdanin");
	    g("accelerin", "akcelerin");
	    g("acridarsin", "acridoarsin");
	    g("agglutinin", "aglutinin");
	    g("amphotericin", "amufotericin");
	    g("ciguatoxin", "cigatoxin");
	    g("cycasin", "saicasin");
	    g("diazinon~", "daiazinon~");
	    g("endothelin", "endoselin");
	    g("idoxuridin", "idoksuuridin");
	    g("interferon", "intahferon");
	    g("interleukin", "intahleukin");
	    g("nisin~", "naisin~");
	    g("nystatin", "naistatin");
	    g("oxethazain", "oxesazein");
	    g("physostigmin", "phizostigmin");
	    g("turpentine~", "terebin~");
	    g("vaccine~", "waktine~");
	    g("vaseline~", "waseline~");
	}
	if (self.indexOf("ol") != -1) {
	    g("macrolide~", "macrolaido~");
	    g("alcohol", "alcol");
	    g("cresol", "crezol");
	    g("pipecolic~", "pipecolinic~");
	    g("pipecol", "pipeKO_l");
	    g("propiol", "propiQO_l");
	    g("tetrol", "tetRO_l");
	    g("gossypol", "gosipol");
	    g("helvol", "helBO_l");
	    g("ichthammol", "ictamol");
	    g("oxprenolol", "okusuprenolol");
	}
	if (self.indexOf("undum~") != -1) {
	    g("corundum~", "corandamu~");
	    g("alundum~", "alandamu~");
	    g("carborundum~", "cahborandamu~");
	}
	if (self.indexOf("yl") != -1) {
	    g("cylindr", "cilindr");
	    g("neophyl", "neofyl");
	    g("tryptophyl", "tryptofyl");
	    g("beryll", "beril");
	    g("phyll", "fil");
	    g("scyll", "scil");
	    g("phenylephrin", "phenilephrin");
	    g("carvacryl", "carvakryl");
	    g("acryl", "~NL|_acril");
	    g("tricarballyl", "tricarballil");
	    g("capryl", "kapril");
	    g("salicyl", "saRI_til");
	    g("piperonyl", "piperonil");
	    g("prehnityl", "prehnitil");
	    g("moxisylyt", "moxisiRI_t");
	    if (self.indexOf("ylo") != -1) {
		g("adenylo", "adenilo");
		g("amylopectin", "amilopectin");
		g("amylose", "amilose");
		g("ascarylos", "ascarilos");
		g("chylomicron", "chilomicron");
		g("stylopin", "stilopin");
		g("trachylob", "trachilob");
		g("_nylon~", "_nailon~");
	    }
	}
	if (self.indexOf("am") != -1 || self.indexOf("anil") != -1) {		
	    // /C_ ends in '_', so an "a" after these acid stems looks like a word start to the _am and
	    // _anil rules below. Example: malamic~ becomes mal/C_amic~, then mal/C_QA_midoic~, then
	    // malQA_midoic~ once /C_ is removed.
	    g("adipa", "adip/C_a");
	    g("azelaa", "azela/C_a");
	    g("mala", "mal/C_a");
	    g("malea", "male/C_a");
	    g("oxala", "oxal/C_a");
	    g("phthala", "phthal/C_a");
	    g("pimela", "pimel/C_a");
	    g("sebaca", "sebac/C_a");
	    g("subera", "suber/C_a");
	    g("sulfena", "sulfen/C_a");
	    g("truxilla", "truxill/C_a");
	    g("ina", "in/C_a");
	    g("ona", "on/C_a");
	    g("ara", "ar/C_a");
	    g("ethin/C_a", "ethina");
	    if (self.indexOf("_am") != -1) {
		g("_amic~", "_QA_midoic~");
		g("_amoyl", "_QA_moyl");
		g("_amate", "_QA_mate");
		g("_amato", "_QA_mato");
	    }	
	    if (self.indexOf("_anil") != -1) {
		g("_anilic~", "_QA_nilidoic~");
		g("_anilat", "_QA_nilat");
		g("_anilo", "_QA_nilo");
		g("_anil~", "_QA_nil~");
	    }
	    g("/C_", "");
	}
	if (self.indexOf("amic~") != -1) {
	    g("carbamic~", "carbaminic~");
	    g("glutamic~", "glutaminic~");
	    g("hydroxamic~", "hydrokisamic~");
	    g("muramic~", "muraminic~");
	    g("oxamic~", "oxamidic~");
	    g("picramic~", "picraminic~");
	    g("sulfamic~", "sulfaminic~");
	}
	if (self.indexOf("anilic~") != -1) {
	    g("carbanilic~", "carbanilidic~");
	    g("oxanilic~", "oxanilidic~");
	}
	g("chaulmoogric~", "TI_XO_HH_RU_MU_HH_GU_RA_ic~");
	g("chaulmoogr", "TI_XO_HH_RU_MU_HH_gr");
	g("koji", "kouji");
	g("oxalacet", "oxaloacet");
	g("vaccen", "vakcen");
	g("lysergic~", "lyzerginic~");
	g("lyserg", "lyzerg");
	g("nalidix", "nalidiks");
	g("iotrox", "iotroks");
	g("camsyl", "cansyl");
	g("camsil", "cansil");

	g("malon", "~NL|_malon");
	g("succin", "~NL|_sukcin");

	if (self.indexOf("ic~") != -1) {
	    g("arachic~", "QA_rakinic~");
	    g("azelaic~", "QA_zelainic~");
	    g("carbazic~", "carbazinic~");
	    g("chorismic~", "chorisminic~");
	    g("humic~", "huminic~");
	    g("pyridoxic~", "pyridoxinic~");
	    g("pyruvic~", "pyruvinic~");
	    g("toluic~", "toluilic~");
	    g("xanthic~", "xanthogenic~");
	    if (self.indexOf("nic~") != -1) {
		g("kainic~", "kaininic~");
		g("styphnic~", "stifninic~");
		g("tannic~", "tanninic~");
		g("usnic~", "usninic~");
	    }
	    if (self.indexOf("bic~") != -1) {
		g("ascorbic~", "ascorbinic~");
		g("erythorbic~", "erythorbinic~");
		g("sorbic~", "sorbinic~");
		g("yohimbic~", "yohimbinic~");
	    }	
	    if (self.indexOf("cic~") != -1) {
		g("erucic~", "erucaic~");
		g("leucic~", "leucinic~");
		g("punicic~", "punicaic~");
		g("sebacic~", "sebacinic~");
	    }
	    if (self.indexOf("dic~") != -1) {
		g("acridic~", "acridinic~");
		g("arachidic~", "arakidinic~");
		g("brassidic~", "brassidinic~");
		g("ricinelaidic~", "ricinelaidinic~");
		g("elaidic~", "elaidinic~");
		g("fusidic~", "fusidinic~");
		g("phosphatidic~", "phosphatidinic~");
		g("geddic~", "gedaic~");
		g("gheddic~", "ghedaic~");
		g("petroselidic~", "petroselidinic~");
	    }
	    if (self.indexOf("eic~") != -1) {
		g("caffeic~", "caffeHH_ic~");
		g("croceic~", "croceinic~");
		g("cysteic~", "cysteinic~");
		g("maleic~", "maleinic~");
		g("linoleic~", "linohlic~");
		g("ricinoleic~", "ricinohlic~");
		g("oleic~", "oleinic~");
	    }	
	    if (self.indexOf("lic~") != -1) {
		g("angelic~", "angelicaic~");
		g("ferulic~", "ferulaic~");
		g("petroselic~", "petroselinic~");
		g("pimelic~", "pimelinic~");
		g("tiglic~", "tiglinic~");
		g("vanillic~", "vanillinic~");
	    }
	    if (self.indexOf("pic~") != -1) {
		g("adipic~", "QA_dipinic~");
		g("chromotropic~", "kromoTO_ropic~");
		g("hydnocarpic~", "hydnocarpusuic~");
		g("sinapic~", "sinapinic~");
		g("tropic~", "tropaic~");
	    }	
	    if (self.indexOf("ric~") != -1) {	
		g("capric~", "caprinic~");
		g("glyceric~", "glycerinic~");
		g("hygric~", "hygrinic~");
		g("lignoceric~", "lignocerinic~");
		g("margaric~", "margarinic~");
		g("picric~", "picrinic~");
		g("stearic~", "stearinic~");
		g("suberic~", "suberinic~");
		g("veratric~", "veratrumic~");
	    }
	    if (self.indexOf("sic~") != -1) {
		g("abscisic~", "absisinic~");
		g("gentisic~", "gentizinic~");
		g("melissic~", "melissinic~");
		g("trimesic~", "trimesinic~");
	    }
	    if (self.indexOf("tic~") != -1) {
		g("abietic~", "abietinic~");
		g("aconitic~", "aconittic~");
		g("aspartic~", "asparaginic~");
		g("ceroplastic~", "ceroplastinic~");
		g("cerotic~", "cerotinic~");
		g("cresotic~", "cresotinic~");
		g("isatic~", "isatinic~");
		g("myristic~", "myristinic~");
		g("nipecotic~", "nipecotinic~");
		g("palmitic~", "palmitinic~");
		g("pectic~", "pectinic~");
		g("phytic~", "phytinic~");
		g("stipitatic~", "stipitatinic~");
		g("sapietic~", "sapietinic~");
		g("traumatic~", "traumatinic~");
		g("trimesitic~", "trimesitinic~");
	    }
	    if (self.indexOf("oic~") != -1) {
		g("allantoic~", "alantoinic~");
		g("caproic~", "capronic~");
		g("hydantoic~", "hydantoinic~");
		g("naphthoic~", "naphthoQE_ic~");
		g("pantoic~", "pantoinic~");
		g("pteroic~", "pteroinic~");
		g("retinoic~", "retinoinic~");
		g("canrenoic~", "canreno~NL|_ic~");
		g("iopanoic~", "iopano~NL|_ic~");
		g("thioic~", "thio~NL|_ic~");
		g("selenoic~", "seleno~NL|_ic~");
		g("telluroic~", "telluro~NL|_ic~");
		g("ethenoic~", "ethenic~");
		g("thenoic~", "theNO_ic~");
		g("noic~", "nic~");
		g("dioic~", "$2_ic~");
		g("trioic~", "$3_ic~");
		g("tetroic~", "$4_ic~");
		g("pentoic~", "$5_ic~");
		// An oic directly after a mark loses its o.
		g("|_oic~", "|_ic~");
	    }

	}
	// A hyphen before "acid" after c, o, s or y becomes a space, so moveacid sees acid as a
	// separate word.
	glookbehind("cosy", "~HY|_acid~", "~SP|_acid~");
	// Merges each ic ending with its acid word; any acid word left afterwards becomes $SAN_.
	moveacid();
	g("acid~", "$SAN_~");
	
	if (self.indexOf("amin") != -1) {
	    // Every "amin" is tagged with '@'. The listed stems are rejoined without a break, and the
	    // rest are decided below.
	    g("amin", "@amin");
	    g("_en@a", "_ena");
	    g("_yn@a", "_yna");
	    g("dop@a", "dohpa");
	    g("hyoscy@a", "hiyostia");
	    g("methen@a", "methena");
	    g("osedi@a", "ose~NL|_dia");
	    g("phet@a", "pheta");
	    g("rhod@a", "rohda");
	    g("scopol@a", "scopola");
	    g("thiosin@a", "thiosina");
	    g("buphan@a", "buphana");
	    g("cinchon@a", "cinchona");
	    g("con@a", "cona");
	    g("crin@a", "crina");
	    g("dimorphol@a", "dimorphola");
	    g("emet@a", "emeta");
	    g("guan@a", "guana");
	    g("lefet@am", "lefetam");
	    g("nicotian@a", "nicotiana");
	    g("prol@a", "prola");
	    g("quin@a", "quina");
	    g("surin@a", "surina");
	    g("phosphetamin", "phosphet@amin");
	}
	g("imin", "@imin");

	if (self.indexOf('@') != -1) {
	    g("ket@", "ket");
	    g("nitr@", "nitro");
	    g("nitros@", "nitroso");
	    g("thion@am", "thionam");

	    // ~NL|_ writes nothing in cvtjapan but ends in '_'. Rules that look for '_' before a
	    // pattern, such as lookbehinds whose list contains '_', therefore treat the part after it
	    // as a word start. Here, an n after a vowel gets the break.
	    glookbehind("aeioy", "n@", "n~NL|_");
	    
	    g("ol@", "ol~NL|_");
	    g("one@", "one~NL|_");
	    g("et@", "et~NL|_");
	    g("yl@", "yl~NL|_");
	    g("il@", "il~NL|_");

	    // Markers that got no break are dropped.
	    g("@", "");
	}

	if (self.indexOf("azid") != -1) {
	    glookbehind("eio", "nazid", "nQA_zid");
	    g("phosphorazid", "phosphorQA_zid");
	    g("amidazid", "amidQA_zid");
	}
	g("anilid", "@anilid");
	g("anisid", "@anisid");
	if (self.indexOf("mid") != -1) {
	    g("amid", "@amid");
    	    g("imid", "@imid");
	    if (self.indexOf("@am") != -1) {
		glookahead("@amid", "bcdfghjklmnpqrstuvwxz", "amid");
		glookbehind("io", "b@amid", "bamid");
		glookbehind("aeioyl_", "cer@amid", "ceramid");
		g("glyceramid", "glycer@amid");
		g("lignoceramid", "lignocer@amid");
		g("acetazol@am", "acetazolam");
		g("_ar@amid~", "_aramid~");
		g("chlorprop@am", "chlorpropam");
		g("cefpir@am", "cefpiram");
		g("cobam@am", "cobamam");
		g("diclofen@am", "diclofenam");
		g("disopyr@am", "disopyram");
		g("ethenz@am", "ethenzam");
		g("ethion@am", "ethionam");
		g("glibencl@am", "glibenclam");
		g("mur@am", "muram");
		g("meth@am", "metham");
		g("metoclopr@am", "metoclopram");
		g("prothion@am", "prothionam");
		g("tolaz@am", "tolazam");
		g("tolbut@am", "tolbutam");
		g("tiar@am", "tiaram");
		g("tropic@am", "tropicam");
		g("valles@am", "vallesam");
		g("zonis@am", "zonisam");
	    }
	    if (self.indexOf("@im") != -1) {
		glookahead("@imid", "bcdfghjklmnpqrstuvwxz", "imid");
		g("per@imidin", "perimidin");
		g("pyr@imid", "pyrimid");
		g("ethosux@im", "ethosukusim");
		g("gluteth@im", "glutethim");
		g("pr@imidon", "primidon");
	    }
	}
	    
	if (self.indexOf('@') != -1) {
	    g("mucochlor@", "mucoculor@");
	    g("mucobrom@", "mucoburom@");
	    g("fluor@", "fluor");
	    g("chlor@", "chlor");
	    g("brom@", "brom");
	    g("iod@", "iod");
	    g("nitr@", "nitr");
	    g("nitros@", "nitros");
	    g("carb@", "carb");
	    g("cyan@", "cyan");
	    g("phosph@", "phosph");
	    g("sulf@", "sulf");
	    g("ox@", "ox");
	    g("ol@", "ol~NL|_@");
	    g("anthr@", "anthr");
	    // A leftover marker before a or i turns that vowel into the standalone key QA_ or QI_.
	    g("@a", "QA_");
	    g("@i", "QI_");
	}
	if (self.indexOf("ald") != -1) {
	    g("carbald", "carbaRU_d");
	    g("carboxald", "carboxaRU_d");
	    g("carbothiald", "carbothioald");
	    g("carboselenald", "carboselenoald");
	    g("carbotellurald", "carbotelluroald");
	    g("metaldehyd", "metaaldehyd");
	    g("paraldehyd", "paraaldehyd");
	    g("olald", "ol~NL|_QA_ld");
	    g("aldehyd", "QA_ldehyd");
	    g("aldoxim", "QA_ldoxim");
	}

	g("onoxim", "on~NL|_oxim");
	g("phenacet", "pheNA_cet");
	g("acacet", "aKA_cet");
	g("acet", "~NL|_QA_cet");
	g("alanin", "~NL|_QA_lanin");
	g("pyruv", "~NL|_pyruv");
	g("glyc", "~NL|_glyc");
	g("lact", "~NL|_lact");
	g("undec", "~NL|_QU_ndec");

	if (self.indexOf("eth") != -1) {
	    g("phenethy", "HU_LE_NE_thy");
	    g("fenethy", "HU_LE_NE_thy");
	    g("ethan", "eth@an");
	    g("ethen", "eth@en");
	    g("ethyn", "eth@yn");
	    g("ethyl", "eth@yl");
	    g("meth@", "~NL|_meth");
	    glookbehind("dlnt", "eeth@", "e~NL|_eth");
	    glookbehind("aiueoy", "neth@", "n~NL|_eth");
	    glookbehind("aiueoy", "leth@", "l~NL|_eth");
	    g("@", "");
	}

	if (self.indexOf("icos") != -1) {
	    g("henicos", "~NL|_henQI_cos");
	    g("heneicos", "~NL|_henQE_QI_cos");
	    g("eeicos","e~NL|_QE_QI_cos");
	    g("tricos", "~NL|_TO_RI_cos");
	    g("furaneicos", "furan~NL|_QE_QI_cos");
	    g("pyraneicos", "pyran~NL|_QE_QI_cos");
	    glookbehind("dlnt", "eicos", "e~NL|_QI_cos");
	    g("eicos", "~NL|_QE_QI_cos");
	    glookbehind("oy", "licos", "l~NL|_QI_cos");
	    g("nicos", "n~NL|_QI_cos");
	    g("isicos", "is~NL|_QI_cos");
	}

	if (self.indexOf("iso") != -1) {
	    g("isocyan", "~NL|_isocian");
	    g("isothio", "~NL|_isothio");
	    g("isoseleno", "~NL|_isoseleno");
	    g("isotelluro", "~NL|_isotelluro");
	    g("isomerase", "~NL|_isomerase");
	}

	if (self.indexOf("nor") != -1) {
	    g("noradren", "nor~NL|_adren");
	    g("noracyl", "nor~NL|_acyl");
	    g("norepinephr", "nor~NL|_epinephr");
	    g("norephedr", "nor~NL|_ephedr");
	    g("norethi", "nor~NL|_ethi");
	}
	g("carb", "~NL|_carb");
	if (self.indexOf("hydr") != -1) {
	    g("didehydr", "diDE_hidr");
	    g("adehydr", "aDE_hidr");
	    g("odehydr", "oDE_hidr");
	    glookbehind("cpt", "hydr", "hidr");
	    g("hydr", "~NL|_hydr");
	}
	g("nitril", "~NL|_nitril");
	g("quinon", "~NL|_quinon");
	g("phosph", "~NL|_phosph");
	g("silicon", "~NL|_silicon");
	g("spiro", "~NL|_spiro");
	g("sulf", "~NL|_sulf");
	g("selen", "~NL|_selen");
	g("selon", "~NL|_selon");
	g("tellur", "~NL|_tellur");
	g("tellon", "~NL|_tellon");

	if (self.indexOf("bor") != -1) {
	    g("boran", "~NL|_boran");
	    g("borin", "~NL|_borin");
	    g("boron", "~NL|_boron");
	    g("borylia", "~NL|_borilia");
	}

	if (self.indexOf("thi") != -1) {
	    g("isethion", "isetion");
	    g("|_methiodid", "|_ME_TO_iodid");
	    g("|_ethiodid", "|_QE_TO_iodid");
	    g("methion", "ME_tion");
	    g("ylethion", "ylQE_tion");
	    glookbehind("dlnt", "ethion", "~NL|_thion");
	    g("ethion", "QE_tion");
	    g("methi", "ME_TI_");
	    glookahead("thi", "aoy", "~NL|_thi");
	}

	if (self.indexOf("iod") != -1) {
	    g("iodid", "YO_HH_ZI_d");
	    glookbehind("aeioy_", "iod", "YO_HH_d");
	    g("yliod", "ylYO_HH_d");
	    g("period", "perYO_HH_d");
	}

	g("_ammono", "_QA_NN_MO_no");

	g("mono", "~NL|_mono");
	g("bis", "~NL|_bis");
	g("tris", "~NL|_tris");

	if (self.indexOf("non") != -1) {
	    glookbehind("dlnt", "enona", "e~NL|_nona");
	    glookbehind("dlnt", "enonyl", "e~NL|_nonyl");
	    g("sele~NL|_non", "selenon");

	    g("~NL|_nonate~", "nonate~");
	    g("~NL|_nonato", "nonato");
	    g("~NL|_nonaphth", "nonaphth");
	}

	if (self.indexOf("tetr") != -1) {	
	    g("etetrinon", "ete~NL|_trinon");
	    g("tetrin", "TE_TO_rin");
	    g("tetritol", "TE_TO_ritol");
	    g("tetrityl", "TE_TO_rityl");
	    g("tetrite~", "TE_TO_rite~");
	    glookbehind("dlnt", "etetr", "e~NL|_tetr");
	}

	// Every e after d, l, n or t gets a marker. Before the listed numeral and alkane stems the
	// marker becomes a ~NL|_ break, and otherwise it is dropped.
	glookbehind("dlnt", "e", "e@");
        
	if (self.indexOf('@') != -1) {
	    g("@hen", "~NL|_hen");
	    g("@do", "~NL|_do");
	    g("@di", "~NL|_di");
	    g("@tri", "~NL|_tri");
	    g("@prop", "~NL|_prop");
	    g("@but", "~NL|_but");
	    g("@pent", "~NL|_pent");
            g("@hex", "~NL|_hex");
	    g("@hept", "~NL|_hept");
	    g("@oct", "~NL|_oct");
	    g("@hect", "~NL|_hect");
	    g("@alk", "~NL|_alk");
	    g("@", "");
        }
    
	glookbehind("dlnt", "edec", "e~NL|_dec");
	glookbehind("aiueoy", "noct", "n~NL|_oct");
	glookbehind("aiueoy", "nalk", "n~NL|_alk");
	g("benz", "~NL|_benz");
	g("phthalein", "~NL|_phthalein");
	g("camphor~", "$_shounou~");

	// ~KK|_ again makes a $ code look like a word end, so rules written with a trailing '~' (ate~,
	// e~ and so on) also apply before a code.
	g("$", "~KK|_$");
	// The exception is $SAN_, whose preceding word is handled by the ol$SAN_ and e$SAN_ rules
	// instead.
	g("~KK|_$SAN_", "$SAN_");
	if (self.indexOf("ate~") != -1) {
	    g("lyate~", "lyehto~");
	    g("phenidate~", "phenidehto~");
	}
	if (self.indexOf("mycin") != -1) {
	    g("aureomycin", "ohreomaicin");
	    g("thromycin", "sromaicin");
	    g("mitomycin", "maitomaicin");
	    g("puromycin", "PI_XU_romaicin");
	    g("mycin~", "maicin~");
	}

	if (self.indexOf("micin") != -1) {
	    g("elemicin~", "elemisin~");
	    g("micin~", "maicin~");	
	}
	if (self.indexOf("yn") != -1) {
	    g("benzyn", "benzain");
	    g("pyridyn", "pyridain");
	    g("thiazyn", "thiazain");
	}
	    
	if (self.indexOf("al~") != -1) {	
	    g("anisal~", "anisaRU_~");
	    g("benzal~", "benzaRU_~");
	    g("cinnamal~", "cinnamaRU_~");
	    g("cumal~", "cumaRU_~");
	    g("phthal~", "phthaRU_~");
	    g("phthalal~", "phthalaRU_~");
	    g("saRI_tilal~", "saRI_tilaRU_~");
	    g("vanillal~", "vanillaRU_~");
	    g("veratral~", "veratraRU_~");
	    g("crystal~", "crystaRU_~");
	    g("radical~", "radicaRU_~");
	    g("al~", "ahl~");
	}

	if (self.indexOf("t~") != -1) {	
	    g("_unit~", "_yunit~");
	    g("_subunit~", "_sabuyunit~");
	    g("quat~", "quatto~");
	    g("stat~", "statto~");
	    glookbehind("ai", "uret~", "uretto~");
	    g("it~", "itto~");
	    g("ot~", "ohto~");
	    g("yt~", "itto~");
	}
	    
	g("pheneyl", "phen~NL|_yl");
	g("pheneol", "phen~NL|_ol");
	g("glycerol~", "glycerin~");
	glookahead("methylol", "~abcdfghjklmnopqrstuvwxyz", "ME_TI_RO_HH_RU_");
	g("ol$SAN_", "ohl$SAN_");
    
	if (self.indexOf("sol~") != -1) {	
	    g("_sol~", "_zolu~");
	    g("_hydrosol~", "_hydrozolu~");
	    g("_organosol~", "_organozolu~");
	    g("_plastisol~", "_plastizolu~");
	}
	
	// A word-final ol is written with a long vowel.
	g("ol~", "ohl~");
	g("oll~", "ohl~");
	glookahead("calix", "bcdfghjklmnpqrstuvwxz~", "calikkusu");
	if (self.indexOf("ex~") != -1) {
	    g("latex~", "latekkusu~");
	    g("plex~", "plekkusu~");
	    g("orex~", "orekusu~");
	}
	if (self.indexOf("os") != -1) {
	    g("os~FN|_", "osu~FN|_");
	    g("os~SP|_", "osu~SP|_");
	    g("os~", "ohsu~");
	    g("ose~", "ohsu~");
	}
	g("dimer~", "daimah~");
	g("mer~", "mah~");
	g("eth~", "eSU_~");
	g("fur~", "fuhr~");
	g("ism~", "izm~");
	if (self.indexOf("e~") != -1) {
	    g("ole~", "ohl~");
	    g("ase~", "ahZE_~");
	    g("ate~", "ahto~");
	    g("ite~", "itto~");
	    g("ote~", "ohto~");
	    g("yte~", "itto~");
	    g("cycle~", "SA_icle~");
	    g("nce~", "NN_SU_~");
	    g("some~", "SO_HH_MU_~");
	    // /E_ keeps these final e's from the "e~" deletion just below; its uppercase E does not
	    // match "e~", and it becomes "e" again afterwards.
	    g("ade~", "ad/E_~");
	    g("|_ne~", "|_n/E_~");
	    g("|_de~", "|_d/E_~");
	    g("|_dide~", "|_did/E_~");
	    g("|_tride~", "|_trid/E_~");
	    g("pre~KK|_$", "pr/E_$");
	    // Any other word-final e is dropped.
	    g("e~", "~");
	}
	g("e$SAN_", "/E_$SAN_");

	g("/E_", "e");

	g("eazo", "QA_zo");

	g("inidene", "inideNN_");
	g("inidyne", "inidyNN_");
	g("ilidene", "ilideNN_");
	g("ilidyne", "ilidyNN_");

	if (self.indexOf("yl") != -1) {

	    // ~YL|_ stands where a yl was rewritten as il, so a yl right before it can be turned into
	    // il as well; the mark is removed after that fix.
	    g("ylidene", "~YL|_ilideNN_");
	    g("ylidyne", "~YL|_ilidyNN_");
	    g("yliden", "~YL|_iliden");
	    g("ylidyn", "~YL|_ilidyn");
	    g("ylene", "~YL|_ileNN_");
	    g("ylen", "~YL|_ilen");
	    g("ylium", "~YL|_ilium");
	    g("ylid~", "~YL|_ilid~");
	    
	    g("ylidar", "ylQI_dar");
	    g("ylidur", "ylQI_dur");

	    g("ylan~", "ilan~");

	    g("ylin~", "ilin~");
	    g("ylio~", "iliQO_~"); 
	    g("yllin~", "illin~");

	    g("ylah", "ilah");
	    g("ylato", "ilato");
	    g("anylia", "anilia");

	    if (self.indexOf("ylo") != -1) {
		g("ylo~", "ilo~");
		g("yloin~", "iloin~");
		g("ylon~", "ilon~");
		g("yloyl", "iloyl");
		g("yloleuc", "iRO_leuc");

		g("yloct", "iRU_oct");
		glookahead("ylol", "ei", "iRU_ol");
		glookahead("ylor", "cmnt", "iRU_or");
		g("ylosazon", "iRU_osazon");
		g("yloxanthr", "iRU_oxanthr");
		g("yloxanth", "QI_RO_~NL|_xanth");

		g("yloxil~", "iRU_oxil~");
		g("yloxilium", "iRU_oxilium");
		g("yloxil", "QI_RO_xil");
		glookahead("ylox", "aeioy", "iRU_ox");
		g("ylylo", "ylQI_RO_~NL|_");
		glookbehind("aeioy_", "ylo", "QI_RO_~NL|_");
		g("amylo", "amilo~NL|_");
	    }

	    g("ylil", "ilil");
	    g("ylyl", "ilyl");
	    g("yl~YL|_il", "ilil");
		
	    g("~YL|_", "");
	    // Every remaining yl is read as iRU_.
	    g("yl", "iRU_");
	}

	// The ar before a /R_ gets an RI_ or RE_ key followed by the long-vowel key HH_.
	g("a/R_ri", "aRI_HH_");
	g("a/R_re", "aRE_HH_");

	g("ammine", "QA_NN_MI_NN_");

	// Last removal of ~KK|_. From here the remaining lowercase Latin is spelled into romanized
	// keys, digraphs first.
	g("~KK|_", "");
	g("exci", "ekisi");
	g("dz", "z");
	g("tsu", "tu");
	// Digraphs and doubled letters are reduced before the syllable tables; pph comes before ph so
	// that it becomes a single f.
	g("ch", "k");
	g("ff", "f");
	g("pf", "p");
	g("kh", "k");
	g("gh", "g");
	g("ll", "l");
	g("pph", "f");
	g("ph", "f");
	g("rr", "r");
	g("rh", "r");
	// m before b, p, m or f is read as n.
	glookahead("m", "bpmf", "n");
	glookahead("sc", "eiy", "s");
	g("th", "t");
	g("v", "b");
	g("xs", "kis");
	g("x", "kis");

	g("neuro", "NI_XU_HH_RO_");
	g("eu", "oi");
	g("couma", "KU_ma");
	g("bourbon", "BU_RU_bon");
	g("ouaba", "QU_QA_ba");

	// /Y_ marks a y after a vowel, y or mark end, and every other y becomes i. A /Y_ before a
	// vowel then becomes y, as in ya or yu, and otherwise i.
	glookbehind("aiueoy_", "y", "/Y_");
	g("y", "i");
	glookahead("/Y_", "aiueo", "y");
	g("/Y_", "i");

	/* 促音 */
	g("bb", "TT_b");
	// Doubled consonants become the small-tsu key TT_ plus one consonant, and a c before c, k or q
	// itself becomes TT_.
	glookahead("c", "ckq", "TT_");

	g("dd", "TT_d");
	g("gg", "TT_g");
	g("kk", "TT_k");

	g("pp", "TT_p");

	g("ss", "TT_s");
	g("tt", "TT_t");
	g("zz", "TT_z");

	// qu and sh combinations are turned into keys before the syllable tables, so their letters are
	// not read one by one.
	g("qua", "KU_QA_");
	g("qui", "KI_");
	g("quu", "KU_");
	g("que", "KU_LE_");
	g("quo", "KU_LO_");
	g("q", "k");
    
	g("sha", "SI_XA_");
	g("shi", "SI_");
	g("shu", "SI_XU_");
	g("she", "SI_LE_");
	g("sho", "SI_XO_");
	g("sh", "SI_XU_");
	    
	/* 残りの綴りをカナ記号に置き換える */
	g("ba", "BA_");
	g("bi", "BI_");
	g("bu", "BU_");
	g("be", "BE_");
	g("bo", "BO_");

	g("ca", "KA_");
	g("ci", "SI_");
	g("cu", "KU_");
	g("ce", "SE_");
	g("co", "KO_");

	g("da", "DA_");
	g("di", "ZI_");
	g("du", "ZU_");
	g("de", "DE_");
	g("do", "DO_");
	
	g("fa", "HU_LA_");
	g("fi", "HU_LI_");
	g("fu", "HU_");
	g("fe", "HU_LE_");
	g("fo", "HO_");
	
	g("ga", "GA_");
	g("gi", "GI_");
	g("gu", "GU_");
	g("ge", "GE_");
	g("go", "GO_");

	g("ha", "HA_");
	g("hi", "HI_");
	g("hu", "HU_");
	g("he", "HE_");
	g("ho", "HO_");
    
	g("ja", "ZI_XA_");
	g("ji", "ZI_");
	g("ju", "ZI_XU_");
	g("je", "ZI_LE_");
	g("jo", "ZI_XO_");

	g("ka", "KA_");
	g("ki", "KI_");
	g("ku", "KU_");
	g("ke", "KE_");
	g("ko", "KO_");

	g("la", "RA_");
	g("li", "RI_");
	g("lu", "RU_");
	g("le", "RE_");
	g("lo", "RO_");
	
	g("ma", "MA_");
	g("mi", "MI_");
	g("mu", "MU_");
	g("me", "ME_");
	g("mo", "MO_");
	
	g("na", "NA_");
	g("ni", "NI_");
	g("nu", "NU_");
	g("ne", "NE_");
	g("no", "NO_");
	
	g("pa", "PA_");
	g("pi", "PI_");
	g("pu", "PU_");
	g("pe", "PE_");
	g("po", "PO_");

	g("ra", "RA_");
	g("ri", "RI_");
	g("ru", "RU_");
	g("re", "RE_");
	g("ro", "RO_");

	g("sa", "SA_");
	g("si", "SI_");
	g("su", "SU_");
	g("se", "SE_");
	g("so", "SO_");

	g("ta", "TA_");
	g("ti", "TI_");
	g("tu", "TU_");
	g("te", "TE_");
	g("to", "TO_");

	g("wa", "WA_");
	g("wi", "QU_LI_");
	g("wu", "QU_");
	g("we", "QU_LE_");
	g("wo", "QU_LO_");

	g("ya", "YA_");
	g("yi", "QI_");
	g("yu", "YU_");
	g("ye", "QI_QE_");
	g("yo", "YO_");

	g("za", "ZA_");
	g("zi", "ZI_");
	g("zu", "ZU_");
	g("ze", "ZE_");
	g("zo", "ZO_");
	
	// Vowels left on their own become the standalone vowel keys.
	g("a", "QA_");
	g("i", "QI_");
	g("u", "QU_");
	g("e", "QE_");
	g("o", "QO_");

	// Lone consonants take a default vowel: u for most, o after d and t. h becomes the long-vowel
	// key HH_, and j becomes ZI_XU_.
	g("b", "BU_");
	g("c", "KU_");
	g("d", "DO_");
	g("f", "HU_");
	g("g", "GU_");
	g("h", "HH_");
	g("j", "ZI_XU_");
	g("k", "KU_");
	g("l", "RU_");
	g("m", "MU_");
	// nn is handled before n, so a doubled n gives a single NN_.
	g("nn", "NN_");
	g("n", "NN_");
	g("p", "PU_");
	g("r", "RU_");
	g("s", "SU_");
	g("t", "TO_");
	g("w", "QU_");
	g("z", "ZU_");

	// Every key is mapped to its text. A key that no table knows raises RuntimeException.
	cvtjapan();
	
	return self;
    }
    
    /**
     * Reads English names line by line from standard input and prints their translations.
     */
    public static void main(String[] args) throws IOException {
        // Reads until end of input; each line is translated without inversion and printed on its
        // own line.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(translate(line, false));
        }
    }
}

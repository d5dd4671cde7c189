package beldetia.marvin.io.formats.name.nameexport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class En2Ja {
    
    private boolean inv;
    private String self;
    private String dest;

    private static final char[] sy = new char[46];
    
    private static final String[] es = new String[46];
    
    /**
     * Converts an English chemical name into its Japanese reading by applying
     * a long sequence of rewrite rules to the working text.
     */
    private String jk(String engl) {
        int len = engl.length();
        if (len == 0) return "";

        self = engl;
        g("~", "");
        g("|", "");
	g("_", "~LW|_");
        while (self.indexOf("  ") != -1) {
            g("  ", " ");
        }
	self = "~BG|_" + self + "~FN|_";
	while (self.indexOf("~BG|_ ") != -1) {
	    g("~BG|_ ", "~BG|_");
	}
	while (self.indexOf(" ~FN|_") != -1) {
	    g(" ~FN|_", "~FN|_");
	}
	/* 変換テーブルの変換*/
        for (int i = 0; i < 46; i++) {
            if (sy[i] != '~' && sy[i] != '|' && sy[i] != '_') {
                g(Character.toString(sy[i]), es[i]);
	    }
        }

	/* 0x80 を超える文字を ~^ と |_ で囲む */
	dest = "";
	for (int i = 0; i < self.length(); i++) {
	    if (self.charAt(i) > 0x80) {
		dest += "~^" + self.charAt(i) + "|_";
	    } else {
		dest += self.charAt(i);
	    }
	}
	self = dest;
	if (self.equals("~BG|_~FN|_")) return "";

	g("_OCT~", "_OCT~UP|_~");
	g("_NON~", "_NON~UP|_~");
	g("_neo~HY|_", "_neo~LO|_~HY|_");
	cvtitalic();
	g("sulph", "sulf");
	g("protactin", "protoactin");
	glookahead("caes", "aiy", "ces");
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
	g("en", "e%n");
	glookahead("e%n", "aeiouy~", "en");
	g("ylide~", "y%lide~");
	g("~SP|_en", "~SP|_e%n");
	g("~SP|_yn", "~SP|_y%n");
	g("~SP|_yl", "~SP|_y%l");
	g("~SP|_ulo", "~SP|_ul%o");
	euphony("en", "a");
	euphony("yn", "a");
	euphony("yl", "a");
	euphony("ulo", "o");
	g("%", "");
	g("aspartica~", "asparagin$SAN_~");
	g("glutamica~", "glutamin$SAN_~");
	g("_oct~UP|_~", "_~^O|_~^C|_~^T|_~");
	g("_non~UP|_~", "_~^N|_~^O|_~^N|_~");
	g("_neo~LO|_~HY|_inosit", "_~`N|_~`E|_~`O|_~HY|_inosit");
	g("~UP|_", "");
	g("~LO|_", "");
	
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
	g("|_~SS|_", "|_~SP|_");
	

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
	    g("transferase~", "~BB|_transferase~");
	}
	/* monoxide -> monooxide */
	g("|_monoxide~", "|_monooxide~");

	/* phosphonitrile */
	g("|_phosphonitrile~", "|_HO_SU_HO_NI_TO_RI_RU_~");
	/* cyanogen */
	g("|_cyanogen~", "|_SI_QA_NN_~");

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
	translele();
	if (self.indexOf("ic~") != -1 || self.indexOf("ous~") != -1) {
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
	    g("~DA|_", "");
	}

	/* ガロイルを一時的に避難 */
	if (self.indexOf("gallate~") != -1) {
	    g("|_gallate~", "|_~GL|_gallate~");
	    g("|_~GL|_gallate~OP|_", "|_gallate~OP|_");
	    g("pyrogallate~", "pyro~GL|_gallate~");
	    g("subgallate~", "sub~GL|_gallate~");
	}

	if (inv == true) {
	    spaninvert();
	}
	g("/L_", "");

	g("~GL|_", "");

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
	    glookbehind("aiueoylmnr_", "halic~", "$_HA_RO_GE_NN_ic~");
	    g("halogenic~", "$_HA_RO_GE_NN_ic~");
	    g("astatic~", "$_QA_SU_TA_TI_NN_ic~");
	    g("fluoric~", "$_HU_TT_$SO_ic~");
	    g("chloric~", "$EN_$SO_ic~");
	    g("bromic~", "$SYU_$SO_ic~");
	    g("iodic~", "$_YO_QU_$SO_ic~");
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

	g("atom~", "~BS|_$ATOM_~");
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
	g("~CM|_~SP|_~BS|_", "~CM|_~SP|_");
	g("~SP|_~BS|_", "~BB|_");
	g("~BS|_", "");

	if (self.indexOf("al~") != -1) {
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

	if (self.indexOf('$') != -1) {
	    translnum();
	}

	g("monoxide", "monooxide");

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
	glookahead("r", "hr", "r~FR|_");
	g("sester", "SE_SU_TA_");

	g("heter~FR|_", "heter");
	g("ter~FR|_ra", "terra");
	g("ter~FR|_ryl", "terryl");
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
		g("|_oic~", "|_ic~");
	    }

	}
	glookbehind("cosy", "~HY|_acid~", "~SP|_acid~");
	moveacid();
	g("acid~", "$SAN_~");
	
	if (self.indexOf("amin") != -1) {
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

	    glookbehind("aeioy", "n@", "n~NL|_");
	    
	    g("ol@", "ol~NL|_");
	    g("one@", "one~NL|_");
	    g("et@", "et~NL|_");
	    g("yl@", "yl~NL|_");
	    g("il@", "il~NL|_");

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

	g("$", "~KK|_$");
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
	    g("ade~", "ad/E_~");
	    g("|_ne~", "|_n/E_~");
	    g("|_de~", "|_d/E_~");
	    g("|_dide~", "|_did/E_~");
	    g("|_tride~", "|_trid/E_~");
	    g("pre~KK|_$", "pr/E_$");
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
	    g("yl", "iRU_");
	}

	g("a/R_ri", "aRI_HH_");
	g("a/R_re", "aRE_HH_");

	g("ammine", "QA_NN_MI_NN_");

	g("~KK|_", "");
	g("exci", "ekisi");
	g("dz", "z");
	g("tsu", "tu");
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

	glookbehind("aiueoy_", "y", "/Y_");
	g("y", "i");
	glookahead("/Y_", "aiueo", "y");
	g("/Y_", "i");

	/* 促音 */
	g("bb", "TT_b");
	glookahead("c", "ckq", "TT_");

	g("dd", "TT_d");
	g("gg", "TT_g");
	g("kk", "TT_k");

	g("pp", "TT_p");

	g("ss", "TT_s");
	g("tt", "TT_t");
	g("zz", "TT_z");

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
	
	g("a", "QA_");
	g("i", "QI_");
	g("u", "QU_");
	g("e", "QE_");
	g("o", "QO_");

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
	g("nn", "NN_");
	g("n", "NN_");
	g("p", "PU_");
	g("r", "RU_");
	g("s", "SU_");
	g("t", "TO_");
	g("w", "QU_");
	g("z", "ZU_");

	cvtjapan();
	
	return self;
    }
    
    /**
     * Reads English names line by line from standard input and prints their translations.
     */
    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(translate(line, false));
        }
    }
}

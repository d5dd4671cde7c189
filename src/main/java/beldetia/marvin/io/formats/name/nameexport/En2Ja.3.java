package beldetia.marvin.io.formats.name.nameexport;

class En2Ja {
    private int lenpct = 5;
    private String self;
    private String head;
    private static final String[] va = new String[18];

    /**
     * Substring that behaves like JavaScript's: an empty or reversed range gives "",
     * negative bounds are clamped to zero.
     */
    private static String JSsubstring(String s, int from, int to) {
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
        int[] electro = new int[cnt_tok];
        int[] endptr = new int[cnt_tok];
        int[] ending = new int[cnt_tok];
        String[] tok = input.split(" ");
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
            if (electro[i] < 0 && firstneg < 0) {
                firstneg = i;
            }
            if (electro[i] != 0 || afterneg != cnt_tok || firstneg < 0) continue;
            afterneg = i;
        }
        int afterpos = firstneg;
        for (int i = 0; i < firstneg; ++i) {
            int p = tok[i].length();
            while (p > this.lenpct) {
                String pct = JSsubstring(tok[i], p - this.lenpct, p);
                if (pct.indexOf("~") != 0 || pct.indexOf("|_") != 3) break;
                p -= this.lenpct;
            }
            if (tok[i].indexOf(36) != -1) {
                electro[i] = 2;
            } else if (JSsubstring(tok[i], p - 3, p).equals("ium")) {
                electro[i] = tok[i].indexOf(126) != -1 ? 2 : 1;
                salt = 1;
            } else {
                salt = 0;
            }
            if (tok[i].toUpperCase().equals(tok[i])) {
                electro[i] = 1;
            } else if (JSsubstring(tok[i], p - 2, p).equals("ic")) {
                if (JSsubstring(tok[i], p - 8, p - 2).equals("cyanur")) {
                    electro[i] = 2;
                    salt = 1;
                } else {
                    electro[i] = 0;
                    salt = 0;
                }
            } else if (JSsubstring(tok[i], p - 3, p).equals("ous")) {
                electro[i] = 0;
                salt = 0;
            } else if (JSsubstring(tok[i], p - 2, p).equals("yl") || JSsubstring(tok[i], p - 7, p).equals("ylidene") || JSsubstring(tok[i], p - 7, p).equals("ylidyne") || JSsubstring(tok[i], p - 5, p).equals("ylene") || JSsubstring(tok[i], p - 8, p).equals("glycerol") || JSsubstring(tok[i], p - 9, p).equals("cellulose")) {
                electro[i] = 1;
                salt = 0;
            } else if (JSsubstring(tok[i], p - 3, p).equals("ine") && !JSsubstring(tok[i], p - 9, p).equals("phosphine") && !JSsubstring(tok[i], p - 6, p).equals("arsine") && !JSsubstring(tok[i], p - 7, p).equals("stibine") && !JSsubstring(tok[i], p - 10, p).equals("bismuthine")) {
                electro[i] = 2;
                salt = 1;
            }
            if (electro[i] == 0) {
                afterpos = i;
                break;
            }
            if (electro[i] == 1) continue;
            localinv = false;
        }
        if (firstneg <= 0 || afterneg <= 0) {
            localinv = false;
            salt = 0;
        }
        if (afterpos != firstneg) {
            localinv = false;
            salt = 0;
        }
        if (electro[0] == -1) {
            localinv = false;
            salt = -1;
        }
        if (localinv || salt != 0) {
            // move the "~AH|_" hydro part behind the stem of each negative token
            for (int i = firstneg; i < afterneg; ++i) {
                int p = 0;
                while (tok[i].length() - this.lenpct > p) {
                    String pct = tok[i].substring(p, p + this.lenpct);
                    if (pct.indexOf("~") != 0 || pct.indexOf("|_") != 3) break;
                    p += this.lenpct;
                }
                int hp = tok[i].indexOf("~AH|_");
                int tp = p >= hp ? -1 : JSsubstring(tok[i], p, hp).indexOf(126);
                if (tp != -1 || hp == tok[i].indexOf("~AH|_a!e") || hp == tok[i].indexOf("~AH|_%I_")) continue;
                int lenhydro = this.lenpct;
                int ival = -1;
                for (int iv = 0; iv < va.length; ++iv) {
                    if (!tok[i].substring(endptr[i] + 3, endptr[i] + 3 + va[iv].length()).equals(va[iv])) continue;
                    ival = iv;
                    break;
                }
                tok[i] = tok[i].substring(0, p) + tok[i].substring(hp + lenhydro, endptr[i] + 3 + (ival >= 0 ? va[ival].length() : 0)) + tok[i].substring(p, hp + lenhydro) + tok[i].substring(endptr[i] + 3 + (ival >= 0 ? va[ival].length() : 0));
                endptr[i] = endptr[i] - (hp + lenhydro - p);
            }
        }
        if (localinv) {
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
        this.g("$", "~KK|_$");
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
            this.g("ytterbium", "$_QI_TT_TE_RU_BI_QU_MU_");
            this.g("terbium", "$_TE_RU_BI_QU_MU_");
            this.g("dysprosium", "$_ZI_SU_PU_RO_SI_QU_MU_");
            this.g("holmium", "$_HO_RU_MI_QU_MU_");
            this.g("erbium", "$_QE_RU_BI_QU_MU_");
            this.g("thulium", "$_TU_RI_QU_MU_");
            this.g("lutetium", "$_RU_TE_TI_QU_MU_");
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
            this.g("hydrogenob", "hydro~HN|_genob");
            this.g("hydrogenas", "hydro~HN|_genas");
            this.g("hydrogenosome~", "hydro~HN|_genosome~");
            this.g("hydrogen", "/H_~AH|_");
        }
        if (this.self.indexOf("arsenic") != -1) {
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
            this.glookbehind("ol", "tin", "~SN|_tin");
            this.g("_tin~", "_$_SU_ZU_~");
            this.g("~SN|_", "");
        }
        this.g("~KK|_", "");
        if (this.self.indexOf('$') != -1) {
            this.translnum();
        }
    }
}

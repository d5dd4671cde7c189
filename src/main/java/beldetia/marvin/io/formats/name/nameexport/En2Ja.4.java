package beldetia.marvin.io.formats.name.nameexport;

// Purpose: This class contains English to Japanese translation

class En2Ja {
    private int invlev = 3;
    private String self;
    private String dest;
    private String tail;
    private static final String[] noat = new String[32];
    private static final String[] it = new String[40];
    private static final String[] id = new String[120];
    private static final String[] ie = new String[22];
    private static final String[] ka = new String[22];

    private void spaninvert() {
        if (self.indexOf("ate~") != -1) {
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
            g("_ite~", "_i!e~");
            for (int i = 0; i < it.length; i++) {
                g((it[i] + "ite~"), (it[i] + "i!e~"));
            }
        }

        if (self.indexOf("ide~") != -1) {
            for (int i = 0; i < id.length; i++) {
                g((id[i] + "ide~"), (id[i] + "i#e~"));
            }
            glookbehind("bcdfghijklmnpqrstuvwxz", "oxi#e", "oxide");
            glookbehind("bcdfghijklmnpqrstuvwxz", "azi#e", "azide");
            glookbehind("bcdfghijklmnpqrstuvwxz", "hali#e", "halide");
            if (self.indexOf("oxide~") != -1) {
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

        for (int lev = 0; lev <= invlev; lev++) {
            if (lev == 0) {
                g("~BG|_","<");
            }
            if (lev == 0) {
                g("~FN|_",">");
            }
            g("~OP|_","(");
            g("~CL|_",")");
            g("~LS|_","[");
            g("~RS|_","]");
            g("~LB|_","{");
            g("~RB|_","}");
            g("~SP|_"," ");
            int paren = 0, havenest = 0;
            int i;
            for (i = 0; i < self.length(); i++) {
                char ch = self.charAt(i);
                boolean to_be_replaced = false;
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
                if (ch == ' ' && paren != lev) {
                    ch = '*';
                    to_be_replaced = true;
                    havenest = 1;
                }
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
            g("'","~BG|_");
            g("\"","~FN|_");
            g(".","~OP|_");
            g(",","~CL|_");
            g(":","~LS|_");
            g(";","~RS|_");
            g("-","~LB|_");
            g("=","~RB|_");
            g("*","~SP|_");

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
            g("%I_", "ium~NL|_%I_");
            g("%D_", "ium~NL|_%D_");
            g("iium~NL|_%I_", "ium~NL|_%I_");
            translele();
            g("ium~NL|_%I_", "%I_");
            g("ium~NL|_%D_", "%D_");
        }
        if (self.indexOf("%I_") != -1) {
            g("tartr%I_", "tartaric");
            g("azel%I_", "azelaic");
            g("%I_","ic");
        }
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
            for (int i = 0; i < ie.length; i++) {
                g(ie[i], ka[i]);
            }
            g("%D_", "$KA_");
        }
        g("a!e","ate");
        g("i!e","ite");
        g("i#e","ide");
    }
}

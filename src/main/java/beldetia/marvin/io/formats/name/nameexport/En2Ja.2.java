package beldetia.marvin.io.formats.name.nameexport;

class En2Ja {

    /** string being converted */
    private String self;
    /** result */
    private String dest;
    /** for convenience (head and tail of current token) */
    private String head, tail;

    /** length of a punctuation mark, eg. ~HY|_ */
    private int lenpct      = 5;

    //----------------
    // symbols written for the escape keys in es[] (same index)
    private static final char[] sy = new char[46];

    private static final String[] es = new String[46];

    // ----------- for cvtitalic
    private static final String[] noi2 = new String[11];
    private static final String[] noi3 = new String[70];
    private static final String[] i4 = new String[36];
    private static final String[] i5 = new String[25];
    private static final String[] i6 = new String[8];
    private static final String[] i7 = new String[8];
    private static final String[] i8 = new String[2];
    private static final String[] i9 = new String[2];
    private static final String[] i10 = new String[1];

    // keys in jr[] are written as jc[] (same index)
    private static final String[] jr = new String[80];
    private static final String[] jc = new String[80];
    // keys in zr[] (beginning with '$') are written as zc[] (same index)
    private static final String[] zr = new String[105];
    private static final String[] zc = new String[105];

    //-----------------------------------
    // for euphony
    static private final String[] noeu = new String[11];

    static private final String[] en = new String[2];

    static private final String[] enok = new String[3];

    static private final String[] yl = new String[9];

    static private final String[] ylok = new String[1];

    static private final String[] ul = new String[4];

    static private final String[] ulok = new String[3];

    // for moveacid
    static private final String[] va = new String[18];

    // for substnum
    static private final String[] num = new String[12];

    //---------------------------------------------------------------------------
    // substitution of a string with another string
    private void g(String bef, String aft) {
        if (self.indexOf(bef) == -1) {
            return;
        }

        int pos = 0;
        dest = "";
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
        if (self.indexOf(bef) == -1) {
            return;
        }

        int pos = 0, blen = bef.length();
        dest = "";
        while ((pos = self.indexOf(bef)) != -1) {
            if (list.indexOf(self.substring(pos + blen, pos + blen + 1)) != -1) {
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
    // global lookbehind substitution
    private void glookbehind(String list, String bef, String aft) {
        if (self.indexOf(bef) == -1) {
            return;
        }

        int pos = 0, blen = bef.length();
        dest = "";
        while ((pos = self.indexOf(bef)) != -1) {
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
        String pct = "", key, lowkey;
        boolean isIt;
        int lenkey, seclen, i, pos, pos_sec;
        String abc = "abcdefghijklmnopqrstuvwxyz";

        g("_Base~", "_base~");

        glookbehind("ABCDEFGHIJKLMNOPQRSTUVWXYZ", "ase~", "~AS|_~");

        dest = "";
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
                isIt = true;
            } else if (lenkey == 2) {
                isIt = true;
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
                if (key.equals("cob") && pct.equals("~OP|_")) {
                    isIt = false;
                }
            } else {
                // long words with no vowels
                if ((lowkey.indexOf('a') == -1) && (lowkey.indexOf('e') == -1) && (lowkey.indexOf('i') == -1)
                                && (lowkey.indexOf('o') == -1) && (lowkey.indexOf('u') == -1)
                                && (lowkey.indexOf('y') == -1)) {
                    isIt = true;
                }
                // stack of letters?
                else if (abc.indexOf(key) != -1) {
                    isIt = true;
                }
            }
            // key made of two runs of consecutive letters
            if (!isIt) {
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
                    if (key.equals("cyclo") && (!pct.equals("~HY|_") || lastpct.equals("~HY|_"))) {
                        isIt = false;
                    }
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

            if (!isIt) {
                dest = dest + lowkey;
                dest = dest + pct;
            } else {
                for (i = 0; i < lenkey; ++i) {
                    // each letter becomes ~^X|_ (upper case) or ~`X|_ (lower case)
                    char ch = key.charAt(i);
                    char uc = Character.toUpperCase(ch);
                    dest = dest + ((ch == uc) ? "~^" : "~`") + uc + "|_";
                }
                dest = dest + pct;
            }

        }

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

        while ((pos = self.indexOf('_')) != -1)
        {
            keynext = 0;
            key = self.substring(0, pos + 1);
            self = self.substring(pos + 1);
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
                    if (key.charAt(1) == '_')
                        continue;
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

        from += ending;
        to += ending;
        g(from, to);

        // euphonization
        boolean flag;
        while ((pos = self.indexOf('@')) != -1)
        {
            flag = true;
            pp = self.indexOf("|_@");
            head = self.substring(0, pos - lenpct);
            String pct = self.substring(pos - lenpct, pos);
            dest = self.substring(0, pos + 1);
            tail = self.substring(pos + 1);
            if (pct.equals("~BG|_"))
            {
                self = head;
                self += pct;
                self += tail;
                continue;
            }
            else if (pos == pp + 2)
            {
                self = head;
                self += "@";
                self += pct;
                self += tail;
                continue;
            }

            int i;
            for (i = 0; i < noeu.length; i++)
            {
                if (dest.indexOf(noeu[i]) != -1)
                {
                    flag = false;
                    break;
                }
            }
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
                for (i = 0; i < ylok.length; i++)
                {
                    if (dest.indexOf(ylok[i]) != -1)
                    {
                        flag = true;
                        break;
                    }
                }
                if (dest.indexOf("quinon@") != -1)
                {
                    flag = false;
                }
            }
            else
                flag = false;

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
        g("ous~", "@oic~");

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
            g("@o", "o@");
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

        g("ic~", "~AC|_~");
        g("~AC|_~NL|_", "~AC|_");
        g("~HY|_~CL|_~SP|_acid~", "~HY|_~CL|_~");
        g("|_acid~", "|_@$SAN_~");

        for (int iv = 0; iv < va.length; iv++) {
            String from = "~AC|_";
            from += va[iv];
            String to = va[iv];
            to += "~AC|_";
            g(from, to);
        }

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
                self = head;
                self += "@";
                self += pct;
                self += tail;
            } else {
                self = head;
                self += pct;
                self += tail;
            }
        }
        g("~AC|_", "$SAN_");
    } // end : move acid

    //---------------------------------------------------------------------------
    // substitution with each numeral of num[ini..fin] put in place of '?'
    private void substnum(String from, String to, int ini, int fin) {
        int p = from.indexOf('?');
        int pp = to.indexOf('?');

        if ((p == -1) || (pp == -1)) {
            return;
        }
        if (ini < 0)
        {
            ini = 0;
        }
        if (fin >= 12)
        {
            fin = 11;
        }
        for (int i = fin; ini <= i; --i) {
            String str0 = from.substring(0, p) + num[i] + from.substring(p + 1);
            String str1 = to.substring(0, pp) + num[i] + to.substring(pp + 1);
            g(str0, str1);
        }
        g("?", "");

    } // end substnum sub

    //---------------------------------------------------------------------------
    // translation of numerals
    private void translnum() {
        int p;

        g("$", "$TMP_$");

        // move each $TMP_ marker in front of the punctuation marks before it, as $DUM_
        while ((p = self.indexOf("$TMP_")) != -1)
        {
            int numpct = 0;

            while (lenpct < p) {
                String pct = self.substring(p - 5, p);

                if ((pct.indexOf("~") != 0) || (pct.indexOf("|_") != 3)) {
                    break;
                }
                p -= lenpct;
                numpct++;
            }

            head = self.substring(0, p);
            dest = self.substring(p, p + (numpct * lenpct));
            tail = self.substring(p + ((numpct + 1) * lenpct));
            self = head;
            self += "$DUM_";
            self += dest;
            self += tail;
        }

        g("hyper$", "$TYO_$");
        g("super$", "$PER_$");
        g("per$", "$PER_$");
        g("sub$", "$HYP_$");
        g("hypo$", "$HYP_$");
        g("hemi$", "$HAN_$");
        g("sesqui$", "$3_$2_$");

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

        g("undeca$", "$10_$1_$");
        g("undec$", "$10_$1_$");
        substnum("?deca$", "$10_$NUM_?$", 0, 9);
        substnum("?dec$", "$10_$NUM_?$", 0, 9);

        g("$NUM_hen$", "$1_$");
        g("$NUM_do$", "$2_$");

        g("mono$", "$1_$");
        g("di$", "$2_$");
        g("tri$", "$3_$");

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

        g("$NUM_", "");
        g("$DUM_", "");
    }
}

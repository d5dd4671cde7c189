/*
 * Maps systematic names to retained names. A name is first looked up in a fixed table of exact
 * systematic spellings, then passed to TraditionalDictionary, depending on the traditional-name
 * options and on whether it is a whole name or a fragment. The class is abstract with only static
 * members, so it is used solely through get. Each lookup returns the input name unchanged when no
 * entry matches.
 */
package beldetia.marvin.io.formats.name.nameexport;

abstract class RetainedFullName {

    /**
     * Flat array of pairs: each even index holds a systematic name and the following odd index its
     * replacement, so the length must stay even. Keys are compared with equals, so a key must
     * match the generated name exactly, including every locant character. Several polycyclic keys
     * map to the same fullerene value, so the table is not one-to-one and cannot be read in
     * reverse.
     */
    private static String[] IUPACdictionary = {
        "ethyne",                        "acetylene" ,
        "methylbenzene",                 "toluene" ,
        "1,2-dimethylbenzene",           "1,2-xylene",
        "1,3-dimethylbenzene",           "1,3-xylene",
        "1,4-dimethylbenzene",           "1,4-xylene",
        "diastatane",                    "diastatine" ,
        "dibromane",                     "dibromine" ,
        "dichlorane",                    "dichlorine" ,
        "difluorane",                    "difluorine" ,
        "diiodane",                      "diiodine" ,
        "diazyne",                       "dinitrogen" ,
        "oxidanone",                     "dioxygen" ,
        "dioxidanyl",                    "hydroperoxyl" ,
        "hentriacontacyclo[12.11.34.1\u2075,\u2078.0\u00b2,\u00b3\u00b3.0\u00b3,\u2075\u00b9.0\u2074,\u00b2\u2075.0\u2076,\u00b2\u00b3.0\u2077,\u00b9\u00b2.0\u2079,\u2075\u2074.0\u00b9\u2070,\u2075\u2076.0\u00b9\u00b9,\u2075\u2079.0\u00b9\u00b3,\u00b2\u00b2.0\u00b9\u2075,\u2074\u00b2.0\u00b9\u2076,\u00b2\u00b9.0\u00b9\u2077,\u2074\u00b9.0\u00b9\u2078,\u00b2\u2078.0\u00b9\u2079,\u00b2\u2076.0\u00b2\u2070,\u00b2\u2074.0\u00b2\u2077,\u00b3\u00b2.0\u00b2\u2079,\u2074\u2070.0\u00b3\u2070,\u00b3\u2078.0\u00b3\u00b9,\u00b3\u2075.0\u00b3\u2074,\u2075\u2070.0\u00b3\u2076,\u2074\u2078.0\u00b3\u2077,\u2074\u2076.0\u00b3\u2079,\u2074\u2074.0\u2074\u00b3,\u2075\u2078.0\u2074\u2075,\u2075\u2077.0\u2074\u2077,\u2075\u2075.0\u2074\u2079,\u2075\u00b3.0\u2075\u00b2,\u2076\u2070]hexaconta-1(26),2,4(25),5,7(12),8(60),9,11(59),13,15,17,19,21,23,27,29(40),30,32,34,36(48),37,39(44),41,43(58),45(57),46,49,51,53,55-triacontaene" , "(C60-Ih)[5,6]fullerene" ,
        "hentriacontacyclo[10.10.38.0\u00b2,\u00b9\u2076.0\u00b3,\u00b9\u2074.0\u2074,\u2078.0\u2075,\u00b2\u00b3.0\u2076,\u00b3\u00b3.0\u2077,\u2075\u2070.0\u2079,\u00b9\u00b3.0\u00b9\u2070,\u2075\u00b9.0\u00b9\u00b9,\u2075\u2074.0\u00b9\u2075,\u2075\u2079.0\u00b9\u2077,\u00b2\u00b9.0\u00b9\u2078,\u2075\u2078.0\u00b9\u2079,\u2074\u00b9.0\u00b2\u2070,\u00b2\u2077.0\u00b2\u00b2,\u00b2\u2075.0\u00b2\u2074,\u00b3\u00b2.0\u00b2\u2076,\u00b3\u2070.0\u00b2\u2078,\u2074\u2070.0\u00b2\u2079,\u00b3\u2077.0\u00b3\u00b9,\u00b3\u2075.0\u00b3\u2074,\u2074\u2079.0\u00b3\u2076,\u2074\u2077.0\u00b3\u2078,\u2074\u2076.0\u00b3\u2079,\u2074\u00b3.0\u2074\u00b2,\u2075\u2077.0\u2074\u2074,\u2075\u2075.0\u2074\u2075,\u2075\u00b3.0\u2074\u2078,\u2075\u00b2.0\u2075\u2076,\u2076\u2070]hexaconta-1,3,5(23),6(33),7,9(13),10,12(60),14,16,18,20(27),21,24(32),25,28(40),29,31(35),34(49),36(47),37,39(43),41,44(55),45,48(52),50,53,56,58-triacontaene" , "(C60-Ih)[5,6]fullerene" ,
        "hentriacontacyclo[16.16.21.1\u00b2,\u2076.1\u2074,\u00b2\u00b3.1\u00b9\u00b2,\u00b9\u2075.1\u00b9\u2076,\u2074\u2070.1\u00b2\u2079,\u00b3\u00b2.0\u00b3,\u00b3\u00b3.0\u2075,\u00b2\u00b2.0\u2077,\u00b2\u2070.0\u2078,\u00b9\u00b3.0\u00b9\u2070,\u00b3\u2075.0\u00b9\u00b9,\u00b3\u2077.0\u00b9\u2074,\u00b9\u2079.0\u00b9\u2077,\u2075\u00b2.0\u00b2\u00b9,\u2075\u2075.0\u00b2\u2074,\u2075\u2074.0\u00b2\u2075,\u00b3\u2070.0\u00b2\u2076,\u2075\u00b3.0\u00b2\u2077,\u2075\u2070.0\u00b2\u2078,\u2074\u2078.0\u00b3\u2074,\u2074\u2075.0\u00b3\u2076,\u2074\u2074.0\u00b3\u2078,\u2074\u00b2.0\u2074\u00b9,\u2074\u2079.0\u2074\u00b3,\u2074\u2077.0\u2079,\u2076\u2070.0\u00b3\u00b9,\u2075\u2078.0\u00b3\u2079,\u2075\u2079.0\u2074\u2076,\u2075\u2077.0\u2075\u00b9,\u2075\u2076]hexaconta-1,3,5(22),6(60),7(20),8(13),9,11,14(19),15,17,21(55),23(58),24(54),25,27(50),28,30,32(57),33,35,37,39(59),40,42,44,46,48,51(56),52-triacontaene" , "(C60-Ih)[5,6]fullerene" ,
        "hentriacontacyclo[25.18.6.4\u00b2,\u2076.1\u00b3,\u2074\u00b9.1\u2079,\u00b9\u00b3.1\u00b9\u00b9,\u00b9\u2078.1\u00b2\u00b2,\u00b2\u2075.1\u00b2\u2078,\u00b3\u00b9.0\u2075,\u2074\u2070.0\u2077,\u00b3\u2079.0\u2078,\u00b3\u00b3.0\u00b9\u00b2,\u00b9\u2076.0\u00b9\u2074,\u00b3\u2070.0\u00b9\u2075,\u00b2\u00b3.0\u00b9\u2077,\u00b2\u00b9.0\u00b2\u2070,\u2074\u2076.0\u00b2\u2074,\u00b2\u2079.0\u00b2\u2076,\u2074\u2079.0\u00b3\u2074,\u00b3\u2078.0\u00b3\u2076,\u2075\u00b9.0\u00b3\u2077,\u2074\u00b2.0\u2074\u00b3,\u2075\u2070.0\u2074\u2075,\u2074\u2078.0\u2074,\u2075\u2079.0\u00b9\u2070,\u2075\u2077.0\u00b9\u2079,\u2076\u2070.0\u00b3\u00b2,\u2075\u2076.0\u00b3\u2075,\u2075\u00b3.0\u2074\u2074,\u2075\u00b2.0\u2074\u2077,\u2075\u2074.0\u2075\u2075,\u2075\u2078]hexaconta-1(45),2,4,6,8(33),9,11,13,15,17(21),18(55),19,22,24(29),25(54),26,28(53),30,32(56),34,36,38,40,42,44(52),46,48,50,57,59-triacontaene" , "(C60-Ih)[5,6]fullerene" ,
        "hexatriacontacyclo[13.12.43.0\u00b2,\u00b3\u2074.0\u00b3,\u00b3\u2076.0\u2074,\u2075\u00b2.0\u2075,\u00b2\u2077.0\u2076,\u2075\u2074.0\u2077,\u00b2\u2076.0\u2078,\u2075\u2076.0\u2079,\u2075\u2078.0\u00b9\u2070,\u00b2\u2075.0\u00b9\u00b9,\u00b2\u00b3.0\u00b9\u00b2,\u2075\u2079.0\u00b9\u00b3,\u00b2\u00b9.0\u00b9\u2074,\u2076\u2070.0\u00b9\u2076,\u00b2\u2070.0\u00b9\u2077,\u2074\u2075.0\u00b9\u2078,\u2074\u00b2.0\u00b9\u2079,\u00b3\u00b9.0\u00b2\u00b2,\u00b3\u2070.0\u00b2\u2074,\u00b2\u2078.0\u00b2\u2079,\u00b3\u00b3.0\u00b3\u00b2,\u2074\u00b9.0\u00b3\u2075,\u2074\u2070.0\u00b3\u2077,\u2075\u00b9.0\u00b3\u2078,\u2074\u2079.0\u00b3\u2079,\u2074\u00b3.0\u2074\u2074,\u2074\u2078.0\u2074\u2076,\u2077\u2070.0\u2074\u2077,\u2076\u2077.0\u2075\u2070,\u2076\u2076.0\u2075\u00b3,\u2076\u2075.0\u2075\u2075,\u2076\u2074.0\u2075\u2077,\u2076\u00b2.0\u2076\u00b9,\u2076\u2079.0\u2076\u00b3,\u2076\u2078]heptaconta-1(27),2,4,6,8(56),9(58),10,12(59),13(21),14,16(20),17(45),18(42),19(31),22,24(28),25,29,32,34,36,38(49),39(43),40,44(48),46(70),47(67),50,52,54,57(62),60,63,65,68-pentatriacontaene" , "(C70-D5h(6))[5,6]fullerene"
    };

    static String get(String name, boolean entireName) {
        // A null result means no table entry matched, and the original name is kept for the
        // traditional lookup.
        String res = get(name, IUPACdictionary);
        if (res!=null)
            name = res;
        // Because && binds tighter than ||, this reads (entireName and traditionalFullNames) or
        // (not entireName and traditionalFragmentNames): whole names follow one option, fragments
        // the other. The table replacement has already run, so TraditionalDictionary sees the
        // retained name when one exists, and its result can replace it again.
        if (entireName && State.getOptions().traditionalFullNames ||
                !entireName && State.getOptions().traditionalFragmentNames) {
            res = TraditionalDictionary.getTraditionalName(name);
            if (res!=null)
                name = res;
        }
        return name;
    }

    /**
     * Scans pairs from the end: i starts at length-2 and drops by 2, visiting only key slots down
     * to 0. For a 4-element array it checks index 2, then 0, and returns the element after the
     * match. If a key were duplicated, the later pair would win. Returns null when no key matches,
     * which the caller treats as keeping the name.
     */
    static String get(String systematicName, String[] dictionary) {
        for (int i=dictionary.length; (i-=2)>=0; )
            if (dictionary[i].equals(systematicName))
                return dictionary[i+1];
        return null;
    }

}

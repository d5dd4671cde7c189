/*
 * Repairs characters misread by OCR in chemical names, using three rewriters built from
 * alternating pattern and replacement arguments. Stage 1 always runs as the first correction. N2S
 * moves to stage 2, and then to stage 3, only after the previous text fails to import. Whenever
 * stage 3 changes anything, stages 1 and 2 are applied again to its output.
 */
package beldetia.naming.n2s;

import beldetia.naming.n2s.util.AutomatonRewriter;

public class OcrCorrector {	
	
private static final AutomatonRewriter stage1 = new AutomatonRewriter(
	"\u66f1", "\u7532",	// look-alike CJK characters
	"\u57b8", "\u70f7",
	"\u7b28", "\u82ef",
	"\u6c23", "\u6c27",
	"\u77f3\u514b", "\u786b",
	"\u8f7b", "\u7f9f",
	"\u5f84", "\u7f9f",
	"\u30d9\u30f3\u30b9\u30a2\u30df", "\u30d9\u30f3\u30ba\u30a2\u30df",
	
	"lH-", "1H-",	// l read instead of 1
	"lh-", "1H-",
	"(l-", "(1-",
	"(l,", "(1,",
	"[l-", "[1-",
	"[l,", "[1,",
	"[l\uff0c", "[1\uff0c",
	"[l]", "[1]",
	"(l ,", "(1,",
	"(l -", "(1-",
	"( l -", "(1-",
	"(-l", "(1-",
	"-l-", "-1-",
	"-l -", "-1-",
	"- l-", "-1-",
	"-i -", "-1-",
	"-l ,", "-1,",
	"- l -", "-1-",
	"- I -", "-1-",
	"-l,", "-1,",
	"- l,", "-1,",
	"-l'", "-1'",
	"-l(", "-1(",
	",l-", ",1-",
	", l-", ",1-",
	",l'", ",1'",
	"( l-", "(1-",
	"[ l-", "[1-",
	"{ l-", "{1-",
	",l ", ",1",
	"[I,", "[1,",
	"I H", "1H",
	"IH-", "1H-",
	"/-/", "H",
	"(I ", "(1 ",
	"lE", "1E",
	"lZ", "1Z",
	
	"oI", "ol", // misread letters
	"ox y", "oxy", 
	"0x", "ox",
	"0l", "ol", 
	"0n", "on",
	"0r", "or",
	"d0", "do",
	"l0", "lo",
	"m0", "mo",
	"n0", "no",
	"r0", "ro",
	"x0", "xo",
	"yI", "yl",
	"y I)", "yl)", 
	"y l", "yl",
	"y\\", "yl",
	"y1", "yl",
	"y 1", "yl",
	"yl iden", "yliden", 
	"icacid", "ic acid", 
	"\u00a5", "y",
	"|H", "1H",
	"|", "l",
	"fIuor", "fluor", 
	"chIor", "chlor",
	"\ufb02uor o", "fluoro", 
	"nieth", "meth",
	"\u039br", "N",
	"\u039bT-", "N-",
	"\u039b/", "N", 
	"/V", "N",
	"7V", "N",
	"iV-", "N-",
	"A/-", "N-", 

	" \ufb02", "fl", 
	"<,>", "'",
	"_", "-",	// underscore as minus
	"- -", "-",
	"-- ", "-");
    

	
	public static String correctOCRerrors(String name) {		
		// Stage 1 uses rewriteOverlapping, while the later stages use rewrite.
		name = stage1.rewriteOverlapping(name);
		
		// A leading "l" before a dash becomes "1-". For example, "l -methylpyrrole" is cut after
		// its first '-' and becomes "1-methylpyrrole".
		if ( name.startsWith( "l-" ) ) {
			name = "1-" + name.substring( name.indexOf( '-' ) + 1 );
		} else if ( name.startsWith( "l -" ) ) {
			name = "1-" + name.substring( name.indexOf( '-' ) + 1 );
		} 
		
		return name;
	}


/**
 * Entries such as "rn" to "m" also match correct spellings, so this table is reached only after
 * the stage-1 text has failed to import.
 */
private static final AutomatonRewriter stage2 = new AutomatonRewriter(
	"l H", "1H", // l as H
	"lH", "1H",
	"lff", "1H",
	"!H", "1H",
	"I-I", "H",
	
	"lS", "1S", // l spotted as S
	"lR", "1R", // l spotted as R
	"(ls,", "(1s,",
	"(lr,", "(1r,",	
	
	
	"-y)", "-yl",
	"-y]", "-yl",
	"vliden", "yliden",
	"ethy)", "ethyl",
	"ethy]", "ethyl",
	
	"rn", "m",
	"hn", "im",
	"pema", "penta",
	
	" 1 ", "1",
	
	"d1Hydro",	"dihydro",
	"bydro",	"hydro",	
	"hyclro", 	"hydro",
	"yciro", 	"ydro",	
	"vdro", 	"ydro",
	"cydo", 	"cyclo",
	"cvclo",	"cyclo",	
	"Cvclo",	"Cyclo",
	"cvano",	"cyano",
	"Cvano",	"Cyano",
	"oxv", 		"oxy",	
	"\u00f6l", 		"ol",	
	"n\u00f6", 		"no",
	"naphthylidin", "naphthyridin",
        "()",  "0",
        "[phi]", "rp" 
); 
	public static String correctOCRerrorsStage2(String name) {
		return stage2.rewrite(name);
	}

private static final AutomatonRewriter stage3 = new AutomatonRewriter(
	
	"- ", "",
	
	"pli", "ph",
	"pb", "ph",
	"tb", "th",
	"vl", "yl",
	"y!", "yl",
	"It", "H",
	"bLit", "but",
	"flLior", "fluor", 
	
	"-S-", "-5-",	
	"-s-", "-5-",
	"(5)", "(S)",
	"8)", "S)");

	/**
	 * Examples: "11-chloro…" loses its first digit and becomes "1-chloro…", but "10-…" is kept
	 * because '0' is outside 1–9. A trailing 'o' is dropped only from names of at least 15
	 * characters, and "(i)-" becomes "(±)-" only in names of at least 10 characters.
	 */
	public static String correctOCRerrorsStage3(String name) {
		String originalName = name;
		name = stage3.rewrite(name);
		
		// check for l/1 mixups
		if ( name.length() >= 3 ) {
			char c1 = name.charAt( 0 );
			char c2 = name.charAt( 1 );
			char c3 = name.charAt( 2 );
			if ( ( c1 >= '1' && c1 <= '9' ) && ( c2 >= '1' && c2 <= '9' ) && ( c3 == '-' ||  c3 == ',') ) {
				name = name.substring( 1 );
			}
		}

		// remove ending 'o'
		if ( name.endsWith("o") && name.length() >= 15 ) {
			name = name.substring( 0, name.length() - 1 );
		}
		
		// (i) -> (+-)
		if ( name.length() >= 10 ) {
			if ( name.startsWith("(i)-") ) {				
				name = "(\u00b1)-" + name.substring( 4 );
			}
		}
		
		// The comparison is against the text on entry, so a change made by any step above reruns
		// stages 1 and 2.
		if ( ! name.equals( originalName ) ) {
			name = correctOCRerrors( name );
			name = correctOCRerrorsStage2(name);			
		}
				
		return name;
	}
}

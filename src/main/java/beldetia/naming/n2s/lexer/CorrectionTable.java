/*
 * Maps an input character to the characters the lexer may read in its place when it cannot go on;
 * findCorrection counts each such substitution as one correction.
 */
package beldetia.naming.n2s.lexer;

public class CorrectionTable {

	public CorrectionTable() {
		corrections['0'] = "o".toCharArray();
		corrections['f'] = "t".toCharArray();
		corrections['i'] = "lt".toCharArray();
		corrections['l'] = "i".toCharArray();
		corrections['r'] = "nm".toCharArray();
		corrections['v'] = "y".toCharArray();
		corrections['D'] = "l".toCharArray();
		corrections['I'] = "l".toCharArray();
		corrections['\u00a5'] = "y".toCharArray(); //0xA5
	}
	static public CorrectionTable instance = new CorrectionTable();
	
	private char[][] corrections = new char[166][];
	
	char[] getCorrections(int c) {
		// Codes outside 0 to 165 give null, and so do codes with no entry. This includes -1 at end
		// of input.
		if(c < corrections.length && c >= 0)
			return corrections[c];
		return null;
	}
	
	
}

package beldetia.naming.n2s;

import beldetia.calculations.clean.Cleaner;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.util.HTTP;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UtilLegacy {
   
	public static final int PRIME = 1000000; // Added to a locant for each prime mark.
	public static final int LETTER = 100;

	// Greek letters.
	public static final int ALPHA = Integer.MAX_VALUE - 3;
	public static final int BETA = Integer.MAX_VALUE - 2;
	public static final int GAMMA = Integer.MAX_VALUE - 1;
	public static final int OMEGA = Integer.MAX_VALUE;

	
	/**
	* Checks whether the given operator is a Greek letter.
	* 
	*/
	public static boolean isGreekLetter(int numbering) {
		// Only alpha, beta and gamma count; OMEGA gives false.
		return numbering == ALPHA || numbering == BETA || numbering == GAMMA;
	}
	
	/**
	* Converts a Greek letter to its numbering, or -1 if it is not a Greek letter.
	* 
	*/
	public static int greekLetterToNumbering(int greekLetter) {
		switch(greekLetter) {
			case ALPHA : return 1;
			case BETA : return 2;
			case GAMMA : return 3;
			default : return -1;
		}
	}

	/**
	 * Changes the string value of a locant to its integer value.  
	 */
	public static int stringToLocant(String locant) {
		// A plain integer, signed or not, is returned as is. Otherwise digits build a number, a
		// lower-case letter multiplies by LETTER and adds its place (a=1), an upper-case letter
		// multiplies by LETTER and adds 30 plus its place (A=30), and each prime adds PRIME. For
		// example "2a" is 201, "4A" is 430 and "3a'" is 1000301.
		try {
			return Integer.parseInt(locant);
		} catch (NumberFormatException e) { }
		if (locant.equals("alpha")) return ALPHA;
		if (locant.equals("beta")) return BETA;
		if (locant.equals("gamma")) return GAMMA;
		int value = 0;
		char[] chloc = locant.toCharArray();
		for (int i = 0; i < chloc.length; i++) {
			if (Character.isDigit(chloc[i])) {
				value *= 10;
				value += Character.getNumericValue(chloc[i]);
			} else if (Character.isLowerCase(chloc[i])) {
				// A lower-case letter with no number before it marks an invalid locant.
				if (value == 0) {
					return -1;
				}
				value *= LETTER;
				int asc = chloc[i];
				value += (asc - 'a' + 1);
			} else if (Character.isUpperCase(chloc[i])) {
				value *= LETTER;
				int asc = chloc[i];
				value += 30 + (asc - 'A');
			} else if (chloc[i] == '\'') {
				value += PRIME;
			} else if (chloc[i] == '"') {
				value += 2 * PRIME;
			}
		}
		// Input with no digits or letters becomes 1.
		return Math.max(value, 1);
	}
	
	/**
	 * Cuts the CXSMILES extension from " |", then anything from the first "{"; null gives "".
	 */
	public static String basicSmiles(String cxsmiles) {
		String res = cxsmiles;
		if(res == null) {
			return "";
		}
		int start = res.indexOf(" |");
		if(start != -1) {
			res = res.substring(0, start);
		}
		start = res.indexOf("{");
		if(start != -1) {
			res = res.substring(0, start);
		}
		return res;
	}

	/**
	 * Checks if the given structure is a chain, which means that only carbon atoms are in it.
	 * @param cxsmiles the structure
	 * @return pure chain
	 */
	public static boolean isChain(String cxsmiles) {
		// The "Chain}" suffix is accepted before stripping. Otherwise only C, = and # may remain,
		// so branches or ring-closure digits make it not a chain.
		if (cxsmiles.endsWith("Chain}")) {
			return true;
		}
		String smiles = basicSmiles(cxsmiles);
		return smiles.replaceAll("[C=#]", "").length() == 0;
	}

	/**
	 * Checks if the given token is a numbering, meaning that it is a locantList or
	 * it is a square bracket with a locantList inside.
	 * @param token A Parse Token
	 * @return true if the token is a numbering
	 */
	public static boolean isNumbering(Token token) {
		if (token instanceof LocantList) {
			return true;
		}
		if (!(token instanceof BracketToken)) {
			return false;
		}
		BracketToken bracket = (BracketToken)token;
		if (bracket.getInsideLength() != 1) {
			return false;
		}
		return bracket.getInside().get(0) instanceof LocantList;
	}

	/**
	 * Counts the given char or string occurences in the given string.
	 * @param str [String] The string where we count
	 * @param pattern [String] Char or string that we count
	 * @return the count
	 */
	public static int matchCount(String str, String pattern) {
		int count = 0;
		int index = -1;
		// The search resumes one past the last hit, so matches may overlap: "aaa" holds "aa"
		// twice. The index-unchanged test ends the loop for an empty pattern, which counts as
		// length + 1.
		while (index != (index = str.indexOf(pattern, index + 1)) && index > -1) {
			count++;
		}
		return count;
	}

	/**
	 * Returns the number of the atoms without the hydrogens
	 * @param smiles
	 * @return the atom count
	 */
	public static int atomCount(String smiles) {
		// This exact string counts as no atoms.
		if (smiles.equals("[HWE]")) {
			return 0;
		}
		// Text from the first "{" on is dropped, unless "{" is the first character.
		if (smiles.indexOf("{") > 0) {
			smiles = smiles.substring(0, smiles.indexOf("{"));
		}
		int counter = 0;
		char[] charsmiles = smiles.toCharArray();
		for (int i = 0; i < charsmiles.length; i++) {
			// A letter counts unless it is h, or an H not followed by a lower-case letter, or a
			// lower-case letter after an upper-case one. So Cl, Br and Hg count once, and aromatic
			// c always counts.
			if (Character.isLetter(charsmiles[i])
					&& (charsmiles[i] != 'H' || (i < charsmiles.length - 1 && Character.isLowerCase(charsmiles[i+1])))
					&& charsmiles[i] != 'h' 
					&& (Character.isUpperCase(charsmiles[i]) || charsmiles[i] == 'c'
							|| (i > 0 && !Character.isUpperCase(charsmiles[i - 1])) || i == 0)) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Checks whether the given atom's atno is the given number.
	 * @param atom
	 * @param atno
	 * @return true if the atom has the given atno
	 */
	public static boolean isAtom(MolAtom atom, int atno) {
		if (atom == null) {
			return false;
		}
		return atom.getAtno() == atno;
	}

	public static boolean isOxygen(MolAtom atom) {
		return isAtom(atom, 8);
	}
	
	public static boolean isOxygenOrAnalog(MolAtom atom) {
		return isAtom(atom, 8) || isAtom(atom, 16) || isAtom(atom, 34) || isAtom(atom, 52);
	}

	public static boolean isNitrogen(MolAtom atom) {
		return isAtom(atom, 7);
	}

	public static boolean isRGroup(MolAtom atom) {
		return isAtom(atom, 134);
	}

	/**
	 * Returns true if the given Str is a HeteroAtomStr.
	 * @param struc
	 * @return true for a HeteroAtomStr
	 */
	public static boolean isHetero(Str struc) {
		if (struc instanceof HeteroAtomStr) {
			return true;
		}
		return false;
	}

	/**
	 * Adds a bond between two MolAtoms in the given type. If it is a stereo
	 * bond type, it try to calculate the stereocenters.
	 * @param mol
	 * @param atom1
	 * @param atom2
	 * @param type
	 */
	public static void addBond(Molecule mol, MolAtom atom1, MolAtom atom2, int type) {
		// Self-bonds and duplicate bonds are refused before the molecule changes.
		if (atom1.equals(atom2) || atom1.isBoundTo(atom2)) {
			throw new NameImportException("Error during building the molecule.");
		}
		MolBond bond = new MolBond(atom1, atom2, type);
		mol.add(bond);
		// Only for stereo bond types (bits 0x30) in a molecule without coordinates: the molecule
		// is cleaned to 2D, then the bond's flags are set to the type again.
		if ((type & 0x30) != 0 && mol.getDim() == 0) {
			Cleaner.clean(mol, 2, null);
			bond.setFlags(type);

		}
	}
	/**
	 * This function is used to get the smiles index of an atom in a smiles string. 
	 * If the given element number is larger than the length of the smiles, 
	 * it returns with the length of the smiles.
	 * If the number is negative or zero, it is treated as 1.
	 * @param smiles the SMILES
	 * @param position
	 * @return the smiles index of the atom.
	 */
	public static int getLastIndexOfElement(String smiles, int position) {
		int tmppos;
		// With an atom map ":n]", the end lies just before the next '[' or unbalanced ')' after
		// that atom, so its branches are included. Without a map, atoms are counted from the
		// start, and a bracket atom counts once.
		tmppos = smiles.indexOf(":" + Integer.toString(position) + "]");
		if (tmppos > -1) {
			String tmp = smiles.substring(tmppos + Integer.toString(position).length() + 2);
			int j;
			int bracketCounter = 0;
			for (j = 0; j < tmp.length() && (bracketCounter != 0 || (tmp.charAt(j) != '[' && tmp.charAt(j) != ')')); j++) {
				if (tmp.charAt(j) == '(') {
					bracketCounter++;
				}
				if (tmp.charAt(j) == ')') {
					bracketCounter--;
				}
			}
			return tmppos + smiles.substring(tmppos).indexOf(']') + j;
		}

		char[] charsmiles = smiles.toCharArray();
		// Positions below 1 are treated as 1; a position past the string length returns the
		// length.
		if (position <= 0) {
			position = 1;
		}
		if (position > charsmiles.length) {
			return charsmiles.length;
		}

		int bracketCounter = 0;
		int counter = 0;
		int i = -1;
		while (counter <= position && i < charsmiles.length - 1) {
			i++;
			if (bracketCounter == 0) {
				if (Character.isLetter(charsmiles[i]) && (Character.isUpperCase(charsmiles[i]) || charsmiles[i] == 'c'
						|| (i > 0 && !Character.isUpperCase(charsmiles[i - 1])) || i == 0)) {
					counter++;
				} else if (counter == position && charsmiles[i] == '[') {
					break;
				}
			}
			if (charsmiles[i] == '[') {
				if (bracketCounter == 0) {
					counter++;
				}
				bracketCounter++;
			}
			if (charsmiles[i] == ']') {
				bracketCounter--;
			}
		}
		// A bond symbol just before the stop belongs to the next atom, so it is excluded.
		if (i > 0 && (charsmiles[i - 1] == '#' || charsmiles[i - 1] == '=')) {
			i--;
		}
		if (i != 0 && !(i == charsmiles.length - 1 && counter <= position)) {
			return i - 1;
		}
		return i;
	}

	/**
	 * Returns the first smiles index of the atom at the given position.
	 * The '(' and ')' characters after the previous atom are skipped.
	 * @return n>=0 the index of the first atom of the typed one
	 */
	public static int getFirstIndexOfElement(String smiles, int position) {
		String seps = "()";
		int tmppos;
		tmppos = smiles.indexOf(":" + Integer.toString(position) + "]");
		if (tmppos > -1) {
			// With an atom map, the start is the '[' that opens that atom.
			String tmp = smiles.substring(0, tmppos);
			return tmp.lastIndexOf("[");
		}
		if (position <= 1) {
			return 0;
		}
		// Starts one past the end of the previous atom and skips any '(' or ')' there.
		int pos = getLastIndexOfElement(smiles, position - 1) + 1;
		for (; seps.indexOf(smiles.charAt(pos)) > -1; pos++);
		return pos;
	}

	/**
	 * Checks whether the given name equals the key, or the key without
	 * its trailing e character.
	 * @param name
	 * @param key
	 * @return true if the name matches
	 */
	public static boolean isName(String name, String key) {
		if (key.equals(name)) {
			return true;
		}
		// A trailing "e" of the key is optional, e.g. key "ethane" also matches "ethan".
		if (key.endsWith("e") && key.substring(0, key.length() - 1).equals(name)) {
			return true;
		}
		return false;
	}
	private static final int DEFAULT_TIMEOUT = 60000;//60 seconds
	
	/**
	 * Reads the content at an URL.
	 * @param url 
	 * @return the text content
	 * @throws IOException
	 */
	public static String readURL(String url) throws IOException {
	      // A malformed URL is rethrown as IOException, so callers handle one exception type.
	      // Lines are joined with '\n', so non-empty content always ends with '\n'.
	      try {
	         URL uri = new URL(url);
	         URLConnection conn = uri.openConnection();
	         // DEFAULT_TIMEOUT is in milliseconds, as URLConnection expects.
	         conn.setConnectTimeout(DEFAULT_TIMEOUT);
	         BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	         StringBuilder res = new StringBuilder();
	         for (String line; (line = reader.readLine()) != null; ) {
	             res.append(line).append('\n');
	         }
	         return res.toString();
	      } catch (MalformedURLException e) {
	          throw new IOException(e);
	      }
	}

	/**
	 * Reads the content at an URL, sending the referer.
	 */
	public static String readURL(String url, String referer) throws IOException {
		return HTTP.readURL(url, referer);
	}
	/**
	* @param atom an atom
	* @return whether the given atom is part of a ring or not
	*/
	public static boolean isRingAtom(MolAtom atom) {
		   // Same behaviour as Util.isRingAtom.
		   try {
		      int i = atom.getBondCount();
		      while (--i >= 0) {
		         if (atom.getParent().isRingBond(atom.getParent().indexOf(atom.getBond(i)))) {
		            return true;
		         }
		      }
		      return false;
		   } catch (RuntimeException e) {
		       // e.g. the atom is not part of any molecule
		      return false;
	   }
	}
}

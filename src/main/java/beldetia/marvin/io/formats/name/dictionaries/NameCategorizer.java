/*
 * Classifies name strings with simple text tests. A formula is any string containing "CH",
 * starting with "[", or written as capital letters each followed by at most two digits. A name
 * must not be a formula and must be more than half letters. isSameName standardizes both names,
 * then compares only their digits, hyphens and parentheses, reading square brackets as
 * parentheses.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.Standardize;
import beldetia.util.LoggingUtil;

import java.util.logging.Logger;

public class NameCategorizer {

    private static final Logger logger = LoggingUtil.getLogger(NameCategorizer.class);

	public static boolean isChemicalFormula(String nam) {
		if (nam.indexOf("CH") != -1) {
			return true;
		}

		if (nam.startsWith("[")) {
			return true;
		}

		if (isCondensedFormula(nam)) {
			return true;
		}

		return false;
	}

	private static boolean isCondensedFormula(String str) {
		int i = 0;
		int digitCount = 0;

		while (i < str.length()) {
			char ch = str.charAt(i++);

			// Lowercase letters such as the "l" in "Cl", spaces and leading digits all fail the
			// test.
			if (ch < 'A' || ch > 'Z') {
				return false;
			}

			int consecutiveDigits = 0;

			while (i < str.length() && isDigit(str.charAt(i))) {
				i++;
				digitCount++;

				if (++consecutiveDigits > 2) {
					return false;
				}
			}
		}

		// Integer division: "C6H12O6" has 4 digits against 7 / 3 = 2 and passes; "CO" and the
		// empty string pass as well, since 0 >= 0.
		return digitCount >= str.length() / 3;
	}

	private static boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
    }

	public static boolean looksSystematic(String nam) {
		if (nam.length() > 30) {
			return true;
		}

		return false;
	}

	public static boolean looksLikeName(String nam) {
		if (NameCategorizer.isChemicalFormula(nam)) {
			return false;
		}

		int lettersCount = 0;

		for (char ch : nam.toCharArray()) {
			if (Character.isLetter(ch)) {
				lettersCount++;
            }
		}

		return lettersCount > nam.length() / 2;
	}

	public static boolean isSameName(String name1, String name2) {
		name1 = Standardize.get(name1);
		name2 = Standardize.get(name2);

		name1 = keepUniversalChars(name1);
		name2 = keepUniversalChars(name2);

		// Only digits, hyphens and brackets survive keepUniversalChars, so a name keeping fewer
		// than three of them, such as "benzene", which keeps none, never counts as the same.
		if (name1.length() < 3) {
			return false;
		}

		if (name1.equals(name2)) {
			return true;
        }

		logger.fine("Different:\n"+ name1 + '\n' + name2);
		return false;
	}

	private static String keepUniversalChars(String name) {
		StringBuffer res = new StringBuffer();

		for (char ch : name.toCharArray()) {
			char universal = toUniversal(ch);

			if (universal != 0) {
				res.append(universal);
            }
		}

		return res.toString();
	}

	private static char toUniversal(char ch) {
		if ('0' <= ch && ch <= '9') {
			return ch;
		}

		switch (ch) {
			case '(':
			case ')':
			case '-':
				return ch;

			case '[':
				return '(';

			case ']':
				return ')';

			default:
				return 0;
		}
	}

}

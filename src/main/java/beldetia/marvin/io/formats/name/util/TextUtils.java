package beldetia.marvin.io.formats.name.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TextUtils {
	/**
	 * This is a simple split, it does not contain many cool features of
	 * various Java .split() parts, but it does not use regexes either, which allows
	 * faster operation.
	 *
	 * Returned string array has no null members
	 */
	public static String[] split(String line, char separator) {
		if (line == null) return null;

		ArrayList<String> res = new ArrayList<String>();

		// Unlike String.split, empty parts are kept: "a,,b," gives ["a", "", "b", ""], and ""
		// gives [""].
		int cur = 0; int end = line.length();
		while (true) {
			int start = cur;
			while (cur < end && line.charAt(cur) != separator) cur++;
			String part = line.substring(start, cur);
			res.add(part);
			if (cur == end) break;
			cur++;
		}

		return res.toArray(new String[res.size()]);
	}

	/**
	 * Splits at the first occurrence of a separator character. Returns
	 * an array of size 1 if there is no separator, of size 2 otherwise.
	 */
	public static String[] splitFirst(String line, char separator) {
		if (line == null) return null;
		int sep = line.indexOf(separator);
		if (sep == -1) return new String[]{line};

		String[] res = new String[2];
		res[0] = line.substring(0, sep);
		// Only the first separator splits: "a=b=c" gives ["a", "b=c"].
		res[1] = line.substring(sep+1);

		return res;
	}
	
	public static String[] splitWhitespaceSeparated(String line) {
		List<String> res = new ArrayList<String>();
		// StringTokenizer splits on space, tab, newline, CR and form feed, and never returns empty
		// tokens.
		StringTokenizer st = new StringTokenizer(line);
		while (st.hasMoreElements()) {
			res.add(st.nextToken());
		}
		return res.toArray(new String[res.size()]);
	}
	
	/**
	 * @return the input string if it doesn't end with "suffix", or without the
	 * suffix, if it does.
	 */
	public static String removeSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/**
	 * Truncates the string starting from the first occurrence of the specified string.
	 * @param string
	 * @param from
	 */
	public static String removeStartingFrom(String string, String from) {
		// An empty "from" is found at index 0, so the result is "".
		int start = string.indexOf(from);
		if (start == -1) return string;
		return string.substring(0, start);
	}
	
	/**
	 * Checks whether the string contains only digits or not
	 * @param text
	 */
	public static boolean isNumber(String text) {
		return isNumber(text, false);
	}
	
	/**
	 * Checks whether the string contains only digits or not
	 * @param text
	 */
	public static boolean isNumber(String text, boolean loose) {
		// Only digits count; signs and decimal points make this false. With loose, full-width
		// digits U+FF10 to U+FF19 are accepted too.
		if (text == null || text.isEmpty()) {
			return false;
		}
		for (int i = text.length(); --i >= 0; ) {
			if (!isDigit(text.charAt(i), loose)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isDigit(char c, boolean loose) {
		if (c >= '0' && c <= '9'
				|| (loose && c >= '\uFF10' && c <= '\uFF19')
				) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks whether the string contains only whitespace characters.
	 */
	public static boolean isWhitespace(String text) {
		// An empty string counts as whitespace.
		for (int i = text.length(); --i >= 0; ) {
			if (!isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isWhitespace(char c) {
		return Character.isWhitespace(c);
	}
	
	/**
	 * Performs URL-encoding of a string, that is replaces special
	 * characters with '%' sign and their hex value. Space characters
	 * are encoded as "%20".
	 *
	 * @param name
	 *            String to be encoded
	 * @return Encoded string
	 */
	public static String URLencode(String name) {
		String encodedName = null;
		try {
			// URLEncoder turns a literal '+' into %2B, so the replace below only touches spaces:
			// "a b+c" gives "a%20b%2Bc".
			encodedName = URLEncoder.encode(name, "UTF-8");
			// Not '+' but %20 in queries
			encodedName = encodedName.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// for UTF-8 this will never happen
			throw new RuntimeException(e);
		}
		return encodedName;
	}

	/**
	 * A helper method which returns a simple string to be used in a format where
	 * an s is added if number is not equal to one (e.g. scores, attempt(s) ).
	 * @param number
	 */
	public static String plural(int number) {
		// Zero also gives "s", as in "0 attempts".
		if (number == 1) return "";
		return "s";
	}
	
	/**
	 * @return position after the last occurrence of the key string in the string.
	 */
	public static int lastIndexAfter(String string, String key) {
		int index = string.lastIndexOf(key);
		if (index == -1) {
			return -1;
		} else {
			// Example: "a.b.c" with key "." gives 4. -1 means the key does not occur.
			return index + key.length();
		}
	}
	
	/**
	 * Gets the first line of the text. Returns null if the text is empty.
	 */
	public static String firstLine(String string) {
		StringTokenizer tokenizer = 
			new StringTokenizer(string, "\r\n", false);
		if (tokenizer.hasMoreTokens()) return tokenizer.nextToken();
		return null; 
	}

	public static String convertToSubscript(String string) {
		char[] chars = string.toCharArray();
		TextUtils.convertToSubscript(chars);
		return new String(chars);
	}

	public static void convertToSubscript(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c >= '0' && c <='9') {
				// Subscript digits 0 to 9 are contiguous from U+2080.
				chars[i] = (char) (0x2080 + (c - '0'));
			}
		}
	}
	
	public static String convertToSuperscript(String string) {
		char[] chars = string.toCharArray();
		TextUtils.convertToSuperscript(chars);
		return new String(chars);
	}
	
	public static void convertToSuperscript(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c >= '0' && c <='9') {
				// Superscript 1, 2 and 3 are in Latin-1 at U+00B9, U+00B2 and U+00B3; only 0 and 4
				// to 9 lie at U+2070 + d.
				if (c == '1') {
					chars[i] = (char) 0x00B9;
				} else if (c == '2') {
					chars[i] = (char) 0x00B2;
				} else if (c == '3') {
					chars[i] = (char) 0x00B3;
				} else {
					chars[i] = (char) (0x2070 + (c - '0'));
				}
			}
		}
	}

	public static int unicodeSubscriptNumberValue(char c) {
		if (c < '\u2080' || c > '\u2089')  return -1;
		return c - '\u2080';
	}
	
	public static int unicodeSuperscriptNumberValue(char c) {
		switch (c) {
		case '\u2070':
			return 0;
		case '\u00B9':
			return 1;
		case '\u00B2':
			return 2;
		case '\u00B3':
			return 3;
		case '\u2074':
			return 4;
		case '\u2075':
			return 5;
		case '\u2076':
			return 6;
		case '\u2077':
			return 7;
		case '\u2078':
			return 8;
		case '\u2079':
			return 9;
		}
		return -1;
	}
	
	/**
	 * Checks whether the character is a Unicode superscript digit.
	 * @param c
	 */
	public static boolean isUnicodeSuperscriptNumber(char c) {
		return unicodeSuperscriptNumberValue(c) >= 0;
	}

	public static String unicodeSuperscriptNumber(int n) {
		StringBuffer res = new StringBuffer();
		int start = 0;
		// A minus sign is put first, and digits are inserted after it, at index start.
		if (n < 0) {
			res.append('\u207B');
			n = -n;
			start = 1;
		}
		// Digits come least significant first and each one is inserted in front, so -42 gives
		// superscript minus, 4, 2. The do-while makes 0 produce one digit.
		do {
			int d = n % 10;
			char c;
			switch (d) {
			case 1:
				c = '\u00B9';
				break;
			case 2:
				c = '\u00B2';
				break;
			case 3:
				c = '\u00B3';
				break;
			default:
				c = (char) (0x2070 + d);
			}
			res.insert(start, c);
		} while ((n /= 10) != 0);
		return res.toString();
	}
	
	public static String unicodeSubscriptNumber(int n) {
		StringBuffer res = new StringBuffer();
		int start = 0;
		if (n < 0) {
			res.append('\u207B');
			n = -n;
			start = 1;
		}
		do {
			int d = n % 10;
			char c = (char) (0x2080 + d);
			res.insert(start, c);
		} while ((n /= 10) != 0);
		return res.toString();
	}

	public static char correspondingClosingBracket(char c) {
		switch (c) {
		case '\u3010':
			return '\u3011';
		case '\uFF3B':
			return '\uFF3D';
		// Any other character, ASCII brackets included, gives the char 0.
		default:
			return 0;
		}
	}
	
}

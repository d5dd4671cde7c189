package beldetia.marvin.io.formats.name.util;

public class NamingDataLoader {
	private static final byte[] key = {0, 0}; // placeholder key
	
	/**
	 * Encrypt the input string or provide the original input to the read
	 * command.
	 */
	public static String write(String input) {
		StringBuilder out = new StringBuilder(input);
		int k = 0;
		for (int i = 0, len = input.length(); i < len; ++i) {
			char c = out.charAt(i);
			// Each char is XORed with the next key byte in turn, starting at key[1]. k advances
			// for every char, including skipped ones.
			char coded = (char) (c ^ key[k = (k + 1) % key.length]);
			// A char is left alone if it is, or would become, CR or LF. This keeps line breaks in
			// place and makes write its own inverse.
			if (c != '\n' && c != '\r' && coded != '\n' && coded != '\r') {
				out.setCharAt(i, coded);
			}
		}
		return out.toString();
	}

	/**
	 * Decrypts an input string encrypted by write.
	 */
	public static String read(String input){
		return write(input);
	}
}

package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Array, locant and string helpers of the namer.
 */
public class Util {

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isVowel(char c) {
        return "aeiouy".indexOf(Character.toLowerCase(c)) >= 0;
    }

    public static boolean contains(int[] array, int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the key of the molecule in the structure dictionaries: its unique SMILES
     */
    public static String getDictionarySmiles(Molecule m) {
        return m.toFormat("smiles:u");
    }

    /**
     * @return the number of single-character edits that turn one string into the other
     */
    public static long levenshteinDistance(String s1, String s2) {
        int[] previous = new int[s2.length() + 1];
        int[] current = new int[s2.length() + 1];
        for (int j = 0; j <= s2.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= s1.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= s2.length(); j++) {
                int cost = s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[s2.length()];
    }
}

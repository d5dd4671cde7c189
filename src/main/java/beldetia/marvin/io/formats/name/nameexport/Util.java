package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Array, locant and string helpers of the namer.
 * <p>
 * Locants are encoded in an int. A non-negative locant packs a number
 * (bits 0-15), a count of primes (bits 16-19), a letter (bits 20-24, 1 for
 * 'a') and a superscript (bits 25-29), so a plain number is its own code:
 * 4 is "4", 4 with one prime is "4'", 4 with letter 1 is "4a" and 3 with
 * letter 1 and superscript 1 is "3a^1". 0 means no locant.
 * <p>
 * Negative values are special: -899 means no locant, -900 a blank one
 * (a detached substituent), -1 the "N" locant, {@link Part#heteroLocant}
 * codes lie below -1000000000, and the other group locants ("N'", "O",
 * "S ", ...) of {@link #groupLocant(String)} lie between -30000000 and
 * -19000000.
 */
public class Util {

    private static final int NUMBER_MASK = 0xffff;
    private static final int PRIME_SHIFT = 16;
    private static final int PRIME_MASK = 0xf;
    private static final int LETTER_SHIFT = 20;
    private static final int LETTER_MASK = 0x1f;
    private static final int SUPERSCRIPT_SHIFT = 25;
    private static final int SUPERSCRIPT_MASK = 0x1f;

    /** An unlocated substituent. */
    private static final int NO_LOCANT = -899;
    /** A detached substituent, written before the name with a space. */
    private static final int BLANK_LOCANT = -900;
    /** The "N" locant. */
    private static final int N_LOCANT = -1;
    /** Element symbol group locants: GROUP_BASE + ((symbol * 16 + primes) * 2 + detached). */
    private static final int GROUP_BASE = -20000000;
    /**
     * 26 capitals times 27 symbols each give 702 symbol codes, with 16 prime counts and a detached
     * bit for each.
     */
    private static final int GROUP_END = GROUP_BASE + 702 * 16 * 2;
    /** Other group locants, numbered in the order they are met. */
    private static final int REGISTERED_BASE = -30000000;
    /** Limit of the heteroatom locants of Part.heteroLocant(). */
    private static final int HETERO_LIMIT = -1000000000;

    private static final HashMap<String, Integer> registeredLocants = new HashMap<String, Integer>();
    private static final ArrayList<String> registeredLabels = new ArrayList<String>();

    public static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isVowel(char c) {
        // y counts as a vowel.
        return "aeiouy".indexOf(Character.toLowerCase(c)) >= 0;
    }

    public static boolean isLatinLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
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
        // Only two rows of the distance table are kept, so memory grows with the length of s2. An
        // empty s1 gives s2.length().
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
            // After the swap, previous holds the row just finished.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[s2.length()];
    }

    // ---- locants

    /**
     * Encodes a locant.
     * @param number the number
     * @param prime the count of primes
     * @param letter the letter, either as a count (1 for 'a') or as the character itself
     * @param superscript the superscript, 0 if none
     */
    public static int locant(int number, int prime, int letter, int superscript) {
        // Letter counts 1 to 26 lie below the character codes, so both forms can be given; 'c' and
        // 'C' both become 3.
        if (letter >= 'a' && letter <= 'z') {
            letter = letter - 'a' + 1;
        } else if (letter >= 'A' && letter <= 'Z') {
            letter = letter - 'A' + 1;
        }
        // Number up to 65535, up to 15 primes, letter up to 26 and superscript up to 31; anything
        // else throws IllegalArgumentException.
        if (number < 0 || number > NUMBER_MASK || prime < 0 || prime > PRIME_MASK
                || letter < 0 || letter > 26 || superscript < 0 || superscript > SUPERSCRIPT_MASK) {
            throw new IllegalArgumentException("Locant out of range: " + number + "/" + prime + "/"
                    + letter + "/" + superscript);
        }
        // 3a^1 is 3 | 1 << 20 | 1 << 25 = 34603011, and 4' is 4 + 65536 = 65540.
        return number | prime << PRIME_SHIFT | letter << LETTER_SHIFT | superscript << SUPERSCRIPT_SHIFT;
    }

    /**
     * @return the locant with the given count of primes added. Special
     *         (negative) locants are returned unchanged.
     */
    public static int locant(int locant, int prime) {
        // The count is passed through GeneralSpiroNamer.decode2 first. A zero result or a negative
        // locant returns the locant as it is.
        prime = GeneralSpiroNamer.decode2(prime);
        if (locant < 0 || prime == 0) {
            return locant;
        }
        return locant(getNumber(locant), getPrime(locant) + prime, getLetter(locant), getSuperscript(locant));
    }

    /**
     * @return the locant of an atom; the atom index itself if it is negative
     *         (a special locant), 0 if there is no numbering
     */
    public static int locant(int atom, int[] numbering, int[] primes) {
        // Negative atom indexes are special locants and pass through unchanged.
        if (atom < 0) {
            return atom;
        }
        if (numbering == null) {
            return 0;
        }
        return locant(numbering[atom], primes == null ? 0 : primes[atom]);
    }

    /**
     * @return the locants of the atoms
     * @see #locant(int, int[], int[])
     */
    public static int[] locants(int[] numbering, int[] primes, int[] atoms) {
        int[] res = new int[atoms.length];
        for (int i = atoms.length; --i >= 0;) {
            res[i] = locant(atoms[i], numbering, primes);
        }
        return res;
    }

    /**
     * Parses a locant written as in the aliases of the dictionaries,
     * e.g. "2", "10a", "3a^1" or "4a'".
     * @return the encoded locant, 0 if the string holds no numeric locant
     */
    public static int locant(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        int len = s.length();
        int i = 0;
        int number = 0;
        while (i < len && isDigit(s.charAt(i))) {
            number = number * 10 + s.charAt(i++) - '0';
        }
        // A string that does not start with a digit holds no numeric locant.
        if (i == 0) {
            return 0;
        }
        int prime = 0;
        int letter = 0;
        int superscript = 0;
        for (; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '\u2032') {
                prime++;
            } else if (c == '"' || c == '\u2033') {
                prime += 2;
            } else if (c >= 'a' && c <= 'z' && letter == 0) {
                letter = c - 'a' + 1;
            } else if (c == '^' || c == '{' || c == '}') {
                continue;
            } else if (isDigit(c) && letter != 0) {
                superscript = superscript * 10 + c - '0';
            } else if (superscriptDigit(c) >= 0) {
                superscript = superscript * 10 + superscriptDigit(c);
            } else {
                // Parsing stops at the first other character, so "10A" gives 10 and "2'3" gives
                // 2'.
                break;
            }
        }
        return locant(number, prime, letter, superscript);
    }

    private static int superscriptDigit(char c) {
        switch (c) {
            case '\u2070': return 0;
            case '\u00b9': return 1;
            case '\u00b2': return 2;
            case '\u00b3': return 3;
            case '\u2074': return 4;
            case '\u2075': return 5;
            case '\u2076': return 6;
            case '\u2077': return 7;
            case '\u2078': return 8;
            case '\u2079': return 9;
            default: return -1;
        }
    }

    /**
     * @return the printed form of the locant: number, letter, "^" and
     *         superscript, then primes, e.g. "3a^1'". "" for 0 and for
     *         special locants without text.
     */
    public static String locant(int locant) {
        if (locant == 0) {
            return "";
        }
        if (locant < 0) {
            String res = groupLocantString(locant);
            if (res != null) {
                return res;
            }
            if (locant <= HETERO_LIMIT) {
                // Negating through long keeps Integer.MIN_VALUE from overflowing.
                return Character.toString((char) ((-(long) locant - 1000000000L) % 100000));
            }
            return "";
        }
        StringBuilder res = new StringBuilder();
        res.append(getNumber(locant));
        int letter = getLetter(locant);
        if (letter != 0) {
            res.append((char) ('a' + letter - 1));
        }
        int superscript = getSuperscript(locant);
        if (superscript != 0) {
            res.append('^').append(superscript);
        }
        res.append(primes(getPrime(locant)));
        return res.toString();
    }

    /**
     * @return the number of the locant (special locants are returned unchanged)
     */
    public static int getNumber(int locant) {
        // The negative value comes back unchanged, so callers comparing numbers order special
        // locants below all plain ones.
        if (locant < 0) {
            return locant;
        }
        return locant & NUMBER_MASK;
    }

    /**
     * @return the count of primes of the locant
     */
    public static int getPrime(int locant) {
        if (locant < 0) {
            return 0;
        }
        return (locant >> PRIME_SHIFT) & PRIME_MASK;
    }

    /**
     * @return the letter of the locant: 0 if none, 1 for 'a'
     */
    public static int getLetter(int locant) {
        if (locant < 0) {
            return 0;
        }
        return (locant >> LETTER_SHIFT) & LETTER_MASK;
    }

    /**
     * @return the superscript of the locant, 0 if none
     */
    public static int getSuperscript(int locant) {
        if (locant < 0) {
            return 0;
        }
        return (locant >> SUPERSCRIPT_SHIFT) & SUPERSCRIPT_MASK;
    }

    /**
     * @return count primes, e.g. "''" for 2
     */
    public static String primes(int count) {
        switch (count) {
            case 0: return "";
            case 1: return "'";
            case 2: return "''";
            case 3: return "'''";
            default:
                if (count < 0) {
                    return "";
                }
                StringBuilder res = new StringBuilder(count);
                for (int i = 0; i < count; i++) {
                    res.append('\'');
                }
                return res.toString();
        }
    }

    /**
     * Encodes a locant given by a label in a characteristic group, e.g.
     * "N", "N'", "O", "S " (detached) or " " (blank).
     * @return the (negative) encoded locant, or null if the label is no
     *         group locant (null, or a numeric locant)
     */
    public static Integer groupLocant(String label) {
        if (label == null) {
            return null;
        }
        int len = label.length();
        // The order matters: "N" must be caught before symbolGroupLocant, which would otherwise
        // give it a symbol code.
        if (len == 0) {
            return NO_LOCANT;
        }
        if (label.equals(" ")) {
            return BLANK_LOCANT;
        }
        if (label.equals("N")) {
            return N_LOCANT;
        }
        // Labels starting with a digit are numeric locants, not group locants.
        if (isDigit(label.charAt(0))) {
            return null;
        }
        int code = symbolGroupLocant(label);
        if (code != 0) {
            return code;
        }
        // The registry is shared by all threads and only grows, so a label keeps its code for the
        // life of the class.
        synchronized (registeredLocants) {
            Integer res = registeredLocants.get(label);
            if (res == null) {
                res = REGISTERED_BASE + registeredLabels.size();
                // Room for 10000000 labels before the codes would run into the symbol range.
                if (res >= GROUP_BASE) {
                    throw new IUPACNamer.Failure("Too many group locants");
                }
                registeredLabels.add(label.intern());
                registeredLocants.put(label, res);
            }
            return res;
        }
    }

    /**
     * @return the code of an element symbol followed by primes and an
     *         optional space, 0 if the label is not of this form
     */
    private static int symbolGroupLocant(String label) {
        int len = label.length();
        char c = label.charAt(0);
        if (c < 'A' || c > 'Z') {
            return 0;
        }
        // Each capital spans 27 symbols: the bare capital, then the 26 lowercase seconds. "Cl"
        // gives 2 * 27 + 12 = 66.
        int symbol = (c - 'A') * 27;
        int i = 1;
        if (i < len && label.charAt(i) >= 'a' && label.charAt(i) <= 'z') {
            symbol += label.charAt(i++) - 'a' + 1;
        }
        int primes = 0;
        while (i < len && label.charAt(i) == '\'') {
            primes++;
            i++;
        }
        int detached = 0;
        if (i < len && label.charAt(i) == ' ') {
            detached = 1;
            i++;
        }
        // Anything left over, or more primes than fit the 4 prime bits, makes the label a
        // registered one instead.
        if (i != len || primes > 15) {
            return 0;
        }
        // "Cl" gives -20000000 + (66 * 16 + 0) * 2 + 0 = -19997888.
        return GROUP_BASE + (symbol * 16 + primes) * 2 + detached;
    }

    /**
     * @return the label of a group locant (" " for the blank locant, "" for
     *         no locant), null if the locant is no group locant
     * @see #groupLocant(String)
     */
    public static String groupLocantString(int locant) {
        if (locant == BLANK_LOCANT) {
            return " ";
        }
        if (locant == NO_LOCANT) {
            return "";
        }
        if (locant == N_LOCANT) {
            return "N";
        }
        // Reverses symbolGroupLocant: the lowest bit is the detached space, the next four bits the
        // primes, and the rest the symbol.
        if (locant >= GROUP_BASE && locant < GROUP_END) {
            int code = locant - GROUP_BASE;
            boolean detached = (code & 1) != 0;
            code >>= 1;
            int primes = code & 15;
            int symbol = code >> 4;
            StringBuilder res = new StringBuilder();
            res.append((char) ('A' + symbol / 27));
            if (symbol % 27 != 0) {
                res.append((char) ('a' + symbol % 27 - 1));
            }
            res.append(primes(primes));
            if (detached) {
                res.append(' ');
            }
            // Interned so equal labels share one string.
            return res.toString().intern();
        }
        if (locant >= REGISTERED_BASE && locant < GROUP_BASE) {
            synchronized (registeredLocants) {
                int index = locant - REGISTERED_BASE;
                // A code in the range but not yet registered gives null.
                return index < registeredLabels.size() ? registeredLabels.get(index) : null;
            }
        }
        return null;
    }

    private static boolean isGroupLocant(int locant) {
        // Covers the registered and the element symbol codes.
        return locant == BLANK_LOCANT || locant == NO_LOCANT || locant == N_LOCANT
                || locant >= REGISTERED_BASE && locant < GROUP_END;
    }

    /**
     * @return whether the locant is a special one that must always be
     *         printed, e.g. N or a locant on a heteroatom
     */
    public static boolean isSpecialLocant(int locant) {
        // The blank locant counts as special; only NO_LOCANT does not.
        return locant < 0 && locant != NO_LOCANT;
    }

    /**
     * @return whether the locant is written with letters, e.g. N, N', O
     */
    public static boolean letterLocant(int locant) {
        if (locant <= HETERO_LIMIT) {
            return true;
        }
        if (locant == NO_LOCANT || locant == BLANK_LOCANT || !isGroupLocant(locant)) {
            return false;
        }
        String label = groupLocantString(locant);
        return label != null && label.length() > 0 && Character.isLetter(label.charAt(0));
    }

    /**
     * Appends the locants separated by commas.
     */
    public static void printLocants(int[] locants, StringBuffer res) {
        boolean first = true;
        for (int i = 0; i < locants.length; i++) {
            String locant = locant(locants[i]);
            // Zero and NO_LOCANT print as "" and are skipped without a comma, while the blank
            // locant prints as a space.
            if (locant.length() == 0) {
                continue;
            }
            if (!first) {
                res.append(',');
            }
            res.append(locant);
            first = false;
        }
    }

    /**
     * Orders locants as in the lowest locant rules: by number, then letter,
     * superscript and primes, so 4 &lt; 4' &lt; 4a &lt; 5. Special locants
     * come first, group locants sorted by their label.
     */
    private static int compareLocants(int l1, int l2) {
        if (l1 == l2) {
            return 0;
        }
        if (l1 >= 0 && l2 >= 0) {
            // Compares bit 30, which locant() never sets, before the packed fields.
            int diff = (l1 >> 30) - (l2 >> 30);
            if (diff == 0) {
                diff = getNumber(l1) - getNumber(l2);
            }
            if (diff == 0) {
                diff = getLetter(l1) - getLetter(l2);
            }
            if (diff == 0) {
                diff = getSuperscript(l1) - getSuperscript(l2);
            }
            if (diff == 0) {
                diff = getPrime(l1) - getPrime(l2);
            }
            return diff;
        }
        // Any special locant sorts before every plain one.
        if (l1 >= 0) {
            return 1;
        }
        if (l2 >= 0) {
            return -1;
        }
        boolean group1 = isGroupLocant(l1);
        boolean group2 = isGroupLocant(l2);
        // Among special locants, the non-group codes (heteroatom codes included) come before group
        // locants.
        if (group1 != group2) {
            return group1 ? 1 : -1;
        }
        if (group1) {
            int diff = groupLabel(l1).compareTo(groupLabel(l2));
            if (diff != 0) {
                return diff;
            }
        }
        // Equal labels, and non-group codes, fall back to the raw value.
        return l1 < l2 ? -1 : 1;
    }

    private static String groupLabel(int locant) {
        String res = groupLocantString(locant);
        return res == null ? "" : res;
    }

    private static final Comparator<Integer> locantComparator = new Comparator<Integer>() {
        public int compare(Integer l1, Integer l2) {
            return compareLocants(l1, l2);
        }
    };

    private static int[] sortedLocants(int[] locants) {
        Integer[] boxed = new Integer[locants.length];
        for (int i = locants.length; --i >= 0;) {
            boxed[i] = locants[i];
        }
        Arrays.sort(boxed, locantComparator);
        int[] res = new int[locants.length];
        for (int i = locants.length; --i >= 0;) {
            res[i] = boxed[i];
        }
        return res;
    }

    private static int sign(int diff) {
        return diff < 0 ? -1 : diff > 0 ? 1 : 0;
    }

    // ---- comparisons (a positive result means that the second argument is preferred)

    /**
     * Compares the locants term by term in the given order, the first point
     * of difference decides: the lower locant is preferred.
     * @return negative if the first array is preferred, positive if the second one
     */
    public static int pointToPointComparison(int[] locants1, int[] locants2) {
        int len = Math.min(locants1.length, locants2.length);
        for (int i = 0; i < len; i++) {
            int diff = compareLocants(locants1[i], locants2[i]);
            if (diff != 0) {
                return sign(diff);
            }
        }
        // On an equal common prefix, the shorter array is preferred.
        return sign(locants1.length - locants2.length);
    }

    /**
     * Point to point comparison of the locants of two numberings at the given atoms.
     * @param atoms1 atoms of the first numbering, in the order of comparison
     * @param atoms2 atoms of the second numbering, in the order of comparison
     */
    public static int pointToPointComparison(int[] numbering1, int[] numbering2, IntVector atoms1, IntVector atoms2) {
        int len = Math.min(atoms1.size(), atoms2.size());
        for (int i = 0; i < len; i++) {
            int diff = compareLocants(numbering1[atoms1.get(i)], numbering2[atoms2.get(i)]);
            if (diff != 0) {
                return sign(diff);
            }
        }
        return sign(atoms1.size() - atoms2.size());
    }

    /**
     * Compares the elements term by term with the comparator, the first
     * point of difference decides.
     */
    public static <T> int pointToPointComparison(T[] a1, T[] a2, Comparator<? super T> comparator) {
        int len = Math.min(a1.length, a2.length);
        for (int i = 0; i < len; i++) {
            int diff = comparator.compare(a1[i], a2[i]);
            if (diff != 0) {
                return sign(diff);
            }
        }
        return sign(a1.length - a2.length);
    }

    /**
     * Compares two sets of locants: both are sorted in increasing order
     * (without changing the arguments) and compared term by term.
     * @return negative if the first set is lower, positive if the second one
     */
    public static int setComparison(int[] locants1, int[] locants2) {
        return pointToPointComparison(sortedLocants(locants1), sortedLocants(locants2));
    }

    /**
     * Set comparison of sorted positions (packed locants).
     */
    public static int setComparison(long[] positions1, long[] positions2) {
        // Sorted copies keep the arguments unchanged.
        long[] p1 = positions1.clone();
        long[] p2 = positions2.clone();
        Arrays.sort(p1);
        Arrays.sort(p2);
        int len = Math.min(p1.length, p2.length);
        for (int i = 0; i < len; i++) {
            if (p1[i] != p2[i]) {
                return p1[i] < p2[i] ? -1 : 1;
            }
        }
        return sign(p1.length - p2.length);
    }

    /**
     * Set comparison of the locants of the given atoms in two numberings.
     */
    public static int setComparison(int[] numbering1, int[] numbering2, IntVector atoms) {
        int[] locants1 = new int[atoms.size()];
        int[] locants2 = new int[atoms.size()];
        for (int i = atoms.size(); --i >= 0;) {
            locants1[i] = numbering1[atoms.get(i)];
            locants2[i] = numbering2[atoms.get(i)];
        }
        return setComparison(locants1, locants2);
    }

    /**
     * Compares the locants in increasing order (the first point of difference
     * rule applied to the ordered locants). The arguments are not changed.
     */
    public static int orderedComparison(int[] locants1, int[] locants2) {
        // Set comparison already sorts both arrays first.
        return setComparison(locants1, locants2);
    }

    /**
     * Compares two lists of strings (e.g. extra locants) term by term in
     * alphabetical order, null is lower than any string.
     */
    public static int alphabeticalPointToPointComparison(List l1, List l2) {
        int len = Math.min(l1.size(), l2.size());
        for (int i = 0; i < len; i++) {
            Object o1 = l1.get(i);
            Object o2 = l2.get(i);
            // Equal references, two nulls included, are a tie.
            if (o1 == o2) {
                continue;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }
            int diff = o1.toString().compareTo(o2.toString());
            if (diff != 0) {
                return sign(diff);
            }
        }
        return sign(l1.size() - l2.size());
    }

    /**
     * Alphanumerical order of substituent prefixes: letters are compared
     * first, ignoring locants, enclosing marks and italic prefixes (tert-,
     * sec-, N-, stereodescriptors, indicated hydrogen); ties are broken by the
     * full names (lower locants first).
     */
    public static int alphabeticalOrder(String name1, String name2) {
        // "tert-butyl" and "butyl" share the key "butyl"; the letters and digits then decide,
        // "butyl" before "tertbutyl".
        int diff = alphabeticalKey(name1).compareTo(alphabeticalKey(name2));
        if (diff != 0) {
            return diff;
        }
        diff = alphanumericalCharacters(name1).compareTo(alphanumericalCharacters(name2));
        if (diff != 0) {
            return diff;
        }
        return name1.compareTo(name2);
    }

    /**
     * @return the letters and digits of the name (locants first at the
     *         first point of difference, enclosing marks ignored)
     */
    private static String alphanumericalCharacters(String name) {
        StringBuilder res = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (isLatinLetter(c) || isDigit(c)) {
                res.append(c);
            }
        }
        return res.toString();
    }

    private static final String[] italicPrefixes = {
        "tert", "sec", "cis", "trans", "sym", "asym", "gem", "vic", "endo", "exo", "syn", "anti",
        "rac", "rel", "meso", "erythro", "threo", "o", "m", "p", "n"
    };

    private static String alphabeticalKey(String name) {
        StringBuilder res = new StringBuilder(name.length());
        int len = name.length();
        int i = 0;
        while (i < len) {
            char c = name.charAt(i);
            if (!isLatinLetter(c)) {
                i++;
                continue;
            }
            int end = i;
            while (end < len && isLatinLetter(name.charAt(end))) {
                end++;
            }
            String word = name.substring(i, end);
            boolean italic = false;
            // A word at the end of the name is never italic.
            if (end < len && (name.charAt(end) == '-' || name.charAt(end) == ','
                    || name.charAt(end) == ')' || name.charAt(end) == '\'')) {
                // Capitalized words of one or two letters count as italic when followed by a dash,
                // comma, closing parenthesis or prime.
                if (Character.isUpperCase(word.charAt(0)) && word.length() <= 2) {
                    italic = true; // N-, O-, Se-, R, S, E, Z, H
                } else {
                    for (String prefix : italicPrefixes) {
                        if (prefix.equals(word)) {
                            // Listed lowercase prefixes count as italic only when followed by a
                            // dash.
                            italic = name.charAt(end) == '-';
                            break;
                        }
                    }
                }
            }
            if (!italic) {
                res.append(word.toLowerCase());
            }
            i = end;
        }
        return res.toString();
    }

    // ---- arrays

    public static int indexOf(int value, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the object (atom, part, ring system...) in the array
     *         (compared by identity), -1 if it is not there
     */
    public static int indexOf(Object o, Object[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return {count, e1, e2, ... e_max}: the number of elements common to the
     *         two arrays and the first (at most max) of them in the order of
     *         the first array. The count is the total one, it can exceed max.
     */
    public static int[] intersection(int[] a1, int[] a2, int max) {
        // res[0] holds the total count and res[1..max] the first common elements; slots past the
        // count stay 0.
        int[] res = new int[max + 1];
        int count = 0;
        for (int i = 0; i < a1.length; i++) {
            if (indexOf(a1[i], a2) != -1) {
                if (count < max) {
                    res[count + 1] = a1[i];
                }
                count++;
            }
        }
        res[0] = count;
        return res;
    }

    /**
     * @return {count, i1, j1, i2, j2, ...}: the number of elements common to
     *         the two arrays and the indexes (in the first and the second array)
     *         of at most max of them. The count is the total one.
     */
    public static int[] intersectionIndexes(int[] a1, int[] a2, int max) {
        int[] res = new int[2 * max + 1];
        int count = 0;
        for (int i = 0; i < a1.length; i++) {
            int j = indexOf(a1[i], a2);
            if (j != -1) {
                if (count < max) {
                    res[2 * count + 1] = i;
                    res[2 * count + 2] = j;
                }
                count++;
            }
        }
        res[0] = count;
        return res;
    }

    public static int[] concat(int[] a1, int[] a2) {
        int[] res = new int[a1.length + a2.length];
        System.arraycopy(a1, 0, res, 0, a1.length);
        System.arraycopy(a2, 0, res, a1.length, a2.length);
        return res;
    }

    /**
     * @return values[indexes[i]] for each i
     */
    public static int[] apply(int[] values, int[] indexes) {
        int[] res = new int[indexes.length];
        for (int i = indexes.length; --i >= 0;) {
            res[i] = values[indexes[i]];
        }
        return res;
    }

    /**
     * @param arrays list of int[]
     * @return the concatenation of the arrays
     */
    public static int[] flatten(List<?> arrays) {
        int len = 0;
        for (Object a : arrays) {
            len += ((int[]) a).length;
        }
        // Every element must be an int[], or the cast throws.
        int[] res = new int[len];
        int pos = 0;
        for (Object a : arrays) {
            int[] array = (int[]) a;
            System.arraycopy(array, 0, res, pos, array.length);
            pos += array.length;
        }
        return res;
    }

    /**
     * @param list list of int[], may be null
     */
    public static int[][] intArrayArray(List<?> list) {
        if (list == null) {
            return new int[0][];
        }
        return list.toArray(new int[list.size()][]);
    }

    /**
     * @param list list of int[][], may be null
     */
    public static int[][][] intArrayArrayArray(List<?> list) {
        if (list == null) {
            return new int[0][][];
        }
        return list.toArray(new int[list.size()][][]);
    }

    /**
     * Sets the bits of the elements.
     */
    public static void addAll(int[] elements, BitSet set) {
        for (int e : elements) {
            set.set(e);
        }
    }

    /**
     * @return the number of ring members strictly between a1 and a2 going
     *         forward (in the order of the ring) from a1, -1 if one of them
     *         is not in the ring
     */
    public static int distance(int a1, int a2, int[] ring) {
        int i1 = indexOf(a1, ring);
        int i2 = indexOf(a2, ring);
        if (i1 == -1 || i2 == -1) {
            return -1;
        }
        // For ring {5, 8, 2, 9}, distance(8, 9) = (3 - 1 + 4) % 4 - 1 = 1. An atom against itself
        // gives -1.
        return (i2 - i1 + ring.length) % ring.length - 1;
    }

    /**
     * @return the member that the comparator ranks first (the earliest of equal ones)
     */
    public static int[] best(int[][] candidates, Comparator<? super int[]> comparator) {
        if (candidates.length == 0) {
            return null;
        }
        int[] best = candidates[0];
        for (int i = 1; i < candidates.length; i++) {
            // Only a strictly better candidate replaces the current one, so ties keep the
            // earliest.
            if (comparator.compare(candidates[i], best) < 0) {
                best = candidates[i];
            }
        }
        return best;
    }

    /**
     * @return all members that the comparator ranks first, in their original order
     */
    public static int[][] smallestMembers(int[][] candidates, Comparator<? super int[]> comparator) {
        ArrayList<int[]> res = new ArrayList<int[]>();
        for (int[] candidate : candidates) {
            if (res.isEmpty()) {
                res.add(candidate);
                continue;
            }
            // Compared with the first member kept, which all kept members tie with.
            int diff = comparator.compare(candidate, res.get(0));
            if (diff < 0) {
                res.clear();
            }
            if (diff <= 0) {
                res.add(candidate);
            }
        }
        return intArrayArray(res);
    }

    public static int countNonZeroElements(int[] array) {
        int res = 0;
        for (int v : array) {
            if (v != 0) {
                res++;
            }
        }
        return res;
    }

    /**
     * Inserts the locant keeping the vector sorted in increasing locant order
     * (after the equal ones).
     * @return the index of the inserted element
     */
    public static int insertSorted(int locant, IntVector sorted) {
        int i = sorted.size();
        // Moves left only past strictly greater locants, so equal locants stay in insertion order.
        while (i > 0 && compareLocants(sorted.get(i - 1), locant) > 0) {
            i--;
        }
        sorted.add(i, locant);
        return i;
    }

    /**
     * Inserts the string keeping the list in alphabetical order (after the equal ones).
     */
    public static void insertSortedAlphabetically(String s, List<String> sorted) {
        int i = sorted.size();
        while (i > 0 && sorted.get(i - 1).compareTo(s) > 0) {
            i--;
        }
        sorted.add(i, s);
    }

    /**
     * Appends nulls to the list until it has an element at the given index.
     */
    public static void addNulls(List<?> list, int index) {
        while (list.size() <= index) {
            list.add(null);
        }
    }

    /**
     * Removes the arrays that are equal (element by element) to the previous one.
     */
    public static <T> void removeConsecutiveArrayDuplicates(List<T[]> arrays) {
        // Walking backwards keeps the indexes still to visit valid after a removal.
        for (int i = arrays.size(); --i >= 1;) {
            if (Arrays.equals(arrays.get(i), arrays.get(i - 1))) {
                arrays.remove(i);
            }
        }
    }

    /**
     * @return the numbering of a ring of count atoms (in ring order) which
     *         gives 1 to the atom at location and goes backward
     */
    public static int[] leftRingNumbering(int location, int count) {
        int[] res = new int[count];
        for (int i = 0; i < count; i++) {
            // Location 2 of 5 gives {3, 2, 1, 5, 4}.
            res[(location - i + count) % count] = i + 1;
        }
        return res;
    }

    /**
     * @return the numbering of a ring of count atoms (in ring order) which
     *         gives 1 to the atom at location and goes forward
     */
    public static int[] rightRingNumbering(int location, int count) {
        int[] res = new int[count];
        for (int i = 0; i < count; i++) {
            // Location 2 of 5 gives {4, 5, 1, 2, 3}.
            res[(location + i) % count] = i + 1;
        }
        return res;
    }

    public static String print(int[] array) {
        return Arrays.toString(array);
    }

    // ---- strings

    /** Vowels that are elided at the end of a name part before a vowel. */
    private static boolean isElidable(char c) {
        return c == 'a' || c == 'e' || c == 'o';
    }

    /**
     * Appends the suffix, eliding the final vowel of the buffer if the suffix
     * starts with a vowel, e.g. "propane" + "ol" gives "propanol".
     */
    public static void appendRemovingVowel(String suffix, StringBuffer res) {
        if (suffix == null) {
            return;
        }
        // Only a, e and o are dropped, while the suffix may start with any vowel, y included.
        if (suffix.length() > 0 && res.length() > 0 && isVowel(suffix.charAt(0))
                && isElidable(res.charAt(res.length() - 1))) {
            res.setLength(res.length() - 1);
        }
        res.append(suffix);
    }

    /**
     * Appends the name, eliding the final vowel of the buffer if the name
     * starts with the same vowel, e.g. "tetra" + "aza" gives "tetraza".
     */
    public static void appendRemovingDoubleVowel(String name, StringBuffer res) {
        if (name == null) {
            return;
        }
        if (name.length() > 0 && res.length() > 0) {
            char last = res.charAt(res.length() - 1);
            // Only the buffer's final vowel is dropped, and only when the name starts with that
            // same letter, in either case.
            if (isVowel(last) && Character.toLowerCase(name.charAt(0)) == last) {
                res.setLength(res.length() - 1);
            }
        }
        res.append(name);
    }

    /**
     * Removes the final elidable vowel of the buffer, e.g. "ethane" becomes "ethan".
     */
    public static void removeTrailingVowel(StringBuffer res) {
        if (res.length() > 0 && isElidable(res.charAt(res.length() - 1))) {
            res.setLength(res.length() - 1);
        }
    }

    /**
     * Appends a dash unless the buffer is empty or already ends with a
     * separator (dash, space, opening bracket).
     */
    public static void appendDash(StringBuffer res) {
        if (res.length() == 0) {
            return;
        }
        char last = res.charAt(res.length() - 1);
        if (last == '-' || last == ' ' || last == '(' || last == '[' || last == '{') {
            return;
        }
        res.append('-');
    }

    public static boolean startsWithVowel(String s) {
        return s != null && s.length() > 0 && isVowel(s.charAt(0));
    }

    /**
     * @return whether the word starting at the given position starts with a
     *         vowel; a leading locant set ("-1,3-") is skipped
     */
    public static boolean startsWithVowel(StringBuffer s, int start) {
        int len = s.length();
        int i = start;
        // A leading "-1,3-" locant set is skipped up to its closing dash. With no closing dash the
        // answer is false.
        if (i < len && s.charAt(i) == '-') {
            int dash = s.indexOf("-", i + 1);
            if (dash == -1) {
                return false;
            }
            i = dash + 1;
        }
        return i < len && isVowel(s.charAt(i));
    }

    /**
     * Encloses the name in parentheses, or in square brackets or braces if
     * it already contains enclosing marks, following the nesting order
     * ( [ { ( ... Square brackets of descriptors (e.g. bicyclo[2.2.1],
     * [1,1'-biphenyl]), which contain no other enclosing marks, do not count.
     */
    public static String parenthesize(String name) {
        IntVector inner = new IntVector();
        inner.add(0);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '(' || c == '[' || c == '{') {
                // Each open bracket pushes a level: the deepest enclosing-mark nesting found
                // inside it.
                inner.add(0);
            } else if ((c == ')' || c == ']' || c == '}') && inner.size() > 1) {
                int innerLevel = inner.removeLast();
                // A square bracket with no marks inside is a descriptor and adds no level; any
                // other closing mark raises the enclosing level by one.
                int bracketLevel = c == ']' && innerLevel == 0 ? 0 : innerLevel + 1;
                int top = inner.size() - 1;
                inner.set(top, Math.max(inner.get(top), bracketLevel));
            }
        }
        // Brackets left open are closed as if the name ended them. Stray closing marks were
        // ignored above.
        while (inner.size() > 1) { // unbalanced
            int innerLevel = inner.removeLast();
            int top = inner.size() - 1;
            inner.set(top, Math.max(inner.get(top), innerLevel + 1));
        }
        // Level 0 takes parentheses, 1 square brackets and 2 braces, then the cycle repeats.
        // "(2-chloroethyl)amino" has level 1 and becomes "[(2-chloroethyl)amino]".
        switch (inner.get(0) % 3) {
            case 1:
                return "[" + name + "]";
            case 2:
                return "{" + name + "}";
            default:
                return "(" + name + ")";
        }
    }

    /**
     * Groups equal consecutive names with multiplying prefixes, e.g.
     * {bromide, chloride, chloride} gives "bromide dichloride".
     */
    public static String multipliedNames(List<String> names) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < names.size();) {
            String name = names.get(i);
            int count = 1;
            // Only equal names next to each other are grouped.
            while (i + count < names.size() && names.get(i + count).equals(name)) {
                count++;
            }
            if (res.length() > 0) {
                res.append(' ');
            }
            res.append(Chem.diMultiplier(count)).append(name);
            i += count;
        }
        return res.toString();
    }

    public static String join(List<String> strings, char separator) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            if (i > 0) {
                res.append(separator);
            }
            res.append(strings.get(i));
        }
        return res.toString();
    }

    // ---- molecules

    /**
     * @return the molecule of the (CX)SMILES string, null if it cannot be read
     */
    public static Molecule moleculeFromSmiles(String smiles) {
        if (smiles == null || smiles.trim().length() == 0) {
            return null;
        }
        try {
            return MolImporter.importMol(smiles.trim(), "smiles");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the index of the bond between the atoms of the given indexes, -1 if none
     */
    public static int getBondIndex(Molecule m, int atom1, int atom2) {
        MolBond b = m.getAtom(atom1).getBondTo(m.getAtom(atom2));
        return b == null ? -1 : m.indexOf(b);
    }

    /**
     * Removes the bond between the atoms of the given indexes, if any.
     */
    public static void removeBond(Molecule m, int atom1, int atom2) {
        MolBond b = m.getAtom(atom1).getBondTo(m.getAtom(atom2));
        if (b != null) {
            m.removeBond(b);
        }
    }

    /**
     * Removes the bonds between consecutive atoms of the path. The atoms
     * stay, so that atom indexes do not change.
     */
    public static void removePath(Molecule m, int[] path) {
        // Only the bonds go, so atom indexes stay valid for the caller.
        for (int i = 1; i < path.length; i++) {
            removeBond(m, path[i - 1], path[i]);
        }
    }

    // ---- tie-breaks
    // Equivalent choices are decided by a fixed rule (always the first
    // candidate) so that names are reproducible.

    /**
     * @return the index to choose among n equivalent candidates: always 0
     */
    public static int randomInt(int n) {
        return 0;
    }

    /**
     * @return whether to replace the current choice by an equivalent one: never
     */
    public static boolean randomBoolean() {
        return false;
    }

    /**
     * @return whether to prefer the atom a1 to the equivalent current choice
     *         a2: never, the current choice is kept
     */
    public static boolean randomBoolean(MolAtom a1, MolAtom a2) {
        return false;
    }
}

/*
 * Recognises condensed group formulas such as "-CH2CH3" or "CH3-" and turns a recognised string
 * into a Molecule that carries only the name and a "formula" type property. isGroupFormula needs
 * an attachment dash at one end and passes the rest to isGroup. isGroup scans left to right, using
 * the read helpers, each of which returns how many characters it matched. main filters standard
 * input, printing only the lines that are not group formulas.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This converter recognizes group formulas and returns placeholder molecules for them.
 */
class GroupFormulaConverter implements NameConverter {
    static final GroupFormulaConverter instance = new GroupFormulaConverter();

    @Override
    public Molecule convert(String name) throws NameFormatException {
        // A null result tells the caller that this converter does not handle the name; it is not
        // an error.
        if (!isGroupFormula(name)) {
            return null;
        }
        Molecule res = new Molecule();
        res.setName(name);
        res.setProperty("type", "formula");
        // The structure is not filled in; the molecule only carries the name and the type.
        return res;
    }

    static boolean isGroupFormula(String name) {
        // Rejecting length 0 here also keeps the charAt calls below from failing on an empty name.
        if (name.length() <= 1) {
            // surely no single character is a group formula
            return false;
        }
        char first = name.charAt(0);
        char last = name.charAt(name.length() - 1);
        // A leading dash is skipped before scanning, while a trailing dash stays in range and is
        // read as the last bond, e.g. "CH3-" reads C, H, count 3, then the dash through readBond.
        if (isAttachmentPoint(first)) {
            return isGroup(name, 1, name.length());
        } else if (isAttachmentPoint(last)) {
            return isGroup(name, 0, name.length());
        }
        return false;
    }

    /**
     * Returns true only when all of [start, end) parses and every branch is closed, with
     * parenLevel counting open branches. Trace of "CH2CH3": C (no count, no bond), H with count 2,
     * C, H with count 3, ending at level 0, so true. Any character that readAtom does not accept,
     * such as a lowercase letter, fails at once.
     */
    private static boolean isGroup(String name, int start, int end) {
        int parenLevel = 0;
        while (start < end) {
            char c = name.charAt(start);
            if (c == '(') {
                // opening a branch, optionally followed by a bond
                start++;
                parenLevel++;
                int bond = readBond(name, start, end);
                start += bond;
            } else if (c == ')') {
                start++;
                if (--parenLevel < 0) {
                    return false;
                }
                // optional repeat count after the closing parenthesis
                int num = readNum(name, start, end);
                start += num;
                // optional bond after the count
                int bond = readBond(name, start, end);
                start += bond;
            } else {
                int atom = readAtom(name, start, end);
                if (atom == 0) {
                    return false;
                }
                start += atom;
                int num = readNum(name, start, end);
                start += num;
                // optional bond after the atom and its count
                int bond = readBond(name, start, end);
                start += bond;
            }
        }

        return parenLevel == 0;
    }

    /**
     * Returns the symbol length at start, or 0 if none is accepted. Br, Cl and Me are two
     * characters. C, F, H, N, O, P, R and S are one. A lone B or M is rejected. The single-letter
     * cases, and C not followed by l, fall through to return 1.
     */
    private static int readAtom(String name, int start, int end) {
        char c = name.charAt(start);
        switch (c) {
        default:
            return 0;
        case 'B':
            if (peek(name, start + 1, end) == 'r') {
                return 2;
            }
            return 0;
        case 'C':
            if (peek(name, start + 1, end) == 'l') {
                return 2;
            }
            break;
        case 'F':
            break;
        case 'M':
            if (peek(name, start + 1, end) == 'e') {
                return 2;
            }
            return 0;
        case 'H':
            break;
        case 'N':
            break;
        case 'O':
            break;
        case 'P':
            break;
        case 'R':
            break;
        case 'S':
            break;
        }
        return 1;
    }

    /**
     * Returns the length of a count: a single n or m, or a run of digits that may be followed by
     * one prime or double-prime mark (ASCII or Unicode), e.g. "12'" gives 3. With no digits, c
     * still holds the first character, so a lone prime counts as length 1.
     */
    private static int readNum(String name, int start, int end) {
        if (start >= end) {
            return 0;
        }
        int res = 0;
        char c = name.charAt(start);
        if (c == 'n' || c == 'm') {
            return 1;
        }
        if (c >= '0' && c <= '9') {
            res = 1;
            while (start + res < end) {
                c = name.charAt(start + res);
                if (c < '0' || c > '9') {
                    break;
                }
                res++;
            }
        }
        if (c == '\'' || c == '\u2032' || c == '\"' || c == '\u2033') {
            return res + 1;
        }
        return res;
    }

    /**
     * One bond mark, ASCII or Unicode, counts as length 1. At the end of the range the result is
     * 0.
     */
    private static int readBond(String name, int start, int end) {
        if (start >= end) {
            return 0;
        }
        char c = name.charAt(start);
        if (c == '-' || c == '=' || c == '\u2014' || c == '\u2550' || c == '\u2261') {
            return 1;
        }
        return 0;
    }

    /**
     * Yields character 0 at the end of the range so the two-letter checks in readAtom never read
     * out of bounds.
     */
    private static char peek(String name, int i, int end) {
        if (i == end) {
            return 0;
        }
        return name.charAt(i);
    }

    private static boolean isAttachmentPoint(char c) {
        return c == '-' || c == '\u2014';
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }

    public static void main(String[] args) {
        for (String line : IO.readLines(new BufferedReader(new InputStreamReader(System.in)))) {
            if (!isGroupFormula(line)) {
                System.out.println(line);
            }
        }
    }
}

/*
 * Decides heuristically whether a text token is likely a SMILES string. A static table marks the
 * ASCII characters allowed outside square brackets. recognizeSmiles first honours the option
 * switches, then scans the token once, rejecting on the first illegal construct. While scanning it
 * counts common SMILES characters, letters and carbons, and notes aromatic atoms and ring-closure
 * digits. These counts feed a few ratio checks at the end, and validHalogen limits the neighbours
 * of each I, F, Cl and Br.
 */
package beldetia.naming.document;

import beldetia.formats.recognizer.SMILESRecognizer;

class ProbableSmilesRecognizer {
    
    private static final boolean[] allowedInBrackets = new boolean[128];

    private static final boolean[] allowedOutBrackets = new boolean[128];

    static {        
        // Indexed by character code; recognizeSmiles rejects codes of 128 and above before any
        // lookup. Lowercase l and r admit the second letters of Cl and Br.
        allowedOutBrackets['B'] = true;
        allowedOutBrackets['C'] = true;
        allowedOutBrackets['N'] = true;
        allowedOutBrackets['O'] = true;
        allowedOutBrackets['P'] = true;
        allowedOutBrackets['S'] = true;
        allowedOutBrackets['F'] = true;
        allowedOutBrackets['l'] = true;
        allowedOutBrackets['r'] = true;
        allowedOutBrackets['I'] = true;
        allowedOutBrackets['c'] = true;
        allowedOutBrackets['n'] = true;
        allowedOutBrackets['o'] = true;
        allowedOutBrackets['p'] = true;
        allowedOutBrackets['s'] = true;
        allowedOutBrackets['-'] = true;
        allowedOutBrackets['='] = true;
        allowedOutBrackets['#'] = true;
        for (int i = 0; i < 10; i++) {
            allowedOutBrackets['0' + i] = true;
        }
        allowedOutBrackets['%'] = true;
        allowedOutBrackets['('] = true;
        allowedOutBrackets[')'] = true;
        allowedOutBrackets['/'] = true;
        allowedOutBrackets['\\'] = true;
        allowedOutBrackets['*'] = true;
        allowedOutBrackets['.'] = true;
        
        // Inside brackets this table is not consulted and the switch below decides.
        allowedOutBrackets['['] = true;
    }

    /**
     * This method tries to decide whether 'name' is probably SMILES.
     * <p>
     * Outside square brackets only the symbols "BCNOPSFlrIcnops-=#0123456789%()/\*.["
     * are accepted. The token is rejected if less than half of it consists of
     * usual SMILES characters, if it is (almost) all letters with too few carbons,
     * if it has fewer than two letters, or if it is aromatic without ring closures.
     */
    static boolean recognizeSmiles(String name, DocumentToStructureOptions options) {
        if (!options.enableSmiles) {
            return false;
        }
        // In strict mode the shared recognizer decides alone and none of the heuristics below
        // apply.
        if (options.strictStructureFormats) {
            return SMILESRecognizer.canBeSMILES(name);
        }

        int len = name.length();

        if (len < 5)
            return false;

        char c;

        boolean aromatic = false;
        boolean ring = false;

        boolean waitingForSymbol = false; // if true wait for an atom symbol
                                          // then e.g for brackets

        boolean insideSquareBrackets = false;

        int usualSmilesChars = 0;
        int letters = 0;
        int carbon = 0;
        for (int i = 0; i < len; i++) {

            c = name.charAt(i);

            if (c >= 128)
                return false;
            if (!insideSquareBrackets
                    && !allowedOutBrackets[c])
                return false;

            // Upper-casing makes aromatic c, n and o count like their aliphatic forms, here and as
            // carbon.
            char u = Character.toUpperCase(c);
            if (u == 'C' || u == 'N' || u == 'O' || u == 'H')
                usualSmilesChars++;

            if (u == 'C')
                carbon++;

            if (c == 'H' && !insideSquareBrackets)
                return false; // hydrogen is only accepted inside brackets

            if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z')
                letters++;

            if ('a' <= c && c <= 'z') {
                aromatic = true;
                waitingForSymbol = false;
            } else if ('A' <= c && c <= 'Z') {
                // Inside brackets an uppercase letter other than H must directly follow the
                // opening bracket, so [NH4+] passes while [NC] is rejected. For [SiH] the
                // lowercase i is skipped below and the H is then allowed.
                if (insideSquareBrackets && !waitingForSymbol && c != 'H')
                    return false;
                if ((c == 'I' || c == 'F') && !validHalogen(name, i, len, i == 0))
                    return false;
                waitingForSymbol = false;

                if (i + 1 < len) {
                    char d = name.charAt(i + 1);

                    if ('a' <= d && d <= 'z') {
                        if (insideSquareBrackets) // [BC],[SiH]
                            i++;
                        else { // Cl, Br are OK
                            // Outside brackets only Cl and Br are read as two-letter symbols. i is
                            // advanced past the second letter, so begin is i == 1 exactly when the
                            // halogen started the token.
                            if ((c == 'C' && d == 'l')
                                    || (c == 'B' && d == 'r')) {
                                i++;
                                if (!validHalogen(name, i, len, i == 1))
                                    return false;
                            }
                        }
                    }
                }
            } else if ('0' <= c && c <= '9') {
                // A leading digit is rejected; outside brackets a digit counts as a ring closure,
                // which the aromatic check at the end requires.
                if (i == 0)
                    return false;
                if (!insideSquareBrackets)
                    ring = true;
            } else {
                if (c == '(' && i == 0 || c == ')' && i + 1 == len) {
                    return false;
                }
                // len is at least 5 here, so this rejects any parenthesis in a token of exactly
                // five characters.
                if (c == '(' && len < 6) {
                    return false;
                }
                switch (c) {
                // '[' falls through into the '(' case and ']' into the ')' case, so both kinds
                // share the counting. An empty pair such as "()" or "[]" is rejected because
                // waitingForSymbol is still set at the close.
                case '[':
                    insideSquareBrackets = true;
                case '(':
                    usualSmilesChars++;
                    waitingForSymbol = true;
                    break;
                case ']':
                    insideSquareBrackets = false;
                case ')':
                    if (waitingForSymbol)
                        return false;
                    usualSmilesChars++;
                    waitingForSymbol = false;
                    break;
                case '-':
                    if (!insideSquareBrackets && !aromatic)
                        return false;
                    break;
                case '@':
                    if (insideSquareBrackets)
                        usualSmilesChars++;
                    else
                        return false;
                    break;
                case '+':
                    if (insideSquareBrackets)
                        usualSmilesChars++;
                    else
                        return false;
                    break;
                case '=':
                    usualSmilesChars++;
                    break;
                case '*':
                    waitingForSymbol = false;
                    break;
                case '#':
                case '.':
                case '%':
                    break;

                // Any character without a case here, such as / or \, rejects the token.
                default:
                    return false;
                }
            }

        }

        // Example: "CCOCC" has length 5 and 5 usual characters, so 10 >= 5 passes. It has 5
        // letters, but carbon 4 is not below (5+1)/3 = 2, and it has no aromatic atoms, so it is
        // accepted. "OONNO" fails the carbon test with 0 < 2.
        if (usualSmilesChars * 2 < len)
            return false;
        if (letters >= len - 1 && carbon < (len + 1) / 3)
            return false;// OO(=O) O2OC(=O)O NN(O)(F)C C(CCC)
        if (letters < 2)
            return false;
        // Lowercase atoms without any ring-closure digit are rejected, e.g. "ccccc".
        if (!ring && aromatic)
            return false;// benzene

        return true;
    }

    /** A halogen may have at most one neighbour. */
    private static boolean validHalogen(String name, int i, int len, boolean begin) {
        // Counts one bond for a preceding character unless the halogen begins the token, and one
        // for a following character unless it is ')' or the end. "CClC" counts two and is
        // rejected; in "C(Cl)C" only the preceding one counts.
        int invalid = 0;
        if (!begin) {
            invalid++; // bonded to the preceding atom
        }
        if ((i + 1) < len) {
            char d = name.charAt(i + 1);
            if (d != ')')
                invalid++; // bonded to the following atom
        }
        if (invalid > 1) {
            return false;
        }
        return true;
    }

    
}

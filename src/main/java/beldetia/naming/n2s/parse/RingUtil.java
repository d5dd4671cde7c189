package beldetia.naming.n2s.parse;

import beldetia.common.util.IntVector;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;

class RingUtil {

    /**
     * Adds a string representation of an atom with an appropriate numbering to
     * their appropriate containers.
     */
    public static void appendAtom(StringBuffer strbuff, StringBuffer numbering, final String symbol, final int number) {
        // Each number is followed by ';', so the numbering is a ';'-terminated list, e.g. symbol
        // "C" with number 3 adds "3;".
        strbuff.append(symbol);
        numbering.append(Integer.toString(number) + ";");
    }

    /**
     * Adds a string representation of an atom with an appropriate numbering to
     * their appropriate containers.
     */
    protected static void appendAtom(StringBuffer strbuff, IntVector atomnumbers, final String symbol, final int number) {
        strbuff.append(symbol);
        atomnumbers.add(number);
    }

    /**
     * Adds a bridge to the ring.
     * @param strbuff Smiles.
     * @param numbering Numbering.
     * @param parent1 One end of the bridge.
     * @param parent2 The other end of the bridge.
     * @param len Length of the bridge.
     * @param ringNum Ring number.
     * @param atom Atomtype of the bridge.
     * @param startnum The number of the first atom of the bridge.
     */
    public static void appendBridge(StringBuffer strbuff, StringBuffer numbering, int parent1, int parent2, int len,
            int ringNum, final String atom, int startnum) {
        // Both positions are looked up before anything is inserted, so they refer to the
        // unmodified buffers.
        int index1 = getIndexInString(strbuff.toString(), numbering.toString(), parent1);
        int index2 = getIndexInString(strbuff.toString(), numbering.toString(), parent2);
        // Ring closures above 9 use the two-digit '%' form: 12 gives "%12", 3 gives "3".
        String ringIndex = (ringNum > 9) ? "%" + ringNum : "" + ringNum;
        StringBuffer numbers = new StringBuffer();
        StringBuffer bridge;
        // A zero-length bridge is just the ring-closure digit, a direct bond between the two
        // parent atoms.
        if (len == 0) {
            bridge = new StringBuffer(ringIndex);
        } else {
            // Otherwise the bridge becomes a branch; for len 2, atom "C", startnum 5 and ringNum 1
            // it is "(CC1)" with numbers "5;6;".
            bridge = new StringBuffer("(");
            for (int i = 0; i < len; i++) {
                appendAtom(bridge, numbers, atom, startnum++);
            }
            bridge.append(ringIndex).append(')');
        }
        // The closure digit goes in at parent2 first. index2 was counted on the buffer without the
        // bridge atoms, which could shift those counts if inserted first.
        insertString(strbuff, new StringBuffer(ringIndex), index2);
        insertString(strbuff, bridge, index1);
        // New numbers go after the index1-th ';', right after parent1's entry, so they line up
        // with the bridge atoms in the SMILES.
        insertString(numbering, numbers, index1);
    }

    /**
     * Adds a bridge to the ring.
     * @param strbuff Smiles.
     * @param atomnumbers Numbering.
     * @param parent1 One end of the bridge.
     * @param parent2 The other end of the bridge.
     * @param len Length of the bridge.
     * @param ringNum Ring number.
     * @param atom Atomtype of the bridge.
     * @param startnum The number of the first atom of the bridge.
     */
    protected static void appendBridge(StringBuffer strbuff, IntVector atomnumbers, int parent1, int parent2, int len,
            int ringNum, final String atom, int startnum) {
        int index1 = getIndexInString(strbuff.toString(), atomnumbers, parent1);
        int index2 = getIndexInString(strbuff.toString(), atomnumbers, parent2);
        String ringIndex = (ringNum > 9) ? "%" + ringNum : "" + ringNum;
        IntVector numbers = new IntVector();
        StringBuffer bridge;
        if (len == 0) {
            bridge = new StringBuffer(ringIndex);
        } else {
            bridge = new StringBuffer("(");
            for (int i = 0; i < len; i++) {
                appendAtom(bridge, numbers, atom, startnum++);
            }
            bridge.append(ringIndex).append(')');
        }
        // The closure digit is inserted at parent2 before the bridge atoms at parent1, because
        // index2 was counted without them.
        insertString(strbuff, new StringBuffer(ringIndex), index2);
        insertString(strbuff, bridge, index1);
        // index1 is 1-based, so the bridge numbers land right after parent1: [1,2,3] with parent1
        // 2 and bridge [7,8] becomes [1,2,7,8,3].
        insertAtomNumbering(atomnumbers, numbers, index1);
    }
 /**
     * Adds a bridge to the ring.
     * @param strbuff Smiles.
     * @param numbering Numbering.
     * @param parent1 One end of the bridge.
     * @param parent2 The other end of the bridge.
     * @param len Length of the bridge.
     * @param ringNum Ring number.
     * @param atoms Atomtypes of the bridge.
     * @param startnum The number of the first atom of the bridge.
     * @param shift If there are two atom types to add, where to rotate the array
     * containing the atom types.
     */
    public static void appendBridge(StringBuffer strbuff, StringBuffer numbering, int parent1, int parent2, int len,
                int ringNum, String[] atoms, int startnum, int shift) {
            int index1 = getIndexInString(strbuff.toString(), numbering.toString(), parent1);
            int index2 = getIndexInString(strbuff.toString(), numbering.toString(), parent2);
            String ringIndex = (ringNum > 9) ? "%" + ringNum : "" + ringNum;
            StringBuffer numbers = new StringBuffer();
            StringBuffer bridge;
            if (len == 0) {
                bridge = new StringBuffer(ringIndex);
            } else {
                bridge = new StringBuffer("(");
                for (int i = 0; i < len; i++) {
                    // The symbols alternate from shift onwards: atoms {"O","C"}, shift 1, len 3
                    // gives C, O, C. shift must be non-negative and atoms needs two entries.
                    String symbol = atoms[(shift++) % 2];
                    appendAtom(bridge, numbers, symbol, startnum++);
                }
                bridge.append(ringIndex).append(')');
            }
            insertString(strbuff, new StringBuffer(ringIndex), index2);
            insertString(strbuff, bridge, index1);
            insertString(numbering, numbers, index1);
        }

    /**
     * Adds a bridge to the ring.
     * @param strbuff Smiles.
     * @param atomnumbers Numbering.
     * @param parent1 One end of the bridge.
     * @param parent2 The other end of the bridge.
     * @param len Length of the bridge.
     * @param ringNum Ring number.
     * @param atoms Atomtypes of the bridge.
     * @param startnum The number of the first atom of the bridge.
     * @param shift If there are two atom types to add, where to rotate the array
     * containing the atom types.
     */
    protected static void appendBridge(StringBuffer strbuff, IntVector atomnumbers, int parent1, int parent2, int len,
                int ringNum, String[] atoms, int startnum, int shift) {
        int index1 = getIndexInString(strbuff.toString(), atomnumbers, parent1);
        int index2 = getIndexInString(strbuff.toString(), atomnumbers, parent2);
        String ringIndex = (ringNum > 9) ? "%" + ringNum : "" + ringNum;
        IntVector numbers = new IntVector();
        StringBuffer bridge;
        if (len == 0) {
            bridge = new StringBuffer(ringIndex);
        } else {
            bridge = new StringBuffer("(");
            for (int i = 0; i < len; i++) {
                // The symbols alternate from shift onwards: atoms {"O","C"}, shift 1, len 3 gives
                // C, O, C. shift must be non-negative and atoms needs two entries.
                String symbol = atoms[(shift++) % 2];
                appendAtom(bridge, numbers, symbol, startnum++);
            }
            bridge.append(ringIndex).append(')');
        }
        insertString(strbuff, new StringBuffer(ringIndex), index2);
        insertString(strbuff, bridge, index1);
        insertAtomNumbering(atomnumbers, numbers, index1);
    }
    /**
     * Returns the index of an atom in the smile.
     * @param index Atom number.
     * @return Index.
     */
    private static int getIndexInString(String smiles, String numbering, int index) {
        // The first two characters are skipped, so the numbering must start with a two-character
        // prefix. A non-numeric entry throws NumberFormatException.
        String[] numbers = numbering.substring(2).split(";");
        for (int i = 0; i < numbers.length; i++) {
            if (new Integer(numbers[i]).intValue() == index) {
                // The result is a 1-based position in the list, or -1 when the number is absent.
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the index of an atom in the smile.
     * @param index Atom number.
     * @return Index.
     */
    private static int getIndexInString(String smiles, IntVector numbering, int index) {
        for (int i = 0; i < numbering.size(); i++) {
            if (numbering.get(i) == index) {
                // The result is a 1-based position, or -1 when the number is absent.
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Inserts atom numbering to the original numbering at the index.
     * @param parent The original numbering to insert a numbering to.
     * @param child The numbering to insert.
     * @param position Index in one after the position of the char after which
     * the child should be inserted.
     */
    private static void insertAtomNumbering(IntVector parent, IntVector child, int position) {
        for (int i = 0; i < child.size(); i++) {
            // Each child entry goes at successive positions, so the child keeps its order.
            parent.add(position + i, child.get(i));
        }
    }

    /**
     * Inserts child string to the parent at the index after the first ';'
     * char after the index position.
     * @param parent The original string to insert a string to.
     * @param child The string to insert.
     * @param index Index of the parent string in the molecule.
     */
    private static void insertString(StringBuffer parent, StringBuffer child, int index) {
        int indexInString = -1;
        // if this atom list has smiles containing semicolon in the atomnumbers
        if (parent.indexOf(";") > -1) {
            // The insert goes just after the index-th ';'. For "3;4;5;" and index 2 it lands at
            // position 4, before "5;". With index -1 no ';' matches, so the child goes to the
            // start.
            indexInString = indexOf(parent, ';', index) + 1;
            // if this atom list is from a molecule written in smiles format
        } else {
            indexInString = UtilLegacy.getLastIndexOfElement(parent.toString(), index) + 1;
            // Stepping left past any '(' or ')' directly before the point makes the insert sit
            // before those brackets.
            while (indexInString > 0 && (parent.charAt(indexInString - 1) == ')' || parent.charAt(indexInString - 1) == '(')) {
                indexInString--;
            }
        }
        // The caller's buffer is changed in place; the assignment has no further effect.
        parent = parent.insert(indexInString, child);
    }

    /**
     * Returns the index where the matchIndex-th pattern is in the string.
     */
    private static int indexOf(StringBuffer string, char pattern, int matchIndex) {
        int index = -1;
        int match = 0;
        // This returns the position of the matchIndex-th occurrence: "1;2;3;" with ';' and 2 gives
        // 3. It returns -1 when there are fewer occurrences.
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == pattern) {
                match++;
            }
            if (match == matchIndex) {
                return i;
            }
        }
        return index;
    }

    /**
     * Converts a dictionary format string to a proper cxsmiles string.
     * @param dictFormat The input in dictionary format.
     * @return The converted smiles string.
     */
    public static String dictFormatToSmiles(String dictFormat) {
        int index;
        // if it already has atom labels and none of them is an R label
        if (((index = dictFormat.indexOf("|$")) > -1) && dictFormat.indexOf("_R", index) < 0) {
            return dictFormat;
        }

        // get extra molecule information at the end of the smiles
        String molinfo = "";
        // Extensions after " |" are set aside and appended after the converted atoms.
        if ((index = dictFormat.indexOf(" |")) > -1) {
            // molinfo = /|t:1,circle,#3&1:2,4,5|/ e.g.
            molinfo = dictFormat.substring(index);
            dictFormat = dictFormat.substring(0, index);
        }
        StringBuffer sb = new StringBuffer(dictFormat);
        StringBuffer smi = new StringBuffer();
        StringBuffer numbering = new StringBuffer(" |$");
        StringBuffer atom;
        // while there are atoms left in the string
        while((atom = remFirstAtom(sb)) != null){
            StringBuffer smiAtom = new StringBuffer();
            index = convertAtomToSmiles(atom, smiAtom);
            smi.append(smiAtom);
            if (index > 0) {
                numbering.append(index);
            }
            // A ';' is written for every atom, labelled or not, so label positions stay aligned
            // with atom order.
            numbering.append(";");
        }
        smi.append(molinfo);
        // This drops the last ';'. With no atoms it drops the '$' instead, leaving " |", which is
        // then not appended.
        numbering.deleteCharAt(numbering.length() - 1);
        // The label block is added only when more than the " |$" prefix is left; two atoms with a
        // locant on the second give " |$;2$|".
        if (numbering.length() > 3) {
            smi.append(numbering).append("$|");
        }
        return smi.toString();
    }

    /**
     * Removes the first atom from the string.
     * @param string String to remove the first atom from.
     * @return Atom removed.
     */
    private static StringBuffer remFirstAtom(StringBuffer string) {
        // Returning null on an empty buffer is what ends the loop in dictFormatToSmiles.
        if (string.length() == 0) {
            return null;
        }
        StringBuffer atom = new StringBuffer();
        boolean start = false;
        // An atom runs from one atom start to the next, carrying bonds, digits and brackets with
        // it: "C(=O)Cl" splits into "C(=", "O)", "Cl".
        for (int i = 0; i < string.length(); i++) {
            // if start of a new atom in []
            if (string.charAt(i) == '[') {
                // if an atom symbol was already read
                if (start) {
                    atom.append(string.substring(0, i));
                    string.delete(0, i);
                    // no atom symbol was read yet
                } else {
                    // A bracket atom met before any symbol is taken through the first ']',
                    // including any text before the '['.
                    int index = string.indexOf("]");
                    atom.append(string.substring(0, index + 1));
                    string.delete(0, index + 1);
                }
                return atom;
                // if atom symbol or upper case char
            } else if (Character.isUpperCase(string.charAt(i)) || (Character.isLowerCase(string.charAt(i)) && (i == 0 || !Character.isUpperCase(string.charAt(i - 1))))) {
                // if this is  not the first one
                if (start) {
                    atom.append(string.substring(0, i));
                    string.delete(0, i);
                    return atom;
                }
                start = true;
            }
        }
        atom.append(string);
        string.delete(0, string.length());
        return atom;
    }

    /**
     * Converts an atom from dictionary format to smiles format.
     * @param atom Atomtype in dict format.
     * @param smiAtom The atom in smiles format to return.
     * @return Locant or 0.
     */
    private static int convertAtomToSmiles(StringBuffer atom, StringBuffer smiAtom) {
        int index = 0;
        String[] commonAtoms = {"B", "C", "N", "O", "P", "S", "F", "Cl", "Br", "I"};
        boolean common = false;
        char bond = ' ';
        // Atoms without a ':' locant pass through unchanged and the method returns 0.
        if (atom.indexOf(":") < 0) {
            smiAtom.append(atom);
        } else {
            int begin = atom.indexOf("[");
            int center = atom.indexOf(":");
            int end = atom.indexOf("]");
            String symbol = atom.substring(begin + 1, center);
            // if there is a bond symbol
            if (symbol.startsWith("=") || symbol.startsWith("#")) {
                bond = symbol.charAt(0);
                symbol = symbol.substring(1);
            }
            index = UtilLegacy.stringToLocant(atom.substring(center + 1, end));
            // The comparison ignores case, so aromatic lowercase forms of these elements also
            // match.
            for (int i = 0; i < commonAtoms.length; i++) {
                if (symbol.equalsIgnoreCase(commonAtoms[i])) {
                    common = true;
                }
            }
            if (bond != ' ') {
                symbol = bond + symbol;
            }
            // if common atom
            if (common) {
                // Elements from this list are written without brackets, and the others keep them:
                // "[Si:1]" becomes "[Si]". Text around the brackets is kept.
                smiAtom.append(atom.substring(0, begin)).append(symbol).append(atom.substring(end + 1, atom.length()));
            } else {
                smiAtom.append(atom.substring(0, begin)).append("[").append(symbol).append("]").append(atom.substring(end + 1, atom.length()));
            }
        }
        return index;
    }

    /**
     * Gets the highest parent value of the locants.
     */
    protected static int getMaxParent(LocantList list) {
        int maxParent = 0;
        for (int i = 0; i < list.size(); i++) {
            // Every entry must be a ComplexLocant, or the cast fails. An empty list gives 0.
            ComplexLocant cl = (ComplexLocant) list.getLocant(i);
            maxParent = Math.max(cl.getFirstLocant().getParent(), maxParent);
            maxParent = Math.max(cl.getSecondLocant().getParent(), maxParent);
        }
        return maxParent;
    }
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Element data: symbols, English names, IUPAC groups and metal classes for elements 1..118.
 */
public final class PeriodicSystem {

    private static final String[] SYMBOLS = {"",
        "H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne",
        "Na", "Mg", "Al", "Si", "P", "S", "Cl", "Ar", "K", "Ca",
        "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Ga", "Ge", "As", "Se", "Br", "Kr", "Rb", "Sr", "Y", "Zr",
        "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd", "In", "Sn",
        "Sb", "Te", "I", "Xe", "Cs", "Ba", "La", "Ce", "Pr", "Nd",
        "Pm", "Sm", "Eu", "Gd", "Tb", "Dy", "Ho", "Er", "Tm", "Yb",
        "Lu", "Hf", "Ta", "W", "Re", "Os", "Ir", "Pt", "Au", "Hg",
        "Tl", "Pb", "Bi", "Po", "At", "Rn", "Fr", "Ra", "Ac", "Th",
        "Pa", "U", "Np", "Pu", "Am", "Cm", "Bk", "Cf", "Es", "Fm",
        "Md", "No", "Lr", "Rf", "Db", "Sg", "Bh", "Hs", "Mt", "Ds",
        "Rg", "Cn", "Nh", "Fl", "Mc", "Lv", "Ts", "Og"};

    private static final String[] NAMES = {"",
        "Hydrogen", "Helium", "Lithium", "Beryllium", "Boron", "Carbon", "Nitrogen", "Oxygen", "Fluorine", "Neon",
        "Sodium", "Magnesium", "Aluminium", "Silicon", "Phosphorus", "Sulfur", "Chlorine", "Argon", "Potassium",
        "Calcium", "Scandium", "Titanium", "Vanadium", "Chromium", "Manganese", "Iron", "Cobalt", "Nickel", "Copper",
        "Zinc", "Gallium", "Germanium", "Arsenic", "Selenium", "Bromine", "Krypton", "Rubidium", "Strontium",
        "Yttrium", "Zirconium", "Niobium", "Molybdenum", "Technetium", "Ruthenium", "Rhodium", "Palladium", "Silver",
        "Cadmium", "Indium", "Tin", "Antimony", "Tellurium", "Iodine", "Xenon", "Cesium", "Barium", "Lanthanum",
        "Cerium", "Praseodymium", "Neodymium", "Promethium", "Samarium", "Europium", "Gadolinium", "Terbium",
        "Dysprosium", "Holmium", "Erbium", "Thulium", "Ytterbium", "Lutetium", "Hafnium", "Tantalum", "Tungsten",
        "Rhenium", "Osmium", "Iridium", "Platinum", "Gold", "Mercury", "Thallium", "Lead", "Bismuth", "Polonium",
        "Astatine", "Radon", "Francium", "Radium", "Actinium", "Thorium", "Protactinium", "Uranium", "Neptunium",
        "Plutonium", "Americium", "Curium", "Berkelium", "Californium", "Einsteinium", "Fermium", "Mendelevium",
        "Nobelium", "Lawrencium", "Rutherfordium", "Dubnium", "Seaborgium", "Bohrium", "Hassium", "Meitnerium",
        "Darmstadtium", "Roentgenium", "Copernicium", "Nihonium", "Flerovium", "Moscovium", "Livermorium",
        "Tennessine", "Oganesson"};

    private static final Map<String, Integer> BY_SYMBOL = new HashMap<>();

    static {
        for (int i = 1; i < SYMBOLS.length; i++) {
            BY_SYMBOL.put(SYMBOLS[i], i);
        }
    }

    private PeriodicSystem() {
    }

    /** The number of elements known here. */
    public static int getElementCount() {
        return SYMBOLS.length - 1;
    }

    /** The atomic number of an element symbol ("D" and "T" give 1), or -1 if unknown. */
    public static int getAtomicNumber(String symbol) {
        if (symbol == null) {
            return -1;
        }
        if (symbol.equals("D") || symbol.equals("T")) {
            return 1;
        }
        Integer n = BY_SYMBOL.get(symbol);
        return n == null ? -1 : n;
    }

    /** Like {@link #getAtomicNumber(String)} but also accepts any letter case ("CL", "cl"). */
    public static int findAtomicNumber(String symbol) {
        int n = getAtomicNumber(symbol);
        if (n > 0 || symbol == null || symbol.isEmpty()) {
            return n;
        }
        String s = symbol.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return -1;
        }
        return getAtomicNumber(Character.toUpperCase(s.charAt(0)) + s.substring(1));
    }

    /** The element symbol, or null outside 1..{@link #getElementCount()}. */
    public static String getSymbol(int atno) {
        return atno > 0 && atno < SYMBOLS.length ? SYMBOLS[atno] : null;
    }

    /** The English element name (capitalised), or null. */
    public static String getName(int atno) {
        return atno > 0 && atno < NAMES.length ? NAMES[atno] : null;
    }

    /** The period (row) of the element, 0 if unknown. */
    static int getPeriod(int atno) {
        if (atno < 1 || atno > 118) {
            return 0;
        }
        int[] ends = {2, 10, 18, 36, 54, 86, 118};
        for (int p = 0; p < ends.length; p++) {
            if (atno <= ends[p]) {
                return p + 1;
            }
        }
        return 0;
    }

    /** The IUPAC group 1..18; lanthanides and actinides give 3; 0 if unknown. */
    public static int getColumn(int atno) {
        if (atno < 1 || atno > 118) {
            return 0;
        }
        if (atno == 1) {
            return 1;
        }
        if (atno == 2) {
            return 18;
        }
        if (isLanthanideMetal(atno) || isActinide(atno)) {
            return 3;
        }
        int period = getPeriod(atno);
        int start = new int[] {0, 1, 3, 11, 19, 37, 55, 87}[period];
        int pos = atno - start; // 0-based position in the period
        if (period <= 3) {
            return pos < 2 ? pos + 1 : pos + 11;
        }
        if (period >= 6) {
            // skip the 14 f-block elements after La / Ac
            if (pos >= 3) {
                pos -= 14;
            }
        }
        return pos + 1;
    }

    public static boolean isLanthanideMetal(int atno) {
        return atno >= 57 && atno <= 71;
    }

    private static boolean isActinide(int atno) {
        return atno >= 89 && atno <= 103;
    }

    private static boolean isAlkaliMetal(int atno) {
        return atno != 1 && getColumn(atno) == 1;
    }

    public static boolean isAlkalineEarthMetal(int atno) {
        return getColumn(atno) == 2 && atno != 2;
    }

    public static boolean isTransitionMetal(int atno) {
        int c = getColumn(atno);
        return c >= 3 && c <= 12 && !isLanthanideMetal(atno) && !isActinide(atno);
    }

    /** Post-transition ("other") metals: Al, Ga, In, Sn, Tl, Pb, Bi, Po and the heavy p-block. */
    public static boolean isOtherMetal(int atno) {
        switch (atno) {
            case 13: case 31: case 49: case 50: case 81: case 82: case 83: case 84:
            case 113: case 114: case 115: case 116:
                return true;
            default:
                return false;
        }
    }

    public static boolean isMetal(int atno) {
        return isAlkaliMetal(atno) || isAlkalineEarthMetal(atno) || isTransitionMetal(atno)
            || isLanthanideMetal(atno) || isActinide(atno) || isOtherMetal(atno);
    }
}

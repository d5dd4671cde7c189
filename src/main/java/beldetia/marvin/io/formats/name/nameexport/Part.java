package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Part is a part of a structure that has been detached from the original
 * molecule in order to construct a name for it separately.
 */
abstract class Part {

    /**
     * Set on a substituent by addSubstituent and cleared by ParentFinder for the chosen parent;
     * resetPrefixName follows this link upward.
     */
    private Part parent;

    /** Atom of the molecule that is in fact the root */
    MolAtom root;

    protected Molecule originalMolecule;

    int[] primes;

    /** The radical atom, or null if it does not contain a radical */
    MolAtom radical;

    String cachedPrefixName;

    Part(Molecule m) {
        this.originalMolecule = m;
        primes = new int[m.getAtomCount()];
    }

    /**
     * Parts built from a root atom have no molecule and no primes. getAtomCount then gives -1 and
     * isHydrogen false, while getAtom, indexOf and getRadicalIndex throw NullPointerException.
     */
    Part(MolAtom root) {
        this.root = root;
    }

    void setParent(Part parent) {
        this.parent = parent;
    }

    Part getParent() {
        return parent;
    }

    protected MolAtom getOriginalRoot() {
        return root;
    }

    int getRadicalIndex() {
        return originalMolecule.indexOf(radical);
    }

    int getAtomCount() {
        return originalMolecule == null ? -1 : originalMolecule.getAtomCount();
    }

    MolAtom getAtom(int i) {
        return originalMolecule.getAtom(i);
    }

    int indexOf(MolAtom a) {
        return originalMolecule.indexOf(a);
    }

    /**
     * This method mostly works just like {@link Molecule#indexOf(MolAtom)}
     * except it returns <code>-1</code> if the specified atom is a so-called
     * <em>pseudo atom</em>, not contained by <code>originalMolecule</code>
     * directly (though semantically part of the molecule); also the method
     * works if the content of <code>originalMolecule</code> is not necessarily
     * identical to <code>SubstructureCollector.original</code>
     */
    int safeIndexOf(MolAtom a) {
        int res = indexOf(a);
        if (res != -1) {
            return res;
        }
        // The fallback scan matches atoms through their original atom and returns the highest
        // matching index.
        MolAtom orig = SubmoleculeBuilder.originalAtom(a);
        int i = originalMolecule.getAtomCount();
        while (--i >= 0) {
            if (SubmoleculeBuilder.originalAtom(originalMolecule.getAtom(i)) == orig) {
                return i;
            }
        }
        return -1;
    }

    int getCharge() {
        // Integer.MAX_VALUE is the default, which hasCharge treats like 0.
        return Integer.MAX_VALUE;
    }

    /**
     * Whether compound is charged (or a salt) and thus must be separated by spaces in the name.
     */
    boolean hasCharge() {
        int charge = getCharge();
        return charge != 0 && charge != Integer.MAX_VALUE;
    }

    boolean isSalt() {
        return false;
    }

    /**
     * Returns the name of this part.
     */
    abstract String getName();

    String getRewrittenName(boolean entireName) {
        return NamingCentral.rewrite(getName(), entireName);
    }

    @Override
    public String toString() {
        // Falls back to "?" on a RuntimeException, so string concatenation in log messages cannot
        // abort naming; the stack trace goes to standard output.
        try {
            return getName();
        } catch (RuntimeException e) {
            e.printStackTrace(System.out);
            return "?";
        }
    }

    /**
     * Resets pre-computed prefix name for this part and that of all ancestors.
     * This method is intended for use when substituents are added.
     */
    void resetPrefixName() {
        cachedPrefixName = null;
        if (parent != null) {
            parent.resetPrefixName();
        }
    }

    final String getPrefixName() {
        // If the computed name is null, nothing is cached and the name is recomputed on each call.
        if (cachedPrefixName == null) {
            cachedPrefixName = computePrefixName();
        }
        return cachedPrefixName;
    }

    String ending = null;

    HashMap<MolAtom, Part> owners;

    void setEnding(String ending) {
        this.ending = ending;
    }

    String computePrefixName() {
        return getName();
    }

    int suffixJuniority() {
        return -1;
    }

    int parentSeniority() {
        return 805306368;
    }

    boolean canBeParent() {
        // Only a parentSeniority of exactly Integer.MAX_VALUE rules a part out as parent.
        return parentSeniority() != Integer.MAX_VALUE;
    }

    int compareSeniority(Part other) {
        return 0;
    }

    boolean complex() {
        return false;
    }

    boolean cyclic() {
        return false;
    }

    boolean isBenzene() {
        return false;
    }

    boolean isMethane() {
        return false;
    }

    boolean isAmine() {
        return false;
    }

    boolean isAminoAcid() {
        return false;
    }

    boolean isHydroxy() {
        return false;
    }

    boolean isHydrogen() {
        if (originalMolecule == null) {
            return false;
        }
        return originalMolecule.getAtomCount() == 1 &&
                originalMolecule.getAtom(0).getAtno() == 1;
    }

    int getSeniorityClass() {
        // Lower numbers rank first in ParentFinder.compare: radicals 100, then anions 400 + (100 -
        // count), then cations 600 + (100 - count). One "ide" suffix gives 499 and two give 498.
        if (hasRadical()) {
            return 100;
        }
        int anionCount = getAnionCount();
        if (anionCount > 0) {
            return 400 + (100 - anionCount);
        }
        int cationCount = getCationCount();
        if (cationCount > 0) {
            return 600 + (100 - cationCount);
        }
        return Integer.MAX_VALUE;
    }

    private int getAnionCount() {
        int res = suffixCount("ide");
        return res;
    }

    private int getCationCount() {
        int res = suffixCount("ium");
        return res;
    }

    Modifiers getModifiers() {
        return null;
    }

    /**
     * Whether we must not put this substituent in brackets. Applicable to {@link SimplePart simple parts}
     * only.
     */
    boolean noBrackets() {
        Modifiers mods = getModifiers();
        if (mods == null) {
            return false;
        }

        return mods.noBrackets;
    }

    private int suffixCount(String suffix) {
        // Counts suffix strings ending in the given text; parts without modifiers count 0.
        Modifiers modifiers = getModifiers();
        if (modifiers == null) {
            return 0;
        }
        if (modifiers.suffixes.isEmpty()) {
            return 0;
        }
        int res = 0;
        Iterator it = modifiers.suffixes.iterator();
        while (it.hasNext()) {
            Modifiers.Suffix s = (Modifiers.Suffix) it.next();
            if (s.suffix.endsWith(suffix)) {
                ++res;
            }
        }
        return res;
    }

    /** Returns true if it is a radical. */
    boolean hasRadical() {
        if (radical == null) {
            return false;
        }
        return Chem.isRadical(SubmoleculeBuilder.originalAtom(radical));
    }

    /**
     * Adds a substituent.
     */
    void addSubstituent(Part substituent) {
        substituent.setParent(this);

        // Locant resolution order: the extra label first, then the index of the local atom in
        // originalMolecule, then an encoded heteroatom locant. With no label and no molecule it
        // stays Integer.MAX_VALUE.
        int root = Integer.MAX_VALUE;

        String label = substituent.root.getExtraLabel();
        if (label == null || label.length() == 0) {
            if (originalMolecule != null) {
                MolAtom a = SubmoleculeBuilder.localAtom(substituent.root, originalMolecule);
                if (a != null) {
                    root = originalMolecule.indexOf(a);
                }
                if (root == Integer.MAX_VALUE) {
                    root = heteroLocant(substituent.root);
                }
            }
        } else {
            root = Util.groupLocant(label);
        }

        // The two-argument overload here throws Failure unless it is overridden.
        addSubstituent(substituent, root);
        resetPrefixName();
    }

    /**
     * Returns the encoded locant for a substituent on a heteroatom.
     * @see #heteroSymbol(int)
     */
    static int heteroLocant(MolAtom a) {
        // Encoded as -(1000000000 + atom index * 100000 + symbol char). Atom 3 with symbol 'N'
        // (char 78) gives -1000300078. The symbol must be a single character, and the index must
        // stay below 11475 for the sum to fit in an int.
        String sym = a.getSymbol();
        if (sym.length() != 1) {
            throw new IUPACNamer.Failure(sym);
        }
        int res = 1000000000 + SubmoleculeBuilder.indexOf(a) * 100000 + (int) sym.charAt(0);
        return -res;
    }

    static char heteroSymbol(int locant) {
        // -1 decodes to 'N'. Any other value greater than -1000000000 throws.
        if (locant == -1) {
            return 'N';
        }

        locant = -locant;
        if (locant < 1000000000) {
            throw new IUPACNamer.Failure("" + locant);
        }

        locant -= 1000000000;
        return (char) (locant % 100000);
    }

    /**
     * Decodes an encoded locant. This is needed if the heterosubstituent needs to be
     * removed from the parent.
     * @see #heteroLocant(MolAtom)
     */
    static MolAtom encodedRoot(int locant) {
        locant = -locant;
        // Values greater than -1000000000 are not encoded heteroatom locants and give null. The
        // atom is taken from the global molecule, not from this part.
        if (locant < 1000000000) {
            return null;
        }

        locant -= 1000000000;
        int atomIndex = locant / 100000;
        return SubmoleculeBuilder.globalMolecule().getAtom(atomIndex);
    }

    void addSubstituent(Part substituent, int root) {
        throw new IUPACNamer.Failure("Not supported");
    }

    void makeOwner(MolAtom a) {
        makeOwner(a, this);
    }

    void makeOwner(MolAtom a, Part owner) {
        // Without an owners map nothing is recorded. Keys are always original atoms, matching the
        // lookup in getRealParent.
        if (owners != null) {
            owners.put(SubmoleculeBuilder.originalAtom(a), owner);
        }
    }

    Part getRealParent(Part substituent) {
        MolAtom root = SubmoleculeBuilder.originalAtom(substituent.root);
        return getRealParent(root);
    }

    Part getRealParent(MolAtom atom) {
        if (owners == null) {
            return null;
        }
        return owners.get(atom);
    }

    void removeSubstituents(ArrayList substituents) {
        // default it does nothing
    }

    int getParentRootBondStereo() {
        return 0;
    }

    boolean noHydro() {
        return false;
    }

    boolean needsLocants() {
        return true;
    }

    boolean needsLocants(int[] locants, boolean substituents) {
        // Special locants force locants even where needsLocants() is false. Past that, a false
        // substituents flag always needs locants; otherwise an attached parent or a substitutable
        // position decides.
        int i = locants.length;
        while (--i >= 0) {
            if (Util.isSpecialLocant(locants[i])) {
                return true;
            }
        }

        if (!needsLocants()) {
            return false;
        }

        if (!substituents) {
            return true;
        }

        if (parent != null) {
            return true;
        }

        if (hasSubstituablePosition()) {
            return true;
        }

        return false;
    }

    boolean hasSubstituablePosition(){
        return true;
    }

    boolean ignoreBonds() {
        return false;
    }

    boolean canHaveSuffix() {
        return true;
    }

    boolean isShortRing() {
        return false;
    }

    void glueToSuffix(){

    }

    boolean parenthesizeSubstituents() {
        return true;
    }

    boolean isSameRingSystem(Part other) {
        return false;
    }

    boolean replaced(Part original) {
        return false;
    }
}

/*
 * Decides whether two molecules are the same structure. eq runs a fixed chain of optional
 * normalizations, each switched on by a chainable setter, and re-tests both molecules after every
 * step. Each re-test goes through a one-entry cache into eqImplementation. That method compares
 * hydrogen-free formulas, then SMILES, then InChI strings with some layers cut out, and, when
 * enabled, MRV exports. The normalizing steps return copies or the untouched input rather than
 * editing the caller's molecules. The one exception is the SMILES string that eqSmiles(Molecule,
 * String) leaves as a property on its first argument.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Check if two molecules are equal. For now comparison starts with formula, then compares smiles,
 * then uses inchi
 */
public class MoleculeComparator {
    /**
     * Every option flag starts false and is set only by the constructor or the setters below; no
     * setter turns a flag off again.
     */
    private boolean ignoreDuplicateFragments;
    private boolean ignoreSmallFragments;
    private boolean ignoreCoordinative;
    public MoleculeComparator() {
        // default constructor
    }
    /**
     * Sets six of the flags directly. All the others, such as ignoreSmallFragments, ignoreCharges
     * or strict, keep their false default.
     */
    public MoleculeComparator(boolean printDifferences, boolean ignoreCisTrans, boolean ignoreRelativeStereoDifferences, boolean ignoreStereo, boolean ignoreDuplicateFragments, boolean neutralizeIons) {
        this.printDifferences = printDifferences;
        this.ignoreCisTrans = ignoreCisTrans;
        this.ignoreRelativeStereoDifferences = ignoreRelativeStereoDifferences;
        this.ignoreStereo = ignoreStereo;
        this.ignoreDuplicateFragments = ignoreDuplicateFragments;
        this.neutralizeIons = neutralizeIons;
    }
    /**
     * Each setter like this one sets its flag and returns this, so calls can be chained, e.g. new
     * MoleculeComparator().ignoreStereo().printDifferences().
     */
    public MoleculeComparator ignoreDuplicateFragments() {
        ignoreDuplicateFragments = true;
        return this;
    }
    public MoleculeComparator ignoreSmallFragments() {
        ignoreSmallFragments = true;
        return this;
    }
    public MoleculeComparator ignoreCoordinative() {
        ignoreCoordinative = true;
        return this;
    }

    // compare InChIs including the auxiliary information
    private boolean strict = false;
    /**
     * Makes eqInChI export with "inchi:Woff" instead of "inchi:AuxNone,Woff".
     */
    public MoleculeComparator strict() {
        strict = true;
        return this;
    }
    private boolean printAgreements;
    public MoleculeComparator printAgreements() {
        this.printAgreements = true;
        return this;
    }
    private boolean printDifferences;
    public MoleculeComparator printDifferences() {
        this.printDifferences = true;
        return this;
    }
    private boolean ignoreCisTrans;
    public MoleculeComparator ignoreCisTrans() {
        this.ignoreCisTrans = true;
        return this;
    }
    private boolean ignoreRelativeStereoDifferences;
    public MoleculeComparator ignoreRelativeStereoDifferences() {
        this.ignoreRelativeStereoDifferences = true;
        return this;
    }
    private boolean ignoreStereo;
    public MoleculeComparator ignoreStereo() {
        this.ignoreStereo = true;
        return this;
    }

    private boolean neutralizeIons;
    public MoleculeComparator neutralizeIons() {
        this.neutralizeIons = true;
        return this;
    }
    private boolean ignoreProtons;
    public MoleculeComparator ignoreProtons() {
        this.ignoreProtons = true;
        return this;
    }
    private boolean ignoreCharges;
    /**
     * Also switches on neutralizeIons and ignoreProtons. eq then neutralizes ions before
     * neutralizing all atoms, and eqInChI drops both the p and q layers.
     */
    public MoleculeComparator ignoreCharges() {
        this.ignoreCharges = true;
        this.neutralizeIons = true;
        this.ignoreProtons = true;
        return this;
    }
    private boolean ignoreHydrogen;
    /**
     * Used only by eqInChI. The formula check in eqImplementation strips hydrogen whether or not
     * this is set.
     */
    public MoleculeComparator ignoreHydrogen() {
        this.ignoreHydrogen = true;
        return this;
    }
    private boolean anomerize;
    public MoleculeComparator anomerize() {
        this.anomerize = true;
        return this;
    }
    private boolean ignoreBondType;
    public MoleculeComparator ignoreBondType() {
        this.ignoreBondType = true;
        return this;
    }
    private boolean ignoreBrackets;
    public MoleculeComparator ignoreBrackets() {
        this.ignoreBrackets = true;
        return this;
    }
    private boolean equateAttachmentPointsAndRadicals;
    public MoleculeComparator equateAttachmentPointsAndRadicals() {
        equateAttachmentPointsAndRadicals = true;
        return this;
    }
    private boolean useMRV;
    /**
     * Lets eqImplementation fall back to comparing MRV exports when both the SMILES and the InChI
     * tests fail.
     */
    public MoleculeComparator handleComplexFeatures() {
        this.useMRV = true;
        return this;
    }
    /**
     * Uses a fresh comparator, so every option is off; removeDuplicateFragments relies on this to
     * compare fragments.
     */
    public static boolean equal(Molecule m1, Molecule m2) {
        return new MoleculeComparator().eq(m1, m2);
    }
    /**
     * Requires equal sizes and that each molecule of s1 has some eq match in s2. This can take up
     * to |s1|·|s2| calls to eq.
     */
    public boolean equal(Set<Molecule> s1, Set<Molecule> s2) {
        if (s1.size() != s2.size())
            return false;
        for (Molecule m1 : s1) {
            if (!contains(s2, m1))
                return false;
        }
        return true;
    }

    private boolean contains(Set<Molecule> s2, Molecule m1) {
        for (Molecule m2 : s2) {
            if (eq(m1, m2))
                return true;
        }
        return false;
    }
    /**
     * Check if two molecules are identical. It compares smiles if both arguments are not
     * queries, reaction queries or atom queries. Additional settings might change the comparison
     * and make it compare different properties of the molecules.
     *
     * @param m1 the molecule
     * @param smiles2 the smiles
     * @return whether the two molecules are equal
     * @throws IllegalArgumentException if parsing the smiles fails
     */
    public boolean eqSmiles(Molecule m1, String smiles2) {
        // Fast path: exports m1 with the same options as computeSmiles and returns true on
        // identical text without parsing smiles2. Otherwise the string is stored on m1 so the
        // later eqSmiles(m1, m2) can reuse it instead of exporting again.
        try {
            String smiles1 = computeSmiles(m1);
            if (smiles1.equals(smiles2))
                return true;
            m1.properties().setObject(SMILES, smiles1);
        } catch (IOException e) {
            // ignore
        }
        try {
            // A smiles2 that cannot be parsed surfaces as IllegalArgumentException, while an
            // export failure for m1 above only skips the fast path.
            Molecule m2 = MolImporter.importMol(smiles2);
            return eq(m1, m2);
        } catch (MolFormatException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Two nulls count as equal, one null as unequal. Each enabled step works on the output of the
     * previous ones, so the changes add up, and the first cached comparison that succeeds returns
     * true.
     */
    public boolean eq(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null)
            return m1 == m2;
        // first compare using cached results
        if (cachedEq(m1, m2))
            return true;
        if (equateAttachmentPointsAndRadicals) {
            m1 = convertAttachmentPointsToRadicals(m1);
            m2 = convertAttachmentPointsToRadicals(m2);
            // Steps that find nothing to change return the same object, so cachedEq answers from
            // the cache instead of repeating the export work.
            if (cachedEq(m1, m2))
                return true;

        }
        if (ignoreBrackets) {
            m1 = removeBrackets(m1);
            m2 = removeBrackets(m2);
            if (cachedEq(m1, m2))
                return true;
        }
        // The first pass keeps repeated single-atom fragments. Only if that pass does not produce
        // a match does the next block drop them as well.
        if (ignoreDuplicateFragments) {
            // first try without removing dupl frags of individual atoms
            m1 = removeDuplicateFragments(m1, false);
            m2 = removeDuplicateFragments(m2, false);
            if (cachedEq(m1, m2))
                return true;
        }
        if (ignoreDuplicateFragments) {
            // if that didn't work, try also to remove dupl single atoms
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);
            if (cachedEq(m1, m2))
                return true;
        }
        if (ignoreSmallFragments) {
            m1 = removeSmallFragments(m1);
            m2 = removeSmallFragments(m2);
            if (cachedEq(m1, m2))
                return true;
        }
        if (neutralizeIons) {
            m1 = neutralize(m1, true);
            m2 = neutralize(m2, true);
            if (cachedEq(m1, m2))
                return true;
        }
        // Unlike the neutralizeIons pass, this one clears charge and implicit hydrogens on every
        // atom, not only on atoms isIon accepts.
        if (ignoreCharges) {
            m1 = neutralize(m1, false);
            m2 = neutralize(m2, false);
            if (cachedEq(m1, m2))
                return true;
        }
        // Neutralizing can make fragments that differed only by charge identical, so duplicates
        // are removed again here.
        if (ignoreDuplicateFragments && neutralizeIons) {
            // after each neutralization try duplicates again
            m1 = removeDuplicateFragments(m1, true);
            m2 = removeDuplicateFragments(m2, true);
            if (cachedEq(m1, m2))
                return true;
        }
        if (anomerize) {
            m1 = anomerize(m1);
            m2 = anomerize(m2);
            if (cachedEq(m1, m2))
                return true;
        }
        if (ignoreBondType) {
            m1 = changeBondsToSingle(m1);
            m2 = changeBondsToSingle(m2);
            if (cachedEq(m1, m2))
                return true;
        }
        if (ignoreCoordinative) {
            m1 = fixOPlusValence3(m1);
            m2 = fixOPlusValence3(m2);
            if (cachedEq(m1, m2))
                return true;
        }
        return false;
    }

    /**
     * One-entry cache. It reuses prevRes only when both arguments are the same objects as last
     * time and their getGrinvCC values also match. Any other pair replaces the stored entry.
     */
    private boolean cachedEq(Molecule m1, Molecule m2) {
        if (m1 == prevM1 && m2 == prevM2 && m1.getGrinvCC() == prevGrinv1 && m2.getGrinvCC() == prevGrinv2) {
            return prevRes;
        }
        prevRes = eqImplementation(m1, m2);
        prevM1 = m1;
        prevM2 = m2;
        prevGrinv1 = m1.getGrinvCC();
        prevGrinv2 = m2.getGrinvCC();
        return prevRes;
    }

    /**
     * The formula test is skipped when m1's formula contains "->". Otherwise a mismatch, e.g.
     * "C6O6" against "C6O5" after hydrogen removal, returns false before any export.
     */
    private boolean eqImplementation(Molecule m1, Molecule m2) {
        String formula1 = getFormula(m1);
        String formula2 = getFormula(m2);
        if (!formula1.contains("->") && !formula1.equals(formula2)) {
            if (printDifferences) {
                System.out.println(formula1 + " != " + formula2);
            }
            return false;
        }

        if (!eqSmiles(m1, m2) && !eqInChI(m1, m2)) {
            return useMRV && eqMRV(m1, m2);
        }
        return true;
    }

    /**
     * Exact text match of the two MRV exports; an export error counts as not equal.
     */
    private boolean eqMRV(Molecule m1, Molecule m2) {
        try {
            String mrv1 = MolExporter.exportToFormat(m1, "mrv");
            String mrv2 = MolExporter.exportToFormat(m2, "mrv");
            return mrv1.equals(mrv2);
        } catch (IOException e) {
            return false;
        }
    }
    private String getFormula(Molecule m) {
        String formula = m.getFormula();
        formula = removeHydrogenFromFormula(formula);
        return formula;
    }

    /**
     * Removes every 'H' and the digits after it. Trace "C2H4.H2": the first H gives "C2.H2". The
     * second H sits at the end with '.' just before it, so the dot goes too, leaving "C2".
     */
    private String removeHydrogenFromFormula(String formula) {
        int H;
        while ((H = formula.indexOf('H')) != -1) {
            int len = formula.length();
            int afterH = H + 1;
            while (afterH < len && Character.isDigit(formula.charAt(afterH)))
                afterH++;
            if (afterH == formula.length() || formula.charAt(afterH) == '.') {
                // This check has to come before the next one: when it moves H back over the count
                // digit, the next check can then also reach the dot.
                if (H > 1 && Character.isDigit(formula.charAt(H - 1)) && formula.charAt(H - 2) == '.')
                    H--; // also drop the count of a hydrogen-only fragment, e.g. ".2H2"
                if (H > 0 && formula.charAt(H - 1) == '.')
                    H--; // also drop the separator of a hydrogen-only fragment, e.g. ".H2"
            }
            formula = formula.substring(0, H) + formula.substring(afterH);
        }

        return formula;
    }
    /**
     * Queries never equal non-queries. The two strings are compared only after the layer removals
     * chosen by the flags.
     */
    private boolean eqInChI(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null)
            return m1 == m2;
        if (m1.isQuery() != m2.isQuery()) {
            if (printDifferences)
                System.out.println("isQuery: " + m1.isQuery() + " != " + m2.isQuery());
            return false;
        }
        String inchiFormat = strict ? "inchi:Woff" : "inchi:AuxNone,Woff";
        String inchi1;
        String inchi2;
        try {
            inchi1 = MolExporter.exportToFormat(m1, inchiFormat);
            inchi2 = MolExporter.exportToFormat(m2, inchiFormat);
        } catch (IOException e) {
            return false;
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Original1: " + inchi1 + "\nOriginal2: " + inchi2);
        }
        // Compares the first eight characters, e.g. "InChI=1S" against "InChI=1/". If they differ,
        // both strings are brought to the "InChI=1/" form so the flag alone does not decide the
        // result.
        if (!inchi1.substring(0, inchiPrefixLength + 2).equals(inchi2.substring(0, inchiPrefixLength + 2))) {
            // standard vs. non-standard InChI
            inchi1 = removeInchiS(inchi1);
            inchi2 = removeInchiS(inchi2);
        }
        // ignoreStereo removes the b, t, m and s layers. ignoreCisTrans removes only b, and only
        // when ignoreStereo is off.
        if (ignoreStereo) {
            inchi1 = removeInchiParts(inchi1, "btms");
            inchi2 = removeInchiParts(inchi2, "btms");
        } else if (ignoreCisTrans) {
            inchi1 = removeInchiParts(inchi1, "b");
            inchi2 = removeInchiParts(inchi2, "b");
        }
        if (ignoreProtons) {
            inchi1 = removeInchiParts(inchi1, "p");
            inchi2 = removeInchiParts(inchi2, "p");
        }
        if (ignoreCharges) {
            inchi1 = removeInchiParts(inchi1, "q");
            inchi2 = removeInchiParts(inchi2, "q");
        }
        // Drops the h layer first, so the hydrogens that remain are only the ones in the formula
        // layer.
        if (ignoreHydrogen) {
            inchi1 = removeInchiParts(inchi1, "h");
            inchi2 = removeInchiParts(inchi2, "h");
            inchi1 = removeHydrogenFromInChIFormula(inchi1);
            inchi2 = removeHydrogenFromInChIFormula(inchi2);
        }
        if (inchi1.equals(inchi2)) {
            if (this.printAgreements)
                System.out.println("Agreement on " + inchi1);
            return true;
        } else {
            if (this.printDifferences)
                System.out.println("   " + inchi1 + "\n!= " + inchi2);
            return false;
        }
    }
    /**
     * "InChI=1S/CH4" becomes "InChI=1/CH4": the nine characters of "InChI=1S/" are replaced by
     * "InChI=1/".
     */
    private String removeInchiS(String inchi) {
        if (inchi.startsWith("InChI=1S/")) {
            return "InChI=1/" + inchi.substring(inchiPrefixLength + 3);
        }
        return inchi;
    }

    /**
     * The formula is the text between the first and second '/'. For example
     * "InChI=1S/C2H6O/c1-2-3" becomes "InChI=1S/C2O/c1-2-3".
     */
    private String removeHydrogenFromInChIFormula(String inchi) {
        int formulaStart = inchi.indexOf('/');
        int formulaEnd = inchi.indexOf('/', formulaStart + 1);
        if (formulaEnd == -1)
            formulaEnd = inchi.length();
        String formula = inchi.substring(formulaStart + 1, formulaEnd);
        formula = removeHydrogenFromFormula(formula);
        inchi = inchi.substring(0, formulaStart + 1) + formula + inchi.substring(formulaEnd);
        inchi = removeTrailingEmptyFragments(inchi);
        return inchi;
    }

    /**
     * Strips every trailing ';' left where a fragment became empty.
     */
    private String removeTrailingEmptyFragments(String inchi) {
        while (inchi.endsWith(";"))
            inchi = inchi.substring(0, inchi.length() - 1);
        return inchi;
    }

    /**
     * For each letter, cuts from the first "/"+letter up to the next '/' or the end. For example
     * "/b" turns "InChI=1S/C4H8/c1-3-4-2/b4-3+" into "InChI=1S/C4H8/c1-3-4-2". Only the first such
     * layer is removed.
     */
    private static String removeInchiParts(String inchi, String parts) {
        for (int i = 0; i < parts.length(); i++) {
            char part = parts.charAt(i);
            int start = inchi.indexOf("/" + part);
            if (start == -1)
                continue;
            // Starting at start + 2 skips the layer's own slash and letter.
            int end = inchi.indexOf("/", start + 2);
            if (end == -1)
                end = inchi.length();
            inchi = inchi.substring(0, start) + inchi.substring(end);
        }
        return inchi;
    }
    /**
     * Property key under which eqSmiles(Molecule, String) parks m1's SMILES for eqSmiles(Molecule,
     * Molecule).
     */
    private static final String SMILES = "_SMILES_KEY";

    /**
     * Equals 6, so inchiPrefixLength + 2 covers "InChI=1S" and + 3 covers "InChI=1S/".
     */
    private static final int inchiPrefixLength = "InChI=".length();
    private static final int fragmentationType = 1;

    /**
     * Builds the format from the flags. The default gives "cxsmiles:u+e", and ignoreCoordinative
     * together with ignoreStereo gives "cxsmiles:u-m,0".
     */
    private String computeSmiles(Molecule m) throws IOException {
        StringBuilder format = new StringBuilder("cxsmiles:u");
        if (ignoreCoordinative)
            format.append("-m");
        if (ignoreStereo)
            format.append(",0");
        else
            format.append("+e");
        String smiles1 = MolExporter.exportToFormat(m, format.toString());
        return smiles1;
    }

    /**
     * Stereo stripping works on clones so the caller's molecules stay unchanged. Any export
     * exception counts as not equal.
     */
    private boolean eqSmiles(Molecule m1, Molecule m2) {
        if (m1 == null || m2 == null)
            return m1 == m2;
        Molecule orig1 = m1; // m1 is replaced by a stripped copy where stereo is ignored
        if (ignoreCisTrans) {
            m1 = m1.cloneMolecule();
            m2 = m2.cloneMolecule();
            removeCisTransInfo(m1);
            removeCisTransInfo(m2);
        }
        // Clears the absolute-stereo flag on both copies, but only when the two flags differ.
        if (ignoreRelativeStereoDifferences && m1.isAbsStereo() != m2.isAbsStereo()) {
            m1 = m1.cloneMolecule();
            m2 = m2.cloneMolecule();
            m1.setAbsStereo(false);
            m2.setAbsStereo(false);
        }
        String s1;
        String s2;
        try {
            if (m1.isQuery()) {
                if (!m2.isQuery())
                    return false;
                String cxsmartsFormat = "cxsmarts:u";
                s1 = MolExporter.exportToFormat(m1, cxsmartsFormat);
                s2 = MolExporter.exportToFormat(m2, cxsmartsFormat);
            } else {
                if (m2.isQuery())
                    return false;
                // The property is cleared after being read, so a later comparison does not pick up
                // a stale string.
                s1 = (String) orig1.properties().getObject(SMILES);
                if (s1 != null) {
                    orig1.properties().setObject(SMILES, null);
                }
                // The stored SMILES describes the original m1, so it is discarded once m1 has been
                // replaced by a stripped clone.
                if (s1 == null || m1 != orig1)
                    s1 = computeSmiles(m1);
                s2 = computeSmiles(m2);
            }

        } catch (Exception e) {
            return false;
        }

        if (s1.equals(s2))
            return true;
        else {
            if (this.printDifferences)
                System.out.println("   " + s1 + "\n!= " + s2);
            return false;
        }
    }

    /**
     * Changes flag bits on every double bond in place; eqSmiles passes only clones.
     */
    private static void removeCisTransInfo(Molecule m) {
        for (int i = m.getBondCount(); --i >= 0; ) {
            MolBond b = m.getBond(i);
            if (b.getType() != MolBond.DOUBLE)
                continue;
            b.setFlags(192, 448);
        }

    }

    /**
     * Returns the input itself when nothing qualifies, which keeps the cache hit in eq. Otherwise
     * it clears charge and implicit hydrogen count on the chosen atoms of a clone.
     */
    private Molecule neutralize(Molecule m, boolean ionsOnly) {
        if (!shouldNeutralize(m, ionsOnly))
            return m;

        m = m.cloneMolecule();
        for (int i = m.getAtomCount(); --i >= 0; ) {
            MolAtom a = m.getAtom(i);
            if (ionsOnly && !isIon(a))
                continue;
            a.setCharge(0);
            a.setImplicitHcount(0);

        }
        return m;
    }

    /**
     * In the full pass of ignoreCharges every molecule is neutralized. Otherwise only molecules
     * with at least one atom that isIon accepts are neutralized.
     */
    private boolean shouldNeutralize(Molecule m, boolean ionsOnly) {
        if (ignoreCharges && !ionsOnly)
            return true;
        if (!hasIon(m))
            return false;
        return true; // have anion or cation
    }

    private static boolean hasIon(Molecule m) {
        for (int i = m.getAtomCount(); --i >= 0; ) {
            if (isIon(m.getAtom(i)))
                return true;
        }
        return false;
    }

    /**
     * Atomic number 11 with one hydrogen from Chem.getHCount counts whatever its charge. A charged
     * atom counts if it is a chalcogen at -1, has no bonds, or has only as many bonds as explicit
     * hydrogens.
     */
    private static boolean isIon(MolAtom a) {
        if (a.getAtno() == 11 && Chem.getHCount(a) == 1) {
            return true;
        }

        if (a.getCharge() == 0)
            return false;
        if (Chem.isChalcogen(a.getAtno()) && a.getCharge() == -1)
            return true;
        if (a.getBondCount() == 0)
            return true;
        if (a.getBondCount() == a.getExplicitHcount())
            return true;
        return false;
    }

    /**
     * Ungroups every Sgroup whose getType() is 2, working on a clone. A molecule with no Sgroups
     * is returned as is.
     */
    private static Molecule removeBrackets(Molecule original) {
        if (original.getSgroupCount() == 0)
            return original;
        Molecule res = original.cloneMolecule();
        for (Sgroup g : res.getSgroupArray()) {
            if (g.getType() == 2) {
                res.ungroupSgroup(g);
            }
        }
        return res;
    }

    /**
     * Keeps the first of each group of equal fragments, compared with the default-settings equal.
     * For example fragments [A, A, B] become [A, B]. When nothing is dropped the original object
     * comes back.
     */
    private static Molecule removeDuplicateFragments(Molecule original, boolean removeAlsoMonoAtomic) {
        if (getFragCount(original) == 1) // only one fragment
            return original;

        Molecule copy = original.cloneMolecule();

        Molecule[] frags = findFrags(copy);
        List<Molecule> uniqueFrags = new ArrayList<Molecule>();
        boolean changed = false;
        frag:
        for (Molecule frag : frags) {
            if (frag.getAtomCount() == 1 && !removeAlsoMonoAtomic) {
                // for now keep the duplicate atoms
                uniqueFrags.add(frag);
                continue frag;
            }

            for (Molecule other : uniqueFrags) {
                if (equal(other, frag)) {
                    changed = true;
                    continue frag;
                }
            }
            uniqueFrags.add(frag);
        }

        if (!changed)
            return original;

        // The result is built by fusing the kept fragments into a new molecule.
        Molecule res = new Molecule();
        for (Molecule frag : uniqueFrags) {
            res.fuse(frag, false);
        }

        return res;
    }

    /**
     * Size means atoms minus explicit hydrogens. For sizes 10, 3 and 9 the biggest is 10; 3 is
     * dropped because it is at most 5 and below 9, and 9 stays because it is over 5. For sizes 6
     * and 5, the 5 stays because 5 < 5 is false.
     */
    private static Molecule removeSmallFragments(Molecule original) {
        if (getFragCount(original) == 1) // only one fragment
            return original;

        boolean isAbsStereo = original.isAbsStereo();
        Molecule copy = original.cloneMolecule();
        Molecule[] frags = findFrags(copy);
        int biggestAtomCount = 0;
        for (Molecule frag : frags) {
            biggestAtomCount = Math.max(biggestAtomCount, frag.getAtomCount() - frag.getExplicitHcount());
        }
        Molecule res = new Molecule();
        boolean removed = false;
        for (Molecule frag : frags) {
            int size = frag.getAtomCount() - frag.getExplicitHcount();
            if (size <= 5 && size < biggestAtomCount - 1) {
                // drop fragments of at most 5 heavy atoms that are clearly smaller than the biggest one
                removed = true;
            } else {
                res.fuse(frag, false);
            }

        }

        if (!removed)
            return original;
        // Carries the original absolute-stereo flag over to the newly built molecule.
        res.setAbsStereo(isAbsStereo);
        return res;
    }

    private static int getFragCount(Molecule m) {
        return m.getFragCount(fragmentationType);
    }

    private static Molecule[] findFrags(Molecule m) {
        return (Molecule[]) m.findFrags(Molecule.class, fragmentationType);
    }

    private Molecule anomerize(Molecule m) {
        return anomerize(m, true);
    }
    /**
     * Looks for a carbon with three bonds and exactly two oxygen neighbours and tries each oxygen
     * in both roles. A third oxygen ends the whole scan and returns m unchanged. At most one site
     * is changed per call.
     */
    private Molecule anomerize(Molecule m, boolean clone) {
        for (MolAtom a : m.getAtomArray()) {
            // C(O)(O), C(O)
            if (a.getAtno() == 6 && a.getBondCount() == 3) {
                MolAtom o1 = null;
                MolAtom o2 = null;
                for (MolAtom n : a.getLigands()) {
                    if (n.getAtno() == 8) {
                        if (o1 == null)
                            o1 = n;
                        else if (o2 == null)
                            o2 = n;
                        else
                            return m; // too many oxygens
                    }
                }
                if (o2 != null) {
                    MolBond b1 = a.getBondTo(o1);
                    MolBond b2 = a.getBondTo(o2);
                    Molecule res = anomerize(m, b1, b2, o2, clone);
                    if (res != null)
                        return res;
                    res = anomerize(m, b2, b1, o1, clone);
                    if (res != null)
                        return res;
                }
            }
        }

        return m;
    }
    /**
     * Applies only when o2 is terminal and b1 lies in a ring. Then the ring bond b1 is removed and
     * the bond b2 to o2 becomes double. Null means the rule did not apply.
     */
    private Molecule anomerize(Molecule m, MolBond b1, MolBond b2, MolAtom o2, boolean clone) {
        // C(O) rings
        if (o2.getBondCount() == 1 && m.isRingBond(m.indexOf(b1))) {
            // half-acetals
            if (clone) {
                // Re-runs the scan on a clone with cloning off, because b1 and b2 belong to the
                // original and cannot be edited in the copy.
                return anomerize(m.cloneMolecule(), false);
            }
            m.removeBond(b1);
            b2.setType(MolBond.DOUBLE);
            return m;
        }
        return null;
    }

    /**
     * Demo: parses two SMILES, compares them with stereo ignored and differences printed, and
     * prints the result.
     */
    public static void main(String[] args) throws MolFormatException {
        String s1 = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](OC2CCC(N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1OC1OC(C)C(OC2OC(C)C(O)C(C)(O)C2)C(N(C)C)C1O";
        String s2 = "CO[C@H]1[C@H](O)CC(=O)O[C@H](C)C\\C=C\\C=C\\[C@H](O[C@H]2CC[C@H](N(C)C)C(C)O2)[C@H](C)C[C@H](CC=O)[C@@H]1O[C@@H]1O[C@H](C)[C@@H](O[C@@H]2O[C@H](C)[C@H](O)C(C)(O)C2)C(N(C)C)C1C";
        Molecule m1 = MolImporter.importMol(s1);
        Molecule m2 = MolImporter.importMol(s2);
        MoleculeComparator comparator = new MoleculeComparator();
        comparator.ignoreStereo();
        comparator.printDifferences();
        System.out.println(comparator.eq(m1, m2));
    }

    /**
     * Always returns a new clone with every bond single, so bond-order differences disappear.
     */
    private Molecule changeBondsToSingle(Molecule m) {
        Molecule res = m.cloneMolecule();
        for (MolBond b : res.getBondArray()) {
            b.setType(MolBond.SINGLE);
        }
        return res;
    }
    /**
     * Only when some oxygen has charge +1 and valence 3 does it clone. In the clone, each such
     * oxygen's bonds to metal neighbours get type 9, the oxygen's charge is set to 0, and the
     * metal's implicit hydrogen count is put back to the value read before the change.
     */
    private Molecule fixOPlusValence3(Molecule m) {
        boolean hasOne = false;
        for (MolAtom a : m.getAtomArray()) {
            if (isOPlusValence3(a)) {
                hasOne = true;
                break;
            }
        }
        if (!hasOne)
            return m;

        m = m.cloneMolecule();
            for (MolAtom a : m.getAtomArray()) {
                if (isOPlusValence3(a)) {
                    for (MolAtom n : a.getLigands()) {
                        if (PeriodicSystem.isMetal(n.getAtno())) {
                            int oldImplicitH = n.getImplicitHcount();
                            // turn the bond to the metal into a coordinate bond
                            a.getBondTo(n).setType(9);
                            a.setCharge(0);
                            n.setImplicitHcount(oldImplicitH);
                        }
                    }
                }
            }
            return m;
    }
    private boolean isOPlusValence3(MolAtom a) {
        if (a.getAtno() != 8) {
            return false;
        }
        if (a.getCharge() == 1 && a.getValence() == 3) {
            return true;
        }
        return false;

    }
    /**
     * Removes one atom that isAttachmentPoint accepts, marks its first ligand with radical 1, then
     * recurses on the result until none remain. Each round clones again. A ligand that already has
     * a radical makes it throw.
     */
    private Molecule convertAttachmentPointsToRadicals(Molecule m) {
        if (!hasAttachmentPoint(m)) {
            return m;
        }
        Molecule res = m.cloneMolecule();
        for (int i = res.getAtomCount(); --i >= 0; ) {
            MolAtom a = res.getAtom(i);
            if (!isAttachmentPoint(a)) {
                continue;
            }
            // The ligand is read before removeAtom, since afterwards the removed atom has no link
            // to it.
            MolAtom parent = a.getLigand(0);
            res.removeAtom(i);
            if (parent.getRadical() != 0) {
                // should double the electron
                throw new RuntimeException("Unsupported: Attachement point connected to radical");
            }
            parent.setRadical(1);
            return convertAttachmentPointsToRadicals(res);
        }

        return res;
    }
    private boolean hasAttachmentPoint(Molecule m) {
        for (int i = m.getAtomCount(); --i >= 0;)
            if (isAttachmentPoint(m.getAtom(i)))
                return true;
        return false;
    }
    /**
     * Accepts exactly the three listed atomic numbers.
     */
    private boolean isAttachmentPoint(MolAtom a) {
        int atno = a.getAtno();
        return atno == 138 | atno == 131
                | atno == 134;
    }

    /**
     * Hold the arguments, their getGrinvCC values and the result of the last cachedEq call.
     */
    private Molecule prevM1, prevM2;
    private long prevGrinv1, prevGrinv2;
    private boolean prevRes;

    /**
     * Used for the FINER-level dump of both InChI strings in eqInChI.
     */
    private static final Logger logger = LoggingUtil.getLogger(MoleculeComparator.class);

}

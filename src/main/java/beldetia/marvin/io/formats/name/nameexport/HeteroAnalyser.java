/*
 * Builds the heteroatom part of ring names for the part held in carbon. Non-carbon atoms up to
 * atomic number 109 are collected with locants from a numbering array and optional prime codes.
 * They are sorted by locant, and often then by seniority, and printed as locants, prime marks,
 * lambda valences and element prefixes into a StringBuffer. print takes one of three paths: bare
 * locations when the part ignores heteroatoms, a whole-ring name when every atom is a heteroatom
 * in one or two alternating elements, or the usual locant-prefix list. Static helpers also rank
 * candidate numberings by comparing their heteroatoms.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/** <b>Analyser for carbon heterocycles</b>. Creates the name of a carbon cycle
 * containing heteroatoms, e.g. 1,4-dioxane. Also provides the logic to
 * numerate heteroatoms in their order of seniority. This is needed by
 * spiro systems and benzoheterocycles as well.
 */
class HeteroAnalyser {
    SimplePart carbon;

    HeteroAnalyser(SimplePart carbon) {
        this.carbon = carbon;
    }

    /**
     * Set to true by print when the returned text is the whole ring name rather than a prefix;
     * nothing in this class sets it back to false.
     */
    boolean completeName = false;

    /**
     * findSortedHeteroAtoms sorts by locant and then by seniority; Arrays.sort on objects is
     * stable, so atoms of equal seniority stay in locant order.
     */
    String print(int[] descriptor, int[] numbering) {
        HeteroAtom[] heteroAtoms = findSortedHeteroAtoms(carbon.originalMolecule, numbering, null);
        boolean isHetero = heteroAtoms.length > 0;
        StringBuffer res = new StringBuffer();
        if (carbon.ignoreHeteroAtoms() && !(carbon instanceof BenzoHeterocycle)) {
            boolean lambdaOnly = !carbon.printHeteroLocations(heteroAtoms);
            printHeteroAtomLocations(heteroAtoms, false, true, lambdaOnly, res);
            return res.toString();
        }
        if (homogeneousOrAlternating(descriptor, numbering, heteroAtoms, isHetero, res)) {
            completeName = true;
            return res.toString();
        }
        if (carbon instanceof BenzoHeterocycle) nameBenzoHeteroAtoms(heteroAtoms, false, res);
        else nameHeteroAtoms(heteroAtoms, false, !carbon.needsLocants() && (!isHetero || carbon.modifiers.substituents == null), res);
        return res.toString();
    }

    /**
     * Applies only when there are at least two heteroatoms and every atom of the part is one.
     * Because the list is sorted by seniority, the code treats equal first and last elements as a
     * homogeneous ring.
     */
    private boolean homogeneousOrAlternating(int[] descriptor, int[] numbering, HeteroAtom[] heteroAtoms, boolean isHetero, StringBuffer res) {
        int heteros = heteroAtoms.length;
        if (heteros > 1 && heteros == carbon.getAtomCount() && !carbon.ignoreHeteroAtoms()) {
            if (heteroAtoms[0].atno == heteroAtoms[heteroAtoms.length - 1].atno) {
                int atno = heteroAtoms[0].atno; // homogeneous
                addLambdas(heteroAtoms, numbering, null, res);
                res.append(carbon.nameDescriptor(descriptor, numbering, true, true));
                res.append(Chem.greek(heteros));
                String base = Chem.aSuffixForAtom(atno);
                if (base == null) res.append(PeriodicSystem.getName(atno).toLowerCase());
                else {
                    res.append(base);
                    res.append("ne");
                }
                return true;
            }
            // middle becomes the index of the first atom whose element differs from atom 0, and
            // any third element returns false. Example: A,A,B,B gives middle 2; A,B,A fails at i
            // 2.
            int middle = 0;
            for (int i = 1; i < heteroAtoms.length; i++)
                if (heteroAtoms[i].atno != heteroAtoms[middle].atno) if (middle == 0) middle = i;
                else return false;
            int otherAtno = heteroAtoms[middle].atno;
            // Atoms before middle may bond only to the second element; from middle on, otherAtno
            // switches to the first element, so only strictly alternating rings pass.
            for (int a = 0; a < heteros; a++) {
                MolAtom atom = heteroAtoms[a].atom;
                int i = atom.getBondCount();
                while (--i >= 0) {
                    if (a == middle) otherAtno = heteroAtoms[0].atno;
                    if (atom.getLigand(i).getAtno() != otherAtno) return false;
                }
            }
            // When both elements have a standard valence of at least 3 and the part is not a
            // Chain, a prefix such as 1X- is added, where X is the symbol of the atom that
            // Util.indexOf finds for locant 1.
            if (Chem.standardValence(heteroAtoms[0].atno) >= 3 && Chem.standardValence(heteroAtoms[middle].atno) >= 3 && !(carbon instanceof Chain))
                res.append('1').append(PeriodicSystem.getSymbol(carbon.getAtom(Util.indexOf(1, numbering)).getAtno())).append('-');
            res.append(carbon.nameDescriptor(descriptor, numbering, isHetero, true));
            // The multiplier counts the second run. Example: six heteroatoms with middle 3 give
            // count 3, then the second element's prefix, the first element's prefix with vowel
            // handling, and "ne".
            res.append(Chem.greek(heteros - middle));
            res.append(Chem.aPrefixForAtom(heteroAtoms[middle].atno));
            Util.appendRemovingVowel(Chem.aPrefixForAtom(heteroAtoms[0].atno), res);
            res.append("ne");
            return true;
        }
        return false;
    }

    /**
     * Unlike findHeteroAtoms, this counts every non-carbon atom, with no atomic-number limit.
     */
    static boolean hasHeteroAtoms(MoleculeGraph m) {
        int i = m.getAtomCount();
        while (--i >= 0) if (m.getAtom(i).getAtno() != 6) return true;
        return false;
    }

    static boolean nameHeteroAtoms(Molecule m, int[] numbering, int[] primes, boolean brackets, StringBuffer res) {
        HeteroAtom[] heteroAtoms = findSortedHeteroAtoms(m, numbering, primes);
        nameHeteroAtoms(heteroAtoms, brackets, false, res);
        return heteroAtoms.length > 0;
    }

    int[] heteroAtomLocations(int[] numbering, int[] primes) {
        // Global atoms are wanted only when no primes are given.
        HeteroAtom[] heteroAtoms = findSortedHeteroAtoms(carbon.originalMolecule, numbering, primes, primes == null);
        return heteroAtomLocations(heteroAtoms, true);
    }

    /**
     * The constructor's global parameter receives the spiro flag from findHeteroAtoms, so the
     * global field marks spiro atoms.
     */
    static class HeteroAtom {
        MolAtom atom;
        int atno, location, prime;
        boolean global, retained, radical;

        HeteroAtom(MolAtom atom, int location, int prime, boolean retained, boolean global, boolean radical) {
            this.atom = atom;
            this.atno = atom.getAtno();
            this.location = location;
            this.prime = prime;
            this.global = global;
            this.retained = retained;
            this.radical = radical;
        }

        @Override
        public String toString() {
            return atom.getSymbol() + "@" + location;
        }
    }

    /**
     * Orders atoms by the number in location, then by the prime that Util.getPrime reads from
     * location, then by the prime field.
     */
    private static final Comparator<HeteroAtom> locantComparator = new Comparator<HeteroAtom>() {
        public int compare(HeteroAtom h1, HeteroAtom h2) {
            int loc1 = Util.getNumber(h1.location);
            int loc2 = Util.getNumber(h2.location);
            int diff = loc1 - loc2;
            if (diff != 0) return diff;
            diff = Util.getPrime(h1.location) - Util.getPrime(h2.location);
            if (diff != 0) return diff;
            diff = h1.prime - h2.prime;
            if (diff != 0) return diff;
            return 0;
        }
    };

    /**
     * Higher Chem.seniority comes first.
     */
    private static final Comparator<HeteroAtom> seniorityComparator = new Comparator<HeteroAtom>() {
        public int compare(HeteroAtom h1, HeteroAtom h2) {
            return Chem.seniority(h2.atno) - Chem.seniority(h1.atno);
        }
    };

    /**
     * A radical on either side makes the pair equal; otherwise the atom with the larger lambda
     * valence comes first.
     */
    private static final Comparator<HeteroAtom> nonStandardBondingComparator = new Comparator<HeteroAtom>() {
        public int compare(HeteroAtom h1, HeteroAtom h2) {
            if (h1.radical || h2.radical) return 0;
            return HeteroAnalyser.lambdaValence(h2.atom) - HeteroAnalyser.lambdaValence(h1.atom);
        }
    };

    static int[][][] bestHeteroResults(Molecule m, int[][][] results) {
        return bestHeteroResults(m, null, results);
    }

    /**
     * Row [1] of each result is its numbering. Results that tie with the kept best are added; a
     * positive comparison clears the list and restarts it from the current result. The results
     * array must not be empty because results[0] is read without a check.
     */
    static int[][][] bestHeteroResults(Molecule m, MolAtom radical, int[][][] results) {
        ArrayList res = new ArrayList(results.length);
        int[][] best = results[0];
        res.add(best);
        HeteroAtom[] haBest = findHeteroAtoms(m, best[1], null, radical);
        for (int i = 1; i < results.length; i++) {
            int[][] current = results[i];
            HeteroAtom[] ha = findHeteroAtoms(m, current[1], null, radical);
            int diff = compareHeteroAtoms(haBest, ha);
            if (diff >= 0) {
                if (diff > 0) {
                    res.clear();
                    best = current;
                    haBest = ha;
                }
                res.add(current);
            }
        }
        return Util.intArrayArrayArray(res);
    }

    /**
     * Criteria are checked in order: locants, then element seniority, then nonstandard valence;
     * the first nonzero result decides.
     */
    static int compareHeteroAtoms(HeteroAtom[] ha1, HeteroAtom[] ha2) {
        int res = Util.pointToPointComparison(ha1, ha2, locantComparator);
        if (res != 0) return res;
        res = Util.pointToPointComparison(ha1, ha2, seniorityComparator);
        if (res != 0) return res;
        res = Util.pointToPointComparison(ha1, ha2, nonStandardBondingComparator);
        return res;
    }

    static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int[] primes) {
        return findHeteroAtoms(carbon, numbering, primes, null);
    }

    static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int[] primes, MolAtom radical) {
        return findHeteroAtoms(carbon, numbering, primes, radical, true);
    }

    static HeteroAtom[] findSortedHeteroAtoms(Molecule carbon, int[] numbering, int[] primes) {
        return findSortedHeteroAtoms(carbon, numbering, primes, true);
    }

    static HeteroAtom[] findSortedHeteroAtoms(Molecule carbon, int[] numbering, int[] primes, boolean global) {
        HeteroAtom[] res = findHeteroAtoms(carbon, numbering, primes, null, global);
        Arrays.sort(res, seniorityComparator);
        return res;
    }

    static HeteroAtom[] findHeteroAtoms(Molecule carbon, int[] numbering, int[] primes, MolAtom radical, boolean global) {
        int len = carbon.getAtomCount();
        ArrayList heteroAtoms = new ArrayList(len);
        for (int i = 0; i < len; i++) {
            MolAtom a = carbon.getAtom(i);
            if (a.getAtno() != 6 && a.getAtno() <= 109) {
                int prime = primes == null ? 0 : primes[i];
                // The prime code carries two flags read with getBit. Global mode drops retained
                // atoms unless they are spiro, and non-global mode keeps only retained atoms;
                // decode2 then gives the prime count.
                boolean retained = GeneralSpiroNamer.getBit(prime, 1);
                boolean spiro = GeneralSpiroNamer.getBit(prime, 2);
                if (global && retained && !spiro) continue;
                if (!global && !retained) continue;
                prime = GeneralSpiroNamer.decode2(prime);
                heteroAtoms.add(new HeteroAtom(a, numbering[i], prime, retained, spiro, a == radical));
            }
        }
        HeteroAtom[] res = (HeteroAtom[]) (HeteroAtom[]) heteroAtoms.toArray(new HeteroAtom[heteroAtoms.size()]);
        Arrays.sort(res, locantComparator);
        return res;
    }

    /**
     * When omission is allowed and the atom has no primes and no lambda, nothing is printed and
     * false is returned. Otherwise it prints the locant, one apostrophe per prime and any lambda
     * valence.
     */
    private static boolean nameHeteroAtom(HeteroAtom atom, boolean canOmit, StringBuffer res) {
        if (canOmit && atom.prime == 0 && !hasLambda(atom)) return false;
        res.append(Util.locant(atom.location));
        int prime = atom.prime;
        while (prime-- > 0) res.append('\'');
        int valence = lambdaValence(atom.atom);
        if (valence > 0) printLambda(valence, false, res);
        return true;
    }

    /**
     * In plain text, separate puts a dash before "lambda"; the Unicode form never gets a dash.
     */
    static void printLambda(int valence, boolean separate, StringBuffer res) {
        if (State.getOptions().unicode)
            res.append('λ').append(TextUtils.unicodeSuperscriptNumber(valence));
        else res.append(separate ? "-" : "").append("lambda").append(valence);
    }

    /**
     * Retained atoms without a lambda are skipped. Adjacent atoms of one element are joined with
     * commas unless both have nonstandard bonding numbers with different valences. Example:
     * oxygens at 1 and 4 give "1,4-" followed by the greek count for 2 and the oxygen prefix.
     */
    static void nameHeteroAtoms(HeteroAtom[] atoms, boolean brackets, boolean canOmitLocant, StringBuffer res) {
        for (int i = 0; i < atoms.length; i++) {
            if (atoms[i].retained && !hasLambda(atoms[i])) continue;
            if (res.length() > 0) Util.appendDash(res);
            if (brackets) res.append('[');
            // The locant may be omitted only for a single heteroatom, and done records whether the
            // first locant was printed.
            boolean done = nameHeteroAtom(atoms[i], canOmitLocant && atoms.length == 1, res);
            int count = 1;
            while (i + 1 < atoms.length && atoms[i + 1].atno == atoms[i].atno) {
                if (!Chem.hasNonStandardBondingNumber(atoms[i].atom) || !Chem.hasNonStandardBondingNumber(atoms[i + 1].atom) || atoms[i + 1].atom.getValence() == atoms[i].atom.getValence()) {
                    res.append(',');
                    i++;
                    nameHeteroAtom(atoms[i], false, res);
                    count++;
                } else break;
            }
            if (done) res.append(brackets ? ']' : '-');
            // Retained atoms keep their locants but get no multiplier or element prefix.
            if (!atoms[i].retained) {
                if (count > 1) res.append(Chem.greek(count));
                res.append(Chem.aPrefixForAtom(atoms[i].atno));
            }
        }
    }

    /**
     * Every atom goes into one comma-joined locant group with no element names; an empty array
     * prints nothing.
     */
    private static void nameBenzoHeteroAtoms(HeteroAtom[] atoms, boolean brackets, StringBuffer res) {
        if (atoms.length == 0) return;
        if (brackets) res.append('[');
        for (int i = 0; i < atoms.length; i++) {
            if (i > 0) res.append(',');
            nameHeteroAtom(atoms[i], false, res);
        }
        res.append(brackets ? ']' : '-');
    }

    int[] heteroAtomLocations(HeteroAtom[] atoms, boolean includeLambdas) {
        return heteroAtomLocations(atoms, includeLambdas, false);
    }

    /**
     * The result is encoded as locations, each optionally followed by its negative lambda valence;
     * location is 0 when the part needs no locants. Example: an atom at 2 with lambda valence 4
     * gives [2, -4]. Global atoms never get a lambda entry, and lambdaOnly drops atoms without
     * one.
     */
    int[] heteroAtomLocations(HeteroAtom[] atoms, boolean includeLambdas, boolean lambdaOnly) {
        IntVector r = new IntVector();
        for (int i = 0; i < atoms.length; i++) {
            HeteroAtom atom = atoms[i];
            int valence = lambdaValence(atom.atom);
            if (lambdaOnly && valence <= 0) continue;
            r.add(!carbon.needsLocants() ? 0 : atom.location);
            if (!atom.global && includeLambdas && valence > 0) r.add(-valence);
        }
        return r.toArray();
    }

    void printHeteroAtomLocations(HeteroAtom[] atoms, boolean bracket, boolean includeLambdas, boolean lambdaOnly, StringBuffer to) {
        printHeteroAtomLocations(heteroAtomLocations(atoms, includeLambdas, lambdaOnly), bracket, to);
    }

    /**
     * Decodes the array from heteroAtomLocations. A 0 location prints no number, so the lambda
     * that follows is written in its separate form.
     */
    static void printHeteroAtomLocations(int[] locations, boolean bracket, StringBuffer to) {
        if (locations.length == 0) return;
        if (bracket) to.append('[');
        for (int i = 0; i < locations.length; i++) {
            if (i > 0) to.append(',');
            boolean noLocation = true;
            if (locations[i] != 0) {
                to.append(Util.locant(locations[i]));
                noLocation = false;
            }
            if (i + 1 < locations.length && locations[i + 1] < 0) {
                i++;
                printLambda(-locations[i], noLocation, to);
            }
        }
        to.append(bracket ? ']' : '-');
    }

    /**
     * Emits only a multiplier and prefix per run of one element, with no locants. Example: three
     * adjacent nitrogens give the greek count for 3 and one prefix.
     */
    static void heteroNamePrefix(HeteroAtom[] atoms, boolean hantzschWidman, StringBuffer res) {
        for (int i = 0; i < atoms.length; i++) {
            int count = 1;
            while (i + 1 < atoms.length && atoms[i + 1].atno == atoms[i].atno) {
                i++;
                count++;
            }
            if (count > 1) res.append(Chem.greek(count));
            String name = Chem.aPrefixForAtom(atoms[i].atno, hantzschWidman);
            Util.appendRemovingDoubleVowel(name, res);
        }
    }

    /**
     * Global atoms are ignored here, unlike the static per-atom check.
     */
    boolean hasLambda(HeteroAtom[] atoms) {
        int i = atoms.length;
        while (--i >= 0) if (!atoms[i].global && hasLambda(atoms[i])) return true;
        return false;
    }

    private static boolean hasLambda(HeteroAtom atom) {
        return lambdaValence(atom.atom) > 0;
    }

    /**
     * Returns -1 for metals, for elements with no standard valence, and for atoms at their
     * standard valence; otherwise it returns the real valence. Example: real valence 4 against
     * standard 2 returns 4.
     */
    static int lambdaValence(MolAtom atom) {
        int atno = atom.getAtno();
        if (PeriodicSystem.isMetal(atno)) return -1;
        int valence = Chem.getRealValence(atom);
        int stdValence = Chem.standardValence(atno);
        if (stdValence < 0) return -1; // bad valence
        if (valence != stdValence) return valence;
        return -1;
    }

    static void addLambdas(Molecule m, int[] numbering, int[] primes, StringBuffer res) {
        HeteroAtom[] atoms = findHeteroAtoms(m, numbering, primes, null, true);
        addLambdas(atoms, numbering, primes, res);
    }

    /**
     * Prints only atoms that have a lambda, comma-joined after a leading dash when res already
     * holds text, and ends with one dash if any were printed.
     */
    static void addLambdas(HeteroAtom[] atoms, int[] numbering, int[] primes, StringBuffer res) {
        int count = 0;
        for (int i = 0; i < atoms.length; i++) {
            if (hasLambda(atoms[i])) {
                if (count++ == 0) {
                    if (res.length() > 0) Util.appendDash(res);
                } else res.append(',');
                nameHeteroAtom(atoms[i], false, res);
            }
        }
        if (count > 0) res.append('-');
    }

    private static void displaySolution(Molecule m, int[] descriptor, int[] numbering) {
        int mainRingLength = descriptor[0] + descriptor[1] + 2;
        int[] selected = new int[mainRingLength];
        int n = 0;
        for (int i = 0; i < numbering.length; i++)
            if (0 < numbering[i] && numbering[i] <= mainRingLength) selected[n++] = i;
        DebugUtil.displayNumbering(m, numbering);
    }

    /**
     * True when every non-carbon atom has a prefix from Chem.aPrefixForAtom with these flags; an
     * all-carbon molecule also returns true.
     */
    static boolean hantzschWidmann(Molecule m) {
        int i = m.getAtomCount();
        while (--i >= 0) {
            int z = m.getAtom(i).getAtno();
            if (z == 6) continue;
            if (Chem.aPrefixForAtom(z, true, false) == null) return false;
        }
        return true;
    }
}

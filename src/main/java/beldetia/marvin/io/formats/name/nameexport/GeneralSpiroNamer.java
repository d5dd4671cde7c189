/*
 * Builds the name of a spiro ring assembly, a tree of ring systems joined at spiro atoms. A
 * subclass fills components with one NameComponent per ring system in computePartNames, and
 * nameRingSystem and insertSorted are helpers for that. Each component keeps several equally good
 * numberings of its own submolecule and settles on one the first time it is asked. getName runs a
 * fixed order: build the components, copy each component's numbering and primes into the arrays
 * indexed by original atom, set up the modifiers and the suffix, then assemble the prefixes,
 * heteroatom terms, spiro count, bracketed component list and suffix.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

abstract class GeneralSpiroNamer extends SubstituablePart {
    
    /**
     * The numbering and primes arrays have one slot per atom of the whole molecule. Each component
     * later writes into them through its atomIndexMap.
     */
    protected GeneralSpiroNamer(RingSystemRecognizer.RingTree tree,  Molecule m) {
        super(m);
        this.tree = tree;
        numbering = new int[originalMolecule.getAtomCount()];
        primes = new int[originalMolecule.getAtomCount()];
        components = new ArrayList(tree.size);
    }
    
    /**
     * Picks the subclass. A three-node tree with exactly one spiro atom recorded in
     * threeRingSpiroAtoms gets MonoSpiroNamer. Otherwise BranchedSpiroNamer.create is tried, and a
     * null result falls back to UnbranchedSpiroNamer.
     */
    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
        if (tree.size == 3 && tree.threeRingSpiroAtoms.size() == 1) {
            return new MonoSpiroNamer(tree, m);
        } else {
            GeneralSpiroNamer res = BranchedSpiroNamer.create(tree, m);
            if (res != null) {
                return res;
            } else {
                return new UnbranchedSpiroNamer(tree, m);
            }
        }
    }
    
    
    NameComponent component(int index) {
        return (NameComponent)components.get(index);
    }
    
    /**
     * The order matters: computeNumbering needs the components, and computeName reads the global
     * numbering and primes and the modifiers that finalizeModifiers has located.
     */
    String getName() {
        getPartNames();
        computeNumbering();
        finalizeModifiers();
        StringBuffer name = new StringBuffer();
        computeName(name);
        return name.toString();
    }
    
    /**
     * Goes from the last component to the first, and the list index becomes the prime value
     * encoded for that component's atoms, so component 0 gets prime 0.
     */
    protected void computeNumbering() {
        for (int i = components.size(); --i >= 0; ) {
            NameComponent component = (NameComponent)components.get(i);
            setNumbering(component, i);
        }
    }
    
    /**
     * nameAll runs first, so every component has fixed its chosen numbering before the prefixes
     * are printed.
     */
    protected void computeName(StringBuffer name) {
        String components = nameAll();
        modifiers.printPrefix(numbering, primes, name);
        // With two ring systems, heteroatoms are named once with the global numbering and primes.
        // With more than two, each component prefixes its own heteroatoms in getFullName, and only
        // the lambda terms are added here.
        if (tree.size == 2) {
            HeteroAnalyser.nameHeteroAtoms(
                originalMolecule, numbering, primes, false, name);
        } else {
            HeteroAnalyser.addLambdas(originalMolecule, numbering, primes, name); 
        }
        // A count of 1 adds no prefix. For example, tree.size 4 with no three-ring spiro atoms
        // gives 4 - 1 - 0 = 3, and Chem.greek(3) is prepended to "spiro[".
        int spiroCount = getSpiroCount();
        if (spiroCount > 1) {
            name.append(Chem.greek(spiroCount));
        }
        name.append("spiro[").append(components).append(']');
        modifiers.printSuffix(
            numbering, primes, true, false, name);
    }
    
    /**
     * Each spiro atom recorded in threeRingSpiroAtoms is subtracted from tree.size - 1. With
     * tree.size 3 and one such atom the result is 1.
     */
    private int getSpiroCount() {
        return tree.size - 1 - tree.threeRingSpiroAtoms.size();
    }
    
    /**
     * Computes the components only while the list is empty, so repeated calls, including those
     * from compareSeniority, reuse them.
     */
    void getPartNames() {
        if (components.size() == 0) {
            computePartNames();
        }
    }
    
    abstract void computePartNames();
    
    /**
     * Writes the bracket contents. Each joint is written as the first spiro locant of component i,
     * a comma, then the second locant of component i+1, with primes growing by one per rank. For
     * two different components A and B this gives "A-x,y'-B". A run of consecutive components with
     * equal full names is written once as a multiplier with the name in parentheses, and its
     * locant pairs are separated by ':'.
     */
    private String nameAll() {
        StringBuffer res = new StringBuffer();
        String primes = "";
        int i = 0, multiCount = 1;
        ListIterator it = components.listIterator();
        while (it.hasNext()) {
            NameComponent component = (NameComponent)it.next();
            int[] numbering = component.getNumbering();
            String fullName = component.getFullName(i == 0);
            NameComponent next = null;
            // Peeks at the next component and then steps back, so the while loop still visits it.
            if (it.hasNext()) {
                next = (NameComponent)it.next();
                it.previous();
            }
            // Both full names are built with the current component's first flag, so only the text
            // of the names decides whether a run continues.
            boolean multi = next == null ? false : 
                fullName.equals(next.getFullName(i == 0));
            if (multi) {
                multiCount++;
            }
            // The second locant of each joint is written before the name of the component it
            // belongs to. While a run is open, ':' separates the locant pairs of the run.
            if (i > 0) {
                res.append(Util.locant(getSecondSpiroLocant(
                    i, component.localSpiroAtoms, numbering)));
                res.append(getSecondPrime(i, primes)).append(
                    multi ? ':' : '-');
            }
            char startChar = '-';            
            if (!multi) {
                String lead = null;
                if (multiCount > 1) {
                    // When the run began at component 0, the locants already written belong to the
                    // run. They are cut off as lead, without the trailing separator, and moved
                    // after the parenthesised name.
                    if (multiCount == i + 1) {
                        lead = res.substring(0, res.length() - 1);
                        res.setLength(0);
                    }
                    res.append(Chem.complexMultiplier(multiCount)).append('(');
                }
                res.append(fullName);
                if (multiCount > 1) {
                    res.append(')');
                }
                if (lead != null) {
                    res.append('-').append(lead);
                    startChar = ':';
                }
                multiCount = 1;
            }
            // The last component writes no trailing locant, so the bracket ends with a name.
            if (it.hasNext()) {
                if (!multi) {
                    res.append(startChar);
                }
                res.append(Util.locant(getFirstSpiroLocant(
                    i, component.localSpiroAtoms, numbering)));
                res.append(getFirstPrime(i, primes)).append(',');
                // Component i is referred to with i primes. Rank 0 has none, and rank 2 uses "''".
                primes += "'";
            }
            i++;
        }
        return res.toString();        
    }
    
    /**
     * By default the prime string for a rank is used unchanged. Subclasses can override this and
     * getSecondPrime.
     */
    protected String getFirstPrime(int rank, String rankPrime) {
        return rankPrime;
    }
    
    protected String getSecondPrime(int rank, String rankPrime) {
        return rankPrime;
    }    
    
    abstract int getFirstSpiroLocant(
        int rank, IntVector localSpiroAtoms, int[] numbering);
    
    abstract int getSecondSpiroLocant(
        int rank, IntVector localSpiroAtoms, int[] numbering); 
    
    /**
     * Holds one ring system of the assembly: its own submolecule part, its name, and the candidate
     * numberings found for it.
     */
    class NameComponent {
        SimplePart part;
        String name;
        /**
         * Each entry is a pair: [0] is a descriptor and [1] is a numbering over the local atoms.
         * All entries are equally good by the spiro-atom comparison.
         */
        int[][][] results;
        private int[] numbering;
        private int[] descriptor;
        
        NameComponent(SimplePart part, int[] atomIndexMap) {
            this.part = part;
            this.atomIndexMap = atomIndexMap;
        }
        
        /**
         * Holds spiro atoms as local indices, through atomIndexMap. getNumbering may replace it
         * with a reordered copy.
         */
        IntVector localSpiroAtoms = new IntVector();
        /**
         * Maps local atom index to original atom index. Util.indexOf searches it to turn an
         * original index back into a local one.
         */
        int[] atomIndexMap;
        
        void addSpiroAtom(int spiroAtom) {
            localSpiroAtoms.add(Util.indexOf(spiroAtom, atomIndexMap));
        }
        
        void addSpiroAtom(int spiroAtom, int index) {
            localSpiroAtoms.add(index, Util.indexOf(spiroAtom, atomIndexMap));
        }
        
        int[] getNumbering() {
            return getNumbering(false);
        }
        
        /**
         * The choice is made once and cached, so canReorder only counts on the first call.
         * getFullName and getDescriptor call this with false. Starting from results[0], each later
         * candidate is compared point by point, spiro atoms included. A tie is decided by the
         * saturation modifiers, which are built only once needed. A remaining tie is broken by
         * Util.randomBoolean.
         */
        int[] getNumbering(boolean canReorder) {
            if (numbering == null) {
                numbering = results[0][1];
                descriptor = results[0][0];
                IntVector bestLSA = reorderSpiroAtoms(canReorder, numbering);
                Modifiers modifiers = null;
                for (int i = 1; i < results.length; i++) {
                    int[] cur = results[i][1];
                    IntVector curLSA = reorderSpiroAtoms(canReorder, cur);
                    int diff = Util.pointToPointComparison(
                        numbering, cur, localSpiroAtoms, curLSA);
                    // Modifiers is constructed here only on the first tie, and SaturationAnalyser
                    // fills it from this part alone.
                    if (diff == 0) {
                        if (modifiers == null) {
                            modifiers = new Modifiers(GeneralSpiroNamer.this);
                            SaturationAnalyser.analyse(part, modifiers);
                        }
                        diff = modifiers.compare(
                            numbering, null, cur, null);
                    }
                    if ((diff > 0) || (diff == 0 && Util.randomBoolean())) {
                        numbering = cur;
                        descriptor = results[i][0];
                        bestLSA = curLSA;
                    }
                }
                // The spiro-atom order that goes with the chosen numbering replaces the stored
                // one.
                localSpiroAtoms = bestLSA;
            }
            return numbering;
        }
        
        int[] getDescriptor() {
            getNumbering();
            return descriptor;
        }
        
        /**
         * Sorts adjacent spiro atoms by locant, but only between components with equal names, for
         * example so that the lower-numbered atom comes first. After a swap the index steps back
         * one, like an insertion sort. The vector is cloned before the first swap, so the stored
         * localSpiroAtoms stays unchanged, and the input vector is returned when nothing moves.
         */
        IntVector reorderSpiroAtoms(boolean canReorder, int[] numbering) {
            if (!canReorder || localSpiroAtoms.size() == 1) {
                return localSpiroAtoms;
            }
            IntVector res = localSpiroAtoms;
            for (int i = 0; i < components.size() - 1;) {
                if (component(i).name.equals(component(i + 1).name) &&
                        numbering[res.get(i)] > numbering[res.get(i + 1)]) {
                    if (res == localSpiroAtoms) {
                        res = localSpiroAtoms.clone();
                    }
                    int tmp = res.get(i);
                    res.set(i, res.get(i + 1));
                    res.set(i + 1, tmp);
                    if (i > 0) {
                        i--;
                    }
                } else {
                    i++;
                }
            }
            return res;
        }
        
        /**
         * When heteroatoms are named per component, a trailing vowel of the prefix is dropped
         * before a name that starts with a vowel. first is passed on negated to both prefix
         * builders.
         */
        String getFullName(boolean first) {
            StringBuffer res = new StringBuffer();
            if (tree.size > 2 && !part.ignoreHeteroAtoms()) {
                HeteroAnalyser.nameHeteroAtoms(part.originalMolecule, getNumbering(),
                    null, !first, res);
                if (Util.isVowel(name.charAt(0))) {
                    Util.removeTrailingVowel(res);
                }
            } else {
                part.namePrefix(getDescriptor(), getNumbering(), !first, 
                   false, false, true, res);
            }
            res.append(name);
            return res.toString();
        }
        
        /**
         * Orders components by name, then by descriptor. The same object always compares as 0.
         */
        int compareTo(NameComponent that) {
            if (this == that) {
                return 0;
            }
            int diff = name.compareTo(that.name);
            if (diff != 0) {
                return diff;
            }
            return Util.pointToPointComparison(getDescriptor(), 
                that.getDescriptor());
        }
    }
    
    /**
     * Builds the submolecule for rs and keeps only the best candidates under both the spiro-atom
     * and heteroatom comparisons. The main name comes from one of them picked at random; all of
     * them are stored, so getNumbering can still choose among them later.
     */
    protected NameComponent nameRingSystem(int node, RingSystem rs) {
        NameComponent component = molecule(rs);
        SimplePart part = component.part;
        int[][][] result = recognize(component, rs.spiroAtoms);
        int[][][] bestResults = 
            HeteroAnalyser.bestHeteroResults(part.originalMolecule, result);
        int idx = Util.randomInt(bestResults.length);
        int[] descriptor = bestResults[idx][0];
        int[] numbering = bestResults[idx][1];
        String mainName = nameDescriptor(
            part, descriptor, numbering);
        component.name = mainName;
        component.results = bestResults;
        setAtomFlags(component);
        return component;
    }
    
    /**
     * Inserts the component before the first one that sorts after it, by name and then by full
     * name. Equal components keep their insertion order. Calling getFullName here fixes each
     * compared component's numbering with canReorder false.
     */
    void insertSorted(NameComponent component) {
        ListIterator it = components.listIterator();
        while (it.hasNext()) {
             NameComponent other = (NameComponent)it.next();
             int diff = component.name.compareTo(other.name);
             if (diff == 0) {
                 diff = component.getFullName(false).
                     compareTo(other.getFullName(false));
             }
             if (diff < 0) {
                 it.previous();
                 it.add(component);
                 return;
             }
        }
        components.add(component);
    }
    
    /**
     * Spiro atoms are turned into local indices before the missing numberings are added. Then only
     * the candidates tied for best at the spiro atoms are kept. The spiro atoms are given priority
     * only for a two-system assembly whose part does not ignore heteroatoms.
     */
    int[][][] recognize(NameComponent component, IntVector spiroAtoms) {
        SimplePart part = component.part;
        int[][][] results = part.recognize();
        IntVector localSpiroAtoms = new IntVector();
        for (int i = 0; i < spiroAtoms.size(); i++) {
            localSpiroAtoms.add(
                Util.indexOf(spiroAtoms.get(i), component.atomIndexMap));
        }
        boolean prioritizeSpiro = tree.size == 2 && !part.ignoreHeteroAtoms();
        results = part.addMissingNumbering(results, localSpiroAtoms, prioritizeSpiro);
        ArrayList best = new ArrayList();
        for (int i = 0; i < results.length; i++) {
            addResult(localSpiroAtoms, results[i], best);
        }
        int[][][] res = Util.intArrayArrayArray(best);
        return res;
    }
    
    int compareResults(IntVector localSpiroAtoms, 
                       int[] numbering1, int[] numbering2) {
        return Util.setComparison(
            numbering1, numbering2, localSpiroAtoms);
    }
    
    /**
     * Keeps a list of results tied for best. A positive comparison means the new result is better,
     * so it replaces the list, and a negative one drops it.
     */
    void addResult(IntVector spiroAtoms, int[][] newResult, ArrayList results) {
        if (results.size() == 0) {
            results.add(newResult);
        } else {
            int[][] best = (int[][])results.get(0);
            int diff = compareResults(spiroAtoms, best[1], newResult[1]);
            if (diff == 0) {
                results.add(newResult);
            } else if (diff > 0) {
                results.clear();
                results.add(newResult);
            }
        }
    }
    
    String nameDescriptor(SimplePart part, int[] descriptor, int[] numbering) {
        return part.nameDescriptor(descriptor, numbering, true, false);
    }
    
    /**
     * atomIndexMap comes from the builder and maps submolecule atoms to original atom indices.
     */
    NameComponent molecule(RingSystem rs) {        
        SubmoleculeBuilder res = rs.computeMolecule(originalMolecule);
        int[] atomIndexMap = res.atomIndexMap.toArray();
        SimplePart part = rs.create(res.getMolecule(), atomIndexMap);
        return new NameComponent(part, atomIndexMap);
    }
    
    /**
     * Flags every local atom with prime 0 and the ignoreHeteroAtoms and spiro bits, before any
     * rank is known.
     */
    private void setAtomFlags(NameComponent component) {
        boolean ignoreHeteroAtoms = component.part.ignoreHeteroAtoms();
        for (int i = 0; i < component.part.originalMolecule.getAtomCount(); i++) {
            boolean isSpiro = component.localSpiroAtoms.indexOf(i) != -1;
            ((SimplePart)component.part).primes[i] = 
                encode(0, ignoreHeteroAtoms, isSpiro);
        }
    }

    /**
     * Copies the component's chosen numbering into the global array and writes the same encoded
     * prime both into the part's local primes and into the global primes.
     */
    private void setNumbering(NameComponent component, int prime) {
        int[] localNumbering = component.getNumbering();
        boolean ignoreHeteroAtoms = component.part.ignoreHeteroAtoms(); 
        for (int i = 0; i < localNumbering.length; i++) {
            int index = component.atomIndexMap[i];
            numbering[index] = localNumbering[i];
            boolean isSpiro = component.localSpiroAtoms.indexOf(i) != -1;
            ((SimplePart)component.part).primes[i] = primes[index] = 
                encode(prime, ignoreHeteroAtoms, isSpiro);
        }
    }
    
    /**
     * The long constants are ORed in and the compound assignment narrows the result back to int.
     * The heteroatom flag sets bit 31, the sign bit, and the spiro flag sets bit 30. The low 30
     * bits keep the prime count.
     */
    static int encode(int value, boolean ignoreHeteroAtoms, boolean isSpiro) {
        if (ignoreHeteroAtoms) {
            value |= 2147483648l;
        }
        if (isSpiro) {
            value |= 1073741824l;
        }
        return value;
    }

    
    /**
     * Removes both flag bits and leaves the prime count.
     */
    static int decode2(int value) {
        return value & 1073741823;
    }
    
    /**
     * Counts bits from the top: bit 1 tests 1<<31, the ignoreHeteroAtoms flag, and bit 2 tests
     * 1<<30, the spiro flag.
     */
    static boolean getBit(int value, int bit) {
        return (value & (1<<(32-bit))) != 0;
    }
    
    /**
     * Fewer spiro junctions give a higher value. Three junctions give 0x10000000 + 0x08000000 - 3.
     */
    int parentSeniority() {
        return 0x10000000 + (0x08000000 - getSpiroCount());
    }

    /**
     * Returns 0 against any part that is not a spiro namer. Components are first compared pairwise
     * after sorting by cyclic seniority, then again in their stored order, and the first
     * difference wins.
     */
    int compareSeniority(Part other) {
        if (!(other instanceof GeneralSpiroNamer)) {
            return 0;                
        }
        GeneralSpiroNamer that = (GeneralSpiroNamer)other;
        getPartNames();
        that.getPartNames();
        Part[] thisComponents = 
            getComponentsSortedByParentSeniority(components);
        Part[] thatComponents = 
            getComponentsSortedByParentSeniority(that.components);
        for (int i = 0; i < thisComponents.length; i++) {
            int diff = ParentFinder.compareCyclic(
                thisComponents[i], thatComponents[i]);
            if (diff != 0) {
                return diff;
            }
        }
        
        thisComponents = getComponents(components);
        thatComponents = getComponents(that.components);
        for (int i = 0; i < thisComponents.length; i++) {
            int diff = ParentFinder.compareCyclic(
                thisComponents[i], thatComponents[i]);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
    
    static Part[] getComponents(ArrayList components) {
        Part[] res = new Part[components.size()];
        int n = 0;
        Iterator i = components.iterator();
        while (i.hasNext()) {
            GeneralSpiroNamer.NameComponent c = 
                (GeneralSpiroNamer.NameComponent)i.next();
            res[n++] = c.part;
        }
        return res;
    }
    
    /**
     * Sorts by ParentFinder.compareCyclic. Because Arrays.sort is stable, parts of equal seniority
     * keep their list order.
     */
    static Part[] getComponentsSortedByParentSeniority(ArrayList components) {
        Part[] res = getComponents(components);
        Arrays.sort(res, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ParentFinder.compareCyclic((Part)o1, (Part)o2);
            }
        });
        return res;
    }
    
    /**
     * Later calls return the cached modifiers but still flush any substituents queued since then.
     * The first call adds saturation per component, then atom-level modifiers for the whole
     * molecule, then the substituents.
     */
    Modifiers getModifiers() {
        if (modifiers != null) {
            addSubstituents();
            return modifiers;
        }
        modifiers = new Modifiers(this);
        getPartNames();
        int i = components.size();
        while (--i >= 0) {
            NameComponent component = (NameComponent)components.get(i);
            SaturationAnalyser.analyse(component.part, 
                component.atomIndexMap, component.localSpiroAtoms, modifiers);
        }
        SimplePart.analyseAtoms(originalMolecule, modifiers);
        addSubstituents();
        return modifiers;
    }
    private void finalizeModifiers() {
        getModifiers(); //otherwise a substituent may be added later, when
        //the modifiers are already located
        if (radical != null) {
            modifiers.setEnding(
                originalMolecule.indexOf(radical), ending); 
        } else {
            modifiers.findSuffixGroup();
        }
    }
    
    /**
     * Nulls the array after adding, so each queued substituent is passed to modifiers once.
     */
    private void addSubstituents() {
        if (substituents != null) {
            for (int i = substituents.length; --i >= 0; ) {
                addSubstituent(substituents[i]);
            }
            substituents = null;
        }
    }
    
    /**
     * Requires the modifiers to exist already, as getModifiers ensures.
     */
    void addSubstituent(Part substituent, int root) {
        modifiers.addSubstituent(root, substituent);
    }
    
    /**
     * NameComponent objects, in the order the subclass built them. nameAll and the prime ranks
     * depend on this order.
     */
    ArrayList components;
    protected RingSystemRecognizer.RingTree tree;
    /**
     * Holds the global locant of each original atom, filled by setNumbering.
     */
    protected int[] numbering;
    /**
     * Holds the encoded prime rank and flags of each original atom, as built by encode.
     */
    protected int[] primes;
    Modifiers modifiers;
    
    boolean cyclic() {
        return true;
    }
}

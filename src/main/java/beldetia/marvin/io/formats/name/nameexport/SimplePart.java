/*
 * Names a part whose hydro prefixes, chirality, charge suffixes, isotopes, endings and
 * substituents are all collected in one Modifiers object. The molecule constructors fill those
 * modifiers at once through saturation and atom analysis. getName then adds atropisomeric
 * chirality and takes candidate numberings from the subclass's recognize. It narrows them in
 * bestNumberings, builds heteroatom text and the name descriptor, and wraps the base name in the
 * modifiers' prefixes and suffixes. Subclasses must supply recognize and the four-argument
 * nameDescriptor; the other hooks default to false or leave input unchanged.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A part whose name modifiers are held by a single Modifiers object.
 */
abstract
class SimplePart extends Part {

SimplePart(Molecule m, int atomIndexMap[]) {
    super(m);
    this.atomIndexMap = atomIndexMap;
    // Field initializers run right after super(m) returns, so modifiers already exists when the
    // two analyses fill it.
    analyseSaturation();
    analyseAtoms();
}

SimplePart(Molecule m) {this(m, null);}

/**
 * This path runs no saturation or atom analysis, and atomIndexMap stays null.
 */
SimplePart(MolAtom root) {super(root);}

Modifiers modifiers = new Modifiers(this);

int atomIndexMap[];

@Override
Modifiers getModifiers() {return modifiers;}

void setRadical(MolAtom radical, int connections) {
    // The ending counts the atom's own radical electrons plus the bonds to its parent. With a
    // count of zero, neither radical nor the ending is touched.
    int count = Chem.radicalCount(radical, true) + connections;
    if (count == 0)
        return;
    this.radical = radical;
    String ending = Chem.ylSuffix(count);
    int loc = originalMolecule.indexOf(radical);
    modifiers.setEnding(loc, ending);
}

/**
 * Generates numbering, names heteroatoms and returns everything in a form
 * given by HeteroAnalyser.
 */
abstract int[][][] recognize();

/**
 * Add uncomputed numberings given in set to results.
 */
int[][][] addMissingNumbering(
        int[][][] results, IntVector set, boolean atLocant) {
    // By default the candidates pass through unchanged. A null here makes bestNumberings return
    // null.
    return results;
}

int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
    return results;
}

/**
 * Returns the name in a form described by recognize().
 */
String nameDescriptor(int numbering[], int locants[],
        boolean saturatedBase, boolean expanding, boolean asFusedComponent) {
    // asFusedComponent is dropped unless a subclass overrides this overload.
    return nameDescriptor(numbering, locants, saturatedBase, expanding) ;
}
abstract String nameDescriptor(
        int numbering[], int locants[], boolean saturatedBase, boolean expanding);
void namePrefix(int positionVector[], int heteroLocations[],
        boolean skipChar, boolean lastEntry,
        boolean keepCapital, boolean kanji, StringBuffer to) {}

boolean hasRetainedName() {return false;}

boolean hasSaturatedBase() {return true;}

/**
 * True if some atom still carries a non-isotopic hydrogen.
 */
@Override
boolean hasSubstituablePosition() {
    // Atoms are scanned from last to first. The method returns as soon as any atom still has a
    // non-isotopic hydrogen.
    for (int i = getAtomCount(); --i >= 0;) {
        MolAtom a = getAtom(i);
        // At the first suffix locant, a carbon-eating suffix group replaces the ring atom. That
        // group's first query atom is checked in its place.
        if (modifiers.suffixGroups != null && i == modifiers.suffixLocants[0] &&
                modifiers.suffixGroups.get(0).group != null &&
                modifiers.suffixGroups.get(0).group.eatCarbon)
            a = modifiers.suffixGroups.get(0).group.query.getAtom(0);
        a = SubmoleculeBuilder.originalAtom(a);
        if (Chem.getNonIsotopeHCount(a) > 0)
            return true;
    }
    return false;
}

boolean ignoreHeteroAtoms() {return false;}

boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
    return false;
}

boolean maximizeFusions() {return false;}

/**
 * Selects the best numberings among the given candidates.
 * The steps are:
 * <ol>
 * <li>generate any missing numbering
 * <li>HeteroAnalyser.bestHeteroResults() finds numbering that minimizes
 * heteroatom positions
 * <li>for special fused ring systems, selects the best fusion numberings
 * <li>adds numberings required by the modifiers
 * <li>optionally minimizes the modifier locants
 * </ol>
 */
int[][][] bestNumberings(int[][][] numbering, boolean modifyResult) {
    // The numbering set is null on this first pass.
    numbering = addMissingNumbering(numbering, null, false);
    if (numbering == null)
        return null;
    // The radical atom is passed only when hasRadical is true, so it can weigh in the heteroatom
    // ranking.
    numbering = HeteroAnalyser.bestHeteroResults(
        originalMolecule, (hasRadical() ? radical : null), numbering);
    // Only the retained-name fused families get fusion ranking, steered by the maximizeFusions
    // hook.
    if (this instanceof SpecialFusedRingSystem)
        numbering = GeneralFusedRingSystem.bestFusionNumberings(
            originalMolecule, numbering, maximizeFusions());
    numbering = addMissingNumbering(numbering, modifiers);
    if (modifyResult)
        numbering = modifiers.bestNumberings(numbering);
    return numbering;
}

/**
 * This function finds numbering that minimizes numbering descriptor.
 */
int[][][] bestNumberings(boolean modifyResult) {
    return bestNumberings(recognize(), modifyResult);
}

/**
 * Returns the systematic part name.
 */
@Override
String getName() {
    // Atropisomeric chirality goes into modifiers before numbering and printing.
    findStereogenicAxe();
    int results[][][] = bestNumberings(recognize(), true);
    int numbering[] = null;
    int locants[] = null;
    if (results.length != 0) {
        // One of the equally ranked results is picked by a Util.randomInt index. With no results,
        // numbering and locants stay null.
        int result[][] = results[Util.randomInt(results.length)];
        numbering = result[0];
        locants = result[1];
    }
    boolean heteroSuffix = HeteroAnalyser.hasHeteroAtoms(originalMolecule);
    HeteroAnalyser ha = new HeteroAnalyser(this);
    String name = ha.print(numbering, locants);
    if (!ha.completeName) {
        String mainName = nameDescriptor(
            numbering, locants, hasSaturatedBase(), false);
        // A dash separates a non-empty heteroatom prefix from a descriptor that starts with a
        // digit.
        if (name.length() > 0 && Util.isDigit(mainName.charAt(0)))
            name += "-";
        name += mainName;
    }
    // With no modifiers, the plain name is returned, except for amino acids, which still need
    // their special endings.
    if (modifiers.isEmpty() && !isAminoAcid())
        return name;
    StringBuffer res = new StringBuffer(name.length() + 20);
    // A true return means the prefix output already forms the full name.
    if (modifiers.printPrefix(locants, null, res))
        return res.toString();

    // When modifiers carry bonds, a trailing "ane" is cut so the bond endings can follow, for
    // example "hexane" becomes "hex".
    if (!modifiers.hasNoBonds() && name.endsWith("ane"))
        name = name.substring(0, name.length() - 3);

    //amino acid parents get special endings
    if (isAminoAcid()) {
        String ending = modifiers.getEnding();
        // An "ol" ending is removed. An "amine" ending becomes "amide", except that aspartic and
        // glutamic acid become the iso amides. A "yl" or missing ending yields the acyl name.
        if (ending == "ol")
            modifiers.setEnding(null);
        else if (ending == "amine") {
            if (name.equals("aspartic acid") || name.equals("glutamic acid")) {
                // The first letter tells the two acids apart.
                name = name.startsWith("a")?   "isoasparagine" : "isoglutamine";
                modifiers.setEnding(null);
            }
            else
                modifiers.setEnding("amide");
        }
        else if (ending == "yl" || ending == null) {
            name = AminoAcid.acylName(originalMolecule.getAtom(0), root);
            modifiers.setEnding(null);
        }
    }
    // A dash goes between prefixes and name only when the name does not start with '-' or a space,
    // and either starts with a non-Latin letter or has '-' second. For example, "2H-pyran" gets a
    // dash. The charAt(1) check is reached only after a Latin first letter.
    if (res.length() > 0 && name.charAt(0) != '-' && name.charAt(0) != ' ' &&
            (!Util.isLatinLetter(name.charAt(0)) || name.charAt(1) == '-'))
        Util.appendDash(res);
    res.append(name);
    // A name of " group" gets no suffixes.
    if (!name.equals(" group"))
        modifiers.printSuffix(locants, null, false, heteroSuffix, res);
    String fullName = res.toString();
    fullName = modifiers.getFullName(fullName);
    return fullName;
}

/**
 * When set, this forces complex() to return false whatever the substituents.
 */
boolean notComplex = false;

@Override
boolean complex() {
    if (notComplex)
        return false;
    // An amino acid with at most one substituent counts as simple. Any other part is complex
    // exactly when it has a substituent list.
    if (isAminoAcid() && modifiers.getNumberOfSubstituents() <= 1)
        return false;
    return modifiers.substituents != null;
}

@Override
void addSubstituent(Part substituent, int root) {
    modifiers.addSubstituent(root, substituent);
}

@Override
void removeSubstituents(ArrayList substituents) {
    // The same removal list is passed down to each substituent part in turn.
    if (modifiers != null && modifiers.substituents !=null) {
        Iterator it = modifiers.substituents.iterator();
        while (it.hasNext()) {
            Substituent s = (Substituent)it.next();
            s.part.removeSubstituents(substituents);
        }
      }
}

@Override
Part getRealParent(MolAtom atom) {
    // The search is depth-first through the substituents, and the first non-null owner wins. Only
    // then is the superclass consulted.
    if (modifiers.substituents != null) {
        Iterator it = modifiers.substituents.iterator();
        while (it.hasNext()) {
            Substituent s = (Substituent)it.next();
            Part res = s.part.getRealParent(atom);
            if (res != null)
                return res;
        }
    }
    return super.getRealParent(atom);
}

/**
 * Generates the hydro prefixes.
 * @see SaturationAnalyser
 */
void analyseSaturation() {
    SaturationAnalyser.analyse(this, modifiers);
}

/**
 * Generates chirality, charge suffix and isotope information.
 */
void analyseAtoms() {analyseAtoms(originalMolecule, modifiers);}

/**
 * Properties are read from the original atom but stored under index i of m. The suffix is added
 * once per unit of charge, so charge -2 adds it twice and charge 0 adds nothing. A doubly charged
 * "ium+ylium" atom is split into one "ium" and one "ylium".
 */
static void analyseAtoms(Molecule m, Modifiers modifiers) {
    for (int i = m.getAtomCount(); --i >= 0; ) {
        MolAtom a = SubmoleculeBuilder.originalAtom(m.getAtom(i));
        int chirality = Chem.getChirality(a);
        if (chirality != 0)
            modifiers.addChiralAtom(i, chirality);
        int charge = a.getCharge();
        String suffix = Chem.suffix(a, m.getAtom(i), false, false);
        if (suffix == "ium+ylium" && charge == 2) {
            modifiers.addCumulativeSuffix(i, "ium");
            modifiers.addCumulativeSuffix(i, "ylium");
        }
        else if (suffix != null) {
            for (int n = Math.abs(charge); --n >= 0; )
                modifiers.addCumulativeSuffix(i, suffix);
        }
        int isotope = a.getMassno();
        if (isotope != 0)
            modifiers.addIsotope(i, isotope);
    }
}

/**
 * Adds the atropisomeric stereo information stored in the state.
 * @see beldetia.marvin.io.formats.name.nameexport.State#atropStereo
 */
void findStereogenicAxe() {
    // The atropisomer map lives in the thread-local State. Without it, nothing is added.
    Map<MolAtom, Integer> atropStereo = State.getState().atropStereo;
    if (atropStereo == null)
        return;
    for (int i = originalMolecule.getAtomCount(); --i >= 0; ) {
        MolAtom a = originalMolecule.getAtom(i);
        // The radical atom is skipped by default; subclasses can skip more atoms.
        if (skipStereogenixAxeAtom(a))
            continue;
        a = SubmoleculeBuilder.originalAtom(a);
        // The map is looked up with the original-molecule atom, while the chirality is stored
        // under the local index i.
        Integer stereo = atropStereo.get(a);
        if (stereo != null)
            modifiers.addChiralAtom(i, stereo);
    }
}

boolean skipStereogenixAxeAtom(MolAtom a) {
    if (a == radical)
        return true;
    return false;
}

@Override
int getParentRootBondStereo() {
    // Root-bond stereo is reported only when the parent describes that bond; otherwise 0 is
    // returned.
    if (modifiers.rootBondDescribedInParent)
        return modifiers.rootBondStereo;
    return 0;
}

/**
 * Glues parent and substituent together.
 */
@Override
public void glueToSuffix() {
    // Both the printed ending and the brackets are turned off so the part joins directly to the
    // parent's suffix.
    modifiers.noPrintedEnding();
    modifiers.noBrackets = true;
}

/**
 * Returns substituents of this part.
 */
public Iterable<Part> getSubstituents() {
    // The parts are copied into a new list. With no substituents, an empty immutable list is
    // returned.
    if (modifiers.substituents != null) {
        ArrayList<Part> subs = new ArrayList<Part>(
            modifiers.substituents.size());
        for (Substituent s : modifiers.substituents)
            subs.add(s.part);
        return subs;
    }
    return Collections.emptyList();
}
}

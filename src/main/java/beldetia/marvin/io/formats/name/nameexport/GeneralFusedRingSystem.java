/*
 * Names a ring system made of two fused cyclic components in the form attached prefix, fusion
 * descriptor in brackets, then parent name. create returns null when the system does not fit this
 * scheme or when numbering generation throws. The constructor sorts the components into dictionary
 * order, so components[0] serves as the parent and components[1] as the attached part. recognize
 * reduces the precomputed numberings by heteroatom rules and then by fusion atom locants.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

class GeneralFusedRingSystem extends SimplePart {

	RingSystem rs;
	SimplePart[] components;
	private int[][] numberings;
	
	static SimplePart create(Molecule molecule, int[] atomIndexMap, RingSystem rs) {
		final boolean onlyMancude = true;
		SimplePart[] components = Search.getCyclicComponents(molecule, atomIndexMap, onlyMancude);
		if (components==null) {
			return null;
		}
		// In numbering-only mode any number of components is accepted.
		if ((components.length != 2) && !State.getState().numberingOnly) {
			return null;
		}
		if (!State.getState().numberingOnly) {
			if (Util.intersectionIndexes(components[0].atomIndexMap, components[1].atomIndexMap, 2)[0]==3) {
				return null;
			}
		}
		int[][] numberings;
		// Any runtime exception or assertion failure from the generator makes the system
		// unnameable here, and create returns null.
		try {
			numberings = FusedNumberingGenerator.computePossibleNumberings(rs.localRS);
		} catch (RuntimeException e) {
			return null;
		} catch (AssertionError e) {
			return null;
		}
		return new GeneralFusedRingSystem(molecule, atomIndexMap, rs, components, numberings);
	}
	
	GeneralFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs, SimplePart[] components, int[][] numberings) {
		super(m, atomIndexMap);
		this.rs = rs;
		this.components = components;
		this.numberings = numberings;
		sortComponents();
	}
	
	void sortComponents() {
		Arrays.sort(components, new Comparator<SimplePart>() {
			public int compare(SimplePart p1, SimplePart p2) {
				return Dictionary.dictionaryOrder(p1.originalMolecule, p2.originalMolecule);
			}
		});
	}
	
	String nameDescriptor(int[] descriptor, int[] numbering,
			boolean saturatedBase, boolean omitSuffix) {
		StringBuffer res = new StringBuffer();
        // bestParentNumbering must run before bestAttachedNumbering and print, because it sets
        // symmetrical and may swap the child and parent pairs that those methods read.
        Fusion f = fusion(components[1], components[0]);
		int[] parentNumbering = f.bestParentNumbering(components[0].bestNumberings(false));
        int[] attachedNumbering = f.bestAttachedNumbering(components[1]);
        boolean printLambdas = false;
        components[1].namePrefix(null, attachedNumbering, true,  true, true, false, res);
        attachedComponentName(components[1], attachedNumbering, res);
        f.print(attachedNumbering, parentNumbering, res);
        components[0].namePrefix(null, parentNumbering, true,  true, true, false, res);
        res.append(components[0].nameDescriptor(null, parentNumbering, false, omitSuffix, true));
		return res.toString();
	}
	
	int[][][] recognize() {
		int[][][] candidates = getCandidates();
		candidates = HeteroAnalyser.bestHeteroResults(originalMolecule, hasRadical()?radical:null, candidates);
		candidates = bestFusionNumberings(originalMolecule, candidates, maximizeFusions());
		return candidates;
	}
	
	private int[][][] getCandidates() {
		// Each candidate has a null first slot and one generated numbering in its second slot.
		int[][][] res = new int[numberings.length][2][];
		for (int i=0; i<res.length; i++) {
			res[i][1] = numberings[i];
		}
		return res;
	}

	
	void attachedComponentName(SimplePart component, int[] numbering, StringBuffer to) {
		String name = component.nameDescriptor(null, numbering, false, false);
		if (name=="anthracene") {
			name = "anthra";
		} else if (name=="benzene") {
			name = "benzo";
		} else if (name=="furan") {
			name = "furo";
		} else if (name=="pyridine") {
			name = "pyrido";
		} else if (name=="thiophene") {
			name = "thieno";
		} else if (name=="naphthalene") {
			name = "naphtho";
		} else if (name=="phenanthrene") {
			name = "phenanthro";
		} else if (name=="imidazole") {
			name = "imidazo";
		} else if (name=="pyrimidine") {
			name = "pyrimido";
		} else if (name.startsWith("cyclo") && name.endsWith("ane")) {
			name = name.substring(0, name.length()-2);
		} else {
			// Names with no listed fusion form get "o" joined through Util.appendRemovingVowel.
			to.append(name);
			Util.appendRemovingVowel("o", to);
			return;
		}
		to.append(name);
	}

	boolean ignoreHeteroAtoms() {
		return true;
	}

	boolean hasRetainedName() {
		return true;
	}

	boolean hasSaturatedBase() {
		return false;
	}

	boolean noHydro() {
		return true;
	}

	/**
	 * child1 and child2 index the attached component's numbering, and parent1 and parent2 index
	 * atoms of the parent's molecule. symmetrical means two parent numberings tied on the fusion
	 * locant.
	 */
	private static class Fusion {
		int child1;
		int child2;
		int parent1;
		int parent2;
		boolean symmetrical;
		
		/**
		 * For example, attached locants 2 and 3 with parent letter b print as "[2,3-b]".
		 */
		void print(int[] attachedNumbering, int[] parentNumbering, StringBuffer to) {
			if ((attachedNumbering==null) && (parentNumbering==null)) {
				return;
			}
			to.append('[');
			if (attachedNumbering != null) {
				// With a symmetric parent the lower attached locant is printed first.
				if ((symmetrical && (attachedNumbering[child2]<attachedNumbering[child1]))) {
					int tmp = child2;
					child2 = child1;
					child1 = tmp;
				}
				to.append(Util.locant(attachedNumbering[child1])).append(',').append(Util.locant(attachedNumbering[child2]));
				if (parentNumbering != null) {
					to.append('-');
				}
			}
			if (parentNumbering != null) {
				to.append(parentLetter(parentNumbering));
			}
			to.append(']');
		}
		
		private int parentLocant(int[] numbering) {
			int n1 = Util.getNumber(numbering[parent1]);
			int n2 = Util.getNumber(numbering[parent2]);
			// Numbers more than one apart mark the closing bond of the periphery, so the larger
			// locant is taken; e.g. 1 and 6 give 6, while 2 and 3 give 2.
			if (n1>(n2+1)) {
				return numbering[parent1];
			} else if (n2>(n1+1)) {
				return numbering[parent2];
			} else {
				return Math.min(numbering[parent1], numbering[parent2]);
			}
		}
		
		String parentLetter(int[] numbering) {
			int num = parentLocant(numbering);
			// Each lettered locant without superscript and numbered no higher than num adds one
			// bond, e.g. num 5 with a 4a present gives 'f'.
			int res = 97 + num - 1; // a is for 1
			for (int i=numbering.length; --i>=0; ) {
				int locant = numbering[i];
				if ((Util.getLetter(locant) != 0) && (Util.getSuperscript(locant) == 0) && (Util.getNumber(locant) <= num)) {
					res++;
				}
			}
			// Past 'z' the value is reduced by 26 and a counter appended, so 124 gives "b1".
			if (res <= 122) {
				return Character.toString((char)res);
			} else {
				int subNum = 0;
				do {
					res -= 26;
					subNum++;
				} while (res > 122);
				return Character.toString((char)res) + Integer.toString(subNum);
			}
		}
		
		int[] bestAttachedNumbering(SimplePart attached) {
			// Starts from the first candidate and takes the lowest locant at child1, with ties
			// broken at child2.
			int[][][] candidates = attached.bestNumberings(false);
			int[] best = candidates[0][1];
			for (int c=candidates.length; --c>=1; ) {
				int[] candidate = candidates[c][1];
				if ((candidate[child1]<best[child1]) || ((candidate[child1]==best[child1]) && (candidate[child2]<best[child2]))) {
					best = candidate;
				}
			}
			return best;
		}
		
		int[] bestParentNumbering(int[][][] candidates) {
			int[] best = candidates[0][1];
			symmetrical = false;
			// Keeps the lowest parent locant and sets symmetrical when a later candidate ties with
			// the current best; a strictly better candidate clears it again.
			for (int c=candidates.length; --c>=1; ) {
				int[] candidate = candidates[c][1];
				if (parentLocant(candidate)<parentLocant(best)) {
					best = candidate;
					symmetrical = false;
				} else if (parentLocant(candidate)==parentLocant(best)) {
					symmetrical = true;
				}
			}
			if ((best != null) && (parentLocant(best) == best[parent2])) {
				// make sure that 'a' really corresponds to 1
				int tmp = parent2;
				parent2 = parent1;
				parent1 = tmp;
				tmp = child2;
				child2 = child1;
				child1 = tmp;
			}
			return best;
		}
	}
	
	/**
	 * the present algorithm's assumption is that the two atoms common to the
	 * components are in a bond, but in principle it would be enough if they 
	 * were in the same ring
	 */
	Fusion fusion(SimplePart attached, SimplePart parent) {
		Fusion res = new Fusion();
		int[] intersection = Util.intersectionIndexes(attached.atomIndexMap, parent.atomIndexMap, 2);
		res.child1 = intersection[1];
		res.child2 = intersection[3];
		MolAtom p1 = parent.getAtom(intersection[2]);
		MolAtom p2 = parent.getAtom(intersection[4]);
		res.parent1 = parent.originalMolecule.indexOf(p1);
		res.parent2 = parent.originalMolecule.indexOf(p2);
		return res;
	}

	private static final Logger logger = LoggingUtil.getLogger(GeneralFusedRingSystem.class);

	/**
	 * Keeps every candidate tied with the current best. A positive comparison replaces the kept
	 * set, zero adds to it, and a negative result drops the candidate; maximizeFusions flips the
	 * sign.
	 */
	static int[][][] bestFusionNumberings(Molecule originalMolecule, int[][][] candidates, boolean maximizeFusions) {
		if (candidates.length <= 1) {
			return candidates;
		}
		ArrayList<int[][]> res = new ArrayList<int[][]>();
		res.add(candidates[0]);
		for (int c=1; c<candidates.length; c++) {
			int[][] candidate = candidates[c];
			int[][] best = res.get(0);
			int diff = compareFusions(originalMolecule, best[1], candidate[1]);
			if (maximizeFusions) {
				diff = -diff;
			}
			if (diff >= 0) {
				if (diff > 0) {
					res.clear();
				}
				res.add(candidate);
			}
		}
		return Util.intArrayArrayArray(res);
	}
	
	private static int compareFusions(Molecule originalMolecule, int[] best, int[] candidate) {
		IntVector bestCarbonFusions = new IntVector();
		IntVector candidateCarbonFusions = new IntVector();
		IntVector bestHeteroFusions = new IntVector();
		IntVector candidateHeteroFusions = new IntVector();
		assert best.length == candidate.length;
		for (int i=0; i<best.length; i++) {
			MolAtom a = originalMolecule.getAtom(i);
			// Only atoms with three or more bonds count as fusion atoms; their locants are split
			// into carbon and heteroatom lists, and the carbon list is compared first.
			if (a.getBondCount()<3) {
				continue;
			}
			if (a.getAtno()==6) {
				bestCarbonFusions.add(best[i]);
				candidateCarbonFusions.add(candidate[i]);
			} else {
				bestHeteroFusions.add(best[i]);
				candidateHeteroFusions.add(candidate[i]);
			}
		}
		int res = Util.orderedComparison(bestCarbonFusions.toArray(), candidateCarbonFusions.toArray());
		if (res != 0) {
			return res;
		}
		res = Util.orderedComparison(bestHeteroFusions.toArray(), candidateHeteroFusions.toArray());
		if (res != 0) {
			return res;
		}
		return 0;
	}
}

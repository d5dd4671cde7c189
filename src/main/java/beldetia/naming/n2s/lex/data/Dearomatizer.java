/*
 * Turns the aromatic (type 4) bonds of a molecule into explicit single and double bonds when some
 * rings are only partly aromatic. The entry point first tries the molecule's own dearomatize. If
 * that fails, it finds the smallest rings, marks ring bonds and makes aromatic bonds single at
 * atoms whose valence is already exceeded. It then splits the remaining aromatic bonds into those
 * in fully aromatic rings and those only in partly aromatic rings. Valence and odd-chain rules
 * repeat until nothing changes, with default hydrogens as a fallback. The result is null when
 * partly aromatic bonds remain, or when a fully aromatic ring has an atom outside the aromatic
 * SMILES subset.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Removes partial aromaticity from a molecule
 */
public class Dearomatizer {
	/**
	 * Indexed by bond index; set for every bond of any smallest ring and read by getRingBondCount.
	 */
	private BitSet isRingBond;

	private Molecule m;

	/**
	 * Each inner array lists the bond indices of one smallest ring.
	 */
	int[][] cycles;
	/**
	 * Aromatic bonds lying in at least one ring whose bonds are all aromatic; rebuilt by
	 * classifyBonds.
	 */
	HashSet<MolBond> fullyAromaticBonds;

	/**
	 * Aromatic bonds found only in rings that also hold non-aromatic bonds; the rules empty this
	 * set as they assign bond orders, and run accepts the result only once it is empty.
	 */
	HashSet<MolBond> partiallyAromaticBonds;

	static Molecule removePartialAromatization(Molecule res) {
		if (dbg)
			System.out.println("Input to dearomatizer: " + display(res));
		return new Dearomatizer(res).go();
	}

	Dearomatizer(Molecule res) {
		this.m = res;
	}

	private Molecule go() {
		m.valenceCheck();
		// A molecule that dearomatize can handle directly is returned at once, without the ring
		// analysis below.
		if (m.dearomatize()) return m;
		
		N2S.getState().structureMatches = true;
		cycles = m.getSSSRBonds();
		// Ring bonds must be known before removeImpossibleAtomaticBonds, which counts them per
		// atom; that step runs before classifyBonds but only with strict counting, which never
		// reads the still-unset fullyAromaticBonds.
		isRingBond = computeRingBonds(cycles);
		removeImpossibleAtomaticBonds();
		classifyBonds();
		if (dbg)
			printDebugStats();
		return run();
	}

	/**
	 * Rebuilds both sets from the current bond types. Example: in a six-ring with five aromatic
	 * bonds and one single bond, the five go to the partial set, but one shared with a fused
	 * all-aromatic ring ends up only in the full set because of the final removeAll.
	 */
	private void classifyBonds() {
		fullyAromaticBonds = new HashSet<MolBond>(m.getBondCount());
		partiallyAromaticBonds = new HashSet<MolBond>(m.getBondCount());
		for (int[] cycle : cycles) {
			int numAromatic = 0;
			for (int i = cycle.length; --i >= 0;) {
				MolBond bond = m.getBond(cycle[i]);
				if (bond.getType() == 4)
					numAromatic++;
			}
			if (numAromatic == 0)
				continue;
			HashSet<MolBond> storeBonds;
			if (numAromatic == cycle.length)
				storeBonds = fullyAromaticBonds;
			else
				storeBonds = partiallyAromaticBonds;
			for (int i = cycle.length; --i >= 0;) {
				MolBond bond = m.getBond(cycle[i]);
				if (bond.getType() == 4)
					storeBonds.add(bond);
			}
		}
		partiallyAromaticBonds.removeAll(fullyAromaticBonds);
	}

	private BitSet computeRingBonds(int[][] cycles) {
		BitSet res = new BitSet();
		for (int[] cycle : cycles) {
			for (int bond : cycle)
				res.set(bond);
		}
		return res;
	}

	private int getRingBondCount(MolAtom a) {
		int res = 0;
		for (int b = a.getBondCount(); --b >= 0;) {
			if (isRingBond.get(m.indexOf(a.getBond(b))))
				res++;
		}
		return res;
	}

	private void printDebugStats() {
		System.out.println("Cycles: " + cycles.length);
		System.out.println("Aromatic bonds in fully aromatic cycles: " + fullyAromaticBonds.size());
		System.out.println("Aromatic bonds in partially aromatic cycles: " + partiallyAromaticBonds.size());
		System.out.println(Formats.display(m));
	}

	int steps = 0;

	/**
	 * Repeats the rules until a pass changes nothing. steps is never reset, so the limit counts
	 * passes across the recursive calls made after useDefaultHydro, and the 102nd successful pass
	 * throws.
	 */
	private Molecule run() {
		while (doSomething()) {
			if (steps++ > 100)
				throw new RuntimeException("Dearomatizing forever");
		}
		if (m.dearomatize())
			return m;
		
		// Each successful useDefaultHydro uses up one atom's default-hydrogen flag, so this
		// recursion ends once no flagged atom is left.
		if (useDefaultHydro()) return run();
		
		if (!partiallyAromaticBonds.isEmpty()) {
			if (dbg) {
				System.out.println("Still partially aromatic:");
				printDebugStats();
			}
			return null;
		}
		// Reached only with no partial bonds left: the remaining fully aromatic rings stay
		// aromatic, which is accepted only if all their atoms are in the aromatic SMILES subset.
		if (hasInvalidAromaticAtom(fullyAromaticBonds))
			return null;
		return m;
	}

	private boolean hasInvalidAromaticAtom(HashSet<MolBond> bonds) {
		if (bonds.isEmpty())
			return false;
		for (MolBond b : bonds) {
			if (isInvalidAromaticAtom(b.getAtom1()) || isInvalidAromaticAtom(b.getAtom2()))
				return true;
		}
		return false;
	}

	private boolean isInvalidAromaticAtom(MolAtom a) {
		return !MolAtom.isAromaticSMILESSubset(a.getAtno());
	}

	/**
	 * Takes the first atom flagged for a default hydrogen. A carbon has all its aromatic bonds
	 * made single, and any other element gains one implicit hydrogen. Returns false when no atom
	 * is flagged.
	 */
	private boolean useDefaultHydro() {
		for (MolAtom a : m.getAtomArray()) {
			if (!Util.isDefaultHydro(a))
				continue;
			if (dbg) System.out.println("Use default hydro on " + display(a));
			if (a.getAtno() == 6)
				removeAromaticBonds(a);
			else
				a.setImplicitHcount(a.getImplicitHcount() + 1);
			Util.disableDefaultHydro(a);
			return true;
		}
		return false;
	}

	private void removeAromaticBonds(MolAtom a) {
		for (int b = a.getBondCount(); --b >= 0;) {
			MolBond bond = a.getBond(b);
			if (bond.getType() != 4) continue;
			bond.setType(1);
			// A bond missing from the partial set came from a fully aromatic ring that is now
			// broken, so both sets are rebuilt from the current bond types.
			if (!partiallyAromaticBonds.remove(bond)) {
				classifyBonds();
			}
		}
	}

	/**
	 * Rules are tried from high priority to low priority
	 */
	boolean doSomething() {
		// With no partial bonds left there is nothing to do and run stops. A change made by the
		// valence rule is reported even if the odd-chain rule finds nothing.
		if (partiallyAromaticBonds.isEmpty()) return false;
		boolean res = false;
		
		res |= removeValenceFull();
		if (handleOddAromatics()) return true;
		
		return res;
	}

	/**
	 * Turns aromatic bonds into single bonds at atoms with at most two ring bonds whose valence is already full
	 */
	private boolean removeImpossibleAtomaticBonds() {
		boolean doneSomething = false;
		for (MolAtom a : m.getAtomArray()) {
			// Atoms with more than two ring bonds, such as fusion atoms, are skipped.
			if (getRingBondCount(a) > 2) continue;
			// Strict counting takes every aromatic bond as order 1.5. A ring carbon with two
			// aromatic and two single bonds reaches 3+3+2+2 = 10, which exceeds 2*4 = 8, so its
			// aromatic bonds become single.
			if (!isValenceFull(a, true)) continue;
			for (int b = a.getBondCount(); --b >= 0;) {
				MolBond bond = a.getBond(b);
				if (bond.getType() != 4) continue;
				if (dbg) System.out.println("Remove impossible aromatic bond: " + display(bond));
				bond.setType(1);
				doneSomething = true;
			}
		}
		return doneSomething;
	}

	/**
	 * Resolves an odd-length chain of partially aromatic bonds into alternating double and single bonds
	 */
	private boolean handleOddAromatics() {
		// Only the first odd chain found is changed, and the method returns right after, so the
		// iterator never advances over the set that changePA has just shrunk.
		for (Iterator<MolBond> it = partiallyAromaticBonds.iterator(); it.hasNext();) {
			MolBond b = it.next();
			ArrayList<MolBond> bonds = partialAromNeighbours(b);
			if (bonds == null) continue;
			// An odd chain gets double bonds at both ends: three bonds become double, single,
			// double; five become 2,1,2,1,2. Chains of even length are left alone.
			if (bonds.size() % 2 == 1) {
				if (dbg) System.out.println("Found odd aromatic chain: " + display(bonds) + " from " + display(b));
				changePA(bonds.get(0), 2);
				for (int i = 1; i < bonds.size(); i += 2) {
					changePA(bonds.get(i), 1);
					changePA(bonds.get(i + 1), 2);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the longest unbranched run of partially aromatic bonds through b, ordered end to
	 * end, or null if the run branches or closes on itself. The walk from atom1 is reversed so it
	 * leads toward b, then b and the walk from atom2 follow.
	 */
	private ArrayList<MolBond> partialAromNeighbours(MolBond b) {
		ArrayList<MolBond> res = new ArrayList<MolBond>();
		if (partialAromNeighbours(res, b, b.getAtom1(), b.getAtom2()))
			return null;
		Collections.reverse(res);
		res.add(b);
		if (partialAromNeighbours(res, b, b.getAtom2(), b.getAtom1()))
			return null;
		return res;
	}

	/**
	 * Follows one partially aromatic bond per atom, never back toward not. It returns true to
	 * abort when a bond is already in the list (a cycle) or when an atom offers a second candidate
	 * (a branch).
	 */
	private boolean partialAromNeighbours(ArrayList<MolBond> list, MolBond b, MolAtom from, MolAtom not) {
		boolean found = false;
		for (MolAtom a : from.getLigands()) {
			if (a == not) continue;
			MolBond bb = from.getBondTo(a);
			if (!partiallyAromaticBonds.contains(bb)) continue;
			if (list.contains(bb))
				return true;
			if (found)
				return true;
			found = true;
			list.add(bb);
			if (partialAromNeighbours(list, bb, a, from))
				return true;
		}
		return false;
	}

	private void changePA(MolBond b, int type) {
		b.setType(type);
		boolean removed = partiallyAromaticBonds.remove(b);
		// Callers pass only bonds taken from the partial set, which this assertion checks when
		// assertions are enabled.
		assert removed;
	}

	private boolean hasAromaticNeighbour(MolBond b) {
		return hasAromaticNeighbour(b, b.getAtom1()) || hasAromaticNeighbour(b, b.getAtom2());
	}

	private boolean hasAromaticNeighbour(MolBond b, MolAtom from) {
		for (int i = from.getBondCount(); --i >= 0;) {
			MolBond other = from.getBond(i);
			if (other == b) continue;
			if (other.getType() == 4)
				return true;
		}
		return false;
	}

	private boolean removeValenceFull() {
		boolean doneSomething = false;
		for (Iterator<MolBond> it = partiallyAromaticBonds.iterator(); it.hasNext();) {
			MolBond b = it.next();
			if (removeValenceFull(b)) {
				// Removal goes through the iterator so the set can shrink while it is being
				// walked.
				it.remove();
				doneSomething = true;
			}
		}
		return doneSomething;
	}

	private boolean removeValenceFull(MolBond b) {
		// Non-strict counting: the bond is made single when either end already has its full
		// valence, with partially aromatic bonds counted as single and fully aromatic ones as 1.5.
		if (!isValenceFull(b.getAtom1(), false) && !isValenceFull(b.getAtom2(), false)) return false;
		b.setType(1);
		if (dbg)
			System.out.println("Full valence on " + b.getAtom1().getAliasstr() + "-" + b.getAtom2().getAliasstr());
		return true;
	}

	/**
	 * @param strict true: count every aromatic bond as one and a half; false: count partially aromatic bonds as single.
	 */
	private boolean isValenceFull(MolAtom a, boolean strict) {
		// Valences are doubled so an aromatic bond counts as the integer 3. A nitrogen at exactly
		// 10, that is valence five, is never treated as full. Strict mode needs the sum to exceed
		// twice the desired valence; non-strict only needs to reach it, so a carbon with desired 4
		// and sum 8 counts as full.
		int minimalValence = getMinimalDoubleValence(a, strict);
		if (a.getAtno() == 7 && minimalValence == 2 * 5) return false;
		int desiredValence = getDesiredValence(a);
		if (strict) return minimalValence > 2 * desiredValence;
		return minimalValence >= 2 * desiredValence;
	}

	private int getDesiredValence(MolAtom a) {
		int atno = a.getAtno();
		int res = Chem.standardValence(atno);
		// A positively charged nitrogen is allowed one bond more than its standard valence.
		if (atno == 7 && a.getCharge() == 1) res++;
		return res;
	}

	/**
	 * Sums doubled bond orders: single 2, double 4, triple 6, aromatic 3 (strict or fully
	 * aromatic) or 2, and type 9 adds nothing. Any other type throws.
	 */
	private int getMinimalDoubleValence(MolAtom a, boolean strict) {
		int doubleValence = 0;
		for (int b = a.getBondCount(); --b >= 0;) {
			MolBond bond = a.getBond(b);
			switch (bond.getType()) {
			case 1:
				doubleValence += 2;
				break;
			case 2:
				doubleValence += 4;
				break;
			case 3:
				doubleValence += 6;
				break;
			case 4: // aromatic
				if (strict || fullyAromaticBonds.contains(bond))
					doubleValence += 3;
				else
					doubleValence += 2; // partial
				break;
			case 9:
				break;
			default:
				throw new RuntimeException("Unhandled bond type: " + bond.getType());
			}
		}
		return doubleValence;
	}

	private boolean removeBonds() {
		boolean doneSomething = false;
		for (int[] cycle : cycles) {
			int numAromatic = 0;
			int numPartiallyAromatic = 0;
			for (int i = cycle.length; --i >= 0;) {
				MolBond bond = m.getBond(cycle[i]);
				if (bond.getType() != 4) continue;
				numAromatic++;
				if (!fullyAromaticBonds.contains(bond))
					numPartiallyAromatic++;
			}
			if (numAromatic == 0 || numAromatic == cycle.length) continue;
			// 1/1
			if (numPartiallyAromatic == 1) {
				for (int i = cycle.length; --i >= 0;) {
					MolBond b1 = bond(cycle, i);
					if (b1.getType() != 4) continue;
					if (!partiallyAromaticBonds.contains(b1)) continue;
					b1.setType(2);
					partiallyAromaticBonds.remove(b1);
					doneSomething = true;
					if (dbg)
						System.out.println("1/1 on " + display(b1));
				}
			}
			// 1/3
			if (numAromatic == 3 && numPartiallyAromatic == 1 && cycle.length == 5) {
				for (int i = cycle.length; --i >= 0;) {
					MolBond b1 = bond(cycle, i);
					if (b1.getType() != 4) continue;
					if (fullyAromaticBonds.contains(b1)) continue;
					b1.setType(1);
					partiallyAromaticBonds.remove(b1);
					doneSomething = true;
					if (dbg)
						System.out.println("1/3");
				}
			}
			// 3/3
			if (numPartiallyAromatic == 3) {
				for (int i = cycle.length; --i >= 0;) {
					MolBond b1 = bond(cycle, i);
					if (b1.getType() != 4) continue;
					MolBond b0 = neighbour(b1, b1.getAtom1(), cycle);
					if (b0.getType() != 4) continue;
					MolBond b2 = neighbour(b1, b1.getAtom2(), cycle);
					if (b2.getType() != 4) continue;
					b0.setType(2);
					b1.setType(1);
					b2.setType(2);
					partiallyAromaticBonds.remove(b0);
					partiallyAromaticBonds.remove(b1);
					partiallyAromaticBonds.remove(b2);
					doneSomething = true;
					if (dbg)
						System.out.println("3/3 on " + display(b0) + " " + display(b1) + " " + display(b2));
				}
			}
		}
		return doneSomething;
	}

	private MolBond neighbour(MolBond b1, MolAtom atom1, int[] cycle) {
		for (int i = atom1.getBondCount(); --i >= 0;) {
			MolBond b2 = atom1.getBond(i);
			if (b2 == b1) continue;
			if (beldetia.marvin.io.formats.name.nameexport.Util.contains(cycle, m.indexOf(b2))) return b2;
		}
		return null;
	}

	private MolBond bond(int[] cycle, int i) {
		return m.getBond(cycle[i]);
	}

	/**
	 * Prints a chain as atom aliases joined by dashes. It starts from the end of the first bond
	 * not shared with the second, so consecutive bonds must share an atom.
	 */
	private String display(List<MolBond> bonds) {
		if (bonds.size() == 0) return "[]";
		if (bonds.size() == 1) return display(bonds.get(0));
		StringBuilder res = new StringBuilder();
		MolAtom a = Util.commonAtom(bonds.get(0), bonds.get(1));
		a = bonds.get(0).getOtherAtom(a);
		res.append(display(a));
		for (MolBond b : bonds) {
			MolAtom next = b.getOtherAtom(a);
			res.append('-').append(display(next));
			a = next;
		}
		return res.toString();
	}

	private String display(MolBond b) {
		return display(b.getAtom1()) + "-" + display(b.getAtom2());
	}

	private String display(MolAtom atom) {
		return atom.getAliasstr();
	}

	private static String display(Molecule m) {
		return Formats.display(m);
	}

	/**
	 * When true, each step is traced to the console.
	 */
	static public boolean dbg = false;

}

package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Von Baeyer ring systems: bicyclo[2.2.1]heptane, tricyclo[3.3.1.1^{3,7}]decane.
 * <p>
 * The first two numbers of the descriptor are the two bridges of the main
 * ring, the third one is the main bridge, the others are secondary bridges
 * with their bridgehead locants as superscripts. Numbering (IUPAC von Baeyer
 * rules): main bridgehead 1, the largest bridge, the second main bridgehead,
 * the second bridge, then the main bridge starting from the end next to
 * bridgehead 1. The secondary bridges follow (independent ones first, the one
 * with the highest numbered bridgehead first), each numbered from the end
 * next to its higher numbered bridgehead.
 * </p>
 */
public class VonBaeyerStr extends Str {

	private LocantList ringNumbering;
	private int atom1;
	private int atom2 = -1;

	/**
	 * @param ringNumbering the bracketed bridge lengths (RING_NUMBERING list of RingNumbers)
	 * @param atno the element of the ring atoms (6 for carbon)
	 * @param atno2 the alternating element (odd locants are atno, even ones atno2), or -1
	 */
	VonBaeyerStr(LocantList ringNumbering, int atno, int atno2) {
		this.name = "vonBaeyer(" + ringNumbering + ")";
		this.ringNumbering = ringNumbering;
		this.atom1 = atno;
		this.atom2 = atno2;
		if (ringNumbering.size() < 3) {
			throw new NameImportException("Invalid von Baeyer descriptor: " + ringNumbering);
		}
	}

	@Override
	public boolean isCyclic() {
		return true;
	}

	@Override
	public boolean acceptsAne() {
		return true;
	}

	private int getBridgeLength(int index) {
		Locant l = ringNumbering.getLocant(index);
		int value = l.getValue();
		if (value < 0 || value >= 100 || l.getPrimes() != 0) {
			throw new NameImportException("Invalid von Baeyer descriptor: " + ringNumbering);
		}
		return value;
	}

	public Molecule createParentMolecule() {
		int a = getBridgeLength(0);
		int b = getBridgeLength(1);
		int c = getBridgeLength(2);
		if (a < 1 || b < 1) {
			throw new NameImportException("Invalid von Baeyer descriptor: " + ringNumbering);
		}
		Molecule res = Util.newMolecule();
		// atoms.get(n - 1) is the atom with locant n
		ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();

		// main ring: 1, the largest bridge, the second main bridgehead, the second bridge
		int mainRing = a + b + 2;
		for (int i = 0; i < mainRing; i++) {
			MolAtom atom = newAtom(res, atoms);
			if (i > 0) {
				addBond(res, atoms.get(i - 1), atom);
			}
		}
		addBond(res, atoms.get(mainRing - 1), atoms.get(0));

		// main bridge, from the end next to bridgehead 1
		addBridge(res, atoms, 1, a + 2, c);

		// secondary bridges
		int mainCount = atoms.size();
		List<int[]> bridges = new ArrayList<int[]>();
		for (int i = 3; i < ringNumbering.size(); i++) {
			Locant l = ringNumbering.getLocant(i);
			if (!(l instanceof RingNumber) || !((RingNumber) l).hasFirst() || !((RingNumber) l).hasSecond()) {
				throw new NameImportException("Missing bridgehead locants of secondary bridge: " + ringNumbering);
			}
			RingNumber r = (RingNumber) l;
			int high = Math.max(r.getFirst(), r.getSecond());
			int low = Math.min(r.getFirst(), r.getSecond());
			bridges.add(new int[] {getBridgeLength(i), high, low});
		}
		// independent bridges (both bridgeheads in the main ring or main bridge) first
		while (!bridges.isEmpty()) {
			int[] next = null;
			boolean independent = false;
			for (int[] bridge : bridges) {
				boolean indep = bridge[1] <= mainCount;
				boolean available = bridge[1] <= atoms.size();
				if (!available || (independent && !indep)) {
					continue;
				}
				if (next == null || indep && !independent || isNumberedBefore(bridge, next)) {
					next = bridge;
					independent = indep;
				}
			}
			if (next == null) {
				throw new NameImportException("Invalid secondary bridgehead locants: " + ringNumbering);
			}
			bridges.remove(next);
			addBridge(res, atoms, next[1], next[2], next[0]);
		}
		return res;
	}

	/**
	 * Whether a secondary bridge {length, high bridgehead, low bridgehead} is
	 * numbered before the other one: higher bridgeheads first, then the longer one.
	 */
	private static boolean isNumberedBefore(int[] bridge, int[] other) {
		if (bridge[1] != other[1]) {
			return bridge[1] > other[1];
		}
		if (bridge[2] != other[2]) {
			return bridge[2] > other[2];
		}
		return bridge[0] > other[0];
	}

	/**
	 * Adds a bridge; its atoms are numbered from the end next to bridgehead start.
	 * @param res the molecule
	 * @param atoms the atoms by locant
	 * @param start the locant of the bridgehead where the numbering of the bridge starts
	 * @param end the locant of the other bridgehead
	 * @param length the number of atoms in the bridge
	 */
	private void addBridge(Molecule res, List<MolAtom> atoms, int start, int end, int length) {
		if (start < 1 || end < 1 || start > atoms.size() || end > atoms.size() || start == end) {
			throw new NameImportException("Invalid bridgehead locants " + start + "," + end + " in " + ringNumbering);
		}
		MolAtom prev = atoms.get(start - 1);
		for (int i = 0; i < length; i++) {
			MolAtom atom = newAtom(res, atoms);
			addBond(res, prev, atom);
			prev = atom;
		}
		addBond(res, prev, atoms.get(end - 1));
	}

	/**
	 * Creates the atom with the next locant.
	 */
	private MolAtom newAtom(Molecule res, List<MolAtom> atoms) {
		int locant = atoms.size() + 1;
		int atno = (atom2 > 0 && locant % 2 == 0) ? atom2 : atom1;
		MolAtom atom = new MolAtom(atno);
		setLocant(atom, Integer.toString(locant));
		res.add(atom);
		atoms.add(atom);
		return atom;
	}

	private void addBond(Molecule res, MolAtom a1, MolAtom a2) {
		if (a1.getBondTo(a2) != null) {
			throw new NameImportException("Invalid von Baeyer descriptor: " + ringNumbering);
		}
		res.add(new MolBond(a1, a2, 1));
	}
}

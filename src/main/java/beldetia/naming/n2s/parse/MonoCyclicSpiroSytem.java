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

/**
 * Spiro systems of monocyclic rings only: spiro[4.5]decane,
 * dispiro[4.2.4^{8}.2^{5}]tetradecane.
 * <p>
 * The numbers of the descriptor are the ring atoms between the spiro atoms,
 * in the order of the numbering: it starts at the ring atom next to a spiro
 * atom in a terminal ring (the first number), goes round that ring to the spiro
 * atom, then through the next ring, and so on. A superscript marks the return
 * to a spiro atom already numbered; it may be omitted when the path returns
 * to the spiro atom it came from last (always so in monospiro compounds).
 * </p>
 */
public class MonoCyclicSpiroSytem extends Str {

	private LocantList numbering;
	private int atom1;
	private int atom2 = -1;

	/**
	 * @param numbering the bracketed ring sizes, spiro atoms excluded
	 * @param atno the element of the ring atoms (6 for carbon)
	 */
	MonoCyclicSpiroSytem(LocantList numbering, int atno) {
		this(numbering, atno, -1);
	}

	/**
	 * @param numbering the bracketed ring sizes, spiro atoms excluded
	 * @param atno the element of the ring atoms
	 * @param atno2 the alternating element (odd locants are atno, even ones atno2), or -1
	 */
	MonoCyclicSpiroSytem(LocantList numbering, int atno, int atno2) {
		this.name = "spiro(" + numbering + ")";
		this.numbering = numbering;
		this.atom1 = atno;
		this.atom2 = atno2;
		if (numbering.size() < 2) {
			throw new NameImportException("Invalid spiro descriptor: " + numbering);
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

	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		// atoms.get(n - 1) is the atom with locant n
		ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
		// the spiro atoms through which the path entered the rings not yet closed
		ArrayList<MolAtom> open = new ArrayList<MolAtom>();
		MolAtom current = null;
		int n = numbering.size();
		// a system of k spiro atoms has 2k numbers
		int spiroCount = 0;
		for (int i = 0; i < n; i++) {
			Locant l = numbering.getLocant(i);
			int length = l.getValue();
			if (length < 1 || length >= 100 || l.getPrimes() != 0) {
				throw new NameImportException("Invalid spiro descriptor: " + numbering);
			}
			MolAtom first = null;
			MolAtom prev = current;
			for (int k = 0; k < length; k++) {
				MolAtom atom = newAtom(res, atoms);
				if (prev != null) {
					addBond(res, prev, atom);
				}
				if (first == null) {
					first = atom;
				}
				prev = atom;
			}
			int superscript = (l instanceof RingNumber && ((RingNumber) l).hasFirst()) ? ((RingNumber) l).getFirst() : -1;
			if (i == 0) {
				// terminal ring: round to the first spiro atom, which closes it
				if (superscript != -1) {
					throw new NameImportException("Invalid spiro descriptor: " + numbering);
				}
				MolAtom spiro = newAtom(res, atoms);
				addBond(res, prev, spiro);
				addBond(res, spiro, first);
				open.add(spiro);
				spiroCount++;
				current = spiro;
			} else if (superscript != -1) {
				// back to a spiro atom numbered before
				if (superscript > atoms.size()) {
					throw new NameImportException("Invalid spiro atom locant " + superscript + " in " + numbering);
				}
				MolAtom target = atoms.get(superscript - 1);
				int index = open.lastIndexOf(target);
				if (index == -1) {
					throw new NameImportException("Invalid spiro atom locant " + superscript + " in " + numbering);
				}
				addBond(res, prev, target);
				while (open.size() > index) {
					open.remove(open.size() - 1);
				}
				current = target;
			} else if (spiroCount >= n / 2) {
				// all the spiro atoms are there: back to the last one entered
				if (open.isEmpty()) {
					throw new NameImportException("Invalid spiro descriptor: " + numbering);
				}
				MolAtom target = open.remove(open.size() - 1);
				addBond(res, prev, target);
				current = target;
			} else {
				// a new spiro atom: the path goes on in the next ring
				MolAtom spiro = newAtom(res, atoms);
				addBond(res, prev, spiro);
				open.add(spiro);
				spiroCount++;
				current = spiro;
			}
		}
		if (!open.isEmpty()) {
			throw new NameImportException("Unclosed ring in spiro descriptor: " + numbering);
		}
		return res;
	}

	/**
	 * Creates the atom with the next locant.
	 */
	private MolAtom newAtom(Molecule res, ArrayList<MolAtom> atoms) {
		int locant = atoms.size() + 1;
		int atno = (atom2 > 0 && locant % 2 == 0) ? atom2 : atom1;
		MolAtom atom = new MolAtom(atno);
		setLocant(atom, Integer.toString(locant));
		res.add(atom);
		atoms.add(atom);
		return atom;
	}

	private void addBond(Molecule res, MolAtom a1, MolAtom a2) {
		if (a1 == a2 || a1.getBondTo(a2) != null) {
			throw new NameImportException("Invalid spiro descriptor: " + numbering);
		}
		res.add(new MolBond(a1, a2, 1));
	}
}

package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Chain of hetero atoms: trisilane, triazane (one element), or a chain of two
 * alternating elements that starts and ends with the first one: disiloxane
 * (Si-O-Si), trisilazane (Si-N-Si-N-Si).
 */
public class HeteroChainStr extends Str {

	/** The element named first (Si in disiloxane), at both ends of the chain. */
	private HeteroAtomStr first;
	/** The alternating element (O in disiloxane), or null. */
	private HeteroAtomStr second;
	/** The multiplier: the number of atoms of the first element. */
	private int mul;

	/**
	 * Chain of one element: trisilane.
	 * @param atom the element
	 * @param mul the number of atoms
	 */
	HeteroChainStr(HeteroAtomStr atom, int mul) {
		this(null, atom, mul);
	}

	/**
	 * Chain of two alternating elements: disiloxane.
	 * @param second the element between the atoms of the first one (ox), or null
	 * @param first the element counted by the multiplier (sil)
	 * @param mul the number of atoms of the first element
	 */
	HeteroChainStr(HeteroAtomStr second, HeteroAtomStr first, int mul) {
		if (mul < 1) {
			throw new RuntimeException("Invalid hetero chain length: " + mul);
		}
		this.first = first;
		this.second = second;
		this.mul = mul;
		this.name = "heterochain(" + mul + "," + first.getName() + (second == null ? "" : "," + second.getName()) + ")";
	}

	/**
	 * @return the atomic number of the first element
	 */
	public int getAtom() {
		return first.getAtno();
	}

	/**
	 * @return the atomic number of the alternating element, -1 if none
	 */
	public int getAtom2() {
		return second == null ? -1 : second.getAtno();
	}

	/**
	 * @return whether the chain has two alternating elements
	 */
	public boolean hasBoth() {
		return second != null;
	}

	/**
	 * Returns the size of the ring this name stands for when it is cyclised
	 * ("cyclo"): the multiplier for one element (cyclohexasilane: 6), twice
	 * the multiplier for alternating elements (cyclotrisiloxane: 6, Si3O3).
	 */
	public int getMultiplicity() {
		return second == null ? mul : 2 * mul;
	}

	/**
	 * @return the number of atoms of the open chain
	 */
	private int getLength() {
		return second == null ? mul : 2 * mul - 1;
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		int length = getLength();
		for (int i = 0; i < length; i++) {
			int atno = (second != null && i % 2 == 1) ? second.getAtno() : first.getAtno();
			MolAtom a = new MolAtom(atno);
			String locant = Integer.toString(i + 1);
			if (length > 1 && i == 0) {
				locant += ",loc1";
			} else if (length > 1 && i == length - 1) {
				locant += ",loc2";
			}
			setLocant(a, locant);
			res.add(a);
			if (i > 0) {
				res.add(new MolBond(res.getAtom(i - 1), a));
			}
		}
		return res;
	}
}

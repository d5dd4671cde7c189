/*
 * Turns each terminal oxo oxygen of the parent molecule into two oxygens that carry str. An oxo
 * oxygen is one with a single double bond. The double bond becomes single, a new oxygen is bonded
 * singly to the same root atom, and a copy of str is connected to each oxygen.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class Acetal extends Suffix {
	
	private int mul;
	private Str str;
	
	public Acetal(int mul, Str str) {
		super("acetal");
		this.mul = mul;
		this.str = str;
	}

	@Override
	public boolean connect(Str parent) {
		Molecule m = parent.getParentMol();
		List<MolAtom> oxos = getOxos(m);
		// Each oxo needs two copies of str. For example, a parent with two C=O oxygens requires
		// mul 4.
		if(oxos.size() * 2 != mul)
			throw new RuntimeException("acetal mul=" + mul + ", oxos=" + oxos.size());
		for (MolAtom o : oxos) {
			assert o.getBondCount() == 1;
			MolBond b = o.getBond(0);
			assert b.getType() == MolBond.DOUBLE;
			b.setType(MolBond.SINGLE);
			MolAtom root = b.getOtherAtom(o);
			MolAtom o2 = new MolAtom(8);
			m.add(o2);
			m.add(new MolBond(root, o2, MolBond.SINGLE));
			// Separate clones give each oxygen its own substituent.
			parent.connect(str.clone(), o);
			parent.connect(str.clone(), o2);
		}
		return false;
	}

	private List<MolAtom> getOxos(Molecule m) {
		ArrayList<MolAtom> os = new ArrayList<MolAtom>();
		for (MolAtom a : m.getAtomArray()) {
			if(a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == MolBond.DOUBLE)
				os.add(a);
		}
		return os;
	}
	
}

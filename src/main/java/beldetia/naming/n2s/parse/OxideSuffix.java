package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A chalcogen double bonded to a hetero atom of the parent: phosphane oxide, phosphane sulfide,
 * pyridine N-oxide (there as N+-O-).
 */
public class OxideSuffix extends Suffix {

	private final int atno;

	public OxideSuffix(String name, String value, int atno, LocantList locants, int multiplicity) {
		super(name, value, locants, multiplicity, TYPE_OXIDE);
		this.atno = atno;
		this.radical = 2;
	}

	@Override
	public boolean connect(Str parent) {
		if (!hasLocant()) {
			List<MolAtom> candidates = getCandidates(parent);
			int mul = getMultiplicity();
			if (candidates.size() == mul) {
				for (MolAtom a : candidates) {
					connect(parent, a);
				}
				return false;
			}
		}
		return parent.connect(this);
	}

	@Override
	public void connect(Str parent, MolAtom connectionPoint) {
		if (connectionPoint != null && connectionPoint.getAtno() == 7) {
			// N-oxide: N+-O-
			Molecule m = getCompleteStructure();
			MolAtom chalcogen = getRadicalAtom();
			chalcogen.setCharge(-1);
			parent.getMolPublic().fuse(m);
			connectionPoint.setCharge(connectionPoint.getCharge() + 1);
			parent.getMolPublic().add(new MolBond(connectionPoint, chalcogen, 1));
			return;
		}
		super.connect(parent, connectionPoint);
	}

	@Override
	public MolAtom getDefaultSuffixPoint(Str parent) {
		List<MolAtom> candidates = getCandidates(parent);
		if (!candidates.isEmpty()) {
			return candidates.get(0);
		}
		return super.getDefaultSuffixPoint(parent);
	}

	/**
	 * The hetero atoms of the parent that can take a double bonded chalcogen.
	 */
	private List<MolAtom> getCandidates(Str parent) {
		List<MolAtom> res = new ArrayList<MolAtom>();
		for (MolAtom a : parent.parentAtoms()) {
			int n = a.getAtno();
			if (n == 6 || n == 1 || n == atno || n == 8) {
				continue;
			}
			if (n == 7) {
				if (a.getCharge() == 0 && a.getValence() <= 3) {
					res.add(a);
				}
				continue;
			}
			if (a.getValence() + 2 <= Chem.maxValence(n)) {
				res.add(a);
			}
		}
		return res;
	}

	@Override
	public String toString() {
		return super.toString() + " atom:" + atno;
	}
}

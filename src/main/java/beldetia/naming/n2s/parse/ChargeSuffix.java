package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;

class ChargeSuffix extends Suffix {

	private int charge;
	private int valenceChange;

	protected ChargeSuffix(String name, int charge, int valenceChange, LocantList locants, int multiplier) {
		super(name, locants, multiplier);
		this.charge = charge;
		this.valenceChange = valenceChange;
	}

	@Override
    public boolean connect(Str parent) {
		return parent.connect(this);
	}

	@Override
	public void connect(Str parent, MolAtom connectionPoint) {
		if (is("ide") && !locant.hasLocant()) {
			throw new RuntimeException("ide suffix without locant");
		}
		// The valence is read before the charge changes, and the new valence property is that
		// value plus valenceChange.
		int valence = connectionPoint.getValence();
		connectionPoint.setCharge(connectionPoint.getCharge() + charge);
		if (valenceChange != 0) {
			connectionPoint.setValenceProp(valence + valenceChange);
		}
	}

	@Override
	public MolAtom getDefaultSuffixPoint(Str parent) {
		MolAtom res = getGoodPlaceForCharge(parent);
		if (res != null) return res;
		return super.getDefaultSuffixPoint(parent);
	}

	/**
	 * None, two or more matching atoms all give null, which leaves the choice to the superclass.
	 */
	private MolAtom getGoodPlaceForCharge(Str parent) {
		MolAtom candidate = null;
		for (MolAtom a : parent.parentAtoms()) {
			if (Util.isAtom(a, 7)) {
				if (candidate == null) {
					candidate = a;
				} else {
					return null;
				}
			}
		}
		return candidate;
	}

}

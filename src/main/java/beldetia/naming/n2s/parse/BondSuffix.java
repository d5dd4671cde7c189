/*
 * Sets the order of one or more bonds in a parent structure according to a bond suffix. Target
 * bonds come from the name's locants, then from defaults the parent supplies, then from the
 * parent's bond stereo descriptors. If there are still none and the multiplicity is one, apply
 * looks for the single bond that can take the new order, and after the first pass it falls back to
 * a fixed position.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.List;

public class BondSuffix extends ModifierSuffix {

	private final int bondType;

	public BondSuffix(String name, int bondType, LocantList locants, int mul) {
		super(name, locants, mul);
		this.bondType = bondType;
	}

	public int priority() {
		return 20;
	}

	public void setLocant(LocantList locant, Str parent) {
		this.locant = locant;
	}

	@Override
	public boolean apply(Str parent, int pass) {
		LocantList locants = getLocant();
		if (!locants.hasLocant()) {
			parent.setDefaultBondLocants(locants, getMultiplicity());
		}
		// The list is checked again because the parent may have filled it; stereo descriptors are
		// only the second source.
		if (!locants.hasLocant()) {
			setDefaultBondLocants(locants, getMultiplicity(), parent.getBondStereos());
		}
		if (locants.hasLocant()) {
			for (Locant l : locants.getLocantsList()) {
				MolBond b = parent.getBond(l);
				b.setType(bondType);
			}
			return true;
		} else if (getMultiplicity() == 1) {
			MolBond b = findOnlyPossibleBond(parent, bondType);
			if (b != null) {
				b.setType(bondType);
				return true;
			} else if (pass == 0) {
				return false;
			}
			// no locant given and no unambiguous place: fall back to a default position
			Locant where;
			// A "but" parent, or one carrying an "al" suffix, gets position 2; any other parent
			// gets position 1.
			if (parent.is("but")
				|| parent.hasSuffixName("al")) {
				where = SimpleLocant.Two;
			} else {
                where = SimpleLocant.One;
            }
			b = parent.getBond(where);
			if (b != null) {
				b.setType(bondType);
				return true;
			}
		}
		return false;
	}

	private MolBond findOnlyPossibleBond(Str parent, int type) {
		MolBond res = null;
		for (MolBond b : parent.parentBonds()) {
			if (canChangeBond(b.getAtom1(), type) && canChangeBond(b.getAtom2(), type)) {
				if (res == null) {
					res = b;
				} else {
					return null;
				}
			}
		}
		return res;
	}

	/**
	 * A bond of order type needs type - 1 implicit hydrogens on each end, e.g. type 2 needs at
	 * least one and type 3 at least two.
	 */
	private boolean canChangeBond(MolAtom a, int type) {
		return Util.getImplicitHcount(a) >= type - 1;
	}

	/**
	 * Used only when the number of stereo descriptors equals the multiplicity, e.g. two
	 * descriptors for a multiplicity of 2.
	 */
	private void setDefaultBondLocants(LocantList locants, int multiplicity, List<StereoNumber> bondStereos) {
		// if stc bond.
		if (bondStereos != null && bondStereos.size() == multiplicity) {
			for (StereoNumber s : bondStereos) {
				locants.tryAddLocant(s.getBasicLocant());
			}
		}
	}

}

/*
 * Turns a nucleoside token into a structure by first creating hydroxy substituent tokens at parent
 * positions 2, 3 and 5, then running normal generation. At each position, a matching suffix can
 * suppress the hydroxy, and a deoxy substituent cancels it. Other substituents at that locant are
 * moved onto the hydroxy; esters are merged into its oxygen.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Nucleoside: adds hydroxy substituents at positions 2, 3 and 5 before generation
 */
public class Nucleoside extends StructureToken {
	
	Nucleoside(String name, String struc) {
		super(name, struc);
	}
	
	@Override
	public void generate() {
		addHydroxyGroups();
		super.generate();
	}
	
	/**
	 * Create substituents for the 3 OH groups.
	 */
	protected void addHydroxyGroups() {
		String structureOH = "O |$1$|";
		StructureToken oxy1 = new StructureToken("hydroxy", structureOH);
		oxy1.setLocantInParent(new SimpleLocant(2,1));
		// For thymidine, position 2 only consumes a matching deoxy and never gets a hydroxy.
		addHydroxyGroup(oxy1, is("thymidine"));
		
		StructureToken oxy2 = new StructureToken("hydroxy", structureOH);
		oxy2.setLocantInParent(new SimpleLocant(3,1));
		addHydroxyGroup(oxy2, false);
		
		StructureToken oxy3 = new StructureToken("hydroxy", structureOH);
		oxy3.setLocantInParent(new SimpleLocant(5,1));
		addHydroxyGroup(oxy3, false);
	}
	
	protected void addHydroxyGroup(StructureToken oxy, boolean onlyRemoveDeoxy) {
		if (ignoredBySuffix(oxy))
			return;
		
		ArrayList<Str> addToOxy = new ArrayList<>();
		Locant locant = oxy.locantInParent.getLocant(0);
		for (int i=0; i < substituentCount(); ++i) {
			Str s = substituents.get(i);
			if (refersTo(s.getLocantInParent(), locant)) {
				if (s.is("deoxy")) {
					if (s.substituents!= null) {
						//TODO: simply apply normal deoxy generation
						throw new RuntimeException("TODO: use general deoxy");
					}
					// The first deoxy found cancels the hydroxy, and any substituents already
					// collected for this locant stay on the parent.
					removeSubstituent(i);
					return;
				}
				addToOxy.add(s);
			}
		}
		if (onlyRemoveDeoxy)
			return;
		
		while(!addToOxy.isEmpty()) {
			Str s = addToOxy.remove(0);
			if (s.isEster()) {
				connectMergingOxy(s, oxy);
			} else {
				oxy.addSubstituent(SimpleLocant.One, s);
			}
			removeSubstituent(s);
		}
		// The position comes from the locant set on the hydroxy when it was created, not from this
		// call.
		addSubstituent(null, oxy, true);
	}
	
	private boolean refersTo(LocantList locant, Locant to) {
		// Only a single-locant list can match. A SimpleLocant matches on value and parent, and an
		// AtomLocant on its locant index and parent.
		if (locant==null || locant.size()!=1)
			return false;
		Locant l = locant.getLocant(0);
		if (l instanceof SimpleLocant) {
			if (l.getParent() == to.getParent() && l.getValue() == to.getValue())
				return true;
		}
		if (l instanceof AtomLocant) {
			AtomLocant al = (AtomLocant) l;
			if (al.getLocantIndex() == to.getValue()) {
				if (al.getParent() == to.getParent())
					return true;
			}
		}
		return false;
	}
	
	protected boolean ignoredBySuffix(StructureToken oxy) {
		// For each suffix, only its first locant is compared, and only when that locant is a
		// SimpleLocant.
		Locant locant = oxy.locantInParent.getLocant(0);
		for (int i=0; i < suffixCount(); ++i) {
			Suffix s;
			if ((s=getSuffix(i)).hasLocant()) {
				Locant l;
				if ((l= s.getLocant().getLocant(0)) instanceof SimpleLocant) {
					if (l.getParent() == locant.getParent()) {
						if (l.getValue() == locant.getValue()) {
							if (s.getSuffixType() == 4) {
								return true;
							}
							if (s.getSuffixType() == 2 && isSubstituent()) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	private void connectMergingOxy(Str s, Str oxy) {
		Molecule subM = s.getMol();
		MolAtom a= s.getEsterificationPoint();
		// With no esterification point, nothing is connected, but the caller still removes the
		// ester from this token's substituents.
		if (a==null)
			return;
		s.removeEsterificationPoint(a);
		MolAtom connectionPoint= s.removeAtom(a);
		// The ester's remaining structure is joined by a single bond to the atom that the hydroxy
		// returns for a null locant, so that oxygen replaces the removed one.
		oxy.connect(subM, connectionPoint, oxy.getAtom((Locant)null), 1, s);
	}
}

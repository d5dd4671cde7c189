/*
 * Ether that links two parts, created without its own atom, so it prints the plain element prefix.
 * setParent decides which of part1 and part2 is the parent and makes the other one the
 * substituent, so getName fails until setParent has run.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class EtherParent extends Ether {
	
	Part part1, part2;
	Part parent;
	MolAtom globalOxygenAtom;
	
	EtherParent(Molecule m, MolAtom root, int atno, Part part1, Part part2,
			MolAtom globalOxygenAtom) {
		super(m, atno);
		this.root = root;
		this.part1 = part1;
		this.part2 = part2;
		this.globalOxygenAtom = globalOxygenAtom;
	}

	void setParent(Part parent) {
		// If the given parent is neither part, nor a replacement of one, part1 becomes the
		// substituent.
		if ((part1==parent) || parent.replaced(part1)) {
			this.parent = parent;
			setSubstituent(part2);
		} else {
			this.parent = parent;
			setSubstituent(part1);
		}
		if (getSubstituent() instanceof SimplePart) {
			// Marks the radical site on the substituent at the atom that is bonded to the shared
			// chalcogen atom.
			setRadicalFromRoot((SimplePart)getSubstituent(), globalOxygenAtom);
		}
	}
	
	void setSubstituent(Part substituent) {
		super.setSubstituent(substituent);
		// Keeps part1 and part2 pointing at replacement parts, so later parent matching still
		// succeeds.
		if (substituent.replaced(part1)) {
			part1 = substituent;
		} else if (substituent.replaced(part2))  {
			part2 = substituent;
		}
	}
	
	private void setRadicalFromRoot(SimplePart substituent, MolAtom globalRoot) {
		Molecule m = substituent.originalMolecule;
		// Scans atoms from last to first and stops at the first one whose original atom bonds to
		// globalRoot, passing that bond's type.
		for (int i=m.getAtomCount(); --i>=0; ) {
			MolAtom candidate = m.getAtom(i);
			MolBond bond = SubmoleculeBuilder.originalAtom(candidate).getBondTo(globalRoot);
			if (bond != null) {
				substituent.setRadical(candidate, bond.getType());
				break;
			}
		}
	}

	String getName() {
		if (parent == null) {
			throw new IUPACNamer.Failure("Unset parent for ether");
		}
		return super.getName();
	}
}

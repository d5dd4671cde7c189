/*
 * Ether hanging from a root atom, with exactly one substituent that is set in the constructor, so
 * getName works right away. Its most senior parent value keeps it out of parent selection, and
 * removeSubstituents flags list entries for its own part.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class EtherSubstituent extends Ether {
	
	EtherSubstituent(MolAtom root, MolAtom atom, Part substituent) {
		super(root, atom);
		setSubstituent(substituent);
	}

	EtherSubstituent(MolAtom root, MolAtom atom, MolAtom atom2, Part substituent) {
		super(root, atom, atom2);
		setSubstituent(substituent);
	}
	
	void removeSubstituents(ArrayList substituents) {
		for (Iterator it = substituents.iterator(); it.hasNext();) {
			Substituent s = (Substituent)it.next();
			// Comparison is by identity, and every matching entry is flagged, not only the first.
			if (s.part==getSubstituent()) {
				s.toRemove = true;
			}
		}
	}
	
	public Iterable<Part> getSubstituents() {
		return Collections.singletonList(getSubstituent());
	}

	int parentSeniority() {
		return Integer.MAX_VALUE;
	}
}

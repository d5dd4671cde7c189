/*
 * Names a spiro assembly made of ring system 0 and each ring system listed in its connections.
 * Each connection adds a component for the connected system, marked with the shared spiro atom.
 * Ring system 0 is marked with its first spiro atom only and is inserted once, on the first
 * connection.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

class MonoSpiroNamer extends UnbranchedSpiroNamer {
	MonoSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
		super(tree, m);
	}

	void computePartNames() {
		RingSystem rs = tree.ringSystems[0];
		GeneralSpiroNamer.NameComponent comp = nameRingSystem(0, rs);

		IntVector connections = rs.connections;
		for (int i=0; i<connections.size(); ++i) {
			int to = connections.get(i);
			int outgoingAtom = rs.spiroAtoms.get(i);
			if (i == 0) {
				// fill in the outgoing spiro atom of the first ring system
				comp.addSpiroAtom(outgoingAtom);
				insertSorted(comp);
			}
			// connected ring system
			comp = nameRingSystem(to, tree.ringSystems[to]);
			comp.addSpiroAtom(outgoingAtom);
			insertSorted(comp);
		}
	}

	protected String getFirstPrime(int i, String rankPrime) {
		return "";
	}

	int getFirstSpiroLocant(int i, IntVector localSpiroAtoms, int[] locants) {
		// The first locant always comes from the first sorted component's first local spiro atom,
		// whatever i is.
		return locants[((GeneralSpiroNamer.NameComponent)components.get(0)).localSpiroAtoms.get(0)];
	}

	int getSecondSpiroLocant(int i, IntVector localSpiroAtoms, int[] locants) {
		return locants[localSpiroAtoms.get(0)];
	}
}

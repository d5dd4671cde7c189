/*
 * Esterifies a substituent that carries exactly two hydroxy groups with this token's acetate
 * structure. The substituent must also provide exactly two connection points, otherwise it throws.
 * After fuseCleared is applied to the parent molecule and the substituent's complete structure,
 * the i-th connection point is merged with the i-th hydroxy oxygen, and a charge of -1 on that
 * oxygen is reset to 0.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Connects acetate groups to the two OH groups of the substituent.
 */
public class Diacetate extends StructureToken {
	public Diacetate(String struc) {
		super("diacetate", struc);
	}

	@Override
	public void connect(Str substituent) {
		List<MolAtom> OHs = substituent.getHydroxys();
		if (OHs.size() == 0) {
		}
		if (OHs.size() != 2) {
			throw new RuntimeException("diacetate case not supported");
		}
		MolAtom[] connectionPoints = getConnectionPoints(substituent);
		if (connectionPoints.length != 2) {
			throw new RuntimeException("diacetate case not supported");
		}
		Molecule subM = substituent.getCompleteStructure();
		fuseCleared(getParentMol(), subM);
		for (int i = 0; i < 2; i++) {
			MolAtom connectionPoint = connectionPoints[i];
			MolAtom OH = OHs.get(i);
			mergeAtoms(connectionPoint, OH);
			if (OH.getCharge() == -1) {
				OH.setCharge(0);
			}
		}
	}
}

/*
 * Implements the numbering interface. One method delegates to NamingCentral.numberMolecule, and
 * the other converts the coded numbering of a cloned molecule into locant strings, the same way
 * IUPACNamer.computeIUPACNumbering does.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.IUPACNumberingIFace;
import beldetia.struc.Molecule;

public class IUPACNumbering implements IUPACNumberingIFace {
	public boolean numberMolecule(Molecule m, boolean asAlias) {
		return NamingCentral.numberMolecule(m, asAlias);
	}
	public String[] numberMolecule(Molecule m) {
		m = m.cloneMolecule();
		int[] numberingCoded = NamingCentral.getNumbering(m);
		String[] result = new String[numberingCoded.length];
		for (int i=result.length; --i >= 0; ) {
			result[i] = Util.locant(numberingCoded[i]);
		}
		return result;
	}
}

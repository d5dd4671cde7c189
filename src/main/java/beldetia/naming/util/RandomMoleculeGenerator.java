package beldetia.naming.util;

import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.Molecule;

/** A random generator of molecules */
public interface RandomMoleculeGenerator extends MoleculeImporterIface {

	// This just removes the checked exception from the super-interface
	// MoleculeImporterIface
	@Override
	Molecule read();
	
}

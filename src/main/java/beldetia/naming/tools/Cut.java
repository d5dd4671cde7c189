package beldetia.naming.tools;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Cut a molfile -based SDfile at a data-field.
 *
 *
 */
public class Cut {

    public static void main(String [] args) throws IOException {

	String field = null;
	String fileName = null;

	// Argument parsing
	for(int a=0;a<args.length;a++)	{
	    // Interning makes the == test against the literal "-f" compare by content.
	    String arg = args[a].intern();

	    if ( arg == "-f" ) {
		// "-f" takes the next argument as the field. Any other argument becomes the file name, and
		// the last one wins.
		field = args[++a];
	    } else {
  		fileName = arg;
	    }
	}

	// Run over molecules in the file
	Molecule m;
	MolImporter imp = new MolImporter(fileName);
	while((m=imp.read()) != null) {
	    // Read in field
	    String prop = m.getProperty(field);
	    // Molecules without the field still print an empty line, keeping one output line per
	    // molecule.
	    if(prop==null)
		prop = "";

	    // Output
	    System.out.println(prop);
	}
	imp.close();
    }
}

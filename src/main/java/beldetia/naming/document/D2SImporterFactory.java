/*
 * Builds D2S importers from a stream and an options string, rethrowing an unknown-option error as
 * an IOException so it fits the factory signature.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.D2SFactory;
import beldetia.marvin.io.formats.MoleculeImporterIface;

import java.io.IOException;
import java.io.InputStream;

public class D2SImporterFactory implements D2SFactory {
	
	
	@Override
	public MoleculeImporterIface createImporter(InputStream is, String options) throws IOException {
		try {
			return new D2S(is, options);
		} catch (D2SOptionParser.UnknownOptionException e) {
			throw new IOException(e);
		}
	}

}

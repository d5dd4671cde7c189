/*
 * Defines property and type name strings for document-to-structure results and builds importers
 * that read a text string with the "d2s" format. Both factory pairs encode the text as UTF-8.
 * Unless the text looks like markup, they prepend content-type=text/plain to the options, then
 * append the options after a colon. isMetadataMol recognises a record carrying document metadata
 * by its comment.
 */
package beldetia.naming;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DocumentToStructure
{
	public static final String SOURCE_TEXT = "text";
	public static final String DOCUMENT = "document";
	public static final String PAGE = "page";
	public static final String CHARACTER = "character";
	public static final String END_CHARACTER = "end";
	public static final String BYTE = "byte";
	public static final String IDENTIFIER = "identifier";
	public static final String DOC_AUTHOR = "author";
	public static final String DOC_LAST_AUTHOR = "last author";
	public static final String DOC_TITLE = "title";
	public static final String DOC_CREATION_DATE = "creation date";
	// Patent metadata fields
	public static final String DOC_PATENT_ID = "patent ID";
	public static final String DOC_PATENT_IPC = "IPC";
	public static final String DOC_PATENT_IPCR = "IPCR";
	public static final String DOC_PATENT_ASSIGNEES = "assignees";
	public static final String DOC_PATENT_INVENTORS = "inventors";
	
	/**
	 * isMetadataMol compares a molecule's comment with this exact string, so changing it changes
	 * which molecules count as document metadata.
	 */
	public static final String DOCUMENT_METADATA = "Metadata for the containing document";
	public static final String CONFIDENCE = "confidence";
	public static final String SECTION = "section";
	public static final String CONTEXT = "context";
	public static final String CONTEXT_INDEX = "context index";
	public static final String TYPE = "type";
	
	public static final String TYPE_SYSTEMATIC = "systematic";
	public static final String TYPE_COMMON = "common";
	public static final String TYPE_GENERIC = "generic";
	public static final String TYPE_SMILES = "smiles";
	public static final String TYPE_INCHI = "InChI";
	public static final String TYPE_CAS = "CAS#";
	public static final String TYPE_ION = "ion";    public static final String TYPE_PEPTIDE = "peptide";
	
	public static final String TYPE_CDX = "cdx";
	public static final String TYPE_MRV = "mrv";
	public static final String TYPE_SYMYX = "symyx";
	public static final String TYPE_OSR = "OSR";
	
	
	public static MolImporter process(String text)
	{
		return process(text, null);
	}
	
	public static MolImporter process(String text, String options)
	{
		InputStream in = new ByteArrayInputStream(text.getBytes(IO.UTF8));
		// For example, plain text with options "x=y" gives "d2s:content-type=text/plain,x=y",
		// while markup text with null options stays "d2s".
		String format = "d2s"; // Document to Structure
		if (!looksLikeMarkup(text))
		{
			if (options == null) {
				options = "content-type=text/plain";
			} else {
				options = "content-type=text/plain,"+options;
			}
		}
		if (options != null)
		{
			format += ":" + options;
		}
		try
		{
			return new MolImporter(in, format, IO.UTF8.name());
		}
		catch (IOException e)
		{
			// An IOException from the importer constructor is rethrown unchecked, so callers need
			// no throws clause.
			throw new RuntimeException(e);
		}
	}
	
	static MoleculeImporter createMoleculeImporter(String text)
	{
		return createMoleculeImporter(text, null);
	}
	
	/**
	 * Builds the format string the same way as process(String, String), but returns a
	 * MoleculeImporter.
	 */
	static MoleculeImporter createMoleculeImporter(String text, String options)
	{
		InputStream in = new ByteArrayInputStream(text.getBytes(IO.UTF8));
		String format = "d2s"; // Document to Structure
		if (!looksLikeMarkup(text))
		{
			if (options == null) {
				options = "content-type=text/plain";
			} else {
				options = "content-type=text/plain,"+options;
			}
		}
		if (options != null)
		{
			format += ":" + options;
		}
		try
		{
			return new MoleculeImporter(in, format, IO.UTF8.name());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Only the opening characters are checked. Text starting with <?, <!, <html or <HTML counts as
	 * markup, while other tags such as <body>, or leading whitespace, make it plain text.
	 */
	private static boolean looksLikeMarkup(String text)
	{
		if (!text.startsWith("<")) {
			return false;
		} else if (text.startsWith("<?") || text.startsWith("<!")) {
			return true;
			
		} else if (text.startsWith("<html") || text.startsWith("<HTML")) {
			return true;
			
		} else {
			return false;
		}
	}
	
	/**
	 * equals is called on the constant, so a molecule with a null comment gives false rather than
	 * throwing.
	 */
	public static final boolean isMetadataMol(Molecule m)
	{
		return DOCUMENT_METADATA.equals(m.getComment());
	}
}

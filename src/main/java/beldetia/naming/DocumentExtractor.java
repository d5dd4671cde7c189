package beldetia.naming;

import beldetia.common.util.IntVector;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.PDFBridge;
import beldetia.naming.document.WordReader;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DocumentExtractor
{
	public DocumentExtractor()
	{
	}

	public DocumentExtractor(File document)
			throws IOException
	{
		this(document, null);
	}

	/** Read the document.
	 * @param document the file to read
	 * @param encoding the encoding used to interpret the file, if null, then the system default encoding is used.
	 * @throws IOException
	 */
	public DocumentExtractor(File document, String encoding)
			throws IOException
	{
		InputStream in = new FileInputStream(document);
		// The size passed on is the on-disk length of the file, even when it is gzip-compressed.
		if (document.getName().endsWith(".gz"))
			in = new GZIPInputStream(in);
		setSource(document.length(), in, encoding);
	}

	/** Read the document over HTTP or other protocols.
	 * @param document the URL to read
	 * @throws IOException
	 */
	public DocumentExtractor(URL document)
			throws IOException
	{
		this(document.openConnection());
	}

	/** Read the document over HTTP or other protocols.
	 * @param document the URL connection to read
	 * @throws IOException
	 */
	public DocumentExtractor(URLConnection document)
			throws IOException
	{
		String encoding = "ISO-8859-1"; // Default charset of HTTP
		String contentType = document.getContentType();
		// Everything after "charset=" is taken as the name, e.g. "text/html; charset=UTF-8" gives
		// "UTF-8"; without it HTTP's ISO-8859-1 default applies.
		int encodingStart = contentType == null ? -1 : contentType.indexOf("charset=");
		if (encodingStart != -1)
		{
			encoding = contentType.substring(encodingStart + "charset=".length());
		}

		// getContentLength returns -1 when the length is unknown, which disables progress
		// estimation in setSource.
		setSource(document.getContentLength(), document.getInputStream(), encoding);
	}

	private void setSource(long totalByteSize, InputStream in, String encoding)
		throws UnsupportedEncodingException
	{
		InputStream input = in;
		// Only a known positive size gets a monitoring stream; otherwise this.in stays null and
		// progress reports carry no total estimate.
		if (totalByteSize > 0)
		{
			input = this.in = new MonitorableInputStream(input, (int) totalByteSize);
		}
		Reader r = encoding == null ?
				new InputStreamReader(input) :
				new InputStreamReader(input, encoding);
		reader = new BufferedReader(r, 100);
	}

	/** Read the document from a Reader. No progress monitoring will be possible.
	 * @param r reader for the document
	 */
	public DocumentExtractor(Reader r)
	{
		// No monitoring stream is set, so progress estimates stay unavailable.
		reader = new BufferedReader(r);
	}

	public DocumentExtractor(String text)
	{
		// Encoded and decoded as UTF-8 so the text round-trips, and the byte count gives a
		// progress total.
		byte[] bytes = text.getBytes(IO.UTF8);
		InputStream in = new ByteArrayInputStream(bytes);
		try
		{
			setSource(bytes.length, in, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// In a perfect world such an exception shouldn't occur - that would mean that the Java SE platform breaks its own specification
			throw new RuntimeException(e);
		}
	}

	private boolean mergeMultipleHits = false;
	private MonitorableInputStream in;
	private BufferedReader reader;

	public void setCasNumberLookup(boolean value)
	{
		ex.options.enableCAS(value);
	}

	public void acceptElements(boolean on)
	{
		ex.acceptElements(on);
	}

	public void acceptIons(boolean on)
	{
		ex.acceptIons(on);
	}

	public void acceptGenericNames(boolean on)
	{
		ex.acceptGenericNames(on);
	}

	/** Sets whether groups are converted.
	 * @param on whether to convert groups
	 */
	public void acceptGroups(boolean on)
	{
		ex.options.n2sOptions.convertGroups = on;
	}

	/**
	 * A hit records the page current when it is added, which is when getHits flushes the
	 * extractor, not when the word was read.
	 */
	public class Hit
	{
		public final String text;
		public final Molecule structure;
		public final int position;
		private IntVector allPositions;
		int pageNumber;

		Hit(String text, Molecule structure, int position)
		{
			this.text = text;
			this.structure = structure;
			this.position = position;
			pageNumber = pageNum;
		}

		/** The character count positions of this hit. There can be more than one if merging of multiple hits is enabled.
		 * @return all of the positions of this hit, or null if there is only one position. */
		public final int[] getAllPositions()
		{
			// Only merged hits have a position list; unmerged hits return null here.
			if (allPositions == null)
				return null;
			return allPositions.toArray();
		}

		public String getPositionsString()
		{
			if (allPositions != null)
			{
				return allPositions.toString();
			}
			else
			{
				return Integer.toString(position);
			}
		}

		public String toString()
		{
			return position + ":" + text + ":" + Util.getDictionarySmiles(structure);
		}

		/** The page number where the hit has been found. For input formats where page numbers are not available, this will return -1.
		 * @return the page number where the hit has been found. */
		public int getPageNumber()
		{
			return pageNumber;
		}
	}

	private List<Hit> hits = new ArrayList<Hit>();

	Extractor ex = new Extractor(false, new DocumentToStructureOptions());

	/**
	 * Static, so the -line/-char choice is shared by all instances and also governs how getHits
	 * reports positions.
	 */
	private static boolean countLines = false;

	/**
	 * Static so printEncodingError can tell whether the user gave an encoding.
	 */
	private static String encoding;

	private static void usage()
	{
		System.out.println("java beldetia.naming.DocumentExtractor [-xml] [-smiles|-mrv|-text] [-line|-char] [-o outputFile] inputFile");
	}

	public static void main(String[] args)
	{
		DocumentExtractor x = null;
		InputStream in = null;
		String outputFormat = "text";
		encoding = null;
		OutputStream outStream = System.out;
		boolean markup = false;
		boolean verbose = false;
		boolean mergeMultipleHits = false;
		int arg = 0;
		ProgressListener listener = null;

		while (arg < args.length)
		{
			// Interned so that the == comparisons against literals below behave like equals.
			String argument = args[arg].intern();
			// Option parsing stops at the first non-option; a lone "-" is the input name meaning
			// standard input.
			if (!argument.startsWith("-") || argument.length() <= 1)
				break;
			arg++;
			if (argument.equals("-o"))
			{
				// Options taking a value consume the next argument.
				String outputFile = args[arg++];
				try
				{
					outStream = new FileOutputStream(outputFile);
				}
				catch (IOException e)
				{
					System.err.println(e);
					System.exit(1);
				}
				// The output extension sets the format only for .smi, .cxsmi and .mrv; a later
				// -smiles, -mrv or -text still overrides it.
				if (outputFile.endsWith(".smi") || outputFile.endsWith(".cxsmi"))
				{
					outputFormat = "smiles";
					continue;
				}
				if (outputFile.endsWith(".mrv"))
				{
					outputFormat = "mrv";
				}
				continue;
			}
			if (argument.equals("-line"))
			{
				countLines = true;
				continue;
			}
			if (argument.equals("-char"))
			{
				countLines = false;
				continue;
			}
			if (argument.equals("-smiles"))
			{
				outputFormat = "smiles";
				continue;
			}
			if (argument == "-mrv")
			{
				outputFormat = "mrv";
				continue;
			}
			if (argument.equals("-text"))
			{
				outputFormat = "text";
				continue;
			}
			if (argument.equals("-count"))
			{
				outputFormat = "count";
				continue;
			}
			if (argument == "-xml")
			{
				markup = true;
				continue;
			}
			if (argument == "-merge")
			{
				mergeMultipleHits = true;
				continue;
			}
			if (argument.equals("-encoding"))
			{
				encoding = args[arg++];
				continue;
			}
			if (argument.equals("-verbose"))
			{
				verbose = true;
				continue;
			}
			if (argument == "-progress")
			{
				listener = new ProgressListener()
				{
					public boolean progress(ProgressInfo info)
					{
						System.out.println("PROGRESS: " + info.getCharactersRead() + "/" + info.getEstimatedTotalCharacters());
						return false;
					}
				};
				continue;
			}

			System.err.println("Unknown argument: " + argument);
			System.exit(1);
		}

		if (encoding == null && verbose)
			System.out.println("Using system default encoding: " + Charset.defaultCharset().displayName());

		// Exactly one input argument must remain after the options.
		if (arg == args.length - 1)
		{
			String inFileName = args[arg];

			if (inFileName.equals("-"))
			{
				in = System.in;
			}
			else if (inFileName.startsWith("http://"))
			{
				try
				{
					x = new DocumentExtractor(new URL(inFileName));
				}
				catch (IOException e)
				{
					System.err.println(e.getMessage());
					System.exit(1);
				}
			}
			else if (inFileName.endsWith(".pdf"))
			{
				File pdf = new File(inFileName);
				try
				{
					x = readPDF(pdf);
				}
				catch (IOException e)
				{
					System.err.println("Error while reading PDF file: " + e);
					System.exit(1);
				}
			}
			else
			{
				try
				{
					x = new DocumentExtractor(new File(inFileName), encoding);
				}
				catch (UnsupportedEncodingException e)
				{
					System.err.println("The specified encoding is not supported: " + encoding);
					System.exit(1);
				}
				catch (IOException e)
				{
					System.err.println("Error reading file: " + inFileName);
					return;
				}
			}
		}
		else
		{
			usage();
			System.exit(1);
		}
		// Only the standard input case reaches here without an extractor.
		if (x == null)
		{
			Reader r = null;
			try
			{
				if (encoding == null)
					r = new InputStreamReader(in);
				else
					r = new InputStreamReader(in, encoding);
			}
			catch (UnsupportedEncodingException e)
			{
				System.err.println("The specified encoding is not supported: " + encoding);
				System.exit(1);
			}
			x = new DocumentExtractor(r);
		}
		// Set before processing because addHit reads this flag as hits are collected.
		x.mergeMultipleHits = mergeMultipleHits;
		x.ex.dbg = verbose;
		try
		{
			if (markup)
				x.processHTML(listener);
			else
				x.processPlainText(listener);
		}
		catch (IOException e)
		{
			System.err.println("Error reading input: " + e);
		}

		// Comparing with == works because outputFormat only ever holds string literals.
		if (outputFormat == "count")
		{
			System.out.println(x.getHits().size());
			return;
		}

		if (outputFormat == "mrv")
		{
			try
			{
				MolExporter exp = new MolExporter(outStream, "mrv");
				for (Hit hit : x.getHits())
				{
					// The position property is set on each structure before export so it appears
					// in the MRV output.
					hit.structure.setProperty("position", hit.getPositionsString());
					exp.write(hit.structure);
				}
				exp.close();
			}
			catch (IOException e)
			{
				System.err.println(e);
			}
			return;
		}

		PrintWriter out = new PrintWriter(new OutputStreamWriter(outStream));
		try
		{
			if (outputFormat == "text")
			{
				for (Hit hit : x.getHits())
				{
					try
					{
						out.println(hit.position + ": " + hit.text + ": " + hit.structure.exportToFormat("cxsmiles"));
					}
					catch (IOException e)
					{
						System.err.println("Error exporting structure for '" + hit.text + "': " + e);
					}
				}
			}
			else // SMILES
			{
				// The header names the position column according to whether positions are line
				// numbers or character offsets.
				out.println("#SMILES\tName\t" + (countLines ? "Line" : "Character"));
				for (Hit hit : x.getHits())
				{
					try
					{
						out.println(hit.structure.exportToFormat("cxsmiles") + "\t"
								+ hit.text + "\t"
								+ hit.getPositionsString());
					}
					catch (IOException e)
					{
						System.err.println("Error exporting structure for '" + hit.text + "': " + e);
					}
				}
			}
		}
		finally
		{
			out.close();
		}
	}

	public static void printEncodingError()
	{
		if (encoding == null)
			System.err.println("The data contains characters that are invalid in the system encoding (" + Charset.defaultCharset().displayName() + ").\n" +
					"You should specify the file's character encoding using \"-encoding ENCODING_NAME\" or fix the input.");
		else
			System.err.println("The data contains characters that are invalid in the specified encoding (" + encoding + ").\n" +
					"You should specify the file's actual character encoding or fix the input.");
	}

	public interface ProgressListener
	{
		boolean progress(ProgressInfo info);
	}

	public static class ProgressInfo implements Cloneable
	{
		int charactersRead;
		int wordsRead;
		int hitsFound;
		long estimatedTotalCharacters = -1;

		public int getCharactersRead()
		{
			return charactersRead;
		}

		public int getWordsRead()
		{
			return wordsRead;
		}

		public int getHitsFound()
		{
			return hitsFound;
		}

		public long getEstimatedTotalCharacters()
		{
			// -1 means that no estimate is available
			if (estimatedTotalCharacters == -1)
				return -1;

			// The estimate never falls below the characters already read.
			return Math.max(estimatedTotalCharacters, charactersRead);
		}
	}

	public void processPlainText(Reader r)
			throws IOException
	{
		reader = new BufferedReader(r);
		processPlainText();
	}

	/**
	 * Perform extraction from the document specified in the constructors.
	 *
	 * @throws java.io.IOException
	 */
	public void processPlainText()
			throws IOException
	{
		processPlainText((ProgressListener) null);
	}

	public void processPlainText(final ProgressListener progressListener)
			throws IOException
	{
		if (reader == null)
			throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
		process(new WordReader(reader), progressListener);
	}

	public void processHTML(Reader r)
			throws IOException
	{
		reader = new BufferedReader(r);
		processHTML();
	}

	/**
	 * Parse the input as HTML and perform extraction.  Equivalent to
	 * calling processHTML with a null listener.
	 *
	 * @throws java.io.IOException
	 */
	public void processHTML()
			throws IOException
	{
		processHTML((ProgressListener) null);
	}

	/**
	 * Parse the input as HTML and perform extraction.  The listener allows
	 * monitoring of the extraction.
	 *
	 * @throws java.io.IOException
	 */
	public void processHTML(final ProgressListener progressListener)
			throws IOException
	{
		if (reader == null)
			throw new Error("No document to read from. Use the appropriate constructor for the DocumentExtractor class");
		process(new HTMLWordReader(reader), progressListener);
	}

	int pageNum = -1;
	/** The word reader of the document, which tells the lines of the hits' characters. */
	WordReader wordReader;
	/** Name of the {@link Molecule} property specifying the name of the source file. */
	public static final String propertySourceDocument = "document";
	/** Name of the {@link Molecule} property specifying the page number within the source file. */
	public static final String propertyPage = "page";

	private void process(WordReader in, final ProgressListener progressListener)
			throws IOException
	{
		// The license is checked before any input is read.
		LicenseHandler.getInstance().checkLicense("Document to Structure");
		wordReader = in;

		ProgressInfo info = progressListener == null ? null : new ProgressInfo();
		long lastPos = 0; // Stream position at which the total size estimate was last updated
		long estimatedTotalCharactersCandidate = this.in == null ? -1 : this.in.getSize();

		for (String word; (word = in.readWord()) != null;)
		{
			// Identity comparison with the marker object; a sentence end flushes pending hits into
			// the hit list.
			if (word == WordReader.newSentenceMarker)
			{
				getHits();
				continue;
			}

			if (word.startsWith("<<PAGE"))
			{
				// Flushing before pageNum changes keeps hits from the previous page attributed to
				// that page.
				getHits(); // also treat a page break as a sentence break so that hits can be attributed to a single page
				// The word minus the prefix and its last two characters is parsed, e.g.
				// "<<PAGE12>>" gives page 12. The marker word is then still passed to the
				// extractor.
				pageNum = Integer.parseInt(word.substring("<<PAGE".length(), word.length() - 2));
			}

			ex.putWord(word, new Extractor.Position(in.getWordStart()));

			if (progressListener != null)
			{
				info.wordsRead++;

				info.charactersRead = in.getCharacterPosition();
				info.hitsFound = ex.hits.size();

				if (this.in != null)
				{
					// The candidate is published only when the underlying stream position has
					// advanced, so the reported total lags one step behind.
					if (this.in.getPosition() != lastPos)
					{
						lastPos = this.in.getPosition();
						info.estimatedTotalCharacters = estimatedTotalCharactersCandidate;
					}
					// Scales bytes to characters, e.g. size 10000, position 2000 and 1800
					// characters read give 9000.
					estimatedTotalCharactersCandidate = this.in.getSize() * info.charactersRead / this.in.getPosition();
				}
				// A listener returning true stops reading; hits still pending in the extractor are
				// collected on the next getHits call.
				if (progressListener.progress(info))
					return;
			}
		}
	}

	/**
	 * Get the list of hits found within the sentence(s) read so far.
	 *
	 * @return a list of hits
	 */
	public List<Hit> getHits()
	{
		// Every call also flushes the extractor, so the returned list grows across calls until
		// clearHits.
		ex.processAll();
		for (Extractor.Token t : ex.hits)
		{
			Extractor.Hit hit = (Extractor.Hit) t;
			int position = hit.position.start;

			// When the name starts later within the matched text, the position moves to the name's
			// start, e.g. text "(aspirin" with name "aspirin" adds 1.
			int index = hit.text.indexOf(hit.name);
			if (index > 0)
				position += index;

			// In line mode the character position is converted to a line number through the word
			// reader.
			addHit(hit.name, hit.molecule, countLines ? wordReader.getLine(position) : position);
		}
		ex.hits.clear();

		return hits;
	}

	private void addHit(String name, Molecule structure, int position)
	{
		if (!mergeMultipleHits)
		{
			hits.add(new Hit(name, structure, position));
		}
		else
		{
			// Merging matches exact name text by linear search; the first hit keeps its structure
			// and just gains positions.
			for (Hit hit : hits)
			{
				if (hit.text.equals(name))
				{
					hit.allPositions.add(position);
					return;
				}
			}
			Hit hit = new Hit(name, structure, position);
			hit.allPositions = new IntVector();
			hit.allPositions.add(position);
			hits.add(hit);
		}
	}

	/**
	 * Clear the hits collected so far.
	 */
	public void clearHits()
	{
		hits.clear();
	}

	/**
	 * Read a PDF file (Acrobat PDF format).
	 *
	 * @param pdf the PDF file
	 * @return the DocumentExtractor object for extracting structure proposals from the contents of the PDF file
	 * @throws IOException if any error occurs during reading the PDF
	 */
	public static DocumentExtractor readPDF(File pdf)
			throws IOException
	{
		return PDFBridge.readPDF(pdf, new BufferedInputStream(new FileInputStream(pdf)));
	}

	/**
	 * Read a PDF file (Acrobat PDF format). Use this if you already opened the file
	 * for other purposes.
	 *
	 * @param pdfStream the stream of the PDF file
	 * @return the DocumentExtractor object for extracting structure proposals from the contents of the PDF file
	 * @throws IOException if any error occurs during reading the PDF
	 */
	public static DocumentExtractor readPDF(InputStream pdfStream)
			throws IOException
	{
		return PDFBridge.readPDF(null, pdfStream);
	}
}

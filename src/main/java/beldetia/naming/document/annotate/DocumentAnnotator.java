/*
 * Picks a document type from the file extension or from the first bytes of a stream, then on the
 * first read() builds an importer that yields structures. With no output set, or an unsupported
 * type, it only extracts structures. Otherwise it turns the source into HTML: XML through a
 * converter, plain text wrapped in a pre block, PDF through a converter with optional OCR, Office
 * through a converter followed by OCR. It then hands that HTML to an HTMLAnnotate that writes to
 * the destination. Output, resource directory and options must be set before the first read,
 * because the importer is built only once. Progress goes to the listener as a global fraction,
 * weighted per phase by document type.
 */
package beldetia.naming.document.annotate;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.D2S;
import beldetia.naming.document.D2SOptionParser;
import beldetia.naming.document.D2SPDF2XHTML;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.naming.document.HtmlParser;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.tika.metadata.Metadata;

/**
 * A class for modifying documents, adding to the document JavaScript-based popups which show information about found
 * structures.
 * <p>
 * The class is intended to annotate HTML input sources, but other formats are also supported, these are converted to
 * HTML before the annotation is performed. These formats are
 * <ul>
 * <li>PDF (Plain text and scanned)</li>
 * <li>Plain text</li>
 * <li>XML</li>
 * <li>MS Office</li>
 * </ul>
 * This class implements MoleculeImporterIface, returning the found structures one by one while the annotated
 * document is written.
 *
 */
public class DocumentAnnotator implements MoleculeImporterIface {

    /**
     * @param sourceDocument input document
     * @throws FileNotFoundException if the given file does not exist
     */
    public DocumentAnnotator(File sourceDocument) throws FileNotFoundException {
        // Fails before any field is assigned, so a missing file never yields a half-built
        // annotator.
        if (!sourceDocument.exists()) throw new FileNotFoundException(sourceDocument.getPath());

        this.sourceFile = sourceDocument;
        // The type comes from the name only; the parent directory is later the base for resolving
        // relative resources in HTML and XML input, and is null for a bare file name.
        documentType = getDocumentType(sourceDocument);
        documentDirectory = sourceDocument.getParentFile();
    }

    /**
     * @param sourceDocument input document
     * @throws IOException if an error occurs when reading the stream
     */
    public DocumentAnnotator(InputStream sourceDocument) throws IOException {
        // The private constructor with the unused boolean lets one markable stream go both to type
        // sniffing and to the delegating constructor, since this(...) must be the first statement.
        this(IO.ensureMarkable(sourceDocument), true);
    }

    private DocumentAnnotator(InputStream markableSourceDocument, boolean dummy) throws IOException {
        // Type detection marks the stream, reads up to 1024 bytes and resets, so the stream still
        // starts at its first byte afterwards.
        this(markableSourceDocument, getDocumentType(markableSourceDocument));
        assert markableSourceDocument.markSupported();
    }

    public DocumentAnnotator(InputStream sourceDocument, DocumentType documentType) {
        // No sourceFile or documentDirectory is set here, so setAnnotatedOutputDirectory names the
        // output with a temporary file.
        this.sourceStream = IO.ensureMarkable(sourceDocument);
        this.documentType = documentType;
    }

    private DocumentAnnotator(Reader sourceDocument, DocumentType documentType) {
        // A Reader source is read only by processTXT, which is why this constructor is private and
        // reached only through fromPlainText.
        this.sourceReader = sourceDocument;
        this.documentType = documentType;
    }

    public static DocumentAnnotator fromPlainText(Reader source) {
        // The type is fixed to TXT, with no sniffing, because a Reader has no bytes to inspect.
        DocumentAnnotator res = new DocumentAnnotator(source, DocumentType.TXT);
        return res;
    }

    public void setOptions(DocumentAnnotatorOptions options) {
        this.options = options;
    }

    /**
     * Default options apply until setOptions is called; the listener and the OCR override are read
     * from this field.
     */
    private DocumentAnnotatorOptions options = DocumentAnnotatorOptions.defaultOptions;
    private File documentDirectory;

    /**
     * @return true if the type of the document can be annotated
     */
    public boolean isAnnotationSupported() {
        // Unsupported comes from an unknown extension, a stream header with neither an html nor an
        // xml tag, or a PDF or Office converter that reports itself unavailable.
        return documentType != DocumentType.Unsupported;
    }

    /**
     * Sets the annotated output of the document.
     * @param destination the target of the annotation
     * @return false if annotation is not supported for the document
     * @throws IOException if the output is the same as the input or cannot be opened
     */
    public boolean setAnnotatedOutput(File destination) throws IOException {
        // Returning false leaves destination null, so createImporter falls back to plain structure
        // extraction with no annotated output.
        if (!isAnnotationSupported()) return false;
        if (destination.equals(sourceFile)) throw new IOException("Output file cannot be the same as input file: " + sourceFile);
        File dir = destination.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) throw new RuntimeException("Could not create parent directory " + dir);

        // The file is opened and created at once; close() closes it after the last structure is
        // read.
        this.destination = new BufferedOutputStream(new FileOutputStream(destination));
        return true;
    }

    /**
     * Sets the annotated output of the document.
     * @param destination the target of the annotation
     * @return false if annotation is not supported for the document
     */
    public boolean setAnnotatedOutput(OutputStream destination) {
        if (!isAnnotationSupported()) return false;
        // The caller's stream is stored as is and is closed by close() along with the importer.
        this.destination = destination;
        return true;
    }

    /**
     * If the input is given as a stream, a temporary file is created in the directory with a random name and the html output is written in it.
     * If the input is given as a java.io.File, the name of the source file is kept with its extension replaced by html.
     * @param annotateDirectory directory to create the output in, must be writable
     * @return the file the output is written to, or null if annotation is not supported
     * @throws IOException if the directory or the output file cannot be created
     */
    public File setAnnotatedOutputDirectory(File annotateDirectory) throws IOException {
        return setAnnotatedOutputDirectory(annotateDirectory, false);
    }


    public File setAnnotatedOutputDirectory(File annotateDirectory, boolean keepOriginalExtension) throws IOException {
        // Returns without creating the directory, so nothing is written for unsupported input.
        if (!isAnnotationSupported()) return null; // disable annotation for unsupported document

        // The output directory doubles as the resource directory, so stylesheets and images land
        // beside the HTML.
        setResourceDirectory(annotateDirectory);

        File destination;
        if (sourceFile != null) {
            // Example: source "paper.pdf" and directory "out" give "out/paper.html"; with
            // keepOriginalExtension it becomes "out/paper.pdf.html".
            destination = replaceExtension(new File(annotateDirectory, sourceFile.getName()), "html", keepOriginalExtension);
        } else {
            // Stream and reader sources have no name, so a randomly named file is created in the
            // directory and remains after the run.
            destination = File.createTempFile("annotated-document-", ".html", annotateDirectory);
        }

        setAnnotatedOutput(destination);
        return destination;
    }

    public void setResourceDirectory(File resourceDirectory) throws IOException {
        // mkdirs returns false when the directory already exists, so existence is checked
        // afterwards and only failing both throws.
        if (!resourceDirectory.mkdirs() && !resourceDirectory.exists()) throw new IOException("Cannot create directory: " + resourceDirectory);

        this.resourceDirectory = resourceDirectory;
    }

    /**
     * Directory to put html, js etc. files.
     */
    private File resourceDirectory = null;

    public void setD2SOptions(DocumentToStructureOptions options) {
        this.d2sOptions = options;
    }

    /**
     * Parses the option string and sets the resulting D2S options.
     */
    @Deprecated
    public void setD2SOptions(String options) {
        try {
            // The checked parse exception is wrapped so this setter can keep a signature without
            // throws.
            setD2SOptions(D2SOptionParser.parseOptions(options));
        } catch (D2SOptionParser.UnknownOptionException e) {
            throw new RuntimeException(e);
        }
    }

    public void usePopups(boolean addPopups) {
        this.addPopups = addPopups;
    }

    /**
     * Passed to each HTMLAnnotate, so it must be set before the first read.
     */
    private boolean addPopups = true;

    /**
     * Callback used when converting XML documents to HTML.
     */
    private XmlToHtmlConverter customXmlConverter;

    /**
     * Sets the location of the molconvert program.
     */
    public void setMolconvert(File molconvert) {
        this.molconvert = molconvert;
    }

    /**
     * Sets the callback used when converting XML documents to HTML.
     */
    public void setCustomHtmlToXmlConverter(XmlToHtmlConverter customConverter) {
        this.customXmlConverter = customConverter;
    }

    /**
     * Incremented on every read call, and its value feeds the progress message.
     */
    private int structuresFound = 0;

    @Override
    public Molecule read() throws IOException {
        // The first call builds the importer, which runs the license check and the whole
        // conversion; a null result means the end, and close releases the importer and the output.
        Molecule res = getImporter().read();
        if (res == null) close();
        structuresFound++;
        // Only TextAnnotate importers report progress, and a negative value means none is known;
        // the plain D2S fallback reports nothing.
        if (importer instanceof TextAnnotate) {
            TextAnnotate imp = (TextAnnotate) importer;
            double progress = imp.getProgress();
            if (progress >= 0.0) progress(Phase.D2S, progress, structuresFound + " structure" + TextUtils.plural(structuresFound) + " found");
        }
        return res;
    }
    
    @Override
    public void close() throws IOException {
        // Nothing has been opened by an importer if read was never called.
        if (importer == null) return;
        importer.close();
        if (destination != null) destination.close();
    }

    public void process() throws IOException {
        // Drains every structure; the final null read triggers close, so the output is complete
        // when this returns.
        while (read() != null) {}
    }

    private MoleculeImporterIface importer = null;
    private File sourceFile;
    private InputStream sourceStream;
    private Reader sourceReader;
    private final DocumentType documentType;    
    
    private MoleculeImporterIface getImporter() throws IOException {
        // Built once, so options or outputs set after the first read have no effect.
        if (importer == null) importer = createImporter();
        return importer;
    }

    private MoleculeImporterIface createImporter() throws IOException {
        LicenseHandler.getInstance().checkLicense("Document Annotator");
        
        // Without a destination there is nothing to annotate, so the source is only scanned for
        // structures.
        if (documentType == DocumentType.Unsupported || destination == null) {
            return createMoleculeImporter();
        }

        switch (documentType) {
        case HTML:
            // The HTML source is read with its detected encoding, and relative resources resolve
            // against the source file's directory.
            return processHTML(getSourceStream(), documentDirectory);
        case XML:
            return processXML(getSourceStream());
        case PDF:
            return processPDF();
        case TXT:
            return processTXT();            
        case Office:
            return processOffice();
        default:
            throw new RuntimeException("Unknown document type: " + documentType);
        }
    }

    private MoleculeImporterIface createMoleculeImporter() throws FileNotFoundException, IOException {
        if (sourceFile != null) {
            // This stream is owned by the D2S importer and is released when that importer is
            // closed.
            InputStream in = new FileInputStream(sourceFile);
            return new D2S(in, d2sOptions, sourceFile.getName());
        } else {
            return new D2S(getSourceStream(), d2sOptions);
        }
    }

    private DocumentToStructureOptions d2sOptions = new DocumentToStructureOptions();
    private File molconvert;
    private OutputStream destination;
    /**
     * Copied into every HTMLAnnotate created by getHTMLAnnotate.
     */
    boolean doNotReturnFailedAnnotation;

    private InputStream getSourceStream() throws IOException {
        // Opened lazily for File sources; stream sources were already made markable in the
        // constructor.
        if (sourceStream == null && sourceFile != null) sourceStream = new BufferedInputStream(IO.fileInputStream(sourceFile));
        assert sourceStream.markSupported();
        return sourceStream;
    }

    public enum DocumentType {
        HTML, Office, PDF, TXT, XML, Unsupported;
    }

    /**
     * Determined by the file extension; a trailing .xz extension is ignored.
     * <p>
     * .html, .htm, .xml, .pdf, .txt, .doc and .docx are recognized, others are not converted.
     * @param document input document
     * @return the detected document type
     */
    private static DocumentType getDocumentType(File document) {
        // Example: "Report.HTML.xz" becomes "report.html" and is typed HTML; only the name is
        // trimmed here.
        String lowercaseFilename = document.getName().toLowerCase();
        if (lowercaseFilename.endsWith(".xz")) {
            lowercaseFilename = lowercaseFilename.substring(0, lowercaseFilename.length() - 3);
        }

        if (lowercaseFilename.endsWith(".html") || lowercaseFilename.endsWith(".htm")) {
            return DocumentType.HTML;
        } else if (lowercaseFilename.endsWith(".xml")) {
            return DocumentType.XML;
        } else if (lowercaseFilename.endsWith(".pdf")) {
            return pdfIfSupported();
        } else if (lowercaseFilename.endsWith(".txt")) {
            return DocumentType.TXT;            
        } else if (lowercaseFilename.endsWith(".doc") || lowercaseFilename.endsWith(".docx")) {
            return officeIfSupported();
        } else {
            return DocumentType.Unsupported;
        }
    }

    /**
     * The input stream is marked and reset.
     * Detects the type from the first bytes of the stream: PDF (if supported), HTML and XML headers are recognized.
     * Otherwise DocumentType.Unsupported.
     * @param stream markable and resettable stream
     * @return the detected document type
     * @throws IOException if thrown by the stream
     */
    static DocumentType getDocumentType(InputStream stream) throws IOException {
        // The same length serves as mark limit and buffer size, so one read of at most len bytes
        // keeps reset valid.
        final int len = 1024;
        stream.mark(len);
        try {
            byte[] header = new byte[len];
            // A short read leaves the rest of the buffer zero; a PDF needs more than four bytes
            // read and the "%PDF" prefix.
            int read = stream.read(header);
            if (read > 4 && startsWith(header, PDF_HEADER)) {                
                return pdfIfSupported();
            }
            
            String headerString = new String(header, IO.ISO_8859_1); // this charset maps each byte to one character
            boolean isXML = false;
            Matcher matcher = sgmlHeaderPattern.matcher(headerString);
            // Matches are checked in order and the first "<html" returns at once, so a document
            // with an xml declaration followed by an html tag counts as HTML.
            while (matcher.find()) {
                String match = matcher.group(1).toLowerCase();
                if (match.equals("<?xml")) isXML = true;
                if (match.equals("<html")) return DocumentType.HTML;
            }

            // XML only when an xml declaration appeared and no html tag occurred in the first 1024
            // bytes.
            if (isXML) return DocumentType.XML;
        } finally {
            // Reset runs in finally, so it also happens on the early returns.
            stream.reset();
        }
        return DocumentType.Unsupported;
    }

    private static DocumentType pdfIfSupported() {
        // A recognized PDF is still Unsupported when the converter is unavailable, which disables
        // annotation for it.
        if (Pdf2Html.isSupported) {
            return DocumentType.PDF;
        } else {
            return DocumentType.Unsupported;
        }
    }

    private static DocumentType officeIfSupported() {
        if (Office2Html.isSupported) {
            return DocumentType.Office;
        } else {
            return DocumentType.Unsupported;
        }
    }

    private static boolean startsWith(byte[] array, byte[] prefix) {
        // A prefix longer than the array can never match.
        if (array.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (array[i] != prefix[i]) return false;
        }
        return true;
    }

    private static final byte[] PDF_HEADER = {'%', 'P', 'D', 'F'};
    /**
     * Case-insensitive, so "<HTML" matches; the found group is lowercased before comparing.
     */
    private static final Pattern sgmlHeaderPattern = Pattern.compile("(<\\?xml|<html)", Pattern.CASE_INSENSITIVE);
    public static final String MOL_UID_PROPERTY = "UID";

    private TextAnnotate processHTML(InputStream source, File htmlBaseDirectory) throws IOException {
        assert source.markSupported();
        start(Phase.D2S);
        // getHtmlEncoding reads from the stream and needs it resettable, hence the assertion
        // above.
        Charset charset = getHtmlEncoding(source);
        logger.finest("Detected charset of HTML document: " + charset.name());
        Reader r = new InputStreamReader(source, charset);
        return getHTMLAnnotate(r, charset, htmlBaseDirectory, destination);
    }

    /**
     * @param html resettable stream
     * @return defaults to {@link IO#UTF8} if no encoding is found, and to ISO-8859-1 if the encoding is not supported
     * @throws IOException if thrown by the stream
     */
    static Charset getHtmlEncoding(InputStream html) throws IOException {
        String charsetName = HtmlParser.getEncoding(html);
        try {
            // Charset.forName throws IllegalArgumentException for null as well as for unknown or
            // illegal names, so a missing encoding also reaches the catch block, which branches on
            // null.
            return Charset.forName(charsetName);
        } catch (IllegalArgumentException e) {
            if (charsetName == null) {
                logger.warning("No character encoding detected in HTML document, assuming UTF-8");
                return IO.UTF8;
            } else {
                logger.warning(String.format("Unsupported character encoding '%s' detected in HTML document, assuming ISO-8859-1", charsetName));
                return IO.ISO_8859_1;
            }
        }
    }
    
    private HTMLAnnotate getHTMLAnnotate(Reader in, File htmlBaseDirectory, OutputStream out) throws IOException {
        // Used for text built in memory from XML or plain text; the output is written as UTF-8.
        return getHTMLAnnotate(in, IO.UTF8, htmlBaseDirectory, out);
    }

    private HTMLAnnotate getHTMLAnnotate(Reader in, Charset encoding, File htmlBaseDirectory, OutputStream out) throws IOException {
        start(Phase.D2S);
        // A clone keeps the per-document directory and the PDF flag out of the shared d2sOptions.
        DocumentToStructureOptions options = d2sOptions.clone();
        options.directory = htmlBaseDirectory;
        // The flag is set when the type is PDF, even though the PDF reaches this point as
        // converted HTML.
        if (documentType.equals(DocumentType.PDF)) options.pdf2htmlEx = true;

        String originalFormat = documentType.name();
        // The writer encodes with the same charset as the input, so the annotated output keeps the
        // detected encoding; originalFormat is the enum name, such as "PDF".
        HTMLAnnotate res = new HTMLAnnotate(in, new OutputStreamWriter(out, encoding), this.options, options, encoding, addPopups, getResourceDirectory(), molconvert, originalFormat);
        res.doNotReturnFailedAnnotation = doNotReturnFailedAnnotation;

        return res;
    }

    /**
     * Example: (null, "a") gives "a", and ("x", "a") gives "x,a".
     */
    private static String addOption(String options, String additionalOption) {
        if (options == null) {
            options = "";
        } else {
            options += ",";
        }
        return options + additionalOption;
    }

    private File getResourceDirectory() {
        return resourceDirectory;
    }

    private TextAnnotate processXML(InputStream source) throws IOException {
        start(Phase.Preprocessing);

        CharArrayWriter out = new CharArrayWriter();
        // The whole converted HTML is held in memory; the structures found during conversion are
        // handed to the annotator as preexisting hits.
        List<Molecule> hits = new Xml2Html().convert(source, out, customXmlConverter, documentDirectory, options);
        HTMLAnnotate annotator = getHTMLAnnotate(new StringReader(out.toString()), documentDirectory, destination);
        annotator.preexistingHits = hits.iterator();
        // The stylesheet is included from the resource directory.
        annotator.includeResource("style", "stylesheet", "text/css", "uspto.css", getResourceDirectory());
        return annotator;
    }

    private TextAnnotate processTXT() throws IOException {
        start(Phase.Preprocessing);

        String contents;
        if (sourceReader != null) {
            contents = IO.readString(sourceReader);
        } else {
            // Bytes are decoded with the system charset; the page written below declares utf-8
            // because getHTMLAnnotate writes the output as UTF-8.
            contents = new String(IO.readBytes(getSourceStream()), IO.systemCharset);
        }

        // Only '<' is escaped, and the pre block keeps the line breaks; example "a<b" becomes
        // "a&lt;b".
        contents = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/></head><body><pre>\n" + contents.replace("<", "&lt;") + "\n</pre></body></html>";

        // Plain text has no relative resources, so no base directory is given.
        HTMLAnnotate annotator = getHTMLAnnotate(new StringReader(contents), null, destination);
        return annotator;
    }

    /**
     * Read by phaseLength for PDF weights and set in processPDF before the first PDF progress
     * report.
     */
    private boolean useOCR = true;
    private TextAnnotate processPDF() throws IOException {

        D2SPDF2XHTML.SkipOCR skipOCR;

        File pdfFile = sourceFile;
        if (pdfFile == null) {
            // The converter needs a file, so stream input is copied to a temporary PDF, deleted
            // after conversion and also marked for deletion on exit.
            pdfFile = File.createTempFile("annotated-source-", ".pdf");
            pdfFile.deleteOnExit();
            IO.writeBytes(IO.readBytes(getSourceStream()), pdfFile);
        }

        // An explicit option overrides detection: true maps to SkipOCR.No and false to
        // SkipOCR.Yes.
        if (options.useOpticalCharacterRecognition != null) {
            skipOCR = options.useOpticalCharacterRecognition ? D2SPDF2XHTML.SkipOCR.No : D2SPDF2XHTML.SkipOCR.Yes;
        } else {
            skipOCR = shouldSkipOCR(pdfFile);
        }

        // Set before start, so the first progress report already uses the matching PDF weights.
        useOCR = (skipOCR != D2SPDF2XHTML.SkipOCR.Yes);
        start(Phase.Preprocessing);
        Pdf2Html pdf2html = new Pdf2Html() {
            @Override
            void progress(int currentPage, int totalPages) {
                // Page 0 or less is not reported; example: page 3 of 12 gives 0.25 in the phase,
                // which is 0.05 globally with the OCR weights.
                if (currentPage <= 0) return;
                double progress = currentPage;
                progress /= totalPages;
                DocumentAnnotator.this.progress(Phase.Preprocessing, progress, "page " + currentPage + "/" + totalPages);
            }
        };
        // Text visibility is corrected unless OCR runs in full, that is unless skipOCR is No.
        boolean correctTextVisibility = skipOCR != D2SPDF2XHTML.SkipOCR.No;
        File tempHTML = pdf2html.convert(pdfFile, getResourceDirectory(), options, correctTextVisibility);
        if (sourceFile == null) pdfFile.delete();

        try {
            // UntilPage20 passes 20 as imagesToSkip and the other values pass 0; the temporary
            // HTML is deleted once the annotator is returned.
            if (useOCR) return runHTMLOcr(tempHTML, skipOCR == D2SPDF2XHTML.SkipOCR.UntilPage20 ? 20 : 0);
            return processHTML(new BufferedInputStream(new FileInputStream(tempHTML)), tempHTML.getParentFile());
        } finally {
            tempHTML.delete();
        }
    }

    /**
     * Decides from the creator and producer metadata; an IO failure while loading returns No, so
     * OCR runs.
     */
    static D2SPDF2XHTML.SkipOCR shouldSkipOCR(File pdf) {
        try {
            PDDocument doc = PDDocument.load(pdf);
            try {
                PDDocumentInformation info = doc.getDocumentInformation();
                Metadata metadata = new Metadata();
                metadata.set("creator", info.getCreator());
                metadata.set("producer", info.getProducer());
                D2SPDF2XHTML.SkipOCR res = D2SPDF2XHTML.skipOCR(metadata);
                if (logger.isLoggable(Level.FINE)) logger.fine("Pre-existing OCR detected: " + res);
                return res;
            } finally {
                // The document is closed even if reading its metadata throws.
                doc.close();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "IO Exception while inspecting PDF file " + pdf, e);
            return D2SPDF2XHTML.SkipOCR.No;
        }
        
    }

    private TextAnnotate processOffice() throws IOException {
        start(Phase.Preprocessing);
        File html = Office2Html.convert(sourceFile);
        // Office output always goes through OCR with no images skipped.
        return runHTMLOcr(html);
    }

    private TextAnnotate runHTMLOcr(File html) throws IOException {
        return runHTMLOcr(html, 0);
    }
    
    private TextAnnotate runHTMLOcr(File html, int imagesToSkip) throws IOException {
        start(Phase.OCR);
        // The OCR output is buffered and re-read as a ByteArrayInputStream, which supports mark
        // and so meets processHTML's precondition.
        ByteArrayOutputStream ocredHTML = new ByteArrayOutputStream();
        
        InputStream in = new BufferedInputStream(new FileInputStream(html));
        // Images are resolved against the HTML file's directory, and the PDF flag is passed on to
        // the OCR.
        HtmlOCR ocr = new HtmlOCR(in, ocredHTML, html.getParentFile(),  documentType.equals(DocumentType.PDF), imagesToSkip) {
            int numImages = 0;
            @Override
            protected void progress(double progress) {
                // Each progress callback is counted as one more image in the message.
                numImages++;
                DocumentAnnotator.this.progress(Phase.OCR, progress, numImages + " image" + TextUtils.plural(numImages));
            }
        };
            
        ocr.convert();
        
        return processHTML(new ByteArrayInputStream(ocredHTML.toByteArray()), html.getParentFile());
    }

    static File replaceExtension(File file, String extension) {
        return replaceExtension(file, extension, false);
    }

    static File replaceExtension(File file, String extension, boolean keepOriginalExtension) {
        String path = file.getPath();
        // keepOriginalExtension forces the append branch; example: "out/a.pdf" with "html" gives
        // "out/a.html".
        int lastDot = keepOriginalExtension ? -1 : path.lastIndexOf('.');
        if (lastDot == -1) {
            return new File(path + "." + extension);
        } else {
            return new File(path.substring(0, lastDot + 1) + extension);
        }
    }

    /**
     * A callback receiving updates about the progress. The methods blocks the execution, so it should return quickly!
     * @see DocumentAnnotatorOptions.Builder#setListener(Listener)
     */
    public interface Listener {
        /**
         * Called synchronously from the thread that reads structures.
         */
        void progress(ProgressInfo info);
    }

    /**
     * progress is the global fraction from 0 to 1, and message names the phase plus any detail.
     */
    public final class ProgressInfo {
        public final double progress;
        public final String message;

        private ProgressInfo(double progress, String message) {
            this.progress = progress;
            this.message = message;
        }
    }

    private enum Phase {
        /**
         * Declaration order matters, since progress sums the weights of every phase with a lower
         * ordinal.
         */
        Preprocessing("Preprocessing"), OCR("Optical Character Recognition"), D2S("Structure extraction");
        private final String description;

        private Phase(String description) {
            this.description = description;
        }
    }

    private void start(Phase newPhase) {
        // Zero progress in a phase reports the summed weights of the earlier phases.
        progress(newPhase, 0.0, "");
    }

    private void progress(Phase currentPhase, double progressInPhase, String extraMessage) {
        // With no listener, no progress is computed at all.
        if (options.listener == null) return;

        double globalProgress = .0;
        // Example: a PDF with OCR at half of the OCR phase gives 0.2 + 0.5 * 0.5 = 0.45.
        for (Phase p : Phase.values()) {
            if (p.ordinal() < currentPhase.ordinal()) {
                globalProgress += phaseLength(p);
            }
        }

        double currentPhaseLength = phaseLength(currentPhase);
        globalProgress += progressInPhase * currentPhaseLength;
        // A phase with zero weight may only report zero progress.
        assert currentPhaseLength != 0.0 || progressInPhase == 0.0;

        // Example message: "Preprocessing (page 3/12)".
        String fullMessage = currentPhase.description;
        if (extraMessage != null && !extraMessage.isEmpty()) {
            fullMessage += " (" + extraMessage + ")";
        }

        options.listener.progress(new ProgressInfo(globalProgress, fullMessage));
    }

    private double phaseLength(Phase phase) {
        // Every inner switch returns for each Phase constant, so no case falls through to the next
        // type; each type's weights sum to 1, such as PDF with OCR at .2 + .5 + .3.
        switch (documentType) {
        case HTML:
            switch (phase) {
            case Preprocessing:
                return .0;
            case OCR:
                return .2;
            case D2S:
                return .8;
            }
        case TXT:
            switch (phase) {
            case Preprocessing:
                return .1;
            case OCR:
                return .0;
            case D2S:
                return .9;
            }
        case PDF:
            // useOCR is decided in processPDF, so PDF weights depend on whether OCR runs.
            if (useOCR) {
                switch (phase) {
                case Preprocessing:
                    return .2;
                case OCR:
                    return .5;
                case D2S:
                    return .3;
                }
            } else {
                switch (phase) {
                case Preprocessing:
                    return .4;
                case OCR:
                    return .0;
                case D2S:
                    return .6;
                }
            }
        case XML:
            switch (phase) {
            case Preprocessing:
                return .1;
            case OCR:
                return .0;
            case D2S:
                return .9;
            }
        case Office:
            switch (phase) {
            case Preprocessing:
                return .3;
            case OCR:
                return .3;
            case D2S:
                return .4;
            }
        case Unsupported:
            switch (phase) {
            case Preprocessing:
                return .0;
            case OCR:
                return .0;
            case D2S:
                return 1.;
            }
        }
        // Reached only if a DocumentType or Phase constant is added without weights.
        assert false : "Unhandled document type: " + documentType + "/" + phase;
        return .0;
    }

    /**
     * One logger shared by every instance and by the static helpers.
     */
    private static Logger logger = LoggingUtil.getLogger(DocumentAnnotator.class);

}

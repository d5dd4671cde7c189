package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.osr.OSR;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.Util;
import beldetia.naming.util.CArchive;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.html.HtmlMapper;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Handles SAX events coming from Tika, converting internally to a hit list
 */
public class TikaParser implements Runnable, ContentHandler {
	private static final Logger logger = LoggingUtil.getLogger(TikaParser.class);
	
	final EventHandler events;
	final AsyncEventHandler asyncEvents;

	private final InputStream document;

	private final Metadata metadata;
	
	public TikaParser(InputStream document, Metadata metadata,
			EventHandler events, AsyncEventHandler asyncEvents,
			DocumentToStructureOptions options) {
		this.document = document;
		this.metadata = metadata;

		this.events = events;
		this.asyncEvents = asyncEvents;
		this.options = options;

		extractor = new Extractor(false, options);
		
		if (options.getInsideTag() != null) {
			ignoreText = true;
		}
		context.set(EmbeddedDocumentExtractor.class, embeddedDocumentExtractor);
		context.set(HtmlMapper.class, new D2SHtmlMapper());
		context.set(TikaParser.class, this);
		context.set(DocumentToStructureOptions.class, options);
	}

	private ParseContext context = new ParseContext();

	private final Extractor extractor;

	private DocumentToStructureOptions options;
	
	private boolean ignoreText = false;
	int page = 0;
	boolean insidePage = false;
	private Locator locator;
	private ExtendedLocator extendedLocator;

	private static final Tika tika = getTika();

	static Tika getTika() {
		try {
			return new Tika(new TikaConfig(TikaParser.class.getResource("/beldetia/naming/document/d2s-tika-config.xml")));
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Failed to load custom tika config", e);
			return new Tika();
		}
	}

	@Override
	public void run() {
		try {
			parse();
			asyncEvents.endOfDocument();
		}
		catch (Throwable t) {
			if (t instanceof D2S.StopD2SException) return;
			if (t.getCause() instanceof D2S.StopD2SException) return;
			if (t instanceof InterruptedException) return;//ignore
			try {
				asyncEvents.abort(t);
			}
			catch (D2S.StopD2SException e) {//do not wrap this again
			}
		}
	}
	
	void parse() throws IOException, SAXException, TikaException {
		final String contentType = metadata.get(Metadata.CONTENT_TYPE);
		Parser parser;
		if ("text/plain".equals(contentType)) {
			parser = new D2STextParser();
		}
		else if ("application/xml".equals(contentType) || "text/xml".equals(contentType)) {
			parser = new TrivialXMLParser();
		}
		else {
			parser = tika.getParser();
		}
		parser.parse(document, this, metadata, context);
	}
	
	private void pushHits() {
		for (Extractor.Token t : extractor.hits) {
			Extractor.Hit hit = (Extractor.Hit)t;
			pushHit(createHit(hit));
		}
		extractor.hits.clear();
	}

	private void pushHit(Molecule hit) {
		if (insidePage) {
			hit.setPropertyObject("page", page);
		}
		if (section != null) {
			hit.setPropertyObject("section", section);
		}
		if (options.saveBytePosition) {
			final long bytePos = getBytePos(hit);
			if (bytePos > 0) {
				hit.setPropertyObject("byte", bytePos);
			}
		}
		if (options.metadata) {
			storeMetadata(hit);
		}
		hit.setPropertyObject("document", getDocumentName());
		if (N2S.failsFilters(hit, options.n2sOptions)) return;
		events.foundHit(hit);
	}

	private void add(Molecule hit, Property key, String as) {
		Object value = null;
		if (key.getPrimaryProperty().getValueType() == Property.ValueType.DATE) {
			value = metadata.getDate(key);
		}
		else {
			value = metadata.get(key);
		}
		if (value != null) {
			hit.setPropertyObject(as, value);
		}
	}
	private void add(Molecule hit, String key, String as) {
		String value = metadata.get(key);
		if (value != null) {
			if (isXML) {
				value = Standardize.decodeHTMLNumeric(value);
			}
			hit.setPropertyObject(as, value);
		}
	}
	private void add(Molecule hit, String key1, String as1,
				  String key2, String as2) {
		String value1 = metadata.get(key1);
		if (value1 != null) {
			hit.setPropertyObject(as1, value1);
		}
		String value2 = metadata.get(key2);
		if (value2 != null && !value2.equals(value1)) {
			hit.setPropertyObject(as2, value2);
		}
	}

	private long getBytePos(Molecule hit) {
		final Integer charPos = (Integer)(hit.properties().getObject("character"));
		if (charPos != null) {//if we got an exact char pos, and its from an XML parser:
							  //byte position is char pos + length of text from start of file to char pos
			long res = charPos.longValue();
			final String sourceText = Util.getProperty(hit, "text");
			if (sourceText != null) {
				res += sourceText.length();
			}
			return res;
		}
		if (document instanceof PositionedInputStream) {
			final PositionedInputStream sin = (PositionedInputStream)document;
			final long bytePos = sin.getFilePointer();
			try {
				final long maxPos = sin.length();
				if (bytePos != maxPos) return bytePos;//InputStream::getFilePointer is OK: we are not positioned at the very end
				final int numPages = getMaxPage();
				if (numPages <= 0) return bytePos;//bad luck
				final long estimatedBytePos = page * maxPos / numPages; //position of the relevant page: approx. end_of_file * relevant_page / all_pages
				return estimatedBytePos;
			}
			catch (IOException e) {
				return bytePos;//bad luck
			}
		}
		return 0;
	}

	private int getMaxPage() {
		String value = metadata.get(Metadata.PAGE_COUNT);
		if (value == null) {
			value = metadata.get("xmpTPg:NPages");
		}
		if (value != null) {
			try {
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		logger.finest("Document has Locator: " + locator.getClass());
		this.locator = locator;
		if (locator instanceof ExtendedLocator) {
			this.extendedLocator = (ExtendedLocator)locator;
		}
		else {
			this.extendedLocator = getXercesLocator(locator);
		}
	}

	private ExtendedLocator getXercesLocator(Locator locator) {
		return null;
	}

	private ExtendedLocator failedLocator(Exception e) {
		logger.log(Level.WARNING, "Failed to get Locator, character locations will not be reported", e);
		return null;
	}
	
	private boolean isXML = false;
	@Override
	public void startDocument() throws SAXException {
		String contentType = metadata.get(Metadata.CONTENT_TYPE);
		logger.fine("Starting processing document as " + contentType);
		isXML = "application/xml".equals(contentType);
	}

	private void storeMetadata(Molecule m) {
		add(m, "title", "title");
		add(m, "Author", "author", "Last-Author", "last author");
		add(m, Metadata.CREATION_DATE, "creation date");
		add(m, "patent ID", "patent ID");
		add(m, "IPC", "IPC");
		add(m, "IPCR", "IPCR");
		add(m, "assignees", "assignees");
		add(m, "inventors", "inventors");
	}
	@Override
	public void endDocument() throws SAXException {
		processAll();
		ignoreText = true; //nothing else should be appended
		if (options.metadataMol) {
			final Molecule marker = new Molecule();
			marker.setComment("Metadata for the containing document");
			storeMetadata(marker);
			if (marker.properties().size() > 0) {
				pushHit(marker);
			}
		}
	}
	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {}
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {}

	private boolean inSpanEmptySoFar = false;
	private int zeroWidthSeparators = 0;
	private int ignoreDoubleAnnotationSpanLevel = 0;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		currentTagPath.add(qName);
		if (breaks(qName, atts)) {
			processAll();
		}
		if (!isText()) {
			charPosition++;
		}
		if (isPageElement(qName, atts)) {
			page++;
			insidePage = true;
			if (page >= options.startPage && page <= options.endPage) {
				ignoreText = false;
				logger.fine("Processing page " + page);
			}
			else {
				ignoreText = true;
			}
		}
		if ("d2s:ocr".equals(qName)) {
			inOCR = true;
		}
		if (ignoreText && qName.equalsIgnoreCase(options.getInsideTag())) {
			ignoreText = false;
		}
		if ("sub".equals(qName)) {
			inSub = true;
			zeroWidthSeparators = 1;
		}
		if ("sup".equals(qName)) {
			inSup = true;
			zeroWidthSeparators = 1;
		}
		if ("span".equals(qName) && options.pdf2htmlEx) {
			final String klass = atts.getValue("class");
			if (klass != null) {
				if (klass.startsWith("_ ")) {
					inSpanEmptySoFar = true;
				}
				else if (klass.startsWith("ff") || klass.startsWith("fc")) {
					zeroWidthSeparators = 2;//special fonts and accented characters. Let's give it 2: one for the opening span and one for the text
				}
			}
		}
		if (options.documentAnnotator &&
				"span".equals(qName)) {
			if (ignoreDoubleAnnotationSpanLevel > 0) {
				ignoreDoubleAnnotationSpanLevel++;//inside ignoring span
			}
			else if ("d2sCS".equals(atts.getValue("class"))) {
				ignoreDoubleAnnotationSpanLevel = 1;//first level inside ignoring span
			}
		}
		if ("img".equals(qName)) {
			processImg(atts);
		}
		if ("us-patent-grant".equals(qName) ||
				"us-patent-application".equals(qName) ||
				"patent-application-publication".equals(qName) ||
				"patent-document".equals(qName)) {
			isUSPatent = true;
		}
		if ("cn-patent-document".equals(qName)) {
			// Chinese patents use a different DTD than US patents, 
			// so we can't reuse isUSPatent 
			isCNPatent = true;
		}
		if (isUSPatent) {
			if (tagPath("chemistry")) {
				final String num = atts.getValue("num");
				final Molecule m = loadPatentCDX(num);
				if (m != null) {
					m.setName("");
					m.properties().setObject("type", m.getInputFormat());
					pushHit(m);
				}
			}
			if (tagPath("abstract") || tagPath("subdoc-abstract")) {
				section = "abstract";
			}
			if (tagPath("citation")) {
				section = "citation";
			}
			if (tagPath("description") || tagPath("subdoc-description")) {
				section = "description";
			}
			if (tagPath("claim")) {
				final String claimNumberString = atts.getValue("num");
				final String claimIDString = atts.getValue("id");
				if (claimNumberString != null) {
					section = "claim " + prettifyClaimNumber(claimNumberString);
				}
				else if (claimIDString != null) {
					section = "claim " + prettifyClaimNumber(claimIDString);
				} else {
					section = "claims";
				}
			}
		}
	}

	private void processImg(Attributes atts) throws SAXException {
		processAll();
		if (!OSR.isOSREnabled(options)) return;
		if (atts.getValue("known") != null) return;//our own markers
		final String src = atts.getValue("src");
		if (src == null) return;
		if (src.startsWith("embedded:")) return;
		try {
			final File directory = getDocumentDirectory();
			final File image = HTMLUtil.readImageFromImgSrc(src, directory);
			if (image == null) return;
			if (!image.exists()) {
				logger.warning("Skipping non-existing image: " + image);
				return;
			}
			List<Molecule> mols = OSR.process(image, options);
			final String imgClass = options.pdf2htmlEx ?
					atts.getValue("class") : null;

			processMols(mols, "OSR", imgClass);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failed processing img element", e);
		} catch (InterruptedException e) {
			throw new D2S.StopD2SException(e);
		}
	}

	String getDocumentName() {
		return metadata.get("resourceName");
	}

	private File getDocumentDirectory() {
		if (options.directory != null) {
			return options.directory;
		}
		final String document = getDocumentName();
		if (document == null) {
			return null;
		}
		final File docFile = new File(document);
		return docFile.getParentFile();
	}

	private boolean breaks(String qName, Attributes atts) {
		if (breaks(qName)) return true;
		if (qName.equals("span")) {//Special HTML spans for PDF documents. Identify them by class.
			final String klass = atts.getValue("class");
			if (klass != null && breaks(klass)) return true;
		}
		return false;
	}
	private boolean breaks(String qName) {
		return HTMLWordReader.breaksSentences(qName, !options.noParaBreak) || "sdf".equals(qName);
	}

	private String prettifyClaimNumber(String claimNumberString) {
		int start = claimNumberString.length();
		int best = start;
		while (start > 0 && claimNumberString.charAt(start-1) >= '0' && claimNumberString.charAt(start-1) <= '9') {
			start--;
			if (claimNumberString.charAt(start) != '0') {
				best = start;
			}
		}
		return claimNumberString.substring(best);
	}

	private PatentCDXLoader patentCDXLoader = null;

	private Molecule loadPatentCDX(String num) {
		if (patentCDXLoader == null) {
			patentCDXLoader = new PatentCDXLoader(metadata.get("patent ID"),
					metadata.get("resourceName"));
		}
		try {
			return patentCDXLoader.loadCDX(num);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Failure to load CDX file linked from patent", e);
			return null;
		}
	}

	private void processAll() {
		pushPreviousText();
		extractor.processAll();
		pushHits();
		clearContext();
	}

	private boolean isPageElement(String qName, Attributes atts) {
		return "div".equals(qName) && "page".equals(atts.getValue("class")); 
	}

	private boolean inOCR = false;
	private boolean inSub = false;
	private boolean inSup = false;

	/**For US patents*/
	private boolean isUSPatent = false;
	
	/**For Chinese patents*/
	private boolean isCNPatent = false;
	private String section = null;
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (!isText()) {
			charPosition++;
		}
		if (!currentTagPath.isEmpty()) {
			currentTagPath.remove(currentTagPath.size()-1);
		}
		if ("d2s:ocr".equals(qName)) {
			inOCR = false;
			processAll();
		}
		if (inSub && "sub".equals(qName)) {
			inSub = false;
			zeroWidthSeparators = 1;
		}
		if (inSup && "sup".equals(qName)) {
			inSup = false;
			zeroWidthSeparators = 1;
		}
		if ("span".equals(qName)) {
			if (inSpanEmptySoFar) {
				zeroWidthSeparators = 1;
			}
			inSpanEmptySoFar = false;
			if (ignoreDoubleAnnotationSpanLevel > 0) {
				ignoreDoubleAnnotationSpanLevel--;
			}
		}
		if ("div".equals(qName)) {
			if (options.pdf2htmlEx) {
				pushPreviousText();
			}
			else {
				processAll();
				insidePage = false;
			}
		}
		if (qName.equalsIgnoreCase(options.getInsideTag())) {
			ignoreText = true;
		}
		if (isUSPatent) {
			if (qName.equals("claim") ||
					qName.equals("description") ||
					qName.equals("abstract") ||
					qName.equals("invention-title") ||
					qName.equals("title-of-invention") ||
					qName.equals("citation")) {
				processAll(); //TODO: check if needed
				section = null;
			}
		}

	}

	private List<String> currentTagPath = new ArrayList<String>();

	private boolean tagPath(String... path) {
		if (path.length > currentTagPath.size()) return false;
		int start = currentTagPath.size() - path.length;
		for (int i = path.length; --i >= 0; ) {
			if (!path[i].equals(currentTagPath.get(start + i))) return false;
		}
		return true;
	}

	private int charPosition = 1;
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (ignoreText || length == 0 || ignoreDoubleAnnotationSpanLevel > 0) return;
		if (!options.enableText) return;
		if (options.ocrOnly && !inOCR) return;
		if (inSub || inSup) { // convert a copy: the parser's buffer is not ours to change
			ch = Arrays.copyOfRange(ch, start, start + length);
			start = 0;
		}
		if (inSub) {
			TextUtils.convertToSubscript(ch);
		}
		else if (inSup) {
			TextUtils.convertToSuperscript(ch);
		}
		String text = new String(ch, start, length);
		if (isUSPatent) {
			handleUSPTOText(length, text);
		}
		if (isCNPatent) {
			handleCNPatentText(length, text);
		}
		pushText(text);
		pushHits();
	}

	private boolean handleUSPTOText(int length, String text) {
		if (tagPath("invention-title") ||
				tagPath("title-of-invention")) {
			section = "title";
			metadata.set("title", text);
		}
		if (tagPath("publication-reference", "document-id", "country")) {
			metadata.set("patent ID", text);
		}
		if (tagPath("publication-reference", "document-id", "doc-number")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("publication-reference", "document-id", "kind")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("publication-reference", "document-id", "date")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("subdoc-bibliographic-information", "document-id", "doc-number")) {
			metadata.set("patent ID", "US-" + text);
		}
		if (tagPath("subdoc-bibliographic-information", "document-id", "kind-code")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("subdoc-bibliographic-information", "document-id", "document-date")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("classification-ipc", "classification-ipc-primary", "ipc")) {
			String ipc = metadata.get("IPC");
			if (ipc == null) {
				ipc = "";
			}
			else {
				ipc = ipc + "\n";
			}
			ipc = ipc + text;
			metadata.set("IPC", ipc);
		}
		if (tagPath("classification-ipc", "classification-ipc-secondary", "ipc")) {
			String ipc = metadata.get("IPC");
			if (ipc == null) {
				ipc = "";
			}
			else {
				ipc = ipc + "\n";
			}
			ipc = ipc + text;
			metadata.set("IPC", ipc);
		}
		if (tagPath("classification-ipcr", "text")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null) {
				ipcr = "";
			}
			else {
				ipcr = ipcr + "\n";
			}
			ipcr = ipcr + text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "section")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null) {
				ipcr = "";
			}
			else {
				ipcr = ipcr + "\n";
			}
			ipcr = ipcr + text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "class")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null) return true;
			ipcr = ipcr + text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "subclass")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null) return true;
			ipcr = ipcr + text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "main-group")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null) return true;
			ipcr = ipcr + " " + text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("classification-ipcr", "subgroup")) {
			String ipcr = metadata.get("IPCR");
			if (ipcr == null) return true;
			ipcr = ipcr + "/" + text;
			metadata.set("IPCR", ipcr);
		}
		if (tagPath("assignees", "assignee", "addressbook", "orgname")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) {
				assignees = "";
			}
			else {
				assignees = assignees + "\n";
			}
			assignees = assignees + text;
			metadata.set("assignees", assignees);
		}
		if (tagPath("assignees", "assignee", "orgname")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) {
				assignees = "";
			}
			else {
				assignees = assignees + "\n";
			}
			assignees = assignees + text;
			metadata.set("assignees", assignees);
		}
		if (tagPath("assignees", "assignee", "addressbook", "last-name")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) {
				assignees = "";
			}
			else {
				assignees = assignees + "\n";
			}
			assignees = assignees + text;
			metadata.set("assignees", assignees);
		}
		if (tagPath("assignees", "assignee", "addressbook", "first-name")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) return true;
			assignees = assignees + ", " + text;
			metadata.set("assignees", assignees);
		}
		if (tagPath("assignees", "assignee", "addressbook", "address", "city")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) return true;
			assignees = assignees + " (" + text;
			metadata.set("assignees", assignees);
		}
		if (tagPath("assignees", "assignee", "addressbook", "address", "country")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) return true;
			assignees = assignees + ", " + text + ")";
			metadata.set("assignees", assignees);
		}
		if (tagPath("us-applicant", "addressbook", "orgname")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) {
				assignees = "";
			}
			else {
				assignees = assignees + "\n";
			}
			assignees = assignees + text;
			metadata.set("assignees", assignees);
		}
		if (tagPath("us-applicant", "addressbook", "address", "city")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) return true;
			assignees = assignees + " (" + text;
			metadata.set("assignees", assignees);
		}
		if (tagPath("us-applicant", "addressbook", "address", "country")) {
			String assignees = metadata.get("assignees");
			if (assignees == null) return true;
			assignees = assignees + ", " + text + ")";
			metadata.set("assignees", assignees);
		}


		if (tagPath("inventors", "first-named-inventor", "name", "given-name")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) {
				inventors = "";
			}
			else {
				inventors = inventors + "\n";
			}
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("inventors", "first-named-inventor", "name", "middle-name")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) {
				inventors = "";
			}
			else {
				inventors = inventors + " ";
			}
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("inventors", "first-named-inventor", "name", "family-name")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) {
				inventors = "";
			}
			else {
				inventors = inventors + " ";
			}
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "city")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) {
				inventors = "";
			}
			else {
				inventors = inventors + ", ";
			}
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "state")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) {
				inventors = "";
			}
			else {
				inventors = inventors + ", ";
			}
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("inventors", "first-named-inventor", "residence", "residence-us", "country-code")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) {
				inventors = "";
			}
			else {
				inventors = inventors + ", ";
			}
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("applicants", "applicant", "addressbook", "last-name")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) {
				inventors = "";
			}
			else {
				inventors = inventors + "\n";
			}
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("applicants", "applicant", "addressbook", "first-name")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) return true;
			inventors = inventors + ", ";
			inventors = inventors + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("applicants", "applicant", "addressbook", "address", "city")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) return true;
			inventors = inventors + " (" + text;
			metadata.set("inventors", inventors);
		}
		if (tagPath("applicants", "applicant", "addressbook", "address", "country")) {
			String inventors = metadata.get("inventors");
			if (inventors == null) return true;
			inventors = inventors + ", " + text + ")";
			metadata.set("inventors", inventors);
		}
		if (tagPath("entry") && length <= 4 && TextUtils.isNumber(text)) {//probably a table entry. TODO: Work with claim 
			processAll();
			return true;
		}
		return false;
	}
	
	private void handleCNPatentText(int length, String text) {
		if (tagPath("invention-title")) {
			section = "title";
			metadata.set("title", text);
		} else if (tagPath("disclosure")) {
			section = "description";
		}
		if (tagPath("cn-publication-reference", "document-id", "country")) {
			metadata.set("patent ID", text);
		}
		if (tagPath("cn-publication-reference", "document-id", "doc-number")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("cn-publication-reference", "document-id", "kind")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		if (tagPath("cn-publication-reference", "document-id", "date")) {
			metadata.set("patent ID", metadata.get("patent ID") + "-" + text);
		}
		
		if (tagPath("classification-ipc" , "main-classification")) {
			String ipc = metadata.get("IPC");
			if (ipc == null) {
				ipc = "";
			}
			else {
				ipc = ipc + "\n";
			}
			ipc = ipc + text;
			metadata.set("IPC", ipc);
		}
		
	}

	void processMols(List<Molecule> mols, String hitType) {
		processMols(mols, hitType, null);
	}
	
	private void processMols(List<Molecule> mols, String hitType, String imgClass) {
		if (mols == null) return;
		mols = filterOut(mols);
		for (int i = 0; i < mols.size(); i++) {
			Molecule m = mols.get(i);
			boolean image = options.documentAnnotator && "OSR".equals(hitType);
			m.properties().setString("type", hitType);
			m.setName(null);
			for (String key : OSR.propertiesToDelete) {
				m.properties().set(key, null);
			}
			final boolean intermediateImage = image && i+1 != mols.size();
			setLocation(m, intermediateImage);
			if (imgClass != null) {
				m.properties().setString(IMG_CLASS, imgClass);
			}
			if (image && i == 0) {
				m.properties().setString(IMG_FIRST, "true");
			}
			if (image && i+1 == mols.size()) {
				m.properties().setString(IMG_LAST, "true");
			}
			pushHit(m);
		}
	}

	private void setLocation(Molecule m, boolean intermediateImage) {
		if (locator instanceof ExtendedLocator.ExtendedLocator2) {
			ExtendedLocator.ExtendedLocator2 loc = (ExtendedLocator.ExtendedLocator2)locator;
			m.properties().setObject("character", loc.getCharacterOffsetStart() + 1);
			if (!intermediateImage) {//do not set end for intermediate images
				m.properties().setObject("end", loc.getCharacterOffsetEnd() + 1);
			}
			return;
		}
		final Integer location = getCharacterLocation();
		if (location != null) {
			m.properties().setObject("character", location);
		} 
	}

	private boolean filterOut(Molecule m) {
		if (OSR.looksBad(m, options)) return true;
		return false;
	}

	private List<Molecule> filterOut(List<Molecule> m) {
		List<Molecule> res = new ArrayList<Molecule>(m);
		for (Iterator<Molecule> it = res.iterator(); it.hasNext(); ) {
			if (filterOut(it.next())) {
				it.remove();
			}
		}
		return res;
	}

	private boolean isPlainText() {
		if (options.pdfboxCharPos) return true;
		//Position is exact char pos if: we use PDFBox and have pdfboxCharPos or its a TXT document with TXT2XHTML
		//FIXME: it might also be PDFTOTEXTCharPos with Tesseract: handle
		return metadata.get(Metadata.CONTENT_TYPE).startsWith("text/plain");
	}
	private boolean isText() {
		//if parser supports retrieving exact character positions or the document is plain text with character position counting
		return extendedLocator != null || isPlainText();
	}

	private void pushText(String text) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Got text: '" + text + "' at location " + display(locator));
		}
		if (isPlainText()) {
			pushText(text, charPosition);
			charPosition += text.length();
		}
		else if (locator != null) {
			final Integer location = getCharacterLocation();
			if (location != null) {
				pushText(text, location - text.length());
				return;
			}
			pushText(text, charPosition);
			charPosition += text.length();
		}
		else {
			pushText(text, charPosition);
			charPosition += text.length();
		}
	}

	private Integer getCharacterLocation() {
		if (extendedLocator != null) {
			return extendedLocator.getCharacterOffsetEnd();
		}
		if (locator != null && locator.getLineNumber() == 0 && locator.getColumnNumber() > 0) {
			return locator.getColumnNumber();
		}
		return null;
	}
	private void pushPreviousText() {
		if (previousText == null) return;
		pushReadyText(previousText, previousStartPos, previousEndPos);
		previousText = null;
	}
	private void pushText(String text, int pos) {
		int endPos = pos + text.length();
		if (previousText != null) {
			if (pos == previousStartPos + previousText.length() || zeroWidthSeparators > 0) {
				text = previousText + text;
				pos = previousStartPos;
			}
			else { //can not append: text was interrupted
				pushPreviousText();
			}
			previousText = null;
		}
		zeroWidthSeparators--;
		int end = text.length();
		for (; end > 0 && !Extractor.isWhitespace(text.charAt(end-1)); end--) {
			//Look for last whitespace boundary
		}
		if (end < text.length()) {
			previousText = text.substring(end);
			text = text.substring(0, end);
			if (end == 0) {
				previousStartPos = pos + text.length();
				previousEndPos = endPos;
				return;//do not push anything
			}
			previousStartPos = endPos - previousText.length();
			previousEndPos = endPos;
			endPos -= previousText.length();
		}
		pushReadyText(text, pos, endPos);
	}
	private void pushReadyText(String text, int startPos, int endPos) {
		while (contextTextStart + contextText.length() < startPos) {
			contextText.append(' ');//some fake whitespace for the formatted-out characters
		}
		contextText.append(text);
		int keepAtLeast = text.length() + options.contextRadius * 2 + 1000;
		int toCut = contextText.length() - keepAtLeast;
		if (toCut > 0) {
			contextText.delete(0, toCut);
			contextTextStart += toCut;
		}

		extractor.putChunk(text, startPos, endPos);
	}

	private void clearContext() {
		contextTextStart += contextText.length();
		contextText.setLength(0);
	}

	private StringBuilder contextText = new StringBuilder();
	private int contextTextStart;
	private String previousText = null;
	private int previousStartPos = -1;
	private int previousEndPos = -1;
	private String display(Locator locator) {
		if (locator == null) return "<NULL>";
		if (extendedLocator != null) {
			return "<char=" + extendedLocator.getCharacterOffsetEnd() +
				", line=" + locator.getLineNumber() +
				", col=" + locator.getColumnNumber() + ">";
		}
		return "<line=" + locator.getLineNumber() + ", col=" + locator.getColumnNumber() + ">";
	}

	private Molecule createHit(Extractor.Hit hit) {
		Molecule res = hit.molecule;
		res.setProperty("text", hit.name);
		final Extractor.Position pos = hit.position;
		if (pos != null) {
			int startPos = pos.start;
			int index = hit.text.indexOf(hit.name);
			if (index > 0) {
				startPos += index;
			}
			if (startPos > 0 && isText()) {//set start position
				res.setPropertyObject("character", startPos);
			}
			if (pos.end > 0 && isText()) {//set end position
				int endPos = pos.end;
				if (index < 0) {
					index = 0;
				}
				endPos = endPos - hit.text.length() + hit.name.length() + index;
				res.setPropertyObject("end", endPos);
			}
			final String context = cleanupContext(startPos, hit.text.length(), res);
			res.setProperty("context", context);
			if (options.contextIndex) {
				res.setPropertyObject("context index", startPos - 1 - contextTextStart);
			}
		}
		return res;
	}

	private String cleanupContext(int position, int length, Molecule hit) {
		int hitStart = position - contextTextStart;
		int hitEnd = hitStart + length;
		if (hitStart < 0 || hitStart > contextText.length()) {
			logger.fine("Warning: invalid hit start when calculating context");
			return "";
		}
		if (hitEnd > contextText.length()) {
			hitEnd = contextText.length();
		}
		String preContext = contextText.substring(0, hitStart);
		String hitText = contextText.substring(hitStart, hitEnd);
		String postContext = contextText.substring(hitEnd);
				
		preContext = whitespace.matcher(preContext).replaceAll(" ");
		hitText = whitespace.matcher(hitText).replaceAll(" ");
		postContext = whitespace.matcher(postContext).replaceAll(" ");		
		
		int start = preContext.length() - options.contextRadius - 1;
		if (start > 0) {
			final int firstWhitespace = preContext.indexOf(' ', start);
			if (firstWhitespace != -1) {
				start = firstWhitespace;
			}
			preContext = preContext.substring(start);
		}
		int end = options.contextRadius + 1;
		if (end > postContext.length()) {
			end = postContext.length();
		}
		else {
			int lastWhitespace = postContext.lastIndexOf(' ', end);
			if (lastWhitespace != -1) {
				end = lastWhitespace;
			}
			postContext = postContext.substring(0, end);
		}

		String context = preContext + hitText + postContext;
		if (isXML) {
			context = Standardize.decodeHTMLNumeric(context);
		}
		context = context.trim();
		
		if (length >= 20) {
			String identifier = IdentifierIdentifier.getFromContext(preContext);
			if (identifier != null) {
				hit.setPropertyObject("identifier", identifier);
			}
		}
		return context;
	}

	private static final Pattern whitespace = Pattern.compile("\\s+");

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		//Ignore
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		//Ignore
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		//Ignore
	}


	private static final ClassID symyxID = new ClassID(
			new byte[] {
					(byte)0xF7,(byte)0xAF,0x04,0,	0,0,0,0,
					(byte)0xC0,0,	0,0,0,0,0,0x46},0);

	private static final ClassID mrvID = new ClassID(
			new byte[] {
					0x09, 0x43, (byte)0xC4,(byte)0xE9,
					(byte)0xDA,0x37,	(byte)0x92,0x48,
					(byte)0x8D,0x55,(byte)0x34,(byte)0x95,
					0x68,(byte)0xE1,0x20,(byte)0x8A
			},0);

	private static final ClassID chemdrawID = new ClassID(
			new byte[] {
					0x21,0x6D,(byte)0xBA,0x41,
					0x2E,(byte)0xA0,(byte)0xCE,0x11,
					(byte)0x8F,(byte)0xD9,0x00,0x20,
					(byte)0xAF,(byte)0xD1,(byte)0xF2,0x0C
			},0);

	private static boolean dumpAll = false;

	/**
	 * We need this for ChemDraw and Symyx. 
	 */
	private final EmbeddedDocumentExtractor embeddedDocumentExtractor = new EmbeddedDocumentExtractor() {
		@Override
		public void parseEmbedded(InputStream stream, ContentHandler handler,
				Metadata metadata, boolean outputHtml) throws SAXException,
				IOException {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Parsing embedded document: " + metadata);
			}
			if (stream instanceof TikaInputStream) {
				try {
					parseTikaInputStream((TikaInputStream)stream, metadata);
				}
				catch (IOException e) {
					logFailure(e);
				}
				catch (D2S.StopD2SException e) {
					throw e;//rethrow
				}
				catch (RuntimeException e) {
					logFailure(e);
				}
			}
			else if (stream instanceof CompressorInputStream) {
				try {
					tika.getParser().parse(stream, handler, metadata, context);
				} catch (TikaException e) {
					logger.log(Level.WARNING, "Document inside compressed stream could not be parsed", e);
				}
			}
			else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Unknown document: " + metadata.get("resourceName"));
				}
			}
		}

		private void logFailure(Exception e) {
			String errorMessage = "Error while parsing embedded document";
			final String documentName = metadata.get("resourceName");
			if (documentName != null) {
				errorMessage += " (inside " + documentName + ")"; 
			}
			logger.log(Level.WARNING, errorMessage, e);
		}

		private void parseTikaInputStream(TikaInputStream tin,
				Metadata metadata) throws IOException {
			final Object container = tin.getOpenContainer();
			if (container == null && POIFSFileSystem.hasPOIFSHeader(tin)) {
				parseDirectory(new POIFSFileSystem(tin).getRoot());
			}
			else if (container instanceof DirectoryNode) {
				parseDirectory((DirectoryNode)container);
			} else {
				final String contentType = metadata.get(Metadata.CONTENT_TYPE);
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Non DirectoryNode container: " + container + "\tContent-type: " + contentType);
				}
				
				byte[] data = IO.readBytes(tin);
				
				if ("image/png".equals(contentType) || isPNG(data)) {
					parseImage(data);
				}
				else if (data.length > 7 &&
						data[4] == 1 && data[5] == 3 &&
						data[6] == 0 && data[7] == 4) {
					parseSymyx(data);
				}
				else {
					parseRaw(data, metadata.get(Metadata.RESOURCE_NAME_KEY)); 
				}
			}
		}

		private boolean isPNG(byte[] data) {
			return (data.length > 8 &&
					data[0] == (byte)0x89 &&
					data[1] == 0x50 &&
					data[2] == 0x4e &&
					data[3] == 0x47 &&
					data[4] == 0x0d &&
					data[5] == 0x0a &&
					data[6] == 0x1a &&
					data[7] == 0x0a);
		}

		private void parseImage(byte[] data) throws IOException {
			if (!OSR.isOSREnabled(options)) return;
			File imageFile = File.createTempFile("BeldeTia-image", ".png");
			IO.writeBytes(data, imageFile);
			List<Molecule> mols;
			try {
				mols = OSR.process(imageFile, options);
			} catch (InterruptedException e) {
				throw new D2S.StopD2SException(e);
			}
			if (!options.keepImages) {
				imageFile.delete();
			}
			processMols(mols, "OSR");
		}

		private void parseRaw(byte[] data, String resourceName) throws IOException {
			if (!options.enableOle) return;
			if (dumpAll) debugDump(data, resourceName);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			try {
				MolImporter imp = new MolImporter(in);
				Molecule m = imp.read();
				if (m != null) {
					m.setProperty("type", imp.getFormat());
					pushHit(m);
				}
			} catch (MolFormatException e) {
				logger.fine("Not a recognized format");
			}
		}

		private void parseDirectory(DirectoryNode dir) throws IOException {
			if (!options.enableOle) return;
			if (dir.getStorageClsid().equals(symyxID)) {
				parseSymyx(dir);
			}
			else if (dir.getStorageClsid().equals(mrvID)) {
				parseMrv(dir);
			}
			else if (dir.getStorageClsid().equals(chemdrawID)) {
				parseChemdraw(dir);
			}
			else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Unknown document class: " + dir.getStorageClsid());
				}
			}
		}

		private void parseSymyx(DirectoryNode dir) throws IOException {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Found embedded document: Symyx (" + dir.getName() + ")");
			}
			DocumentEntry entry;
			if (dir.hasEntry("Contents")) {
				entry = (DocumentEntry)dir.getEntry("Contents");
			}
			else {
				entry = (DocumentEntry)dir.getEntry("\u0001Ole10Native");
			}
			byte[] data = read(entry);
			parseSymyx(data);
		}
		private void parseSymyx(byte[] data) throws IOException {
			if (!options.enableOle) return;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Read " + data.length + " bytes for Symyx");
			}
			int start;
			if (data[0] == 0 && data[1] == 0) {
				start = 4;
			}
			else {
				start = 0;
			}
			int len0 = data[start] & 0xFF;
			int len1 = data[start+1] & 0xFF;
			int len = len1 *256 + len0;
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Length= " + len);
			}
			byte[] mol = new byte[len];
			System.arraycopy(data, start+4, mol, 0, len);
			if (dumpAll) debugDump(mol, len + ".symyx");
			Molecule m = MolImporter.importMol(mol);
			if (m != null) {
				m.setProperty("type", "symyx");
				pushHit(m);
			}
			else {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Could not import structure: " + new String(mol));
				}
			}
		}

		private void parseMrv(DirectoryNode dir) throws IOException {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Found embedded document: MRV (" + dir.getName() + ")");
			}
			DocumentEntry entry = (DocumentEntry)dir.getEntry("Contents");
			byte[] data = read(entry);
			if (dumpAll) {
				debugDump(data, dir.getName() + ".mrv.ole");
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Read " + data.length + " bytes");
			}

			CArchive ar = new CArchive(data);
			String mrv = ar.readString();
			if (dumpAll) {
				debugDump(mrv.getBytes(), dir.getName() + ".mrv");
			}
			Molecule m = MolImporter.importMol(mrv, "mrv");

			if (m.getAtomCount() == 0) {
				ar.skipByteArray();//probably mrv metafile conversion: skip
				String mol = ar.readString();
				m = MolImporter.importMol(mol, "mol");
			}

			m.setProperty("type", "mrv");
			pushHit(m);
		}

		private void parseChemdraw(DirectoryNode dir) throws IOException {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Found embedded document: ChemDraw (" + dir.getName() + ")");
			}
			DocumentEntry entry;
			try {
				entry = (DocumentEntry)dir.getEntry("CONTENTS");
			}
			catch (FileNotFoundException e) {
				logger.warning("ChemDraw embedded structure has no contents");
				return;
			}
			byte[] data = read(entry);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Read " + data.length + " bytes");
			}
			if (dumpAll) {
				debugDump(data, dir.getName() + ".cdx");
			}
			Molecule m = MolImporter.importMol(data, "cdx", null);
			m.setProperty("type", "cdx");
			pushHit(m);
		}


		private byte[] read(DocumentEntry entry) throws IOException {
			DocumentInputStream in = new DocumentInputStream(entry);
			return IO.readBytes(in);
		}
		private void debugDump(byte[] data, String name) throws IOException {
			if (name == null) name = "null";
			name = name.replace('/', '_');
			File f = new File("/tmp/" + name);
			OutputStream w = new FileOutputStream(f);
			w.write(data);
			w.close();
		}

		@Override
		public boolean shouldParseEmbedded(Metadata metadata) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Embedded document: " + metadata);
			}
			return true;
		}
	};
	public interface AsyncEventHandler {
		void endOfDocument();
		void abort(Throwable e);
	}
	public interface EventHandler {
		void foundHit(Molecule hit);
	}
	public static final String KNOWN_STRUCTURE = "known";
	public static final String IMG_CLASS = "IMG_CLASS";
	public static final String IMG_FIRST = "IMG_FIRST";
	public static final String IMG_LAST = "IMG_LAST";
}

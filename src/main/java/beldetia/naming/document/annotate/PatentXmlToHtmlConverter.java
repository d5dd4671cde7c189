/*
 * SAX handler that extends XmlToHtmlConverter for patent XML. It also emits images and chemical
 * structures attached to the patent. While inside a CHEM-US or chemistry element it remembers an
 * image tag and the first structure file it reads. When that element ends it writes both inside a
 * span carrying a fresh uid. Each structure written this way is tagged with its UID and input
 * format and appended to the caller-owned hits list. Images outside chemical elements are written
 * when their own element ends.
 */
package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.naming.util.ImageUtil;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PatentXmlToHtmlConverter extends XmlToHtmlConverter {

	File baseDir;
	DocumentAnnotatorOptions daOptions;
	private final List<Molecule> hits;

	PatentXmlToHtmlConverter(File baseDir, DocumentAnnotatorOptions daOptions, List<Molecule> hits) {
		this.baseDir = baseDir;
		this.daOptions = daOptions;
		this.hits = hits;
	}

	String currentImageTag;
	Molecule currentStructure;

	boolean insideChemical = false;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		// State is reset before the attachment lookups, so attachments on the chemical element
		// itself are still picked up.
		if (isChemical(localName)) {
			insideChemical = true;
			currentImageTag = null;
			currentStructure = null;
		}

		findAttachedImage(uri, localName, qName, atts);
		findAttachedStructure(uri, localName, qName, atts);

		super.startElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// The base class handles the end tag first; the attached container is written after that.
		super.endElement(uri, localName, qName);

		if (isChemical(localName)) {
			writeChemical();
			insideChemical = false;
			currentImageTag = null;
			currentStructure = null;
		}
		if (isImage(localName) && !insideChemical) {
			writeImage();
		}
	}

	int uid = 0;

	private boolean writeChemical() throws SAXException {
		if (currentStructure == null && currentImageTag == null) {
			return false;
		}
		// uid is per converter instance, giving att1, att2 and so on in document order.
		final String attUID = "att" + (++uid);
		write("<div class='d2s-attached-container'><span class='d2sCS attached' uid='" + attUID + "'");
		if (currentStructure != null) {
			write(HTMLAnnotate.getStructureAttribute(currentStructure, daOptions.structureFormat));
			currentStructure.properties().setObject("UID", attUID);
			currentStructure.properties().setObject("type", currentStructure.getInputFormat());
			hits.add(currentStructure);
		}
		write(">");
		writeImage();					
		write("</span></div>");
		return true;
	}

	private void writeImage() throws SAXException {
		if (currentImageTag != null) {
			// currentImageTag holds one %s slot, e.g. "<img src='a.png' style='width:20mm'%s />".
			// With a structure present this becomes "<img src='a.png' style='width:20mm' known='t'
			// />".
			String extraAttribute = currentStructure == null? "": " known='t'";
			String tag = String.format(currentImageTag, extraAttribute);
			write(tag);
		}
	}

	private void findAttachedStructure(String uri, String localName,
			String qName, Attributes atts) throws SAXException {
		// Only the first structure is kept until the next chemical start tag resets the state;
		// later image lookups replace the image tag instead.
		if (currentStructure != null) {
			return;
		}
		if (!isStructure(localName, atts)) {
			return;
		}
		String value = getValue(atts, "file");
		if (value == null) {
			return;
		}
		if (!isStructure(localName, atts)) {
			return;
		}
		File structureFile = new File(baseDir, value);
		if (!structureFile.exists()) {
			return;
		}
		try {
			MoleculeImporter imp = new MoleculeImporter(structureFile);
			try {
				Molecule m = imp.read();
				if (m == null) {
					return;
				}
				currentStructure = m;
			} finally {
				imp.close();
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, String.format(
					"Failure to convert linked %s to structure",
					structureFile.getAbsolutePath()), e);
		}
	}

	private boolean findAttachedImage(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		if (!isImage(localName)) {
			return false;
		}
		String img = getValue(atts, "file");
		if (img == null) {
			return false;
		}
		File imgFile = new File(baseDir, img);
		File pngFile = DocumentAnnotator.replaceExtension(imgFile, "png");
		// An existing png beside the image is reused. Otherwise the original is converted into
		// that png, and a failure leaves the previous image tag in place.
		if (!pngFile.exists()) {
			if (!imgFile.exists()) {
				return false;
			}
			try {
				ImageUtil.convertImage(imgFile, pngFile, "png");
			} catch (IOException e) {
				logger.log(Level.WARNING,
						"Failure while converting attached image " + imgFile
								+ " to png", e);
				return false;
			}
		}
		currentImageTag = String.format("<img src='%s'", pngFile.getName());
		String width = getValue(atts, "wi");
		getValue(atts, "he");
		if (width != null) {
			// The wi attribute is taken as a width in millimetres.
			currentImageTag += String.format(" style='width:%smm'", width);
		}
		currentImageTag += "%s />";
		return true;
	}

	/**
	 * Tries the all-lowercase, then the all-uppercase attribute name, so "file" matches file or
	 * FILE but not File.
	 */
	private String getValue(Attributes atts, String attribute) {
		String res = atts.getValue(attribute.toLowerCase(Locale.ROOT));
		if (res == null) {
			res = atts.getValue(attribute.toUpperCase(Locale.ROOT));
		}
		return res;
	}

	private boolean isChemical(String localName) {
		if ("CHEM-US".equals(localName)) {
			return true;
		}
		if ("chemistry".equals(localName)) {
			return true;
		}
		return false;
	}

	private boolean isStructure(String localName, Attributes atts) {
		if ("CHEMCDX".equals(localName)) {
			return true;
		}
		if ("attachment".equals(localName) && "cdx".equals(atts.getValue("attachment-type"))) {
			return true;
		}
		if ("attachment".equals(localName) && "mol".equals(atts.getValue("attachment-type"))) {
			return true;
		}
		return false;
	}

	private boolean isImage(String localName) {
		if ("EMI".equals(localName)) {
			return true;
		}
		if ("img".equals(localName)) {
			return true;
		}
		return false;
	}

	private static final Logger logger = LoggingUtil.getLogger(PatentXmlToHtmlConverter.class);
}

package beldetia.naming.document;

import beldetia.naming.document.osr.MockOSR;
import beldetia.naming.n2s.Options;

import java.io.File;
import java.util.HashSet;

public class DocumentToStructureOptions implements Cloneable {
    public enum OnOffDefault { On, Off, Default }

    /** Enable SMILES extraction using a regex.
     *  If set to false, it is not even possible to explicitly enable it for a
     *  field. */
    public boolean enableSmiles = true;
    /** Enable extraction of InChI strings.
     *  If set to false, it is not even possible to explicitly enable it for a
     *  field. */
    public boolean enableInChI = true;
    public OnOffDefault enableOSRA = OnOffDefault.Default;
    public OnOffDefault enableImago = OnOffDefault.Default;
    public OnOffDefault enableClide = OnOffDefault.Default;
    public MockOSR.DesiredResult enableMockOSR = null;
    /** Enable OSRA to be called without invoking an external process. */
    public boolean enableInternalOSRA = false;

    /** Enable OCR of images.
     *  This value can be changed in each invocation of the default resolver
     *  based on the availability of Tesseract. If set to false, it is not even
     *  possible to explicitly enable it for a field. */
    public boolean enableOCR = true;
    /** Ignore if document is text based or not.
     *  Useful when eg. Tesseract is run on every image in a webpage. */
    public boolean ocrOnly = false;
    /** If the PDF has images, build a graphical representation of the PDF
     *  and pass that to OSR.
     *  This is focusing on OSR, so the PDF text will not be passed to OSR */
    public boolean runOsrOnRenderedPDF = false;
    public boolean enableText = true;
    /** Enable OLE object recognition.
     *  If set to false, it is not even possible to explicitly enable it for a
     *  field. */
    public boolean enableOle = true;
    public boolean enableAcronyms = false;
    public boolean enableSubstrates = false;
    public boolean strictStructureFormats = false;
    /** Try to recognize vernacular (historical) names.
     *  These names are recognized in English only. */
    public boolean enableVernacular = false;
    /** Used in OSR when image is converted to SMILES. */
    public double confidence = 0.3;
    public boolean filterOSR = true;
    public int osrResolution = -1;
    /** Start page, inclusive. First page is 1. */
    public int startPage = Integer.MIN_VALUE;
    /** End page, inclusive. First page is 1. */
    public int endPage = Integer.MAX_VALUE;
    /** The type of the document detected by the caller and possibly passed to
     *  Tika. Set it to null to let Tika detect it. */
    public String contentType = null;

    /** Enable metadata resolution.
     *  If enabled the input will be probed for SMILES, IUPAC name or InChI. */
    public boolean metadata = false;
    /** Enable molfile resolution in metadata.
     *  If enabled the input will be probed for molfile. Works together with
     *  "metadata". */
    public boolean metadataMol = false;

    /** Timeout of the analysis in seconds. When positive the analysis will be
     *  aborted when not finished after that much time.
     *  0 means the value will be unset. */
    public int timeout = 0;
    /** Timeout of OSRA in seconds. When positive the OSRA call is aborted when
     *  not finished after that much time.
     *  0 means no timeout. */
    public int osraTimeout = 20;
    /** Timeout of Imago in seconds. When positive the Imago call is aborted
     *  when not finished after that much time.
     *  0 means no timeout. */
    public int imagoTimeout = 20;
    /** Timeout of OCSR process in seconds.
     *  When positive the OCSR is aborted when not finished after that much
     *  time.
     *  0 means no timeout. */
    public int clideTimeout = 20;

    /** Sets if character position information should be calculated.
     *  This information can be used to locate images, but may slow down the
     *  process quite a lot. */
    public boolean pdfboxCharPos = false;
    /** Save byte range, so OCSR results can be annotated directly on the
     *  document after the process is finished. */
    public boolean saveBytePosition = false;

    // Names to structures options
    public Options n2sOptions = new Options(null, true, true, 5, false, true);
    {
        n2sOptions.convertElements = Options.OnOffDefault.Default;
        n2sOptions.casNames = false;
        n2sOptions.casNumbers = false;
        n2sOptions.convertExplicitIons = false;
    }

    private String insideTag = null;
    
    public boolean keepImages = false;
    public int contextRadius = 40;
    public boolean contextIndex = false;
    public boolean discover = false;
    public HashSet<String> ignoreList = null;
    public boolean ignoreAdjacent = false;
    public boolean mergeAdjacent = false;
    public boolean pdf2htmlEx = false;
    public boolean documentAnnotator = false;
    /**
     * In case of ocr command line arguments to append to default ones
     */
    public String[] clideCommandLineArguments = null;
    /**
     * True if line-feed that starts a new line cannot break a sentence.
     */
    public boolean noParaBreak = true;
    public boolean resolvePatentNumbers = false;
    /**
     * Used for cache-ing as well.
     * Absolute path. Must exist.
     */
    public File directory = null;

    /** Set enabling CAS numbers.
     *  This is disabled by default. You need to enable CAS in both `n2s` and
     *  the resolver to be able to parse them. */
    public DocumentToStructureOptions enableCAS(boolean enable) {
        n2sOptions.casNumbers = enable;
        return this;
    }

    /**
     * HTML only feature. Specifies an HTML tag, only content inside, including
     * the tag itself will be processed.
     * 
     * @param tag The tag to be used. For example "body".
     */
    public void insideTag(String tag) {
        insideTag = tag;
    }

    /**
     * Gives back the input {@link #insideTag}.
     * 
     * @return The tag, if set. Null otherwise.
     */
    public String getInsideTag(){
	    return insideTag;
    }

    /**
     * Start page, inclusive. Applied to PS, EPS, PDF documents only.
     * @param page First page is 1, use 0 to unset option.
     */
    public void setStartPage(int page) {
        startPage = page;
    }

    /**
     * End page, inclusive. Applied to PS, EPS, PDF documents only.
     * @param page First page is 1.
     */
    public void setEndPage(int page) {
        endPage = page;
    }

    public DocumentToStructureOptions clone() {
        try {
            DocumentToStructureOptions res = (DocumentToStructureOptions) super.clone();
            res.n2sOptions = n2sOptions.clone();
            return res;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}

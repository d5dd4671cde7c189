package beldetia.naming.document.annotate;

import beldetia.formats.MolExporter;
import beldetia.license.Base64;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

/** Generates HTML for the web version of the document annotator.
 * 
 */
class HTMLAnnotate extends GenericHTMLAnnotate {

    private DocumentAnnotatorOptions daOptions;
    private boolean addPopups;
    private File resourceDirectory;
    /** If non null, this iterator will be returned before using the superclass reader */
    Iterator<Molecule> preexistingHits;


    /** Constructs a HTMLAnnotate object.
     * 
     * @param in         containing the HTML or XHTML file to read.
     * @param out        for a HTML file which will have embedded names/images.
     * @param daOptions  won't be null
     * @param d2sOptions a subset of the <tt>daOptions</tt> which is needed by the converter (eg. execution time settings).
     * @param encoding   which will be used when reading the input stream.
     * @param addPopups  true if popups for the images of named structure should be added; if false, then only title attributes will be present for named structures.
     * @param resourceDirectory if non null, then the image/structures will be written
     * to this directory as a separate file; if null, then the data will be embedded as a Base64 encoded string inside the out file.  
     * @param molconvert a command-line beldetia molconvert file. if non null, 
     * then molconvert will be used for converting the HTML file instead of d2s
     * @param originalFormat eg "docx"
     */
    HTMLAnnotate(Reader in, Writer out, DocumentAnnotatorOptions daOptions, DocumentToStructureOptions d2sOptions,
            Charset encoding, boolean addPopups, File resourceDirectory, File molconvert, String originalFormat) throws IOException {
        // The caller's d2sOptions object itself is changed (documentAnnotator is set to true)
        // before the superclass sees it. A static helper is needed because nothing can run before
        // the super call.
        super(in, out, addDefaultOptions(d2sOptions), encoding, molconvert);
        this.daOptions = daOptions;
        this.resourceDirectory = resourceDirectory;
        this.addPopups = addPopups;
        setHeadFooter(buildHeadFooter(originalFormat));
    }
    
    @Override
    public Molecule read() throws IOException {
        // Hits supplied up front are all returned first. Only once that iterator is exhausted does
        // reading fall through to the superclass reader.
        if (preexistingHits != null && preexistingHits.hasNext())
            return preexistingHits.next();
        
        return super.read();
    }
    
    private static DocumentToStructureOptions addDefaultOptions(DocumentToStructureOptions d2sOptions) {
        d2sOptions.documentAnnotator=true;
        return d2sOptions;
    }

    /**
     * Builds the export format for popup images, eg "png:w250,nosource,aprop,#FFFFFF", or
     * "svg:w250,nosource,aprop,#FFFFFF,headless" when the SVG is embedded as Base64 rather than
     * written to the resource directory.
     */
    protected String getImageFormat(Molecule hit) {
        String option = "";
        String baseFormat;
        switch (daOptions.popupImageFormat) {
            case PNG:
                baseFormat = "png";
                break;
            case SVG:
                baseFormat = "svg";
                if (embedResources())
                    option = ",headless";
                break;
            default:
                throw new RuntimeException("Unexpected image format: "+daOptions.popupImageFormat);
        }

        return baseFormat+":w"+getImageSize()+",nosource,aprop,#FFFFFF"+option;
    }

    /**
     * The same value is passed to the popup script as imageSize, where it sets the popup width and
     * its estimated height.
     */
    protected int getImageSize() {
        return 250;
    }
    
    private static final String[] defaultContainerTags = new String[] {"div"};
    private static final String[] pdf2htmlExContainerTags = new String[] {"div", "span", "p"};

    /**
     * pdf2htmlEx output also places text in span and p elements, so those count as containers too.
     */
    @Override
    protected String[] getContainerTags() {
        if (d2sOptions.pdf2htmlEx)
            return pdf2htmlExContainerTags;
        else
            return defaultContainerTags;
    }
    
    @Override
    public String getAnnotationAttributes(Molecule hit, String sourceText) {
        StringBuilder res  = new StringBuilder();

        // Later parts each begin with a space, so the result is a single attribute list starting
        // with the class.
        res.append("class='d2sCS'");
        
        res.append(getStructureAttribute(hit, daOptions.nameStructureFormat));
        addUID(hit, res);
        if (addPopups)
            addPopup(hit, res);     
        return res.toString();
    }
    
    /**
     * The UID is the "character" property, with "_X×Y" appended when both coordinates exist, eg
     * "1234_10×20". It is also stored back on the hit as "UID". When X or Y is missing, the
     * "character" property must be set.
     */
    private void addUID(Molecule hit, StringBuilder tag) {
        Object position = hit.properties().getObject("character"); // also for OSR names
        Integer x = getInt(hit, "X");
        Integer y = getInt(hit, "Y");
        if (x != null && y != null)
            position = position + "_"+x+"\u00d7"+y; // unicode multiplication sign
        tag.append(" uid='").append(position).append('\'');
        hit.properties().setObject("UID", position.toString());
    }

    @Override
    protected String getTag(Molecule hit, String sourceText) {
        // OSR hits come from images and are drawn as overlays on the image; all other hits are
        // tagged by the superclass.
        String type = (String) hit.properties().getObject("type"); // also for OSR names ("type" has the same value)
        if ("OSR".equals(type))
            return processOSRHit(hit, sourceText);
        else
            return super.getTag(hit, sourceText);
    }

    /**
     * Hits on one image arrive in a run marked by IMG_FIRST and IMG_LAST, with sourceText being
     * the img tag. The first hit opens a wrapper. Every hit adds one absolutely positioned span.
     * Only the last hit writes the image itself, so middle hits emit just their overlay.
     */
    private String processOSRHit(Molecule hit, String imgTag) {
        if (hit.properties().getObject("IMAGE.WIDTH") == null) { // no coordinates => no highlighting => no need to put it on top of the <img> tag
            return imgTag;
        }                

        // Unboxing: once IMAGE.WIDTH is present, X, Y, WIDTH, HEIGHT and IMAGE.HEIGHT must all be
        // present, or this throws a NullPointerException.
        int x = getInt(hit, "X");
        int y = getInt(hit, "Y");
        int width = getInt(hit, "WIDTH");
        int height = getInt(hit, "HEIGHT");
        int imageWidth = getInt(hit, "IMAGE.WIDTH");  
        int imageHeight = getInt(hit, "IMAGE.HEIGHT");
        // Percentages let the overlays scale with the rendered image, eg x=50 in an image 200 wide
        // gives "25.00".
        String xs = percent(x, imageWidth);
        String ys = percent(y, imageHeight);
        String widthS = percent(width, imageWidth);
        String heightS = percent(height, imageHeight);

        StringBuilder res = new StringBuilder();
        
        String imgClass = (String) hit.properties().getObject("IMG_CLASS"); // null for DOCX
        boolean first = hit.properties().getObject("IMG_FIRST") != null;
        boolean last  = hit.properties().getObject("IMG_LAST") != null;
        if (first) { // first structure
            // With pdf2htmlEx the wrapper reuses the image's own class, so it takes the image's
            // placement.
            if (imgClass != null && d2sOptions.pdf2htmlEx) {
                res.append("<span class='").append(imgClass).append("'>");  // reuse img class
            } else  // DOCX or PDF (non-pdf2htmlEx)
                res.append("<span style='display:inline-block;position:relative'>"); // container for the overlays
        }
        String structureAttribute = getStructureAttribute(hit, daOptions.structureFormat);
        // An empty structure attribute (no format, or a failed conversion) marks the overlay with
        // d2sUnknownStructure.
        res.append(String.format("<span class='d2sCS d2sOSR%s'",structureAttribute.isEmpty() ? " d2sUnknownStructure" : ""));
        addUID(hit, res);
        res.append(structureAttribute);
        // Locale.ROOT keeps '.' as the decimal separator that CSS requires; "%%" yields a literal
        // percent sign.
        res.append(String.format(Locale.ROOT, " style='left:%s%%; top:%s%%; width:%s%%; height:%s%%; position:absolute'",xs,ys,widthS,heightS));
        res.append("></span>");
        if (last) {
            if (imgClass != null) // PDF to HTML case
                res.append("</span>");                        

            // The image comes after the overlay spans, and the overlays are absolutely positioned,
            // so they sit on top of it.
            res.append(imgTag); // append the image after the spans that are on top of it

            if (imgClass == null)
                res.append("</span>");  // end the container span
        }
            

        return res.toString();
    }

    static String getStructureAttribute(Molecule hit, String format) {
        // This is an identity comparison: only the NoStructureFormat constant itself suppresses
        // the attribute, not an equal string.
        if (format==DocumentAnnotatorOptions.NoStructureFormat) {
            return "";
        }
        try {
            // The result has the form " smiles='...'", named after the format family. On an export
            // failure the error is logged and no attribute is added.
            String smiles = MolExporter.exportToFormat(hit, format);
            String attr = getFormatFamily(format);
            return " "+attr+"='"+quote(smiles, true, true)+"'";
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not convert hit to format "+format, e);
            return "";
        }
    }

    /** Returns the base format without options, with "cxsmiles" mapped to "smiles".
     */
    private static String getFormatFamily(String formatAndOptions) {
        // eg "cxsmiles:u" gives "cxsmiles", which is reported as "smiles".
        String format = getFormat(formatAndOptions);
        if (format.equals("cxsmiles"))
            return "smiles";
        return format;
    }

    private static String getFormat(String formatAndOptions) {
        int colon = formatAndOptions.indexOf(':');
        if (colon==-1)
            return formatAndOptions;
        return formatAndOptions.substring(0, colon);
    }

    /** Returns a zero prefixed percent value with 2 decimal digits of the 
     * <tt>value</tt>, relative to <tt>max</tt>. 
     * 
     */
    private String percent(int value, int max) {
        // eg 37 of 150 gives 24.666…, formatted "24.67". A max of 0 gives float Infinity or NaN,
        // not an exception.
        float percent = value*100f / max;
        return String.format(Locale.ROOT, "%.2f", percent);
    }

    private Integer getInt(Molecule hit, String property) {
        // Numbers are truncated by intValue and strings are parsed. Any other type throws
        // ClassCastException, and a non-numeric string throws NumberFormatException.
        Object value = hit.properties().getObject(property);
        if (value == null)
            return null;
        if (value instanceof Number)
            return ((Number) value).intValue();
        return Integer.parseInt((String) value);
    }

    private boolean embedResources() {
        return resourceDirectory == null;
    }

    private void addPopup(Molecule hit, StringBuilder res) {
        // The handler is wrapped in double quotes so the single-quoted JS string arguments fit
        // inside it. The arguments are the name, the image (Base64 data or a resource filename)
        // and the image size.
        res.append(" onmouseout='d2sHideStructure()' onmouseover=\"d2sShowStructure(event, '"+name2HTML(quote(hit.getName(), false, true))+"', '");
        String imageFormat = getImageFormat(hit);
        try {
            if (embedResources()) {
                String encodedImage = getInlineImageString(hit, imageFormat);
                res.append(encodedImage);
            } else {
                byte[] imageData = getBinaryImage(hit, imageFormat);
                String extension = getFileExtension(imageFormat);
                String filename = writeResource(extension, imageData);
                res.append(filename);
            }
        } catch (IOException e) {
            String mrv;
            try {
                mrv = MolExporter.exportToFormat(hit, "mrv");
            } catch (IOException e1) {
                mrv = "<failure to convert to mrv too>";
            }
            String message = String.format("Failure to convert the following structure to image (format %s):\n%s", imageFormat, mrv);
            logger.log(Level.WARNING, message, e);
        }
        res.append("',"+getImageSize()+")\"");
    }

    private byte[] getBinaryImage(Molecule hit, String imageFormat) throws IOException {
        byte[] imageData;
        // SVG export is text and is stored as UTF-8 bytes; PNG export is already binary.
        if (daOptions.popupImageFormat == DocumentAnnotatorOptions.ImageFormat.SVG) {
            String image = MolExporter.exportToFormat(hit, imageFormat);
            imageData = image.getBytes(IO.UTF8);
        } else {
            imageData = MolExporter.exportToBinFormat(hit, imageFormat);
        }
        return imageData;
    }

    private String getInlineImageString(Molecule hit, String imageFormat) throws IOException {
        switch (daOptions.popupImageFormat) {
            case PNG: {
                    byte[] imageData = MolExporter.exportToBinFormat(hit, imageFormat);
                    String base64 = Base64.encodeToString(imageData);
                    return base64;
                }
            case SVG: {
                    String image = MolExporter.exportToFormat(hit, imageFormat);
                    byte[] imageData = image.getBytes(IO.UTF8);
                    String base64 = Base64.encodeToString(imageData);
                    return base64;
                }
            default:
                throw new RuntimeException("Unexpected image format: "+daOptions.popupImageFormat);
        }
    }

    /** Handles a leading "gzip:" and trailing options after a colon.
     * 
     * @param imageFormat eg "svg:w220" or "gzip:smiarom" or "smiles"; never null
     * @return eg ".svg" or ".smiaromz" or ".smiles"
     */
    static String getFileExtension(String imageFormat) {
        // eg "gzip:svg:w220" gives ".svgz", and "png:w250,nosource" gives ".png".
        if (imageFormat.startsWith("gzip:"))
            return getFileExtension(imageFormat.substring(5))+"z";
        int colon = imageFormat.indexOf(':');
        if (colon != -1) {
            return getFileExtension(imageFormat.substring(0, colon));
        } else {
            return "."+imageFormat;
        }
    }

    /** Writes a resource (currently an image or a structure) on disk, in the 
     * <tt>resourceDirectory</tt>. The filename is derived from a CRC32 checksum of the data.
     * 
     * @param fileExtension eg ".svg" or ".mol" (including the leading dot)
     * @return the filename of the resource, without leading directories (but including the fileExtension)
     */
    private String writeResource(String fileExtension, byte[] data) throws IOException {
        // The filename is the CRC32 in base 36, at most 7 characters. Identical images across hits
        // therefore share one file that is written only once.
        String hash = computeHash(data);
        String filename = hash+fileExtension;
        File file = new File(resourceDirectory, filename);
        if (!file.exists()) { // same checksum is assumed to mean same content
            IO.writeBytes(data, file);
        }
        return filename;
    }

    private String computeHash(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        long hash = crc32.getValue();
        return Long.toString(hash,36);
    }

    private String name2HTML(String name) {
        // prevent breaking names on dash
        name = name.replace("-", "&#x2010;&#x200b;");
        return name;
    }

    private String buildHeadFooter(String originalFormat) {
        StringBuilder res = new StringBuilder();
        // The original format, eg "docx", is recorded as a meta tag.
        if (originalFormat != null) {
            res.append(String.format("<meta name='original-format' content='%s' />\n", originalFormat));
        }
        res.append("<style type='text/css'>");
        res.append("span.d2s{position:relative;}");
        res.append("span.d2sCS{border-bottom: 1px dashed; z-index: 1; /*fallback*/ background-color: #c8c8c8; /*real*/ background-color: rgba(200, 200, 200, 0.5);}");
        res.append("div#page-container span.d2sCS{height:100%}"); // for pdf2htmlEX output
        res.append("span.d2sCS.d2sOSR{border-bottom: 0px;}");
        // popup box showing the structure of a name
        res.append("div.d2sSP{display:none;z-index:10000000;position:absolute;top:30px;left:30px;padding: 6px;background:#eae9d4;-webkit-box-shadow: 0 0 20px rgba(0,0,0, .75));\n" +
"-moz-box-shadow: 0 0 20px rgba(0,0,0, .75);\n" +
"box-shadow: 0 0 20px rgba(0,0,0, .75);\n" +
"-webkit-border-radius: 8px;\n" +
"-moz-border-radius: 8px;\n" +
"border-radius:8px;\n" +
"font-size:.9em;\n" +
"text-align: center;\n" +
"color: #495a62;}");
        res.append("span.d2sSP img {background-color:#eae9d4;-webkit-box-shadow: 0 0 6px rgba(132, 132, 132, .75);\n" +
"-moz-box-shadow: 0 0 6px rgba(132, 132, 132, .75);\n" +
"box-shadow: 0 0 6px rgba(132, 132, 132, .75);\n" +
"-webkit-border-radius: 4px;\n" +
"-moz-border-radius: 4px;\n" +
"border-radius: 4px; padding: 2px; background: #ccc;}");
        res.append("</style>");
        // The script is added only with popups, because only then do the tags call
        // d2sShowStructure and d2sHideStructure.
        if (addPopups)
            addScript(res);

        return res.toString();
    }

    private void addScript(StringBuilder res) {
        // window.event covers browsers that do not pass the event as an argument. The popup flips
        // to the left of the cursor when it would come within 15px of the right edge. It is placed
        // above the cursor near the bottom edge, and 15px below it otherwise.
        String script = "<script>//<![CDATA[\n" +
"function d2sShowStructure(event, name, image, imageSize) {" +
"var x,y,xInPage,yInPage;" +
"var popupElement = window.d2sPopupElement;" +
"if (popupElement) {" + "while (popupElement.lastChild){" + "popupElement.removeChild(popupElement.lastChild);" + "}" + "} else {" +
" window.d2sPopupElement = document.createElement('div'); popupElement = window.d2sPopupElement; popupElement.className = 'd2sSP'; popupElement.id = 'd2sSPID'; document.body.appendChild(popupElement);" +
"}" +
"if (window.event) {\n"+
"x = window.event.clientX;" +
"var doc=document.documentElement;" +
"var body=document.body;" +
"xInPage= x + (doc && doc.scrollLeft || body && body.scrollLeft || 0);\n"+
"y = window.event.clientY;" + 
"yInPage= y + (doc && doc.scrollTop  || body && body.scrollTop  || 0);\n"+
"}\n" + 
"else {\n"+
"x = event.clientX;" + "xInPage = x + window.scrollX;\n"+
"y = event.clientY;" + "yInPage = y + window.scrollY;\n"+
"}\n" +
// show Popup box
"var popupWidth = imageSize+10;" +
"var estimatedPopupHeight = imageSize+50;" +
"var windowWidth = window.innerWidth||document.documentElement.clientWidth||document.getElementsByTagName('body')[0].clientWidth;" +
"var windowHeight = window.innerHeight||document.documentElement.clientHeight||document.getElementsByTagName('body')[0].clientHeight;" +
"if (x + popupWidth + 15 > windowWidth) { xInPage-=popupWidth }" +
"if (y + estimatedPopupHeight + 15 > windowHeight) { yInPage -= estimatedPopupHeight }else{ yInPage+=15 }" +
"popupElement.style.left = xInPage + 'px';\n"+
"popupElement.style.top = yInPage + 'px\';" +
"popupElement.style.width = popupWidth+'px';\n"+
"var imgElt = document.createElement('img');";
// The data URI MIME type must match the encoding chosen in getInlineImageString. Without
// embedding, image is a filename relative to the page.
if (embedResources()) {
        switch (daOptions.popupImageFormat) {
            case PNG:
                script += "imgElt.src = 'data:image/png;base64,' + image;";
                break;
            case SVG:
                script += "imgElt.src = 'data:image/svg+xml;base64,' + image;";
                break;
            default:
                throw new RuntimeException("Unexpected image format: "+daOptions.popupImageFormat);
        }
    } else
        script += "imgElt.src = image;";
// The name is added as a text node, so it is never parsed as HTML.
script += "popupElement.appendChild(imgElt);" +

"var nameDiv = document.createElement('div');"+
"nameDiv.className = 'n2s';"+
"nameDiv.appendChild(document.createTextNode(name));"+ // eg. name = "aspirin"
"popupElement.appendChild(nameDiv);\n"+
"popupElement.style.display = 'block';" +
"}\n"+
"function d2sHideStructure() {" +
"var popupElement = window.d2sPopupElement;" +
"popupElement.style.display = 'none';" +
"}" +
"//]]>\n" +
"</script>";
        res.append(script);
    }



    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException {
        args = new String[]{"/home/user/workspace/naming/tmp/reports/html/report.html"};
        Reader source;
        if (args.length==0) {
            String s = "<!DOCTYPE html><html><body>this is benzene!<p/><p>aspirin</p><p>aspirin</p><p>aspirin</p><p>aspirin</p>"
                    + "<p>fldsk \u00e9l dsl\u00e9f ks\u00e9ldf kfds\u00e9l ks\u00e9ld k"
                    + "f\u00e9 aspirin</p><p>aspirin</p><p>aspirin</p></body></html>";
            source = new StringReader(s);
        } else
            source = new BufferedReader(new FileReader(new File(args[0])));
        
        File tmp = File.createTempFile("beldetia", ".html");
        Writer w = new FileWriter(tmp);
        // A null resourceDirectory embeds the popup images in the output file.
        HTMLAnnotate annotate = new HTMLAnnotate(source, w, DocumentAnnotatorOptions.defaultOptions, new DocumentToStructureOptions(), IO.UTF8, true, null, null, null);
        annotate.annotate();
        w.close();
        Desktop.getDesktop().browse(tmp.toURI());
    }


    private static Logger logger = LoggingUtil.getLogger(HTMLAnnotate.class);
}

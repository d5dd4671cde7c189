/*
 * Runs Tesseract OCR as an external process and returns the recognised text. Availability requires
 * installed directories for both the executable and its language data. process dispatches on the
 * file extension: PNG and TIFF files go straight to processImage, and PDFs have each embedded page
 * image recognised in turn. A BufferedImage is first written to a temporary file. processImage
 * builds the command line, points TESSDATA_PREFIX at the data directory, waits for the process and
 * reads the text back from a temporary output file.
 */
package beldetia.naming.document;

import beldetia.common.util.BasicEnvironment;
import beldetia.util.InstalledComponent;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

/** Optical character recognition, using the Tesseract command line tool.
 * The executable and its data are taken from installed components.
 */
public class TesseractProcessOCR implements OCR {
	private static final String version = "3.01";

    private static final InstalledComponent installedExec = InstalledComponent.get("tesseract", version, true);
    private static final InstalledComponent installedData = InstalledComponent.get("tesseract-data", version, false);

    public TesseractProcessOCR(){}

    @Override
    public boolean isAvailable(){
	    try {
            // Both components must resolve; an IOException while resolving either one disables OCR
            // instead of propagating.
            return installedExec.getInstalledDir() != null && installedData.getInstalledDir() != null; 
		} catch (IOException e) {
            logger.log(Level.WARNING, "Tesseract could not be installed, OCR is disabled", e);
		    return false;
		} 		
    }
    
    /**
     * process image and returns result as a hOCR.
     * hOCR is an open standard of encoding formatted text and layout information obtained from OCR as HTML.
     */
    public String processHOCR(File document) throws IOException, InterruptedException {
        return processImage(document, "eng", "hocr");
    }
    
    @Override
    public String process(File document) throws IOException, InterruptedException {
        String name = document.getName().toLowerCase();
        // The name is lower-cased first, so .PNG also matches; any other extension yields null.
        if(name.endsWith(".png")|| name.endsWith(".tiff")){
            return processImage(document, "eng");
        }else if(name.endsWith(".pdf")){
            return processPDF(document);
        }else
            return null;
    }
    
    private String processPDF(File documentFile) throws IOException, InterruptedException{
        StringBuilder completeText = new StringBuilder();
        
        PDDocument doc = PDDocument.load(documentFile);
        try {
        // Images are taken from each page's resources, and their texts are appended in page order
        // without separators. The document is closed in finally even when OCR fails.
        List<PDPage> pages = doc.getDocumentCatalog().getAllPages();
        for(PDPage p: pages){
            Map<String, PDXObjectImage> images =  p.findResources().getImages();
            for (Iterator<PDXObjectImage> iter = images.values().iterator(); iter.hasNext();){
                PDXObjectImage image = iter.next();
                String ocredText = this.process(image.getRGBImage());
                completeText.append(ocredText);
            }
        }

        return completeText.toString();
        } finally {
            doc.close();
        }
    }

    private final String LANG_OPTION = "-l";
    private final String PSM_OPTION = "--psm";

    private final String EOL = "\n";

    private File tessExecutable;

    static final String OUTPUT_FILE_NAME = "TessOutput";

    private File getExecutable() throws IOException {
        // Resolved once and cached. When the platform-specific file does not exist, a plain
        // "tesseract" file is used, and the execute permission is set if it is missing.
        if (tessExecutable == null) {
            File lib = installedExec.getInstalledDir();
            tessExecutable = new File(lib, getExecutableName());
            if (!tessExecutable.exists())
                tessExecutable = new File(lib, "tesseract");

            logger.log(Level.FINE, "Tesseract executable: " + tessExecutable);
            if (!tessExecutable.canExecute())
                tessExecutable.setExecutable(true);
        }
        return tessExecutable;
    }
    
    private static String getExecutableName() {
        // On a 64-bit JVM on Linux the property reads "64", giving "tesseract.linux-x64".
        String bits = System.getProperty("sun.arch.data.model");
        if (BasicEnvironment.isLinux())
            return "tesseract.linux-x" + bits;

        if (BasicEnvironment.isWindows()) {
            return "tesseract.win.exe";
        }
        return "tesseract";
    }

    /**
     * Passed as the value of --psm on every run.
     */
    private String psm = "6";

    private File getTessDir(){
        File res;
        try { 
            // Returns null both when resolving throws and when no directory is installed, logging
            // a warning in each case.
            res = installedData.getInstalledDir();
        } catch (IOException e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "OCR engine data not found", e);
            return null;
        }
        if(res == null) {
            logger.log(Level.WARNING, "OCR engine data not found");
            return null;
        }
        return res;
    }

    private String processImage(File imageFile, String lang) throws IOException, InterruptedException {
        return processImage(imageFile, lang, null);
    }
    
    /**
     * Runs the tesseract process The result text is saved in a file.
     * If the extension argument is "hocr" then the created file is a .hocr file containing a hOCR code.
     */
    private String processImage(File imageFile, String lang, String fileExtension) throws IOException, InterruptedException {
        String extension = "hocr".equals(fileExtension)
            ? ".hocr"
            : ".txt";

        File tempTessOutputFile = File.createTempFile(OUTPUT_FILE_NAME, extension);
        // Tesseract adds its own extension to the output base, so the suffix is stripped.
        // "/tmp/TessOutput123.txt" becomes "/tmp/TessOutput123", and the tool writes into the temp
        // file just created.
        String outputFileName = tempTessOutputFile.getPath().substring(0, tempTessOutputFile.getPath().length() - extension.length());
        
    	CommandLine cmd = new CommandLine(getExecutable().getPath());
        cmd.addArgument(imageFile.getPath());
        cmd.addArgument(outputFileName);
        cmd.addArgument(LANG_OPTION);
        cmd.addArgument(lang);
        cmd.addArgument(PSM_OPTION);
        cmd.addArgument(psm);
        // Appending "hocr" makes the tool write hOCR into the .hocr file instead of plain text.
        if(fileExtension != null){
            cmd.addArgument(fileExtension);
        }
        
        ProcessManager p = new ProcessManager(cmd);
        p.addEnvironment("TESSDATA_PREFIX", getTessDir().getPath() + File.separatorChar);
        long time = System.currentTimeMillis();
        String str;
        BufferedReader in;
        StringBuilder result = new StringBuilder();
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, cmd.toString());

	    int w = p.waitFor(0);

        if (logger.isLoggable(Level.FINER)) {
            time = System.currentTimeMillis() - time;            
            logger.log(Level.FINER, "Exit value = " + w + " after " + time + " ms");
        }

        // On exit code 0 the output is read as UTF-8 line by line, so each line, the last
        // included, ends with a single "\n". The temp output file is deleted on both paths.
        if (w == 0) {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(tempTessOutputFile), "UTF-8"));
            while ((str = in.readLine()) != null) {
                result.append(str).append(EOL);
            }
            in.close();
            tempTessOutputFile.delete();
            return result.toString();
            
        } else {
            tempTessOutputFile.delete();
            String msg = p.getStderr();
            // An empty stderr is replaced by a generic message so that the IOException carries
            // text.
            if (msg.trim().length() == 0){
                msg = "Errors occurred.";
            }
            throw new IOException(msg);
        }
    }
    
    /**
     * Saves the image to a file. Creates a temp file, processes it with Tesseract OCR. 
     * After successful processing, deletes the temp image file
     */
    @Override
    public String process(BufferedImage image) throws IOException, InterruptedException {
        // The temp image is deleted once OCR has returned its text.
        File imageFile = D2SPDF2XHTML.writeTemp(image);
        String res = processImage(imageFile, "eng");
        imageFile.delete();
        return res;
    }
    
    static final Logger logger = LoggingUtil.getLogger(TesseractProcessOCR.class);
}

package beldetia.naming.document.annotate;

import beldetia.naming.document.D2SOptionParser;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.exec.ExecuteException;

/**
 * Command line of the document annotator: annotates a document with the
 * structures of the chemical names found in it.
 */
public class CommandLineApp {

    static final String USAGE =
        "Usage: Annotate [options] DOCUMENT [OUTPUT]\n"
        + "Annotates the chemical names of an HTML, XML, PDF, text or Office document.\n"
        + "OUTPUT is the annotated HTML file, or a directory to write DOCUMENT.EXT.html into, with the images\n"
        + "(default: the directory of DOCUMENT).\n"
        + "Options:\n"
        + "  -d2s OPTIONS       document to structure options\n"
        + "  -first N           first page to annotate\n"
        + "  -last N            last page to annotate\n"
        + "  -ocr on|off|auto   optical character recognition (default: auto)\n"
        + "  -format FORMAT     format of the structures (default: cxsmiles:+c)\n"
        + "  -nameformat FORMAT format of the structure names (default: name:source)\n"
        + "  -image png|svg     image format of the popups (default: png)\n"
        + "  -nopopups          no popups\n"
        + "  -molconvert FILE   the molconvert program to run\n"
        + "  -gui               show the progress in a window";

    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    /** The annotator of the document of the last run */
    DocumentAnnotator annotator;

    /**
     * @return the exit code: 0 on success, 1 on a usage error, 2 if the document cannot be annotated
     */
    public int run(String[] args) throws ExecuteException, IOException, InterruptedException {
        DocumentAnnotatorOptions.Builder builder = new DocumentAnnotatorOptions.Builder();
        String d2sOptions = null;
        boolean popups = true;
        boolean gui = false;
        File molconvert = null;
        File input = null;
        File output = null;
        try {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equals("-d2s")) {
                    d2sOptions = args[++i];
                } else if (arg.equals("-first")) {
                    builder.firstPage(Integer.valueOf(args[++i]));
                } else if (arg.equals("-last")) {
                    builder.lastPage(Integer.valueOf(args[++i]));
                } else if (arg.equals("-ocr")) {
                    String value = args[++i];
                    if (!value.equals("on") && !value.equals("off") && !value.equals("auto")) {
                        throw new IllegalArgumentException("-ocr takes on, off or auto, not " + value);
                    }
                    builder.useOpticalCharacterRecognition(value.equals("auto") ? null : Boolean.valueOf(value.equals("on")));
                } else if (arg.equals("-format")) {
                    builder.structureFormat(args[++i]);
                } else if (arg.equals("-nameformat")) {
                    builder.nameStructureFormat(args[++i]);
                } else if (arg.equals("-image")) {
                    builder.popupImageFormat(DocumentAnnotatorOptions.ImageFormat.valueOf(args[++i].toUpperCase()));
                } else if (arg.equals("-nopopups")) {
                    popups = false;
                } else if (arg.equals("-molconvert")) {
                    molconvert = new File(args[++i]);
                } else if (arg.equals("-gui")) {
                    gui = true;
                } else if (arg.startsWith("-")) {
                    throw new IllegalArgumentException("Unknown option: " + arg);
                } else if (input == null) {
                    input = new File(arg).getAbsoluteFile();
                } else if (output == null) {
                    output = new File(arg).getAbsoluteFile();
                } else {
                    throw new IllegalArgumentException("Too many arguments: " + arg);
                }
            }
            if (input == null) {
                throw new IllegalArgumentException("No document given");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return usage("Missing value of the last option");
        } catch (IllegalArgumentException e) {
            return usage(e.getMessage());
        }
        if (!input.isFile()) {
            err.println("No such document: " + input);
            return 1;
        }

        if (gui && GraphicsEnvironment.isHeadless()) {
            err.println("No display for the progress window: the progress is shown here");
            gui = false;
        }
        final SwingProgressBar window = gui ? new SwingProgressBar("Annotating " + input.getName()) : null;
        builder.setListener(new DocumentAnnotator.Listener() {
            @Override
            public void progress(DocumentAnnotator.ProgressInfo info) {
                if (window != null) {
                    window.showProgress(info.progress * 100, info.message);
                } else {
                    out.printf("%3.0f%% %s%n", info.progress * 100, info.message);
                }
            }
        });

        annotator = new DocumentAnnotator(input);
        annotator.setOptions(builder.build());
        if (d2sOptions != null) {
            try {
                annotator.setD2SOptions(D2SOptionParser.parseOptions(d2sOptions));
            } catch (D2SOptionParser.UnknownOptionException | RuntimeException e) {
                return usage(e.getMessage());
            }
        }
        annotator.usePopups(popups);
        if (molconvert != null) {
            annotator.setMolconvert(molconvert);
        }
        File destination;
        if (output == null || output.isDirectory()) {
            // DOCUMENT.EXT.html, so that an HTML document is not overwritten
            destination = annotator.setAnnotatedOutputDirectory(output == null ? input.getParentFile() : output, true);
        } else {
            destination = annotator.setAnnotatedOutput(output) ? output : null;
        }
        if (destination == null) {
            err.println("This type of document cannot be annotated: " + input);
            return 2;
        }

        if (window != null) {
            window.start();
        }
        try {
            annotator.process();
        } finally {
            if (window != null) {
                window.stop();
            }
        }
        out.println("Annotated document: " + destination);
        return 0;
    }

    private int usage(String message) {
        err.println(message);
        err.println(USAGE);
        return 1;
    }
}

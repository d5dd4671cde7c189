/*
 * Converts PDF files to HTML with the external pdf2htmlEX tool and reports page progress parsed
 * from its stderr. isSupported is computed once, when the class is loaded, by running the
 * executable with -v. On Windows that check also locates the tool's data directory and stores it
 * in the static dataDir, which convert later passes to the tool. convert builds the command line,
 * monitors the process and throws AnnotationException on a non-zero or null exit code.
 */
package beldetia.naming.document.annotate;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.util.Platform;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteException;

class Pdf2Html {
	
	private static final Logger logger = LoggingUtil.getLogger(Pdf2Html.class);

	@SuppressWarnings("SpellCheckingInspection")
    static final boolean isSupported = detectSupport();

	/**
	 * @return true if pdf2htmlEX is detected on path or in the directory set
	 * with a system property (on Windows its data directory must also be found)
	 */
	static boolean detectSupport() {
		String exe = getExecutable();
		logger.fine("Checking presence of "+exe);
		
		CommandLine cl = new CommandLine(exe);
		cl.addArgument("-v");
		ProcessManager pm = new ProcessManager(cl);
		try {
			long timeout = 20 * 1000;
			Integer exitCode = pm.waitFor(timeout);
			
			logger.log(Level.FINER, "Exit code from pdf2htmlEX: " + exitCode);
            if (exitCode == null || exitCode != 0) {
                return false;
            }
		} catch (ExecuteException e) {
			logger.log(Level.WARNING, "Exception while detecting pdf2htmlEX", e);
			return false;
		} catch (IOException e) {
			logger.log(Level.WARNING, "Exception while detecting pdf2htmlEX", e);
			return false;
		} catch (InterruptedException e) {
			logger.log(Level.WARNING, "Interruption while detecting pdf2htmlEX", e);
			// Restores the interrupt flag, because catching InterruptedException clears it.
			Thread.currentThread().interrupt();
			return false;
		}
		if (BasicEnvironment.isWindows()) {
    		File dir = getDirectory();
            if (dir == null) {
                File executable = Platform.findExecutableOnPath("pdf2htmlEX.exe");
                if (executable == null) {
                    logger.warning("Executable not found in path");
                    return false;
                }
                dir = executable.getParentFile();
            }
            if (dir == null) {
                logger.warning("Directory not found");
                return false;
            }
            // Checks share/pdf2htmlEX first; only if that is missing does it fall back to a data
            // directory beside the executable.
            File oldDataDir = new File(new File(dir, "share"), "pdf2htmlEX");
            if (oldDataDir.exists()) {
                dataDir = oldDataDir;
            } else {
                dataDir = new File(dir, "data");
            }
    		if (!dataDir.exists()) {
    			logger.warning("Cannot find data directory in " + dir);
    			// Clearing dataDir keeps convert from passing a directory that does not exist.
    			dataDir = null;
    			return false;
    		}
            if (logger.isLoggable(Level.FINER)) {
    		    logger.finer("Found pdf2htmlEX data directory: " + dataDir.getAbsolutePath());
            }
		}
		
		return true;
	}

	private static String getExecutable() {
		File dir = getDirectory();
		if (dir == null) {
			//assume path already set
			return "pdf2htmlEX";
		}
		return new File(dir, "pdf2htmlEX").getPath();
	}

	private static File getDirectory() {
		String prop = System.getProperty("beldetia.naming.document.annotate.pdf2htmlEX.dir");
		if (prop == null) {
			return null;
		}
		return new File(prop);
	}

	private static File dataDir;

	File convert(File pdf, File resourceDirectory, DocumentAnnotatorOptions options, boolean correctTextVisibility) throws IOException {
		// Without a resource directory, output goes to the temp directory and images stay
		// embedded. With one, --embed-image 0 writes images as separate files next to the HTML.
		final boolean embeddResources = resourceDirectory == null;
		final File destination;
		if (embeddResources) {
			destination = new File(System.getProperty("java.io.tmpdir"));
		} else {
			destination = resourceDirectory;
		}
		final File html = DocumentAnnotator.replaceExtension(
				new File(destination, pdf.getName()), "tmp.html");
		final CommandLine cl;
		final boolean html5 = true;
		if (html5) {
			cl = new CommandLine(getExecutable());
			// false turns off commons-exec quoting, so the path is passed as a single argument
			// unchanged.
			cl.addArgument(pdf.getPath(), false);
			if (dataDir != null) {
				cl.addArgument("--data-dir");
				cl.addArgument(dataDir.getAbsolutePath());
			}
			// Only the file name is given here; --dest-dir supplies the directory.
			cl.addArgument(html.getName(), false);
			cl.addArgument("--hdpi"); cl.addArgument("300");
			cl.addArgument("--vdpi"); cl.addArgument("300");
			if (!embeddResources) {
			    cl.addArgument("--embed-image"); cl.addArgument("0");
			}
            cl.addArgument("--embed-external-font").addArgument("0");
			if (correctTextVisibility) {
			    cl.addArgument("--correct-text-visibility").addArgument("1");
			}
			cl.addArgument("--dest-dir");
			cl.addArgument(destination.getPath());
			if (options.firstPage != null) {
				cl.addArgument("--first-page").addArgument(options.firstPage.toString());
			}
			if (options.lastPage != null) {
				cl.addArgument("--last-page").addArgument(options.lastPage.toString());
			}
		} else {
			cl = new CommandLine("pdftohtml");
			cl.addArgument("-noframes");
			cl.addArgument("-c");
			cl.addArgument(pdf.getPath(), false);
			cl.addArgument(html.getPath());
		}

		final ProcessManager pm = new ProcessManager(cl);
		try {
		    // The callback re-reads the stderr collected so far and turns the latest page counter
		    // into a progress call.
		    Integer exitCode = pm.runAndMonitor(100, new Runnable() {
                @Override
                public void run() {
                    notifyProgress(pm.getStderr());
                }
            });
			if (exitCode == null || exitCode != 0) {
                throw new AnnotationException("Conversion to HTML failed with exit code: " + exitCode
						+ "\nMessages:\n" + pm.getStderr().trim());
			}
		} catch (InterruptedException e) {
			throw new AnnotationException("Annotation was interrupted", e);
		} catch (ExecuteException e) {
			throw new AnnotationException("Conversion to HTML failed", e);
		}

		return html;
	}

	@SuppressWarnings("MethodMayBeStatic")
    void progress(int currentPage, int totalpages) {
	}
	
	private void notifyProgress(String stderr) {
		stderr = stderr.trim();
		// For stderr ending in "Working: 3/10", the text after the last marker is split on / and
		// gives progress(3, 10). Lines that do not split into two numbers are skipped or logged.
		int working = TextUtils.lastIndexAfter(stderr, "Working: ");
		if (working == -1) {
			return;
		}
		String line = TextUtils.firstLine(stderr.substring(working));
		String[] pages = line.split("/");
		if (pages.length != 2) {
			return;
		}
		try {
			progress(Integer.parseInt(pages[0]), Integer.parseInt(pages[1]));
		} catch (NumberFormatException e) {
			logger.log(Level.WARNING, "Format error while calculating progress on: " + stderr, e);
		}
	}
}

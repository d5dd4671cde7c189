/*
 * Converts office documents to HTML by running soffice in headless mode. A static probe sets
 * isSupported once, when the class is loaded, only if soffice --version exits with 0. convert
 * writes the HTML into the system temp directory and returns that file. It throws
 * AnnotationException when the process fails or exits with a non-zero or null code.
 */
package beldetia.naming.document.annotate;

import beldetia.util.ProcessManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteException;

class Office2Html {

    static boolean isSupported;

	static {
		// Every exception from the probe is swallowed, leaving isSupported false.
		CommandLine cl = new CommandLine("soffice");
		cl.addArgument("--headless");
		cl.addArgument("--version");
		ProcessManager pm = new ProcessManager(cl);
		try {
		    Integer exitCode = pm.waitFor(12L * 1000L);
		    if (exitCode != null && exitCode == 0) {
		        isSupported = true;
		    }
		} catch (ExecuteException e) {
		} catch (IOException | InterruptedException e) {
		}
		
	}
	
	private static final File tempDirectory = new File(System.getProperty("java.io.tmpdir"));
	private static final File sofficeBatchUserDirectory = new File(tempDirectory, "BeldeTia-soffice-batch-user");

	static File convert(File document) throws IOException {
	    final File destination = tempDirectory;
		final File html = DocumentAnnotator.replaceExtension(
			new File(destination, document.getName()), "html");
		final CommandLine cl = new CommandLine("soffice");
		cl.addArgument("--headless");
		// Points the converter at its own profile directory under the temp directory, passed as a
		// file URL.
		cl.addArgument("-env:UserInstallation=" + getFileURL(sofficeBatchUserDirectory));
		cl.addArgument("--convert-to");
		cl.addArgument("html");
		cl.addArgument("--outdir");
		cl.addArgument(destination.getPath());		
		cl.addArgument(document.getPath());
		
		final ProcessManager pm = new ProcessManager(cl);
		try {
            Integer exitCode = pm.waitFor(0);
			if (exitCode == null || exitCode != 0) {
				throw new AnnotationException("Conversion to HTML failed with exit code: " + exitCode
						+ "\nMessages:\n" + pm.getStderr().trim());
			}
		} catch (InterruptedException e) {
			throw new AnnotationException("Annotation was interrupted", e);
		} catch (ExecuteException e) {
			throw new AnnotationException("Conversion to HTML failed", e);
		}
		
		assert html.exists();
		return html;
	}

	private static String getFileURL(File file) {
		try {
			String url = file.toURI().toURL().toExternalForm();
			if (!url.contains("file:///")) {
				url = url.replace("file:/", "file:///");
			}
			return url;
		} catch (MalformedURLException e) {
			assert false;
			throw new RuntimeException(e);
		}
	}

}

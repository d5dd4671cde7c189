/*
 * Locates an OSRA command-line executable and runs it on an image to get SDF structures. The path
 * is resolved once at class load, from the OSRA system property or environment variable, else by
 * probing the platform's executable names on the PATH. isAvailable can later fall back to the
 * bundled installed component, recording that in shared static state. process builds the command
 * line, runs it under a timeout with library paths set to the executable's directory, and parses
 * the output through OSR.readStructures. When asked, it also turns each structure's
 * surrounding-box property into position and size properties.
 */
package beldetia.naming.document.osr;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.naming.util.Platform;
import beldetia.struc.Molecule;
import beldetia.util.InstalledComponent;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;

class OSRA {
    private static final Logger logger = LoggingUtil.getLogger(OSRA.class);

    /**
     * Bundled component, consulted only when no executable was found by the other means.
     */
    private final static InstalledComponent component = InstalledComponent.get("osra", "1.3.8.2", true);

    /**
     * Names are tried in order; on Windows both names are candidates.
     */
    private static final String[] osraExeNames = BasicEnvironment.isWindows() ? new String[] { "osra-bin.exe", "osra.exe" } : new String[] { "osra" };

    /**
     * Resolved during class initialization; this and the two fields below are static shared state
     * that useOSRAJar may later change.
     */
    private static String osraExecutable = getOsraExecutable();
    private static String osraDir;
    /**
     * Records that the path came from the bundled component, so isAvailable can refuse it to
     * callers that forbid internal use.
     */
    private static boolean usingOSRAJar;

    static {
        if (osraExecutable != null) {
            // The parent directory is later exported as the library and configuration path for the
            // child process; a bare name found on the PATH has no parent, which leaves osraDir
            // null.
            osraDir = new File(osraExecutable).getParent();
        }
        logger.fine("OSRA executable: " + osraExecutable);
        usingOSRAJar = false;
    }

    /*
     * The OSRA command line executable is tried to be found in the following order:
     *  - by using the system property 'beldetia.naming.osra.path' or the environment variable 'OSRA'
     *  - as given by the 'osra' name
     *
     * @return path of the OSRA command line executable
     */
    private static String getOsraExecutable() {
        // The explicit setting wins: if it is set but unusable, null is returned and the PATH is
        // not probed.
        final String osraVar = Platform.getSystemVariable(OSR.OSRA_SYSTEM_PROPERTY, OSR.OSRA_ENVIRONMENT_VARIABLE);

        if (osraVar != null) {
            String res = getOsraExecutable(osraVar);
            return res;
        } 
        for (final String osraExe : osraExeNames) {
            if (inPath(osraExe)) {
                return osraExe;
            }
        }

        return null;
    }

    private static void useOSRAJar() {
        // An executable already found takes precedence, so the component is consulted only when
        // nothing else exists.
        if (osraExecutable != null) {
            return;
        }
        try {
            osraDir = component.getInstalledDir().getPath();
            // The component directory is searched for the same executable names; on an IOException
            // osraExecutable stays null and usingOSRAJar stays false.
            osraExecutable = getOsraExecutable(osraDir);
            usingOSRAJar = true;
        } catch (IOException e) {
            logger.log(Level.WARNING, "OSRA component was not found", e);
        }
    }

    private static String getOsraExecutable(String osraVar) {
        File osraFile = new File(osraVar);
        // Accepts either an executable file or a directory that holds one of the names in
        // osraExeNames.
        if (!osraFile.exists()) {
            logger.severe("The OSRA environment variable denotes a non-existing file: '" + osraVar + "'");
            return null;
        }
        if (osraFile.isDirectory()) {
            File dir = osraFile;
            osraFile = null;
            for (final String exeName : osraExeNames) {
                osraFile = new File(dir, exeName);
                if (osraFile.exists()) {
                    break;
                } else {
                    osraFile = null;
                }
            }
            if (osraFile == null) {
                logger.severe("OSRA executable not found in " + dir);
                return null;
            }
        }
        if (!osraFile.canExecute()) {
            // Tries to grant execute permission before giving up, as for a file unpacked without
            // it.
            osraFile.setExecutable(true);
            if (!osraFile.canExecute()) {
                logger.severe("The OSRA environment variable denotes a non-executable file: " + osraVar);
                return null;
            }
        }

        String res = osraFile.getAbsolutePath();
        logger.fine("OSRA path from environment variable: " + res);
        return res;
    }

    /**
     * Tries to find an OSRA executable in the PATH.
     *
     * @return true if OSRA was found in the path, false otherwise.
     */
    private static boolean inPath(String osraExe) {
        try {
            // Probes by running the version command; the name counts as found only if an output
            // line contains "osra" in any letter case and the process then exits with 0.
            final Process p = Runtime.getRuntime().exec(osraExe + " --version");
            final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean available = false;
            String line;
            while (!available && (line = reader.readLine()) != null) {
                if (line.toLowerCase().contains("osra")) {
                    available = true;
                }
            }
            // The exit code is checked even after a match, and a non-zero exit clears the flag.
            available &= p.waitFor() == 0;
            return available;
        } catch (final InterruptedException e) {
            return false;
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Returns if an OSRA executable is available.
     *
     * @return true if OSRA is available.
     */
    public static boolean isAvailable(boolean canUseInternal) {
        // Allowing internal use may adopt the bundled component for good, for every later call.
        if (canUseInternal) {
            useOSRAJar();
        }
        // A caller that forbids internal use gets false when the current path came from the
        // component, even though a path is set.
        if(!canUseInternal && usingOSRAJar){
            return false;
        }
        return osraExecutable != null;
    }

    /**
     * @param imageFile A file containing an image of a document
     * @param options   OSR options
     * @return a list of compounds found in the given image.
     * @throws InterruptedException
     */
    static List<Molecule> process(final File imageFile, final DocumentToStructureOptions options) throws IOException, InterruptedException {
        // A dpi of -1 means no resolution argument is passed.
        return process(imageFile, options, -1);
    }

    /**
     * @param imageFile A file containing an image of a document
     * @param options   OSR options
     * @return a list of compounds found in the given image.
     * @throws InterruptedException
     */
    static List<Molecule> process(final File imageFile, final DocumentToStructureOptions options, int dpi) throws IOException, InterruptedException {
        // documentAnnotator decides whether bounding-box coordinates are requested.
        return process(imageFile, options.enableInternalOSRA, options.osraTimeout, dpi, options.documentAnnotator);
    }

    /**
     * @param file      A file containing an image of a document
     * @param timeout   OSRA timeout in seconds
     * @return a list of compounds found in the given image.
     * @throws IOException
     * @throws InterruptedException
     */
    static List<Molecule> process(final File file, final boolean canUseInternal, final int timeout, int dpi, boolean coordinates) throws IOException, InterruptedException {
        // Returns null, not an empty list, when the file is missing or OSRA is unavailable.
        if (!file.exists() || !isAvailable(canUseInternal)) {
            return null;
        }

        final CommandLine commandLine = new CommandLine(osraExecutable);
        commandLine.addArgument("-p");
        commandLine.addArgument("-f");
        commandLine.addArgument("sdf");

        // Only a positive dpi is passed, so -1 or 0 leaves the resolution to OSRA.
        if (dpi > 0) {
            commandLine.addArgument("-r");
            commandLine.addArgument(Integer.toString(dpi));
        }

        if (coordinates) {
            commandLine.addArgument("--coordinates");
        }

        commandLine.addArgument(file.getAbsolutePath());

        final ProcessManager p = new ProcessManager(commandLine);
        // Points the tool's library and configuration lookups at the executable's own directory,
        // only when that directory is known.
        if (osraDir != null) {
            p.addEnvironment("BABEL_LIBDIR", osraDir);
            p.addEnvironment("MAGICK_CONFIGURE_PATH", osraDir);
            p.addEnvironment("LD_LIBRARY_PATH", osraDir);
        }
        if (BasicEnvironment.isWindows()) {
            // Limits OpenMP to a single thread on Windows.
            p.addEnvironment("OMP_NUM_THREADS", "1");
        }
        // The timeout is in seconds, so 20 becomes 20000 milliseconds.
        final Integer exitValue = p.waitFor(timeout * 1000);
        final String errors = p.getStderr();
        // Stderr is logged as a warning whether or not the run succeeded.
        if (errors != null && errors.length() > 0) {
            logger.warning(errors);
        }
        // A null exit value, as when the run did not finish, is treated like a non-zero exit code,
        // and both give null.
        if (exitValue == null || exitValue != 0) {
            return null;
        }
        final String sdf = p.getStdout();

        final List<Molecule> mols = OSR.readStructures(sdf);
        // The image size is read only when coordinates were requested.
        if (coordinates) {
            final Dimension imageSize = getImageSize(file);
            for (final Molecule m : mols) {
                setCoordinates(m, imageSize);
            }
        }
        return mols;
    }

    private static Dimension getImageSize(final File imageFile) throws IOException {
        final BufferedImage image = ImageIO.read(imageFile);
        // Gives the size in pixels of the whole image, stored on each molecule so that its box can
        // be related to it.
        return new Dimension(image.getWidth(), image.getHeight());
    }

    static void setCoordinates(final Molecule m, final Dimension imageSize) {
        m.setProperty(OSR.COORD_IMAGE_WIDTH, String.valueOf(imageSize.width));
        m.setProperty(OSR.COORD_IMAGE_HEIGHT, String.valueOf(imageSize.height));

        // Expects the property in the form x1xy1-x2xy2, split at the last '-' and then at each
        // 'x'; for example 10x20-110x70 gives X 10, Y 20, WIDTH 100 and HEIGHT 50.
        final String surroundingBox = (String) m.getPropertyObject("Surrounding_box");
        final int sep = surroundingBox.lastIndexOf('-');
        final String upperLeftPoint = surroundingBox.substring(0, sep);
        final String bottomRightPoint = surroundingBox.substring(sep + 1);
        final String[] upperLeft = TextUtils.split(upperLeftPoint, 'x');
        final String[] bottomRight = TextUtils.split(bottomRightPoint, 'x');
        final int x1 = Integer.parseInt(upperLeft[0]);
        final int y1 = Integer.parseInt(upperLeft[1]);
        final int x2 = Integer.parseInt(bottomRight[0]);
        final int y2 = Integer.parseInt(bottomRight[1]);
        // Width and height are plain coordinate differences, with no one added for inclusive
        // edges.
        final int width = x2 - x1;
        final int height = y2 - y1;
        m.setPropertyObject(OSR.COORD_X, Integer.toString(x1));
        m.setPropertyObject(OSR.COORD_Y, Integer.toString(y1));
        m.setPropertyObject(OSR.COORD_WIDTH, Integer.toString(width));
        m.setPropertyObject(OSR.COORD_HEIGHT, Integer.toString(height));
    }

    /**
     * Holds the same key string as OSR.CONFIDENCE_KEY.
     */
    public static final String OSRA_CONFIDENCE_KEY = "Confidence_estimate";

    public static void main(final String[] args) throws Exception {
        // Runs on the image named by the first argument with internal use allowed, a 20 second
        // timeout, no dpi and coordinates on; prints null when OSRA is unavailable or fails.
        System.out.println("OSRA result: " + OSRA.process(new File(args[0]), true, 20, -1, true));
    }
}

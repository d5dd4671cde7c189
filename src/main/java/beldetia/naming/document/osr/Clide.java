/*
 * Finds the CLiDE batch executable once, when the class loads, and runs it on a file to recognise
 * chemical structures. The path is searched in this order: a system variable, the dot directory,
 * the Windows Program Files location, and finally the command name alone if it can be run from
 * PATH. process builds a command line requesting mrv output, waits with the configured timeout and
 * logs stderr. On a zero exit, it reads the output file next to the input, deletes it, and parses
 * it with OSR.readStructures. Every failure path returns null rather than throwing.
 */
package beldetia.naming.document.osr;

import beldetia.common.util.BasicEnvironment;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.naming.util.Platform;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;
import beldetia.util.ProcessManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;

/**
 * Runs the external CLiDE executable for structure recognition.
 */
public class Clide {
    private static final Logger logger = LoggingUtil.getLogger(Clide.class);

    public static String getCLiDEExecutable() {
        return clideExecutable;
    }

    /**
     * Set during class initialisation, and null when no usable executable was found; isAvailable
     * depends only on this.
     */
    private static String clideExecutable = findClideExecutable();

    private static final String OUTPUT_FORMAT = "mrv";

    private static String findClideExecutable() {
        String clideExe = BasicEnvironment.isWindows() ? "clide-batch.exe" : "clide-batch.sh";
        String clideVar = Platform.getSystemVariable("beldetia.naming.clide.path", "CLIDE");
        // When the variable is set, its result is final, even if null; the other locations are not
        // tried.
        if (clideVar != null) {
            String res = getCLiDEExecutable(clideVar, clideExe);
            return res;
        }
        try {
            // Exceptions are caught here because this runs during class initialisation, where an
            // uncaught one would make the class unusable.
            File inDotDir = DotfileUtil.getDotFileWithEnsuredPath("naming/" + clideExe);
            // The copy in the dot directory counts only if it exists and can be marked executable
            // for its owner.
            if (inDotDir.exists() && inDotDir.setExecutable(true, true))
                return inDotDir.getAbsolutePath();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error while looking for CLiDE in beldetia directory", e);
            // pass, this method is called when the class is loading, the program will be killed if an exception is thrown
        }
        File standardWindowsLocation = Platform.findFileInWindowsProgramFiles("Keymodule/Clide Batch/bin/" + clideExe);
        if (standardWindowsLocation != null) {
            return standardWindowsLocation.getAbsolutePath();
        }
        // The bare command name is returned, so it is resolved against PATH at run time.
        if (inPath(clideExe)) {
            return clideExe;
        }
        return null;
    }

    /**
     * A value that is not a file is treated as a directory: on Unix-like systems CLIDE=/opt/clide
     * gives /opt/clide/clide-batch.sh, and on Windows a bin subdirectory is used first if it
     * exists.
     */
    private static String getCLiDEExecutable(String clideVar, String clideExe) {
        File f = new File(clideVar);
        if (!f.isFile()) {
            if (BasicEnvironment.isWindows()) {
                File bin = new File(f, "bin");
                if (bin.exists())
                    f = bin;
            }
            f = new File(f, clideExe);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Looking for CLiDE in " + f);
        }
        // Tries to set the execute permission before giving up on a file that exists but lacks it.
        if (!f.canExecute()) {
            f.setExecutable(true);
        }
        if (f.canExecute()) {
            String res = f.getAbsolutePath();
            logger.fine("CLiDE path from environment variable: " + res);
            return res;
        }
        if (!f.exists()) {
            logger.severe("The CLIDE environment variable denotes a non-existing file: " + clideVar);
        } else {
            logger.severe("The CLIDE environment variable denotes a non-executable file: " + clideVar);
        }
        return null;
    }

    /**
     * Runs the bare command, and counts it as present only if some output line contains "clide" in
     * any case and the process then exits with code 0.
     */
    private static boolean inPath(String clideExe) {
        try {
            Process p = Runtime.getRuntime().exec(clideExe);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean available = false;
            String line;
            while (!available && ((line = reader.readLine()) != null)) {
                if (line.toLowerCase().contains("clide")) {
                    available = true;
                }
            }
            // Reading stops at the first matching line, and the exit code is still required to be
            // 0.
            available &= p.waitFor() == 0;
            return available;
        } catch (InterruptedException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isAvailable() {
        return getCLiDEExecutable() != null;
    }

    static List<Molecule> process(File imageFile, DocumentToStructureOptions options) throws IOException, InterruptedException {
        return process(imageFile, options, -1);
    }

    static List<Molecule> process(File file, DocumentToStructureOptions options, int dpi) throws IOException, InterruptedException {
        // The timeout is in seconds and is converted to milliseconds for the process wait, so 30
        // becomes 30000.
        int timeout = options.clideTimeout;
        if (file.exists() && isAvailable()) {
            CommandLine commandLine = new CommandLine(getCLiDEExecutable());
            boolean giveTimeoutToClide = false;
            if (giveTimeoutToClide)
                commandLine.addArgument("--maximum-timeout="+timeout+"s");
            commandLine.addArgument("--format=" + OUTPUT_FORMAT);
            // The document annotator needs the structures' positions, so coordinates are requested
            // only in that mode.
            if (options.documentAnnotator) {
                commandLine.addArgument("--indicate-coordinates=yes");
            }
            // Extra arguments from the options go before the input file, which must be the last
            // argument.
            if (options.clideCommandLineArguments != null)
                commandLine.addArguments(options.clideCommandLineArguments);
            commandLine.addArgument(file.getAbsolutePath());
            ProcessManager p = new ProcessManager(commandLine);
            Integer exitValue = p.waitFor((timeout + (giveTimeoutToClide ? 10 : 0))*1000);
            String errors = p.getStderr();
            if (errors != null && errors.length() > 0)
                logger.log(level(errors), errors);
            if (logger.isLoggable(Level.FINER)) {
                String stdout = p.getStdout();
                logger.finer("Exit code: " + exitValue + ", Output: " + stdout);
            }
            // A null exit value is treated like a nonzero exit code, so no structures are
            // returned.
            if (exitValue != null && exitValue == 0) {
                // CLiDE writes its result next to the input, with the extension replaced by mrv.
                File output = getOutput(file, OUTPUT_FORMAT);
                if (!output.exists())
                    return null;
                // The output is decoded with the platform default charset, and the file is deleted
                // once read.
                String structures = new String(IO.readBytes(new FileInputStream(output)));
                output.delete();
                if (logger.isLoggable(Level.FINEST))
                    logger.finer("Output from CLiDE: " + structures.length() + " characters, hashcode: " + structures.hashCode());

                return OSR.readStructures(structures);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    // The "No structure has been saved" message is logged at fine level only,
    // not worth a warning for the user
    private static Level level(String errors) {
        if (errors.contains("No structure has been saved"))
            return Level.FINE;
        else
            return Level.WARNING;
    }

    /**
     * Replaces the text after the last dot of the path, so /tmp/page1.png becomes /tmp/page1.mrv;
     * a path with no dot throws.
     */
    private static File getOutput(File file, String extension) {
        String path = file.getPath();
        int dot = path.lastIndexOf('.');
        if (dot == -1)
            throw new RuntimeException("Missing dot in image path");
        path = path.substring(0, dot + 1) + extension;
        return new File(path);
    }
}

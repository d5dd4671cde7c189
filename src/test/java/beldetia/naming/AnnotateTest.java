package beldetia.naming;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.naming.document.annotate.Annotations;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Annotate command as a user runs it, in a process of its own (it exits): the refused licence and a missing
 * document end it with exit code 1. The annotation behind the licence check is tested in CommandLineAppTest.
 */
public class AnnotateTest {

    /**
     * Runs Annotate in a JVM of its own, since it exits. Output and errors go together into one
     * log file, which is returned once the process has ended with the expected code.
     */
    private static String run(Path dir, int exitCode, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Annotations.java()));
        command.add(Annotate.class.getName());
        command.addAll(Arrays.asList(args));
        File log = dir.resolve("annotate.log").toFile();
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Fails instead of hanging if the process has not ended within a minute.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(exitCode, p.exitValue());
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void annotateMeetsTheRefusedLicenceOrAMissingDocument(@TempDir Path dir) throws Exception {
        String html = write(dir, "solvents.html", "<html><body><p>The solvent was c1ccccc1O</p></body></html>").toString();
        String log = run(dir, 1, html);
        // The log is the failure message, so a wrong start shows what the process wrote.
        assertTrue(log.startsWith("beldetia.license.LicenseException: No valid license for Document Annotator"), log);
        // For a missing document the whole output is this one line; no licence error is printed.
        assertEquals("No such document: " + dir.resolve("none.html") + "\n", run(dir, 1, dir.resolve("none.html").toString()));
    }
}

package beldetia.naming.document.annotate;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static beldetia.naming.document.Documents.texts;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.*;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.tools.ToolsTest;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Annotate command: each run meets the refused "Document Annotator" licence; the annotator it has set up then
 * annotates from just behind the check (see {@link Annotations}).
 */
public class CommandLineAppTest {
    static {
        Annotations.useTools();
    }

    static final String HTML = "<!DOCTYPE html>\n<html><head><title>Solvents</title></head>\n<body><h1>Solvents</h1>\n"
            + "<p>The solvent was c1ccccc1O but the base was <b>CCN(CC)CC</b></p>\n"
            + "<div>The acid was CC(=O)O.</div>\n</body></html>\n";

    /** Runs the command; the annotator it set up then annotates behind the licence check. */
    private static List<Molecule> annotate(String... args) throws Exception {
        List<Molecule> hits = new ArrayList<>();
        CommandLineApp app = new CommandLineApp();
        LicenseException e = assertThrows(LicenseException.class, () -> app.run(args));
        assertTrue(e.getMessage().contains("Document Annotator"));
        hits.addAll(Annotations.annotate(app.annotator));
        return hits;
    }

    private static String errors(ToolsTest.Job job) throws Exception {
        PrintStream saved = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            job.run();
        } finally {
            System.setErr(saved);
        }
        return err.toString("UTF-8");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void htmlDocumentIsAnnotatedBesideItWithPopupsAndConsoleProgress(@TempDir Path dir) throws Exception {
        String html = write(dir, "solvents.html", HTML).toString();
        String molconvert = Annotations.molconvert(dir, Annotations.D2S).getPath();
        List<Molecule> hits = new ArrayList<>();
        String console = output(() -> hits.addAll(annotate("-molconvert", molconvert, html)));
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC", "CC(=O)O"), texts(hits));
        assertTrue(console.contains("20% Structure extraction\n"), console);

        String annotated = read(dir.resolve("solvents.html.html").toFile());
        int uid = HTML.indexOf("CCN(CC)CC") + 1;
        assertTrue(annotated.contains("<b><span class='d2sCS' name='CCN(CC)CC' uid='" + uid + "' onmouseout='d2sHideStructure()'"
                + " onmouseover=\"d2sShowStructure(event, 'CCN(CC)CC', '"), annotated);
        assertTrue(annotated.contains("function d2sShowStructure(") && annotated.contains("<meta name='original-format' content='HTML' />"));
        // the pop-up's image, written beside the document: a PNG of the width asked for
        String popup = annotated.split("d2sShowStructure\\(event, 'CCN\\(CC\\)CC', '")[1];
        assertEquals(250, ImageIO.read(dir.resolve(popup.substring(0, popup.indexOf('\''))).toFile()).getWidth());
        // the document is kept as it was around the spans
        String body = annotated.substring(annotated.indexOf("<body>")).replaceAll("<span class='d2sCS'[^>]*>([^<]*)</span>", "$1");
        assertEquals(HTML.substring(HTML.indexOf("<body>")), body);
    }

    @Test
    void optionsGiveStructuresInTheNameAttributeWithoutPopupsIntoTheOutputFile(@TempDir Path dir) throws Exception {
        String html = write(dir, "solvents.html", HTML).toString();
        File out = dir.resolve("out/annotated.html").toFile();
        String molconvert = Annotations.molconvert(dir, Annotations.D2S).getPath();
        List<Molecule> hits = new ArrayList<>();
        output(() -> hits.addAll(annotate("-nopopups", "-nameformat", "cxsmiles:u", "-molconvert", molconvert, html, out.getPath())));
        String annotated = read(out);
        assertTrue(annotated.contains("<span class='d2sCS' smiles='" + MolExporter.exportToFormat(hits.get(0), "cxsmiles:u") + "' uid='"), annotated);
        assertFalse(annotated.contains("onmouseover") || annotated.contains("<script>"));
        assertFalse(dir.resolve("solvents.html.html").toFile().exists());
    }

    @Test
    void mistakesGiveTheUsageOrAnExitCode(@TempDir Path dir) throws Exception {
        String html = write(dir, "solvents.html", HTML).toString();
        String rtf = write(dir, "solvents.rtf", "{\\rtf1 The solvent was c1ccccc1O}").toString();
        String[][] usages = {{}, {"-x", html}, {"-ocr", "maybe", html}, {"-first"}, {"-first", "one", html},
            {"-image", "gif", html}, {"-d2s", "nonsense", html}, {html, "a.html", "b.html"}};
        for (String[] args : usages) {
            String err = errors(() -> assertEquals(1, new CommandLineApp().run(args), Arrays.toString(args)));
            assertTrue(err.contains("Usage: Annotate [options] DOCUMENT [OUTPUT]"), err);
        }
        String missing = dir.resolve("none.html").toString();
        assertEquals("No such document: " + missing + "\n", errors(() -> assertEquals(1, new CommandLineApp().run(new String[] {missing}))));
        assertTrue(errors(() -> assertEquals(2, new CommandLineApp().run(new String[] {rtf}))).startsWith("This type of document cannot be annotated"));
    }

    @Test
    void progressWindowShowsTheProgress() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. xvfb-run");
        SwingProgressBar bar = new SwingProgressBar("Annotating solvents.pdf");
        bar.start();
        Window window = SwingUtilities.getWindowAncestor(bar);
        assertTrue(window.isShowing());
        bar.showProgress(42.5, "Optical Character Recognition (2 images)");
        assertEquals(42, find(bar, JProgressBar.class).getValue());
        assertEquals("Optical Character Recognition (2 images)", find(bar, JLabel.class).getText());
        bar.stop();
        assertFalse(bar.isVisible());
        window.dispose();
    }

    @Test
    void progressGoesToTheConsoleWithoutDisplay(@TempDir Path dir) throws Exception {
        assumeTrue(GraphicsEnvironment.isHeadless());
        String html = write(dir, "solvents.html", HTML).toString();
        String molconvert = Annotations.molconvert(dir, Annotations.D2S).getPath();
        String[] console = new String[1];
        String err = errors(() -> console[0] = output(() -> annotate("-gui", "-molconvert", molconvert, html)));
        assertTrue(err.startsWith("No display for the progress window"), err);
        assertTrue(console[0].contains("20% Structure extraction\n"), console[0]);
    }

    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T res = find((Container) c, type);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }
}

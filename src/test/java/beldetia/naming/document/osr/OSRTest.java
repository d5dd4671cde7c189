package beldetia.naming.document.osr;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.naming.document.D2SOptionParser;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.struc.Molecule;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Structure recognition of a drawn phenol with OSRA (Debian package osra), and with the Imago and CLiDE
 * stand-ins of stubs/bin that hand on to it.
 */
public class OSRTest {
    /** Draws phenol (a benzene ring with alternate inner double bonds and an OH label) as a 300x300 PNG. */
    public static File drawPhenol(Path dir) throws IOException {
        BufferedImage image = blank();
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2f));
        // The ring is centred at (130, 160) with radius 50.
        double cx = 130, cy = 160, r = 50;
        double[] x = new double[6], y = new double[6];
        for (int i = 0; i < 6; i++) {
            // Starting at 90 degrees puts vertex 0 at the top, at (130, 110). y is subtracted
            // because image y grows downward.
            double t = Math.toRadians(90 + 60 * i);
            x[i] = cx + r * Math.cos(t);
            y[i] = cy - r * Math.sin(t);
        }
        for (int i = 0; i < 6; i++) {
            int j = (i + 1) % 6;
            g.drawLine((int) x[i], (int) y[i], (int) x[j], (int) y[j]);
            // Only bonds 0-1, 2-3 and 4-5 get an inner line, which gives three alternate double
            // bonds.
            if (i % 2 == 0) {
                // The inner line sits at 0.8 of the radius and is cut back by 15% at each end, so
                // it does not touch the other bonds.
                double ix = cx + 0.8 * (x[i] - cx), iy = cy + 0.8 * (y[i] - cy);
                double jx = cx + 0.8 * (x[j] - cx), jy = cy + 0.8 * (y[j] - cy);
                g.drawLine((int) (ix + 0.15 * (jx - ix)), (int) (iy + 0.15 * (jy - iy)),
                        (int) (jx - 0.15 * (jx - ix)), (int) (jy - 0.15 * (jy - iy)));
            }
        }
        // The OH bond runs 35 px up from the top vertex, and the label baseline sits 5 px above
        // its end.
        g.drawLine((int) x[0], (int) y[0], (int) x[0], (int) (y[0] - 35));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString("OH", (int) x[0] - 8, (int) (y[0] - 40));
        g.dispose();
        return write(image, dir.resolve("phenol.png"));
    }

    static File drawBlank(Path dir) throws IOException {
        return write(blank(), dir.resolve("blank.png"));
    }

    private static BufferedImage blank() {
        // A new TYPE_INT_RGB image is black, so it is painted white first.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 300);
        g.dispose();
        return image;
    }

    private static File write(BufferedImage image, Path path) throws IOException {
        ImageIO.write(image, "png", path.toFile());
        return path.toFile();
    }

    /** Checks that the molecule is phenol, through the importer and exporter of the molecule's own class loader. */
    private static void assertPhenol(Object m) throws Exception {
        // The molecule may come from another class loader. Its class is then not MolExporter's
        // Molecule, so both calls go by reflection through that loader.
        ClassLoader loader = m.getClass().getClassLoader();
        Class<?> exporter = Class.forName(MolExporter.class.getName(), true, loader);
        Method export = exporter.getMethod("exportToFormat", m.getClass(), String.class);
        Object phenol = Class.forName(MolImporter.class.getName(), true, loader)
                .getMethod("importMol", String.class).invoke(null, "Oc1ccccc1");
        assertEquals(export.invoke(null, phenol, "smiles:u"), export.invoke(null, m, "smiles:u"));
    }

    /**
     * Loads a class of the project in a class loader of its own while a system property is set: Imago and
     * Clide look for their programs once, when their class is loaded.
     */
    private static Class<?> load(String className, String property, String value) throws Exception {
        final ClassLoader parent = OSRTest.class.getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Library and JDK classes stay shared with the parent.
                if (!name.startsWith("beldetia.")) {
                    return super.loadClass(name, resolve);
                }
                // Project classes are defined again from the parent's bytes, so their static
                // initializers run anew. The lock and findLoadedClass keep a class from being
                // defined twice.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) {
                        return c;
                    }
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // The property is set only while the class initializes, and is cleared even if that fails,
        // so other tests never see it.
        System.setProperty(property, value);
        try {
            return Class.forName(className, true, loader);
        } finally {
            System.clearProperty(property);
        }
    }

    private static String stubsBin() {
        // Resolved against the working directory of the test run.
        return new File("stubs/bin").getAbsolutePath();
    }

    @Test
    void osraMainPrintsTheRecognizedStructures(@TempDir Path dir) throws Exception {
        File png = drawPhenol(dir);
        String out = output(() -> OSRA.main(new String[] {png.getPath()}));
        assertTrue(out.startsWith("OSRA result: [") && !out.startsWith("OSRA result: []"), out);
    }

    @Test
    void osraGivesTheStructureWithItsBoxAndConfidence(@TempDir Path dir) throws Exception {
        List<Molecule> mols = OSRA.process(drawPhenol(dir), false, 20, -1, true);
        assertEquals(1, mols.size());
        Molecule m = mols.get(0);
        assertPhenol(m);
        assertEquals("300", m.getProperty(OSR.COORD_IMAGE_WIDTH));
        int x = Integer.parseInt(m.getProperty(OSR.COORD_X));
        int width = Integer.parseInt(m.getProperty(OSR.COORD_WIDTH));
        // The ring alone spans x from about 86.7 to 173.3, a width of about 86.6. The bounds leave
        // room for the OH label and for OSRA's margins.
        assertTrue(x > 50 && x < 130 && width > 60 && width < 150, x + " " + width);

        // the confidence that osra estimates filters the hits
        DocumentToStructureOptions strict = D2SOptionParser.parseOptions("confidence=0.999");
        assertTrue(OSR.looksBad(OSRA.process(drawPhenol(dir), false, 20, -1, false).get(0), strict));
        assertFalse(OSR.looksBad(m, new DocumentToStructureOptions()));
        assertNotNull(m.getProperty("confidence"));
    }

    @Test
    void osraFindsNothingOnABlankImageAndFailsOnOtherFiles(@TempDir Path dir) throws Exception {
        assertEquals(0, OSRA.process(drawBlank(dir), false, 20, -1, false).size());
        File text = Files.write(dir.resolve("text.png"), "not an image".getBytes()).toFile();
        // A blank image gives an empty list. A file that is no image, or no file at all, gives
        // null.
        assertNull(OSRA.process(text, false, 20, -1, false));
        assertNull(OSRA.process(dir.resolve("none.png").toFile(), false, 20, -1, false));
    }

    @Test
    void imagoMainPrintsTheStructureThatItsProgramWrites(@TempDir Path dir) throws Exception {
        Class<?> imago = load(Imago.class.getName(), OSR.IMAGO_SYSTEM_PROPERTY, stubsBin());
        Method main = imago.getMethod("main", String[].class);
        main.setAccessible(true);
        File png = drawPhenol(dir);
        // The cast to Object passes the array as the one argument, not spread out as varargs.
        String out = output(() -> main.invoke(null, (Object) new String[] {png.getPath()}));
        assertTrue(out.startsWith("imago result: [") && !out.startsWith("imago result: []"), out);

        Method process = imago.getDeclaredMethod("process", File.class, int.class, int.class);
        process.setAccessible(true);
        List<?> mols = (List<?>) process.invoke(null, png, 20, -1);
        assertPhenol(mols.get(0));
        // no molecule: the program fails
        assertNull(process.invoke(null, drawBlank(dir), 20, -1));
    }

    @Test
    void clideGoesFirstAndReadsTheMrvFileBesideTheImage(@TempDir Path dir) throws Exception {
        // All classes come from the loader that saw the property, so the options type matches the
        // parameter of process.
        ClassLoader loader = load(Clide.class.getName(), OSR.CLIDE_SYSTEM_PROPERTY, stubsBin()).getClassLoader();
        Class<?> osr = loader.loadClass(OSR.class.getName());
        Class<?> optionsClass = loader.loadClass(DocumentToStructureOptions.class.getName());
        Object options = loader.loadClass(D2SOptionParser.class.getName())
                .getMethod("parseOptions", String.class).invoke(null, "osra");
        Method process = osr.getMethod("process", File.class, optionsClass);

        // with the option osra given, OSRA does the work; without, CLiDE
        assertFalse((Boolean) osr.getMethod("isClideEnabled", optionsClass).invoke(null, options));
        Object defaults = optionsClass.getConstructor().newInstance();
        assertTrue((Boolean) osr.getMethod("isClideEnabled", optionsClass).invoke(null, defaults));

        File png = drawPhenol(dir);
        List<?> mols = (List<?>) process.invoke(null, png, defaults);
        assertEquals(1, mols.size());
        assertPhenol(mols.get(0));
        // The MRV file written beside the image is removed once it has been read.
        assertFalse(dir.resolve("phenol.mrv").toFile().exists());
        // no structure: no file
        assertNull(process.invoke(null, drawBlank(dir), defaults));
    }
}

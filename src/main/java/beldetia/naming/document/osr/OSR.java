/*
 * Chooses an optical structure recognition engine from tri-state options, runs it on an image
 * file, and screens each recognized molecule for signs of a bad recognition. The enable checks
 * share one rule: an engine is used when it is not switched Off, is available, and is either
 * switched On or no engine is switched On. process then runs the first enabled engine in the order
 * Clide, OSRA, Imago, mock. looksBad applies a confidence threshold and, when filtering is on, a
 * chain of structural checks. readStructures turns SDF text from an engine into canonicalized
 * molecules.
 */
package beldetia.naming.document.osr;

import static beldetia.naming.document.DocumentToStructureOptions.OnOffDefault.Off;
import static beldetia.naming.document.DocumentToStructureOptions.OnOffDefault.On;

import beldetia.checkers.OCRErrorChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSR {
    /**
     * Property under which an engine reports its confidence; getConfidence moves the value to a
     * "confidence" property and clears this key.
     */
    public static final String CONFIDENCE_KEY = "Confidence_estimate";

    /**
     * Property keys for a structure's bounding box in image pixels, filled by OSRA.setCoordinates
     * together with the two image-size keys below.
     */
    public static final String COORD_X = "X";
    public static final String COORD_Y = "Y";
    public static final String COORD_WIDTH = "WIDTH";
    public static final String COORD_HEIGHT = "HEIGHT";

    public static final String COORD_IMAGE_WIDTH = "IMAGE.WIDTH";
    public static final String COORD_IMAGE_HEIGHT = "IMAGE.HEIGHT";

    /**
     * Each engine has one system property and one environment variable naming its install path;
     * OSRA.getOsraExecutable reads the OSRA pair.
     */
    public static final String CLIDE_SYSTEM_PROPERTY = "beldetia.naming.clide.path";
    public static final String CLIDE_ENVIRONMENT_VARIABLE = "CLIDE";

    public static final String IMAGO_SYSTEM_PROPERTY = "beldetia.naming.imago.path";
    public static final String IMAGO_ENVIRONMENT_VARIABLE = "IMAGO";

    public static final String OSRA_SYSTEM_PROPERTY = "beldetia.naming.osra.path";
    public static final String OSRA_ENVIRONMENT_VARIABLE = "OSRA";

    public static final String[] propertiesToDelete = {
            "DOCUMENT.LOCATION",
            "IMAGE.NUMBER",
            "STRUCTURE.NUMBER",
    };

    /**
     * True when any engine, the mock one included, would be picked by process.
     */
    public static boolean isOSREnabled(DocumentToStructureOptions options) {
        return isClideEnabled(options) || isOSRAEnabled(options) || isImagoEnabled(options) || isMockOsrEnabled(options);
    }

    public static boolean isClideEnabled(DocumentToStructureOptions options) {
        // Example: with enableOSRA On and enableClide left at its default, hasOneExplicitOSR is
        // true, so Clide is skipped even if available; with every engine at default, each
        // available one qualifies and process picks the first.
        return options.enableClide != Off && Clide.isAvailable() &&
                (options.enableClide == On || !hasOneExplicitOSR(options));
    }

    public static boolean isOSRAEnabled(DocumentToStructureOptions options) {
        // The internal flag is passed on so that OSRA.isAvailable may fall back to the bundled
        // component.
        return options.enableOSRA != Off && OSRA.isAvailable(options.enableInternalOSRA) &&
                (options.enableOSRA == On || !hasOneExplicitOSR(options));
    }

    public static boolean isImagoEnabled(DocumentToStructureOptions options) {
        return options.enableImago != Off && Imago.isAvailable() &&
            (options.enableImago == On || !hasOneExplicitOSR(options));
    }

    private static boolean isMockOsrEnabled(DocumentToStructureOptions options) {
        // The mock engine is enabled by any non-null setting and does not follow the On/Off rule
        // of the others.
        return options.enableMockOSR != null;
    }

    /**
     * True when at least one real engine is forced On, which turns every default-state engine off.
     */
    private static boolean hasOneExplicitOSR(DocumentToStructureOptions options) {
        return options.enableClide == On || options.enableOSRA == On || options.enableImago == On;
    }

    public static List<Molecule> process(File imageFile, DocumentToStructureOptions options) throws IOException, InterruptedException {
        // A dpi of -1 means no resolution is passed to the engine.
        return process(imageFile, options, -1);
    }

    public static List<Molecule> process(File imageFile, DocumentToStructureOptions options, int dpi) throws IOException, InterruptedException {
        // Only the first enabled engine runs; when none is enabled the result is null, which
        // callers must tell apart from an empty list.
        if (isClideEnabled(options)) {
            return Clide.process(imageFile, options, dpi);
        } else if (isOSRAEnabled(options)) {
            // The throwable is never thrown; it only attaches the current call stack to the FINER
            // log record to show which caller chose OSRA.
            Throwable trace = new Throwable();
            logger.log(Level.FINER, "Using OSRA because option is set to " + options.enableOSRA, trace);
            return OSRA.process(imageFile, options, dpi);
        } else if (isImagoEnabled(options)) {
            return Imago.process(imageFile, options, dpi);
        } else if (isMockOsrEnabled(options)) {
            return MockOSR.process(imageFile, options, dpi);
        } else {
            return null;
        }
    }

    /**
     * Returns true if the given OSR hit seems to be bad.
     */
    public static boolean looksBad(Molecule m, DocumentToStructureOptions options) {
        // Runs before the filter check, so the confidence is moved to the "confidence" property
        // even when filtering is off; a missing value gives NaN and skips this test, and an
        // unparseable one gives 0.0.
        double confidence = getConfidence(m);
        // Example: with options.confidence at 0.2, a hit reporting 0.15 is rejected here.
        if (!Double.isNaN(confidence) && confidence < options.confidence) {
            return true;
        }
        if (options.filterOSR) {
            // Structures with fewer than six atoms are rejected outright.
            if (m.getAtomCount() < 6) {
                return true;
            }
            if ("YES".equals(m.properties().getObject("FAULTY"))) {
                return true;
            }
            // The FAULTY marker is cleared once read, so it does not stay on a hit that passed
            // this test.
            m.properties().setObject("FAULTY", null);

            for (MolAtom atom : m.getAtomArray()) {
                // Any atom whose atomic number reads 133 rejects the hit.
                if (atom.getAtno() == 133) {
                    return true;
                }
            }
            // The remaining checks run in order and stop at the first that fires; the error
            // checker, which builds a new checker on each call, comes last.
            if (tooManySgroupAtoms(m)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("OSR hit filtered: too many Sgroups");
                }
                return true;
            }
            if (bondLengthTooDissimilar(m)) {
                return true;
            }
            if (hasBadBondAngles(m)) {
                return true;
            }
            if (detectedByOSRErrorChecker(m)) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("OSR hit filtered: OSRErrorChecker");
                }
                return true;
            }
        }
        return false;
    }

    private static boolean tooManySgroupAtoms(Molecule m) {
        // An atom in several Sgroups is counted once per Sgroup.
        int sGroupAtoms = 0;
        for (Sgroup sgroup : m.getSgroupArray()) {
            sGroupAtoms += sgroup.getAtomCount();
        }
        // More than half the atoms in Sgroups is too many: 10 atoms with 6 Sgroup atoms gives 12 >
        // 10, so true; with 5 it gives 10 > 10, so false.
        return sGroupAtoms * 2 > m.getAtomCount();
    }

    private static boolean detectedByOSRErrorChecker(Molecule m) {
        OCRErrorChecker checker = new OCRErrorChecker();
        // Any non-null result counts as an error, whatever it contains.
        StructureCheckerResult results = checker.check(m);
        return results != null;
    }

    private static boolean bondLengthTooDissimilar(Molecule m) {
        // With these starting values, a molecule with no qualifying bonds gives a huge ratio and
        // passes.
        double minLength = Double.MAX_VALUE;
        double maxLength = Double.MIN_NORMAL;
        for (MolBond bond : m.getBondArray()) {
            // Bonds to hydrogen (atomic number 1) are left out of the comparison.
            if (bond.getAtom1().getAtno() != 1 && bond.getAtom2().getAtno() != 1) {
                double length = bond.getLength();
                minLength = Math.min(minLength, length);
                maxLength = Math.max(maxLength, length);
            }
        }
        // Example: shortest 0.7 and longest 1.5 give about 0.47, below 0.5, so the hit is
        // rejected.
        double ratio = minLength / maxLength;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("Bond length ratio: %.2f\n", ratio));
        }
        return ratio < minBondLengthRatio;
    }

    private static final double minBondLengthRatio = 0.5;

    private static final double minAngle = Math.toRadians(15);
    private static final double minSingleAngle = Math.toRadians(40);

    private static boolean hasBadBondAngles(Molecule m) {
        // Counts nearly straight or collapsed angles between bonds sharing an atom (2D only).
        if (m.getDim() != 2) {
            return false;
        }
        int nbStraightBonds = 0;
        for (MolAtom atom : m.getAtomArray()) {
            for (int bondIndex = 0; bondIndex < atom.getBondCount(); bondIndex++) {
                // Each unordered pair of bonds at an atom is visited once, because otherIndex
                // stays below bondIndex.
                for (int otherIndex = 0; otherIndex < bondIndex; otherIndex++) {
                    MolBond b0 = atom.getBond(bondIndex);
                    MolBond b1 = atom.getBond(otherIndex);
                    double angle = angle(b0.getOtherAtom(atom), atom, b1.getOtherAtom(atom));
                    // Angles under 15 degrees or over 165 degrees count as straight or collapsed.
                    if (angle < minAngle || angle > Math.PI - minAngle) {
                        nbStraightBonds += 1;
                    }
                    // For a molecule with exactly two bonds, one angle under 40 degrees rejects it
                    // at once.
                    if (m.getBondCount() == 2 && angle < minSingleAngle) {
                        return true;
                    }
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.finer(String.format("Straight bonds: %d total %d\n", nbStraightBonds, m.getBondCount()));
        }
        // Rejects when the straight angles number more than a fifth of the bonds: 10 bonds with 3
        // such angles gives 15 > 10, true; with 2 it gives 10 > 10, false.
        return 5 * nbStraightBonds > m.getBondCount();
    }

    private static double angle(MolAtom first, MolAtom vertex, MolAtom second) {
        // Both vectors point from the outer atoms toward the vertex; reversing both leaves the
        // angle between them unchanged.
        double ax = vertex.getX() - first.getX();
        double ay = vertex.getY() - first.getY();

        double bx = vertex.getX() - second.getX();
        double by = vertex.getY() - second.getY();

        double ab = ax * bx + ay * by;  // dot product

        double lenA = Math.sqrt(ax * ax + ay * ay);
        double lenB = Math.sqrt(bx * bx + by * by);

        // acos yields 0 to pi radians; when an outer atom sits on the vertex a length is zero and
        // the result is NaN, which fails both threshold comparisons in hasBadBondAngles.
        double angle = Math.acos(ab / (lenA * lenB));

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("(%+.1f, %+.1f)-(%+.1f, %+.1f) -> %+.1f\n", ax, ay, bx, by, angle));
        }
        return angle;
    }

    /**
     * Returns the recognition confidence from OSR.
     * If the confidence is not set then Double.NaN is returned.
     *
     * @param m - the recognized structure from OSR
     * @return - OSR estimate
     */
    private static double getConfidence(Molecule m) {
        // Side effect: the value is copied to "confidence" and the original key is cleared, so a
        // second call on the same molecule returns NaN.
        String confidenceStr = Util.getProperty(m, CONFIDENCE_KEY);
        if (confidenceStr == null) {
            return Double.NaN;
        }
        m.setProperty("confidence", confidenceStr);
        m.properties().setObject(CONFIDENCE_KEY, null);
        try {
            return Double.parseDouble(confidenceStr);
        } catch (NumberFormatException e) {
            // An unparseable value counts as zero, which fails any positive threshold in looksBad.
            return 0.0;
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(OSR.class);

    /**
     * Reads the given structures string, and returns the contained structures as a list of compounds.
     *
     * @param structures A {@link String} containing the structures (in SDF format)
     * @return a list of compounds.
     */
    static List<Molecule> readStructures(final String structures) throws IOException {
        // Null or empty input yields an immutable empty list rather than null.
        if (structures == null || structures.isEmpty()) {
            return Collections.emptyList();
        }
        final List<Molecule> res = new ArrayList<>();
        final ByteArrayInputStream input = new ByteArrayInputStream(structures.getBytes(IO.UTF8));
        final MoleculeImporter importer = new MoleculeImporter(input, null, IO.UTF8.displayName());

        try {
            Molecule m;
            while ((m = importer.read()) != null) {
                // Each molecule is canonicalized before it is collected.
                res.add(OSRResultCanonicalizer.canonicalize(m));
            }
        } catch (final RuntimeException e) {
            // Parser runtime failures are rewrapped so callers handle one checked exception type;
            // the importer is closed either way.
            throw new IOException("Runtime exception caught", e);
        } finally {
            importer.close();
        }
        return res;
    }

}

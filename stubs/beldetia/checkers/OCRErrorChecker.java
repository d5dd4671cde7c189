// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/**
 * Looks for typical structure recognition (OCR/OSR) mistakes. This stand-in knows none, so it finds nothing.
 */
public class OCRErrorChecker {
    /** @return null: no error found */
    public StructureCheckerResult check(Molecule molecule) {
        return null;
    }
}

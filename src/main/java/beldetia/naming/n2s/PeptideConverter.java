/*
 * Recognizes peptide names written as runs of three-letter residue codes, either joined
 * ("AlaGlySer") or dash-separated ("Ala-Gly-Ser"), and imports them with the "peptide:3" format.
 * convert picks the matching check and reduces the dashed form to the joined one before import.
 * Names of five characters or fewer are not converted here. A lone three-letter amino acid is
 * rejected with an exception when the groups option is off.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.peptide.AminoAcidSource;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PeptideConverter implements NameConverter {

    public static boolean isPeptide(String name) {
        return isPeptideNoDash(name) || isPeptideDash(name);
    }

    /**
     * Accepts lengths divisible by three where each triple is an uppercase letter followed by two
     * lowercase ASCII letters; an empty string skips the loop and returns true.
     */
    private static boolean isPeptideNoDash(String name) {
        int len = name.length();
        if (len % 3 != 0) {
            return false;
        }
        // This is a shortcut only, because a dash at index 3 would also fail the uppercase check
        // below.
        if (len > 3 && (name.charAt(3) == '-')) { // dashed form is handled by isPeptideDash
            return false;
        }
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            if ((i % 3) == 0) {
                if (c < 'A' || c > 'Z') {
                    return false;
                }
            } else {
                if (c < 'a' || c > 'z') {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isPeptideDash(String name) {
        int len = name.length();
        // n residues give 4n-1 characters, so valid lengths leave remainder 3 mod 4; "Ala-Gly" has
        // 7.
        if (len % 4 != 3) {
            return false;
        }
        int cur = 0;
        while (cur < len) {
            char c = name.charAt(cur++);
            if (c < 'A' || c > 'Z') {
                return false;
            }
            c = name.charAt(cur++);
            if (c < 'a' || c > 'z') {
                return false;
            }
            c = name.charAt(cur++);
            if (c < 'a' || c > 'z') {
                return false;
            }
            // The last residue has no trailing dash, and stopping here also keeps charAt from
            // reading past the end.
            if (cur == len) {
                break;
            }
            c = name.charAt(cur++);
            if (c != '-') {
                return false;
            }
        }
        return true;
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        int len = name.length();
        // The exception is thrown only when groups conversion is off and the name is exactly a
        // known three-letter code.
        if (len == 3 && isAminoAcid(name) && !N2S.getOptions().convertGroups) { // amino acid and -groups option turned off
            throw new NameFormatException.FilteredCase(
            "Amino acid " + name + " not converted because the option -groups was used");
        }
        if (len <= 5) {
            // single amino acids and shorter names are not converted here
            return null;
        }
        Molecule res;
        if (isPeptideNoDash(name)) {
            res = convertNoDash(name);
        } else if (isPeptideDash(name)) {
            res = convertDash(name);
        } else {
            return null;
        }
        res.setProperty("type", "peptide");
        return res;
    }
    
    private Molecule convertNoDash(String name) throws NameFormatException {
        // Repeats the case pattern of isPeptideNoDash; both callers pass names that already
        // satisfy it.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((i % 3) == 0) {
                if (c < 'A' || c > 'Z') {
                    return null;
                }
            } else {
                if (c < 'a' || c > 'z') {
                    return null;
                }
            }
        }
        try {
            return MolImporter.importMol(name, "peptide:3");
        } catch (MolFormatException e) {
            throw new NameFormatException("Not a peptide: " + name, e);
        }
    }
    
    private Molecule convertDash(String name) throws NameFormatException {
        assert isPeptideDash(name);
        int len = name.length();
        // For "Ala-Gly-Ser" (length 11), blocks is (11+1)/4 = 3, giving a 9-character buffer; the
        // loop copies offsets 0, 4 and 8 and drops each dash.
        int blocks = (len + 1) / 4;
        StringBuilder noDash = new StringBuilder(blocks * 3);
        for (int cur = 0; cur < len; cur += 4) {
            noDash.append(name, cur, cur + 3);
        }
        return convertNoDash(noDash.toString());
    }

    /**
     * Built once at class load from the amino acid source's three-letter import names; lookup is
     * case-sensitive.
     */
    private static final Set<String> threeLetterAminoAcids =
            new HashSet<>(Arrays.asList(AminoAcidSource.getInstance().getImportNamesWithThreeLetters()));

    public static boolean isAminoAcid(String name) {
        return threeLetterAminoAcids.contains(name);
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true; // prefix mode is always allowed
    }
}

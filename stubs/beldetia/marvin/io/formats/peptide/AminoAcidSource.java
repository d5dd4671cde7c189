// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io.formats.peptide;

/**
 * The 20 standard amino acids.
 */
public final class AminoAcidSource {
    private static final AminoAcidSource INSTANCE = new AminoAcidSource();

    /** Name and three-letter code of each standard amino acid. */
    private static final String[][] AMINO_ACIDS = {
        {"alanine", "Ala"}, {"arginine", "Arg"}, {"asparagine", "Asn"}, {"aspartic acid", "Asp"},
        {"cysteine", "Cys"}, {"glutamine", "Gln"}, {"glutamic acid", "Glu"}, {"glycine", "Gly"},
        {"histidine", "His"}, {"isoleucine", "Ile"}, {"leucine", "Leu"}, {"lysine", "Lys"},
        {"methionine", "Met"}, {"phenylalanine", "Phe"}, {"proline", "Pro"}, {"serine", "Ser"},
        {"threonine", "Thr"}, {"tryptophan", "Trp"}, {"tyrosine", "Tyr"}, {"valine", "Val"},
    };

    private AminoAcidSource() {
    }

    public static AminoAcidSource getInstance() {
        return INSTANCE;
    }

    /**
     * @return the names of the amino acids in their three-letter form, e.g. "Ala", as the peptide importer
     * accepts them (an upper-case letter followed by two lower-case ones)
     */
    public String[] getImportNamesWithThreeLetters() {
        String[] res = new String[AMINO_ACIDS.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = AMINO_ACIDS[i][1];
        }
        return res;
    }
}

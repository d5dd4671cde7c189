package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * This is a helper converter which does not actually convert any names. It accepts
 * or rejects names based on heuristic criteria, to see whether a given name isn't a
 * prefix of another name. Accepted names yield an empty molecule carrying the name.
 */
class CandidateConverter implements NameConverter {
    /**
     * Shared single instance; the converter keeps no per-call state.
     */
    static final NameConverter instance = new CandidateConverter();
    /**
     * Names shorter than this are never accepted as candidates.
     */
    private static final int minLength = 15;

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (!isNameCandidate(name)) {
            return null;
        }

        Molecule res = new Molecule();
        res.setName(name);
        return res;
    }

    private boolean isNameCandidate(String name) throws NameFormatException {
        if (name.isEmpty()) return false;
        // All checks below use the standardized name, not the input.
        name = Standardize.get(name);

        ArrayList<Token> tokens;
        try {
            tokens = NameLexer.parse(name, N2S.getOptions().ocrCorrection);
        } catch (NameFormatException e) {
            // A lexer failure is not fatal; the name falls through to the text heuristics.
            tokens = null;
        }

        if (tokens != null) {
            //could be valid and full or invalid and partial name
            try {
                // The parse result is discarded; only whether parsing throws matters. A lexable
                // name that fails to parse is reported as a prefix of some longer name.
                new RevolutionParser().parse(tokens, N2S.getOptions().dataMining);
            } catch (RuntimeException e) {
                throw new NamePrefixException(name);
            }
            // A short lexable name throws NamePrefixException instead of returning false.
            if (name.length() < minLength) throw new NamePrefixException(name);
            return true;
        }
        //heuristic checks for names the lexer could not handle
        if (name.length() < minLength) return false;
        if (!name.contains("yl")) return false;
        if (!name.contains("-")) return false;
        if (name.contains(" ")) return false;
        return true;
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}

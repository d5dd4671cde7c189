/*
 * Converts a systematic chemical name to a Molecule: the name is rewritten, split into tokens by
 * NameLexer and parsed by RevolutionParser, and the structure is then checked for element names
 * and valence errors. A RuntimeException from parsing or checking becomes a NameFormatException,
 * or a NamePrefixException in data-mining mode, with the tokens attached. In identify mode with at
 * least five tokens, a molecule holding only the name is returned instead. Valence repair changes
 * atoms in place. The prefixMode field must be set through setPrefixMode before convert, because
 * both lexing and parsing read it.
 */
package beldetia.naming.n2s;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

class SystematicConverter implements NameConverter {
    
    private boolean prefixMode;
    
    public Molecule convert(String name) throws NameFormatException {
        // Blacklisted words return null instead of throwing, so the caller gets no structure and
        // no error.
        if (blackListed(name)) {
            return null;
        }
        name = LanguageRewriter.rewrite(name);
        ArrayList<Token> tokens = NameLexer.parse(name, 
                prefixMode || N2S.getOptions().ocrCorrection);
        // The token count is taken before parsing so the identify fallback can use it: 5 tokens
        // return a name-only candidate, while 4 tokens rethrow.
        int initialTokenNumber = tokens.size();
        try {
            Str root = new RevolutionParser().parse(tokens, prefixMode);
            Molecule mol = root.getCompleteStructureClear();
            check(mol, name);
            // The shared state is marked systematic only after check succeeds; a valence failure
            // leaves it unset.
            N2S.getState().systematic = true;
            return mol;
        } catch (RuntimeException e) {
            Options options = N2S.getOptions();
            if (options.identify && initialTokenNumber >= 5) {
                return nameCandidate(name);
            }
            NameFormatException nfe;
            if (options.dataMining) {
                nfe = new NamePrefixException(name);
            } else {
                // If the exception has no message, its first stack frame is added so the error
                // text still shows where the failure happened.
                if (e.getMessage() == null && e.getStackTrace().length > 0) {
                    nfe = new NameFormatException(e.toString() + "::" + e.getStackTrace()[0].toString(), e);
                } else {
                    nfe = new NameFormatException(e);
                }
            }
            if (tokens != null) {
                Bridge.setTokens(nfe, tokens);
            }
            throw nfe;
        }
    }
    
    private Molecule nameCandidate(String name) {
        Molecule m = new Molecule();
        m.setName(name);
        return m;
    }
    
    static void check(Molecule mol, String name) throws NameFormatException.FilteredCase {
        if (N2S.getOptions().convertElements != Options.OnOffDefault.On) {
            ElementConverter.reportNonConversionIfElement(mol, name);
        }
        checkValence(mol);
    }

    /**
     * Checks valence error with the help of valency checker and the {@link Util#findValenceErrors(Molecule)} method.
     * If needed, performs valence fix steps.
     */
    private static void checkValence(Molecule mol) {
        if (!N2S.getOptions().valenceCheck) {
            return;
        }
        N2SValenceErrorChecker checker = new N2SValenceErrorChecker();
        StructureCheckerResult result = checker.check(mol);
        // Atoms flagged by the checker are repaired first, then those found by
        // Util.findValenceErrors; if any atom cannot be fixed, a RuntimeException is thrown, and
        // convert turns it into a NameFormatException.
        if (result != null && !valenceFixes(result.getAtoms())) {
            throw new RuntimeException("Valence error");
        }
        List<MolAtom> valenceErrors = Util.findValenceErrors(mol);
        if (valenceErrors != null && !valenceFixes(valenceErrors)) {
            throw new RuntimeException("Valence error (special check)");
        }
    }

    private static boolean valenceFixes(List<MolAtom> errors) {
        for (MolAtom atom : errors) {
            if (!fixValence(atom)) {
                return false;
            }
        }
        return true;
    }

    private static boolean fixValence(MolAtom atom) {
        // The parent's grinvCC is saved here, and the fix counts only if that value differs at the
        // end; with no change, false is returned and the atom is left as it is.
        long grinv = atom.getParent().getGrinvCC();
        if (atom.getValenceProp() != -1) {
            atom.setValenceProp(-1);
            atom.getParent().incGrinvCCOnly();
        }
        int valence = atom.getValence();
        int hCount = atom.getImplicitHcount();
        int charge = atom.getCharge();
        int radical = atom.getRadical();
        switch (atom.getAtno()) {
            case 7: // pentavalent N+: detach halogen ligands as halide anions
                if (valence == 5 && charge == 1) {
                    for (MolAtom n : atom.getLigands()) {
                        if (Chem.isHalogen(n)) {
                            atom.getParent().removeBond(atom.getBondTo(n));
                            n.setCharge(-1);
                            n.valenceCheck();
                        }
                    }
                }
                break;
            // A neutral trivalent S with no H and no radical that has a single bond to O(-)
            // becomes S=O with a neutral O; with no such neighbour, one implicit H is added
            // instead.
            case 16:
                if (valence == 3 && hCount == 0 && charge == 0 && radical == 0) {
                    // Turn a single bonded O(-) neighbour into S=O
                    MolAtom Ominus = getNeighbour(atom, 1, 8, -1);
                    if (Ominus != null) {
                        Ominus.setCharge(0);
                        atom.getBondTo(Ominus).setType(2);
                    } else {
                        // Add H
                        atom.setImplicitHcount(1);
                    }
                }
            default:
                break;
        }
        if (atom.getParent().getGrinvCC() == grinv) {
            return false;
        }
        atom.valenceCheck();
        return !atom.hasValenceError();
    }

    /**
     * Returns the first ligand that matches the element, the charge and the bond type, or null if
     * none does.
     */
    private static MolAtom getNeighbour(MolAtom atom, int bondType, int atno, int charge) {
        for (MolAtom ligand : atom.getLigands()) {
            if (ligand.getAtno() == atno && ligand.getCharge() == charge) {
                MolBond bond = atom.getBondTo(ligand);
                if (bond.getType() == bondType) {
                    return ligand;
                }
            }
        }
        return null;
    }

    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode = prefixMode;
        // Always reports that prefix mode is supported.
        return true;
    }
    
    private static boolean blackListed(String name) {
        // Matching is done on the lowercased name, so "Tell" and "TELL" are blacklisted as well.
        name = name.toLowerCase();
        if (name.endsWith(" but")) {
            return true;
        }
        if (name.equals("tell") || name.equals("formal") || name.equals("germ") || name.equals("voltage")) {
            return true;
        }
        return false;
    }
    
}

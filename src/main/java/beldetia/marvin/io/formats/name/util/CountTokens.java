package beldetia.marvin.io.formats.name.util;

import beldetia.common.util.IntMap;
import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SpecialStr;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CountTokens {
	CountTokens() {
		
	}
	
	/**
	 * args[0] is a molecule file whose names are counted; the token counts
	 * are printed to standard output (tab delimited).
	 * @param args
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// args[0] must be given; without it the array access throws before any file is read.
		String in = args[0];
		CountTokens counter = new CountTokens();
		counter.loadFile(in);
		counter.writeTokens();	
	}

	void loadFile(String file) throws IOException {
		MolImporter imp = new MolImporter(file);
		Molecule m;
		// read() returning null marks the end of the file; molecules without a name are skipped by
		// processName.
		while ((m = imp.read()) != null) {
			processName(m.getName());
		}
		
	}

	public void processName(String name) {
		if (name == null || name.length() == 0) return;
		// Several names in one field are separated by ';'; each is counted on its own.
		// String.split drops trailing empty parts.
		String[] names = name.split(";");
		for (String n : names) {
			processNamePart(n.trim());
		}
	}

	void processNamePart(String name) {
		for (Token t : listTextTokens(name)) {
			processToken(t);
		}
	}

	private void processToken(Token t) {
		// Counts are kept per token name, so equal names from different token objects add up.
		tokens.inc(t.getName());
		
	}

	private IntMap<String> tokens = new IntMap<String>();

	public List<Map.Entry<String, Integer>> getTokens() {
		return tokens.getSortedEntriesDescending();
	}
	
	private void writeTokens() {
		for (Map.Entry<String, Integer> token : tokens.getSortedEntriesDescending()) {
			// One line per token: the count, a tab, then the token name.
			System.out.println(token.getValue() + "\t" + token.getKey());
		}
		
	}

    /**
     * @param name The original name.
     * @return A {@link List} of the names of the text tokens resulted by parsing the input
     * string with {@link NameLexer}. Tokens inside brackets are flattened; separators,
     * numbers and locant lists are left out.
     */
    public static List<String> listTextTokensNames(String name) {
        List<Token> tokens = listTextTokens(name);
        ArrayList<String> res = new ArrayList<String>(tokens.size());
        for (Token t : tokens) {
            res.add(t.getName());
        }
        return res;
    }
    public static List<Token> listTextTokens(String name) {
        List<Token> res = new ArrayList<Token>();
        // Standardize runs first, so both the lexer and the foreign-language fallback see the same
        // form of the name.
        name = Standardize.get(name);
        
        try {
            // Tokens are only added after parse returns, so a failure inside parse leaves res
            // empty.
            List<Token> tokens = NameLexer.parse(name, false);
            for (Token t : tokens) {
                addTokens(t, res);
            }
        } catch (UnknownTokenException e) {
            // Possibly a name in a foreign language: store its words separately if it
            // can be split, otherwise store the unknown token.
            String[] tokens = splitForeignLanguageTokens(name);
            // The split is used only if it gives more than one word; otherwise just the unknown
            // token from the exception is counted, not the whole name.
            if (tokens != null && tokens.length > 1) {
                for (String token : tokens) {
                    res.add(new SpecialStr(token));
                }
            } else {
                res.add(new SpecialStr(e.getUnknownToken()));
            }
        } catch (NameFormatException e) {
            // unparsable name: tokens collected so far are returned
        } catch (NameImportException e) {
            // unparsable name: tokens collected so far are returned
        } catch (RuntimeException e) {
            // parser failure: tokens collected so far are returned
        }
        return res;
    }

    private static String[] splitForeignLanguageTokens(String unknownToken) {
        return LanguageRewriter.tokenize(unknownToken);
    }

    static void addTokens(Token t, List<Token> res) {
        if (t instanceof BracketToken) {
            // Recursion flattens brackets nested to any depth; the bracket token itself is never
            // added.
            for (Token subtoken : ((BracketToken) t).inside) {
                addTokens(subtoken, res);
            }
            return;
        }
        // Number is fully qualified because the simple name would resolve to java.lang.Number.
        if (t instanceof Separator || t instanceof beldetia.naming.n2s.lex.data.Number
                || t instanceof LocantList) {
            return;
        }
        res.add(t);
    }
}

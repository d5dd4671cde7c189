/*
 * A command-line tool that traces one name through the import steps and prints every intermediate
 * form. The name comes from the single argument, or else from the first line of the file
 * n2s.debug. Standardization, language rewriting and stage-1 OCR correction are each printed when
 * they change the name. process then prints the token tree, the parsed structure as CXSMILES, and
 * that structure again after SystematicConverter.check. If processing fails, stage-2 and stage-3
 * corrections are tried, as in N2S's OCR retry.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.util.CountTokens;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.Dearomatizer;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class NameImportDebugger {


    public static void main(String args[]) throws MolFormatException {
    	String name;
    	// Zero arguments, or more than one, fall back to reading the file.
    	if (args.length == 1) {
    		name = args[0];
    	} else {
    		name = readDebuggingInstructions();
    	}
        System.out.println("Name:       " + name);
        String standardized = Standardize.get(name);
        if (!standardized.equals(name)) {
        	System.out.println("Std:        " + standardized);
        	name = standardized;
        }
        String translated = LanguageRewriter.rewrite(name);
        if (translated != name) {
        	System.out.println("Original tokens: " + CountTokens.listTextTokensNames(name));
        	System.out.println("Translated: " + translated);
        	name = translated;
        }
        String corrected = OcrCorrector.correctOCRerrors(name);
		if (!corrected.equals(name)) {
			System.out.println("Corrected:  " + corrected);
			name = corrected;
		}
        
    	System.out.println();
    	try {
    		process(name);
    	} catch (Exception e1) {
    		corrected = OcrCorrector.correctOCRerrorsStage2(name);
    		if (!corrected.equals(name)) {
    			System.out.println("Corrected: " + corrected);
    			name = corrected;
    			try {
    				process(name);
    				return;
    			} catch (Exception e) {
    			}
        	}
    		corrected = OcrCorrector.correctOCRerrorsStage3(name);
    		if (!corrected.equals(name)) {
    			System.out.println("Corrected: " + corrected);
    			name = corrected;
    			process(name);
    			return;
    		}
    		e1.printStackTrace();
    	}
    }

	private static void process(String name) throws NameFormatException {
		boolean dataMining = false;
        try {
			// This first lexing pass only prints tokens, and its errors are printed and ignored.
			// The lexer runs again below for the parser, so a lexer failure surfaces there as a
			// thrown exception.
			ArrayList<Token> list = NameLexer.parse(name, dataMining);
			printTokens(list);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

        String oldSmiles = null;
        System.out.println("\nREVOLUTION 2");
		// These static debug flags are never reset, so they stay on for later calls in the same
		// JVM.
		RevolutionParser.debug = true;
		Dearomatizer.dbg = true;
		ArrayList<Token> list = NameLexer.parse(name, dataMining);
		Str s = new RevolutionParser().parse(list, dataMining);
		System.out.println();
		Molecule res = s.getCompleteStructureClear();
		String newSmiles;
		try {
			newSmiles = res.toFormat("cxsmiles");
		} catch (Exception e) {
			// If CXSMILES export fails, the formatted display is used instead, marked when the
			// atoms have a valence error.
			newSmiles = displayMolecule(res);
		}
		System.out.println(newSmiles);
		// check can change res in place; comparing the two exports shows whether it did.
		SystematicConverter.check(res, name);
		String fixedSmiles;
		try {
			fixedSmiles = res.toFormat("cxsmiles");
		} catch (Exception e) {
			fixedSmiles = displayMolecule(res);
		}
		if (!fixedSmiles.equals(newSmiles)) {
			System.out.println("Fixed to: " + fixedSmiles);
			newSmiles = fixedSmiles;
		}
        if (oldSmiles != null && !newSmiles.equals(oldSmiles)) {
        	System.out.println(oldSmiles + " !=");
        }
	}

	/**
	 * Four columns: name, simple class name, value and type. The class name is cut after its last
	 * '.', so "class a.b.Foo" becomes "Foo".
	 */
	private static String[] getTokenInfo(Token token) {
		String[] info = new String[4];
        info[0] = token.getName();
        info[1] = token.getClass().toString();
        int index = info[1].lastIndexOf('.');
        info[1] = info[1].substring(index+1);
        info[2] = token.getValue();
        info[3] = token.getTypeInString();
		return info;
	}

	private static void test(String name) {
		try {
			System.out.println(new NameImport().importName(name).toFormat("mrv"));
		} catch (MolFormatException e) {
			System.out.println(e.toString());
			e.printStackTrace(System.out);
		} 
		
	}

	private static String readDebuggingInstructions() {
		BufferedReader r;
		try {
			// Only the first line is used; an empty file yields null.
			r = new BufferedReader(new FileReader("n2s.debug"));
			return r.readLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String displayMolecule(Molecule molecule) {
		String res = Formats.display(molecule);
		if (molecule.hasValenceError()) {
			res += " [valence error]";
		} 
		return res;
	}

    private static void printTokens(ArrayList<Token> list) {
    	printTokens(list, 0);
    	System.out.println();
	}

    /**
     * The inside of each BracketToken is printed recursively, one tab deeper per level. Fields
     * shorter than 8 characters get an extra tab so the columns line up.
     */
    private static void printTokens(ArrayList<Token> list, int depth) {
		for (int i = 0; i < list.size(); i++) {
			for (int j = 0; j < depth; j++) {
				System.out.print('\t');
			}
			Token token = list.get(i);
	        String[] info = getTokenInfo(token);
	        for (int j = 0; j < info.length; j++) {
	        	System.out.print(info[j] + "\t");
		        if (info[j].length() < 8) {
		        	System.out.print("\t");
		        }
	        }
	        System.out.println();
			if (token instanceof  BracketToken) {
				BracketToken bracket = (BracketToken) token;
				printTokens(bracket.getInside(), depth+1);
			}
		}
	}
}

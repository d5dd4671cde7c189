/*
 * Finds runs of characters from a configurable set that may spell a compound name, and trims each
 * run to a plausible name. A recognizer is built only through create, which adds fixed characters
 * and rule tokens, then derives the narrower set of characters that may open a name. findNamePart
 * returns the best single run, while findNameCandidates collects mostly-CJK runs joined by one
 * unknown character. Both use result for trimming.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.Standardize;
import beldetia.util.IO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Finds runs of characters in text that may form compound names.
 */
public class NameRunRecognizer {
    
    /**
     * Characters that may occur inside compound names.
     */
    public BitSet validChars;
	
	/**
	 * The valid characters without spaces, lowercase letters, closing brackets
	 * and some other characters that may not start a name.
	 */
	private BitSet validStartChars;
	
	/**
	 * @param initialValidChars the initial set of valid characters, extended here
	 */
    private NameRunRecognizer(BitSet initialValidChars) {

        // Cloned so that the additions below leave the caller's set unchanged.
        validChars = (BitSet) initialValidChars.clone();
        
        // digits and punctuation
        addChars("0123456789");
        addChars("₀₁₂₃₄₅₆₇₈₉"); // subscript digits
        addChars("．,'’′－−_");

		// brackets
        addChars("(){}[]【】〈〉");
        
        // letters
		addChars(" HRSEZ");
		addChars("NOP");
		addChars("M");
		addChars("abcd");
		addChars("h");
		addChars("sec");
		addChars("tert");
		addChars("C");

		addChars("=＝");
		addChars("αβγδ");
		addChars("lI");
		addChars("\u66f1");
		addChars("\u57b8");
		addChars("\u7b28");
		addChars("\u6c23");
		addChars("\u514b");
		// Greek letters and dashes
		addChars("\u0397");
		addChars("\u30fb\u2010\u2012\u2013\u2014\u2015\u2212\uff0d");
    }
	
	/**
	 * The rule list is read as token/value pairs and only the tokens are used, so it must have
	 * even length; an odd count makes the second next() throw NoSuchElementException.
	 * validStartChars is derived after every token is added.
	 */
	public static NameRunRecognizer create(List<String> prRules, BitSet validChars) {
		NameRunRecognizer res = new NameRunRecognizer(validChars);
		
		String token;
		
		Iterator<String> it = prRules.iterator();
		
		// the rules come in token/value pairs; the characters of each token are valid
		while (it.hasNext()) {
			token = it.next();
			it.next();
			res.addChars(token);
		}

        res.validStartChars = retainValidStarts(res.validChars);
        return res;
	}

	private static BitSet retainValidStarts(BitSet validChars) {
		BitSet validStartChars = (BitSet) validChars.clone();
		// A name may not open with a space, an ASCII lowercase letter or a closing round, square
		// or curly bracket; the two characters cleared below are removed in the same way.
		validStartChars.clear(' ');

		for (char c = 'a'; c <= 'z'; c++) 
				validStartChars.clear(c);
		validStartChars.clear(')');
		validStartChars.clear(']');
		validStartChars.clear('}');
		validStartChars.clear('\u4ee3');
		validStartChars.clear('\u7684');
		return validStartChars;
	}

    private void addChars(String token) {
        for (int i = token.length(); --i >= 0;) {
            char c = token.charAt(i);
            validChars.set(c);
        }
    }

    /**
     * Returns the highest-scoring run, trimmed by result, or null when there is none. A run starts
     * at a validStartChars character and extends while characters are in validChars. Its score is
     * its length minus its spaces, so a 7-character run with 2 spaces scores 5. Only a strictly
     * higher score replaces the best, so ties keep the earlier run.
     */
    public String findNamePart(String text) {
    	boolean dbg = false;
    	int len;
        int cur = 0;
        int bestLen = 0;
        int bestScore = 0;
        int bestStart = -1;
        
        len = text.length();
        boolean afterSpace = true;
        
        // cur will always be at the beginning of a new chunk.
        while (cur < len) {
            // proceed to name start
            while (cur < len) {
            	char c = text.charAt(cur);
                if (validStartChars.get(c)) {
                	break;
                }
                cur++;
            }
            int start = cur;
            // proceed to the end of name
            int discount = 0;
            while (cur < len) {
            	char c = text.charAt(cur);
            	if (!(validChars.get(c))) {
            		break;
            	}
                cur++;
                if (c == ' ') {
                	discount++;
                	afterSpace = true;
                }
            }
            int runLen = cur - start;
            int runScore = runLen - discount;
            if (runScore > bestScore) {
            	bestStart = start;
                bestLen = runLen;
                bestScore = runScore;
                
                // Because afterSpace is set true before the loop, this stops the scan at the first
                // new best run longer than five characters.
                if (bestLen > 5) {
                	if (afterSpace)
                		break;
                }
            }
        }
        if (bestLen < 1)
        	return null;
        String res = result(text, bestStart, bestLen);
        
        return res; 
    }
    
    /**
     * Cuts text[start, start+len) and strips characters that cannot begin or end a name, repeating
     * at each end until nothing more is cut. It then drops trailing connector characters, a
     * leading Roman-numeral label and a leading bracketed number.
     */
    private String result(String text, int start, int len) {
    	String res = text.substring(start, start + len);
    	while (!res.isEmpty()) {
        	int toCut = isNotStartingCharacter(res.charAt(0), res);
        	if (toCut > 0)
        		res = res.substring(toCut);
        	else
        		break;
    	}
    	while (!res.isEmpty()) {
        	int toCut = isNotEndingCharacter(res.charAt(res.length() - 1), res);
        	if (toCut > 0)
        		res = res.substring(0, res.length() - toCut);
        	else
        		break;
    	}
    	
    	int length = res.length();
		if (length > 0) {
			char last = res.charAt(length - 1);
	    	// The last character is removed together with a hyphen just before it, so X-对 becomes
	    	// X.
	    	if ("对异".indexOf(last) != -1) { // trailing "对" or "异", with a preceding hyphen
				if (length >= 2) {
					char prev = res.charAt(length - 2);
					if (prev == '-') {
						length--;
						res = res.substring(0, length);
					}
				}
				res = res.substring(0, length - 1);
	    	}
		}
		len = res.length();
    	if (len >= 2 && res.charAt(len - 2) == '的')
   			res = res.substring(0, len - 2);

    	// drop a leading Roman numeral label
    	if (res.startsWith("-") && start > 0 && isRomanNumeralLetter(text.charAt(start - 1))) {
    		int nameStart = 1;
    		while (nameStart < res.length() && Util.isDigit(res.charAt(nameStart)))
    			nameStart++;
    		if (nameStart - start <= 4) {
    			return res.substring(nameStart);
    		}
    	}
    	// A run that itself opens with Roman-numeral letters, a hyphen and digits, such as
    	// IV-12ABC, is cut to ABC if the length test passes.
    	if (!res.isEmpty() && isRomanNumeralLetter(res.charAt(0))) {
    		int nameStart = 1;
    		while (nameStart < res.length() && isRomanNumeralLetter(res.charAt(nameStart)))
    			nameStart++;
    		if (nameStart < res.length() && res.charAt(nameStart) == '-') {
    			nameStart++;
    			while (nameStart < res.length() && Util.isDigit(res.charAt(nameStart)))
    				nameStart++;
    			if (nameStart - start <= 6) {
    				return res.substring(nameStart);
    			}
    		}
    	}
    	
    	res = removeLeadingNumber(res);
    	
    	return res;	
    }
    
    /**
     * Removes a leading number in brackets.
     */
    private String removeLeadingNumber(String name) {
    	// The group is stripped only when it opens with a bracket TextUtils can close, closes
    	// within the first nine characters and holds a number; (3)X becomes X, and anything else
    	// is returned unchanged.
    	if (name.length() == 0)
    		return name;
		char open = name.charAt(0);
		char close = TextUtils.correspondingClosingBracket(open);
		if (close == '\0')
			return name;
		int closeIndex = name.indexOf(close, 1);
		if (closeIndex == -1 || closeIndex > 8) {
			return name;
		}
    	String inside = name.substring(1, closeIndex);
		if (! TextUtils.isNumber(inside, true)) {
			return name;
		}
		return name.substring(closeIndex + 1);
    }


    /**
     * Returns how many characters to cut from the front: one for the three listed closing
     * brackets, otherwise zero, which ends the trimming loop.
     */
    private int isNotStartingCharacter(char c, String name) {
    	switch (c) {
    	case '】':
    	case '）':
    	case '］':
    		return 1;
    	default:
    		return 0;
    	}
    }
    
    /**
     * Returns how many characters to cut from the end, where zero means the name may end here. A
     * listed character is cut alone or together with the hyphen before it, so A-3 becomes A, and
     * any ASCII lowercase letter is cut singly.
     */
    private int isNotEndingCharacter(char c, String name) {
    	if ("([{0123456789I克的０１２３４５６７８９（）=＝．，ｇｌｍｏ【".indexOf(c) != -1) {
        	// Special handling of number followed by hyphen
        	if (name.length() > 1 && ((name.charAt(name.length() - 2) == '-')))
        		return 2;
        	return 1;
    	} 
    	if (c >= 'a' && c <= 'z')
    		return 1;
    	if (name.length() <= 1)
    		return 0;
    	// Sometimes names are followed by a compound code in parentheses.
    	if (c == ')' && isDigitLike(name.charAt(name.length() - 2))) {
    		int numberLength = 2;
	        for (; numberLength < name.length(); numberLength++) {
	        	c = name.charAt(name.length() - numberLength - 1);
			    if (!isDigitLike(c))
			    	break;
			}
	        return numberLength;
    	}
    	return 0;
    }
    
    /**
     * ASCII digits, the letter I, hyphen and underscore count as parts of a code number.
     */
    private boolean isDigitLike(char c) {
    	switch (c) {
    	case 'I':
    		return true;
    	}
    	if (c >= '0' && c <= '9')
    		return true;
		switch (c) {
		// parts of composite numbers may be connected with dashes or underscores
		case '-':
		case '_':
			return true;
		default:
			return false;
		} 
    }
    
	private boolean isRomanNumeralLetter(char c) {
		return "IVX".indexOf(c) != -1;
	}
    
	// Characters that end a candidate run.
	final String knownInvalidChars = "、的和或；。在与/中如%为个取其种使是类将成应产于通混";

	static final private boolean dbg = false;
			
	/**
	 * Standardizes the text, then walks it run by run. A run ended by a character in
	 * knownInvalidChars is dropped. Otherwise its ending character is treated as a joiner, and the
	 * following valid run is appended. The joined span must be at least six characters both before
	 * and after trimming, and at least half CJK unified ideographs, so a 9-character candidate
	 * needs 4. Each entry is the joining characters, tab-escaped, then a tab, then the candidate.
	 */
	List<String> findNameCandidates(String text) {
		
		text = Standardize.get(text);
		
        List<String> res = new ArrayList<String>();
        int len = text.length();
        int cur = 0;
        
        // cur will always be at the beginning of a new chunk.
        NEXT:
        while (true) {
        	// proceed to name start
            while (cur < len) {
            	char c = text.charAt(cur);
                if (validChars.get(c)) {
                	break;
                }
                cur++;
            }
	        if (cur == len)
	        	return res;
            int start = cur;
            // proceed to the end of name
            while (true) {
            	char c = text.charAt(cur);
            	if (!(validChars.get(c))) {
            		break;
            	}
                cur++;
                // A run that reaches the end of the text ends the scan and is never reported.
                if (cur == len)
                	return res;
            }
            
            // cur is now at the first invalid character after the run
            if (knownInvalidChars.indexOf(text.charAt(cur)) != -1) {
            	continue NEXT;
            }
            int end = cur;
                
            // an unknown character may join two runs: extend over the following valid run
            if (cur < len - 1) {
	            while (cur + 1 < len) {
	            	char c = text.charAt(cur + 1);
	            	if (!(validChars.get(c))) {
	            		break;
	            	}
	                cur++;
	            }
	            // With a following run, end moves just past it. Without one, end stays on the
	            // joiner, which is thereby excluded. cur then moves past the joiner or the
	            // appended run.
	            if (cur > end)
	            	end = cur + 1;
	            cur++;
            }
            {
            	// short runs are not reported
            	final int RUNLENGTH = 6;
                if (end >= start + RUNLENGTH) {
                	String candidate = result(text, start, end - start);
                	if (candidate.length() >= RUNLENGTH) {
                		
                		// number of CJK chars must be at least half
                		int numCJK = 0;
                		for (char c: candidate.toCharArray()) {
                			if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                				numCJK++;
                		}
                		if (numCJK < candidate.length() / 2)
                			continue NEXT;

                		String nonNamePart = nonNamePart(candidate);
                		// The joiner is the only character outside validChars a candidate can
                		// hold, so an empty result means it was trimmed away or never included.
                		if (nonNamePart.isEmpty()) {
                			continue NEXT;
                		}
                		res.add(nonNamePart.replace("\t", "\\t") + "\t" + candidate);
                	}
                }
                
            }            
            
            if (cur == len) 
            	return res;
        }
	}
	
	private String nonNamePart(String candidate) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < candidate.length(); i++) {
			char c = candidate.charAt(i);
			if (! validChars.get(c)) {
				res.append(c);
			}
		}
		return res.toString();
	}

	/**
	 * With the single argument -files, reads file names from standard input and writes each file's
	 * candidates to that name plus .candidates; otherwise reads all of standard input and prints
	 * one candidate per line.
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException {
	    
	    if (args.length == 1 && args[0].equals("-files")) {
	        Iterable<String> files = IO.readLines(new BufferedReader(new InputStreamReader(System.in)));
	        for (String filename: files) {
	            File file = new File(filename);
	            System.out.print(file);
	            InputStream in = IO.fileInputStream(file);
	            List<String> candidates = findCandidates(in);
	            write(candidates, new File(file + ".candidates"));
	            
	            System.out.println();
	        }
	    } else {
	        List<String> candidates = findCandidates(System.in);
	        for (String candidate: candidates) {
	            System.out.println(candidate);
	        }
	    }
	}
	
	private static void write(List<String> candidates, File file) throws IOException {
	    BufferedWriter w = new BufferedWriter(new FileWriter(file));
	    for (String candidate: candidates) {
	        w.write(candidate);
	        w.write('\n');
	    }
	    w.close();
	}

    private static List<String> findCandidates(InputStream in) throws IOException {
        // Bytes are decoded with the platform default charset.
        String contents = new String(IO.readBytes(in));
        return LanguageRewriter.getNameRunRecognizer().findNameCandidates(contents);
    }

}

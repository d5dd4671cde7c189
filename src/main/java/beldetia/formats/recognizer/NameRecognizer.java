package beldetia.formats.recognizer;

import beldetia.common.util.Pair;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.n2s.CASNumberConverter;
import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.WebserviceNameConverter;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.util.LoggingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Recognizes chemical names.
 */
public class NameRecognizer
             extends Recognizer{


    /**
     * Ranks are ordered NOT < MAYBE < SURELY; isNameLine folds any other value into MAYBE_NAME.
     */
    static final int SURELY_NAME    = 2;
    private static final int MAYBE_NAME   = 1;
    private static final int NOT_NAME     = 0;

    /**
     * Asks for more lines until at least one line has been surely a name.
     */
    @Override public boolean needsMore() {
        return sureNames == 0;
    }


    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber){
        // Holds "name" only when this line makes recognition fail; the Boolean in the result is
        // always false.
        final List<String> formatNamesToRemove = new ArrayList<String>();


        if(logger.isLoggable(Level.FINEST)){
            logger.finest(String.format("Line %d: >>%s<<", lineNumber, line));
        }

        // An empty last line counts as surely a name.
        int res = isNameLine(line, isLastLine());
        if(res == SURELY_NAME){
            sureNames++;
        }

        if(recognitionFailed(res, lineNumber)){
            formatNamesToRemove.add("name");
        }
        return new Pair<Boolean, Collection<String>>(false, formatNamesToRemove);
    }


    private int sureNames = 0;

    /** Returns true if one of these conditions occurs:<br>
     *  - At the 5th line there is no name yet.<br>
     *  - After the 10th line there is at most one name yet.<br>
     *  - The line is not a name.<br>
     *  - At the last line there are fewer names than the smaller of the line number and 2.
     **/
    private boolean recognitionFailed(int res, int linenum){
        if(res==NOT_NAME) return true;
        if(linenum >= 5  && sureNames == 0) return true;
        if(linenum > 10 && sureNames <= 1) return true;         //name list with one item...
        if(isLastLine() && sureNames < Math.min(linenum, 2)) return true;
        return false;
    }


    /** Each line can end with a tab-separated
        text description (common in listings);
        it is excluded, then evaluated.
     **/
   static int isNameLine(String line, boolean isLastLine){
       // An empty line in the middle is neutral rather than rejected.
       if(line.length()==0){
           if(isLastLine) return SURELY_NAME;
           else return MAYBE_NAME;
       }

       int tab = line.indexOf('\t');
       if(tab != -1){
           // Only the text before the first tab is judged; a line with nothing but whitespace
           // before its tab is rejected.
           line = line.substring(0, tab).trim();
           if(line.length()==0) return NOT_NAME;
       }

       int isName = evaluateName(line);
       if(isName != NOT_NAME && isName != SURELY_NAME)
           return MAYBE_NAME;

       return isName;
   }


   /** Convenience method: returns evaluateName()==SURELY_NAME
    **/
    public static boolean isName(String name){
        return evaluateName(name)==SURELY_NAME;
    }



   /** Tests whether the line could be, or surely is, a
       name.
   **/
    private static int evaluateName(String name){
        // The character scan is cheap, so it runs before the parse attempt in isSurelyName.
        if(!canBeName(name)) return NOT_NAME;
        if(isSurelyName(name)) return SURELY_NAME;
        return MAYBE_NAME;
    }



    /**  Is it worth trying to apply the NameToStructure
         conversion on this String?
     **/
    private static boolean canBeName(String name){
        if(noNeedToTry(name)) return false;
        // Every character must be allowed in a name.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if(!isNameChar(c))
                return false;
        }
        return true;
    }


    private static boolean isNameChar(char c) {
        if(Character.isLetter(c)) return true;
        if(Character.isDigit(c)) return true;
        // Besides ASCII punctuation this accepts newline, soft hyphen, zero-width space, the
        // Unicode hyphen and the prime sign.
        if(" _-+()[]{},.:?$^*~'\u2032\"&#;\n\u00ad\u200B\u2010".indexOf(c) != -1) return true;
        if(isUnicodeSuperscriptNumber(c)) return true;
        if(LanguageRewriter.isAsianNameChar(c)) return true;
        return false;
    }


    /**
     * Superscript digits zero to nine: one, two and three lie in Latin-1, the rest in the
     * Superscripts block.
     */
    private static boolean isUnicodeSuperscriptNumber(char c){
        switch(c){
            case '\u00B2':
            case '\u00B3':
            case '\u00B9':
            case '\u2070':
            case '\u2074': //superscript 4
            case '\u2075':
            case '\u2076':
            case '\u2077':
            case '\u2078':
            case '\u2079':
                return true;
            default:
                return false;
        }
    }



    /**
     * Tries to parse the name and if succeeds, returns true.
     * @see canBeName
     */
    public static boolean isSurelyName(String name){
        // Empty input counts as a name, including an empty entry of a ';' separated list.
        if(name.length() == 0)
            return true;


        // CAS numbers are accepted before standardization can alter them.
        if(CASNumberConverter.isCASNumber(name))
            return true;

        name = Standardize.get(name);

        // Check whether this might be a list of names
        if(name.indexOf(';')!=-1){
            // Every entry must pass on its own; each one is standardized again in the recursive
            // call.
            String[] names = TextUtils.split(name, ';');
            for (String n : names) {
                if(! isSurelyName(n))
                    return false;
            }
            return true;
        }

        // A successful lex and parse means surely a name; any exception falls through to the
        // dictionaries.
        name = LanguageRewriter.rewrite(name).trim();
        try {
            ArrayList<Token> tokens = NameLexer.parse(name, false);
            new RevolutionParser().parse(tokens, false);
            return true;
        } catch (Exception e) {
            if(Dictionary.getTraditionalDict().containsStandardizedName(name)){
                // A dictionary hit is rejected when the blacklist gives any status other than
                // Unknown for it.
                if(Blacklist.isCommonLanguageWord(name, true, true, null)!=Blacklist.Status.Unknown)
                    return false; 
                return true;
            }
            if(Dictionary.getUserDict().containsStandardizedName(name))
                return true;

            WebserviceNameConverter.update();
            // Only converters that also implement FormatRecognizer are consulted.
            for(NameConverter cv: Bridge.getNameConverters()){
                if(cv instanceof FormatRecognizer && ((FormatRecognizer)cv).recognize(name)){
                    return true;
                }
            }
            return false;
        }
    }



    /**
     * Null returns true, so canBeName rejects it; empty returns false so an empty line can still
     * pass.
     */
    static boolean noNeedToTry(String line) {
        if(line == null) return true;
        if(line.length() == 0) return false;
        char firstChar = line.charAt(0);
        if(firstChar == '<')
            return true;
        // Both prefixes include two leading spaces.
        if(line.startsWith("  Marvin") || line.startsWith("  Mrv"))
            return true;
        return false;
    }

    /**
     * If the line looks like a name, the method returns "name".
     * 
     * TODO The Recognizer framework should be changed. The only 
     * responsibility of this class should be to decide whether a part of 
     * a given document section recognized or not, maybe together with 
     * a helpful message that tells for an easily recognizable reason why 
     * it was rejected.
     * 
     */
    @Override String guessFormat(String line) {
        // Only a sure name is reported, not a possible one.
        if(isName(line))
            return "name";
        return null;
    }


    private static final Logger logger = LoggingUtil.getLogger(NameRecognizer.class);
}

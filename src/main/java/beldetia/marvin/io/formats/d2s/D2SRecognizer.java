package beldetia.marvin.io.formats.d2s;

import beldetia.common.util.ByteVector;
import beldetia.common.util.Pair;
import beldetia.formats.recognizer.Recognizer;
import beldetia.util.LoggingUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

import org.apache.tika.Tika;

/**
 * The counters add up over all lines seen, so each test judges the text so far.
 */
public class D2SRecognizer extends Recognizer {

    private String ourFormat;

    public D2SRecognizer(String fmt) {
        ourFormat = fmt;
    }

    ByteVector data = new ByteVector();
    int nbChars;
    int nbLetters;
    int nbWhitespace;

    @Override
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int linenum) {
        int i = line.length();
        while (--i >= 0) {
            char c = line.charAt(i);
            // Tabs are the only control characters allowed.
            if (Character.getType(c) == Character.CONTROL && c != '\t') {
                // control characters rule out free text
                return notD2S;
            }
            nbChars++;
            if (Character.isLetter(c)) {
                nbLetters++;
            }
            if (Character.isWhitespace(c)) {
                nbWhitespace++;
            }
        }
        // For example, 100 chars need at least 50 letters and 5 whitespace chars. Below 20 chars,
        // nbChars/20 is 0, so the whitespace test cannot fail.
        if(notFreeTextLike())
            return notD2S;
        return new Pair<Boolean, Collection<String>>(false, Collections.<String>emptyList());
    }

    /**
     * One shared instance; it asks for "d2s" to be dropped from the candidates.
     */
    private static final Pair<Boolean, Collection<String>> notD2S =
        new Pair<Boolean, Collection<String>>(false, Collections.singletonList("d2s"));
    
    
    private boolean notFreeTextLike(){
        if(nbLetters < nbChars/2) return true;
        if(nbWhitespace < nbChars/20) return true; //too few word breaks
        return false;
    }

    private static enum Result {
        Recognized, Failed, NeedsMore
    }

    private Result recognize() {
        String mime = new Tika().detect(data.toArray());
        logger.fine("Currently recognized mime type: "+mime);
        if (mime == null) {
            return Result.Failed;
        }
        return Result.NeedsMore;
    }

    private static final Logger logger = LoggingUtil.getLogger(D2SRecognizer.class);
}

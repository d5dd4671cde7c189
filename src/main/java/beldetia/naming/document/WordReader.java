package beldetia.naming.document;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a text into words at white space, and tells where each word starts.
 * An empty line, or a sentence-breaking element of a subclass, breaks the
 * sentence: readWord then returns {@link #newSentenceMarker} before the next word.
 */
public class WordReader {
    /** Returned by {@link #readWord()} at a sentence break; compare it with ==. */
    public static final String newSentenceMarker = new String("<new sentence>");

    private static final String delimiters = " \t\n\r\f\u00A0\u3000\u2008";

    private final Reader in;
    /** Set when a sentence break was read. */
    boolean newSentence = false;
    private int characterPosition = 0;
    private int wordStart = 0;
    private int lookahead = -2;
    /** The positions, counted from 1, of the first characters of the lines after the first. */
    private final List<Integer> lineStarts = new ArrayList<Integer>();

    public WordReader(Reader in) {
        this.in = in;
    }

    /**
     * Reads the next character of the source.
     */
    int read() throws IOException {
        int c = in.read();
        if (c != -1) {
            characterPosition++;
        }
        if (c == '\n') {
            lineStarts.add(characterPosition + 1);
        }
        return c;
    }

    private int next() throws IOException {
        if (lookahead != -2) {
            int c = lookahead;
            lookahead = -2;
            return c;
        }
        return read();
    }

    /**
     * @return the next word, {@link #newSentenceMarker} after a sentence break,
     *         or null at the end of the text
     */
    public String readWord() throws IOException {
        int c;
        int newLines = 0;
        while ((c = next()) != -1 && delimiters.indexOf(c) != -1) {
            if (c == '\n' && ++newLines == 2) {
                newSentence = true;
            }
        }
        if (c == -1) {
            return null;
        }
        if (newSentence) {
            newSentence = false;
            lookahead = c;
            return newSentenceMarker;
        }
        wordStart = characterPosition;
        StringBuilder word = new StringBuilder();
        while (c != -1 && delimiters.indexOf(c) == -1 && !newSentence) {
            word.append((char) c);
            c = next();
        }
        if (c != -1) {
            lookahead = c;
        }
        return word.toString();
    }

    /**
     * @return the position of the first character of the last word in the
     *         source, counted from 1
     */
    public int getWordStart() {
        return wordStart;
    }

    /**
     * @param position the position of a source character read, counted from 1
     * @return the line of that character, counted from 1
     */
    public int getLine(int position) {
        int i = Collections.binarySearch(lineStarts, position);
        return i >= 0 ? i + 2 : -i;
    }

    /**
     * @return the number of source characters read
     */
    public int getCharacterPosition() {
        return characterPosition;
    }
}

package beldetia.formats.recognizer;

import beldetia.common.util.Pair;

import java.util.Collection;
import java.util.Collections;

/**
 * Recognizes a file format from the lines of a file, fed one by one.
 */
public abstract class Recognizer {
    private boolean lastLine = false;

    /**
     * @return if more lines are needed to decide
     */
    public boolean needsMore() {
        return true;
    }

    /**
     * Looks at the next line.
     * @return whether the format is surely recognized, and the names of the formats
     *         that the line rules out
     */
    public Pair<Boolean, Collection<String>> tryToRecognize(String line, int lineNumber) {
        return new Pair<Boolean, Collection<String>>(false, Collections.<String>emptyList());
    }

    /**
     * @return the format name that the line alone suggests, or null
     */
    String guessFormat(String line) {
        return null;
    }

    /**
     * @return if the line being recognized is the last line of the input
     */
    public boolean isLastLine() {
        return lastLine;
    }

    public void setLastLine(boolean lastLine) {
        this.lastLine = lastLine;
    }
}

/*
 * Cursor helper over a TextSource that name lexers build on: most methods pass straight through,
 * while the number readers add parsing on top. A digit run is read until the first character that
 * doesn't fit, which is pushed back so the cursor rests on it. Failures of the required readers
 * raise NameImportException with the unread remainder.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.NameImportException;

public class Lexer {
    final TextSource source;

    Lexer(TextSource source) {
        this.source = source;
    }

    void optional(boolean r) {
    }

    boolean read(String s) {
        return source.read(s);
    }

    boolean read(char c) {
        return source.read(c);
    }

    char read() {
        return source.read();
    }

    char peek() {
        return peek(0);
    }
    char prev() {
        return peek(-1);
    }

    char peek(int i) {
        return source.peek(i);
    }

    boolean peek(String p) {
        return source.peek(p);
    }

    boolean lookahead(char c) {
        return peek() == c;
    }

    void move(int len) {
        source.move(len);
    }

    String alreadyLexed() {
        return source.getReadText();
    }

    void mustRead(char c) {
        if (read(c)) return;
        throw new NameImportException("Expected: " + c);
    }



    protected char next() {
        return peek(1);
    }
    protected boolean eol() {
        return eol(0);
    }

    protected boolean eol(int offset) {
        // Positions outside the text also peek as NO_CHAR, so running past the end reads as end of
        // line.
        return peek(offset) == TextSource.NO_CHAR;
    }

    protected int readOptionalInt() {
        return readOptionalInt(true, true, true, false);
    }

    protected int readOptionalIntOCR() {
        return readOptionalInt(true, true, true, true);
    }

    /**
     * Returns -1 if no digit was read. The first digit fixes the family (ASCII, superscript or
     * subscript) and later digits must match it; OCR look-alikes fit with any family. For example
     * "12a" gives 12 and stops at 'a', and in OCR mode "1O" gives 10.
     */
    private int readOptionalInt(boolean canBeASCII, boolean canBeSuperscript, boolean canBeSubscript, boolean correctOCR) {
        int res = -1;
        while (true) {
            char c = read();

            // Reading at the end does not advance the source, so no step back is needed here.
            if (c == TextSource.NO_CHAR) return res;

            int value;
            if (canBeASCII && Character.isDigit(c)) {
                value = Character.getNumericValue( c );
                canBeSuperscript = canBeSubscript = false; // no mixing with superscript / subscript digits

            } else if (canBeSuperscript && (value = TextUtils.unicodeSuperscriptNumberValue(c)) >= 0) {
                canBeASCII = canBeSubscript = false;

            } else if (canBeSubscript && (value = TextUtils.unicodeSubscriptNumberValue(c)) >= 0) {
                canBeASCII = canBeSuperscript = false;

            } else if (correctOCR && ((value = ocrDigit(c)) >= 0)) {
                // no changes

            } else {
                source.move(-1);
                return res;
            }

            if (res == -1) {
                res = 0;
            }

            res = res*10 + value;
        }
    }

    int ocrDigit(char c) {
        // characters commonly misread by OCR in place of digits
        switch (c) {
            case '!':
            case 'i':
            case 'I':
            case 'l':
            case '\u03b9':
                return 1;

            case 'o':
            case 'O':
                return 0;
        }
        return -1;
    }

    protected int readOptionalSuperscriptInt() {
        return readOptionalInt(false, true, false, false);
    }

    protected int readInt() {
        int res = readOptionalInt();
        if (res == -1) {
            throw new NameImportException("Number expected at " + source.remainder()); //TODO: message format
        }
        return res;
    }

    protected int readIntOCR() {
        int res = readOptionalIntOCR();
        if (res == -1) {
            throw new NameImportException("Number expected at " + source.remainder()); //TODO: message format
        }
        return res;
    }

    /**
     * Accepts a plain number or one wrapped in asterisks, such as "*12*"; anything else throws.
     */
    protected int readCodedInt() {
        int res = readOptionalInt();
        if (res != -1) {
            return res;
        }
        if (read('*')) {
            res = readInt();
            if (read('*')) {
                return res;
            }
        }
        throw new NameImportException("Number expected at " + source.remainder()); //TODO: message format
    }

    /**
     * Consumes s only when no lowercase ASCII letter follows, so "yl" is read from "yl-" but not
     * from "ylidene"; on refusal the cursor is rewound.
     */
    boolean readBeforeSymbol(String s) {
        if (!read(s)) return false;
        char next = peek();
        if ('a' <= next && next <= 'z') {
            source.move(-s.length());
            return false;
        }
        return true;
    }

    void skipSpaces() {
        while (peek(0) == ' ') read();
    }

    boolean read(String prefix, String... allowedContinuations) {
        return source.read(prefix, allowedContinuations);
    }

    protected boolean readToEnd(String s) {
        return source.readToEnd(s);
    }


    /**
     * Consumes through end and returns the text before it, or null once the text runs out.
     */
    public String readUntil(char end) {
        StringBuilder res = new StringBuilder();
        for (;;) {
            char c = read();
            if (c == end) {
                return res.toString();
            }
            if (c == TextSource.NO_CHAR) return null;
            res.append(c);
        }
    }

}

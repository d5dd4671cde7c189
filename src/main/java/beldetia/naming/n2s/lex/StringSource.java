/*
 * TextSource over an in-memory string with one index as cursor: reads and successful matches
 * advance it, peeks leave it unchanged, and move shifts it with no bounds check. Reads past the
 * end return NO_CHAR.
 */
package beldetia.naming.n2s.lex;

import java.io.CharArrayReader;
import java.io.Reader;

public class StringSource implements TextSource {
    private final String name;
    private final int len;
    private final char[] chars;

    StringSource(String name) {
        this.name = name;
        len = name.length();
        chars = name.toCharArray();
    }

    protected int index = 0;
    @Override
    public boolean hasMore() {
        return index < len;
    }

    @Override
    public char read() {
        if (index >= len) {
            return TextSource.NO_CHAR;
        }
        return chars[index++];
    }

    /**
     * Negative offsets are allowed, so prev() at the very start yields NO_CHAR.
     */
    @Override
    public char peek(int offset) {
        int location = index + offset;
        if (location < 0 || location >= len) {
            return TextSource.NO_CHAR;
        }
        return chars[location];
    }

    @Override
    public void move(int offset) {
        index += offset;
    }

    @Override
    public boolean peek(String prefix) {
        return name.substring(index).startsWith(prefix);
    }

    @Override
    public boolean read(String prefix) {
        if (!peek(prefix)) return false;
        move(prefix.length());
        return true;
    }

    @Override
    public boolean read(String prefix, String... allowedContinuations) {
        if (!name.substring(index).startsWith(prefix)) return false;
        String continuation = name.substring(index + prefix.length());
        for (String candidate : allowedContinuations) {
            if (continuation.startsWith(candidate)) {
                index += prefix.length();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean readToEnd(String text) {
        if (!name.substring(index).equals(text)) return false;
        index += text.length();
        return true;
    }

    @Override
    public boolean read(char c) {
        if (peek(0) != c) return false;
        index++;
        return true;
    }


    @Override
    public int remaining() {
        return name.length() - index;
    }

    @Override
    public String remainder() {
        return name.substring(index);
    }

    @Override
    public String remainder(int len) {
        return name.substring(index, index+len);
    }

    @Override
    public Reader getReader() {
        return new CharArrayReader(chars, index, chars.length - index);
    }

    @Override
    public Reader getReader(int skip) {
        return new CharArrayReader(chars, index + skip, chars.length - index - skip);
    }

    @Override
    public String toString() {
        return "StringSource { remaining: " + remainder() + " }";
    }

    @Override
    public String getReadText() {
        return name.substring(0, index);
    }
}

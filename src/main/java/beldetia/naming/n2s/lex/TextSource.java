/*
 * Character cursor the lexers read from: reads consume input, peeks look ahead by offset, and
 * NO_CHAR marks positions outside the text.
 */
package beldetia.naming.n2s.lex;

import java.io.Reader;

public interface TextSource {
    /**
     * Represents end-of-text marker.
     */
    char NO_CHAR = '\0';
    String getReadText();
    boolean hasMore();
    boolean read(String prefix);
    boolean read(char c);
    char read();
    void move(int dist);
    char peek(int offset);
    String remainder();
    /**
     * Consumes only prefix, and only when one of the allowed strings follows it.
     */
    boolean read(String prefix, String... allow);

    Reader getReader();
    Reader getReader(int skip);
    int remaining();
    String remainder(int len); // alias of substring(index, index+len), but unchecked
    boolean peek(String prefix);
    boolean readToEnd(String text);
}

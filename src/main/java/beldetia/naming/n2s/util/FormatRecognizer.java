/*
 * Single-method contract answering whether given text is recognized.
 */
package beldetia.naming.n2s.util;

public interface FormatRecognizer {

    public boolean recognize(String text);
    
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.license;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding on top of java.util.Base64.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encodeToString(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64 text; line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(char[] data) {
        return java.util.Base64.getMimeDecoder().decode(new String(data).getBytes(StandardCharsets.US_ASCII));
    }
}

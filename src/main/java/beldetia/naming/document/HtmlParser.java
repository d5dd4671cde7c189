package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what an HTML document says of itself.
 */
public class HtmlParser {
    private static final int HEAD_LENGTH = 8192;

    private static final Pattern CHARSET = Pattern.compile(
            "<meta[^>]*charset\\s*=\\s*[\"']?([-\\w.:]+)|<\\?xml[^>]*encoding\\s*=\\s*[\"']([-\\w.:]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Finds the character encoding that the byte order mark, a meta tag or the
     * XML declaration of the document names, and resets the stream.
     * @param markable a stream that supports mark and reset
     * @return the name of the encoding, or null if the document names none
     */
    public static String getEncoding(InputStream markable) throws IOException {
        markable.mark(HEAD_LENGTH);
        byte[] head = new byte[HEAD_LENGTH];
        int length = 0;
        try {
            for (int n; length < head.length && (n = markable.read(head, length, head.length - length)) != -1;) {
                length += n;
            }
        } finally {
            markable.reset();
        }
        if (length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        Matcher m = CHARSET.matcher(new String(head, 0, length, StandardCharsets.ISO_8859_1));
        if (m.find()) {
            return m.group(1) != null ? m.group(1) : m.group(2);
        }
        return null;
    }
}

/*
 * Opens a file as a character reader, decompressing through a gzip stream when the name ends in
 * ".gz" and reading it as plain text otherwise.
 */
package beldetia.marvin.io.formats.name.tools;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.zip.GZIPInputStream;

public class FileTools {
    /** @return reader open for either plain text or gzipped file. */
    public static Reader reader(String filename) throws IOException {
        if (filename.endsWith(".gz")) {
            return new InputStreamReader(new GZIPInputStream(new FileInputStream(filename)));
        } else {
            return new FileReader(filename);
        }
    }
}

/*
 * Resolves an img src attribute to a local file: inline base64 PNG data URIs are decoded into a
 * temporary file, and any other value is treated as a path relative to the document directory and
 * refused if it resolves outside that directory.
 */
package beldetia.naming.document;

import beldetia.license.Base64;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;

/** Helper functions for HTML.
 *  For example to parse data URIs.
 */
public class HTMLUtil {
    /**
     * Only PNG data URIs in base64 form are decoded; other data URIs fall into the path branch.
     */
    private static final String dataPrefix = "data:image/png;base64,";

    /** Reads the image specified inside the src of an img tag.
     */
    public static File readImageFromImgSrc(String src, File directory)
        throws IOException {
        if (src == null) {
            return null;
        }
        if (src.startsWith(dataPrefix)) {
            int len = src.length() - dataPrefix.length();
            char[] data = new char[len];
            src.getChars(dataPrefix.length(), src.length(), data, 0);
            byte[] image = Base64.decode(data);
            File tmp = File.createTempFile("BeldeTia-data-URI",".png");
            // Deleted at JVM exit unless the caller removes it sooner.
            tmp.deleteOnExit();
            IO.writeBytes(image, tmp);
            return tmp;
        } else {
            File f = new File(directory, src);
            if (!isInside(f, directory)) {
                throw new IOException("Image source outside of the document directory: " + src);
            }
            return f;
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first; a null directory
     * means the current working directory.
     */
    private static boolean isInside(File f, File directory) throws IOException {
        File base = directory == null ? new File("") : directory;
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        // The trailing separator keeps a sibling like "docs2" from passing as inside "docs".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return path.startsWith(basePath);
    }
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.util;

import java.io.File;
import java.io.IOException;

/**
 * Files in the user's settings folder: ~/.beldetia, or the folder named by the system property "beldetia.dotdir".
 */
public final class DotfileUtil {
    private DotfileUtil() {
    }

    private static File getDotDir() {
        String dir = System.getProperty("beldetia.dotdir");
        if (dir != null && !dir.isEmpty()) {
            return new File(dir);
        }
        return new File(System.getProperty("user.home"), ".beldetia");
    }

    /**
     * @param name a relative path with "/" separators; a leading "/" is ignored
     * @return the file in the settings folder (it need not exist)
     */
    public static File getDotFile(String name) {
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return new File(getDotDir(), name.replace('/', File.separatorChar));
    }

    /** Like {@link #getDotFile(String)}, and creates the missing parent folders. */
    public static File getDotFileWithEnsuredPath(String name) throws IOException {
        File f = getDotFile(name);
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Cannot create folder " + parent);
        }
        return f;
    }
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * An external program installed by the user. Its folder is named by the system property
 * "beldetia.component.&lt;name&gt;.dir" or else the environment variable BELDETIA_COMPONENT_&lt;NAME&gt;_DIR
 * (name upper-cased, '-' replaced by '_'). Nothing is downloaded or installed.
 */
public final class InstalledComponent {
    private final String name;

    private InstalledComponent(String name) {
        this.name = name;
    }

    /**
     * @param name the component name, e.g. "tesseract"
     * @param version the wanted version (not checked: the user installs the component)
     * @param exec whether the component holds executables (not checked either)
     */
    public static InstalledComponent get(String name, String version, boolean exec) {
        return new InstalledComponent(name);
    }

    /** @return the component's folder, or null when it is not configured or not a folder */
    public File getInstalledDir() throws IOException {
        String dir = System.getProperty("beldetia.component." + name + ".dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv("BELDETIA_COMPONENT_" + name.toUpperCase(Locale.ROOT).replace('-', '_') + "_DIR");
        }
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        File f = new File(dir);
        return f.isDirectory() ? f : null;
    }
}

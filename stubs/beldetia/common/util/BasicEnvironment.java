// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.common.util;

/**
 * Facts about the running platform.
 */
public final class BasicEnvironment {
    private BasicEnvironment() {
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    /** @return the Java feature release, e.g. 8 for "1.8.0_x" and 17 for "17.0.2" */
    public static int getJavaMajorVersion() {
        String v = System.getProperty("java.specification.version", "0");
        if (v.startsWith("1.")) {
            v = v.substring(2);
        }
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(v.substring(0, end));
    }
}

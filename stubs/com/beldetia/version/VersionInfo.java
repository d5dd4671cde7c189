// Stand-in for the outside core library: own code written from this project's callers (see README).
package com.beldetia.version;

/**
 * The product version: the Implementation-Version of the jar holding this class, or "1.0" when there is none
 * (e.g. when running from class folders).
 */
public final class VersionInfo {
    private static final String VERSION = findVersion();

    private VersionInfo() {
    }

    private static String findVersion() {
        Package p = VersionInfo.class.getPackage();
        String v = p == null ? null : p.getImplementationVersion();
        return v == null || v.isEmpty() ? "1.0" : v;
    }

    public static String getVersion() {
        return VERSION;
    }
}

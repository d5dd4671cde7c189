// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.util;

/**
 * Module loading state. This stand-in loads no modules in the background.
 */
public final class MarvinModule {
    private MarvinModule() {
    }

    /** @return false: no module is ever being loaded */
    public static boolean isModuleLoadingInProgress() {
        return false;
    }
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.util;

import java.util.logging.Logger;

/**
 * Gives java.util.logging loggers named after classes.
 */
public final class LoggingUtil {
    private LoggingUtil() {
    }

    public static Logger getLogger(Class<?> c) {
        return Logger.getLogger(c.getName());
    }
}

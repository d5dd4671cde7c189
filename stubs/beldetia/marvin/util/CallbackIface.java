// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.util;

/**
 * A component driven by named commands (used by the optional 3D debug viewer).
 */
public interface CallbackIface {
    /**
     * @param name the command
     * @param arg its argument, or null
     * @return the command's result, or null
     */
    Object callback(String name, Object arg);
}

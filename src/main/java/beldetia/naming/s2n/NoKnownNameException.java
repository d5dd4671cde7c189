/*
 * Subtype of IUPACNamer.Error whose constructors pass the message, and optionally a cause,
 * straight through.
 */
package beldetia.naming.s2n;

import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;

public class NoKnownNameException extends IUPACNamer.Error {

    public NoKnownNameException(String message) {
        super(message);
    }

    public NoKnownNameException(String message, Exception cause) {
        super(message, cause);
    }
}

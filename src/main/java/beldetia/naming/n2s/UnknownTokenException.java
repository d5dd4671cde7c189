/*
 * Exception for a name token that cannot be recognized. It keeps both the token and the prefix it
 * was given, but its message is built from the token alone.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

/**
 * Thrown when a token of a name is unknown.
 */
public class UnknownTokenException extends NameFormatException {

    private final String unknownToken;

    private final String prefix;

    public UnknownTokenException(String unknownToken, String prefix) {
        super(unknownToken);
        this.unknownToken = unknownToken;
        this.prefix = prefix;
    }

    @Override
    public String getMessage() {
        return "Unknown token: " + this.unknownToken;
    }

    public final String getUnknownToken() {
        return this.unknownToken;
    }

    @Override
    public final String getPrefix() {
        return this.prefix;
    }

}

package beldetia.naming.document;

import java.io.IOException;

/** Thrown when a timeout is reached; carries the timeout in milliseconds.
 */
public class TimeoutException extends IOException {

    /**
     * As an IOException, this can pass through code declared to throw only IOException.
     */
    private long timeoutMS;

    public TimeoutException(long timeoutMS) {
        super("Timeout reached after " + timeoutMS + "ms");

        this.timeoutMS = timeoutMS;
    }

    public long getTimeoutMilliseconds() {
        return this.timeoutMS;
    }
}

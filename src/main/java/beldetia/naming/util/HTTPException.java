package beldetia.naming.util;

import java.io.IOException;
import java.net.URL;

/**
 * An exception to be thrown when the response from an HTTP server is
 * something other than what we expect.
 */
public class HTTPException extends IOException {

	/** The HTTP Status-Code as per RFC 2616. */
	public final int statusCode;

	/**
	 * The message carries the URL, the code and the server's reason phrase. statusCode lets
	 * callers branch without parsing the message.
	 */
	public HTTPException(URL url, int statusCode, String responseMessage) {
		super("Response from "+ url+ " is "+ statusCode+ ": "+ responseMessage);
		this.statusCode = statusCode;
	}
}

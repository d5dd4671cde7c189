/*
 * Fetches the text of a URL with fixed timeouts and a custom User-Agent. It follows HTTP
 * redirections itself so that cookies set along the way are sent to the next hop. Loading the
 * class first installs a system-wide proxy selector, and that selector is described again in
 * connection errors. Responses other than 200 and redirections become an HTTPException. Non-HTTP
 * URLs skip all status handling and are read straight away.
 */
package beldetia.naming.util;

import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import com.beldetia.version.VersionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HTTP {

	private static final Logger log= LoggingUtil.getLogger(HTTP.class);
	
	private static final String beldetiaUserAgent = "BeldeTia-Marvin/" + VersionInfo.getVersion();

	/**
	 * Timeouts are in milliseconds: 30 seconds to connect and 60 seconds between reads.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT= 30000;

	private static final int DEFAULT_READ_TIMEOUT= 60000;

	static {
		// Runs once when the class is loaded, so the default ProxySelector is set before the first
		// connection is opened.
		installProxyVole();
	}


	/**
	 * 
	 * @param url
	 * @return the document pointed to by the URL, which is supposed to be text (ASCII)
	 * @throws IOException
	 */
	
	public static String readURL(String url) throws IOException {
		return readURL(url, null);
	}
	public static String readURL(String url, String referer) throws IOException {
		// Allows up to 10 redirections. Each hop passes one less, and a call that receives a
		// redirection with zero left throws, so the 11th redirection fails.
		return readURL(url, referer, null, 10);
	}
	private static String readURL(String url, String referer, String cookies, int maxRedirections) throws IOException {
		URL u= new URL(url);
		return readURL(u, referer, cookies, maxRedirections);
	}
	private static String readURL(URL url, String referer, String cookies, int maxRedirections) throws IOException {
		URLConnection conn= url.openConnection();
		conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
		if (referer != null) conn.setRequestProperty("REFERER", referer);
		conn.setRequestProperty("User-Agent", beldetiaUserAgent);
		if (cookies != null) {
			if (log.isLoggable(Level.FINER)) {
				log.finer("Sending cookies: "+ cookies);
			}
			conn.setRequestProperty("Cookie", cookies);
		}
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection httpCon= (HttpURLConnection) conn;
			// Automatic redirects are turned off so that the redirection branch below can collect
			// Set-Cookie headers and send them on the next request.
			httpCon.setInstanceFollowRedirects(false);
			int responseCode;
                        try {
                            responseCode= httpCon.getResponseCode();
                        }
                        catch(IOException e){
                            // The wrapped message adds the target URL and the proxies the selector
                            // chose, and keeps the original exception as the cause.
                            throw new IOException(e.toString()+ " while connecting to "+ url+ " using proxy "+ describeProxies(url), e);
                        }
			Level level;
			switch(responseCode){
			case HttpURLConnection.HTTP_OK:
				level= Level.FINER; break;
			case HttpURLConnection.HTTP_NOT_FOUND:
				level= Level.FINE; break;
			default:	
				level= Level.WARNING; break;
			}
			// Redirections are logged at FINE even though the switch above gave them WARNING, so
			// only real errors are logged as warnings.
			if (isRedirection(responseCode)) level= Level.FINE;
			if (log.isLoggable(level)) {
				String responseMessage= httpCon.getResponseMessage();
				log.log(level, "Response from "+ url+ " is "+ responseCode+ ": "+ responseMessage);
			}
			if (isRedirection(responseCode)) {
				if (maxRedirections == 0)
					throw new IOException("Redirection loop detected at "+ url);
					// The Location header is resolved against the connection's current URL, so a
					// relative location such as /next works.
					URL newTarget= new URL(conn.getURL(), conn.getHeaderField("Location"));
					List<String> setCookies= conn.getHeaderFields().get("Set-Cookie");
					if (setCookies != null) {
						for (String setCookie: setCookies){
							cookies= extendCookies(cookies, setCookie);
						}
					}
					return readURL(newTarget, referer, cookies, maxRedirections-1);
			}
			// Reached only for codes that are neither 200 nor a redirection, for example 404 or
			// 500.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new HTTPException(url, responseCode, httpCon.getResponseMessage());
			}
		}
		// Decodes with the platform default charset. readLine drops line endings and a '\n' is
		// appended to each line, so CRLF becomes LF and a non-empty body always ends with a
		// newline.
		BufferedReader reader= new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String line;
		StringBuilder res= new StringBuilder();
		while ((line= reader.readLine()) != null) {
                    res.append(line).append('\n');
		}
                String body= res.toString();
                if (log.isLoggable(Level.FINEST))
                    log.finest("Body for "+ url+":\n"+ body);

		return body;
	}



	/**
	 * Keeps only the name=value part before the first ';' and joins it to earlier cookies with
	 * ';'. For example, cookies "a=1" and Set-Cookie "b=2; Path=/" give "a=1;b=2".
	 */
	private static String extendCookies(String cookies, String setCookie) {
		if (setCookie == null)
			return cookies;
		
		if (log.isLoggable(Level.FINER)) {
			log.finer("Received Set-Cookie: "+ setCookie);
		}
		int semi= setCookie.indexOf(';');
		if (semi != -1) {
			setCookie= setCookie.substring(0, semi);
		}
		if (cookies == null)
			return setCookie;
		
		return cookies+ ';' +setCookie;
	}

	/**
	 * Counts 300, 301, 302, 303, 305 and 307 as redirections, so each of them is followed through
	 * the Location header.
	 */
	private static boolean isRedirection(int responseCode) {
		switch(responseCode) {
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MULT_CHOICE:
			case HttpURLConnection.HTTP_SEE_OTHER:
			case HttpURLConnection.HTTP_USE_PROXY:
			// 307 (Temporary Redirect) has no constant in HttpURLConnection.
			case 307:
				return true;
		}
		return false;
	}

	/**
	 * Reads the error stream in its entirety (if any) and
	 * returns it decoded as ASCII text, or null if there is no error stream.
	 */
	
	public static String getErrorMessage(HttpURLConnection conn)throws IOException {
		InputStream stream= conn.getErrorStream();
		if (stream == null)
			return null;
		String message= new String(IO.readBytes(stream), IO.ASCII);
		return message;
	}

	
	// Set up the Proxy Vole (https://github.com/markusbernhardt/proxy-vole) library
	// that provides a ProxySelector for the JVM
	private static void installProxyVole() {
		ProxyVoleWrapper.setup();
		if (log.isLoggable(Level.FINE)) {
			try {
				log.fine("Proxy configuration:" +
				         "\n\tHTTP : "+ describeProxies(new URL("http://google.com")) +
				         "\n\tHTTPS: "+ describeProxies(new URL("https://google.com")));
			} catch (MalformedURLException e) {
				// Cannot happen - the URLs are valid strings.
				log.log(Level.WARNING, "Failed to log proxy configuration", e);
			}
		}
	}

	/**
	 * Calls {@link ProxySelector#select(URI)} with the passed-in URL,
	 * catches exceptions and formats the result for logging.
	 */
	static String describeProxies(URL forURL) {
		URI forURI;
		try {
			forURI= forURL.toURI();
		} catch (URISyntaxException e) {
			return "Cannot describe proxies for invalid URL: "+ forURL;
		}
		// A null default selector is reported as text rather than dereferenced, so building an
		// error message cannot itself fail.
		ProxySelector proxySelector= ProxySelector.getDefault();
		if (proxySelector == null)
			return "<default proxy selector is null>";
		List<Proxy> proxies= proxySelector.select(forURI);
		return proxies.toString();
	}
}

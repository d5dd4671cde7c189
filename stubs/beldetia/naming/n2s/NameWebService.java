// Stand-in for a name to structure web service (option webservice=, nameIOServiceURL of marvin.properties):
// a small HTTP server on this machine that hands the names on to OPSIN.
package beldetia.naming.n2s;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers {@code GET .../NAME} (the name URL-encoded as the last part of the path, or given as the query parameter
 * {@code name}) with the SMILES of the name made by OPSIN, or 404 with OPSIN's message. OPSIN (opsin-core) must be
 * on the class path.
 */
public class NameWebService implements Closeable {

    private final HttpServer server;
    private final Object opsin;
    private final Method parseChemicalName;
    private final Method getSmiles;
    private final Method getMessage;

    /**
     * Starts the service.
     * @param port   the port, 0 for a free one
     */
    public NameWebService(int port) throws IOException {
        try {
            Class<?> n2s = Class.forName("uk.ac.cam.ch.wwmm.opsin.NameToStructure");
            opsin = n2s.getMethod("getInstance").invoke(null);
            parseChemicalName = n2s.getMethod("parseChemicalName", String.class);
            Class<?> result = Class.forName("uk.ac.cam.ch.wwmm.opsin.OpsinResult");
            getSmiles = result.getMethod("getSmiles");
            getMessage = result.getMethod("getMessage");
        } catch (ReflectiveOperationException e) {
            throw new IOException("OPSIN is not available: " + e, e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** @return the URL template for the option {@code webservice=} or {@code nameIOServiceURL} */
    public String getURL() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
                + "/opsin/[NAME]";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (query != null && query.startsWith("name=")) {
            name = query.substring(5);
        }
        name = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
        String smiles = null;
        String message;
        try {
            Object result = parseChemicalName.invoke(opsin, name);
            smiles = (String) getSmiles.invoke(result);
            message = (String) getMessage.invoke(result);
        } catch (ReflectiveOperationException e) {
            message = e.toString();
        }
        byte[] body = (smiles != null ? smiles : message).concat("\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(smiles != null ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Usage: {@code NameWebService [-p PORT]}: serves until stopped, after printing the URL to give to the toolkit.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length >= 2 && args[0].equals("-p") ? Integer.parseInt(args[1]) : 0;
        NameWebService service = new NameWebService(port);
        System.out.println("Name to structure stand-in web service (OPSIN) at " + service.getURL() + " (stop it with Ctrl-C)");
        System.out.println("Name import option: webservice=" + service.getURL());
        System.out.println("or in marvin.properties of the settings folder: nameIOServiceURL=" + service.getURL());
    }
}

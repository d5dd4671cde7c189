// Stand-in for the CAS Registry Number web services the toolkit asks (NCI Cactus, PubChem E-utilities and the
// BeldeTia bridge service): a small HTTP server on this machine that answers from its own table.
package beldetia.naming.n2s;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers, on the loopback address, the requests of {@code CASNumberConverter} (CAS number to structure) and of
 * {@code CASNumberFromStructure} (structure to CAS numbers), from a table of CAS numbers and SMILES:
 * <ul>
 * <li>{@code .../chemical/structure/CAS/smiles}: the SMILES (Cactus);</li>
 * <li>{@code .../chemical/structure/INCHIKEY/cas}: the CAS numbers of the structure, one a line (Cactus);</li>
 * <li>{@code .../esearch.fcgi?...&term=CAS}: a PubChem search result with the Id of the compound;</li>
 * <li>{@code .../esummary.fcgi?...&id=ID}: a PubChem summary with its CanonicalSmiles;</li>
 * <li>{@code .../cas/CAS/smiles} and {@code .../cas/SMILES/name:CAS#} or {@code name:singleCAS#} (bridge).</li>
 * </ul>
 * Structures are matched by their standard InChIKey. Unknown numbers and structures give 404.
 */
public class CASServer implements Closeable {

    /** The system properties that point the toolkit at this server, with the path each one ends with. */
    private static final String[][] PROPERTIES = {
        {"beldetia.naming.cas.cactus.url", "chemical/structure/"},
        {"beldetia.naming.cas.pubchem.search.url", "entrez/eutils/"},
        {"beldetia.naming.cas.pubchem.summary.url", "entrez/eutils/"},
        {"beldetia.naming.cas.bridge.url", "cas/"},
    };

    /** A few well-known compounds. */
    private static final String[] BUILT_IN = {
        "64-17-5", "CCO",
        "67-56-1", "CO",
        "67-64-1", "CC(C)=O",
        "64-19-7", "CC(=O)O",
        "75-05-8", "CC#N",
        "7732-18-5", "O",
        "71-43-2", "c1ccccc1",
        "108-88-3", "Cc1ccccc1",
        "50-78-2", "CC(=O)Oc1ccccc1C(=O)O",
        "58-08-2", "Cn1cnc2c1c(=O)n(C)c(=O)n2C",
        "103-90-2", "CC(=O)Nc1ccc(O)cc1",
        "7647-14-5", "[Na+].[Cl-]",
    };

    private final HttpServer server;
    private final Map<String, String> smilesByCas = new LinkedHashMap<>();
    private final Map<String, List<String>> casByKey = new HashMap<>();
    /** PubChem Ids: the CAS number of Id i is at index i - 1 */
    private final List<String> ids = new ArrayList<>();

    /**
     * Starts the server with the built-in table.
     * @param port   the port, 0 for a free one
     */
    public CASServer(int port) throws IOException {
        for (int i = 0; i < BUILT_IN.length; i += 2) {
            add(BUILT_IN[i], BUILT_IN[i + 1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Adds a CAS number of a structure (a structure may have several). */
    public synchronized void add(String cas, String smiles) throws IOException {
        String key = inchiKey(smiles);
        smilesByCas.put(cas, smiles);
        ids.add(cas);
        List<String> numbers = casByKey.get(key);
        if (numbers == null) {
            casByKey.put(key, numbers = new ArrayList<>());
        }
        numbers.add(cas);
    }

    /** Adds the entries of a file: {@code CAS SMILES} a line (tab or space), {@code #} comments. */
    public void load(String file) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] cols = line.trim().split("[\t ]+");
                if (cols.length >= 2 && !cols[0].startsWith("#")) {
                    add(cols[0], cols[1]);
                }
            }
        }
    }

    /** @return the base URL, e.g. {@code http://127.0.0.1:8123/} */
    public String getURL() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** @return the system property settings that point the toolkit at this server */
    public Map<String, String> getProperties() {
        Map<String, String> res = new LinkedHashMap<>();
        for (String[] p : PROPERTIES) {
            res.put(p[0], getURL() + p[1]);
        }
        return res;
    }

    /** Points the toolkit at this server. */
    public void setSystemProperties() {
        for (Map.Entry<String, String> e : getProperties().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String inchiKey(String smiles) throws IOException {
        return MolExporter.exportToFormat(MolImporter.importMol(smiles, "smiles"), "inchikey:SAbs");
    }

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            answer = answer(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery());
        } catch (IOException | RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer != null ? answer : "Not found\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(answer != null ? 200 : 404, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** @return the body of the answer, null for 404 */
    private synchronized String answer(String path, String query) throws IOException {
        String[] parts = path.split("/");
        int n = parts.length;
        if (path.endsWith("/esearch.fcgi")) {
            String cas = param(query, "term");
            int id = ids.indexOf(cas) + 1;
            if (id == 0) {
                return "<eSearchResult><Count>0</Count><IdList></IdList>"
                        + "<ErrorList><PhraseNotFound>" + cas + "</PhraseNotFound></ErrorList></eSearchResult>\n";
            }
            return "<eSearchResult><Count>1</Count><IdList><Id>" + id + "</Id></IdList></eSearchResult>\n";
        }
        if (path.endsWith("/esummary.fcgi")) {
            int id = Integer.parseInt(param(query, "id"));
            if (id < 1 || id > ids.size()) {
                return null;
            }
            return "<eSummaryResult><DocSum><Id>" + id + "</Id>"
                    + "<Item Name=\"CanonicalSmiles\" Type=\"String\">" + smilesByCas.get(ids.get(id - 1)) + "</Item>"
                    + "</DocSum></eSummaryResult>\n";
        }
        if (n < 3) {
            return null;
        }
        String id = decode(parts[n - 2]);
        String what = decode(parts[n - 1]);
        if (what.endsWith("#")) { // the bridge URL's "#" starts a fragment: it may come or not
            what = what.substring(0, what.length() - 1);
        }
        if (what.equals("smiles")) {
            String smiles = smilesByCas.get(id);
            return smiles == null ? null : smiles + "\n";
        }
        List<String> numbers;
        if (what.equals("cas")) {
            numbers = casByKey.get(id);
        } else if (what.equals("name:CAS") || what.equals("name:singleCAS")) {
            numbers = casByKey.get(inchiKey(id));
            if (numbers != null && what.equals("name:singleCAS")) {
                numbers = Collections.singletonList(lowest(numbers));
            }
        } else {
            return null;
        }
        return numbers == null ? null : String.join("\n", numbers) + "\n";
    }

    private static String lowest(List<String> numbers) {
        String res = numbers.get(0);
        for (String cas : numbers) {
            if (Long.parseLong(cas.replace("-", "")) < Long.parseLong(res.replace("-", ""))) {
                res = cas;
            }
        }
        return res;
    }

    private static String param(String query, String name) throws UnsupportedEncodingException {
        if (query != null) {
            for (String p : query.split("&")) {
                if (p.startsWith(name + "=")) {
                    return decode(p.substring(name.length() + 1));
                }
            }
        }
        return "";
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    /**
     * Usage: {@code CASServer [-p PORT] [FILE...]}: serves the built-in table and the entries of the files
     * ({@code CAS SMILES} a line) until stopped, after printing the settings that point the toolkit at it.
     */
    public static void main(String[] args) throws IOException {
        int port = 0;
        int i = 0;
        if (args.length >= 2 && args[0].equals("-p")) {
            port = Integer.parseInt(args[1]);
            i = 2;
        }
        CASServer server = new CASServer(port);
        for (; i < args.length; i++) {
            server.load(args[i]);
        }
        System.out.println("CAS number stand-in server at " + server.getURL() + " (stop it with Ctrl-C)");
        System.out.println("Java options that point the toolkit at it:");
        StringBuilder options = new StringBuilder();
        for (Map.Entry<String, String> e : server.getProperties().entrySet()) {
            options.append(options.length() > 0 ? " " : "").append("-D").append(e.getKey()).append('=').append(e.getValue());
        }
        System.out.println(options);
    }
}

// Stand-in for the EPO Open Patent Services server (ops.epo.org) and the USPTO bulk data server (bulkdata.uspto.gov):
// serves on this machine the bibliographic data and the weekly full-text zip files of a few sample patents of its own.
package beldetia.naming.document.patent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small HTTP server on the loopback address answering
 * <ul>
 * <li>{@code GET /3.1/rest-services/published-data/publication/epodoc/<EPODOC>/biblio}: EPO bibliographic XML
 * with the publication date (404 for an unknown number),</li>
 * <li>{@code GET /data2/patent/grant/redbook/fulltext/<YYYY>/ipg<YYMMDD>.zip} (pg before 2005): the week's patent
 * grants, one after the other in a single XML entry, as in the USPTO bulk files (404 for a week without data).</li>
 * </ul>
 * Start it with {@code java beldetia.naming.document.patent.PatentServer [PORT]}; it prints the system properties
 * that point the code at it.
 */
public class PatentServer {
    public static final String EPO_PATH = "/3.1/rest-services/published-data/publication/epodoc/";
    public static final String USPTO_PATH = "/data2/patent/grant/redbook/fulltext/";

    private static class Patent {
        final String country, number, kind, date, text;

        Patent(String country, String number, String kind, String date, String text) {
            this.country = country;
            this.number = number;
            this.kind = kind;
            this.date = date;
            this.text = text;
        }
    }

    /** The sample patents by EPODOC number; those with no text are known to the EPO only. */
    private static final Map<String, Patent> patents = new LinkedHashMap<>();

    private static void add(String country, String number, String kind, String date, String text) {
        patents.put(country + number, new Patent(country, number, kind, date, text));
    }

    static {
        add("US", "8935805", "B2", "20150113", grant("08935805", "B2", "20150113",
                "Process for the preparation of 4-hydroxybenzoic acid esters",
                "Reacting 4-hydroxybenzoic acid with ethanol in toluene gives ethyl 4-hydroxybenzoate.",
                "The crude product is washed with sodium bicarbonate and recrystallised from ethyl acetate."));
        add("US", "8935806", "B1", "20150113", grant("08935806", "B1", "20150113",
                "Halogenated pyridines",
                "2-Chloropyridine is converted to 2-methoxypyridine with sodium methoxide in methanol.",
                "The solvent is removed and the residue is distilled."));
        add("US", "8935807", "B2", "20150113", null);
        add("US", "8000000", "B2", "20110816", null);
        add("US", "6334567", "B1", "20020101", st32("06334567", "20020101",
                "Salicylic acid derivatives",
                "Acetylation of salicylic acid with acetic anhydride gives acetylsalicylic acid."));
        add("EP", "1234567", "A1", "20020828", null);
    }

    private static String grant(String number, String kind, String date, String title, String abstractText, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE us-patent-grant SYSTEM \"us-patent-grant-v45-2014-04-03.dtd\" [ ]>\n"
                + "<us-patent-grant lang=\"EN\" dtd-version=\"v4.5 2014-04-03\" file=\"US" + number + "-" + date
                + ".XML\" status=\"PRODUCTION\" id=\"us-patent-grant\" country=\"US\" date-produced=\"" + date
                + "\" date-publ=\"" + date + "\">\n"
                + "<us-bibliographic-data-grant>\n"
                + "<publication-reference>\n"
                + "<document-id>\n"
                + "<country>US</country>\n"
                + "<doc-number>" + number + "</doc-number>\n"
                + "<kind>" + kind + "</kind>\n"
                + "<date>" + date + "</date>\n"
                + "</document-id>\n"
                + "</publication-reference>\n"
                + "<invention-title id=\"d2e43\">" + title + "</invention-title>\n"
                + "</us-bibliographic-data-grant>\n"
                + "<abstract id=\"abstract\">\n"
                + "<p id=\"p-0001\" num=\"0000\">" + abstractText + "</p>\n"
                + "</abstract>\n"
                + "<description id=\"description\">\n"
                + "<p id=\"p-0002\" num=\"0001\">" + description + "</p>\n"
                + "</description>\n"
                + "</us-patent-grant>\n";
    }

    private static String st32(String number, String date, String title, String abstractText) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE PATDOC SYSTEM \"ST32-US-Grant-025xml.dtd\" [ ]>\n"
                + "<PATDOC DTD=\"2.5\" STATUS=\"Build 20011227\">\n"
                + "<SDOBI>\n"
                + "<B100>\n"
                + "<B110><DNUM><PDAT>" + number + "</PDAT></DNUM></B110>\n"
                + "<B130><PDAT>B1</PDAT></B130>\n"
                + "<B140><DATE><PDAT>" + date + "</PDAT></DATE></B140>\n"
                + "</B100>\n"
                + "<B500>\n"
                + "<B540><STEXT><PDAT>" + title + "</PDAT></STEXT></B540>\n"
                + "</B500>\n"
                + "</SDOBI>\n"
                + "<SDOAB><BTEXT><PARA ID=\"P-00001\"><PTEXT><PDAT>" + abstractText + "</PDAT></PTEXT></PARA></BTEXT></SDOAB>\n"
                + "</PATDOC>\n";
    }

    private static String biblio(Patent p) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<ops:world-patent-data xmlns=\"http://www.epo.org/exchange\" xmlns:ops=\"http://ops.epo.org\">\n"
                + "  <exchange-documents>\n"
                + "    <exchange-document system=\"ops.epo.org\" country=\"" + p.country + "\" doc-number=\"" + p.number
                + "\" kind=\"" + p.kind + "\">\n"
                + "      <bibliographic-data>\n"
                + "        <publication-reference>\n"
                + "          <document-id document-id-type=\"docdb\">\n"
                + "            <country>" + p.country + "</country>\n"
                + "            <doc-number>" + p.number + "</doc-number>\n"
                + "            <kind>" + p.kind + "</kind>\n"
                + "            <date>" + p.date + "</date>\n"
                + "          </document-id>\n"
                + "          <document-id document-id-type=\"epodoc\">\n"
                + "            <doc-number>" + p.country + p.number + "</doc-number>\n"
                + "            <date>" + p.date + "</date>\n"
                + "          </document-id>\n"
                + "        </publication-reference>\n"
                + "      </bibliographic-data>\n"
                + "    </exchange-document>\n"
                + "  </exchange-documents>\n"
                + "</ops:world-patent-data>\n";
    }

    /** The zipped bulk file of the week, or null if no sample patent was granted that week. */
    private static byte[] week(String name) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Patent p : patents.values()) {
            String prefix = Integer.parseInt(p.date.substring(0, 4)) <= 2004 ? "pg" : "ipg";
            if (p.text != null && name.equals(p.date.substring(0, 4) + "/" + prefix + p.date.substring(2) + ".zip")) {
                text.append(p.text);
            }
        }
        if (text.length() == 0) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name.substring(5).replace(".zip", ".xml")));
            zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private final HttpServer server;

    /**
     * Creates the server on the loopback address; port 0 takes a free port.
     */
    public PatentServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "application/xml";
        if (path.startsWith(EPO_PATH) && path.endsWith("/biblio")) {
            Patent p = patents.get(path.substring(EPO_PATH.length(), path.length() - "/biblio".length()));
            if (p != null) {
                body = biblio(p).getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.startsWith(USPTO_PATH)) {
            body = week(path.substring(USPTO_PATH.length()));
            type = "application/zip";
        }
        if (body == null) {
            body = ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for the system property beldetia.naming.patent.epo.url. */
    public String getEPOURL() {
        return getBaseURL() + EPO_PATH;
    }

    /** The value for the system property beldetia.naming.patent.uspto.url. */
    public String getUSPTOURL() {
        return getBaseURL() + USPTO_PATH;
    }

    /** Points the code of this JVM at the server. */
    public void setSystemProperties() {
        System.setProperty("beldetia.naming.patent.epo.url", getEPOURL());
        System.setProperty("beldetia.naming.patent.uspto.url", getUSPTOURL());
    }

    public static void main(String[] args) throws IOException {
        PatentServer server = new PatentServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Patent stand-in server at " + server.getBaseURL() + "; run the programs with");
        System.out.println("  -Dbeldetia.naming.patent.epo.url=" + server.getEPOURL()
                + " -Dbeldetia.naming.patent.uspto.url=" + server.getUSPTOURL());
        System.out.println("Sample patents: US8935805B2, US8935806B1 (week 20150113), US6334567B1 (20020101)");
    }
}

package beldetia.naming.document.patent;

import java.io.IOException;

/**
 * Fetches the full text of a patent, by its publication number.
 */
public class PatentFetcher {

    /**
     * Returns the full text XML of the patent.
     *
     * @throws IOException if the patent cannot be fetched, or patents of its country are not supported
     */
    public static String fetch(PatentNumber patent) throws IOException {
        if ("US".equals(patent.getCountryCode())) {
            return USPatentFetcher.fetch(patent);
        }
        throw new IOException("Fetching the full text is not supported for patent " + patent);
    }
}

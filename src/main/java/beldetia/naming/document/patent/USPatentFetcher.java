/*
 * Fetches a US patent grant's full-text XML. It asks the EPO OPS service for the patent's
 * publication date, then scans that week's USPTO bulk file for the patent. fetch reports a missing
 * date or a patent absent from the file as an IOException. main performs the same lookup for a
 * number given on the command line and prints the result.
 */
package beldetia.naming.document.patent;

import beldetia.naming.util.HTTP;

import java.io.IOException;

class USPatentFetcher {
    /**
     * Fetches the full text XML of a US patent grant from the USPTO weekly bulk data file
     * of its publication date.
     */
    static String fetch(PatentNumber pn) throws IOException {
        String publicationWeek = getPublicationWeek(pn);
        if (publicationWeek == null) {
            throw new IOException("Unable to get publication week for " + pn);
        }
        String contents;
        try {
            contents = USPTOBulkDownload.getSinglePatentContent(publicationWeek, pn);
        } catch (RuntimeException e) {
            // The bulk download wraps I/O failures in RuntimeException; the cause is unwrapped so
            // callers see the checked IOException.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw e;
        }
        if (contents == null) {
            throw new IOException("Patent " + pn + " not found in the bulk data of " + publicationWeek);
        }
        return contents;
    }

    public static void main(String[] args) throws IOException {
        PatentNumber pn = new PatentNumber(args[0]);
        String publicationWeek = getPublicationWeek(pn);
        if(publicationWeek == null) {
            System.err.println("Unable to get publication week for " + pn);
            System.exit(1);
        }
        String contents = USPTOBulkDownload.getSinglePatentContent(publicationWeek, pn);
        // Prints "null" when the patent is not in the week's file.
        System.out.println(contents);
    }

    private static String getPublicationWeek(PatentNumber pn) throws IOException {
        String biblio = HTTP.readURL(System.getProperty("beldetia.naming.patent.epo.url",
                "http://ops.epo.org/3.1/rest-services/published-data/publication/epodoc/") +
                pn.getEPODOC() + "/biblio");
        // The extracted date is used directly as the week key, which the bulk download expects in
        // YYYYMMDD form.
        String date = PatentNumber.get(biblio, PatentNumber.datePattern);
        return date;
    }
}

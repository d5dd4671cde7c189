package beldetia.naming.document.patent;

import beldetia.naming.util.HTTP;

import java.io.IOException;

class USPatentFetcher {
    public static void main(String[] args) throws IOException {
        PatentNumber pn = new PatentNumber(args[0]);
        String publicationWeek = getPublicationWeek(pn);
        if(publicationWeek == null) {
            System.err.println("Unable to get publication week for " + pn);
            System.exit(1);
        }
        String contents = USPTOBulkDownload.getSinglePatentContent(publicationWeek, pn);
        System.out.println(contents);
    }

    private static String getPublicationWeek(PatentNumber pn) throws IOException {
        String biblio = HTTP.readURL("http://ops.epo.org/3.1/rest-services/published-data/publication/epodoc/" +
                pn.getEPODOC() + "/biblio");
        String date = PatentNumber.get(biblio, PatentNumber.datePattern);
        return date;
    }
}

/*
 * Downloads one week's USPTO patent grant bulk zip and splits the text of its first entry into
 * separate patent documents for a PatentProcessor. The public processWeek builds the URL from the
 * date. It picks the old 'pg' or new 'ipg' file and the matching closing tag by year, can spool
 * the download to a temporary file, and opens the zip. The private processWeek gathers lines until
 * the closing tag and hands each document to the processor with its ID. getSinglePatentContent
 * stops the scan early by throwing a private Result exception from its processor once the target
 * ID appears.
 */
package beldetia.naming.document.patent;

import beldetia.util.IO;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

/**
 * Library for accessing USPTO's weekly patent grant bulk data files.
 */
public class USPTOBulkDownload {
    /**
     * Timeout in milliseconds (60 seconds), applied to both connecting and reading.
     */
    private static int httpTimeout = 60000;

    /**
     * Fetch and process a week bulk data file, such as
     * https://bulkdata.uspto.gov/data2/patent/grant/redbook/fulltext/2015/ipg150113.zip
     *
     * @param date  date string in YYYYMMDD form identifying the bulk file (handles both old-style
     *              'pg' and new-style 'ipg' file)
     * @param cache download the file to a temporary file first, reporting the progress
     */
    public static void processWeek(String date, boolean cache, PatentProcessor processor) {
        // The date must be YYYYMMDD, e.g. "20150113" gives year "2015"; strings shorter than four
        // characters throw here.
        String year = date.substring(0, 4);
        String prefix;
        String close;
        // Files from 2004 and earlier use the older format, where each document ends with a
        // </PATDOC> line; later files end each document with </us-patent-grant>.
        if (Integer.parseInt(year) <= 2004) {
            prefix = "pg";
            close = "</PATDOC>";
        } else {
            prefix = "ipg";
            close = "</us-patent-grant>";
        }
        // Drops the century, so "20150113" becomes "150113" and the file name becomes
        // "ipg150113.zip".
        String shortDate = date.substring(2);
        URL url;
        try {
            // The base URL can be overridden by a system property and must end with a slash,
            // because the year is appended directly.
            url = new URL(
                    System.getProperty("beldetia.naming.patent.uspto.url",
                            "https://bulkdata.uspto.gov/data2/patent/grant/redbook/fulltext/") + year + "/" + prefix + shortDate + ".zip");

        } catch (MalformedURLException e) {
            // MalformedURLException is an IOException, so USPatentFetcher.fetch unwraps it back
            // into a checked exception.
            throw new RuntimeException(e);
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(httpTimeout);
            connection.setReadTimeout(httpTimeout);
            InputStream in = connection.getInputStream();
            File fileCache = null;
            if (cache) { // store the whole download in a temporary file before reading it
                ReadableByteChannel rbc = Channels.newChannel(in);
                fileCache = File.createTempFile("BeldeTia-uspto", ".zip");
                // Registered for deletion at exit as well, because the explicit delete below is
                // skipped when processing throws, as the Result exception does.
                fileCache.deleteOnExit();
                FileOutputStream fos = new FileOutputStream(fileCache);
                FileChannel dest = fos.getChannel();
                // Each transferFrom call appends at pos and reports its byte count on stderr; the
                // loop ends when a call transfers nothing.
                for (long count, pos = 0;
                     (count = dest.transferFrom(rbc, pos, Long.MAX_VALUE)) > 0;
                     pos += count) {
                    System.err.println("Read " + count + " bytes");
                }
                // Closed before reopening the file for reading, so all written bytes are in place.
                fos.close();
                in = new FileInputStream(fileCache);
            }

            in = new BufferedInputStream(in);
            ZipInputStream zin = new ZipInputStream(in);
            // Only the first zip entry is read; this call positions the stream at its start.
            zin.getNextEntry();
            processWeek(date, zin, processor, close);
            if (fileCache != null) {
                fileCache.delete();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Captures the file attribute without its ".XML" suffix, e.g. file="US01234567-20150113.XML"
     * yields "US01234567-20150113".
     */
    private static Pattern filePattern = Pattern.compile(".*file=\"(.*)\\.XML\".*");
    private static final String ST32_ID_PREFIX = "<B110><DNUM><PDAT>"; // ST.32-style patent ID starts with this prefix.

    /**
     * Parse the XML file and extract individual documents.
     */
    private static void processWeek(String week, ZipInputStream zin, PatentProcessor processor, String close) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(zin, IO.UTF8));
        String line;
        StringBuilder text = new StringBuilder(1024);
        String docID = null;
        while ((line = r.readLine()) != null) {
            // Skips blank lines before a document starts; once text holds anything, blank lines
            // are kept.
            if (text.length() > 0 || line.length() > 0) {
                text.append(line).append('\n');
            }
            if (line.startsWith("<us-patent-grant ")) {
                Matcher m = filePattern.matcher(line);
                if (m.find()) {
                    docID = m.group(1);
                }
            } else if (line.startsWith(ST32_ID_PREFIX)) {
                // Old-format ID: for "<B110><DNUM><PDAT>01234567</PDAT>..." the number is the text
                // up to the next '<', giving "US01234567-" plus the week.
                line = line.substring(ST32_ID_PREFIX.length());
                String num = line.substring(0, line.indexOf('<'));
                docID = "US" + num + "-" + week;

            }
            else if (line.equals(close)) {
                // The closing line must match exactly; docID is still null if no ID line was seen
                // for this document.
                processor.process(docID, text.toString());
                // Resets the buffer and ID so the next document starts empty.
                text.setLength(0);
                docID = null;
            }
        }
    }

    /**
     * Callback receiving each document's ID and full text in file order.
     */
    public static abstract class PatentProcessor {
        public abstract void process(String patentID, String contents);
    }

    /**
     * Thrown only as a way to end the scan early and carry the matched text out through
     * processWeek.
     */
    private static class Result extends RuntimeException {
        String value;

        Result(String value) {
            this.value = value;
        }
    }

    /**
     * Download only the specific patent file from the bulk data file.
     */
    static String getSinglePatentContent(final String week, PatentNumber patent) {
        // Builds the ID in the same form the parsers produce, e.g. country "US", number "1234567",
        // week "20150113" gives "US01234567-20150113".
        final String target = patent.getCountryCode() + "0" + patent.getNumber() + "-" + week;
        try {
            processWeek(week, false, new PatentProcessor() {
                @Override
                public void process(String patentID, String contents) {
                    if (patentID.equals(target))
                        throw new Result(contents);
                }
            });
            // Reached only when every document was processed without matching the target.
            return null; // patent not found in weekly bulk data file.
        } catch (Result r) {
            return r.value;
        }
    }
}

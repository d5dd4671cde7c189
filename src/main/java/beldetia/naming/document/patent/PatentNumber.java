package beldetia.naming.document.patent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A patent publication number such as US8935805B2 or EP1234567A1:
 * country code, serial number and optional kind code.
 * Spaces, commas, dots and dashes between the parts are allowed (US 8,935,805 B2, US-8935805-B2).
 */
public class PatentNumber {

    private static final Pattern syntax = Pattern.compile("([A-Z]{2})0*([0-9]{1,12})([A-Z][0-9]?)?");

    /**
     * The publication date (YYYYMMDD) in the publication reference of EPO bibliographic data.
     */
    static final Pattern datePattern = Pattern.compile(
            "<publication-reference[^>]*>.*?<date>([0-9]{8})</date>", Pattern.DOTALL);

    private final String text;
    private String countryCode;
    private String number;
    private String kind;

    public PatentNumber(String text) {
        this.text = text.trim();
        Matcher m = syntax.matcher(this.text.toUpperCase().replaceAll("[\\s,.-]", ""));
        if (m.matches()) {
            countryCode = m.group(1);
            number = m.group(2);
            kind = m.group(3);
        }
    }

    public boolean hasValidSyntax() {
        return countryCode != null;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The serial number without leading zeros, except for US patents
     * where it is padded to the 7 digits used in the USPTO bulk data file names.
     */
    public String getNumber() {
        if ("US".equals(countryCode) && number.length() < 7) {
            return "0000000".substring(number.length()) + number;
        }
        return number;
    }

    /**
     * The number in EPODOC format: country code and serial number, without kind code.
     */
    public String getEPODOC() {
        return countryCode + number;
    }

    /**
     * Returns the first group of the first match of the pattern in the text, or null if none.
     */
    static String get(String text, Pattern pattern) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public String toString() {
        if (!hasValidSyntax()) {
            return text;
        }
        return countryCode + number + (kind == null ? "" : kind);
    }
}

/*
 * Reads words from HTML text, replacing each tag with a single space and flagging a new sentence
 * when the tag is a block-level or sectioning element, a link, a paragraph, or one of a few named
 * blocks. The tag name is taken from the text between '<' and '>' and matched case-insensitively
 * against a fixed set.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

public class HTMLWordReader extends WordReader {
    /**
     * Inner-tag line breaks are not appended as space.
     */
    final static char breakChar = '\u2008';

    public HTMLWordReader(Reader in) {
        super(in);
    }

    int read() throws IOException {
        int res = super.read();
        if (res == '<') { // skip tags
            String tagName = "";
            // Reads characters up to the closing '>'; running out of input inside a tag ends the
            // stream with -1.
            while ((res = super.read()) != '>') {
                if (res == -1) {
                    return -1; // error, no closing '>'
                }
                tagName += (char) res;
            }
            // Strips a leading "/" and anything after whitespace or "/", so "/div", "br/" and "td
            // class=x" yield "div", "br" and "td".
            String name = tagName.trim().replaceFirst("^/", "").split("[\\s/]", 2)[0];
            if (breaksSentences(name, true/*hack for invalid HTMLs*/)/*sentence*/) {
                newSentence = true;
            }
            // The whole tag becomes one space so words on either side stay separated.
            res = ' ';
        }
        return res;
    }

    final static HashSet<String> sentenceBreakers = getSentenceBreakers();

    static HashSet<String> getSentenceBreakers() {
        HashSet<String> res = new HashSet<String>();
        res.addAll(Arrays.asList(new String[] {
                    "ADDRESS",
                    "BLOCKQUOTE",
                    "CENTER",
                    "DIR",
                    "DIV",
                    "DL",
                    "FIELDSET",
                    "FORM",
                    "H1",
                    "H2",
                    "H3",
                    "H4",
                    "H5",
                    "H6",
                    "HR",
                    "ISINDEX",
                    "MENU",
                    "NOFRAMES",
                    "NOSCRIPT",
                    "OL",
                    "PRE",
                    "TABLE",
                    "UL",
            
                    "DD",
                    "DT",
                    "FRAMESET",
                    "LI",
                    "TBODY",
                    "TD",
                    "TFOOT",
                    "TH",
                    "THEAD",
                    "TR",
            
                    // special blocks for links
                    "A",
                    "ARTICLE",
                    "ASIDE",
                    "DETAILS",
                    "SUMMARY",
                    "FIGURE",
                    "FIGCAPTION",
                    "FOOTER",
                    "HEADER",
                    "HGROUP",
                    "NAV",
                    "SECTION",
            
                    // To allow for block names to leak into CLiDE
                    "QOIS3",
                    "CLAIM-TEXT",

                }));
        return res;
    }

    /**
     * The name is upper-cased before lookup, so "td" and "TD" match the same entry; P breaks a
     * sentence only when includeP is true.
     */
    static boolean breaksSentences(String tagName, boolean includeP) {
        tagName = tagName.toUpperCase();
        if (includeP && "P".equals(tagName)) {
            return true;
        }
        return sentenceBreakers.contains(tagName);
    }
}

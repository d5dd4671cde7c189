package beldetia.naming.document;

import org.xml.sax.Locator;

/**
 * A SAX locator that also tells the character offsets in the source document.
 */
public interface ExtendedLocator extends Locator {

    /**
     * @return the number of characters read so far: the end of the current event
     */
    int getCharacterOffsetEnd();

    /**
     * A locator that also tells where the current event starts.
     */
    interface ExtendedLocator2 extends ExtendedLocator {

        /**
         * @return the offset of the first character of the current event
         */
        int getCharacterOffsetStart();
    }
}

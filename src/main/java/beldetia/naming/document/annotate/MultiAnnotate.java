/*
 * Wraps every maximal run of text in an XML or HTML string with a start and end tag built from
 * tagName and attributes, copying the markup between runs unchanged. annotate gets the runs from
 * findRuns as a flat offset array and copies the gaps between pairs verbatim. findRuns parses the
 * text with TrivialXMLParser and cuts runs at container tags, at end tags that match no open
 * element, and at non-container tags left open (except img). Inline elements therefore stay inside
 * the wrapped text.
 */
package beldetia.naming.document.annotate;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.ExtendedLocator;
import beldetia.naming.document.TrivialXMLParser;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MultiAnnotate {

	/**
	 * Add a start and an end annotation tag around all maximal runs of text in
	 * the input string. Intermixed with the runs of text are tags which
	 * contains the runs of text. Tags found in the input whose name is in the
	 * containerTags array form the boundaries of text container elements.
	 * 
	 * @param sourceText
	 * @param tagName
	 * @param attributes
	 * @param containerTags
	 *            Array of tag names that form elements which themselves contains
	 *            runs of texts.
	 */
	static String annotate(String sourceText, String tagName,
            String attributes, String[] containerTags) {
		final Set<String> containerTagSet = tagSet(containerTags);
		final int[] runs = findRuns(sourceText, containerTagSet);
		StringBuilder res = new StringBuilder(sourceText.length() + attributes.length() * runs.length / 2 + 20);
		// The leading space keeps the attributes apart from the tag name: tagName x with a='1'
		// gives <x a='1'>, and empty attributes give <x>.
		if (!attributes.isEmpty() && attributes.charAt(0) != ' ') {
		    attributes = ' ' + attributes;
		}
		for (int i = 0; i < runs.length; i += 2) {
			int start = runs[i];
			int end = runs[i + 1];
			if (i > 0) {
				int previousEnd = runs[i - 1]; 
				res.append(sourceText.substring(previousEnd, start));
			}
			String text = sourceText.substring(start, end);
			// if there is only 1 text, or not whitespace, wrap
			if (TextUtils.isWhitespace(text) && runs.length > 2) {
			    res.append(text);
			} else {
                res.append('<').append(tagName).append(attributes).append('>');
                res.append(text);
                res.append("</").append(tagName).append('>');			    
			}
		}
		return res.toString();
	}

    /**
     * Names are lower-cased because every lookup lower-cases too, so matching ignores case; a null
     * array makes no tag a container.
     */
    private static Set<String> tagSet(String[] containerTags) {
        if (containerTags == null) {
		    return Collections.emptySet();
        }
        final HashSet<String> res = new HashSet<>();
        for (String tag : containerTags) {
            res.add(tag.toLowerCase());
        }
        return res;
    }

	/**
	 * Result shape is [0, s1, e1, s2, e2, ..., length]. Each boundary tag adds its start and end
	 * offset, so pairs read from index 0 are the text runs between boundaries.
	 */
	private static int[] findRuns(String sourceText, final Set<String> containerTagSet) {
		final List<Tag> openElements = new ArrayList<>();
		final IntVector runs = new IntVector();
		runs.add(0);
		
		InputStream in = new ByteArrayInputStream(sourceText.getBytes(IO.UTF8));
		try {
			TrivialXMLParser.process(in, new DefaultHandler() {
				
				private ExtendedLocator.ExtendedLocator2 locator;

				@Override
				public void setDocumentLocator(Locator locator) {
					this.locator = (ExtendedLocator.ExtendedLocator2) locator;
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				    if (containerTagSet.contains(localName.toLowerCase())) {
						runs.add(locator.getCharacterOffsetStart());
						runs.add(locator.getCharacterOffsetEnd());				    	
				    }
					openElements.add(new Tag(localName, locator.getCharacterOffsetStart(), locator.getCharacterOffsetEnd()));
				}

				@Override
				public void endElement(String uri, String localName, String qName) throws SAXException {
					// A matched end tag of a non-container stays inside its run. Container end
					// tags, and end tags matching nothing open, become boundaries.
					if (closeElement(openElements, localName)) {
                        if (!containerTagSet.contains(localName.toLowerCase())) {
                            return;
                        }
					}
					runs.add(locator.getCharacterOffsetStart());
					runs.add(locator.getCharacterOffsetEnd());
				}

				// Pops from the top until a name matches ignoring case, discarding elements left
				// open inside it. With no match the list ends up empty and false is returned.
				private boolean closeElement(List<Tag> openElements2, String localName) {
					if (openElements2.size() == 0) {
						return false;
					}
					localName = localName.toLowerCase();
					int i = openElements2.size();
					while (--i >= 0) {
						Tag element = openElements2.remove(i);
						if (element.name.toLowerCase().equals(localName)) {
							return true;
						}
					}
					return false;
				}
			});
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		removeAutoClosingTags(openElements);
		// Non-container elements still open after parsing, such as a bare br, also split runs.
		for (Tag tag : openElements) {
		    if (containerTagSet.contains(tag.name.toLowerCase())) {
		        continue;
		    }
			runs.add(tag.startPosition);
			runs.add(tag.endPosition);
		}
		// This closing offset gives the array even length: 0 and length plus two offsets per
		// boundary.
		runs.add(sourceText.length());
		return runs.toArray();
	}

	private static void removeAutoClosingTags(List<Tag> openElements) {
		Iterator<Tag> it = openElements.iterator();
		while (it.hasNext()) {
			Tag tag = it.next();
			// Exact, case-sensitive comparison, unlike the container lookups.
			if (autoClosingTags.contains(tag.name)) {
				it.remove();
			}
		}		
	}

	private static final Collection<String> autoClosingTags = Arrays.asList("img");

	private static class Tag {
		String name;
		int startPosition;
		int endPosition;

		Tag(String name, int startPosition, int endPosition) {
			this.name = name;
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}
	}
}

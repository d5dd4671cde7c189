/*
 * Finds chemical names and structure strings in running text and records each one as a hit that
 * carries its molecule and, when known, its character span. Text comes in through extract or
 * putChunk and is cut into words at whitespace and hard delimiters. Unless strict formats are set,
 * words are split again at ; / ·. The pieces are queued in the parallel words and positions lists.
 * Once the queue reaches windowLength, process grows a candidate from the head word, converts it
 * through importName and keeps the longest success; processAll drains what is left. When nothing
 * converts, separator and bracket rewrites are tried before the head word is given out as a
 * non-hit.
 */
package beldetia.naming.document;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.dictionaries.Blacklist;
import beldetia.marvin.io.formats.name.dictionaries.NameCategorizer;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.OcrCorrector;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.PeptideConverter;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.TermDictionaryConverter;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * An instance holds the pending queue, the prefix-tracking strings and the growing hits list
 * between calls, so one instance serves one stream of text.
 */
public class Extractor {

    /**
     * Counts every N2S conversion attempted in importRawNameNoCorrect; it is static, so all
     * instances add to it and nothing here resets it.
     */
    static int calls = 0;

    public final DocumentToStructureOptions options;
    boolean wantNonHits;
    /**
     * Set to true while the pieces after the first of a split word are queued, so their tokens
     * record that they were glued to the text before them; putWord resets it after each ordinary
     * word.
     */
    boolean nonSeparatedToken = false;
    /**
     * Copied from the converter options, which the constructor then clears, so OCR correction runs
     * only here in importRawName's staged passes and not inside N2S.
     */
    boolean correctOCRerrors;
    /**
     * Counts lines read by extract and is used only for the debug progress message.
     */
    int lineNumber = 0;

    /**
     * Output in text order: a Hit for each recognised name and, when wantNonHits is set, a plain
     * Token for each word that was passed over; handleAdjacent may remove or replace the last
     * entry.
     */
    public ArrayList<Token> hits = new ArrayList<Token>();

    /**
     * Refreshed from N2S state after every conversion; it picks the window size and decides
     * whether process stops or keeps growing after a null result.
     */
    private boolean optimizePrefixes = true;
    private int windowLength(){
        return optimizePrefixes ? 30 : 3;
    }

    /**
     * words and positions are parallel queues and must be changed together; a position may be null
     * when the caller gave none, and hardSeparator entries stop a candidate from growing past
     * them.
     */
    private LinkedList<String> words = new LinkedList<String>();
    private LinkedList<Position> positions = new LinkedList<Position>();

    public Extractor(boolean wantNonHits, DocumentToStructureOptions options){
        this.wantNonHits = wantNonHits;
        // Note that the caller's options object is changed here, so the same options passed to
        // another component no longer ask N2S for OCR correction.
        correctOCRerrors = options.n2sOptions.ocrCorrection;
        options.n2sOptions.ocrCorrection = false;

        this.options = options;
        // This assignment runs after the field initializer, so the specificOnly flag, not the
        // initial true, decides whether plurals are retried.
        this.acceptPlurals = !options.n2sOptions.specificOnly;
    }

    public void extract(Reader r) throws IOException{
        BufferedReader in = new BufferedReader(r);
        String line;
        // Each line is tokenized without positions, and the queue is flushed only after the last
        // line, so a name may run across a line break and its hit has a null position.
        while((line = in.readLine()) != null) {
            lineNumber++;
            if(dbg && lineNumber % 100 == 0) dbg(lineNumber + " lines processed");

            putChunk(line);
        }
        processAll();
    }

    /**
     * These CJK characters end a token like whitespace does; in the positioned putChunk they also
     * queue a hardSeparator so no name spans them.
     */
    private static final String hardDelims = "、和制备或";

    private static final String whitespace = " \t\n\r\f\u00A0"/* non-breaking space */+ /*ideographic whitespace*/"\u3000";

    private static final String delims = whitespace + hardDelims;

    /**
     * Hard delimiters only split here; no hardSeparator is queued and every word gets a null
     * position.
     */
    public void putChunk(String chunk){
        StringTokenizer st = new StringTokenizer(chunk, delims);
        while(st.hasMoreElements()){
            String word = st.nextToken();
            putWord(word, null);
        }
    }

    public static boolean isWhitespace(char c) {
        return whitespace.indexOf(c) != -1;
    }

    /**
     * Built with new String so process can match it by identity (==); a "¤" that appears in the
     * text is a different object and is treated as an ordinary word.
     */
    private static final String hardSeparator = new String("¤");

    /**
     * Walks the chunk with delimiters returned as tokens, so each delimiter moves the position by
     * one. gap is whatever the span is longer than the chunk, and it is added to the end of the
     * first word and to both ends of every later word. For chunk "ab cd" at 10..15, gap is 0 and
     * the words get 10-12 and 13-15. For a span of 10..17, gap is 2 and they get 10-14 and 15-17.
     */
    void putChunk(String chunk, int startPosition, int endPosition){
        int position = startPosition;
        int gap = endPosition - startPosition - chunk.length();

        // Trailing whitespace is dropped before tokenizing, but gap was already computed from the
        // untrimmed length.
        while(!chunk.isEmpty() && isWhitespace(chunk.charAt(chunk.length() - 1))){
            chunk = chunk.substring(0, chunk.length() - 1);
            endPosition--;
        }

        StringTokenizer st = new StringTokenizer(chunk, delims, true);
        while(st.hasMoreElements()){
            String word = st.nextToken();
            if(word.length() == 1 && delims.indexOf(word.charAt(0)) != -1){
                position++;
                if(hardDelims.indexOf(word.charAt(0)) != -1) {
                    words.addLast(hardSeparator);
                    positions.addLast(null);
                }
                continue;
            }
            int start = position;
            if(position != startPosition) start += gap; // skip delims between tokens
            int end = position + word.length() + gap;
            putWord(word, start, end);

            position += word.length();
        }
    }

    /**
     * Characters at which putWord cuts a word into separately queued pieces, unless
     * strictStructureFormats is set.
     */
    private static Pattern wordSplitter = Pattern.compile("[;/·]");

    /**
     * A span in the source text; end is -1 when unknown. splitWord marks a piece that followed a
     * separator inside one word, and handleAdjacent refuses to merge such a piece.
     */
    public static class Position {
        public final int start;
        final int end;
        final boolean splitWord;
        public Position(int start) {
            this(start, -1);
        }
        Position(int start, int end) {
            this(start, end, false);
        }
        Position(int start, int end, boolean splitWord) {
            if (end < start && end != -1) {
                throw new IllegalArgumentException(String.format("start=%d end=%d", start, end));
            }
            this.start = start;
            this.end = end;
            this.splitWord = splitWord;
        }

        /**
         * The new position keeps only the start; end becomes -1 and splitWord false.
         */
        Position advanceStart(int step) {
            return new Position(start + step);
        }

        /**
         * @param addStart sublength = after position - before position
         */
        Position subPosition(int addStart, int removeEnd) {
            // Moves the start right and the end left; for a word "x(abc)" at 10-16,
            // rewriteBrackets calls subPosition(2, 1) and gets 12-15, the span of "abc". An
            // unknown end stays unknown.
            assert addStart >= 0 && removeEnd >= 0;
            if (end == -1)
                return new Position(start + addStart);
            else
                return new Position(start + addStart, end - removeEnd);
        }

        @Override
        public String toString() {
            // An unknown end (-1) prints the start alone.
            if (end > 0) return start + "-" + end;
            else return Integer.toString(start);
        }
    }

    /**
     * A word that produced no structure, kept only when non-hits are wanted.
     */
    public static class Token {
        public final String text;
        public final boolean nonSeparatedToken;

        Token(String text, boolean nonSeparatedToken) {
            this.text = text;
            this.nonSeparatedToken = nonSeparatedToken;
        }
    }

    /**
     * text is the source text as it appeared, with its original spacing; name is the trimmed form
     * given to the converter.
     */
    public static class Hit extends Token {
        public final String name;
        public final Molecule molecule;
        public final Position position;

        Hit(String text, boolean nonSeparatedToken, String name, Molecule m, Position position) {
            super(text, nonSeparatedToken);
            this.name = name;
            this.molecule = m;
            this.position = position;
        }

        @Override
        public String toString() {
            return text + ": " + molecule.toFormat("cxsmiles:u");
        }
    }

    public void putWord(String word, int startPosition, int endPosition){
        putWord(word, new Position(startPosition, endPosition));
    }

    public void putWord(final String word, Position position){
        // Words holding '&' (HTML entities) or starting with "InChI=" are queued whole, because
        // cutting them at ';' or '/' would break the entity or the InChI layers.
        if (word.indexOf('&') == -1 && !word.startsWith("InChI=")) {
            String[] words;
            if (options.strictStructureFormats) {
                words = new String[] { word };
            } else {
                words = wordSplitter.split(word);
            }
            if (words.length > 1) {
                // Stereo descriptors such as R/S use '/' inside a name, so a word with these
                // markers stays whole.
                if (word.contains("R/S") || word.contains("E/Z") || word.contains("A/-") || word.contains("/-/")) { // (R)/(S) descritpor, not text
                    words = new String[] { word };
                }
            }
            // When the split found no separator, the word is queued as is. A trailing ';' also
            // lands in putWords, because split drops the empty last piece: "abc;" gives ["abc"],
            // which is shorter than the word, so the ';' is queued again afterwards as its own
            // flushing word.
            if (words.length == 1 && words[0].length() == word.length()) {
                putWordSplit(word, position);
            } else {
                putWords(word, words, position);
                if (word.endsWith(";")) {
                    putWordSplit(";", null);
                }
            }
            nonSeparatedToken = false;
        } else {
            putWordSplit(word, position);
        }
    }

    /**
     * Queues each piece and each separator character as separate words. Before every piece after
     * the first, the queue is flushed so a separator starts a fresh window. For "a/bc" at 5-9 this
     * yields "a" 5-6, "/" 6-7 and "bc" 7-9 with splitWord set.
     */
    private void putWords(String word, String[] words, Position position) {
        // If the known span does not match the word's length, piece offsets cannot be computed,
        // and the whole word is dropped with no hit or non-hit.
        if (position != null && word.length() != position.end - position.start && words.length > 1 && position.end != -1) {
            if(logger.isLoggable(Level.FINE)) {
                logger.fine("Ignoring '" + word + "' because location can't be determined precisely");
            }
            return;
        }
        // Index of the separator in the original word that comes before piece i; after piece 0 it
        // equals that piece's length.
        int posSeparator = -1;
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                processAll();
                nonSeparatedToken = true;
                Position separatorPosition = null;
                if (position != null) {
                    final int start = position.start + words[i - 1].length();
                    final int end = start +1;
                    separatorPosition = new Position(start, end);
                    position = new Position(start + 1);
                }
                putWordSplit(word.charAt(posSeparator) + "", separatorPosition);
            }
            putWordSplit(words[i], position == null ? null : new Position(position.start, position.start + words[i].length(), i > 0));
            posSeparator += words[i].length() + 1;
        }
    }

    /**
     *
     * @param word
     *            (it can be longer than one token ! E.g. "Me 2 C-CH2-OH"; "o
     *            -ammoniumsalicylate"; "10.02 M%H2SO4")
     * @param position can be null
     */
    void putWordSplit(String word, Position position) {
        // Only trailing control characters are removed; a word that becomes empty is ignored.
        word = trimControlChars(word);
        if(word.length() == 0) return;

        // Flushing before and after means a semicolon never joins a candidate with its neighbours
        // and closes the current window.
        if (";".equals(word)) processAll();
        words.addLast(word);
        positions.addLast(position);
        if(words.size() >= windowLength()) process();
        if (";".equals(word)) processAll();
    }

    private String trimControlChars(String word) {
        int i = word.length();
        while(--i >= 0) {
            if(Character.getType(word.charAt(i)) != Character.CONTROL) {
                return word.substring(0, i + 1);
            }
        }
        return "";
    }

    /**
     * Runs process until the queue is empty.
     */
    public void processAll(){
        process(0);
    }

    void process(int window){
        while(words.size() > window) process();
    }

    void addNonHit(String word) {
        if(!wantNonHits) return;
        hits.add(new Token(word, nonSeparatedToken));
    }

    /**
     * Set when the word just given out as a non-hit was "cyclic"; the next process call then stops
     * on its first step, so the following word is not tried as the start of a name.
     */
    private boolean ignoreNext = false;

    void addHit(String word, String name, Molecule m, Position position){
        // With ignoreAdjacent or mergeAdjacent, a hit directly after another hit is either dropped
        // together with it or merged into it, and is then not added on its own.
        if ((options.ignoreAdjacent || options.mergeAdjacent) && handleAdjacent(word, name, m, position)) {
            return;
        }

        // A "match" property on the molecule replaces both the text and the name that are
        // recorded.
        Object match = m.properties().getObject("match");
        if (match != null) {
            word = name = (String) match;
        }

        if(dbg) dbg("Hit: " + word + " @@ " + name + " -> " + Util.getDictionarySmiles(m));
        hits.add(new Hit(word, nonSeparatedToken, name, m, position));
    }

    /**
     * Merges only when the last entry is a Hit one character before this one, the source word
     * begins with the converted name (nothing was trimmed off its front), and this is not a later
     * piece of a split word. The earlier hit is removed in both modes; mergeAdjacent then adds a
     * term-dictionary molecule for "previous name" plus this name, spanning both.
     */
    private boolean handleAdjacent(final String word, final String name, Molecule m, Position position) {
        if (hits.isEmpty()) return false;

        Token previousToken = hits.get(hits.size() - 1);
        if (!(previousToken instanceof Hit)) return false;
        Hit previousHit = (Hit) previousToken;
        if (!isAdjacent(previousHit, position)) return false;
        if (!word.startsWith(name)) return false;
        if (position.splitWord) return false;

        hits.remove(hits.size() - 1);

        if (options.mergeAdjacent) {
            String fullName = previousHit.name + " " + name;
            Position mergedPosition = new Position(previousHit.position.start, position.end);
            hits.add(new Hit(previousHit.text + " " + word, false,
                             fullName,
                             TermDictionaryConverter.makeTermMol(fullName),
                             mergedPosition));
        }
        return true;
    }

    /**
     * Uses the name length, not the text length. A previous hit "sodium" starting at 0 ends at 6,
     * so the next hit must start at 7.
     */
    private boolean isAdjacent(Hit previousHit, Position position) {
        if (previousHit.position == null || position == null) return false;
        int end = previousHit.position.start + previousHit.name.length();
        return end + 1 == position.start;
    }

    /**
     * Longest prefix parsed by the converter during the current process call, so it only grows
     * inside one call.
     */
    String bestPrefixParsed = "";

    /**
     * Longest prefix parsed during a single conversion attempt; process sets it to null before
     * each importName call, and prefixParsed fills it.
     */
    String lastPrefixParsed = "";

    /**
     * Tries candidates made of the first 1, 2, 3… queued words and keeps the longest that
     * converts, stopping early at hard separators, forbidden words, common words, semicolons,
     * InChI results or a lack of parsing progress. Afterwards it either records one hit and
     * removes the words it used, or removes and handles only the head word.
     */
    void process(){
        if(skipObvious()) return;

        String bestWord = null;
        int bestI = -1;
        Molecule bestM = null;

        String word = null;
        StringBuilder sourceText = null;
        String trimmed = null;

        boolean noSpace = false;
        bestPrefixParsed = ""; // Needed to skip last G in: one G Regular Soda
        // i can be set back to -1 by the colon rewrite, which starts the scan over on the
        // rewritten queue.
        for(int i = 0; i < words.size(); i++){
            if(ignoreNext){
                ignoreNext = false;
                break;
            }

            String lastWord = words.get(i);
            if(lastWord == hardSeparator) break;
            if (isForbiddenWord(lastWord)) break;

            if(!options.enableSubstrates && (lastWord.startsWith("reductase") || lastWord.startsWith("protease"))){
                bestWord = null; //This word is a substrate
                break;
            }
            String decodedLastWord = Standardize.decodeHTML(lastWord);
            // word is the HTML-decoded text given to the converter, and sourceText is the raw text
            // that goes into the hit.
            if (word == null) {
                sourceText = new StringBuilder(lastWord);
                word = decodedLastWord;
            } else {
                Position startPos = positions.get(0);
                Position curPos = positions.get(i);
                if (startPos == null) {
                    if (!noSpace) {
                        sourceText.append(' ');
                    }
                } else {
                    // Pads with spaces up to the next word's offset from the first word, so the
                    // raw text keeps its original spacing: with the first word at 10, sourceText
                    // "abc" and the next word at 14, one space is added before the next word.
                    int desiredLength = curPos.start - startPos.start;
                    while (sourceText.length() < desiredLength) {
                        sourceText.append(' ');
                    }
                }
                sourceText.append(lastWord);
                word += (noSpace ? "" : " ") + decodedLastWord;
            }
            noSpace = false;

            String previousTrimmed = trimmed;
            trimmed = trimWord(word, false);
            if(trimmed.startsWith("- ")) break;

            // Trimming can make a longer candidate equal the shorter one, for example when the new
            // word is cut off again, so converting it again would only repeat the last result.
            if(trimmed.equals(previousTrimmed)) { // If trimmed word hasn't changed, but lastWord has, skip trial (This happens when lastword formed with with suffix dropped by trimming)
            }else{
                lastPrefixParsed = null; //Any word may set this variable
                Molecule m = importName(trimmed);
                if(dbg) debugResult(trimmed, m);

                // A common word ends the scan. A prefix-only result throws away any earlier
                // success but lets the candidate keep growing.
                if(m == commonWord || m == prefix){
                    bestWord = null;
                    if(m != prefix) break;
                }else{
                    if (m == prefix) bestWord = null;
                    if (lastPrefixParsed != null){
                        //Trying to find prefix in word

                        int start = word.indexOf(lastPrefixParsed);
                        // If the parsed prefix starts inside the word, the text before it is added
                        // on, so its length can be compared with bestPrefixParsed.
                        if(start > 0){ //Prepend unpaired chars to lastPrefixParsed.
                                       //That happens usually in this situation: One G Regular Soda -> !!! lastPrefixParsed = "Regular Soda". We have G here.
                            lastPrefixParsed = word.substring(0, start) + lastPrefixParsed;
                        }

                        // Parsing stalled at the same non-empty prefix as before, so adding more
                        // words will not help.
                        if (!lastPrefixParsed.isEmpty() && lastPrefixParsed.equals(bestPrefixParsed)) {
                            // No progress
                            break;
                        } else if (lastPrefixParsed.length() > bestPrefixParsed.length()) {
                            int prefiouxPrefixParsedLength = bestPrefixParsed.length();
                            bestPrefixParsed = lastPrefixParsed;
                            // When the prefix grew, acceptance is skipped and growth goes on if
                            // the conversion failed, if it would swap an unambiguous best for an
                            // ambiguous one, or if all it added was " an".
                            if(failed(m) //If trimmed word has changed, but convertion still says Exception, and unparsed prefix (only suffix) is longer than bestPrefixParsed, we recreate bestPrefixParsed and continue loop
                                    || isNonAmbiguous(bestM) && !isNonAmbiguous(m)
                                    || addsCommonArticle(lastPrefixParsed, prefiouxPrefixParsedLength)) {
                                continue;
                            }
                        }
                    }

                    if (m == null) {
                        // Splitting "a:b" into "a", ":" and "b" gives the scan a new start over
                        // the three words.
                        if (rewriteColon()) {
                            word = null;
                            sourceText = null;
                            i = -1; //Pretty bad style to start loop from beginning
                            continue;
                        }
                        // A trailing hyphen is removed and the next word is joined without a
                        // space, so "2-" plus "methyl" is tried as "2methyl".
                        if (word.endsWith("-")) {
                            word = word.substring(0, word.length() - 1);
                            noSpace = true;
                        } else {
                            // Without prefix optimisation there is no parsing progress to guide
                            // the scan, so it keeps adding words; with it, a null result ends the
                            // scan, except when the word is "l".
                            if (!optimizePrefixes || lastWord.equals("l")) {
                                continue;
                            } else {
                                break;
                            }
                        }
                    } else if (m == splitName) {
                        word = word.substring(0, word.length() - 1);
                        noSpace = true;
                    } else {
                        bestWord = sourceText.toString();
                        bestI = i;
                        bestM = m;

                        // The successful candidate is kept with its trailing ';' removed, and
                        // nothing past it is tried.
                        if(trimmed.endsWith(";")){
                            if (bestWord.endsWith(";")) {
                                bestWord = bestWord.substring(0, bestWord.length() - 1);
                            }
                            break;  //A semicolon means "break" in IUPAC Name convertion
                        }
                        Object type = m.properties().getObject("type");
                        if(type == "InChI") break;
                    }
                }
            }
        }
        // Nothing converted, so separator and bracket rewrites get the head word first. Each
        // rewrite consumes the word only if it records a hit.
        if(bestWord == null){
            if (rewriteSeparators()) {
                return;
            }

            String nameCandidate = bestPrefixParsed;
            // In discover mode, a parsed prefix longer than 20 characters that looks like a name
            // becomes a candidate hit with an empty molecule, though only the head word is taken
            // from the queue.
            if (options.discover &&
                    nameCandidate.length() > 20 && NameCategorizer.looksLikeName(nameCandidate)) {
                words.removeFirst();
                Position position = positions.removeFirst();
                Molecule m = new beldetia.struc.Molecule();
                m.setName( bestPrefixParsed);
                m.setProperty("type", "candidate");
                addHit(bestPrefixParsed, bestPrefixParsed, m, position);
                return;
            }

            String previousWord = words.removeFirst();
            ignoreNext = previousWord.equals("cyclic");
            addNonHit(previousWord);

            positions.removeFirst();

            return;
        }
        Position position = positions.get(0);

        // A leading number such as "12 " or "(3a) " is removed when the rest still converts, and
        // the start moves forward by the number's length.
        String fixed = removeSuspiciousNumber(bestWord);
        if (fixed != null) {
            fixed = trimWord(fixed, false);
            Molecule m = importName(fixed);
            if (!failed(m) && m != commonWord) {
                int index = bestWord.indexOf(fixed);
                if (index > 0 && position != null) {
                    position = position.advanceStart(index);
                }
                bestM = m;
                bestWord = fixed;
            }
        }
        String finalWord = trimWord(bestWord, true);
        // The span runs from the first word's start to the end of the last word used. A null start
        // position gives a null span.
        Position finalPosition = (position == null) ? position
                : new Position(position.start, positions.get(bestI).end, position.splitWord);
        addHit(bestWord, finalWord, bestM, finalPosition);
        for(int i = 0; i <= bestI; i++){
            words.removeFirst();
            positions.removeFirst();
        }
    }

    /**
     * True only when the parsed text grew by exactly three characters ending in " an": "acetic
     * acid" growing to "acetic acid an" counts as an article, not progress.
     */
    private boolean addsCommonArticle(String currentParsed, int previousParsedLength) {
        int added = currentParsed.length() - previousParsedLength;
        switch (added) {
            case 3:
                if (currentParsed.endsWith(" an")) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * A candidate can never include "all" or "but"; at the head of the queue they fall through to
     * the non-hit path.
     */
    private boolean isForbiddenWord(String word) {
        if (word.equals("all")) return true;
        if (word.equals("but")) return true;
        return false;
    }

    /**
     * null and results marked Ambiguous both count as ambiguous.
     */
    private boolean isNonAmbiguous(Molecule m) {
        if (m == null) return false;
        if (m.properties().getObject("Ambiguous") != null) return false;
        return true;
    }

    /**
     * Returns the text after a leading number and one space, or null when the pattern does not
     * fit. "12 ethanol" gives "ethanol"; "(3a) ethanol" reads '(', the digit, the letter and ')'
     * before the space; "(3a) -ethanol" gives null because of the hyphen; "12" alone gives null.
     */
    private String removeSuspiciousNumber(String bestWord) {
        int end = 0;
        char close = 0;
        if (bestWord.startsWith("(")) {
            end++;
            close = ')';
        }
        while (isDigit(bestWord.charAt(end))) {
            end++;
            if (end == bestWord.length()) return null;
        }
        if (end == 0) return null;
        // An opening parenthesis with no digit after it is not a number prefix.
        if (close != 0 && end == 1) return null;
        if (Character.isLetter(bestWord.charAt(end))) {
            end++;
            if (end == bestWord.length()) return null;
        }

        if (close != 0) {
            if (bestWord.charAt(end++) != close) return null;
            if (end == bestWord.length()) return null;
        }

        if (bestWord.charAt(end) != ' ') return null;
        if (end + 1 > bestWord.length()) return null;
        if (bestWord.charAt(end + 1) == '-') return null;
        return bestWord.substring(end + 1);
    }

    private boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Removes a trivial head word or a leading run of numbers without trying a conversion, and
     * then reports that this call's work is done.
     */
    private boolean skipObvious() {
        return skipTrivialWord() || skipListOfNumbers();
    }


    /**
     * Exact, case-sensitive matches; only the head word is checked, so these can still appear
     * inside a candidate that begins elsewhere.
     */
    private static final HashSet<String> trivialWords = new HashSet<String>(Arrays.asList(
            "A",
            "a",
            "added",
            "an",
            "and",
            "as",
            "at",
            "be",
            "by",
            "for",
            "from",
            "have",
            "I",
            "in",
            "it",
            "not",
            "of",
            "that",
            "The",
            "the",
            "this",
            "to",
            "under",
            "was",
            "were",
            "which",
            "with",

            "g",
            "°C",
            "/"));

    private boolean skipTrivialWord() {
        String word = words.get(0);
        if(!trivialWords.contains(word)) return false;

        words.removeFirst();
        positions.removeFirst();
        return true;
    }

    /**
     * A run of four or more plain integers at the head, such as "1 2 3 4", is dropped as a list;
     * three or fewer go through normal processing.
     */
    private boolean skipListOfNumbers() {
        int i = 0;
        while (i < words.size() && isNumber(words.get(i)))
            i++;

        if (i <= 3) return false;

        for (int j = 0; j < i; j++) {
            words.removeFirst();
            positions.removeFirst();
        }
        return true;
    }

    private boolean isNumber(String string) {
        int i = string.length();
        while(--i >= 0) {
            char c = string.charAt(i);
            if(c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Splits the head word at its first colon into the two sides and the colon as its own word,
     * with matching positions. A colon at the start or end of the word leaves the queue unchanged.
     */
    private boolean rewriteColon(){
        String word = words.get(0);
        int colon = word.indexOf(':');
        if(colon <= 0 || colon == word.length() - 1) return false;

        String first = word.substring(0, colon);
        String second = word.substring(colon + 1);
        Position pos = positions.get(0);
        words.set(0, first);
        positions.set(0, pos == null ? null : new Position(pos.start, pos.start + colon));

        words.add(1, ":");
        positions.add(1, pos == null ? null : new Position(pos.start + colon, pos.start + colon + 1));

        words.add(2, second);
        positions.add(2, pos == null ? null : new Position(pos.start + colon + 1, pos.end));

        return true;
    }

    private static final Pattern separators = Pattern.compile("[-,]");
    /**
     * Marker results returned in place of a molecule and told apart only by identity (==):
     * splitName means join with the next word, commonWord means the text is a blacklisted word,
     * prefix means the text is only a prefix. The call sites shown filter them out before addHit.
     */
    private static final Molecule splitName;
    private static final Molecule commonWord;
    private static final Molecule prefix;
    static {
        Molecule uniqueMolecule = new Molecule();
        uniqueMolecule.add(new MolAtom(0));
        uniqueMolecule.add(new MolAtom(0));
        uniqueMolecule.add(new MolAtom(0));
        splitName = uniqueMolecule.cloneMolecule();
        commonWord = uniqueMolecule.cloneMolecule();
        prefix = uniqueMolecule.cloneMolecule();
    }

    /**
     * The first rewrite that records a hit wins. Only the fullwidth comma allows systematic names
     * in its parts; ',' and '-' split only when every part is a non-systematic name or a lowercase
     * word.
     */
    private boolean rewriteSeparators() {
        return rewriteSeparator(',') ||
                rewriteSeparator('，', true) ||
                rewriteSeparator('-') ||
                rewriteBrackets();
    }

    /**
     * For a head word like "x(aspirin)", converts the text from the first '(' to the final ')' as
     * a non-systematic name. On success the whole head word is used up, and the text outside the
     * brackets is not given out as a non-hit.
     */
    private boolean rewriteBrackets() {
        String word = words.get(0);
        int len = word.length();
        if (word.charAt(len - 1) != ')') return false;
        int start = word.indexOf('(');
        if (start == -1) return false;

        String subWord = word.substring(start + 1, len - 1);

        Molecule m = convertNonSystematicName(subWord);
        if (m == null) return false;

        Position pos = positions.get(0);
        if (pos != null) pos = pos.subPosition(start + 1, 1);
        addHit(subWord, subWord, m, pos);

        words.removeFirst();
        positions.removeFirst();
        return true;
    }

    private boolean rewriteSeparator(char separator) {
        return rewriteSeparator(separator, false);
    }

    private static boolean isTrailingWord(String word) {
        return word.endsWith("ed");
    }

    /**
     * Splits the head word at the separator and records hits for the parts that convert, with
     * non-hits for the other parts once there is at least one hit. Nothing is consumed when no
     * part converts.
     */
    private boolean rewriteSeparator(char separator, boolean allowSystematic) {
        String word = words.get(0);
        if (word.indexOf(separator) == -1) return false;

        String[] parts = TextUtils.split(word, separator);
        Position pos = positions.get(0);

        // A two-part word whose second part ends in "ed", like "ethanol-based", is treated as a
        // name plus a describing word. For "ethanol-based" at 0-13 the hit covers 0-7.
        if (parts.length == 2 && isTrailingWord(parts[1])) {
            //this should be trimmed/removed as well
            Molecule m = importName(parts[0]);
            if (failed(m) || m == commonWord) m = null;
            if (m != null) {
                int end = pos == null || pos.end == -1 ? -1 : pos.end - parts[1].length() - 1;
                addHit(parts[0], parts[0], m, pos == null ? null : new Position(pos.start, end));
                words.remove(0);
                positions.remove(0);
                return true;
            }
            return false;
        }


        boolean hasHit = false;

        if (!allowSystematic) {
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                // lowercaseWord lets plain words such as "and" pass this check even though they do
                // not convert.
                if (!(isNonSystematicName(part) || lowercaseWord(part)))
                    return false;
            }
        }
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (pos != null) {
                // Each part starts one separator after the end of the previous part.
                int start = pos.start;
                if (i > 0) {
                    start += parts[i-1].length() + 1;
                }
                int end = start + part.length();
                pos = new Position(start, end);
            }
            String trimmed = trimWord(part, false);
            Position thisPos = pos;
            // An identity check: trimWord returns a different object only when it changed
            // something, and then the start is moved past anything trimmed off the front.
            if (trimmed != part) {
                int index = part.indexOf(trimmed);
                if (index > 0 && thisPos != null) {
                    thisPos = thisPos.advanceStart(index);
                }
            }

            Molecule m;
            if (allowSystematic) {
                m = importName(trimmed);
                if (failed(m) || m == commonWord || m == prefix) m = null;
            } else {
                m = convertNonSystematicName(trimmed);
            }
            if (m == null) {
                if (hasHit) {
                    addNonHit(part);
                }
            } else {
                if (!hasHit) {
                    for (int j = 0; j <i; j++) {
                        addNonHit(parts[j]);
                    }
                    hasHit = true;
                }
                m.setName(trimmed);
                addHit(trimmed, trimmed, m, thisPos);
            }
        }

        if (hasHit) {
            words.remove(0);
            positions.remove(0);
        }
        return hasHit;
    }

    private boolean isNonSystematicName(String name) {
        return convertNonSystematicName(name) != null;
    }

    /**
     * Converts only with systematic nomenclature turned off, on a copy of the options. Empty text,
     * any blacklisted status and parse errors all give null.
     */
    private Molecule convertNonSystematicName(String name) {
        if (name.length() == 0) return null;
        if (isCommonLanguageWord(name) != Blacklist.Status.Unknown) return null;

        Options options = this.options.n2sOptions.clone();
        options.systematic = Boolean.FALSE;
        try {
            return N2S.importName(name, options, "");
        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * Only ASCII a-z count; an empty string passes.
     */
    private boolean lowercaseWord(String word) {
        int i = word.length();
        while (--i >= 0) {
            char c = word.charAt(i);
            if (c < 'a' || c > 'z') return false;
        }
        return true;
    }

    void debugResult(String name, Molecule m) {
        String res;
        if (m == null)
            res = "[NULL]";
        else if (m == splitName)
            res = "[SPLIT]";
        else if (m == commonWord)
            res = "[COMMON]";
        else if (m == prefix)
            res = "[PREFIX]";
        else
            res = Util.getDictionarySmiles(m);
        res += " Best prefix parsed: '" + bestPrefixParsed + "'\tLast Prefix parsed: '" + lastPrefixParsed + "'";
        if(dbg) dbg(name + " -> " + res);
    }

    /**
     * Only null and splitName count as not converting, so commonWord and prefix results still
     * return true.
     */
    public boolean wouldConvert(String name){
        Molecule m = importName(name);
        return (m != null) && (m != splitName);
    }

    /**
     * When the raw conversion returns null, a plural is tried by removing one final 's', and a
     * match is marked "generic". Words ending in "ss" are not retried, so "glass" becomes "glas"
     * and stops there.
     */
    Molecule importName(String name){
        Molecule res = importRawName(name);

        if (acceptPlurals &&
                res == null &&
                name.length() > 0 &&
                name.charAt(name.length() - 1) == 's'
                && isCommonLanguageWord(name) == Blacklist.Status.Unknown &&
                !doNotRemoveS(name)) {
            name = name.substring(0, name.length() - 1);
            if (!name.endsWith("s")) {
                res = importRawName(name);
                if (res != null) {
                    res.setPropertyObject("type", "generic");
                }
            }
        }
        return res;
    }

    /**
     * Keeps the 's' for "leads" and "oxides" endings, for one-character names, and for a lone
     * letter after a space, as in "cesium Os".
     */
    private boolean doNotRemoveS(String name) {
        if (name.endsWith("leads")) return true;
        if (name.endsWith("oxides")) return true; //e.g. cesium oxides

        if (name.length() <= 1) return true;
        if (name.charAt(name.length() - 2) == ' ') return true; //e.g. cesium Os

        return false;
    }

    public void acceptElements(boolean on) {
        options.n2sOptions.convertElements = Options.OnOffDefault.create(on);
    }

    public void acceptIons(boolean on) {
        options.n2sOptions.convertIons = on;
    }

    public void acceptGenericNames(boolean on) {
        options.enableVernacular = on;
    }


    /**
     * The constructor sets this from specificOnly, which overrides the initial value.
     */
    private boolean acceptPlurals = true;

    public void acceptPlurals(boolean on) {
        acceptPlurals = on;
    }

    /**
     * InChI and probable SMILES strings go straight to the structure importer and skip OCR
     * correction. Everything else is corrected, stage 1 if enabled, and converted. Stages 2 and 3
     * run only while the result has still failed and the correction actually changed the text;
     * stage 3 works on stage 2's output.
     */
    private Molecule importRawName(String name){
        try {
            if(options.enableInChI && name.startsWith("InChI=")){
                Molecule res = MolImporter.importMol(name, "inchi");
                if(res != null){
                    res.setName(name);
                    res.properties().setString("type", "InChI");
                }
                return res;
            }
        } catch (MolFormatException e) {
            logger.log(Level.WARNING, "Failure to import " + name, e);
            return null;
        }

        try {
            if(!options.n2sOptions.exemplified && ProbableSmilesRecognizer.recognizeSmiles(name, options)){
                Molecule res = MolImporter.importMol(name, "smiles");
                if(res != null){
                    // A SMILES that parses to one query atom is discarded.
                    if (res.getAtomCount() == 1 && res.isQuery()) {
                        res = null;
                    }
                }
                if(res != null){
                    res.setName(name);
                    res.properties().setString("type", "smiles");
                }
                return res;
            }
        } catch (MolFormatException e) {
            return null;
        }

        if(correctOCRerrors){
            String correctedName = OcrCorrector.correctOCRerrors(name);
            if(dbg && !name.equals(correctedName)) dbg("\tCorrected name pass 1: " + correctedName);
            name = correctedName;
        }

        Molecule res = importRawNameNoCorrect(name);

        if(failed(res) && correctOCRerrors){
            String correctedName = OcrCorrector.correctOCRerrorsStage2(name);
            if(!name.equals(correctedName)){
                if(dbg) dbg("\tCorrected name pass 2: " + correctedName);
                name = correctedName;
                res = improve(res, importRawNameNoCorrect(name));
            }
        }

        if(failed(res) && correctOCRerrors){
            String correctedName = OcrCorrector.correctOCRerrorsStage3(name);
            if(!name.equals(correctedName)){
                if(dbg) dbg("\tCorrected name pass 3: " + correctedName);
                name = correctedName;
                res = improve(res, importRawNameNoCorrect(name));
            }
        }

        return res;
    }

    /**
     * commonWord is not a failure here; callers that must reject it check it on their own.
     */
    private boolean failed(Molecule m) {
        return (m == null) || (m == splitName) || (m == prefix);
    }

    /**
     * A real molecule wins. A null result keeps the earlier result, even a marker, while a new
     * marker replaces the earlier result.
     */
    private Molecule improve(Molecule previous, Molecule current) {
        if (!failed(current)) return current;
        if (current == null) return previous; //splitName or prefix
        return current;
    }

    /**
     * Blacklist markers are returned before N2S is called. Otherwise the conversion result and any
     * exception are mapped to a molecule, a marker or null, and the prefix the converter got
     * through is recorded along the way for process to use.
     */
    private Molecule importRawNameNoCorrect(String name){
        switch(isCommonLanguageWord(name)) {
        case CommonWord:
            return commonWord;
        case Prefix:
            return prefix;
        default:
        }

        try{
            calls++;
            try {
                Molecule res = N2S.importName(name, options.n2sOptions, "");
                // Names ending in a generic word such as " group" are dropped without recording a
                // parsed prefix.
                if (res != null && filterOut(name)) {
                    return null;
                }
                // An ambiguous result is hidden when an ASCII-letter name of three or more
                // characters has a one-letter first word ("A x"), a one-letter last word ("x A")
                // or the form "X- y". In the one-letter-last-word case the name still counts as
                // parsed, so process sees progress.
                if (res != null && res.properties().get("Ambiguous") != null
                        && isLetter(name.charAt(0)) && name.length() >= 3 &&
                        (name.charAt(1) == ' '
                        || name.charAt(name.length() - 2) == ' '
                        || (name.charAt(1) == '-' && name.charAt(2) == ' '))) {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Hiding bogus hit: " + name);
                    res = null;
                    if (name.charAt(name.length() - 2) == ' ') {
                        prefixParsed(englishName(name));
                    }
                }
                if (!failed(res)) prefixParsed(englishName(name));
                return res;
            } finally {
                // Done in finally so the window size follows the converter's state even when
                // parsing throws.
                this.optimizePrefixes = N2S.getState().optimizingPrefixes;
            }
        } catch (NamePrefixException e) {
            prefixParsed(e.getPrefix());
            return null;
        } catch (NameFormatException.FilteredCase e) {
            // A filtered case counts as fully parsed, so process can keep growing past it.
            prefixParsed(name);
            return null;
        } catch (UnknownTokenException e) {
            prefixParsed(e.getPrefix());
            // An unknown token followed by a final hyphen becomes splitName, which makes process
            // join the next word without a space.
            if (name.endsWith(e.getUnknownToken() + "-")) {
                return splitName;
            }
            return null;

        } catch (MolFormatException e) {
            return null;
        }
    }

    /**
     * skip is 1 for a final 's', so plurals match too: "methyl groups" is checked for " group"
     * ending one character early. " ion" is dropped only when explicit ions are not converted.
     */
    private boolean filterOut(String name) {
        int skip = name.endsWith("s") ? 1 : 0;
        if (endsWith(name, " group", skip)) return true;
        if (endsWith(name, " radical", skip)) return true;
        if (endsWith(name, " atom", skip)) return true;
        if (!options.n2sOptions.convertExplicitIons && endsWith(name, " ion", skip)) return true;
        if (endsWith(name, " residue", skip)) return true;

        return false;
    }

    /**
     * A negative start makes String.startsWith return false, so a string shorter than the ending
     * does not match.
     */
    private boolean endsWith(String s, String end, int skip) {
        int start = s.length() - end.length() - skip;
        return s.startsWith(end, start);
    }


    private boolean isLetter(char c) {
        return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z');
    }

    /**
     * Uses the converter's English form of the last name it converted, when it set one.
     */
    private String englishName(String name) {
        String res = N2S.getState().englishName;
        if (res == null) return name;
        return res;
    }

    /**
     * Keeps the longest prefix reported during one attempt. Short words like "a", "the" and "one"
     * are ignored so they don't count as progress.
     */
    private void prefixParsed(String prefix){
        if (prefix == null) return;
        if (prefix.equals("a") || prefix.equals("an") || prefix.equals("in") || prefix.equals("o") || prefix.equals("one") || prefix.equals("the")) {
            return;
        }
        if(lastPrefixParsed == null || prefix.length() > lastPrefixParsed.length()){
            lastPrefixParsed = prefix;
            if(dbg) dbg("\tPrefixParsed=" + prefix);
        }
    }


    static long totalTime = 0;

    /**
     * Same as importRawName but prints each call's time and a running total to stderr; the total
     * is static and shared by all instances.
     */
    Molecule importRawNameTimed(String name){
        long start = System.currentTimeMillis();
        Molecule res = importRawName(name);
        long end = System.currentTimeMillis();
        long time = end - start;
        totalTime += time;
        System.err.println(time + "ms\t importing: " + name + "\t total: " + totalTime + "ms");
        return res;
    }

    /**
     * @param preserve chinese text: preserve spaces if true
     */
    public static String trimWord(String word, boolean preserve){
        if(isAsian(word)){ //surrounding non-asian part should not be modified
            word = LanguageRewriter.findAsianNamePart(word);
            if (word == null) return "";
            if(!preserve){
                word = word.replace(" ", ""); //spaces are meaningless in Chinese
            }
        }

        while(word.length() > 0){
            char c = word.charAt(word.length() - 1);
            // Characters at or below a space, which covers controls and whitespace, are removed
            // along with the listed punctuation.
            if(c != ',' && c != '.' && c != '。' && c != '，' && c != '®' && c != '™' && c != '?' && c != '!' && c != ':' && c != '\n' && c > ' ') break;
            word = word.substring(0, word.length() - 1);
        }

        if (word.length() > 2) {
            char start = word.charAt(0);
            char end = word.charAt(word.length() - 1);
            // The pair is removed only if the next opening character does not come after the first
            // closing one. "(a)(b)" is kept, since '(' at 3 follows ')' at 2; "(abc)" is
            // unwrapped.
            if (pair(start, end) && word.indexOf(start, 1) <= word.indexOf(end, 1)) {
                return trimWord(word.substring(1, word.length() - 1).trim(), preserve);
            }
            if (end == ')' && word.indexOf('(') == -1) {
                word = word.substring(0, word.length() - 1).trim();
            } else if (end == ']' && word.indexOf('[') == -1) {
                word = word.substring(0, word.length() - 1).trim();
            } else if (end == '}' && word.indexOf('{') == -1) {
                word = word.substring(0, word.length() - 1).trim();
            } else if (start == '(' && word.indexOf(')') == -1) {
                word = word.substring(1).trim();
            } else if (start == '[' && word.indexOf(']') == -1) {
                word = word.substring(1).trim();
            } else if (start == '{' && word.indexOf('}') == -1) {
                word = word.substring(1).trim();
            } else if (start == '“') { // &ldquo;
                word = word.substring(1).trim();
            }
        }
        if (word.endsWith(";") && word.indexOf('&') == -1) {
            word = word.substring(0, word.length() -1); //Removing stray ; except when it is &xxx;
        }
        if (word.endsWith(")")) {
            if (word.endsWith("(R)")) {
                word = word.substring(0, word.length() - 3);
            } else if (word.endsWith("(TM)")) {
                word = word.substring(0, word.length() - 4);
            }
        }
        word = trimAminoAcidResidueNumber(word);
        return word.trim();
    }

    /**
     * For a result of 4 to 7 characters, with parentheses before the last ')' removed, it strips
     * trailing digits and one hyphen and returns the rest if it is an amino acid code. "Ala-123"
     * gives "Ala", "Gly(12)" gives "Gly"; anything else comes back unchanged.
     */
    private static String trimAminoAcidResidueNumber(String word) {
        final String originalWord = word;
        if (word.endsWith(")")) {
            int openParen = word.lastIndexOf("(");
            if (openParen > 0) {
                word = word.substring(0, openParen) + word.substring(openParen + 1, word.length() - 1);
            }
        }
        int len = word.length();
        if (len < 4 || len > 7) return originalWord;

        while (Util.isDigit(word.charAt(len-1))) {
            len--;
            if (len < 3) return originalWord;
        }
        if (word.charAt(len-1) == '-') {
            len--;
        }

        String start = word.substring(0, len);
        if (PeptideConverter.isAminoAcid(start)) return start;
        return originalWord;
    }

    /**
     * Treated as Asian when the first character is in the CJK unified ideograph block or the
     * halfwidth/fullwidth forms block, or when any of three specific characters appears anywhere.
     */
    private static boolean isAsian(String word){
        if(word.length() > 0){
            char first = word.charAt(0);
            if(isAsian(first)) return true;
        }
        if(word.indexOf(0x57fa) != -1 ||
           word.indexOf(0x30a4) != -1 ||
           word.indexOf(0x30eb) != -1){
            return true;
        }
        return false;
    }

    private static boolean isAsian(char c){
        if(c >= 0x4E00 && c <= '\u9fff') return true;
        if(c >= 0xff00 && c <= 0xffef) return true;
        return false;
    }

    static boolean pair(char start, char end) {
        if (start == '(' && end == ')') return true;
        if (start == end && (start == '\'' || start == '"')) return true;
        if (start == '“' && end == '”') return true;
        return false;
    }

    public boolean dbg = false;
    private static final Logger logger = LoggingUtil.getLogger(Extractor.class);

    void dbg(String message){
        if(dbg) System.err.println("DBG: " + message);
    }

    /**
     * Runs the extractor with debug output on a fixed sample whose words are joined by
     * non-breaking spaces.
     */
    public static void main(String[] args) throws IOException{
        String name = "Paracetamol\u00a0Solubilised\u00a0Paediatric\u00a0drops";
        Extractor x = new Extractor(false, new DocumentToStructureOptions());
        x.dbg = true;
        x.extract(new StringReader(name));
    }

    /**
     * A name the configured term dictionary converts is reported as Unknown, so it is not
     * blacklisted; term dictionary conversion errors are ignored, and the blacklist then decides
     * using the vernacular, acronym and ignore-list settings.
     */
    public Blacklist.Status isCommonLanguageWord(String name) {
        if (options.n2sOptions.termDictionary != null) {
            try {
                if (TermDictionaryConverter
                        .get(options.n2sOptions.termDictionary).convert(name)
                        != null) {
                        return Blacklist.Status.Unknown;
                }
            } catch (NameFormatException e) {
            }
        }
        return Blacklist.isCommonLanguageWord(name, options.enableVernacular, options.enableAcronyms, options.ignoreList);
    }
}

/*
 * Turns a chemical name into a flat list of tokens. The name is first rewritten by PreLexer, then
 * read by a recursive descent in parseName, which tries spaces, fusion-letter brackets, commas,
 * dictionary text, locants, ratios, Roman numerals and bracketed groups in a fixed order, and
 * recurses for each bracket. Locant parsing keeps its working state in the shared fields num,
 * primes, locant and ringNumbering: parseOneLocant fills them and makeLocantObject turns them into
 * a Locant. After the top-level pass, tokens are numbered, passed to PostLexer.fix and checked
 * with PostLexer.canBeValidName. The dataMining flag relaxes many checks, accepting stray closing
 * characters and extra separators where strict mode would throw.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.LanguageRewriter;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.CarbonCountRange;
import beldetia.naming.n2s.lex.data.CisTrans;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.FirstOrderFusion;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.IonNumber;
import beldetia.naming.n2s.lex.data.LambdaValence;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NewStructureLexer;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.PostLexer;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.RingNumber;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.SingleFusion;
import beldetia.naming.n2s.lex.data.SpecialLocant;
import beldetia.naming.n2s.lex.data.SpecialStr;
import beldetia.naming.n2s.lex.data.StereoNumber;
import beldetia.naming.n2s.lex.data.Token;

import java.io.Reader;
import java.util.ArrayList;

public class NameLexer extends Lexer {
    /**
     * Builds a fresh lexer for each name, so the per-instance locant fields never carry over from
     * one name to the next; any failure surfaces as a NameFormatException or one of its
     * subclasses.
     */
    public static ArrayList<Token> parse(String n, boolean dataMining) throws NameFormatException {
        return new NameLexer(n, dataMining).parseName();
    }

    /**
     * The source reads the pre-parsed text while originalName keeps the caller's input, so
     * alreadyLexed can map positions back to the text as written.
     */
    NameLexer(String n, boolean dataMining) {
        super(new StringSource(preParse(n)));
        this.dataMining = dataMining;
        originalName = n;
    }

    private final String originalName;
    private final boolean dataMining;

    /**
     * Maps the consumed part of the pre-parsed text back to the caller's spelling with
     * PreLexer.undo, so exception messages quote text the user actually typed.
     */
    @Override String alreadyLexed() {
        String res = super.alreadyLexed();
        return PreLexer.undo(originalName, res);
    }

    
    /**
     * Read once per lexer from the global options; when set, reaching the end of input with a
     * bracket still open is not reported as a prefix error.
     */
    private final boolean casNames = N2S.getOptions().casNames;

    private static String preParse(String n) {
        n = PreLexer.preParseName(n);
        return n;
    }

    /**
     * The top-level pass uses '\0' as its closing character, meaning that no bracket is open.
     */
    private ArrayList<Token> parseName() throws NameFormatException {
        ArrayList<Token> tokens = parseName('\0');
        // Positions are assigned in the raw token order, before PostLexer gets the list.
        savePositions(tokens);
        tokens = PostLexer.fix(tokens, dataMining);
        if (!PostLexer.canBeValidName(tokens, dataMining)) {
            throw new NameImportException("Invalid name: " + source.getReadText());
        }
        return tokens;
    }

    /**
     * Numbering starts at 1, so a list of three tokens gets positions 1, 2 and 3.
     */
    private void savePositions(ArrayList<Token> tokens) {
        int position = 0;
        for (Token t : tokens) {
            position++;
            t.setPosition(position);
        }
    }

    /**
     * Reads tokens until the given close character is read, input ends, or an early-exit case
     * fires; close is '\0' at top level and the expected bracket when called from parseBracket.
     * The order of checks matters: fusion-letter brackets are tried before parseBracket, and
     * dictionary text is tried before locants, so words that start with a letter are not taken as
     * locants.
     */
    private ArrayList<Token> parseName(char close) throws NameFormatException {
        ArrayList<Token> res = new ArrayList<Token>();

        while (source.hasMore()) {
            if (closeBracket(close, res)) {
                // A trailing space token, such as the one parseText appends between two letters,
                // is dropped so it does not end the bracket contents.
                if (res.size() > 0 && res.get(res.size() - 1).is(" ")) {
                    res.remove(res.size() - 1);
                }
                return res;
            }

            // A run of spaces becomes one Separator; if a closing bracket follows the spaces, no
            // separator is added at all.
            if (read(' ')) {
                skipSpaces();
                if (closeBracket(close, res)) {
                    return res;
                }
                res.add(new Separator(' '));
            }
            
            if (parseFusedLocants(res)) {
                continue;
            }

            if (read(',')) {
                res.add(Separator.comma);
                continue;
            }

            if (ignoreIrrelevantCharacters(res)) {
                continue;
            }

            // Letters go to the dictionary lexer first; readErrorneousClose takes an 'l' typed in
            // place of a closing bracket after a plain locant list.
            if (Character.isLetter(peek())) {             
                if (readErrorneousClose(res, close != '\0')) {
                    return res;
                }

                if (parseText(res)) {
                    // A text token whose value starts with "!BREAK_" ends the current bracket
                    // level at once.
                    if (close != '\0' && (res.get(res.size() - 1).getValue().startsWith("!BREAK_"))) {
                        return res;
                    }
                    continue;
                }
                
                // In data-mining mode, an 'l' that no dictionary entry matched is read as the end
                // of the open bracket.
                if (close != '\0' && dataMining && read('l')) {
                    return res;
                }
            }
            
            if (parseLocants(res, close)) {
                continue;
            }

            if (parseRatio(res)) {
                continue;
            }

            if (parseRomanNumeral(res)) {
                continue;
            }
            
            if (read('{')) {
                parseBracket(res, '{', '}');
                continue;
            }
            if (read('(')) {
                // These fixed parenthesised suffixes are consumed and discarded together with any
                // space separators just before them; no token is produced.
                if (read("8CI)")
                        || read("VAN8CI)")
                        || read("van 8CI)")
                        || read("9CI)")
                        || read("VAN9CI)")
                        || read("van 9CI)")
                        || read("8CI9CI)")
                        || read("8CI 9CI)")
                        || read("VAN8CI9CI)")
                        || read("7CI,8CI)")
                        || read("8CI,9CI)")
                        || read("7CI,9CI)")
                        || read("van,8CI,9CI)")) {
                    while (!res.isEmpty() && res.get(res.size() - 1).is(" ")) {
                        res.remove(res.size() - 1);
                    }
                    continue;
                }
                parseBracket(res, '(', ')');
                continue;
            }
            if (read('[')) {
                parseBracket(res, '[', ']');
                continue;
            }

            // A dash (or, in data-mining mode, '~' or '_') skips this block and reaches the
            // separator handling below; otherwise the remaining prefixes are tried and anything
            // left over is an error.
            if (!read('-') && !(dataMining && (read('~') || read('_')))) {
                if (read("rel-")) {
                    // "rel-" only sets the relative-stereo flag in the shared N2S state and adds
                    // no token.
                    N2S.getState().rel = true;
                    continue;
                } else if (read("$l")) {
                    // "$l" is followed by either a plain number or '^' and a bracketed number; the
                    // valence is wrapped in its own LocantList.
                    int valence = parseLambda();
                    LocantList l = new LocantList();
                    l.tryAddLocant(new LambdaValence(valence));
                    res.add(l);
                    continue;
                } else if (read('λ') || read("lambda")) {
                    skipSpaces();
                    int valence = readCodedInt();
                    LocantList l = new LocantList();
                    l.tryAddLocant(new LambdaValence(valence));
                    res.add(l);
                    continue;
                } else if (read('\u200b')) {
                    res.add(new Separator('\u200b'));
                    continue;
                } else if (read('/')) {
                    res.add(new Separator('/'));
                    continue;
                } else if (read('‾') || read('+')) {
                    // A '‾' or '+' reaching this point raises NamePrefixException carrying the
                    // text read so far.
                    throw new NamePrefixException(source.getReadText());
                } else if (N2S.getState().language == "ja") {
                    if (read('H')) {
                        res.add(new SpecialStr("H"));
                        continue;
                    }
                }


                // unknownToken returns the text up to the next point where the dictionary lexer
                // recognises something; if it starts with a letter it is reported as an unknown
                // word, otherwise the whole remainder is reported as a format error. Outside
                // data-mining mode, LanguageRewriter is given each piece first.
                String token = unknownToken();
                checkMissingLanguageLicense(token);
                char firstUnknown = token.charAt(0);
                if (Character.isLetter(firstUnknown)) {
                    throw new UnknownTokenException(token, alreadyLexed());
                }
                String remainder = source.remainder();
                checkMissingLanguageLicense(remainder);

                throw new NameFormatException("Unrecognized name format: '" + remainder + "'");
            }

            // Inside a bracket, a dash directly followed by a comma ends the current level.
            if (close != '\0' && read(',')) {
                return res;
            }
            // Consumes one more character equal to the one just read, so "--" gives a single
            // Separator; a third dash starts a new loop pass and adds another.
            read(prev());
            res.add(new Separator('-'));
        }

        // End of input with a bracket still open: outside CAS mode this is a prefix error unless
        // the whole input was read and the read text contains the opening bracket twice in a row,
        // such as "((" for a ')' level.
        if (close != '\0' && !casNames) {
            char open = correspondingOpeningBracket(close);
            if (!eol() || !source.getReadText().contains(open + "" + open)) {
                throw new NamePrefixException(alreadyLexed());
            }
        }
        return res;
    }

    /**
     * Runs only when the next character is '('. Only "(0)" produces a RomanNumber token; any other
     * matched numeral raises NamePrefixException with the text lexed so far.
     */
    private boolean parseRomanNumeral(ArrayList<Token> res) throws NamePrefixException {
        if (peek() != '(') {
            return false;
        }
        int value;
        if (read("(IV)")) {
            value = 4;
        } else if (read("(III)")) {
            value = 3;
        } else if (read("(II)")) {
            value = 2;
        } else if (read('I') && peek(1) == ')') {
            value = 1;
        } else if (read("IX")) {
            value = 9;
        } else if (read("VIII")) {
            value = 8;
        } else if (read("VII")) {
            value = 7;
        } else if (read("VI")) {
            value = 6;
        } else if (read('V') && peek(1) == ')') {
            value = 5;
        } else if (read("(0)")) {
            value = 0;
        } else {
            return false;
        }
        if (value != 0) {
            throw new NamePrefixException(alreadyLexed());
        }
        res.add(new RomanNumber(value));
        return true;
    }

    /**
     * Consumes the expected close character or any closing bracket. In strict mode a mismatched
     * bracket throws. In data-mining mode, inside a bracket any closing bracket ends the level,
     * and at top level a stray one is consumed and ignored unless the only token so far is a
     * LocantList and a space follows.
     */
    private boolean closeBracket(char close, ArrayList<Token> res) {
        if (read(close)) {
            return true;
        } else if (read(')') || read('}') || read(']')) {
            if (dataMining) {
                if (close != '\0') {
                    return true;
                } else {
                    if (res.size() == 1 && peek() == ' ') {
                        Token t = res.get(0);
                        if (t instanceof LocantList) {
                            throw new NameImportException("Missing opening bracket");
                        }
                    }
                }
            } else {
                if (close == '\0') {
                    throw new NameImportException("Closing bracket with no corresponding opening bracket: " + prev());
                } else {
                    throw new NameImportException("Mismatched brackets: " + correspondingOpeningBracket(close) + "..." + prev());
                }
            }
        }
        return false;
    }

    /**
     * Any character other than the three closing brackets raises RuntimeException.
     */
    private char correspondingOpeningBracket(char close) {
        switch (close) {
            case ']':
                return '[';
            case ')':
                return '(';
            case '}':
                return '{';
            default:
                throw new RuntimeException("Not a bracket: " + close);
        }
    }
    
    /**
     * '/' maps to itself because fusion letters may sit between slashes as well as square
     * brackets, as in parseFusedLocants.
     */
    private char correspondingClosingBracket(char close) {
        switch (close) {
            case '[':
                return ']';
            case '(':
                return ')';
            case '{':
                return '}';
            case '/':
                return '/';
            default:
                throw new RuntimeException("Not a bracket: " + close);
        }
    }
    
    /**
     * In data-mining mode ')', 'J', 'j' and 'l' are also accepted as the end of a fusion-letter
     * group.
     */
    private boolean isCloseSquareBracket(char c){
    	if(c == ']') {
    		return true;
    	}
    	if(!dataMining) {
    		return false;
    	}
    	return c == ')' || 
    		   c == 'J' || c == 'j' || 
    		   c == 'l';
    }


    /**
     * Sign and racemic markers such as "(+)", "(-)" and "(±)" are consumed without adding a token.
     */
    private boolean ignoreIrrelevantCharacters(ArrayList<Token> tokens) {
        if (read("(+)")
                || read("(-)")
                || read("(+ )")
                || read("( +)")
                || read("(- )")
                || read("( -)")
                || read("(+/-)")
                || read("(+-)")
                || read("(+ -)")
                || read("(.+-.)")
                || read("(.+ -.)")
                || read("(±)")) {
            // When no space follows the marker, one following dash is consumed as well, and a
            // space after that dash if there is one.
            if (!read(' ') && read('-') && read(' ')) {
            }
            return true;
        }
        return false;
    }

    /**
     * True when the last token, or the token before a trailing "-" separator, is a stereo
     * LocantList; lowercaseDL uses this to ignore a d or l that follows an explicit configuration.
     */
    private static boolean endsWithStereo(ArrayList<Token> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            return false;
        }
        Token last = tokens.get(tokens.size() - 1);
        if (last.is("-") && tokens.size() >= 2) {
            last = tokens.get(tokens.size() - 2);
        }
        return isStereo(last);
    }

    private static boolean isStereo(Token token) {
        if (!(token instanceof LocantList)) {
            return false;
        }
        LocantList l = (LocantList) token;
        return l.isStereo();
    }

    /**
     * Parses the bracket body recursively, then either splices its tokens into res or wraps them
     * in a BracketToken. closed records whether the matching character was actually read, since
     * parseName also returns at end of input; an empty closed bracket such as "()" is rejected.
     */
    private void parseBracket(ArrayList<Token> res, char open, char close) throws NameFormatException {
        skipSpaces();
        ArrayList<Token> inside = parseName(close);
        if (avoidBrackets(inside, res, open, close)) {
            res.addAll(inside);
        } else {
            boolean closed = prev() == close;
            if (inside.isEmpty() && closed) {
                throw new RuntimeException("Empty brackets");
            }
            res.add(new BracketToken(open, close, inside, closed));
        }
    }

    /**
     * Decides when a bracket adds nothing of its own so that its contents can be inlined: a
     * locant-separator-locant triple, all-Hydro contents, or a single FusionDescriptor, Hydro or
     * CarbonCountRange. A lone locant list of type 12 outside square brackets is also inlined
     * after recording its bracket characters. Otherwise a single token of locant-list type 0, or
     * "an" or "yl", is inlined only when res is empty or its last token is neither an EndingToken
     * nor a Separator.
     */
    private boolean avoidBrackets(ArrayList<Token> inside, ArrayList<Token> res, char open, char close) {
        if (inside.size() == 3
                && inside.get(0) instanceof LocantList
                && inside.get(1) instanceof Separator
                && inside.get(2) instanceof LocantList) {
            return true;
        }
        if (allHydro(inside)) {
            return true;
        }
        if (inside.size() != 1) {
            return false;
        }
        Token t = inside.get(0);
        if (t instanceof FusionDescriptor) {
            return true;
        }
        // A list holding one locant has that locant replaced by its StereoNumber form when
        // toStereoNumber returns one.
        if (t.getLocantListType() == 12 && open != '[') {
            LocantList ll = (LocantList) t;
            if (ll.size() == 1) {
                Locant l = ll.getLocant(0);
                StereoNumber sn = l.toStereoNumber();
                if (sn != null) {
                    ll.getLocantsList().set(0, sn);
                }
            }
            ll.setBrackets(open, close);
            return true;
        }
        if (t instanceof Hydro) {
            return true;
        }
        if (t instanceof CarbonCountRange) {
            return true;
        }

        return (res.size() == 0
                || (!(res.get(res.size() - 1) instanceof EndingToken)
                && !(res.get(res.size() - 1) instanceof Separator)))
                && (t.getLocantListType() == 0
                || t.is("an")
                || t.is("yl"));
    }

    /**
     * Empty input yields false, so empty bracket contents never count as all-hydro.
     */
    private boolean allHydro(ArrayList<Token> tokens){
        if (tokens.isEmpty()){
            return false;
        }
        for (Token inside : tokens) {
            if (!(inside instanceof Hydro)){
                return false;
            }
        }
        return true;
    }

    /**
     * Prefixes from parseSpecialLocant win over numeric locants; ignoredLocant consumes its text
     * without a token. If the matched prefix ended in a dash, the dash is put back so the main
     * loop emits it as a '-' Separator.
     */
    private boolean parseLocants(ArrayList<Token> res, char close) {
        Locant specialLocant = parseSpecialLocant(res);
        if (specialLocant == Locant.ignoredLocant) {
            return true;
        } else if (specialLocant == null) {
            return parseLocantList(res, close);
        } else {
            LocantList l = new LocantList();
            l.tryAddLocant(specialLocant);
            res.add(l);
            if (prev() == '-') {
                source.move(-1);
            }
            return true;
        }
    }

    /**
     * Reads a comma- or dot-separated run of locants into one LocantList. On each pass,
     * parseOneLocant either consumes a whole token itself (returns true) or leaves a pending num
     * or locant, which makeLocantObject finishes and this loop adds. Pairs joined by ':' become
     * complex locants, and a single locant followed by H becomes a Hydro token.
     */
    boolean parseLocantList(ArrayList<Token> res, char close) {
        boolean foundSomething = false;
        // The shared fields are reset for each list so that ring-number mode and a pending locant
        // from an earlier list do not leak in.
        ringNumbering = false;
        boolean complexLocant = false;
        LocantList l = new LocantList();
        locant = null;
        while (source.hasMore()) {
            if (parseOneLocant(res, close, l)) {
                foundSomething = true;
            } else if (num != -1 || locant != null) {
                makeLocantObject();
                // Locants followed by a dash and a fusion-letter group that ends the bracket form
                // a first-order fusion. For "1,2-b]" with close ']', the list holds 1 and the
                // pending locant is 2, giving locants {1,2} and letters {b}; it joins the
                // FusionDescriptor just before it when there is one.
                if (peek() == '-' && l.getLocantsList().size() >= 1 && lookaheadFusion(close)) {
                    read();
                    skipSpaces();
                    char[] fusionLetters = parseFusionLetters(read());
                    int[] locants = new int[l.getLocantsList().size() + 1];
                    for (int i = 0; i < locants.length - 1; i++) {
                        locants[i] = l.getLocant(i).getValue();
                    }
                    locants[locants.length - 1] = locant.getValue();
                    FirstOrderFusion fusion = new FirstOrderFusion(locants, fusionLetters);
                    if (!res.isEmpty() && res.get(res.size() - 1) instanceof FusionDescriptor) {
                        ((FusionDescriptor) res.get(res.size() - 1)).add(fusion);
                    } else {
                        res.add(new FusionDescriptor(fusion));
                    }
                    optional(read(':'));
                    return true;
                }
                addLocant(l, locant);
            } else {
                // A '.' counts as a separator in ring-number mode, or when no space follows it;
                // outside ring-number mode a dot followed by a space ends the list.
                if (read(',') || ((!ringNumbering && peek(1) == ' ') ? false : read('.'))) {
                    skipSpaces();
                    continue;
                }
                int size = l.getLocantsList().size();
                // ':' is accepted only after an even, non-zero count of locants, as in "1,2:3,4",
                // which makeComplexLocant later pairs as (1,2) and (3,4).
                if (size > 0 && size % 2 == 0 && read(':')) {
                    complexLocant = true;
                    skipSpaces();
                } else {
                    break;
                }
            }
            
        }
        if (complexLocant) {
            l = makeComplexLocant(l);
        }
        // A list with exactly one locant directly followed by H, h, "(H)" or "-H" becomes a Hydro
        // token; a trailing comma and spaces are consumed with it.
        if (l.size() == 1 && (read('H') || read('h') || read("(H)") || read("-H"))) {
            Hydro h = new Hydro(l);
            res.add(h);
            read(',');
            skipSpaces();
            return true;
        }
        if (l.hasLocant()) {
            res.add(l);
            return true;
        }
        // foundSomething reports progress when parseOneLocant consumed a whole token, such as a
        // percentage or carbon range, even though the list itself stayed empty.
        return foundSomething;
    }

    /**
     * Peeks without consuming, starting at offset 1 to skip the dash or opening bracket. It
     * expects runs of consecutive fusion letters separated by commas, with optional single spaces,
     * ending at close, a fusion closing character or ':'. For "[b,c]": 'b' at 1, ',' at 2 loops to
     * 'c' at 3, and offset 4 holds ']', so the result is true.
     */
    private boolean lookaheadFusion(char close) {
        int next = 1;
        do {
            if (peek(next) == ' ') {
                next++;
            }
            if (!isFusedLetter(peek(next))) {
                return false;
            }
            next++;
            while (peek(next) == peek(next - 1) + 1) {
                next++;
            }
        } while (peek(next++) == ',');
        next--;
        if (peek(next) == ' ') {
            next++;
        }

        return (peek(next) == close || this.isCloseSquareBracket(peek(next)) || peek(next) == ':');
    }

    /**
     * Scratch state shared by parseLocantList, parseOneLocant, makeLocantObject and their helpers:
     * num is -1 when no number is pending, primes counts prime marks (two per '"'), locant holds a
     * finished or non-numeric locant, and ringNumbering switches digit handling to ring numbers.
     */
    int num;
    int primes;
    Locant locant;
    boolean ringNumbering;

    private void addLocant(LocantList l, Locant locant) {
        l.addLocant(locant);
    }

    /**
     * When a locant object already exists, the pending primes become its parent; otherwise num and
     * primes build a RingNumber or SimpleLocant depending on ringNumbering.
     */
    private void makeLocantObject() {
        if (this.locant != null) {
            locant.setParent(primes);
        } else {
            if (ringNumbering) {
                locant = new RingNumber(num);
            } else {
                locant = new SimpleLocant(num, primes);
            }
        }
    }

    /**
     * Reads one locant with no token list, no open bracket and no previous locants, and returns
     * whatever makeLocantObject builds from the shared fields.
     */
    Locant parseLocant() {    	
        parseOneLocant(null, '\0', null);
        makeLocantObject();
        return locant;
    }

    /**
     * Returns true only when it consumed a whole token and added it to res (percentage, alkyl
     * range or carbon-count range); otherwise it returns false and leaves its result in num,
     * primes and locant. Checks run in a fixed order: Greek letters, charges after '(',
     * ring-number forms, numbers with superscripts, ortho/meta/para, atom locants, letter
     * suffixes, primes, ring numbering, stereo letters, then suffixes such as '+', "-cis" or "λ".
     */
    private boolean parseOneLocant(ArrayList<Token> res, char close, LocantList previousLocants) {
        primes = 0;
        locant = parseGreekLetter();
        if (locant != null) {
            primes = parsePrimes();
            if (primes != 0) {
                locant.setPrimes(primes);
            }
            return false;
        }
        // Right after '(' a signed number is a charge: "(+2" gives IonNumber(2) and "(-1" gives
        // IonNumber(-1).
        if (prev() == '(' && read('+')) {
            int charge = readInt();
            skipSpaces();
            locant = new IonNumber(charge);
            return false;
        }

        if (prev() == '(' && read('-')) {
            int charge = readInt();
            skipSpaces();
            locant = new IonNumber(-charge);
            return false;
        }

        if (readMessedUpVonBayer()) {
            return false;
        }

        // In ring-number mode, digits starting with '0' are read as one number; a positive result
        // gives RingNumber(0, num).
        if (ringNumbering && peek() == '0') {
            num = readOptionalInt();
            if (num > 0) {
                locant = new RingNumber(0, num);
                return false;
            }
        } else {
            num = readOptionalInt();
        }
        if (num != -1) {
            // A superscript number right after a locant makes a ring number: one superscript gives
            // RingNumber(num, sup), and two joined by a comma give RingNumber(num, sup, sup2).
            int sup = readOptionalSuperscriptInt();
            if (sup != -1) {
                if (read(',')) {
                    int sup2 = readOptionalSuperscriptInt();
                    if (sup2 == -1) {
                        throw new NameImportException("Expected second superscript number");
                    } else {
                        locant = new RingNumber(num, sup, sup2);
                    }
                } else {
                    locant = new RingNumber(num, sup);
                }
                return false;
            }
        }
        if (num != -1) {
            skipSpaces();
            // Outside data mining, a number followed by "%" or "+%" is allowed only at end of
            // input; the percentage is dropped along with trailing space and comma tokens, and the
            // call reports a consumed token.
            if (!dataMining && (read('%') || read("+%"))) {
                if (!eol()) {
                    throw new RuntimeException("Percentage");
                }
                while (!res.isEmpty()) {
                    Token last = res.get(res.size() - 1);
                    if (last.is(" ") || last.is(",")) {
                        res.remove(res.size() - 1);
                    } else {
                        break;
                    }
                }
                return true;
            }
        }

        if (readNMCAlkylRange(res)) {
            return true;
        }

        if (num == -1) {
            // ortho, meta and para and the letters o, m and p give SimpleLocant 2, 3 and 4, built
            // with the flag set to true.
            if (read("ortho", "-", ",", " ") || read("o", "-", ",", "'", " ") || readToEnd("o")) {
                locant = new SimpleLocant(2, true);
            } else if (read("meta", "-", ",", " ") || read("m", "-", ",", "'", " ") || readToEnd("m")) {
                locant = new SimpleLocant(3, true);
            } else if (read("para", "-", ",", " ") || read("p", "-", ",", "'", " ") || readToEnd("p")) {
                locant = new SimpleLocant(4, true);
            }
        }

        // Atom locants: C, N, O, P or S (lowercase n and c are raised to N and C), then an
        // optional number written as plain or OCR digits, "(sup n)", "*n*", "~n~", "<n>", "^n" or
        // "^{n}".
        if (num == -1 && locant == null && isAtomLocant(peek(), 1, true)) {
            char atom = read();
            if (atom == 'n') {
                atom = 'N';
            } else if (atom == 'c') {
                atom = 'C';
            }
            skipSpaces();
            primes = parsePrimes();

            num = readOptionalIntOCR();
            int indexPrimes = 0;
            if (num != -1) {
                indexPrimes = parsePrimes();
            }
        
            if (num == -1 && read("(sup")){
				skipSpaces();
				num = readInt();
				mustRead(')');
            }
        
            if (num == -1 && (lookahead('*') || lookahead('~') || lookahead('<'))) {
                char separator = read();
                num = readInt();
                char closing = separator == '<' ? '>' : separator;
                mustRead(closing);
            }
            if (num == -1 && read('^')) {
                char last = read('{') ? '}' : '\0';
                num = readInt();
                if (last != '\0') {
                    mustRead(last);
                }
            }
            
			// C with a number, followed by a dash or underscore (optionally spaced) or " to ",
			// then a non-zero digit with an optional C, becomes a CarbonCountRange. For "C1-C4":
			// isRangeEnd(1) skips the 'C' and finds '4', so CarbonCountRange(1, 4) is added; a
			// trailing '的' is consumed too.
			if (atom == 'C' && num != -1 && (isDashOCR(peek()) && isRangeEnd(1) || (peek("- ") || peek("_ ")) && isRangeEnd(2) || (peek(" - ") || peek(" _ ")) && isRangeEnd(3)) || peek(" to ") && isRangeEnd(4)) {
        		if (!read(" to ")) {
					skipSpaces();
					char sep = read();
					assert isDashOCR(sep);
        		}
				skipSpaces();
				optional(read('C'));
				int num2 = readIntOCR();
				res.add(new CarbonCountRange(num, num2));
				optional(read("的"));
				return true;
			}
        
			// An atom letter without a number may carry a Greek-letter locant, which is wrapped in
			// an AtomLocant with that atom.
			if ((num == -1)) {
				locant = parseGreekLetter();
			}
            
            if (locant != null) {
                locant = new AtomLocant(locant, atom);
            } else if (num == -1) {
                // S followed by "(-)" or "(+)" is read as the stereo descriptor StereoNumber.S
                // rather than a sulfur locant.
                if (atom == 'S' && (read("(-)") || read("(+)"))) {
                    locant = StereoNumber.S;
                } else {
                    locant = AtomLocant.create(atom);
                }
            } else {
                locant = AtomLocant.create(num, atom, primes, indexPrimes);
            }
            
        } else if (num != -1 || locant != null) {
		    primes = parsePrimes();
		}
        
        // A number directly followed by a–g other than e absorbs the letter: "4a" becomes 4*100+1
        // = 401 and "4b" 402, unless another lowercase letter other than r or s follows, as in the
        // start of a word.
        if (num != -1 && peek() >= 'a' && peek() < 'h' && (peek() != 'e')) {
            char next = peek(1);
            if (!isLatinLowerCase(next) || next == 'r' || next == 's') {
                num *= 100;
                num += read() - 'a' + 1;
            }
        }

        if (primes == 0 && num != -1) {
            primes = parsePrimes();
        }

        // '^', '<', or '*' or '~' with a comma or apostrophe two characters ahead switch to
        // ring-number mode and parse the superscript with parseRingNumbering; without a number
        // this is an error.
        if ((read('^')) || peek("<") || ((peek("*") || peek("~")) && isCommaLike(peek(2)))) {
            ringNumbering = true;
            if (num == -1) {
                throw new NameImportException("Unexpected superscript");
            }
            this.locant = parseRingNumbering(num);
        }
        
        // A bare S with no number is tried again as a stereo prefix; if another stereo letter
        // follows, num is set to 5 and stereo takes that second letter.
        char stereo = stereoLetter(num > 0);
        if (num == -1 && stereo == 'S') {
            char stereo2 = stereoLetter(true);
            if (stereo2 != '\0') {
                num = 5;
                stereo = stereo2;
            }
        }

        boolean duplicateLocant = false;

        // After a number with no stereo letter, "(R)" or "(S)" is looked for; when found, the
        // stereo locant is added to res at once as its own list and locant is cleared, so the
        // plain number is still returned through num.
        if (num != -1 && stereo == '\0') {
            if (read("(R)")) {
                stereo = 'R';
            } else if (read("(S)")) {
                stereo = 'S';
            }
            duplicateLocant = true;
        }
        if (stereo > '\0') {
            skipSpaces();
            boolean relative = false;
            // R, S, r or s followed by '*' marks a relative configuration.
            if ("RSrs".indexOf(stereo) != -1 && read('*')) {
                relative = true;
            }
            if (locant != null) {
                locant = new StereoNumber(locant, stereo, relative);
            } else {
                // A stereo letter with no number gets num 1 and the empty flag, so the
                // StereoNumber still has a position.
                boolean empty = num == -1;
                if (num == -1) {
                    num = 1;
                }
                locant = new StereoNumber(num, stereo, relative, empty);
            }
            if (read("-cis")) {
                ((StereoNumber) locant).setExtraCis();
            } else if (read("-trans")) {
                ((StereoNumber) locant).setExtraTrans();
            }
            if (duplicateLocant) {
                res.add(LocantList.simpleList(locant));
                locant = null;
            }
        }
        // Suffixes on a plain number: '+' gives a positive charge, '-' before ')' a negative one,
        // a dash then an uppercase atom letter gives an AtomLocant, "$l" or λ a valence, α or β a
        // letter locant, and cis, trans, exo or endo a StereoNumber. A '.' as the first token
        // inside a bracket starts ring-number mode.
        if (locant == null && num != -1) {
            if (read('+')) {
                locant = new IonNumber(num);
            } else if (peek(1) == ')' && read('-')) {
                locant = new IonNumber(-num);
            } else if (isAtomLocant(peek(1), 2, false) && read('-')) {
                char atom = read();
                locant = AtomLocant.create(num, primes, atom);
                primes = 0;

                addAtomToPreviousLocants(atom, previousLocants);
            } else if (read("$l")) {
                int valence = parseLambda();
                locant = new NonStdValenceLocant(num, 0, valence);
            } else if (read('λ') || read("lambda") || read("-lambda")) {
                skipSpaces();
                int valence = readCodedInt();
                locant = new NonStdValenceLocant(num, 0, valence);
            } else if (read('α') || peek("-α)") && read("-α")) {
                locant = new SimpleLocant(num, 'a');
            } else if (read('β') || peek("-β)") && read("-β")) {
                locant = new SimpleLocant(num, 'b');
            } else if (read("-cis")) {
                locant = addCisTrans(previousLocants, true);
            } else if (read("-trans")) {
                locant = addCisTrans(previousLocants, false);
            } else if (read("-exo")) {
                locant = new StereoNumber(num, "exo");
            } else if (read("-endo")) {
                locant = new StereoNumber(num, "endo");
            } else if (peek() == '.' && res.isEmpty() && close != '\0' && locant == null) {
                locant = new RingNumber(num);
                ringNumbering = true;
            }
        }
        return false;
    }
    
    /**
     * index points just past the range separator; an optional 'C' is skipped, then a digit (ASCII,
     * subscript or OCR) other than the ASCII '0' must follow.
     */
    private boolean isRangeEnd(int index) {
		if (peek(index) == 'C') {
			index++;
		}
		return isNumOCR(peek(index)) && (peek(index) != '0');
	}
    
    /**
     * Turns "1-4C" into a carbon-count range: res must end with a LocantList holding a simple
     * value and a "-" separator, and num holds the number read before the 'C'. The list becomes
     * CarbonCountRange(1, 4) and the separator is removed.
     */
    private boolean readNMCAlkylRange(ArrayList<Token> res){
        if (num == -1 || res == null || res.size() < 2) {
            return false;
        }
        if (peek() != 'C') {
            return false;
        }
        char c = read();
        assert c == 'C';
        if (!res.get(res.size() - 1).is("-")) {
            return false;
        }
        if (!(res.get(res.size() - 2) instanceof LocantList)) {
            return false;
        }
        int previous = ((LocantList) res.get(res.size() - 2)).getSimpleLocantValue();
        if (previous < 0) {
            return false;
        }
        res.set(res.size() - 2, new CarbonCountRange(previous, num));
        res.remove(res.size() - 1);
        return true;
    }

    /**
     * When the list so far holds exactly one non-stereo locant, that locant and num form a
     * CisTrans that replaces it, and num is reset to -1 so the caller adds nothing more; with
     * previous locant 2 and num 3, "-cis" gives CisTrans(true, 2, 3). Otherwise num gets a plain
     * cis or trans StereoNumber.
     */
    private Locant addCisTrans(LocantList previousLocants, boolean isCis) {
        if (previousLocants.size() == 1) {
            Locant locant1 = previousLocants.getLocant(0);
            if (!locant1.isStereo()) {
                Locant locant2 = new SimpleLocant(num);
                CisTrans cisTrans = new CisTrans(isCis, locant1, locant2);
                previousLocants.getLocantsList().set(0, cisTrans);
                num = -1;
                return null;
            }
        }
        if (isCis) {
            return new StereoNumber(num, "cis");
        } else {
            return new StereoNumber(num, "trans");
        }
    }

    /**
     * Gives the atom letter to every SimpleLocant already in the list, so a list [1] followed by
     * "2-N" ends with both locants tied to N; a null list is skipped.
     */
    private void addAtomToPreviousLocants(char atom, LocantList previousLocants) {
        if (previousLocants == null) {
            return;
        }
        ArrayList<Locant> locants = previousLocants.getLocantsList();
        for (int i = 0; i < locants.size(); i++) {
            Locant locant = locants.get(i);
            if (locant instanceof SimpleLocant) {
                locants.set(i, new AtomLocant(locant, atom));
            }
        }

    }

    private boolean isDashOCR(char c) {
        return c == '-' || c == '_';
    }

    /**
     * Accepts ASCII digits, Unicode subscript digits and any character ocrDigit maps to a digit.
     */
    private boolean isNumOCR(char peek) {
		if (peek >= '0' && peek <= '9') {
			return true;
		}
		if (peek >= '₀' && peek <= '₉') {
			return true;
		}
		return ocrDigit(peek) >= 0;
	}
    
	/**
	 * Only in ring-number mode: reads three numbers written without superscript marks. "12,3"
	 * gives RingNumber(1, 2, 3) since the first digit stands alone and readInt reads the rest;
	 * "123,4" gives (1, 23, 4); "123]" gives (1, 2, 3) and leaves the ']' unread. One space is
	 * allowed before the fourth character.
	 */
	private boolean readMessedUpVonBayer() {
		if (!ringNumbering) {
            return false;
	    }
		char c0 = peek(0);
		char c1 = peek(1);
		char c2 = peek(2);
		char c3 = peek(3);
		if (c3 == ' ') {
			c3 = peek(4);
		}
		if (!Util.isDigit(c0) || !Util.isDigit(c1)) {
			return false;
		}
		if (isCommaLike(c2) && Util.isDigit(c3) || Util.isDigit(c2) && isCommaLike(c3)) {
			char c = read();
			assert c == c0;
			int n0 = c - '0';
			int n1 = readInt();
			c = read();
			assert isCommaLike(c);
			skipSpaces();
			int n2 = readInt();
			locant = new RingNumber(n0, n1, n2);
			return true;
		}
		if (Util.isDigit(c2) && c3 == ']') {
			// three single digits, e.g. "123]"
			char c = read();
			assert c == c0;
			read();
			read();
			int n0 = c0 - '0';
			int n1 = c1 - '0';
			int n2 = c2 - '0';
			locant = new RingNumber(n0, n1, n2);
			return true;
		}
		return false;
	}

	private boolean isCommaLike(char c) {
		return c == ',' || c == '\'';
	}

    /**
     * Greek letters become SimpleLocants with fixed values at the top of the int range, ω taking
     * Integer.MAX_VALUE. Latin a, A and c are read as α and γ only when followed by a dash and
     * more text; b or B in that position gives AtomLocant.B instead.
     */
    private Locant parseGreekLetter() {
        if (read('α') || ((peek(1) == '-') && !eol(2) && (read('a') || read('A')))) {
            return new SimpleLocant(2147483644);
        } else if (read('β')) {
            return new SimpleLocant(2147483645);
        } else if (peek(1) == '-' && !eol(2) && (read('b') || read('B'))) {
            return AtomLocant.B;
        } else if (read('γ') || readBeforeSymbol("gamma") || peek(1) == '-' && !eol(2) && read('c') ) {
            return new SimpleLocant(2147483646);
        } else if (read("ω")) {
            return new SimpleLocant(Integer.MAX_VALUE);
        } else {
            return null;
        }
    }
    /**
     * Set once an "RS" form has been read; after that, "SR" and "S/R" are also mapped to '?' for
     * the rest of this lexer.
     */
    private boolean hadRS = false;

    
    /**
     * Uppercase E, Z, R and S are read whatever follows: "RS", "R/S" and, without a number, "R,S"
     * give '?', and "EZ" or "E/Z" give '‽'. Lowercase e, z, r and s count only when no letter
     * follows and, without a number, no letter precedes, so "2r" is read but the start of "res" is
     * not. "all-" forms come last, and '\0' means nothing matched.
     */
    private char stereoLetter(boolean hasNumber) {
        if ("EZRS".indexOf(peek()) != -1) {
            char res = read();
            if (res == 'R' && (read('S')
            		|| read("/S")
            		|| (!hasNumber && read(",S")))) {
                res = '?';
                hadRS = true;
            }
            if (hadRS && res == 'S' && (read('R') || read("/R"))) {
                res = '?';
            }
            if (res == 'E' && (read('Z') || read("/Z"))) {
                res = '‽';
            }
            return res;
        }
        if ("ezrs".indexOf(peek()) != -1
                && !Character.isLetter(peek(1))
                && (hasNumber || !Character.isLetter(peek(-1)))) {
            return read();
        }
        if (peek("all-")) {
            if (read("all-E")) {
                return 'E';
            } else if (read("all-Z")) {
                return 'Z';
            } else if (read("all-R")) {
                return 'R';
            } else if (read("all-S")) {
                return 'S';
            }
        }
        return '\0';
    }

    /**
     * Each '"' counts two primes and each apostrophe one; all double quotes are read before any
     * apostrophes, so a double quote then an apostrophe gives 3. Spaces are skipped only when some
     * prime was read.
     */
    private int parsePrimes() {
        int primes = 0;
        while (read('"')) {
            primes += 2;
        }
        while (read('\'')) {
            primes++;
        }
        if (primes != 0) {
            skipSpaces();
        }
        return primes;
    }

    private static boolean isLatinLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    /**
     * Prefixes ending in a dash go through readDashed, so "cis -" matches "cis-" as well.
     * Lowercase d, l and dl go through lowercaseDL, and "cis/trans" yields ignoredLocant, which
     * consumes the text without adding a token.
     */
    private Locant parseSpecialLocant(ArrayList<Token> tokens) {
        if (read("cis-") || read("cis ") || read("cis(±)") || read("(cis)-")) {
            return StereoNumber.cis;
        } else if (read("trans-") || read("trans ") || read("trans(±)") || read("(trans)-")) {
            return StereoNumber.trans;
        } else if (read("cis/trans") || read("(cis/trans)-")) {
            return Locant.ignoredLocant;
        } else if (read("s-") || read("sym-")) {
            return SpecialLocant.sym;
        } else if (read("as-") || read("asym-")) {
            return SpecialLocant.asym;
        } else if (read("v-") || read("vic-")) {
            return SpecialLocant.vicinal;
        } else if (read("n-")) {
            return SpecialLocant.n;
        } else if (read("D-") || read("(D)")) {
            return new StereoNumber(4);
        } else if (read("L-") || read("(L)")) {
            return new StereoNumber(3);
        } else if (read("DL-") || read("(DL)")) {
            return new StereoNumber(5);
        } else if (read("d-") || read("(d)")) {
            return lowercaseDL("d", 4, tokens);
        } else if (read("l-") || read("(l)")) {
            return lowercaseDL("l", 3, tokens);
        } else if (read("(dl)")) {
            return lowercaseDL("dl", 5, tokens);
        } else if (read("all-(E)")) {
            return new StereoNumber(null, 'E');
        } else if (read("all-(Z)")) {
            return new StereoNumber(null, 'Z');
        } else if (read("all-cis")) {
            return StereoNumber.cis;
        } else if (read("all-trans")) {
            return StereoNumber.trans;
        } else if (read("(P)")) {
            return StereoNumber.P;
        } else if (read("(M)")) {
            return StereoNumber.M;
        } else {
            return null;
        }
    }

    /**
     * A lowercase d or l after an explicit stereo locant is ignored. Otherwise it is accepted only
     * when the stereochemistry ambiguity setting allows it, and then gives the same StereoNumber
     * value as the uppercase form.
     */
    public static Locant lowercaseDL(String locant, int stereo, ArrayList<Token> tokens) {
        if (endsWithStereo(tokens)) {
            return Locant.ignoredLocant;
        } else if (!Ambiguity.stereochemistry.allow()) {
           throw new RuntimeException("Lowercase dextrorotary (d-) and lextrorotary (l-) prefixes denote optical activity.\nThey cannot be systematically used to determine stereochemical configuration.\nIf the ᴅ- or ʟ- configuration is intended please use capital letters.");
        } else {
            return new StereoNumber(stereo);
        }
    }

    /**
     * Reads the ring-number superscript after num. "^3" gives RingNumber(num, 3); "^{3,7}" gives
     * RingNumber(num, 3, 7); "<3>,<7>" closes the first bracket, reads the comma, opens a second
     * bracket and gives the same result. A missing comma or a wrong closing character throws.
     */
    private Locant parseRingNumbering(int num) {
        char open = peek();
        char close = closingBracket(open);
        if (close != '\0') {
            move(1);
        }
        int first = readInt();
        if (close == '\0') {
            return new RingNumber(num, first);
        }
        char c = read();
        if (c == close) {
            close = '\0';
            char next = peek(0);
            if (!isCommaLike(next)) {
                return new RingNumber(num, first);
            }
            c = read();
        }
        if (!isCommaLike(c)) {
            throw new NameImportException("Comma or bracket expected in ring number");
        }
        skipSpaces();
        if (close == '\0') {
            open = peek();
            close = closingBracket(open);
            if (close != '\0') {
                move(1);
            }
        }
        int second = readInt();
        char closeBracket = read();
        if (closeBracket != closingBracket(open)) {
            throw new NameImportException(closingBracket(open) + " expected, " + closeBracket + " found");
        }
        return new RingNumber(num, first, second);
    }

    /**
     * Pairs neighbouring locants into ComplexLocants: [1,2,3,4] becomes (1,2) and (3,4), while an
     * odd count throws.
     */
    private static LocantList makeComplexLocant(LocantList l) {
        ArrayList<Locant> locants = l.getLocantsList();
        if (locants.size() % 2 != 0) {
            throw new NameImportException("Invalid locant format");
        }
        l = new LocantList();
        int i = 0;
        while (i < locants.size()) {
            SimpleLocant l1 = (SimpleLocant) locants.get(i++);
            SimpleLocant l2 = (SimpleLocant) locants.get(i++);
            ComplexLocant c = new ComplexLocant(l1, l2);
            l.tryAddLocant(c);
        }
        return l;
    }

    private static boolean isAtomLocantStart(char c) {
        return "CNOPScn".indexOf(c) != -1;
    }

    /**
     * c must be C, N, O, P or S, or c or n when lowercase is allowed. The character at offset must
     * be '\0' from peek or one that can follow an atom locant (space, prime, separator, '(', E, Z,
     * a digit, a superscript or subscript digit, or a Greek letter); '*', '~' and '<' need a digit
     * after them, and for C an OCR digit followed by a dash also counts.
     */
    private boolean isAtomLocant(char c, int offset, boolean acceptLowerCase) {
        if (!isAtomLocantStart(c)) {
            return false;
        }
        if (!acceptLowerCase && Character.isLowerCase(c)) {
            return false;
        }
        char next = peek(offset);
        if (next == '\0') {
            return true;
        }
        if (" '\"-^,.EZ0123456789⁰¹²³⁴⁵⁶⁷⁸⁹₀₁₂₃₄₅₆₇₈₉(αβγδω".indexOf(next) != -1) {
            return true;
        }

        if ((next == '*' || next == '~' || next == '<') && Character.isDigit(peek(offset + 1))) {
            return true;
        }

        if ((c == 'c' || c == 'C') && ocrDigit(next) >= 0 &&isDashOCR(peek(offset + 1))) {
            return true;
        }

        return false;
    }

    /**
     * Reads bracketed fusion letters such as "[b]", "[a,c]" or "/bc/" into one FusionDescriptor.
     * In data-mining mode, a bracket opening "[fluor..." is put back for normal parsing.
     */
    private boolean parseFusedLocants(ArrayList<Token> res) {
        if (!lookahead('[') && !lookahead('/')) {
            return false;
        }
        // The first character is '[' or '/' here, so correspondingClosingBracket cannot throw.
        if (!lookaheadFusion(correspondingClosingBracket(peek(0)))) {
            return false;
        }
        char open = read();
        if(dataMining && peek("fluor")) {
        	source.move(-1);
        	return false;
        }
        char close = (open == '[' ? ']' : '/');
        FusionDescriptor fd = new FusionDescriptor();
        while (true) {
            char c = read();
            if (!isFusedLetter(c)) {
                throw new RuntimeException("Wrong fused locant:" + c);
            }
            char[] letters = parseFusionLetters(c);
            SingleFusion f = new FirstOrderFusion(null, letters);
            fd.add(f);
            c = read();
            // Besides close, the relaxed closers of isCloseSquareBracket also end the group in
            // data-mining mode.
            if (c == close || isCloseSquareBracket(c)) {
                break;
            } else if (c == ',') {
                skipSpaces();
                continue;
            } else {
                throw new RuntimeException("Unexpected fused locant: " + c);
            }
        }
        res.add(fd);
        return true;
    }

    /**
     * The first letter has already been read; following letters are taken only while each is the
     * next in sequence. After "b", "cd" gives {b, c, d}, while "bd" gives just {b} and leaves the
     * 'd' unread.
     */
    private char[] parseFusionLetters(char firstFusionLetter) {
        int len = 0;
        while (peek(len) == firstFusionLetter + len + 1) {
            len++;
        }
        len++;
        char[] letters = new char[len];
        letters[0] = firstFusionLetter;
        for (int i = 1; i < len; i++) {
            letters[i] = read();
        }
        return letters;
    }

    /**
     * Fusion letters are a to l in either case, plus α and β.
     */
    private boolean isFusedLetter(char c) {
        if (c >= 'a' && c <= 'l') {
            return true;
        }
        if (c >= 'A' && c <= 'L') {
            return true;
        }
        if (c == 'α' || c == 'β') {
            return true;
        }
        return false;
    }

    /**
     * The valence is a plain number, or '^' followed by a bracket and the text up to its closing
     * bracket, which Integer.parseInt converts; "^{4}" gives 4, and non-numeric contents throw
     * NumberFormatException.
     */
    private int parseLambda() {
        int res = readOptionalInt();
        if (res != -1) {
            return res;
        }
        mustRead('^');
        char open = read();
        char close = closingBracket(open);
        if (close == '\0') {
            throw new NameImportException("Bracket expected");
        }
        String value = readUntil(close);
        if (value == null) {
            throw new NameImportException("Missing closing bracket");
        }
        int l = Integer.parseInt(value);
        return l;
    }
    
    /**
     * Matches exactly five characters of the form "(d:d)" with single digits; the second may be
     * '?', giving -1. "(1:1)" gives RatioToken(1, 1) named "(1:1)"; when a digit fails to parse,
     * the input is left untouched and false is returned.
     */
    private boolean parseRatio(ArrayList<Token> res) {
		if (peek(0) == '(' && peek(2) == ':' && peek(4) == ')') {
			char c1 = peek(1);
			char c2 = peek(3);
			try {
				int mix1 = Integer.parseInt(c1 + "");
				int mix2 = c2 == '?' ? -1 : Integer.parseInt(c2 + "");
				String text = source.remainder().substring(0, 5);
				source.move(5);

				Token t = new RatioToken(mix1, mix2);
				t.setName(text);
				res.add(t);
				return true;
			} catch (NumberFormatException e) {
			}
		}
		return false;
	}

    /**
     * NewStructureLexer.addStructures appends tokens read from the remaining input and returns how
     * many characters it used, which are then skipped in the source. When the match ends between
     * two letters, the shared space separator is added to mark the word boundary. Prefix errors
     * are rethrown with the already-lexed text prepended.
     */
    private boolean parseText(ArrayList<Token> res) throws UnknownTokenException, NamePrefixException {
		Reader r = source.getReader();
		try {
			int read = NewStructureLexer.addStructures(r, res);
			if (read == 0) {
				return false;
			}
			source.move(read);
			char next = peek();
			if (Character.isLetter(next)) {
				if (Character.isLetter(peek(-1))) {
					res.add(addedSpace);
				}
			}
			return true;
		} catch (NamePrefixException e) {
			String prefix = alreadyLexed();
			throw new NamePrefixException(prefix + e.getPrefix(), e.token);
		}
	}
    
    
    /**
     * Outside data mining, or inside a bracket, an 'l' right after a locant list of type 0 is
     * consumed and reported as a closing bracket, which makes parseName return.
     */
    private boolean readErrorneousClose(ArrayList<Token> tokens, boolean canClose){
        if (!canClose && dataMining) { 
        	return false;
        }
        if (tokens.size() == 0) {
            return false;
        }
        
        Token last = tokens.get(tokens.size() - 1);
        
        if (!(last instanceof LocantList)){
            return false;
        }
        
        LocantList locants = (LocantList)last;
        
        if(locants.getLocantListType() != 0){
            return false;
        }
        
        return read('l');
    }

    /**
     * Data-mining runs skip the license report.
     */
    private void checkMissingLanguageLicense(String token) {
        if (dataMining) {
            return;
        }
        LanguageRewriter.reportMissingLicense(token);
    }

    /**
     * One shared instance is appended by parseText at word boundaries and removed again by
     * parseName before a closing bracket.
     */
    private static final Separator addedSpace = new Separator(' ');

    /**
     * Probes each later offset with the dictionary lexer, skipping offsets that raise prefix
     * errors, and returns source.remainder(num) for the first offset where something is
     * recognised, or the whole remainder if none is.
     */
    private String unknownToken() {
        for (int num = 1; num < source.remaining(); num++) {
            Reader r = source.getReader(num);
            int read;
            try {
                read = NewStructureLexer.addStructures(r, new ArrayList<Token>());
            } catch (NamePrefixException e) {
                continue;
            }
            if (read > 0) {
                return source.remainder(num);
            }
        }
        return source.remainder();
    }

    
    /**
     * The same zero-width space that parseName turns into a Separator.
     */
    public static final char tokenSeparator = '\u200b';

    /**
     * Serves ring-number and lambda brackets: '*' and '~' close themselves, '<' closes with '>',
     * and '\0' means the character does not open a bracket.
     */
    private char closingBracket(char open) {
        switch (open) {
            case '(':
                return ')';
            case '[':
                return ']';
            case '*':
                return '*';
            case '~':
                return '~';
            case '<':
                return '>';
            case '{':
                return '}';
            default:
                return '\0';
        }
    }

    /**
     * Every pattern ending in '-' is read through readDashed, so one space is allowed before the
     * dash and "cis -" matches "cis-".
     */
    @Override boolean read(String s) {
        if (s.endsWith("-")) {
            return readDashed(s.substring(0, s.length() - 1));
        }
        return super.read(s);
    }

    /**
     * Consumes s, an optional single space and the dash only when all are present; otherwise
     * nothing is consumed, so callers can try other patterns.
     */
    private boolean readDashed(String s) {
        if (!peek(s)) {
            return false;
        }
        int dist = s.length();
        if (peek(dist) == ' ') {
            dist++;
        }
        if (peek(dist) != '-') {
            return false;
        }
        move(dist + 1);
        return true;
    }
}

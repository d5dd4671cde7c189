/*
 * Rewrites a lexed token list in place so the parser gets a consistent sequence. It recurses into
 * bracket tokens, turns qualifying numbers into straight carbon-chain structures, collapses or
 * merges locant lists, and inserts or drops separators. It also attaches Roman numerals to element
 * tokens and binds carbon-count ranges to the Markush string that follows. fix walks the list with
 * an index i and the last kept token prev, and many rules remove or insert tokens and step i back
 * so the loop revisits a position. isAlkane and isOrtho judge the current token by its neighbours,
 * and makeChain builds the chain structure string.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.lex.RomanNumber;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.RevolutionParser;

import java.util.ArrayList;

/**
 * this part of the lexicon doesn't deal with data, just fixes things
 */
public class PostLexer {
    /**
     * 
     * @param tokens       tokens to fix
     * @param dataMining   if a trailing ignored token may be kept
     * @return     array of tokens
     * @throws RuntimeException   unkown name, invalid syntax
     */
    public static ArrayList<Token> fix(ArrayList<Token> tokens, boolean dataMining) {
        // prev is only updated at the end of a pass; any rule that ends with continue leaves it
        // pointing at an earlier token.
        Token prev = null;
        final N2S.State state = N2S.getState();

        // Read once before the loop; it decides below whether a remaining comma token is an error.
        final boolean casNames = N2S.getOptions().casNames;

        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);

            // Bracket contents are edited in place with the same dataMining flag, so the return
            // value is not needed here.
            if (t instanceof BracketToken)
                fix(((BracketToken) t).inside, dataMining);

            if (t instanceof Number) {
                Number n = (Number) t;
                // A number that stands for a chain (for example one followed by "ane") is replaced
                // by a chain structure of n.getData() carbons; n and t still refer to the number
                // for the rules below.
                if (isAlkane(n, tokens, i))
                    tokens.set(i, makeChain(n.getName(), n.getData()));
                
                // When the state language is "ja", a run of numbers joined by commas becomes one
                // locant list, and a number followed by "H" becomes a Hydro.
                if (state.language == "ja") {
                    if (i + 2 < tokens.size()) {
                        final Token next1 = tokens.get(i + 1);
                        final Token next2 = tokens.get(i + 2);
                        final Token prev2 = i < 2 ? null : tokens.get(i - 2);

                        // Allowed only for non-Latin numbers whose name does not end in "s", that
                        // start the name or follow a dash or space, and that are followed by a
                        // dash, a comma, or a space and then "H". No locant list may sit two
                        // tokens before or after.
                        final boolean locantAllowed =
                            n.getNumberType() != Number.Type.LATIN
                            && i + 1 < tokens.size()
                            && !n.getName().endsWith("s")
                            && (next1.is("-") || next1.is(",") || 
                               (next1.is(" ") && next2.is("H")))
                            && (prev == null || prev.is("-") || prev.is(" "))
                            && (!(next2 instanceof SpecialStr) || next2.is("H"))
                            && !(next2 instanceof LocantList)
                            && !(prev2 instanceof LocantList);


                        if (locantAllowed) {
                            LocantList locants = LocantList.simpleList(new int[] {n.getData()});
                            int last = i;
                            // Consumes "," Number pairs; for [2, ",", 3, "-"] last ends at i + 2
                            // and the list holds 2 and 3.
                            while ((last + 2) < tokens.size() && tokens.get(last + 1).is(",") &&
                                   tokens.get(last + 2) instanceof Number) {
                                last += 2;
                                locants.addLocant(new SimpleLocant(((Number) tokens.get(last)).getData()));
                            }

                            if (next2.is("H")) {
                                tokens.set(i, new Hydro(locants));
                                // Removes the higher index first so last + 1 still points at the
                                // separator; for example [1, " ", H] collapses to [Hydro(1)].
                                tokens.remove(last + 2);
                                tokens.remove(last + 1);
                            }
                            else {
                                tokens.set(i, locants);
                            }

                            // Drops the consumed commas and numbers; the range is empty when no
                            // run followed, so nothing is removed.
                            tokens.subList(i + 1, last + 1).clear();

                            // t is refreshed so the rules below see the new list or Hydro rather
                            // than the number.
                            t = tokens.get(i);
                        }
                    }

                }

                
            }
            
            // Tokens whose value ends in "IGNORE!" are dropped, except in data-mining mode when it
            // is the last of several tokens; i-- makes the next pass land on the token that
            // shifted into this slot.
            if (t.getValue().endsWith("IGNORE!")) {
                if (dataMining && i == tokens.size() - 1 && i > 0)
                    continue;

                tokens.remove(i--);
            }

            // "!rac" followed by a dash removes both tokens; the second remove(i) takes the dash
            // that moved into i, and --i revisits that slot.
            if (t.isVal("!rac") && tokens.get(i + 1).is("-")) {
                tokens.remove(i);
                tokens.remove(i);
                --i;
            }
            else {
                // A locant list of type 12 must be followed by a dash. A following space is
                // replaced by a dash, or removed when a dash already comes after it. A directly
                // following Str or Number gets a dash inserted. Lists in the last two positions
                // are left alone.
                if (t.getLocantListType() == 12) {
                    if (i + 2 < tokens.size()) {
                        final Token next1 = tokens.get(i + 1);
                        final Token next2 = tokens.get(i + 2);

                        if (!(next1.is("-") || next1.is(","))) {
                            if (next1.is(" ")) {
                                if (!next2.is("-")) {
                                    // A following locant list of the same type and stereo flag is
                                    // merged into t; --i with continue reprocesses t so further
                                    // lists can merge too.
                                    if (next2 instanceof LocantList && 
                                        t.getLocantListType() == next2.getLocantListType() &&
                                        ((LocantList) t).isStereo() == ((LocantList) next2).isStereo()) {
                                        LocantList locants = (LocantList) t;
                                        final LocantList locants2 = (LocantList) next2;
                                        locants.tryAddLocant(locants2);
                                        tokens.remove(i + 2);
                                        tokens.remove(i + 1);
                                        --i;
                                    }
                                    else {
                                        tokens.set(i + 1, new Separator('-'));
                                    }
                                    continue;
                                }
                                else {
                                    tokens.remove(i + 1);
                                }

                            }
                            else if (next1 instanceof Str || next1 instanceof Number) {
                                tokens.add(i + 1, new Separator('-'));
                                continue;
                            }
                        }
                    }
                }

                // A Hydro directly after a locant list is swapped in front of it, and a dash is
                // added after the list unless a separator or another Hydro already follows. --i
                // makes the next pass land on the moved list, or on the new dash when one was
                // inserted.
                if (t instanceof Hydro && prev instanceof LocantList && i + 1 < tokens.size()) {
                    tokens.set(i - 1, t);
                    tokens.set(i, prev);
                    final Token next1 = tokens.get(i + 1);

                    if (!(next1.is("-") || next1.is(",") || next1.is(" ") || next1 instanceof Hydro))
                        tokens.add(++i, new Separator('-'));
                    prev = t;
                    --i;
                }
                else {
                    // A comma between two locant lists, optionally followed by a space, merges the
                    // second list into the first and removes the comma and the second list. i -= 2
                    // with prev = null makes the merged list the next token seen, with no previous
                    // list to compare.
                    if (t.is(",") && prev instanceof LocantList) {
                        int nextIndex = i + 1;
                        Token next = tokens.get(nextIndex);
                        if (next.is(" ")) {
                            ++nextIndex;
                            next = tokens.get(nextIndex);
                        }
                        if (next instanceof LocantList) {
                            LocantList locants = (LocantList) prev;
                            final LocantList locants2 = (LocantList) next;
                            locants.tryAddLocant(locants2);
                            tokens.remove(nextIndex);
                            tokens.remove(i);
                            i -= 2;
                            prev = null;
                            continue;
                        }
                    }
                    // add(i++, ...) puts the dash before the bracket and moves i so it still
                    // points at the bracket.
                    if (t instanceof BracketToken && 
                        prev instanceof LocantList && !(prev instanceof FusionDescriptor)) {
                        tokens.add(i++, new Separator('-'));
                    }
                    // An annulene token four places after "benz" switches that token to the
                    // "benzo" structure.
                    if ("[ANNULENE]".equals(t.getValue()) && i >= 4 && tokens.get(i - 4).getName().equals("benz"))
                        tokens.set(i - 4, StructureToken.create("benzo", NewStructureLexer.getValue("benzo")));

                    // Two adjacent locant lists are combined. The first list's last atom locant
                    // may absorb the second list as an index. A leading stereo number is either
                    // moved in front or trimmed, and a single locant after a simple locant forms a
                    // bond number.
                    if (t instanceof LocantList && prev instanceof LocantList) {
                        final LocantList l1 = (LocantList) prev;

                        final LocantList l2 = (LocantList) t;
                        final Locant ll1 = l1.getLocant(l1.size() - 1);
                        if (ll1 instanceof AtomLocant) {
                            final AtomLocant al1 = (AtomLocant) ll1;
                            if (al1.setLocantIndex(l2)) {
                                tokens.remove(i);
                                --i;
                                continue;
                            }
                        }

                        if (l2.hasLocant() && l2.getLocant(0) instanceof StereoNumber) {
                            if (l2.size() == 1) {
                                // A single stereo number is cloned, bound to the first list's last
                                // locant, and moved in front: [l1, l2] becomes [l2, "-", l1], and
                                // ++i with continue resumes after l1.
                                final StereoNumber n = (StereoNumber) l2.getLocant(0).clone();
                                n.setLocant(l1.getLocant(l1.size() - 1));
                                l2.getLocantsList().set(0, n);

                                tokens.remove(i);
                                tokens.add(i - 1, l2);
                                tokens.add(i, new Separator('-'));
                                ++i;
                                continue;
                            }
                            else {
                                // A stereo list with several locants is only accepted when
                                // stereochemistry ambiguity is allowed. It drops the first list's
                                // last locant, when that list has more than one, and removes the
                                // stereo list.
                                if (!Ambiguity.stereochemistry.allow())
                                    throw new RuntimeException("Unsupported CAS stereochemistry");
                                if (l1.size() > 1)
                                    l1.removeLocant(l1.size() - 1);
                                tokens.remove(i);
                                --i;
                            }
                        }
                        
                        final Locant ll2 = l2.getSingleLocant();
                        // For example lists "1" and "2" become one list whose last locant is
                        // BondNumber(1, 2), and the second list is removed.
                        if (ll2 != null && ll1 instanceof SimpleLocant) {
                            final SimpleLocant bondNumberStart = (SimpleLocant) ll1;
                            final BondNumber bond = new BondNumber(bondNumberStart, (SimpleLocant) ll2);

                            l1.changeLastLocant(bond);
                            tokens.remove(i);
                            --i;
                            continue;
                        }
                    }

                    // Commas that joined locant lists were already consumed above, so only other
                    // commas reach this check.
                    if (!casNames && t.is(",")) {
                        throw new RuntimeException("Comma found when cas names are disabled");
                    }

                    // The Roman numeral becomes the oxidation state of the preceding element token
                    // and is removed; --i revisits the token that shifted into its slot.
                    if (t instanceof RomanNumber && prev instanceof ElementStr) {
                        final ElementStr e = (ElementStr) prev;
                        e.setOxidationState((RomanNumber) t);
                        tokens.remove(i);
                        --i;
                    }

                    // A standalone "o" becomes locant 2 with the ortho/meta/para flag, and t is
                    // updated so prev records the list.
                    if (isOrtho(t, i, tokens))
                        tokens.set(i, t = LocantList.create(new SimpleLocant(2, true)));

                    // rule for spiro as locant ending - remove space
                    if (t.is("spiro") && i + 1 < tokens.size() && tokens.get(i + 1).is(" ")) {
                        // --i makes the loop examine "spiro" again, now without the space after
                        // it.
                        tokens.remove(i + 1);
                        --i;
                    }

                    // rule for markush ranges
                    if (t instanceof CarbonCountRange) {
                        // next skips one optional space or dash after the range. For ["-", range,
                        // " ", MarkushStr] the range and space are removed, then the leading dash,
                        // leaving the MarkushStr at i, which --i revisits.
                        int next = i +  1;
                        if (next < tokens.size() && 
                            (tokens.get(next).is(" ") || tokens.get(next).is("-"))) 
                            ++next;

                        if (next < tokens.size() && tokens.get(next) instanceof MarkushStr) {
                            final MarkushStr str = (MarkushStr) tokens.get(next);
                            str.range = (CarbonCountRange) t;

                            // Each remove(i) pulls the following token down, so this removes the
                            // next - i tokens starting at the range.
                            for (int r = i; r < next; r++)
                                tokens.remove(i);

                            if (i > 0 && tokens.get(i - 1).is("-")) {
                                tokens.remove(i - 1);
                                --i;
                            }
                            --i;
                        }
                    }

                    prev = t;
                }
            }
        }

        // Captured before anything is appended, so the check sees the name's real last token.
        final Token last = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
        // A final numbering list of type 4, given as a locant list or as a bracket converted with
        // toNumbering, gets a space and an "ion" ending appended, but only when the name has more
        // than one token.
        if (tokens.size() > 1 && isIonNumbering(last)) {
            tokens.add(new Separator(' '));
            tokens.add(new EndingToken("ion", "[ION]"));
        }
        // A name ending in a space followed by "carbon" is rejected as not a name.
        if (last != null && last.is("carbon") && tokens.size() > 1 && tokens.get(tokens.size() - 2).is(" "))
            throw new RuntimeException("Not a name");

        return tokens;
    }

    /**
     * boolean (is it an ortho prefix?)
     * @param t         token
     * @param i         index of token
     * @param tokens    token list
     * @return          boolean
     */
    private static boolean isOrtho(Token t, int i, ArrayList<Token> tokens) {
        // Only a standalone "o" counts: it must be the first token or come right after a space or
        // dash, so an "o" joined to a preceding word stays as it is.
        if (!t.is("o"))
            return false;
        if (i == 0)
            return true;
        if (i > 0) {
            Token before = tokens.get(i - 1);
            if (before.is(" ") || before.is("-"))
                return true;

        }
        return false;
    }

    /**
     * Checks whether a number stands for a simple chain compound (e.g. dec -> decane)
     * @param n         number
     * @param tokens    token list
     * @param index     index of number
     * @return          boolean
     */
    private static boolean isAlkane(Number n, ArrayList<Token> tokens, int index) {
        // Numbers below 5, Latin-type numbers and names ending in "kis" never become chains.
        if (n.getData() < 5)
            return false;
        if (n.getNumberType() == Number.Type.LATIN)
            return false;

        if (n.name.endsWith("kis"))
            return false;

        // A qualifying number as the final token is always a chain.
        if (index == tokens.size() - 1)
            return true;

        // nextToken2 is the token two places on, skipping over one space when there is one.
        Token nextToken = tokens.get(index + 1);
        Token nextToken2 = null;
        if (index + 2 < tokens.size()) {
            nextToken2 = tokens.get(index + 2);
        }
        if (nextToken2 != null && nextToken2.is(" ")) {
            nextToken2 = null;
            if (index + 3 < tokens.size()) {
                nextToken2 = tokens.get(index + 3);
            }
        }
        // Chain endings and fusion descriptors make a chain; "cyclo", "hydro" and poly markers
        // leave the number as a multiplier.
        if (nextToken.is("an") || nextToken.is("ane"))
            return true;
        if (nextToken.is("cyclo"))
            return false;
        if (nextToken.is("hydro"))
            return false;
        if (nextToken.getValue().startsWith("!POLY_"))
            return false;
        if (nextToken instanceof FusionDescriptor)
            return true;
        
        // A number after a dash and before an ending is a chain when no locant list precedes the
        // dash. If one does, the list qualifies only with fewer than 5 locants, no non-standard
        // valence locant first and no stereo flag.
        if (RevolutionParser.isEnding(nextToken) && index >= 1) {
            final Token tok = tokens.get(index - 1);

            if (tok.is("-")) {
                final Token prev = tokens.get(index - 2);
                if (!(prev instanceof LocantList)) {
                    // alkylene chain
                    return true;
                }
                
                final LocantList locants = (LocantList) prev;
                if (locants.size() < 5 && !(locants.getLocant(0) instanceof NonStdValenceLocant) && !locants.isStereo()) 
                    return true;
            }
        }
        if (nextToken.name == null || nextToken.name.length() == 0)
            return false;
        
        
        final char next = nextToken.name.charAt(0);
        final char last = n.name.charAt(n.name.length() - 1);
        // A number name ending in 'a' followed by a non-dash token is not a chain when that token
        // is not a Number. It is also not a chain when that token is a Number of 5 or more that is
        // last or followed by "yl".
        if (last == 'a' && next != '-') {
            if (!(nextToken instanceof Number) || ((Number) nextToken).getData() >= 5
                && (index >= tokens.size() - 2 || tokens.get(index + 2).is("yl"))) {
                return false;
            }
        }
        // A token starting with a dash makes a chain only when a locant list or number comes after
        // it.
        if (next == '-') {
            if (nextToken2 instanceof LocantList || nextToken2 instanceof Number) 
                return true;
            return false;
        }
        
        // For a next token starting with 'a' or 'o', listed suffixes such as "al", "amide", "oxy"
        // or "oyl" mean a chain. Otherwise the token before the number decides, and a two-token
        // name ending in an ending also counts.
        if (next == 'a' || next == 'o') {

            if (nextToken.is("al") || nextToken.is("aldehyde")) {
                //alkanal
                return true;
            }
            if (nextToken.is("amide")) {
                //phenyl acetamide
                return true;
            }
            if (nextToken.is("amino"))
                return true;
            if (nextToken.is("oxy") || nextToken.is("oic acid")) 
                return true;
            if (nextToken.is("oate") || nextToken.is("oyl")) 
                return true;
            
            if (index >= 1) {
                final Token before = tokens.get(index - 1);
                if (before.is("cyclo"))
                    return true;
                // Past this point only a dash, an ending, or a number followed by an ending may
                // come next; anything else rules the chain out.
                if (!(nextToken.is("-") || RevolutionParser.isEnding(nextToken)))
                    if (!(nextToken instanceof Number) || !RevolutionParser.isEnding(nextToken2))
                        return false;
                
                if (before instanceof Number)
                    return true;
                
                if (before instanceof BracketToken)
                    return true;
                
                if ((nextToken.is("al") || nextToken.is("amine") || nextToken.is("ol"))
                    && (RevolutionParser.cannotBeParent(before) || before instanceof EndingToken || before.getName().endsWith("o"))
                   ) {
                    return true; //locant of attached group
                }
                
                if (before.is(" ") && nextToken.is("ol") && nextToken2 != null && nextToken2.is("ester")) {
                    return true; // alcohol alkyl ester
                }
                
            }
            if (tokens.size() == 2 && RevolutionParser.isEnding(nextToken))
                return true;
            
            return false;
        }
        
       
        
        // Any other next token, whose name starts with neither a dash, 'a' nor 'o', leaves the
        // number as a chain.
        return true;
    }

    /**
     * creates chain compound from number
     * @param name
     * @param len
     * @return new compound
     */
    private static Str makeChain(String name, int len) {
        // Writes one "C" per carbon, then the locant labels 1 to len separated by ';' between
        // "loc1" and "loc2". For len 6 the result is "CCCCCC |$loc1,1;2;3;4;5;6,loc2$|", and len 5
        // also gets ",defConA".
        StringBuilder struc = new StringBuilder();

        int i = len;
        while (--i >= 0) {
            struc.append("C");
        }
        struc.append(" |$loc1,");
        i = 0;
        while (++i <= len) {
            if (i > 1)
                struc.append(';');
            struc.append(Integer.toString(i));
        }

        //defConA only for C5
        if (len == 5)
            struc.append(",defConA");
        struc.append(",loc2$|");

        return StructureToken.create(name, struc.toString());
    }

    /**
     * checks if the token list is a valid chemical name
     * @param tokenList     name
     * @param dataMining    data mining mode
     * @return boolean
     * @throws NamePrefixException
     */
    public static boolean canBeValidName(ArrayList<Token> tokenList,
                                         boolean dataMining)
        throws NamePrefixException {

        // An empty list is never a valid name.
        if (tokenList.isEmpty())
            return false;

        final Token lastToken = tokenList.get(tokenList.size() - 1);
        final String name =  lastToken.getName();

        // Looks up the last token's name with an "a" appended, for example "benz" gives "benza".
        // The name is rejected only when that entry exists and its value ends in "*".
        final String value = NewStructureLexer.getValue(name + "a");
        return value == null || !value.endsWith("*");
    }

    private static boolean isIonNumbering(Token token) {
        LocantList numbering = null;
        if (token instanceof LocantList)
            numbering = (LocantList) token;

        if (token instanceof BracketToken)
            numbering = ((BracketToken) token).toNumbering();

        // Accepts a final locant list directly, or a bracket token converted to a numbering, when
        // its list type is 4.
        return numbering != null && numbering.getLocantListType() == 4;
    }

}

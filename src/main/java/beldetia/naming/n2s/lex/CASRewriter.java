/*
 * Rewrites a token list in CAS index order, where the parent name comes first and comma-separated
 * fragments follow, into reading order. reorder0 moves trailing stereo locant lists into the
 * buffer res, finds the parent's end with nextComma, places the parent, then passes each later
 * fragment to handleFragment. copyStereoAtEnd and nextComma edit the input list in place, and
 * restore rebuilds it from a snapshot when the name is rejected. The field pos is the scan start
 * that the fragment loop sets before each nextComma call.
 */
package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;
import java.util.List;

public class CASRewriter {
    private final boolean dataMining;

    private final ArrayList<Token> tokens;
    private final ArrayList<Token> res;

    int pos;
    boolean firstFragment;

    public CASRewriter(ArrayList<Token> tokens, boolean dataMining) {
        this.tokens = tokens;
        this.dataMining = dataMining;
        res = new ArrayList<Token>(tokens.size());
    }

    /**
     * Check whether the input is (possibly) in CAS notation, return reordered tokens if so
     * or the original tokens if not.
     */
    public ArrayList<Token> reorder() {
        if (dbg) System.out.println("CAS input : "+tokens);
        ArrayList<Token> res = reorder0();
        // reorder0 returns the input list itself on rejection, so reference inequality means a
        // rewrite happened.
        boolean isCAS = res != tokens;
        if (dbg) System.out.println(isCAS ? "CAS output: "+res : "Not CAS");

        if (isCAS) {
            return res;
        }
        else {
            return res;
        }
    }

    private ArrayList<Token> reorder0() {
        // move trailing stereo locants, e.g. A,A-((2S,5R)-2-hydroxy-5-methyl-cyclohexyl)-ethanone
        ArrayList<Token> orig = new ArrayList<Token>(tokens);
        while (copyStereoAtEnd());

        // With pos still 0 and dash boundaries off, the parent ends at the first qualifying comma,
        // or at the list end.
        int endParent = nextComma(false);
        if (endParent == 0) return restore(orig); // parent is missing

        List<Token> parent = tokens.subList(0, endParent);
        if (!canBeCAS(parent)) return restore(orig);

        // either move inside the last unclosed bracket or append outside

        {
            // Scans back to the parent's end; the first unclosed bracket found takes the buffered
            // locants and then the parent, and setting parent to null marks it as placed.
            int i = tokens.size();
            while (--i >= endParent) {
                Token token = (Token) tokens.get(i);
                if (token instanceof BracketToken) {
                    BracketToken bracket = (BracketToken) token;
                    if (!bracket.closed) {
                        bracket.inside.addAll(res); // leading, position, etc
                        res.clear();
                        bracket.inside.addAll(parent); // the actual name
                        parent = null;
                        break;
                    }
                }
            }
        }
        if (parent != null) {
            res.addAll(parent);
        }

        if (dbg) System.out.println("CAS parent: "+res);

        firstFragment = true;

        // Each pass starts one past the previous boundary, which drops the separator token itself.
        for (int endFragment = endParent; endFragment != tokens.size(); firstFragment = false) {
            pos = endFragment + 1; // skip dash / comma
            endFragment = nextComma(true);

            List<Token> fragment = tokens.subList(pos, endFragment);
            handleFragment(fragment);
        }

        // Fragments are joined by zero-width-space separators, and one can be left at either edge
        // of res.
        if (res.get(0).is("\u200b")) {
            res.remove(0);
        }

        if (res.get(res.size()-1).is("\u200b")) {
            res.remove(res.size()-1);
        }

        if (res.get(res.size()-1).is(" ")) {
            res.remove(res.size()-1);
        }

        return res;
    }

    private ArrayList<Token> restore(List<Token> orig) {
        tokens.clear();
        tokens.addAll(orig);
        res.clear();
        return tokens;
    }

    /**
     * Rejects only in data-mining mode, when the parent is a locant list, a dash and at least one
     * more token, and the whole list ends with a dash.
     */
    private boolean canBeCAS(List<Token> parent) {
        if (!dataMining) return true;
        if (parent.size() < 3) return true;
        if (!parent.get(1).is("-")) return true;
        if (!(parent.get(0) instanceof LocantList)) return true;

        // locants, "-", and then something else

        if (!tokens.get(tokens.size()-1).is("-")) return true;

        return false;
    }

    /**
     * Fragments are prepended in turn, so parent P with fragments F1, F2 gives F2, separator, F1,
     * separator, P; "ide" and "hydrate" fragments are appended instead.
     */
    private void handleFragment(List<Token> fragment) {
        if (fragment.isEmpty()) return;

        Token first = fragment.get(0);
        // Turns "X, ester with Y" into Y, space, "ester with", space, X; at least one token must
        // follow "ester with".
        if (first.is("ester with")) {
            // skip spaces after "ester with"
            int j = 0;
            while (fragment.get(j+1).is(" ")) {
                j++;
            }
            res.add(0, Separator.space());
            res.add(0, first);
            res.add(0, Separator.space());

            int i = fragment.size();
            while (--i > j) {
                res.add(0, fragment.get(i));
            }

            return;
        }

        Token last = fragment.get(fragment.size()-1);

        if (last.is("ane") || last.is("ene") || last.is("yne")) {
            throw new RuntimeException("Invalid CAS name"); //TODO: message format
        }

        if (dataMining) {
            if (!last.is("-") && !last.endsWith("ester") && !last.endsWith("acid")
                    && !last.endsWith("alcohol") && !last.endsWith("acetate")
                    && !last.endsWith("ether") && !last.endsWith("hydroxide")
                    && !last.endsWith("o") && !last.endsWith(")")) {
                throw new RuntimeException("Invalid CAS name, fragment ends with: " + last);
            }
        }

        if (last.is("ide") || last.endsWith("ide") || last.is("hydrate")) {
            if (!res.isEmpty()) {
                res.add(Separator.space());
            }
            res.addAll(fragment);

            return;
        }

        if (last.is("ester") || last.endsWith("ate")) {
            res.add(0, Separator.space());
        }

        res.add(0, new Separator('\u200b'));

        for (int end = fragment.size(), i = end; --i >= 0;) {
            res.add(0, fragment.get(i));
        }
    }

    /**
     * Moves one trailing stereo or all-numeric/Greek locant list L to the front of res followed by
     * a dash: [..., ",", L] loses "," and L, and res starts with L, "-". Returns false when
     * nothing moved.
     */
    private boolean copyStereoAtEnd() {
        if (tokens.size() <= 2) return false;

        int start = tokens.size()-1;

        Token last = (Token) tokens.get(start);
        if (last.is("-")) {
            // skip trailing dash
            last = (Token) tokens.get(start = tokens.size()-2);
        }
        if (!(last instanceof LocantList)) return false;
        LocantList locants = (LocantList) last;

        // TODO: drop stereo restriction
        if (!locants.isStereo() && !locants.isAllNumGreek()) return false;

        if (tokens.get(start-1).is(",") || tokens.get(start-1).is(" ")) {
            tokens.remove(--start); // remove "," or " "
        }

        if (!tokens.get(tokens.size()-1).is("-")) {
            res.add(0, Separator.dash());
        }

        int i = tokens.size();
        while (--i >= start) {
            res.add(0, tokens.remove(i));
        }

        return true;
    }

    /**
     * Returns the next boundary index at or after pos, or the list size. A boundary is the
     * Separator.comma instance (matched by identity) or, with dashSpace, a dash before a space and
     * a later "ide"; it counts only at the list end or before a space, which is removed, or a
     * bracket.
     */
    int nextComma(boolean dashSpace) {
        for (int cur = pos;;cur++) {
            if (cur >= tokens.size()) {
                return cur;
            }

            Token t = tokens.get(cur);

            if (dashSpace && t.is("-") && hasSpaceIde(tokens, cur+1) || (t == Separator.comma)) {
                if (cur == tokens.size()-1) return cur;
                Token next = tokens.get(cur+1);
                if (next.is(" ")) {
                    tokens.remove(cur+1);
                    return cur;
                }
                else if (next instanceof BracketToken) {
                    return cur;
                }
            }
        }
    }

    /**
     * True when cur holds a space and an "ide" token follows it before any ",".
     */
    private boolean hasSpaceIde(ArrayList<Token> tokens, int cur) {
        if (cur == tokens.size()) return false;
        if (!tokens.get(cur).is(" ")) return false;

        for (;;) {
            if (++cur >= tokens.size()) return false;
            Token t = tokens.get(cur);
            if (t.is("ide")) return true;
            if (t.is(",")) return false;
        }
    }
    public static boolean dbg = false;

}

/*
 * Lexer token for a bracketed run of tokens. It keeps the bracket characters, the enclosed tokens
 * and whether the closing bracket was seen. Helpers read the content as a lone structure, a
 * numbering list or an ending, and they unwrap a bracket that holds just one other bracket.
 * Turning the token straight into a structure is refused with the parser's NeedsParsing signal.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.RevolutionParser;

import java.util.ArrayList;
import java.util.Arrays;

public class BracketToken extends Token {

    public final char open;
    public final char close;
    public final ArrayList<Token> inside; //tartalma/inside...
    /**
     * Whether the closing bracket was present.
     */
    public final boolean closed;

    public BracketToken(char open, char close, ArrayList<Token> inside, boolean closed) {
        this.open = open;
        this.close = close;
        this.inside = inside;
        this.closed = closed;
        // The name shows the bracket pair, or only the opening bracket when unclosed, for example
        // "[..]" or "[..".
        name = open + ".." + (closed ? close : "");
    }

    /**
     * Wraps two structures in a closed square bracket.
     */
    public BracketToken(Str s1, Str s2) {
        this('[', ']', new ArrayList<Token>(Arrays.asList(new Str[] {s1, s2})), true);
    }

    @Override
    public String getValue() {
        String content = inside.toString();
        content = content.substring(1, content.length() - 1); //strip the list's own brackets
        // An unclosed bracket repeats the opening character at the end, so '(' with content a, b
        // gives "(a, b(".
        return open + content + (closed ? close : open);
    }

    @Override
    public String toString() {
        return getValue();
    }

    @Override
    public Str getStructureMaybeInBrackets() {
        // Returns the lone structure inside and marks it as root; any other content gives null.
        if (inside.size() == 1 && inside.get(0) instanceof Str) {
            Str res = (Str)inside.get(0);
            res.isRoot = true;
            return res;
        }
        return null;
    }

    public ArrayList<Token> getInside() {
        // Nested single brackets unwrap recursively, so "[(x)]" yields the list holding x.
        if (isDoubleBracket()) {
            return ((BracketToken)inside.get(0)).getInside();
        }
        return inside;
    }

    public int getInsideLength() {
        if (getInside() == null) {
            return 0;
        }
        return getInside().size();
    }

    public LocantList toNumbering() {
        if (getInside() != null && getInside().size() == 1) {
            if (getInside().get(0) instanceof LocantList) {
                return (LocantList)getInside().get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public EndingToken toEnding() {
        if (getInside() != null && getInside().size() == 1) {
            if (getInside().get(0) instanceof EndingToken) {
                return (EndingToken)getInside().get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Str toStructure() {
        throw RevolutionParser.NeedsParsing.instance;
    }

    private boolean isDoubleBracket() {
        return inside != null && inside.size() == 1 && inside.get(0) instanceof BracketToken;
    }

}

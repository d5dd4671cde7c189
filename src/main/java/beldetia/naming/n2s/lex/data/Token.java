/*
 * The abstract base of name tokens. Its defaults report that a token has no structure, locants or
 * special properties, and subclasses override what applies to them. It also keeps an optional
 * position in the name so neighbours can test how far apart two tokens are.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

/**
 * Smallest part of name.
 */
public abstract class Token extends Part implements Cloneable {
    public Token() {
    }

    protected Token(String name) {
        super(name);
    }

    public abstract String getValue();

    public void setValue(String value) {
        // Tokens are read-only unless a subclass overrides setValue and resetValue.
        throw new NameImportException.Failure("Not supported");
    }

    void resetValue(String value) {
        throw new NameImportException.Failure("Not supported");
    }

    public String toString() {
        return name;
    }

    public Token clone() {
        try {
            return (Token) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public int getLocantListType() {
        return -2;
    }

    public boolean isMonoAtomic() {
        return false;
    }

    public boolean isModified() {
        return false;
    }

    public boolean isAcid() {
        return false;
    }

    public String getTypeInString() {
        return "";
    }

    public boolean hasLocant(Locant l) {
        return false;
    }

    public String display() {
        StringBuilder res = new StringBuilder();
        display("", res);
        return res.toString();
    }


    public void display(String prefix, StringBuilder res) {
        res.append(prefix).append(this.toString());
    }

    public boolean cannotBeParent() {
        return false;
    }


    /**
     * A single exception instance is reused by every call to toStructure.
     */
    private static final RuntimeException notAStructure = new RuntimeException("This token is not a structure");

    public Str toStructure() {
        throw notAStructure;
    }

    public Str asStructure() {
        // Unlike toStructure, this returns null instead of throwing.
        return null;
    }

    public Str getStructureMaybeInBrackets() {
        return null;
    }

    public boolean isEsterParent() {
        return false;
    }

    // Position of the token in the name, -1 if unknown.
    private int position = -1;

    public void setPosition(int p) {
        position = p;
    }

    public boolean neighbours(Token that, int maxDistance) {
        // An unknown position (-1) on either side always gives false; otherwise, e.g., positions 3
        // and 5 are neighbours for maxDistance 2.
        if (position == -1 || that.position == -1) {
            return false;
        }
        return (Math.abs(position - that.position) <= maxDistance);
    }

    public final boolean isChain() {
        // The no-argument form uses the non-modern rule.
        return isChain(false);
    }

    public boolean isChain(boolean modern) {
        return false;
    }
}

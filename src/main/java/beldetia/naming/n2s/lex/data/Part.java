package beldetia.naming.n2s.lex.data;

/**
 * A named part of a name: the base of the tokens.
 */
public abstract class Part {
    protected String name;

    public Part() {
    }

    public Part(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract String getValue();

    /**
     * @return if the part is called by the given name
     */
    public boolean is(String name) {
        return name.equals(this.name);
    }

    /**
     * @return if the part is not null and is called by the given name
     */
    public static boolean is(Part part, String name) {
        return part != null && part.is(name);
    }

    /**
     * @return if the part has the given value
     */
    public boolean isVal(String value) {
        return value.equals(getValue());
    }

    public boolean endsWith(String s) {
        return name != null && name.endsWith(s);
    }
}

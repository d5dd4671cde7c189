/*
 * Token whose name is a single separator character, returned unchanged by getValue and toString.
 */
package beldetia.naming.n2s.lex.data;

public class Separator extends Token {
    /**
     * comma is one shared instance, while space() and dash() build a new token on every call.
     */
    public static final Separator comma = new Separator(',');
    
    public    static final Separator space() {
        return new Separator(' ');
    }
    
    public    static final Separator dash() {
        return new Separator('-');
    }
    
    public Separator (char c) {
        this.name = c + "";
    }

    public String getData() {
        return name;
    }

    public void setData(String separator) {
        this.name = separator;
    }

    @Override
    public String toString() {
        return name;
    }
    
    @Override
    public String getValue() {
        return this.toString();
    }
}

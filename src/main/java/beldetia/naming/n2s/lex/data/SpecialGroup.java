/*
 * Token that keeps a group name and a separate value; isVal and getValue use the value, and
 * getTypeInString reports the group name.
 */
package beldetia.naming.n2s.lex.data;

public class SpecialGroup extends Token {
    private String value;

    public SpecialGroup(String group, String value) {
        super(group);
        this.value = value;
    }

    @Override
    public boolean isVal(String s) {
        return s.equals(value);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getTypeInString() {
        return this.name;
    }
}

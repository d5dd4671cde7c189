/*
 * A token matched by its literal name. acceptableBefore(c) decides whether the token may end
 * before c, which is -1 at end of input.
 */
package beldetia.naming.n2s.lexer;

public interface Token {
	String getName();
	boolean acceptableBefore(int c);
}

/*
 * Static helpers that return the NameConverters list and store or read a NameFormatException's
 * token array, copying it from an ArrayList on store.
 */
package beldetia.naming;

import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

public class Bridge
{
	private Bridge() {}; // Make this static class non-instantiable.
	
	public static final ArrayList<NameConverter> getNameConverters()
	{
		return NameConverters.getNameConverters();
	}
	
	public static void setTokens(NameFormatException nfe, ArrayList<Token> tokens)
	{
		nfe.tokens = tokens.toArray(new Token[tokens.size()]);
	}
	
	public static Token[] getTokens(NameFormatException nfe)
	{
		return nfe.tokens;
	}
}

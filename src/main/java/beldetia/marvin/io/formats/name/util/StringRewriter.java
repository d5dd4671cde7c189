/*
 * Applies an ordered chain of string replacements. replaceAll and replaceLiteral append a compiled
 * regex or literal rewriter to one shared list, and rewrite runs every rewriter in insertion
 * order, passing each output to the next, so later rules see the results of earlier ones.
 */
package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.RandomAccess;
import java.util.regex.Pattern;

/**
 * Maintains a list of rewriters which will be applied to input strings to rename them.
 */
public class StringRewriter {
	
	public String rewrite(String input) {
		String res = input;
		// The indexed loop relies on fast positional access into the list; this is checked only
		// when assertions are enabled.
		assert rewriters instanceof RandomAccess;
		int size = rewriters.size();
		for (int i = 0; i < size; i++) {
			Rewriter w = rewriters.get(i);
			res = w.rewrite(res);
		}
		return res;
	}
		
	private static abstract class Rewriter {
		abstract String rewrite(String input);
	}
	
	private static class LiteralRewriter extends Rewriter {
		private java.util.regex.Pattern pattern;
		private String replacement;
	
		LiteralRewriter(String literal, String replacement) {
			// LITERAL makes regex metacharacters in the search text match themselves, but
			// replaceAll still treats '$' and '\' in the replacement as special.
			pattern = java.util.regex.Pattern.compile(literal, Pattern.LITERAL);
			this.replacement = replacement;
		}
		
		@Override
		String rewrite(String input) {
			return pattern.matcher(input).replaceAll(replacement);
		}
	}
	
	private static class RegexRewriter extends Rewriter {
		private java.util.regex.Pattern pattern;
		private String replacement;
	
		RegexRewriter(String regex, String replacement) {
			// A malformed regex throws PatternSyntaxException here, when the rule is added, not
			// later in rewrite.
			pattern = java.util.regex.Pattern.compile(regex);
			this.replacement = replacement;
		}
		
		@Override
		String rewrite(String input) {
			return pattern.matcher(input).replaceAll(replacement);
		}
	}
	
	private ArrayList<Rewriter> rewriters = new ArrayList<Rewriter>();

	/**
	 * Adds a rewriter for regular expressions.
	 * @param regex
	 * @param replacement
	 */
	public void replaceAll(String regex, String replacement) {
		rewriters.add(new RegexRewriter(regex, replacement));
		
	}

	/**
	 * Adds a literal rewriter 
	 * @param literal
	 * @param replacement
	 */
	public void replaceLiteral(String literal, String replacement) {
		rewriters.add(new LiteralRewriter(literal, replacement));
	}
}

/*
 * A trie over token names, with lex(Reader) as the entry point. Each Lexer node keeps one child
 * per next character and holds the terminal token whose name ends there. Lexing is a backtracking
 * search over State copies. The copies share one SavingReader and differ in read position, tokens
 * and counters. At each node the search follows the continuation. It also records the terminal
 * when the next character allows it, then restarts at the root, and bestState picks among the
 * outcomes. Two repairs each raise the correction count that ranks the results: dropping a space,
 * and substituting a character through the CorrectionTable.
 */
package beldetia.naming.n2s.lexer;

import beldetia.naming.n2s.N2S;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class Lexer {

	public	Lexer addToken(Token t) {
		String name = t.getName();
		// An empty name would make the root node itself a terminal, so a token could be recorded
		// without consuming any input.
		if(name.length() == 0)
			throw new IllegalArgumentException("Trying to add token with zero-length name, that would cause infinite lexings: " + t);
		return addToken(name, t);
	}
	
	private Token terminal;
	
	private Lexer addToken(String name, Token t) {
		if(name.length() == 0) {
			// Two tokens with the same name would end at the same node, so the second is rejected.
			if(terminal != null)
				throw new RuntimeException("Identical tokens: " + terminal + " and " + t);
			terminal = t;
			return this;
		} else {
			char first = name.charAt(0);
			if(transition[first] == null)
				transition[first] = new Lexer();
			// Each level strips one character, so the token lands on the node reached by its whole
			// name.
			transition[first] = transition[first].addToken(name.substring(1), t);
			return this;
		}
	}
	
	public State lex(Reader in) throws IOException {
		// The table is stored on the root node, and findCorrection reads it from there through
		// completeLexer.
		if(N2S.getOptions().ocrCorrectionAdvanced)
			setCorrectionTable(CorrectionTable.instance);
		else
			setCorrectionTable(null);
		State s = new State(this, in);
		s = lex(s);
		if(dbg)
			System.out.println("FINAL: " + s);
		return s;
	}
	
	private State lex(State s) throws IOException {
		if(dbg)
			System.out.println("=>:" + s);
		State stateContinued = s.clone();
		int c = stateContinued.read();
		boolean eof = c == -1;
		// End of input and codes of 1024 or more have no child.
		Lexer next = !eof && c < transition.length ? transition[c] : null;
		// A space with no child and not accepted after this node's token is tried as noise. It is
		// dropped when the character after it continues a name.
		if(next == null && c == ' ' && (terminal == null || !terminal.acceptableBefore(c))) {
			int afterSpace = stateContinued.read();
			if(afterSpace < 0 || afterSpace >= transition.length || transition[afterSpace] == null || forbidSpaceDeletion(stateContinued, afterSpace)) {
				// Only the character after the space is put back. next stays null, so this path
				// does not continue.
				stateContinued.unread();
			}
			else {
				next = transition[afterSpace];
				stateContinued.corrections++;
			}
		}
		if(next != null) {
			int length = stateContinued.textLength();
			stateContinued = next.lex(stateContinued);
			// The deeper path recorded no further token, so its text length did not grow. It is
			// replaced by a plain state that has only read c, and the correction and terminal
			// paths then decide the result.
			if(stateContinued.textLength() == length) {
				next = null;
				stateContinued = s.clone();
				int alreadyRead = stateContinued.read();
				assert(alreadyRead == c);
			}
		}
		State stateCorrected = null;
		if(next == null)
			stateCorrected = findCorrection(s, c);
		// The increment happens on this path's own state, before the check below, so the eleventh
		// space token on one path is refused.
		if(terminal != null && terminal.getName().equals(" "))
			s.spaces++;
		// s has not read c, so the token ends just before c. The restart at the root then reads c
		// again.
		if(terminal != null && terminal.acceptableBefore(c) && s.spaces <= 10 && !dangerous(terminal, s)) {
			s.lexed(terminal);
			if(dbg)
				System.out.println("$$:" + s);
			if(!eof)
				s = s.completeLexer.lex(s);
		}
		if(dbg)
			System.out.println(stateContinued + " <> " + s);
		// There are up to three candidates: ending a token here, the longest continuation, and a
		// corrected reading.
		return bestState(s, bestState(stateContinued, stateCorrected));
	}
	
	/**
	 * After a correction, two-character tokens ending in '-' are not accepted.
	 */
	private static boolean dangerous(Token terminal, State s) {
		if(s.corrections == 0)
			return false;
		String name = terminal.getName();
		if(name.length() == 2 && name.charAt(1) == '-')
			return true;
		return false;
	}

	/**
	 * The state that understood more source text wins. On a tie, fewer corrections wins. Then
	 * tokens are compared from the end, and the first pair that differs in length goes to the
	 * longer token. For example, [ab, c] against [a, bc] compares c with bc, so [a, bc] wins. If
	 * all pairs match, s1 wins.
	 */
	private State bestState(State s1, State s2) {
		if(s1 == null)
			return s2;
		if(s2 == null)
			return s1;
		if(s1.textLength() != s2.textLength()) {
			if(s2.textLength() > s1.textLength())
				return s2;
			return s1;
		}
		if(s2.corrections > s1.corrections)
			return s1;
		if(s1.corrections > s2.corrections)
			return s2;
		int i = s2.tokens.size();
		int j = s1.tokens.size();
		// The non-short-circuit & decrements both indices every round, so the lists stay aligned
		// from their ends. The loop stops when either list runs out.
		while(--i >= 0 & --j >= 0) {
			if(s1.tokens.get(j).getName().length() != s2.tokens.get(i).getName().length()) {
				if(s1.tokens.get(j).getName().length() < s2.tokens.get(i).getName().length())
					return s2;
				return s1;
			}
		}
		return s1;
	}

	private boolean forbidSpaceDeletion(State state, int afterSpace) {
		if (afterSpace == 'n' && state.trailingText().startsWith("e n-"))
			return true;
		// A space may be dropped only while fewer than two corrections have been made.
		if(state.corrections >= 2)
			return true;
		return false;
	}

	/**
	 * Each substitute for c that has a child here is tried from a copy of s. The copy consumes the
	 * real character and then follows the substitute's child. For example, a node with a child for
	 * 'i' but not for 'l' can continue on input 'l' with one correction.
	 */
	private State findCorrection(State s, int c) throws IOException {
		if(s.completeLexer.correctionTable == null)
			return null;
		char[] corrections = s.completeLexer.correctionTable.getCorrections(c);
		if(corrections == null)
			return null;
		State res = null;
		for (int i = 0; i < corrections.length; i++) {
			char corrected = corrections[i];
			Lexer next = transition[corrected];
			if(next != null) {
				State continuing = s.clone();
				continuing.corrections++;
				continuing.read();
				res = bestState(res, next.lex(continuing));
			}
		}
		return res;
	}

	/**
	 * A snapshot of one lexing path. The SavingReader is shared, so clones re-read buffered text.
	 */
	public static class State implements Cloneable{
		private final Lexer completeLexer;
		
		State(Lexer completeLexer, Reader in) {
			this.completeLexer = completeLexer;
			this.in = new SavingReader(in);
		}
		public void lexed(Token t) {
			tokens.add(t);
			understood = in.getSourcePosition(pos);
		}
		SavingReader in;
		int pos;
		/**
		 * This is a source character count at the end of the last token, taken from
		 * getSourcePosition, not an index into the expanded buffer.
		 */
		int understood;
		StringBuilder text;
		StringBuilder correctedText;
		
		public int textLength() {
			return understood;
		}
		
		int read() throws IOException {
			int res = in.read(pos);
			// At end of input pos stays put, so later reads keep returning -1.
			if(res != -1)
				pos++;
			return res;
		}
		void unread() {
			pos--;
		}
		
		List<Token> tokens = new ArrayList<>();
		int corrections = 0;
		int spaces = 0;
		
		@Override
		public State clone() {
			try {
				State res = (State) super.clone();
				// Each copy gets its own token list, so tokens added on one branch do not appear
				// on another.
				res.tokens = new ArrayList<>(res.tokens);
				return res;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e); // never happens -- Cloneable implemented above
			}
		}

		private boolean doneSomething;

		private boolean doneSomething() {
			boolean res = doneSomething;
			doneSomething = false;
			return res;
		}
		
		public String getLexedText() {
			return in.substring(0, understood);
		}
		public String trailingText() {
			return in.trailingText(understood);
		}
		public List<Token> getTokens() {
			return tokens;
		}
		@Override
		public String toString() {
			String res = in.substring(0, understood) + '$' + in.substring(understood, pos) + '^' + in.substring(pos)	+ ' ' + tokens.toString();
			if(corrections > 0)
				res += " {" + corrections + " corrections}";
			return res;
		}
	}
	
	
	
	/**
	 * Node children are indexed by character code, which limits matched characters to codes below
	 * 1024.
	 */
	private Lexer[] transition = new Lexer[1024];
	
	public static boolean dbg = false;
	private CorrectionTable correctionTable;
	
	
	
	public void setCorrectionTable(CorrectionTable c) {
		this.correctionTable = c;
	}
	
}

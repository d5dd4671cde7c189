package beldetia.naming.n2s.parse;

import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class Compound extends Str {

	Str s1;
	Str s2;

	int ratio1;
	int ratio2;

	public static Str parseRatio(List<Token> tokens, boolean dataMining) throws NameFormatException {
		int i = 0;
		while (i < tokens.size()) {
			if (tokens.get(i) instanceof RatioToken) {
				RatioToken r = (RatioToken)tokens.get(i);
                boolean swapRatios = false;
				int endS1, endS2, startS2;
                int startS1;
				// Trailing case example: for tokens [A, " ", "/", " ", B, " ", ratio] the
				// back-step stops on B at index 4, so endS2 is 5. The "/" at index 2 becomes
				// endS1, startS2 is 3, and the trimming loops below narrow the ranges to A and B.
				if (i == tokens.size() - 1) {
					// the easy case: ratio is at the end of the name: acetone:octane 2:1
					do { i--; } while (separator(tokens.get(i)));
					endS2 = i + 1;
					endS1 = findRatioSeparator(tokens, i - 1);
					startS2 = endS1 + 1;
				} else {
					// ratio is between the two components
					endS1 = i;
					startS2 = i + 1;
                    endS2 = tokens.size();
                    // With the ratio between the components, the two ratio numbers are passed to
                    // Compound in reverse order.
                    swapRatios = true;
				}
				for (startS1 = 0; tokens.get(startS1).getName().equals(" ") ; startS1++);
				for ( ; separator(tokens.get(endS1 - 1)) ; endS1--);
				for ( ; tokens.get(startS2).getName().equals(" ") ; startS2++);
				Str s1 = new RevolutionParser().parse(new ArrayList<>(tokens.subList(startS1, endS1)), dataMining);
				Str s2 = new RevolutionParser().parse(new ArrayList<>(tokens.subList(startS2, endS2)), dataMining);
				// An acid with an alcohol, or "bor" with an amine, whose second ratio is 1 becomes
				// one structure: ratio1 copies of the second part become substituents of the
				// first.
				if (connected(s1, s2) && r.ratio2 == 1) {
					s2.spaceSeparated = true;
					for (int n = r.ratio1; --n >= 0; ) {
						s1.addSubstituent(null, s2.cloneMe());
					}
					return s1;
				} else {
					return new Compound(s1, s2, swapRatios ? r.ratio2 : r.ratio1, swapRatios ? r.ratio1 : r.ratio2);
				}
			}
			i++;
		}
		return null;
	}

	private static boolean separator(Token token) {
		if (token.is(" ") || token.is("salt"))
			return true;
		return false;
	}

	private static boolean connected(Str s1, Str s2) {
		if (s1.is("bor") && s2.isAmine())
			return true;
		if (!s1.isAcid()) return false;
		if (!s2.isAlcohol()) return false;
		return true;
	}

	/**
	 * Searches backward from before end for "/" or for a hyphen with spaces on both sides. If none
	 * is found past index 0, it returns the nearest space or "salt" token at or before end.
	 */
	private static int findRatioSeparator(List<Token> tokens, int end) {
		int i = end;
		while (i > 0) {
			i--;
			Token t = tokens.get(i);
			if (t.is("/") || t.is("-") && tokens.get(i - 1).is(" ") && (i + 1 < tokens.size()) && tokens.get(i+1).is(" ")) {
				break;
			}
		}
		if (i > 0) {
			return i;
		}

		i = end + 1;
		do { i--; } while (!separator(tokens.get(i)));
		return i;
	}

	Compound(Str s1, Str s2, int ratio1, int ratio2) {
		this.name = "compound";
		this.s1 = s1;
		this.s2 = s2;
		this.ratio1 = ratio1;
		this.ratio2 = ratio2;
	}

	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		Molecule m1 = s1.getCompleteStructure();
		Molecule m2 = s2.getCompleteStructure();
		// A ratio of -1 counts as 1; e.g. 2:1 fuses two copies of the first part and one of the
		// second into one molecule.
		int r1 = (ratio1 == -1) ? 1 : ratio1;
		for (int i = 0; i < r1; i++) {
			res.fuse(m1.cloneMolecule());
		}
		int r2 = (ratio2 == -1) ? 1 : ratio2;
		for (int i = 0; i < r2; i++) {
			res.fuse(m2.cloneMolecule());
		}
		return res;
	}

	/**
	 * A compound exposes no locants, so locant lookups against it never match.
	 */
	@Override
	public boolean hasLocant(Locant loc, boolean strictGreek) {
		return false;
	}

	@Override
	protected void addExplicitRadical() {
	}

	@Override
	public Str clone() {
		return this;
	}

}

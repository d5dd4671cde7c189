/*
 * Describes a first-order ring fusion such as [1,2-b]: optional parent numbers and one or more
 * bond letters. resolveAtoms walks the parent's periphery from atom 1 to atom 2 onward to find the
 * atoms spanned by those letters. For example, letter b gives the atoms at locants 2 and 3, and
 * letters bc give 2, 3 and 4.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class FirstOrderFusion extends SingleFusion {
	private final int[] numbers;
	private final char[] letters;
	private MolAtom[] parentAtoms;

	/**
	 * @param numbers may be <code>null</code>
	 */
	public FirstOrderFusion(int[] numbers, char[] letters) {
		// Normalises letters in the caller's array itself: upper case becomes lower case, α
		// becomes a and β becomes b.
		for (int i = 0; i < letters.length; i++) {
			char letter = letters[i];
			if (letter >= 'A' && letter <= 'Z')
				letter += 'a' - 'A';
			switch (letter) {
			case 'α':
				letter = 'a';
				break;
			case 'β':
				letter = 'b';
				break;
			}
			assert letter >= 'a' && letter <= 'z';
			letters[i] = letter;
		}
		this.numbers = numbers;
		this.letters = letters;
	}

	public SimpleLocant getNumber(int rank) {
		// Without explicit numbers, rank 0 gives locant 1 and rank 1 gives 2. With numbers, a rank
		// past their end gives null.
		if (numbers == null)
			return new SimpleLocant(rank + 1);
		if (rank < numbers.length)
			return new SimpleLocant(numbers[rank]);
		return null;
	}

	public char[] getLetters() {
		return letters;
	}

	public MolAtom[] getParentAtoms() {
		return parentAtoms;
	}

	@Override
	public int getOrder() {
		return 0;
	}

	@Override
	public String toString() {
		StringBuffer res = new StringBuffer();
		res.append('[');
		if (numbers != null) {
			for (int i = 0; i < numbers.length; i++) {
				if (i > 0) res.append(',');
				res.append(numbers[i]);
			}
			res.append('-');
		}
		for (char c : letters)
			res.append(c);
		res.append(']');
		return res.toString();
	}

	@Override
	public void resolveAtoms(Str parent) {
		MolAtom prev = parent.getAtom(SimpleLocant.One);
		MolAtom cur = parent.getAtom(SimpleLocant.Two);
		// Bond a lies between atoms 1 and 2, so letter b needs one step along the periphery and c
		// needs two.
		int index = letters[0] - 'a';
		// This works only for first order fusions!
		while (index-- > 0) {
			MolAtom next = peripheryNeighbour(cur, prev);
			prev = cur;
			cur = next;
		}
		// One atom more than letters, because n adjacent peripheral bonds span n+1 atoms.
		parentAtoms = new MolAtom[letters.length + 1];
		for (int i = 0; i < letters.length - 1; i++) {
			parentAtoms[i] = prev;
			MolAtom next = peripheryNeighbour(cur, prev);
			prev = cur;
			cur = next;
		}
		parentAtoms[letters.length - 1] = prev;
		parentAtoms[letters.length] = cur;
	}

	/**
	 * Prefers a neighbour with exactly two bonds. Otherwise it takes an atom with more bonds,
	 * stopping early at one whose locant carries the next letter, as "4b" after "4a", or else the
	 * last one seen. Returns null if cur has no neighbour besides prev.
	 */
	private static MolAtom peripheryNeighbour(MolAtom cur, MolAtom prev) {
		MolAtom fusionAtom = null;

		for (MolAtom next : cur.ligands()) {
			if (next == prev)
				continue;
			if (next.getBondCount() == 2) {
				return next;
			} else {
				fusionAtom = next;
				if (nextFusion(Str.getLocant(cur), Str.getLocant(next)))
					break;
			}
		}
		return fusionAtom;
	}

	private static boolean nextFusion(String locant1, String locant2) {
		// Only locants ending in a lowercase letter can be followed, for example "4a" becomes
		// "4b".
		char letter = locant1.charAt(locant1.length() - 1);
		if (letter < 'a' || letter > 'z')
			return false;
		letter++;
		String next1 = locant1.substring(0, locant1.length() - 1) + letter;
		return next1.equals(locant2);
	}

}

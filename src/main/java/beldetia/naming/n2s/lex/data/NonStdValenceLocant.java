/*
 * A locant that carries a non-standard valence. It prints as the numeric locant with its primes,
 * followed by a lambda superscript, and it applies the valence to the located atom through
 * LambdaValence.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class NonStdValenceLocant extends SimpleLocant {
	private int valence;

	public NonStdValenceLocant(int value, int parent, int valence) {
		super(value, parent);
		this.valence = valence;
	}
	
	public int getValence() {
		return valence;
	}
	
	public void setValence(int valence) {
		this.valence = valence;
	}
	
	@Override
	public String toString() {
		String val = Integer.toString(value);
		for (int i = 0; i < primes; i++) {
			val += "'";
		}
		// A value of 0 with no primes prints no number, so value 0 with valence 5 gives "$l^{5}".
		if (val.equals("0"))
			val = "";
		val += "$l^{"+Integer.toString(valence)+"}";
		return val;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NonStdValenceLocant))
			return false;
		NonStdValenceLocant oo = (NonStdValenceLocant) o;
		// Equal position alone is not enough; the valence must match too.
		return super.equals(oo) && this.valence == oo.valence;
	}
	
	@Override
	public boolean applyToParent(Str parent) {
		MolAtom a = parent.getAtom(this);
		applyTo(a);
		return true;
	}
	
	@Override
	public void applyTo(MolAtom a) {
		LambdaValence.applyTo(valence, a);
	}
}

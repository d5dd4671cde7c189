/*
 * Names a single-element prefix and stores that element's atomic number, looked up from its symbol
 * in the periodic system. It always reports itself as mono-atomic.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.PeriodicSystem;

/**
 * fluoro, chloro, etc
 */
public class ElementPrefix extends Token {
	int atno;

	static ElementPrefix create(String name, String elementSymbol) {
		int atno = PeriodicSystem.findAtomicNumber(elementSymbol);
		return new ElementPrefix(name, atno);
	}

	ElementPrefix(String name, int atno) {
		super(name);
		this.atno = atno;
	}

	public int getAtno() {
		return atno;
	}

	@Override
	public boolean isMonoAtomic() {
		return true;
	}

	@Override
	public String getValue() {
		return "";
	}
}

package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;

/**
 * A suffix that does its work as a modifier of the generated parent structure (e.g. -ene, -yne)
 * instead of adding a structure to it.
 */
public abstract class ModifierSuffix extends Suffix implements Modifier<Str> {

	public ModifierSuffix(String name, LocantList locants, int multiplicity) {
		super(name, locants, multiplicity);
	}

	@Override
	public void addAsModifier(Str parent) {
		parent.add(this);
	}

	@Override
	public boolean nothingToGenerate() {
		return true;
	}

}

/*
 * Holds a name ending and its text, which can be read and replaced. It counts as an acid ending
 * when the name ends in "acid". Only "hydrate" turns into a structure, a StructureToken built from
 * "O"; every other ending throws the shared NeedsParsing instance.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.RevolutionParser;

public class EndingToken extends Token {

	private String ending;

	public EndingToken(String name, String ending) {
		this.name = name;
		this.ending = ending;
	}

	public boolean isAcidEnding() {
		return name.endsWith("acid");
	}

	@Override
	public String getValue() {
		return ending;
	}

	@Override
	public void setValue(String value) {
		this.ending = value;
	}

	@Override
	public String getTypeInString() {
		return name;
	}

	public boolean equalsName(String name) {
		return UtilLegacy.isName(this.name, name);
	}

	@Override
	public Str toStructure() {
		if (is("hydrate"))
			return new StructureToken("hydrate", "O");
		throw RevolutionParser.NeedsParsing.instance;
	}

}

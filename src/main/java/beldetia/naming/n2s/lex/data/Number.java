package beldetia.naming.n2s.lex.data;

/**
 * Number objects. There are cardinal, multiplicative and Latin endings in a place -- most of them can be used from these three places
 */
public class Number extends Token {
	public enum Type {
		BOTH,
		MULTIPLIER,
		LATIN,
		CARBONCHAIN
	}
	
	private int value;
	private Type type;
	private boolean isComplexMultiplier;
	
	public Number(String name, String value, Type type) {
		this.name = name;
		this.type = type;
		// The value must be a decimal integer string, e.g. "12" gives 12; anything else throws
		// NumberFormatException.
		this.value = Integer.parseInt(value);
		// Derived once from the name given here, e.g. a name ending in "s" is complex.
		this.isComplexMultiplier = name.endsWith("s");
	}
	
	public int getData() {
		return value;
	}
	
	public void setData(int value) {
		this.value = value;
	}
	
	public Type getNumberType() {
		return type;
	}
	
	@Override
	public String getValue() {
		return Integer.toString(value);
	}
	
	@Override
	public String getTypeInString() {
		switch (type) {
		case BOTH:
			return "BOTH";
		case MULTIPLIER:
			return "MULTIPLIER";
		case LATIN:
			return "LATIN";
		case CARBONCHAIN:
			return "CARBONCHAIN";
		}
		// Reached only if a Type constant is added without a case here.
		throw new RuntimeException("Missing case");
	}
	
	/**
	 * Whether the multiplier is complex, i.e. its name ends in "s".
	 */
	public boolean isComplexMultiplier() {
		return this.isComplexMultiplier;
	}
}

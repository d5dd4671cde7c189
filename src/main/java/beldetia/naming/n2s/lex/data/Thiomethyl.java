package beldetia.naming.n2s.lex.data;

/**
 * Thiomethyl group; when substituted it is rebuilt from the plain SC fragment.
 */
class Thiomethyl extends StructureToken {

    Thiomethyl(String struc) {
        super("thiomethyl", struc);
    }

    @Override
    public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
        // Any substitution rebuilds the group from plain SC before the substituent is attached, so
        // the substituent connects to the new structure.
        resetValue("SC |$defCon;defaultRadical$|");
        super.addSubstituent(locant, substituent, prepend);
    }
}

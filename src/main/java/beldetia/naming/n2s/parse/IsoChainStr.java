package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;

/**
 * iso chains: the chain ends in (CH3)2CH- at the far end from the attachment (isobutyl).
 */
public abstract class IsoChainStr {

    public static Str create(Str chain) {
        String value = chain.getValue();
        String smiles = value.substring(0, value.length() - 2) + "(C)C";
        chain.setValue(smiles);
        return chain;
    }
}

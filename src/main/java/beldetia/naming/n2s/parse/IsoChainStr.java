package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.Str;

/**
 * iso chains: the chain ends in (CH3)2CH- at the far end from the attachment (isobutyl).
 */
public abstract class IsoChainStr {

    public static Str create(Str chain) {
        String value = chain.getValue();
        // keep the locant labels that follow the smiles
        String smiles = UtilLegacy.basicSmiles(value);
        String labels = value.substring(smiles.length());
        chain.setValue(smiles.substring(0, smiles.length() - 2) + "(C)C" + labels);
        // named as a branched chain (isobut: still a chain, not a straight one)
        chain.setName("iso" + chain.getName());
        return chain;
    }
}

package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;

/**
 * tert chains: the attachment carbon bears two methyls (tert-butyl).
 */
public abstract class TertChainStr {

    public static Str create(Str chain) {
        String smiles = "C(C)(C)" + chain.getValue().substring(3);
        chain.setValue(smiles);
        return chain;
    }
}

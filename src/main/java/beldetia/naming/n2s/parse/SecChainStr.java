/*
 * Rewrites a chain's SMILES in place, replacing its first two characters with "C(C)".
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;

public abstract class SecChainStr {

    public static Str create(Str chain) {
        String smiles = "C(C)" + chain.getValue().substring(2);
        chain.setValue(smiles);
        return chain;
    }
}

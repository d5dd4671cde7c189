package beldetia.naming.n2s.parse;

/**
 * Parser helpers.
 */
public class ParserUtilLegacy {

    /** Elements whose hydrides form chains named with "ane" (disilane, triazane, disiloxane). */
    private static final int[] HETERO_CHAIN_ATOMS = {
        5, 13, 31, 49, 81,      // B, Al, Ga, In, Tl
        14, 32, 50, 82,         // Si, Ge, Sn, Pb
        7, 15, 33, 51, 83,      // N, P, As, Sb, Bi
        8, 16, 34, 52, 84       // O, S, Se, Te, Po
    };

    /**
     * @return if the hetero atom can be a member of a hetero chain
     */
    public static boolean isHeteroChainAtom(HeteroAtomStr atom) {
        int atno = atom.getAtno();
        for (int a : HETERO_CHAIN_ATOMS) {
            if (a == atno) {
                return true;
            }
        }
        return false;
    }
}

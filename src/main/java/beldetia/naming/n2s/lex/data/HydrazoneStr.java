/*
 * A hydrazone-type structure that, when joined to a space-separated substituent, fuses the
 * substituent's molecule into its own. It then merges the atom found by getAldehydeOrOne with its
 * own atom at index 0. Any other substituent takes the default StructureToken connection, and
 * isHydrazoneClass tells which names belong here.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HydrazoneStr extends StructureToken {

    public static boolean isHydrazoneClass(String name) {
        return name.equals("hydrazone") || name.equals("semicarbazone")
                || name.equals("carbohydrazone");
    }

    public HydrazoneStr(String name, String struc) {
        super(name, struc);
    }


    @Override
    public void connect(Str substituent) {
        if (specialConnect(substituent)) return;
        super.connect(substituent);
    }


    private boolean specialConnect(Str substituent) {
        if (!substituent.isSpaceSeparated()) return false;
        Molecule subM = substituent.getMol();
        MolAtom al = getAldehydeOrOne(substituent);
        getMol().fuse(subM);
        MolAtom hydrazone2 = getMol().getAtom(0);
        mergeAtoms(al, hydrazone2);
        return true;
    }


    private MolAtom getAldehydeOrOne(Str substituent) {
        // Search order: an al or aldehyde suffix (atom 1), then a one suffix (atom 0), then an
        // oxygen double-bonded to carbon when the name ends in aldehyde, and last a single
        // terminal double-bonded oxygen anywhere in the parent molecule.
        Suffix aldehyde = substituent.getSuffix("al");
        if (aldehyde == null) aldehyde = substituent.getSuffix("aldehyde");
        if (aldehyde != null)
            return aldehyde.getMol().getAtom(1);
        Suffix one = substituent.getSuffix("one");
        if (one != null)
            return one.getMol().getAtom(0);
        if (substituent.getName().endsWith("aldehyde")) {
            for (MolAtom c : substituent.getMol().getAtomArray()) {
                if (c.getAtno() == 6)
                    for (MolAtom o : c.getLigands())
                        if (o.getAtno() == 8 && c.getBondTo(o).getType() == 2)
                            return o;
            }
        }
        MolAtom res = null;
        for (MolAtom a : substituent.getParentMol().getAtomArray())
            if (a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == 2) {
                // A second terminal double-bonded oxygen makes the choice ambiguous, so null is
                // returned. Finding none also gives null.
                if (res != null) return null;
                res = a;
            }
        return res;
    }

}

/*
 * A suffix whose connect marks every connection point of the parent, either with a new R-group
 * attachment atom or as a radical, and then returns false.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Radical multiple suffixes: -diyl, -diylidene, -triyl
 *
 */
public class Radical extends AbstractSuffix {
    public static final String explicitRadical = "explicitRadical";

    /**
     * The value string must be an integer, or Integer.parseInt throws.
     */
    public Radical(String name, String value, LocantList locants, int multiplier) {
        super(name, locants, multiplier, 2);
        this.radical = Integer.parseInt(value);
    }

    /**
     * Maps the parsed value to the code passed to setRadical: 1 and 3 pass through unchanged, 2
     * becomes 6, and any other value throws.
     */
    private int getRadicalType() {
        switch (radical) {
            case 1:
                return 1;
            case 2:
                return 6;
            case 3:
                return 3;
            default:
                throw new RuntimeException();
        }
    }

    public boolean isSubstituentEnding() {
        return true;
    }

    /** At top level with R-group attachments enabled, each connection point gets an
     *  R-group attachment point; otherwise the connection points are marked as radicals.
     */
    public boolean connect(Str s) {
        // Top level means no parent, no salt suffix and no amine suffix. Only at top level are
        // attachment atoms added or the explicitRadical property set.
        boolean atToplevel = s.getParent() == null && !s.hasSaltSuffix() && !s.hasSuffixName("amine");
        MolAtom[] radicals = s.getConnectionPoints(this);
        int order = 0;
        for (MolAtom point : radicals) {
            if (point != null) {
                if (atToplevel && N2S.getOptions().useRGroupAttachments) {
                    Molecule m = s.getMolPublic();
                    MolAtom attach = new MolAtom(138);
                    // Because only non-null points are counted, attachments are numbered 1, 2 and
                    // so on without gaps; the bond order comes from getRadical().
                    order++;
                    attach.setRgroupAttachmentPointOrder(order);
                    m.add(attach);
                    m.add(new MolBond(point, attach, getRadical()));

                } else {
                    point.setRadical(getRadicalType());
                    if (atToplevel) {
                        point.putProperty(explicitRadical, Boolean.TRUE);
                    }
                }
            }
        }
        return false; // Suffixes restart from here
    }
}

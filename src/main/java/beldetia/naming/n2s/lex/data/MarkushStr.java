/*
 * Structure token for a generic group: building one marks the global naming state as generic. When
 * it has no parent, generation adds an R-group attachment atom. It can also record a carbon-count
 * range as a text note.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class MarkushStr extends StructureToken {

    public CarbonCountRange range;
    public static final String TEXTNOTES = "TEXTNOTES";

    public MarkushStr(String name, String struc) {
        super(name, struc);
        N2S.getState().generic = true;
    }

    @Override
    public boolean isMarkush() {
        return true;
    }

    @Override
    protected void addExplicitRadical() {
    }

    /**
     * Generates the corresponding structure to this token
     */
    @Override
    public void generate() {
        super.generate();
        MolAtom atom = getMol().getAtom(0);
        // Only a token without a parent gets the attachment atom, bonded to the radical atom or,
        // if none is set, to the first atom, with attachment order 1.
        if (!hasParent()) {
            MolAtom rad = getRadical();
            if (rad == null) {
                rad = atom;
            }
            MolAtom attachmentPoint = new MolAtom(138);
            attachmentPoint.setRgroupAttachmentPointOrder(1);
            getMol().add(attachmentPoint);
            getMol().add(new MolBond(rad, attachmentPoint));
        }
        // A lower count of 1 and higher count of 4 give the note "C1-4".
        if (range != null) {
            // carbon count range is stored as a text note on the first atom
            atom.putProperty(TEXTNOTES, "C" + range.getLowerCount() + "-" + range.getHigherCount());
        }
    }

    @Override
    public String toString() {
        if (range != null) {
            return "[" + range + "]" + super.toString();
        }
        return super.toString();
    }
}

/*
 * A part that carries child parts as substituents: new ones are reparented to this part and
 * appended after existing ones, and the cached prefix name is reset so it is recomputed with them.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

abstract class SubstituablePart extends Part {

    Part[] substituents;

    SubstituablePart(Molecule m) {
        super(m);
    }

    SubstituablePart(MolAtom root) {
        super(root);
    }

    void addSubstituents(List substituents) {
        // A null list is ignored; an empty list still replaces a null array with an empty one.
        if (substituents == null) {
            return;
        }
        addSubstituents((Part[])substituents.toArray(new Part[substituents.size()]));
    }

    void addSubstituents(Part[] newSubstituents) {
        for (int i = newSubstituents.length; --i >= 0; ) {
            newSubstituents[i].setParent(this);
        }
        if (substituents == null) {
            // The first array is kept as given, not copied.
            substituents = newSubstituents;
        } else {
            Part[] oldSubstituents = substituents;
            substituents = new Part[oldSubstituents.length + newSubstituents.length];
            System.arraycopy(oldSubstituents, 0, substituents, 0, oldSubstituents.length);
            System.arraycopy(newSubstituents, 0, substituents, oldSubstituents.length, newSubstituents.length);
        }
        
        resetPrefixName();
    }

    static private final Part[] NO_SUBSTITUENTS = new Part[0];
    
    Part[] getSubstituents() {
    	// Returns a shared empty array instead of null, so callers can loop without checks.
    	return substituents == null? NO_SUBSTITUENTS : substituents;
    }
    
    
	@Override
    void addSubstituent(Part substituent, int root) {
        // root is not used; the part is simply appended.
        addSubstituents(new Part[] {substituent});
    }


}

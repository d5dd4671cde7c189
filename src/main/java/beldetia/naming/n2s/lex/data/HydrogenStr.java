/*
 * A hydrogen token that can never be a parent and never matches a locant.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HydrogenStr extends StructureToken{

    HydrogenStr(String name, String struc) {
        super(name,struc);
    }

    public boolean cannotBeParent(){
        return true;
    }

    public boolean hasLocant(Locant locant, boolean strictGreek){
        return false;
    }

    public void connectToParent(Str parent){
        if(hasLocant()){
            super.connectToParent(parent);
            return;
        }
        Molecule m = parent.getMol();
        MolAtom a = parent.getEsterificationPoint();
        if(a != null){
            parent.removeEsterificationPoint(a);
            a.setCharge(0);
        }else{
            MolAtom h = new MolAtom(1);
            h.setCharge(1);
            m.add(h);
        }
    }
}

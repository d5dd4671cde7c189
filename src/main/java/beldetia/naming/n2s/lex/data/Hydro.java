/*
 * Represents hydro, dehydro and indicated-hydrogen prefixes as a modifier on a parsed structure.
 * Locants come from a constructor or, for the word forms, later through setLocants. apply then
 * either turns pairs of single bonds into double bonds (dehydro), or turns a double bond single or
 * adds hydrogens (hydro and indicated hydrogen). Without locants apply changes nothing and returns
 * false.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.lex.LocantLexer;
import beldetia.naming.n2s.parse.Modifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

public class Hydro extends Token implements Modifier<Str> {
    private boolean isDehydro = false;

    public Hydro(LocantList locants) {
        this.locants = locants;
        // Indicated hydrogen such as 2H keeps the name H together with its locant list.
        name = "H";
    }

    public Hydro(int locant) {
        this(locant, 0);
    }

    public Hydro(int locant, int parent) {
        locants = LocantList.simpleList(new SimpleLocant(locant, parent));
        name = "H";
    }

    public Hydro(String name, String hydroString) {
        if (name.equalsIgnoreCase("hydro")) {
            this.name = name;
            locants = null;
        } else if (name.equalsIgnoreCase("dehydro")) {
            this.name = name;
            isDehydro = true;
            locants = null;
        } else if (hydroString.endsWith("h") || hydroString.endsWith("H")) {
            this.name = "H";
            String locant = hydroString.substring(0, hydroString.length() - 1);
            locants = LocantList.simpleList(LocantLexer.parseSimpleLocant(locant));
        }
    }

    boolean isHydro() {
        return !isDehydro;
    }

    boolean isDehydro() {
        return isDehydro;
    }

    private LocantList locants;


    public LocantList getLocants() {
        return locants;
    }

    public void setLocants(LocantList locants) {
        this.locants = locants;
    }

    public String toString() {
        if (locants == null) return name;
        String loc = locants.toString();
        // A locant that prints as 0 is dropped, so only H is shown. Otherwise locant 2 with name H
        // gives 2H.
        if (loc.equals("0")) return name;
        return loc + name;
    }

    public String getValue() {
        return toString();
    }

    public String getTypeInString() {
        return name;
    }

    public Hydro cloneToken(){
        Hydro h = new Hydro(name, "H");
        h.locants = locants;
        h.isDehydro = isDehydro;
        return h;
    }

    public SimpleLocant getLocant() {
        // Single-locant access throws here; callers must use getLocants instead.
        throw new RuntimeException();
    }

    public void setLocant(SimpleLocant locant) {
        throw new RuntimeException();
    }


    public boolean apply(Str parent, int pass) {
        if (this.locants == null) return false;
        if (isDehydro) {
            ArrayList<Locant> locants = getLocants().getLocantsList();
            // Dehydro locants are read as consecutive pairs, so 1,2,3,4 changes bond 1-2 and bond
            // 3-4.
            if (locants.size() % 2 != 0) {
                throw new RuntimeException("Even locant list expected: " + this);
            }
            for (int i = 0; i < locants.size(); i += 2) {
                MolAtom a1 = parent.getAtom(locants.get(i));
                MolAtom a2 = parent.getAtom(locants.get(i + 1));
                MolBond b = a1.getBondTo(a2);
                if (b.getType() != 1) {
                    throw new RuntimeException("Single bond expected: " + this);
                }
                b.setType(2);
            }
        } else {
            MolAtom[] atoms = parent.getAllAtoms(this.locants);
            hydrogenize(atoms, parent);
        }
        return true;
    }

    public int priority() {
        return 30;
    }

    private void hydrogenize(MolAtom[] atoms, Str parent) {
        // Two locants joined by a double bond, as in 1,2-dihydro, turn that bond single instead of
        // adding hydrogens. In every other case each listed atom gets one hydrogen.
        if (atoms.length == 2) {
            MolBond b = atoms[0].getBondTo(atoms[1]);
            if (b != null && b.getType() == 2) {
                b.setType(1);
                return;
            }
        }
        for (MolAtom a : atoms) {
            parent.hydrogenize(a, 1);
        }
    }

}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A reaction: reactant, agent and product molecules and an arrow type (0 ->, 1 <->, 2 =>, 3 <=>).
 */
public class RxnMolecule extends Molecule {
    public static final int REACTANTS = 0;
    public static final int AGENTS = 1;
    public static final int PRODUCTS = 2;

    private List<List<Molecule>> components = newComponents();
    private int arrowType;

    public RxnMolecule() {
    }

    private static List<List<Molecule>> newComponents() {
        List<List<Molecule>> res = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            res.add(new ArrayList<>());
        }
        return res;
    }

    /** Adds a component of the given kind ({@link #REACTANTS}, {@link #AGENTS} or {@link #PRODUCTS}). */
    public void addComponent(Molecule m, int type) {
        components.get(type).add(m);
    }

    public Molecule[] getReactants() {
        return components.get(REACTANTS).toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components.get(AGENTS).toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components.get(PRODUCTS).toArray(new Molecule[0]);
    }

    public int getReactionArrowType() {
        return arrowType;
    }

    /** Sets the value of {@link #getReactionArrowType()}. */
    public void setReactionArrowType(int type) {
        arrowType = type;
    }

    @Override
    void copyAttributesTo(MoleculeGraph g, Map<MolAtom, MolAtom> map) {
        super.copyAttributesTo(g, map);
        if (g instanceof RxnMolecule) {
            RxnMolecule t = (RxnMolecule) g;
            t.arrowType = arrowType;
            t.components = newComponents();
            for (int i = 0; i < 3; i++) {
                for (Molecule m : components.get(i)) {
                    t.components.get(i).add(m.cloneMolecule());
                }
            }
        }
    }
}

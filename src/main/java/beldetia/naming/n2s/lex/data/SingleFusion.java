/*
 * Abstract fusion unit whose subclasses report an order and resolve atoms against a parent
 * structure.
 */
package beldetia.naming.n2s.lex.data;

public abstract class SingleFusion {
    public abstract int getOrder();
    
    public abstract void resolveAtoms(Str parent);
}

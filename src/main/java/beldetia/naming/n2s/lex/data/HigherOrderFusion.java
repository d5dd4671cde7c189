/*
 * Pairs the locants of a higher-order fusion with those of the lower-order component, and reads
 * the fusion order from the primes on the first higher-order locant.
 */
package beldetia.naming.n2s.lex.data;

import java.util.List;

public class HigherOrderFusion extends SingleFusion {
    private List<Locant> higherOrderLocants;
    private List<Locant> lowerOrderLocants;

    public HigherOrderFusion(List<Locant> higherOrderLocants, List<Locant> lowerOrderLocants) {
        this.higherOrderLocants = higherOrderLocants;
        this.lowerOrderLocants = lowerOrderLocants;
    }

    public List<Locant> getHigherOrderLocants() {
        return higherOrderLocants;
    }

    public List<Locant> getLowerOrderLocants() {
        return lowerOrderLocants;
    }

    public int getOrder() {
        // With the implied locants made in FusionDescriptor, this is the lower pair's primes plus
        // one.
        return higherOrderLocants.get(0).getPrimes();
    }

    public void resolveAtoms(Str parent) {
    }

    public String toString() {
        return "[" + higherOrderLocants + ':' + lowerOrderLocants + ']';
    }
}

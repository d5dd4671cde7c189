/*
 * Builds fusion descriptors from locant lists and keeps the resulting fusions in insertion order.
 * fromLocantList takes one of two paths: a list flagged as complex is split into two pairs for a
 * HigherOrderFusion, and two plain locants with equal primes get an implied higher-order pair. Any
 * other list yields null, so callers must check the result.
 */
package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FusionDescriptor extends Token {
    private List<SingleFusion> fusions;

    public FusionDescriptor() {
        name = "";
        fusions = new ArrayList<>();
    }

    public FusionDescriptor(SingleFusion fusion) {
        this();
        add(fusion);
    }

    public void add(SingleFusion f) {
        fusions.add(f);
    }

    public int size() {
        return fusions.size();
    }

    public SingleFusion getFusion(int i) {
        return fusions.get(i);
    }

    public String getValue(){
        return "[Fusion]";
    }

    public String toString(){
        // An empty descriptor prints as "", a single fusion prints as that fusion's own text, and
        // two or more use the list form with brackets and commas.
        if(fusions.isEmpty()) return "";
        if(fusions.size() == 1) return fusions.get(0).toString();
        return fusions.toString();
    }


    public static FusionDescriptor fromLocantList(LocantList locants) {
        if (locants.getLocantListType() == 3) { //complex locants
            return fromComplexLocants(locants);
        }
        if (locants.size() == 2 && !locants.isAllNumGreek()) {
            int primes0 = locants.getLocant(0).getPrimes();
            int primes1 = locants.getLocant(1).getPrimes();
            // Example: locants 1',2' each have one prime, so the implied higher-order pair is
            // 1'',2'' with two primes.
            if (primes0 == primes1) { //higher order fusion:
                int impliedPrimes = primes0 + 1;
                List<Locant> implicitLocants = Arrays.asList(new Locant[]{
                        new SimpleLocant(1, impliedPrimes),
                        new SimpleLocant(2, impliedPrimes)});

                return new FusionDescriptor(new HigherOrderFusion(implicitLocants, locants.getLocantsList()));
            }
        }
        return null;
    }

    private static FusionDescriptor fromComplexLocants(LocantList locants) {
        if (locants.size() != 2) return null;
        ArrayList<Locant> list = locants.getLocantsList();
        // A type-3 list is expected to hold ComplexLocant entries. The first entry supplies the
        // higher-order pair and the second the lower-order pair.
        ComplexLocant cl1 = (ComplexLocant) list.get(0);
        ComplexLocant cl2 = (ComplexLocant) list.get(1);
        List<Locant> l1 = Arrays.asList(new Locant[] { cl1.getFirstLocant(), cl1.getSecondLocant() });
        List<Locant> l2 = Arrays.asList(new Locant[] { cl2.getFirstLocant(), cl2.getSecondLocant() });
        HigherOrderFusion higher = new HigherOrderFusion(l1, l2);
        return new FusionDescriptor(higher);
    }
}

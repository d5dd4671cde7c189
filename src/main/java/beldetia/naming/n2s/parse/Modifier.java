package beldetia.naming.n2s.parse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A change applied to a generated parent structure (hydro prefixes, ene/yne endings...).
 */
public interface Modifier<T> {

    /**
     * Applies the modifier to the parent.
     * @param pass the generation pass (0, 1 or 2)
     * @return true if it was applied
     */
    boolean apply(T parent, int pass);

    /**
     * @return the order of application: lower ones come first
     */
    int priority();

    /**
     * The modifiers of one structure, with their applied state.
     */
    static class Set<T> implements Cloneable {
        private ArrayList<Modifier<T>> modifiers = new ArrayList<Modifier<T>>();
        private ArrayList<Modifier<T>> applied = new ArrayList<Modifier<T>>();

        public void add(Modifier<T> mod) {
            modifiers.add(mod);
        }

        /**
         * Applies the unapplied modifiers in the order of their priority.
         */
        public void applyAll(T parent, int pass) {
            List<Modifier<T>> todo = getUnapplied();
            todo.sort(Comparator.comparingInt(Modifier::priority));
            for (Modifier<T> mod : todo) {
                if (mod.apply(parent, pass)) {
                    applied.add(mod);
                }
            }
        }

        public List<Modifier<T>> getUnapplied() {
            List<Modifier<T>> res = new ArrayList<Modifier<T>>();
            for (Modifier<T> mod : modifiers) {
                if (!isApplied(mod)) {
                    res.add(mod);
                }
            }
            return res;
        }

        public <M> List<M> getUnapplied(Class<M> type) {
            return select(getUnapplied(), type);
        }

        public <M> List<M> getAll(Class<M> type) {
            return select(modifiers, type);
        }

        /**
         * Marks the modifier as applied.
         */
        public void hasBeenApplied(Modifier<T> mod) {
            applied.add(mod);
        }

        public void resetToUnapplied() {
            applied.clear();
        }

        @SuppressWarnings("unchecked")
        public Set<T> clone() {
            try {
                Set<T> res = (Set<T>) super.clone();
                res.modifiers = new ArrayList<Modifier<T>>(modifiers);
                res.applied = new ArrayList<Modifier<T>>(applied);
                return res;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        private boolean isApplied(Modifier<T> mod) {
            for (Modifier<T> m : applied) {
                if (m == mod) {
                    return true;
                }
            }
            return false;
        }

        private static <M> List<M> select(List<?> list, Class<M> type) {
            List<M> res = new ArrayList<M>();
            for (Object o : list) {
                if (type.isInstance(o)) {
                    res.add(type.cast(o));
                }
            }
            return res;
        }

        public String toString() {
            return modifiers.toString();
        }
    }
}

package beldetia.naming;

import java.util.ArrayList;

/**
 * Registry of Name Converter components, ordered by priority.
 * Converters can be registered globally or for the calling thread only.
 */
public class NameConverters {
    ///
    /// Converter interaction
    ///

    private NameConverters() {}

    /**
     * Register the converter and its priority.
     * Size of the converters array corresponds to the size of priorities array.
     * If thread local registration is in use, the converter is also added to
     * the calling thread's list.
     */
    public synchronized static void add(NameConverter converter, int priority) {
        int index=0;
        // Finds the first entry whose priority is not greater than the new one, so the list stays
        // in descending priority and a new converter goes before existing ones of equal priority.
        // Example: priorities [10, 5, 5] plus 5 inserts at index 1.
        for( ;index<converters.size() && priority<priorities.get(index); index++);
        // Both lists are inserted at the same index so that position i of converters always
        // matches position i of priorities.
        converters.add(index, converter);
        priorities.add(index, priority);
        // Only the calling thread's copy is updated here. Copies that other threads already hold
        // are not.
        if (threadLocalUsed) {
            addThreadLocal(converter, priority);
        }
    }

    /**
     * Register the converter and its priority to the calling thread.
     */
    public static void addThreadLocal(NameConverter converter, int priority) {
        // This flag is shared by all threads and is never reset.
        threadLocalUsed = true;
        ArrayList<NameConverter> converters = TLconverters.get();
        ArrayList<Integer> priorities = TLpriorities.get();

        int index=0;
        // The same ordering rule as in add.
        for( ;index<converters.size() && priority<priorities.get(index); index++);
        converters.add(index, converter);
        priorities.add(index, priority);
    }

    /**
     * Return the list of converters in the order of their respective priorities
     */
    final static ArrayList<NameConverter> getNameConverters() {
        // Once any thread has made a thread local registration, every thread reads its own list
        // instead of the global one.
        if (threadLocalUsed){
            return TLconverters.get();
        }
        // This returns the live global list, not a copy.
        return NameConverters.converters;
    }

    /**
     * Removes the given converter from the global registry and from the
     * calling thread's context.
     * @param converter the converter to remove
     * @return <code>true</code> upon success
     */
    public synchronized static boolean remove(NameConverter converter){
        // Matching is by identity, not equals().
        ArrayList<NameConverter> converters = NameConverters.converters;
        ArrayList<Integer> priorities = NameConverters.priorities;
        boolean res = false;
        for (int index=0; index<converters.size(); index++){
            if (converter == converters.get(index)) {
                converters.remove(index);
                priorities.remove(index);
                res = true;
            }
        }
        // Reading the thread local list creates the copy if this thread has none yet.
        converters = TLconverters.get();
        priorities = TLpriorities.get();
        for (int index=0; index<converters.size(); index++){
            if (converter == converters.get(index)) {
                converters.remove(index);
                priorities.remove(index);
                res = true;
            }
        }
        return res;
    }

    private final static ArrayList<NameConverter> converters = new ArrayList<NameConverter>();
    private final static ArrayList<Integer> priorities = new ArrayList<Integer>();
    private static boolean threadLocalUsed = false;
    private final static ThreadLocal<ArrayList<NameConverter>> TLconverters
            = new ThreadLocal<ArrayList<NameConverter>>(){
        @Override
        public ArrayList<NameConverter> initialValue() {
            // A thread's list starts as a copy of the global list at the time of that thread's
            // first access. Later global changes do not reach it.
            return new ArrayList<NameConverter>(converters);
        }
    };

    private final static ThreadLocal<ArrayList<Integer>> TLpriorities
            = new ThreadLocal<ArrayList<Integer>>(){
        @Override
        public ArrayList<Integer> initialValue() {
            return new ArrayList<Integer>(priorities);
        }
    };
}

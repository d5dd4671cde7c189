/*
 * Walks the entries of GroupDictionary.structures in order, running each one as a substructure
 * query against the target molecule and handing out hits one at a time. current holds the index of
 * the active entry and lastHit the target atom indices of the latest hit, so the getters only make
 * sense after findNext has returned true. Each findNext call first tries another hit of the active
 * query, then moves to later entries until one matches or the list ends. When every target atom is
 * the same element, only queries with exactly the target's atom count are tried.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

/**
 * Searches a target for a substructure from a list of possible substructures.
 */
class GroupSearch {
    private Molecule m;
    private SubstructureSearch sss;

    GroupSearch(Molecule m) {
        S2NTask.checkTimeout();
        this.m = m;
        sss = new SubstructureSearch();
        sss.setTarget(m);
        // Computed once per target; isHomogeneous reads atom 0, so the target is expected to have
        // at least one atom.
        fullMatchOnly = isHomogeneous(m);
    }

    /**
     * -1 means no query has been set yet, which makes the next findNext start from entry 0.
     */
    int current = -1;
    private boolean fullMatchOnly;
    private int[] lastHit;

    void tooComplex() {
        throw new IUPACNamer.UnsupportedError("The structure is too complex to be named");
    }

    boolean findNext() {
        S2NTask.checkTimeout();
        return findNextPossiblyOverlapping();
    }

    /**
     * Example: on the first call current goes from -1 to 0; if entry 0 has no hit, the loop below
     * moves to entry 1, 2 and so on.
     */
    private boolean findNextPossiblyOverlapping() {
        if (current == -1) {
            setQuery(GroupDictionary.structures[++current]);
            if (findFirst()) {
                return true;
            }
        } else if (hasNextHit()) {
            return true;
        }
        // Entries without a first hit are skipped; reaching the end of the dictionary returns
        // false and leaves current equal to its length.
        do {
            if (++current == GroupDictionary.structures.length) {
                return false;
            }
            setQuery(GroupDictionary.structures[current]);
        } while (!findFirst());
        return true;
    }

    /**
     * Stores the hit in lastHit so that getMatchedAtoms, getMatchStart and getMatchRoot all read
     * the same match.
     */
    private boolean hasNextHit() {
        boolean res = sss.hasNextHit();
        if (res) lastHit = sss.nextHit();
        return res;
    }

    /**
     * A fresh search is built for each entry because the charge and query-property options depend
     * on that entry.
     */
    void setQuery(GroupDictionary.Structure query) {
        SssSearchOptions options = new SssSearchOptions.Builder()
                .orderSensitive(true)
                .chargeMatching(!query.ignoreCharge)
                .queryPropertyMatching(!query.ignoreQueryProperties).build();
        sss = new SubstructureSearch(options);
        sss.setTarget(m);
        sss.setQuery(query.query);
    }

    boolean findFirst() {
        // Example: for a homogeneous six-atom target, a five-atom query is rejected here without a
        // search.
        if (fullMatchOnly && GroupDictionary.structures[current].query.getAtomCount() != m.getAtomCount()) {
            return false;
        }
        return hasNextHit();
    }

    GroupDictionary.Structure getMatch() {
        return GroupDictionary.structures[current];
    }

    int[] getMatchedAtoms() {
        return lastHit;
    }

    /**
     * Returns the one neighbour of the first matched atom that lies outside the match, -1 if there
     * is none, or -2 if there are several. Before that check, a neighbour that matches query
     * position 1 is returned at once when that query atom has atomic number 131. Entries with
     * eatCarbon return the start atom itself.
     */
    int getMatchRoot() {
        if (getMatch().eatCarbon) return getMatchStart();
        int res = -1;
        int[] group = lastHit;
        int start = group[0];
        MolAtom a = m.getAtom(start);
        int i = a.getBondCount();
        while (--i >= 0) {
            MolAtom neighbour = a.getLigand(i);
            int n = m.indexOf(neighbour);
            int index = Util.indexOf(n, group);
            if (index == 1 && getMatch().query.getAtom(index).getAtno() == 131)
                return n;
            if (index == -1) {
                if (res == -1) res = n;
                else return -2; // more than one neighbour outside the group
            }
        }
        return res;
    }

    int getMatchStart() {
        return lastHit[0];
    }

    Molecule getQuery() {
        return GroupDictionary.structures[current].query;
    }

    /**
     * Compares every atom from the last index down to 1 with the element of atom 0.
     */
    boolean isHomogeneous(Molecule m) {
        int atno = m.getAtom(0).getAtno();
        int i = m.getAtomCount();
        while (--i >= 1) if (m.getAtom(i).getAtno() != atno) return false;
        return true;
    }
}

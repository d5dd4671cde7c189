package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Assembles name for purely monocyclic spiro parts.
 * <p> Important fields:
 * <dl>
 * <dt>tree<dd>
 *   A peculiar tree representation, see {@link RingSystemRecognizer.RingTree}.
 * </dl>
 */
class SpiroNamer extends SimplePart {

/**
 * Factory method.
 * @param tree initializes {@link #tree} field.
 * @return a <code>SpiroNamer</code> instance if the tree is purely monocyclic
 * and the result of <code>GeneralSpiroNamer.create</code> otherwise.
 */
static Part createPart(RingSystemRecognizer.RingTree tree, Molecule m) {
    // Only purely monocyclic trees are named here.
    if (tree.purelyMonocyclic)
        return new SpiroNamer(tree, m);
    return GeneralSpiroNamer.create(tree, m);
}

SpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
    super(m);
    this.tree = tree;
}

/**
 * Returns the number of spiro atoms.
 */
private int getSpiroCount() {
    // For example, a tree of size 4 with one three-ring spiro atom gives 2.
    return tree.size - 1 - tree.threeRingSpiroAtoms.size();
}

/**
 * Constructs name from <code>recognize</code>'s output.
 */
@Override
String nameDescriptor(int[] numbering, int[] locants,
        boolean saturatedBase, boolean expanding) {
    StringBuffer name = new StringBuffer();
    // A count above one adds a multiplying prefix before "spiro".
    int spiroCount = numbering.length / 3;
    if (spiroCount > 1)
        name.append(Chem.greek(spiroCount));
    name.append("spiro[");
    for (int i = 0; i < numbering.length; ++i) {
        if (i > 0)
            name.append('.');
        name.append(numbering[i]);
        // A negative entry after a value is an earlier locant stored as locant +
        // Integer.MIN_VALUE, e.g. 5 is stored as MIN_VALUE + 5. It is always consumed, but printed
        // as a superscript only for trees larger than two.
        if (i + 1 < numbering.length && numbering[i + 1] < 0) {
            ++i;
            int superScript = numbering[i] - Integer.MIN_VALUE;
            if (tree.size > 2) {
                if (State.getOptions().unicode)
                    name.append(TextUtils.unicodeSuperscriptNumber(superScript));
                else
                    name.append("^{").append(superScript).append('}');
            }
        }
    }
    name.append(']');
    // When expanding, the parent chain name, based on the total atom count, is left out.
    if (!expanding)
        name.append(Chem.carbonChainName(originalMolecule.getAtomCount()));
    return name.toString();
}

/**
 * Returns the result(s) of the recognition for the smallest-sized ring.
 * @see #recognize(int,java.util.ArrayList) 
 */
@Override
int[][][] recognize() {
    IntVector smallestTerminals = new IntVector();
    // The search starts from ring system 0 with no size bound.
    findSmallestTerminals(0, newVisit(), smallestTerminals, Integer.MAX_VALUE);
    ArrayList results = new ArrayList();
    for (int i = 0; i < smallestTerminals.size(); ++i)
        recognize(smallestTerminals.get(i), results);
    return Util.intArrayArrayArray(results);
}

/**
 * Finds the smallest possible starting rings.
 * @param node current ring system
 * @param visited tells if a subtree should be visited or not
 * @param res output list of good terminal nodes
 * @param bestRingSize smallest number of members in terminal ring
 * @return smallest found size
 */
int findSmallestTerminals(
        int node, boolean visited[], IntVector res, int bestRingSize) {
    // The visited flags stop revisits along ring-system connections.
    if (visited[node])
        return bestRingSize;
    visited[node] = true;
    RingSystem rs = tree.ringSystems[node];
    IntVector neighbours = rs.connections;
    int ringSize = rs.getRingSize();
    // A ring counts as terminal only if its spiro-atom list holds at most one distinct atom; a
    // strictly smaller ring clears the earlier ties.
    if (!vectorHasSeveralValues(rs.spiroAtoms)) {
        if (ringSize <= bestRingSize) {
            if (ringSize < bestRingSize) {
                res.clear();
                bestRingSize = ringSize;
          }
          res.add(node);
      }
  }
  for(int i = 0; i < neighbours.size(); ++i) {
      bestRingSize =
          findSmallestTerminals(neighbours.get(i), visited, res, bestRingSize);
  }
  return bestRingSize;
}

private static boolean vectorHasSeveralValues(IntVector vector) {
    // True only if some entry differs from the first one.
    if (vector.size() <= 1)
        return false;
    int firstValue = vector.firstElement();
    for (int i = 1; i < vector.size(); ++i)
        if (vector.get(i) != firstValue)
            return true;
    return false;
}

/**
 * Calls <code>recognize(node, firstAtom, newEdgeVisit(), ...)</code>.
 * @param terminal first ring
 * @param results tail call output
 */
private void recognize(int terminal, ArrayList results) {
    IntVector descriptor = new IntVector();
    RingSystem rs = tree.ringSystems[terminal];
    // Indexed by atom; 0 means not yet numbered, and numbers start at 1.
    int[] numbering = new int[originalMolecule.getAtomCount()];
    recognize(terminal, rs.spiroAtoms.get(0),
        newEdgeVisit(), descriptor, numbering, 0, results);
}

/**
 * Finds the numbering that minimizes the numbering descriptor in a
 * specified manner.
 * @param node current ring
 * @param atom entry atom
 * @param visited visited edges
 * @param descriptor working descriptor
 * @param numbering working numbering
 * @param number last used number
 * @param results return parameter
 */
private void recognize(int node, int atom, boolean[] visited,
        IntVector descriptor, int[] numbering,  int number, ArrayList results) {

    RingSystem rs = tree.ringSystems[node];
    IntVector neighbours = rs.connections;
    int[] ring = rs.getRing();
    int len = ring.length;
    int atomIndex = Util.indexOf(atom, ring);
    // The entry atom must lie on the current ring.
    if (atomIndex == -1)
        throw new IUPACNamer.Failure("Unexpected situation");
    int direction = findDirection(ring, rs.spiroAtoms, visited, atomIndex);
    // -2 means both first bonds from the entry atom are already visited, so the walk is complete
    // and its descriptor is scored.
    if (direction == -2) {
        addResult(new int[][]{descriptor.toArray(), numbering}, results);
        return;
    }
  int min, max;
  // On a tie both directions -1 and 1 are tried; otherwise only the shorter one.
  if (direction == 0) {
        min = -1;
        max = 1;
  }
  else
        min = max = direction;
  class Backup {
        boolean[] visited;
        IntVector descriptor;
        int[] numbering;
        int number;
  }
  Backup bk = null;
  //run twice except when there is only one possibility
  for (int dir = min; dir <= max; dir += 2) {
        //Backup status
        if (min < max) {
            // State is saved before the first direction, and the second direction starts again
            // from that saved state.
            if (dir == -1) {
                bk = new Backup();
                bk.visited = visited.clone();
                bk.descriptor = descriptor.clone();
                bk.numbering = numbering.clone();
                bk.number = number;
            }
            else {
                //restore
                visited = bk.visited;
                descriptor = bk.descriptor;
                numbering = bk.numbering;
                number = bk.number;
            }
        }
    int spiro, curAtom = atom;
    for (int i = 1; ; ++i) {
        int prevAtom = curAtom;
        // Adding 2*len keeps the index non-negative for dir = -1, e.g. len 5, atomIndex 0, i 3
        // gives (10 - 3) % 5 = 2.
        curAtom = ring[(atomIndex + 2 * len + i * dir) % len];
        int curBond = Util.getBondIndex(originalMolecule, prevAtom, curAtom);
        visited[curBond] = true;
            // Atoms that already have a number keep it.
            if (numbering[curAtom] == 0)
                numbering[curAtom] = ++number;
        spiro = rs.spiroAtoms.indexOf(curAtom);
        if (spiro != -1) {
            // The count of atoms passed before the spiro atom is recorded; if that atom was
            // numbered earlier, its old locant follows as a negative value.
            descriptor.add(i - 1);
            if (numbering[curAtom] != number)
                    descriptor.add(numbering[curAtom] + Integer.MIN_VALUE);
            break;
        }
    }
        // A spiro atom shared with several rings is continued into each ring in turn, each run
        // starting from the same saved state.
        if (rs.spiroAtoms.indexOf(curAtom, spiro + 1) == -1)
            recognize(neighbours.get(spiro),
                curAtom, visited, descriptor, numbering, number, results);
        else {
            //The same spiro atom joins this ring to several other rings.
            //All orderings are checked.
            Backup bk2 = new Backup();
            bk2.visited = visited.clone();
            bk2.descriptor = descriptor.clone();
            bk2.numbering = numbering.clone();
            bk2.number = number;
            for (;;){
                recognize(neighbours.get(spiro), curAtom,
                    visited, descriptor, numbering, number, results);
                spiro =
                    rs.spiroAtoms.indexOf(curAtom, spiro + 1);
                if (spiro == -1)
                    break;
                //restore
                visited = bk2.visited;
                descriptor = bk2.descriptor;
                numbering = bk2.numbering;
                number = bk2.number;
            }
        }
    }
}

/**
 * Returns the direction in which to continue numbering.
 */
 private int findDirection(
         int[] ring, IntVector spiroAtoms, boolean[] visited, int atomIndex) {
     // Returns 1 or -1 for the shorter way to the next spiro atom, 0 on a tie, and -2 when both
     // first bonds were visited.
     final int len1 =
         distanceToNextSpiro(ring, spiroAtoms, atomIndex, visited, 1);
     final int lenm1 =
         distanceToNextSpiro(ring, spiroAtoms, atomIndex, visited, -1);
     if (len1 == lenm1) {
     if (len1 == Integer.MAX_VALUE)
             return -2;
     return 0;
     }
     return len1 < lenm1? 1 : -1;
}

 /**
  * Returns the distance to the next spiro atom in the given direction,
  * or Integer.MAX_VALUE if the first bond in that direction was visited.
  */
private int distanceToNextSpiro(int[] ring, IntVector spiroAtoms,
        int atomIndex, boolean[] visited, final int dir) {
    int atom = ring[atomIndex];
    final int len = ring.length;
    int curAtom = ring[(atomIndex + len + dir) % len];
    // The loop ends only when a spiro atom is reached; within len steps if the start atom is
    // itself listed in spiroAtoms.
    if (visited[Util.getBondIndex(originalMolecule, atom, curAtom)])
            return Integer.MAX_VALUE;
    for (int i = 1; ; ++i) {
        curAtom = ring[(atomIndex + 2 * len + i * dir) % len];
        int spiro = spiroAtoms.indexOf(curAtom);
        if (spiro != -1)
            return i;
    }
}

/**
 * Returns a <code>RingSystem</code> visit-array with right size.
 */
boolean[] newVisit() {return new boolean[tree.ringSystems.length];}

/**
 * Returns a bond visit-array with right size.
 */
boolean[] newEdgeVisit() {
    return new boolean[originalMolecule.getBondCount()];
}

/**
 * Compares two results.
 * @param r1 first numbering descriptor
 * @param r2 second numbering descriptor
 * @param numbering1 first best total numbering
 * @param numbering2 second best total numbering
 * @see #recognize(int, int, boolean[], IntVector, int[], int, ArrayList)
 */
int compareResults(int r1[], int r2[], int numbering1[], int numbering2[]) {
    // Positive means r2 is preferred. The longer descriptor wins first, then the descriptor sets,
    // then the numbering at three-ring spiro atoms, then entry by entry.
    if (r1.length != r2.length)
        return r1.length < r2.length? 1 : -1;
    int diff = Util.setComparison(r1, r2);
    if (diff != 0)
        return diff;
    diff = Util.setComparison(numbering1, numbering2, tree.threeRingSpiroAtoms);
    if (diff != 0)
        return diff;
    diff = Util.pointToPointComparison(r1, r2);
    return diff;
}

/**
 * Adds <code>newResult</code> to <code>results</code> if new result
 * <code>newResult</code> as good as found ones.
 * @param newResult last obtained result as arguments of recognize
 */
void addResult(int newResult[][], ArrayList results) {
    // Only results tied with the first stored one are kept; a better result replaces them all.
    if (results.size() == 0)
        results.add(newResult);
    else {
        int best[][] = (int[][])results.get(0);
        int diff = compareResults(
            best[0], newResult[0], best[1], newResult[1]);
        if (diff == 0)
            results.add(newResult);
        else if (diff > 0) {
            results.clear();
            results.add(newResult);
        }
    }
}

@Override
int parentSeniority() {
    // Fewer spiro atoms give higher seniority, e.g. 2 spiro atoms give 0x18000000 - 2 =
    // 0x17FFFFFE.
    return 0x10000000 +
        (0x8000000 - getSpiroCount());
}

@Override
boolean cyclic() {return true;}

/**
 * The ring tree the numbering is found on.
 */
private RingSystemRecognizer.RingTree tree;
}

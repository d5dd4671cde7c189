package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Recognizing RingSystems and RingTrees.
 */
abstract class RingSystemRecognizer {
  static final int VISIT_STARTED = 1;
  static final int VISIT_DONE = 2;


  /**
   * Returns one part for each ring tree of a molecule.
   * Ring systems are found by recursively exploring their rings and spiro atoms.
   */
  static Part[] separateRingsSystems(Molecule m) {
    int[][] sssr = m.getSSSR();
    // updateIndexes rewrites the ring arrays in place, so the molecule's own SSSR arrays must not
    // be handed out.
    sssr = clone(sssr);
    boolean[] visited = new boolean[sssr.length];
    ArrayList ringSystems = new ArrayList<>();
    for (int i = 0;  i < sssr.length;  ++i)
      findRingSystem(i, sssr, visited, ringSystems, null);
    RingSystem[] ringSystemArray = (RingSystem[])ringSystems.toArray(new RingSystem[ringSystems.size()]);
    int[] visit = new int[ringSystems.size()];
    ArrayList ringTrees = new ArrayList<>();
    for (int i = 0;  i < ringSystems.size();  ++i)
      findRingTree(i, ringSystemArray, visit, ringTrees, null);
    Part[] res = new Part[ringTrees.size()];
    int n = 0;
    for (RingTree ringTree : (ArrayList<RingTree>)ringTrees)
      res[n++] = ringTree.getPart(m);
    return res;
  }


  private static int[][] clone(int[][] array) {
    int[][] res = new int[array.length][];
    for (int i = array.length;  --i >= 0; )
      res[i] = (int[])array[i].clone();
    return res;
  }


  /**
   * Recursively constructs a single RingSystem by finding all
   * rings which share a bond with the given ring sssr[n].
   * @param ringSystems the total list of ring systems made so far
   * @param rs the current ring system, may be null on top-level calls
   */
  static void findRingSystem(int n, int[][] sssr, boolean[] visited, 
                             ArrayList ringSystems, RingSystem rs) {
    if (visited[n])
      return;
    visited[n] = true;
    if (rs == null)
      ringSystems.add(rs = new RingSystem());
    rs.add(sssr[n]);
    for (int i = 0;  i < sssr.length;  ++i) {
      if (i == n)
        continue;
      // intersection[0] is the count of shared atoms, followed by the shared atoms.
      int[] intersection = Util.intersection(sssr[n], sssr[i], 2);
      int len = intersection[0];
      if (len >= 2) {
        // The recursion runs first so that sssr[i] is already in rs when addFusion looks up its
        // index. Each shared bond ends up recorded from both rings.
        findRingSystem(i, sssr, visited, ringSystems, rs);
        if (len > 2)
          rs.notFused = true;
        else if (len == 2)
          rs.addFusion(sssr[n], sssr[i], intersection[1], intersection[2]);
      }
    }
  }


  /**
   * Recursively constructs a single RingTree by finding all
   * ring systems sharing an atom with the given ring system ringSystems[n].
   * @param ringSystems the array of ring systems
   * @param tree the current ring tree, may be null on top-level tree
   */
  static void findRingTree(int n, RingSystem[] ringSystems, int[] visited, 
                           ArrayList ringTrees, RingTree tree) {
    if (visited[n] >= VISIT_STARTED)
      return;
    visited[n] = VISIT_STARTED;
    RingSystem rs = ringSystems[n];
    if (tree == null)
      ringTrees.add(tree = new RingTree(ringSystems.length));
    tree.add(rs);
    for (int i = 0;  i < ringSystems.length;  ++i) {
      if (i == n || visited[i] == VISIT_DONE)
        continue;
      int spiroAtom;
      if ((spiroAtom = intersection(rs, ringSystems[i])) >= 0) {
        findRingTree(i, ringSystems, visited, ringTrees, tree);
        // Runs after the recursion so that both systems are already in the tree for the index
        // lookup.
        tree.addConnection(rs, ringSystems[i], spiroAtom);
      }
    }
    visited[n] = VISIT_DONE;
  }


  /**
   * A set of RingSystems interconnected through spiro atoms.
   */
  static class RingTree {
    RingSystem[] ringSystems;

    /**
     * Capacity is the total number of ring systems, so add cannot overflow.
     */
    RingTree(int capacity) {
      ringSystems = new RingSystem[capacity];
    }

    int size = 0;
    boolean purelyMonocyclic = true;
    IntVector threeRingSpiroAtoms = new IntVector(); // for SpiroNamer

    void add(RingSystem rs) {
      ringSystems[size++] = rs;
      if (rs.rings.size() > 1)
        purelyMonocyclic = false;
    }

    void addConnection(RingSystem rs1, RingSystem rs2, int spiroAtom) {
      int r1 = Util.indexOf(rs1, ringSystems);
      int r2 = Util.indexOf(rs2, ringSystems);
      if (rs1.connections.indexOf(r2) != -1)
        return;
      // An atom already used as a spiro atom of rs1 joins more than two systems.
      if (threeRingSpiroAtoms.indexOf(spiroAtom) == -1 &&
          rs1.spiroAtoms.indexOf(spiroAtom) != -1)
        threeRingSpiroAtoms.add(spiroAtom);
      rs1.connections.add(r2);
      rs1.spiroAtoms.add(spiroAtom);
      rs2.connections.add(r1);
      rs2.spiroAtoms.add(spiroAtom);
    }

    /**
     * Create the part corresponding to this tree, which
     * is either the part of a single ring system, or a spiro system.
     */
    Part getPart(Molecule m) {
      RingSystem rs;
      if (size == 1) {
        rs = ringSystems[0];
        SubmoleculeBuilder builder = rs.computeMolecule(m);
        rs.updateIndexes(builder);
        return rs.create(builder.getMolecule(), builder.atomIndexMap.toArray());
      }
      // Create spiro part from all ring systems of the tree
      SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
      for (int i = size;  --i >= 0; )
        ringSystems[i].computeMolecule(builder);
      for (int i = size;  --i >= 0; )
        ringSystems[i].updateIndexes(builder);
      // These atoms are remapped to the new indices just like the ring systems.
      for (int i = threeRingSpiroAtoms.size();  --i >= 0; )
        threeRingSpiroAtoms.set(i, builder.getNewIndex(threeRingSpiroAtoms.get(i)));
      return SpiroNamer.createPart(this, builder.getMolecule());
    }
  }


  /**
   * @return the index of a spiro atom common to r1 and r2, -1 otherwise
   */
  private static int intersection(RingSystem r1, RingSystem r2) {
    for (int i = 0;  i < r1.rings.size();  ++i)
      for (int j = 0;  j < r2.rings.size();  ++j) {
        int[] intersection = Util.intersection((int[])r1.rings.get(i), (int[])r2.rings.get(j), 1);
        int len = intersection[0];
        if (len != 0)
          return intersection[1];
      }
      return -1;
  }
}

package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A set of interconnected rings.
 */
public class RingSystem implements Cloneable {

  /**
   * Shared across all instances and counted in create only when the call is not a foreign call;
   * fusedNamedAsBridged counts fused systems that no fused namer could handle.
   */
  public static int fusedRingSystems;
  public static int fusedNamedAsBridged;

  Molecule molecule;
  ArrayList<int[]> rings = new ArrayList<int[]>();
  IntVector connections = new IntVector();
  IntVector spiroAtoms = new IntVector();
  private ArrayList<ArrayList<int[]>> fusions = new ArrayList<ArrayList<int[]>>(); // for each ring, a set of other rings connected sharing two atoms
  boolean notFused = false;
  RingSystem localRS;


  /**
   * Deep copy of the ring arrays and fusion triples, so that updateIndexes on the copy does not
   * rewrite this object's arrays. molecule and localRS stay shared with the copy.
   */
  @Override
  public Object clone() {
    RingSystem res;
    try {
      res = (RingSystem)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e); // cannot happen
    }
    res.rings = (ArrayList<int[]>)rings.clone();
    for (int i = rings.size();  --i >= 0; ) {
      res.rings.set(i,  rings.get(i).clone());
    }
    res.connections = connections.clone();
    res.spiroAtoms = spiroAtoms.clone();
    res.fusions = (ArrayList<ArrayList<int[]>>)fusions.clone();
    for (int f = fusions.size();  --f >= 0; ) {
      ArrayList<int[]> orig = fusions.get(f);
      if (orig != null) {
        ArrayList<int[]> cloned = (ArrayList<int[]>)orig.clone();
        res.fusions.set(f,  cloned);
        for (int j = cloned.size();  --j >= 0; ) {
          cloned.set(j,  cloned.get(j).clone());
        }
      }
    }
    return res;
  }


  /**
   * notFused is set when two rings share more than two atoms or when the same fusion bond is
   * recorded twice for one ring. Rings of sizes 3, 4 and 6 give false: only one ring has five or
   * more members.
   */
  private boolean isFused() {
    if (notFused)
      return false;
    // check if at least two of the rings have at least 5 members
    int fiveOrMoreMembersRings = 0;
    for (int[] ring : rings) {
      if (ring.length >= 5) {
        ++fiveOrMoreMembersRings;
        if (fiveOrMoreMembersRings >= 2)
          return true;
      }
    }
    return false;
  }


  /**
   * Keeps fusions index-aligned with rings. The entry stays null until addFusion records a
   * neighbour.
   */
  void add(int[] ring) {
    rings.add(ring);
    fusions.add(null);
  }


  int[] getRing(int r) {
    return rings.get(r);
  }


  int[][] getRings() {
    return Util.intArrayArray(rings);
  }


  /**
   * Rings are looked up by array identity, so ring1 and ring2 must be the very arrays passed to
   * add. Each entry is {other ring index, shared atom, shared atom}. A repeated atom pair in
   * either order marks the system as not fused.
   */
  void addFusion(int[] ring1, int[] ring2, int fusion1, int fusion2) {
    int r1 = rings.indexOf(ring1);
    int r2 = rings.indexOf(ring2);
    // ring1 is the 'inner' ring
    ArrayList<int[]> l = fusions.get(r1);
    if (l == null)
      fusions.set(r1, l = new ArrayList<int[]>());
    else {
      for (int[] fusion : l) {
        if (fusion[1] == fusion1 && fusion[2] == fusion2 ||
            fusion[1] == fusion2 && fusion[2] == fusion1)
          notFused = true;
      }
    }
    l.add(new int[] { r2, fusion1, fusion2 });
  }


  int[][] getFusions(int r) {
    return Util.intArrayArray(fusions.get(r));
  }


  /**
   * Return the fusion atoms between two rings.
   */
  int[] getFusion(int r1, int r2) {
    int[][] fusions = getFusions(r1);
    for (int i = fusions.length;  --i >= 0; ) {
      int[] fusion = fusions[i];
      if (fusion[0] == r2)
        return new int[] { fusion[1], fusion[2] };
    }
    return null;
  }


  /**
   * Returns {other ring index, the other shared atom} for a fusion that contains atom, or null if
   * atom is not shared.
   */
  private int[] fusionByAtom(int r, int atom) {
    int[][] fusions = getFusions(r);
    for (int i = fusions.length;  --i >= 0; ) {
      int[] fusion = fusions[i];
      if (fusion[1] == atom)
        return new int[] { fusion[0], fusion[2] };
      else if (fusion[2] == atom)
        return new int[] { fusion[0], fusion[1] };
    }
    return null;
  }


  /**
   * Returns null if it is not a linear ring system.
   */
  int[] getLinearFusedRings() {
    boolean[] visited = new boolean[rings.size()];
    IntVector res = new IntVector();
    res = addLinear(visited, 0, -1, res, true, false);
    if (res == null)
      return null;
    return res.toArray();
  }


  /**
   * res is actually used and passed back and forth
   * @param first true if no ring was added yet, addLinear(.) is just called, there is no recursion yet
   * @param inFront whether the rings found so far are inserted to the front or added to the back of the list
   *                (depending on direction)
   */
  private IntVector addLinear(boolean[] visited, int r, int from, IntVector res,
                              boolean first, boolean inFront) {
    if (visited[r])
      return null;
    visited[r] = true;
    if (!first) {
    if (inFront)
      res.add(0, r);
    else
      res.add(r);
    }

    int[][] fusions = getFusions(r);
    if (fusions == null || fusions.length == 0 || fusions.length > 2) // no second branch in a straight chain of rings!
      return null;
    for (int i = fusions.length;  --i >= 0; ) {
      int r2 = fusions[i][0];
      if (r2 == from)
        continue;
      res = addLinear(visited, r2, r, res, false, inFront);
      if (res == null)
        return null;
      // Ring 0 goes in front of the first branch, and the second branch is then prepended. With
      // ring 0 in the middle this gives [B2, B1, 0, A1, A2].
      if (first && res.size() > 0) {
        // cannot decide direction earlier
        res.add(0, r);
        inFront = true;
        first = false;
      }
    }
    return res;
  }


  /**
   * @return true if ring r2 is straight between the other two rings.
   */
  boolean straight(int r1, int r2, int r3) {
    int[] ring2 = getRing(r2);
    int len2 = ring2.length;
    int[] fusion1 = getFusion(r1, r2);
    int[] fusion3 = getFusion(r2, r3);
    int start = Util.indexOf(fusion1[0], ring2);
    int dir = ring2[(start+1) % len2] == fusion1[1]  ?  len2 - 1  :  1;
    int distance = 0, next;
    do
      next = ring2[(start + (++distance)*dir) % len2];
    while (next != fusion3[0] && next != fusion3[1]);
    if (len2 % 2 == 0)
      return distance+1 == len2 / 2;
    else
      return distance == len2 / 2  ||  distance+1 == len2 / 2;
  }


  /**
   * @return four candidate numberings, starting from either end ring of the chain in both directions.
   */
  int[][] linearFusedNumberings(int[] ringOrder, int N) {
    if (localRS != null)
      return localRS.linearFusedNumberings(ringOrder, N);

    int[][] res = new int[4][N];
    int lastRing = ringOrder.length - 1;
    fusedNumberingFromNextFusionNeighbourAtom(ringOrder[0], 0, 1, res[0]);
    fusedNumberingFromNextFusionNeighbourAtom(ringOrder[0], -1, -1, res[1]);
    fusedNumberingFromNextFusionNeighbourAtom(ringOrder[lastRing], 0, 1, res[2]);
    fusedNumberingFromNextFusionNeighbourAtom(ringOrder[lastRing], 1, -1, res[3]);
    return res;
  }


  /**
   * An atom value of -1 means the last position of the ring. The ring needs at least one atom not
   * shared with another ring for the first loop to stop.
   */
  void fusedNumberingFromNextFusionNeighbourAtom(int r, int atom, int atomDir, int[] numbering) {
    int[] ring = getRing(r);
    int len = ring.length;
    atom = (atom + len) % len;
    // find first atom in a chain of non-fusion atoms
    while (fusionByAtom(r, ring[atom]) != null)
      atom = (atom + len + atomDir) % len;
    // walk back to the atom next to the preceding fusion atom
    while (fusionByAtom(r, ring[(atom+len - atomDir) % len]) == null)
      atom = (atom+len - atomDir) % len;
    // now numbering from the first fusion neighbour atom:
    fusedNumbering(r, atom, atomDir, numbering);
  }


  void fusedNumbering(int r, int atom, int atomDir, int[] numbering) {
    int[] ring = getRing(r);
    int len = ring.length;
    // fromAtom is the predecessor in the walk, so linearFusedNumbering derives the same step (1 or
    // len-1) from it.
    int fromAtom = (atom+len - atomDir) % len;
    linearFusedNumbering(r, atom, fromAtom, numbering, 0, 0);
  }


  /**
   * @param numbering locants stored here at the index of the ring atom 
   */
  private void linearFusedNumbering(int r, int atom, int from, int[] numbering,
                                    int loc, int letter) {
    int[] ring = getRing(r);
    int len = ring.length;
    int dir = (atom-from + len) % len;
    int[] fusion;
    while ((fusion = fusionByAtom(r, ring[atom])) == null) {
      if (numbering[ring[atom]] != 0)
        return; // this way we produce every numbering twice, which could
                // be avoided, but it doesn't hurt to recalculate numberings...
      letter = 0;
      numbering[ring[atom]] = ++loc;
      atom = (atom+dir) % len;
    }

    // here the atom is shared with another ring: fusion atoms get a letter unless they are heteroatoms
    if (molecule.getAtom(ring[atom]).getAtno() == 6)
      ++letter;
    else
      ++loc;
    numbering[ring[atom]] = Util.locant(loc, 0, letter, 0);

    // continue in next rings:
    // find index of fusion bond atoms in the other ring (in the right orientation)
    int otherRingIndex = fusion[0];
    int[] otherRing = getRing(otherRingIndex);
    int otherAtom = Util.indexOf(ring[atom], otherRing);
    int otherFrom = Util.indexOf(fusion[1], otherRing);
    // dir points from the partner fusion atom to the current one in the other ring. Stepping once
    // more continues in the same rotational sense.
    dir = (otherAtom-otherFrom + otherRing.length) % otherRing.length;
    otherFrom = otherAtom;
    otherAtom = (otherAtom+dir) % otherRing.length;
    linearFusedNumbering(otherRingIndex, otherAtom, otherFrom, numbering, loc, letter);
  }


  /**
   * @return the ring if there is only 1 of rings in this ring system
   */
  int[] getRing() {
    // Callers must only use this for single-ring systems.
    if (rings.size() != 1)
      throw new IUPACNamer.Failure("Unexpected case");
    return rings.get(0);
  }


  int getRingSize() {
    return getRing().length;
  }


  SubmoleculeBuilder computeMolecule(Molecule originalMolecule) {
    SubmoleculeBuilder builder = new SubmoleculeBuilder(originalMolecule);
    for (int[] ring : rings)
      builder.addRing(ring);
    // Only the clone is renumbered to submolecule indices; linearFusedNumberings then delegates to
    // it.
    localRS = (RingSystem)clone();
    localRS.updateIndexes(builder);
    return builder;
  }


  void computeMolecule(SubmoleculeBuilder builder) {
    for (int[] ring : rings) {
      for (int i = 1; i < ring.length; ++i)
        builder.addBond(ring[i-1], ring[i]);
      // Closing bond from the last atom back to the first.
      builder.addBond(ring[ring.length - 1], ring[0]);
    }
  }


  /**
   * fusion[0] is a ring index and connections are ring-system indices, so neither is remapped.
   */
  void updateIndexes(SubmoleculeBuilder builder) {
    molecule = builder.getMolecule();
    for (int[] ring : rings)
      for (int i = ring.length;  --i >= 0; )
        ring[i] = builder.getNewIndex(ring[i]);
    for (int i = spiroAtoms.size();  --i >= 0; )
      spiroAtoms.set(i, builder.getNewIndex(spiroAtoms.get(i)));
    for (ArrayList<int[]> f : fusions) {
      if (f == null)
        continue;
      for (int[] fusion : f) {
        fusion[1] = builder.getNewIndex(fusion[1]);
        fusion[2] = builder.getNewIndex(fusion[2]);
      }
    }
  }


  @Override
  public String toString() {
    StringBuffer res = new StringBuffer();
    res.append("Rings: " + rings.size() + "\n");
    for (int[] ring : rings)
      res.append(Util.print(ring) + "\n");
    res.append(Util.print(connections.toArray())).append("\n");
    res.append(Util.print(spiroAtoms.toArray())).append("\n");
    return res.toString();
  }


  private int printAtom(int atom) {
    return SubmoleculeBuilder.indexOf(molecule.getAtom(atom));
  }


/*
  -----------------------------------------------------------------------------
                          R I N G   S Y S T E M   N A M I N G
  -----------------------------------------------------------------------------
*/
  /**
   * Creates an appropriate PartName based on the ring system:
   * Monocycles, carbocycles, heterocycles, fused & bridged systems
   */
  SimplePart create(Molecule molecule, int[] atomIndexMap) {
    SimplePart res;
    if ((res = Search.cyclic(molecule, atomIndexMap)) != null)
      return res;
    if (molecule.getSSSR().length == 1)
      return new Monocycle(molecule, atomIndexMap);
    if (isFused()) {
      boolean foreignCall = State.getState().foreignCall;
      if (!foreignCall)
        ++fusedRingSystems;
      if (!State.getState().fusedNumberingOnly) {
        res = BenzoHeterocycle.create(molecule, atomIndexMap);
        if (res != null)
          return res;
        res = SpecialFusedRingSystem.create(molecule, atomIndexMap, this);
        if (res != null)
          return res;
      }
      res = GeneralFusedRingSystem.create(molecule, atomIndexMap, this);
      if (res != null)
        return res;
      if (!foreignCall)
        ++fusedNamedAsBridged;
    }
    return new CarbonBridgedRingSystem(molecule, atomIndexMap);
  }
  

  static private final boolean dbg = false;
}

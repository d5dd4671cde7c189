package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Computes the possible numberings of an ortho- or ortho- and peri-fused
 * ring system by the orientation rules of fusion nomenclature (FR-5,
 * P-25.3.3).
 * <p>
 * Every ring is drawn as a hexagon of a hexagonal lattice (rings of other
 * sizes as distorted hexagons, FR-5.1), fused rings in neighbouring cells.
 * The drawing is oriented so that (a) a maximum number of rings lie in a
 * horizontal row, and (b) a maximum number of rings lie in the upper right
 * quadrant. For each such orientation the atoms are numbered clockwise
 * around the periphery, starting from the most counterclockwise non-fusion
 * atom of the upper right ring; fusion carbon atoms get the locant of the
 * preceding atom with a letter, interior atoms a superscript.
 * <p>
 * The choice among the returned numberings (low locants to heteroatoms, to
 * fusion carbon atoms, to indicated hydrogen) is left to the caller.
 * Ring systems that cannot be drawn this way are refused with a
 * RuntimeException.
 */
class FusedNumberingGenerator {

    /** Axial coordinate steps of the six lattice directions (0, 60, ... 300 degrees). */
    private static final int[][] DELTA = {{1, 0}, {0, 1}, {-1, 1}, {-1, 0}, {0, -1}, {1, -1}};

    /** Maximum number of drawings examined. */
    private static final int MAX_DRAWINGS = 4096;

    private static final double SQRT3 = Math.sqrt(3.0);

    private final Molecule m;
    private final int[][] rings;
    private final int atomCount;
    /** For each ring and ring bond, the ring fused through that bond, or -1. */
    private int[][] partnerRing;
    /** For each ring and ring bond, the index of the same bond in the partner ring. */
    private int[][] partnerBond;
    /** The number of rings each atom belongs to. */
    private int[] ringCount;
    /** The neighbours of each atom along the periphery. */
    private int[][] peripheral;
    /** The side positions of the bonds of each ring, for each allowed drawing of the ring. */
    private double[][][] sideOptions;

    /**
     * @param localRS the ring system, with atom indexes of its own molecule
     * @return the candidate numberings, indexed by the atoms of the molecule
     *         of the ring system
     */
    static int[][] computePossibleNumberings(RingSystem localRS) {
        return new FusedNumberingGenerator(localRS).compute();
    }

    private FusedNumberingGenerator(RingSystem rs) {
        m = rs.molecule;
        atomCount = m.getAtomCount();
        rings = new int[rs.rings.size()][];
        for (int r = 0; r < rings.length; r++)
            rings[r] = rs.rings.get(r).clone();
    }

    private int[][] compute() {
        if (rings.length < 2)
            throw new IUPACNamer.Failure("Not a fused ring system");
        findFusions();
        computeSideOptions();

        ArrayList<Orientation> candidates = new ArrayList<Orientation>();
        int[] choice = new int[rings.length];
        int drawings = 0;
        // Odometer over the side options of every ring, stopped after MAX_DRAWINGS drawings
        // whatever the product of option counts.
        do {
            Drawing d = draw(choice);
            if (d != null)
                addOrientations(d, candidates);
        } while (++drawings < MAX_DRAWINGS && next(choice));
        if (candidates.isEmpty())
            throw new IUPACNamer.Failure("The fused ring system cannot be oriented");

        // (a) maximum number of rings in a horizontal row
        int maxRow = 0;
        for (Orientation o : candidates)
            maxRow = Math.max(maxRow, o.rowLength);
        // (b) maximum number of rings in the upper right quadrant
        int maxQuadrant = Integer.MIN_VALUE;
        // Starts below any count so that the first maximal-row orientation always sets it.
        for (Orientation o : candidates)
            if (o.rowLength == maxRow)
                maxQuadrant = Math.max(maxQuadrant, o.upperRight);

        ArrayList<int[]> res = new ArrayList<int[]>();
        for (Orientation o : candidates) {
            // Only orientations maximal by rule (a), then by rule (b) among those, are numbered.
            if (o.rowLength != maxRow || o.upperRight != maxQuadrant)
                continue;
            int[] numbering = number(o);
            boolean found = false;
            // Distinct orientations can give the same numbering; duplicates are dropped by
            // content.
            for (int[] other : res)
                if (Arrays.equals(other, numbering))
                    found = true;
            if (!found)
                res.add(numbering);
        }
        return res.toArray(new int[res.size()][]);
    }

    // -------------------------------------------------------------------------
    // topology

    private void findFusions() {
        partnerRing = new int[rings.length][];
        partnerBond = new int[rings.length][];
        ringCount = new int[atomCount];
        HashMap<Long, int[]> bonds = new HashMap<Long, int[]>();
        HashMap<Long, Integer> bondRings = new HashMap<Long, Integer>();
        for (int r = 0; r < rings.length; r++) {
            int[] ring = rings[r];
            int k = ring.length;
            partnerRing[r] = new int[k];
            partnerBond[r] = new int[k];
            Arrays.fill(partnerRing[r], -1);
            for (int j = 0; j < k; j++) {
                ringCount[ring[j]]++;
                int a = ring[j];
                int b = ring[(j + 1) % k];
                // Consecutive ring members, last and first included, must be bonded.
                if (m.getAtom(a).getBondTo(m.getAtom(b)) == null)
                    throw new IUPACNamer.Failure("Ring atoms are not in ring order");
                Long key = key(a, b);
                int[] other = bonds.get(key);
                if (other == null) {
                    bonds.put(key, new int[] {r, j});
                    bondRings.put(key, 1);
                } else {
                    // A third ring on the same bond is refused.
                    if (bondRings.get(key) != 1)
                        throw new IUPACNamer.Failure("A bond is shared by more than two rings");
                    bondRings.put(key, 2);
                    if (partnerRing[other[0]][other[1]] != -1)
                        throw new IUPACNamer.Failure("A bond is shared by more than two rings");
                    partnerRing[r][j] = other[0];
                    partnerBond[r][j] = other[1];
                    partnerRing[other[0]][other[1]] = r;
                    partnerBond[other[0]][other[1]] = j;
                }
            }
        }
        // ortho-fusion: two rings share one bond or nothing more than one atom
        for (int r1 = 0; r1 < rings.length; r1++) {
            for (int r2 = r1 + 1; r2 < rings.length; r2++) {
                int common = 0;
                for (int a : rings[r1])
                    for (int b : rings[r2])
                        if (a == b)
                            ++common;
                int fusions = 0;
                for (int j = 0; j < rings[r1].length; j++)
                    if (partnerRing[r1][j] == r2)
                        ++fusions;
                // A pair of rings may share at most one bond. Sharing more than one atom without a
                // shared bond, or more than two atoms, is refused.
                if (fusions > 1 || common > 1 && fusions == 0 || common > 2)
                    throw new IUPACNamer.Failure("Not an ortho-fused ring system");
            }
        }
        // the periphery: bonds of a single ring
        peripheral = new int[atomCount][];
        int[] degree = new int[atomCount];
        int[][] neighbours = new int[atomCount][4];
        for (int r = 0; r < rings.length; r++) {
            int k = rings[r].length;
            for (int j = 0; j < k; j++) {
                if (partnerRing[r][j] != -1)
                    continue;
                int a = rings[r][j];
                int b = rings[r][(j + 1) % k];
                // At most four periphery bonds per atom fit the neighbour table.
                if (degree[a] >= 4 || degree[b] >= 4)
                    throw new IUPACNamer.Failure("Unexpected periphery");
                neighbours[a][degree[a]++] = b;
                neighbours[b][degree[b]++] = a;
            }
        }
        for (int a = 0; a < atomCount; a++)
            peripheral[a] = Arrays.copyOf(neighbours[a], degree[a]);
    }

    private Long key(int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        // Unique per unordered atom pair because hi < atomCount. With 10 atoms, atoms 7 and 3 give
        // 37.
        return Long.valueOf((long)lo * atomCount + hi);
    }

    /**
     * For each ring, the drawings as a hexagon that distort it the least:
     * its fusion bonds are on distinct sides, in their order, and its other
     * bonds are spread over the sides between them.
     */
    private void computeSideOptions() {
        sideOptions = new double[rings.length][][];
        for (int r = 0; r < rings.length; r++) {
            int k = rings[r].length;
            int[] fusions = fusionBonds(r);
            int t = fusions.length;
            // Every ring needs at least one fusion bond and at most six, one per hexagon side.
            if (t == 0 || t > 6)
                throw new IUPACNamer.Failure("Ring cannot be drawn as a hexagon");
            int[] gaps = new int[t];
            for (int i = 0; i < t; i++)
                gaps[i] = ((fusions[(i + 1) % t] - fusions[i] - 1) % k + k) % k;
            ArrayList<int[]> best = new ArrayList<int[]>();
            int[] bestCost = {Integer.MAX_VALUE};
            compositions(new int[t], 0, 6, gaps, best, bestCost);
            double[][] options = new double[best.size()][];
            for (int o = 0; o < options.length; o++) {
                int[] d = best.get(o);
                double[] sigma = new double[k];
                int side = 0;
                for (int i = 0; i < t; i++) {
                    sigma[fusions[i]] = side;
                    for (int l = 0; l < gaps[i]; l++)
                        sigma[(fusions[i] + 1 + l) % k] = side + (l + 1) * d[i] / (gaps[i] + 1.0);
                    side += d[i];
                }
                options[o] = sigma;
            }
            sideOptions[r] = options;
        }
    }

    private int[] fusionBonds(int r) {
        int count = 0;
        for (int j = 0; j < rings[r].length; j++)
            if (partnerRing[r][j] != -1)
                ++count;
        int[] res = new int[count];
        count = 0;
        for (int j = 0; j < rings[r].length; j++)
            if (partnerRing[r][j] != -1)
                res[count++] = j;
        return res;
    }

    /**
     * Enumerates the ways of giving d[i] &gt;= 1 sides to the gaps after the
     * fusion bonds, d summing to 6, and keeps the least distorted ones.
     */
    private static void compositions(int[] d, int i, int left, int[] gaps,
            ArrayList<int[]> best, int[] bestCost) {
        int t = d.length;
        if (i == t - 1) {
            if (left < 1)
                return;
            d[i] = left;
            int cost = 0;
            for (int l = 0; l < t; l++)
                cost += Math.abs(d[l] - 1 - gaps[l]);
            if (cost < bestCost[0]) {
                bestCost[0] = cost;
                best.clear();
            }
            if (cost == bestCost[0])
                best.add(d.clone());
            return;
        }
        // Each remaining slot must still get at least one side, so v leaves t - 1 - i sides for
        // them.
        for (int v = 1; v <= left - (t - 1 - i); v++) {
            d[i] = v;
            compositions(d, i + 1, left - v, gaps, best, bestCost);
        }
    }

    /**
     * Advances the choice of drawing of each ring; false after the last one.
     */
    private boolean next(int[] choice) {
        for (int r = 0; r < choice.length; r++) {
            if (++choice[r] < sideOptions[r].length)
                return true;
            choice[r] = 0;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // drawing on the hexagonal lattice

    /**
     * The rings placed on the lattice: cell (axial coordinates), rotation
     * of the hexagon, and direction of the ring order (+1 counterclockwise).
     */
    private static class Drawing {
        int[] q, r, rot, dir;
        double[][] sigma;
    }

    private Drawing draw(int[] choice) {
        int n = rings.length;
        Drawing d = new Drawing();
        d.q = new int[n];
        d.r = new int[n];
        d.rot = new int[n];
        d.dir = new int[n];
        d.sigma = new double[n][];
        for (int i = 0; i < n; i++)
            d.sigma[i] = sideOptions[i][choice[i]];
        boolean[] placed = new boolean[n];
        int[] queue = new int[n];
        int head = 0, tail = 0;
        // Ring 0 anchors the drawing at cell (0, 0) with rotation 0 and counterclockwise order;
        // the other rings follow by breadth-first search.
        placed[0] = true;
        d.dir[0] = 1;
        queue[tail++] = 0;
        while (head < tail) {
            int ring = queue[head++];
            for (int j = 0; j < rings[ring].length; j++) {
                int other = partnerRing[ring][j];
                if (other == -1)
                    continue;
                int side = (int)Math.round(d.sigma[ring][j]);
                // The side index of the bond, turned by the ring's rotation and sense, gives the
                // lattice direction of the neighbouring cell. Fusion bonds always have integer
                // sides, so the rounding loses nothing for them.
                int direction = mod6(d.rot[ring] + d.dir[ring] * side);
                int q2 = d.q[ring] + DELTA[direction][0];
                int r2 = d.r[ring] + DELTA[direction][1];
                int j2 = partnerBond[ring][j];
                // Adjacent hexagons run around their shared bond in opposite senses. So if the
                // partner ring lists the shared bond starting from the same atom, it runs the
                // other way round, and its direction is the opposite of this ring's.
                int dir2 = rings[other][j2] == rings[ring][j] ? -d.dir[ring] : d.dir[ring];
                int side2 = (int)Math.round(d.sigma[other][j2]);
                // The partner's side for this bond must point back at this cell (direction + 3),
                // which fixes its rotation: rot2 + dir2 * side2 = direction + 3 (mod 6).
                int rot2 = mod6(direction + 3 - dir2 * side2);
                if (placed[other]) {
                    // A ring reached again through another fusion must land in the same place and
                    // pose, otherwise this choice of side options cannot be drawn.
                    if (d.q[other] != q2 || d.r[other] != r2 || d.dir[other] != dir2 || d.rot[other] != rot2)
                        return null;
                } else {
                    placed[other] = true;
                    d.q[other] = q2;
                    d.r[other] = r2;
                    d.dir[other] = dir2;
                    d.rot[other] = rot2;
                    queue[tail++] = other;
                }
            }
        }
        // Thrown on the first drawing, since connectivity does not depend on the choice.
        if (tail != n)
            throw new IUPACNamer.Failure("The ring system is not connected");
        // no overlap, and neighbouring cells must be fused rings
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                int dq = d.q[j] - d.q[i];
                int dr = d.r[j] - d.r[i];
                // Two rings in one cell overlap.
                if (dq == 0 && dr == 0)
                    return null;
                // Rings in neighbouring cells would share a side, which is only allowed for fused
                // rings.
                if (adjacent(dq, dr) && !fused(i, j))
                    return null;
            }
        }
        return d;
    }

    private static boolean adjacent(int dq, int dr) {
        for (int[] delta : DELTA)
            if (delta[0] == dq && delta[1] == dr)
                return true;
        return false;
    }

    private boolean fused(int r1, int r2) {
        for (int j = 0; j < rings[r1].length; j++)
            if (partnerRing[r1][j] == r2)
                return true;
        return false;
    }

    private static int mod6(int x) {
        return ((x % 6) + 6) % 6;
    }

    // -------------------------------------------------------------------------
    // orientation

    /**
     * A drawing turned by a rotation and reflection, with the horizontal
     * row chosen as axis.
     */
    private static class Orientation {
        Drawing drawing;
        int[] q, r, rot, dir;
        int rowLength;
        /** Rings in the upper right quadrant, counted twice (rings on an axis count once). */
        int upperRight;
    }

    private void addOrientations(Drawing d, ArrayList<Orientation> candidates) {
        int n = rings.length;
        for (int reflect = 0; reflect < 2; reflect++) {
            for (int turn = 0; turn < 6; turn++) {
                int[] q = new int[n], r = new int[n], rot = new int[n], dir = new int[n];
                for (int i = 0; i < n; i++) {
                    int qi = d.q[i], ri = d.r[i];
                    int roti = d.rot[i], diri = d.dir[i];
                    if (reflect == 1) {
                        // Mirror about the horizontal axis: x = 2q + r is unchanged and r is
                        // negated, so the rotation and the sense of the ring order are negated
                        // too.
                        qi = qi + ri;
                        ri = -ri;
                        roti = mod6(-roti);
                        diri = -diri;
                    }
                    for (int t = 0; t < turn; t++) {
                        // One turn of 60 degrees counterclockwise: direction 0 (1, 0) becomes
                        // direction 1 (0, 1).
                        int tmp = qi;
                        qi = -ri;
                        ri = tmp + ri;
                    }
                    q[i] = qi;
                    r[i] = ri;
                    rot[i] = mod6(roti + turn);
                    dir[i] = diri;
                }
                // horizontal rows: runs of cells with consecutive q in the same r
                for (int i = 0; i < n; i++) {
                    // One orientation is built per horizontal run, so one image gives as many
                    // candidates as it has runs.
                    if (contains(q, r, q[i] - 1, r[i]))
                        continue; // not the left end of a run
                    int length = 1;
                    while (contains(q, r, q[i] + length, r[i]))
                        ++length;
                    Orientation o = new Orientation();
                    o.drawing = d;
                    o.q = q;
                    o.r = r;
                    o.rot = rot;
                    o.dir = dir;
                    o.rowLength = length;
                    // Twice the x of the row's midpoint, with x = 2q + r doubled again so that the
                    // midpoint of an even row stays integral.
                    int originX = (2 * q[i] + r[i]) + (2 * (q[i] + length - 1) + r[i]);
                    int count = 0;
                    for (int k = 0; k < n; k++) {
                        int sx = 2 * (2 * q[k] + r[k]) - originX;
                        int sy = r[k] - r[i];
                        // Cells strictly inside the quadrant count 2 and cells on an axis count 1,
                        // so half counts stay integers. For a row at q = 0..2, r = 0: the ring at
                        // q = 2 counts 1, the ring at (1, 1) counts 2, and the middle ring counts
                        // 0.
                        if (sx > 0 && sy > 0)
                            count += 2;
                        else if (sx == 0 && sy > 0 || sy == 0 && sx > 0)
                            count += 1;
                    }
                    o.upperRight = count;
                    candidates.add(o);
                }
            }
        }
    }

    private static boolean contains(int[] q, int[] r, int qq, int rr) {
        for (int i = 0; i < q.length; i++)
            if (q[i] == qq && r[i] == rr)
                return true;
        return false;
    }

    // -------------------------------------------------------------------------
    // numbering

    private int[] number(Orientation o) {
        int n = rings.length;
        // the upper right ring: in the top row, the one farthest to the right
        int start = 0;
        for (int i = 1; i < n; i++) {
            // Highest row first, then the largest x = 2q + r within it.
            int xi = 2 * o.q[i] + o.r[i], xs = 2 * o.q[start] + o.r[start];
            if (o.r[i] > o.r[start] || o.r[i] == o.r[start] && xi > xs)
                start = i;
        }
        int[] ring = rings[start];
        int k = ring.length;
        double[] sigma = o.drawing.sigma[start];
        int step = o.dir[start] == 1 ? -1 : 1; // clockwise along the ring order
        double cx = (2 * o.q[start] + o.r[start]) / 2.0;
        double cy = o.r[start] * SQRT3 / 2.0;
        int first = -1;
        double bestX = 0, bestY = 0;
        for (int j = 0; j < k; j++) {
            int a = ring[j];
            int before = ring[((j - step) % k + k) % k];
            // Only non-fusion atoms whose predecessor in the clockwise walk is a fusion atom can
            // start the numbering: the first free atom after a fusion going clockwise.
            if (ringCount[a] != 1 || ringCount[before] == 1)
                continue;
            double previous = sigma[(j - 1 + k) % k];
            double current = sigma[j];
            // The atom lies between bond j-1 and bond j. When the sides wrap past 6 (previous 5,
            // current 0), shifting to -1 puts the average at -0.5, between sides 5 and 0, instead
            // of at 2.5 on the far side of the ring.
            if (previous > current)
                previous -= 6;
            // Each side is 60 degrees apart, and the vertex direction is the average of its two
            // sides, turned and mirrored like the ring. Radius 0.5 is only used to compare
            // positions.
            double angle = Math.PI / 3 * (o.rot[start] + o.dir[start] * (previous + current) / 2);
            double x = cx + 0.5 * Math.cos(angle);
            double y = cy + 0.5 * Math.sin(angle);
            // Highest start atom wins, then the leftmost; 1e-6 absorbs rounding in the
            // trigonometry.
            if (first == -1 || y > bestY + 1e-6 || Math.abs(y - bestY) <= 1e-6 && x < bestX - 1e-6) {
                first = j;
                bestX = x;
                bestY = y;
            }
        }
        if (first == -1)
            throw new IUPACNamer.Failure("No non-fusion atom to start the numbering");

        // clockwise around the periphery
        int[] order = new int[atomCount];
        int length = 0;
        int origin = ring[first];
        int previous = origin;
        int current = ring[((first + step) % k + k) % k];
        order[length++] = origin;
        while (current != origin) {
            // Guards against a walk that never returns to the origin.
            if (length >= atomCount)
                throw new IUPACNamer.Failure("Unexpected periphery");
            order[length++] = current;
            int[] neighbours = peripheral[current];
            // Every periphery atom must have exactly two periphery neighbours to continue the
            // walk.
            if (neighbours.length != 2)
                throw new IUPACNamer.Failure("Unexpected periphery");
            int next = neighbours[0] == previous ? neighbours[1] : neighbours[0];
            previous = current;
            current = next;
        }

        int[] numbering = new int[atomCount];
        int number = 0, letter = 0;
        for (int i = 0; i < length; i++) {
            int a = order[i];
            // Fusion carbon atoms take the last number with the next letter; every other atom,
            // fusion heteroatoms included, takes the next number. Naphthalene gives 1, 2, 3, 4,
            // 4a, 5, 6, 7, 8, 8a. The origin is never a fusion atom, so no letter follows number
            // 0.
            if (ringCount[a] > 1 && m.getAtom(a).getAtno() == 6) {
                numbering[a] = Util.locant(number, 0, ++letter, 0);
            } else {
                numbering[a] = ++number;
                letter = 0;
            }
        }
        numberInteriorAtoms(numbering);
        return numbering;
    }

    /**
     * Interior atoms get the locant of the peripheral neighbour with the
     * lowest locant, with the superscript 1 (3a^1 in pyrene); an interior
     * atom bonded only to interior atoms gets the locant of such a
     * neighbour with the next superscript (6a^2 in ovalene).
     */
    private void numberInteriorAtoms(int[] numbering) {
        boolean progress = true;
        while (progress) {
            progress = false;
            boolean missing = false;
            // Only locants known at the start of the round are used, so a superscript grows by one
            // per step away from the periphery and never chains within a round.
            int[] known = numbering.clone();
            for (int a = 0; a < atomCount; a++) {
                if (numbering[a] != 0)
                    continue;
                missing = true;
                int peripheralBest = 0;
                int interiorBest = 0;
                for (int b = m.getAtom(a).getBondCount(); --b >= 0; ) {
                    int neighbour = m.indexOf(m.getAtom(a).getLigand(b));
                    if (neighbour < 0 || known[neighbour] == 0)
                        continue;
                    int locant = known[neighbour];
                    if (Util.getSuperscript(locant) == 0) {
                        if (peripheralBest == 0 || compareLocants(locant, peripheralBest) < 0)
                            peripheralBest = locant;
                    } else if (interiorBest == 0 || compareLocants(locant, interiorBest) < 0) {
                        interiorBest = locant;
                    }
                }
                // A peripheral neighbour always wins over an interior one, even one with a lower
                // number.
                int best = peripheralBest != 0 ? peripheralBest : interiorBest;
                if (best == 0)
                    continue;
                numbering[a] = Util.locant(Util.getNumber(best), 0, Util.getLetter(best),
                                           Util.getSuperscript(best) + 1);
                progress = true;
            }
            // Returns once every atom has a locant. A round without progress while atoms are still
            // missing ends in the failure below.
            if (!missing)
                return;
        }
        throw new IUPACNamer.Failure("Interior atoms cannot be numbered");
    }

    private static int compareLocants(int l1, int l2) {
        // Primes are not compared here.
        int diff = Util.getNumber(l1) - Util.getNumber(l2);
        if (diff != 0)
            return diff;
        diff = Util.getLetter(l1) - Util.getLetter(l2);
        if (diff != 0)
            return diff;
        return Util.getSuperscript(l1) - Util.getSuperscript(l2);
    }
}

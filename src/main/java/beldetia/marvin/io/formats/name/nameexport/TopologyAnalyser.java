package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * The class is responsible for the preliminary analysis of the topology of the molecule:
 * separates rings, marks the owner of each atom, and identifies ring assemblies.
 */
class TopologyAnalyser {

	Molecule m;
	/**
	 * Number of elements is the number of atoms. Index is the service array index of the global molecule (m). A boolean
	 * representing if the atom has been visited
	 */
	boolean[] visited;

	/**
	 * Number of elements is the number of atoms. Index is the service array index of the global molecule (m). A reference
	 * to the owner of the atom (e.g. to which acyclic part belongs it)
	 */
	Part[] owner;

	/**
	 * All acyclic parts of the global molecule and assemblies.
	 */
	Part[] parts;

	/**
	 * The last returned part (which is the parent of the next one in most cases)
	 */
	Part parent;

	/**
	 * The neighbours[i] contains a list of neighbours of parts[i]
	 */
	Neighbour[][] neighbours;

	TopologyAnalyser(Molecule m) {
		this.m = m;
		visited = new boolean[m.getAtomCount()];
		owner = new Part[m.getAtomCount()];
	}

	/**
	 * This method analyses the global molecule (m). It finds all acyclic parts and assemblies. If a single ring system
	 * contains all atoms, it returns this ring.
	 */
	Part[] analyse() {
		// SpecialPart.find runs before ring separation and before any part is built.
		SpecialPart.find(m);

		Part[] rings = RingSystemRecognizer.separateRingsSystems(m);
		// Only a ring-free molecule with a single fragment is one acyclic part; a ring-free
		// molecule with several fragments takes the general path below.
		if (rings.length == 0 && m.getFragCount() == 1) { // no ring; all atoms belong to the unique acyclic group
			Part p = Acyclic.create(m);
			if (p instanceof SimplePart) {
				findRadical((SimplePart) p);
			}
			return new Part[]{p};

		} else if (rings.length > 0 && m.getAtomCount() == rings[0].originalMolecule.getAtomCount()) { // the unique ring
			// contains all
			// atoms
			if (rings[0] instanceof SimplePart) {
				// Only rings[0] is compared: when its source holds every atom of m, that ring
				// system is the whole answer.
				findRadical((SimplePart) rings[0]);
			}
			return new Part[]{rings[0]};
		}

		// Owners must be set before findAllParts, because the tree search stops at owned atoms and
		// records them as attach points.
		for (int r = rings.length; --r >= 0;) {
			Part ring = rings[r];
			markOwner(ring);
		}

		findAllParts(rings);

		// get the sibling (if any)
		ArrayList<Part> res = new ArrayList<Part>();
		// Each call nulls the returned part and every substituent it reaches in parts, so the loop
		// ends once ParentFinder returns null.
		do {
			parent = getNextFragment();
			if (parent == null) {
				break;
			}
			res.add(parent);
		} while (parent != null);
		return res.toArray(new Part[res.size()]);
	}

	/**
	 * Finds the next siblings if any
	 * 
	 * @return the next parent, null if there isn't any
	 */
	Part getNextFragment() {
		parent = ParentFinder.parent(parts, neighbours);
		if (parent == null) {
			return null;
		}

		if (parent instanceof SimplePart) {
			findRadical((SimplePart) parent);
		}

		int parentIndex = Util.indexOf(parent, parts);

		findSubstituents(parentIndex);

		return parent;
	}

	/**
	 * Finds all acyclic parts and conjoins the rings
	 */
	private void findAllParts(Part[] rings) {
		// neighbours is kept parallel to parts: every part added gets a null neighbour slot.
		// findAcyclicParts relies on the sizes matching to spot extra parts.
		ArrayList<Part> parts = new ArrayList<Part>();
		ArrayList<ArrayList<Neighbour>> neighbours = new ArrayList<ArrayList<Neighbour>>();

		// store rings
		for (int i = rings.length; --i >= 0;) {
			// Rings are stored in reverse, so parts[0] is rings[rings.length - 1].
			parts.add(rings[i]);
			neighbours.add(null);
		}

		// store all acyclic parts attached to the rings
		for (int i = rings.length; --i >= 0;) {
			findAcyclicParts(rings[i], parts, neighbours);
		}

		// store all remaining trees
		int atomIndex = m.getAtomCount();
		// Atoms still unvisited belong to fragments that touch no ring. Each becomes a standalone
		// tree with no neighbours.
		while (--atomIndex >= 0) {
			if (!visited[atomIndex]) {
				parts.add(findTree(m.getAtom(atomIndex), null, parts, true));
				neighbours.add(null);
			}
		}

		// Assemblies are merged only after all parts exist, since merging removes and reindexes
		// entries in both lists.
		findRingAssemblies(parts, neighbours);

		// convert to arrays and save
		this.parts = parts.toArray(new Part[parts.size()]);
		// Parts without neighbours keep a null row.
		this.neighbours = new Neighbour[neighbours.size()][];
		for (int i = neighbours.size(); --i >= 0;) {
			ArrayList<Neighbour> n = neighbours.get(i);
			if (n != null) {
				this.neighbours[i] = n.toArray(new Neighbour[n.size()]);
			}
		}
	}

	/**
	 * For all atoms of the part marks the part as their owner
	 */
	private void markOwner(Part part) {

		int atomIndex = part.getAtomCount();
		while (--atomIndex >= 0) {
			MolAtom atom = part.getAtom(atomIndex);
			// Part atoms are local copies, so the owner is indexed by the global index of the
			// original atom.
			int globalIndex = m.indexOf(SubmoleculeBuilder.originalAtom(atom));
			owner[globalIndex] = part;
		}
	}

	/**
	 * Finds if part contains the radical center. If there is one, it will be stored in part.
	 */
	private void findRadical(SimplePart part) {
		// Only the first match is stored, scanning from the last atom.
		int atomIndex = part.getAtomCount();
		while (--atomIndex >= 0) {
			MolAtom old = part.getAtom(atomIndex);
			if (Chem.isRadical(SubmoleculeBuilder.originalAtom(old))) {
				part.setRadical(old, 0);
				return;
			}
			// A single-bonded atom with atomic number 138 makes its one ligand the radical centre.
			if (old.getAtno() == 138 && old.getBondCount() == 1) {
				part.setRadical(old.getLigand(0), 0);
				return;
			}
		}
	}

	/**
	 * Finds all acyclic parts attached to part. The attached parts will be added to parts. Those neighbours of the parts will be added to
	 * neighbours which are attached directly to the atoms of the part
	 */
	private void findAcyclicParts(final Part part, ArrayList<Part> parts, ArrayList<ArrayList<Neighbour>> neighbours) {

		for (int atomIndex = part.getAtomCount(); --atomIndex >= 0;) {
			MolAtom atom = part.getAtom(atomIndex);
			MolAtom atom2 = SubmoleculeBuilder.originalAtom(atom);
			// Both the ring atom and each ligand are marked visited before findTree runs, so the
			// tree search cannot walk back into the start atom.
			visited[m.indexOf(atom2)] = true;

			for (int b = atom2.getBondCount(); --b >= 0;) {
				MolAtom ligand = atom2.getLigand(b);
				int index = m.indexOf(ligand);
				visited[index] = true;

				Part parttmp = owner[index];

				if (parttmp == part) {
					continue; // the neighbour is on the same part
				}
				// the neighbour belongs to another part
				else {
					int neighbourIndex;
					if (parttmp == null) {
						// findTree may append its own substituent parts to parts. They show up as
						// parts.size() exceeding neighbours.size().
						parttmp = findTree(ligand, atom2.getBondTo(ligand), parts, false);

						if (parts.size() > neighbours.size()) { // substituents found; add them to "part"
							int substituentCount = parts.size() - neighbours.size();
							Part[] substituents = new Part[substituentCount];
							int[] roots = new int[substituentCount];
							for (int i = substituentCount; --i >= 0;) {
								// The extra parts sit just past the end of neighbours, and each
								// null added moves that index on by one.
								substituents[i] = parts.get(neighbours.size());
								roots[i] = -1;
								neighbours.add(null);
							}
							((SimplePart) part).modifiers.addSubstituents(roots, substituents);
						}
						neighbourIndex = parts.size();
						parts.add(parttmp);
						neighbours.add(null);
					} else {
						// An already-owned ligand (another ring, or a tree built from an earlier
						// bond) gets no new part. The link is recorded again for this bond.
						neighbourIndex = parts.indexOf(parttmp);
					}

					// The link is stored in both directions. startIndex is the global index of the
					// start atom each time.
					addNeighbour(part, neighbourIndex, parts, neighbours, index, atom2, ligand);
					addNeighbour(parttmp, parts.indexOf(part), parts, neighbours, m.indexOf(atom2), ligand, atom2);
				}
			}
		}
	}

	/**
	 * Adds a neighbour entry to part. Creates the list if necessary.
	 */
	private void addNeighbour(final Part part, final int neighbourIndex, ArrayList<Part> parts, ArrayList<ArrayList<Neighbour>> neighbours, final int startIndex,
			final MolAtom root, final MolAtom start) {
		int partIndex = parts.indexOf(part);
		ArrayList<Neighbour> partNeighbours = neighbours.get(partIndex);
		if (partNeighbours == null) {
			partNeighbours = new ArrayList<Neighbour>();
			neighbours.set(partIndex, partNeighbours);
		}
		partNeighbours.add(new Neighbour(neighbourIndex, startIndex, root, start));
	}

	/**
	 * Represents an acyclic part or an assembly neighboring with its owner.
	 */
	static class Neighbour {
		/**
		 * Index of the neighbour in parts
		 */
		int neighbourIndex;

		/**
		 * Global index of the atom bound to the neighbour atom
		 */
		int startIndex;
		/**
		 * Global atom
		 */
		MolAtom root;
		/**
		 * A neighbor atom
		 */
		MolAtom start;

		Part isSuffixOf;

		Neighbour(int neighbourIndex, int startIndex, MolAtom root, MolAtom start) {
			this.neighbourIndex = neighbourIndex;
			this.startIndex = startIndex;
			this.root = root;
			this.start = start;
		}

		@Override
		public String toString() {
			StringBuilder res = new StringBuilder();
			res.append("" + root + " -> " + start); //$NON-NLS-1$ //$NON-NLS-2$
			return res.toString();
		}
	}

	/**
	 * Finds all substituents (neighbours) of the part at partIndex
	 */
	private void findSubstituents(int partIndex) {
		Part part = parts[partIndex];
		// Nulling before the neighbour loop stops recursion from coming back through the reverse
		// link.
		parts[partIndex] = null; // mark part as processed

		Neighbour[] neighbours = this.neighbours[partIndex];
		if (neighbours == null) {
			return;
		}

		ArrayList<Part> subs = new ArrayList<Part>();
		IntVector roots = new IntVector();
		SimplePart sp = null;
		if (part instanceof SimplePart) {
			sp = (SimplePart) part;
		}

		for (int i = neighbours.length; --i >= 0;) {
			Neighbour n = neighbours[i];

			Part owner = parts[n.neighbourIndex];
			if (owner == null) {
				continue; // neighbour has already been processed
			}

			if (owner instanceof Chain) {
				Chain chain = (Chain) owner;
				chain.completeMolecule.clearExtraLabels();

				// These are the chain atoms bonded to other parts, as local indices of
				// completeMolecule.
				IntVector substituted = findSubstitutedAtoms(n, chain.completeMolecule);

				owner = createAcyclicSubstituent(chain.completeMolecule, n.root, n.start, chain.completeAtomIndexMap, subs, substituted);
				parts[n.neighbourIndex] = owner;

				// roots must stay parallel to subs. Substituents appended while building the chain
				// get root -1.
				while (subs.size() > roots.size()) {
					roots.add(-1);
				}
			} else if (owner instanceof CharacteristicGroup) {
				// characteristic groups
				MolBond mainChainBond = n.root.getBondTo(n.start);
				if (needsRebuilding(owner, n)) { // need rebuilding
					owner.originalMolecule.clearExtraLabels();
					parts[n.neighbourIndex] = owner = new Acyclic(owner.originalMolecule, SubmoleculeBuilder.localAtom(n.start,
							owner.originalMolecule), mainChainBond, null, subs, this).branch();

				} else { // start atom is the real radical center
					((CharacteristicGroup) owner).setRootBond(mainChainBond);
				}
			}

			owner.root = n.root; // set the exit-point of the part

			// A substituent that belongs to a sub-part is attached there. Only the rest is
			// collected in subs with its root index.
			Part parent = part.getRealParent(owner);
			if (parent != null) {
				parent.addSubstituent(owner);
			} else {
				if (sp != null) {
					int rootIndex;
					if (sp.atomIndexMap != null) {
						// atomIndexMap maps local to global, so the local root index is found by
						// searching it for the global index.
						rootIndex = Util.indexOf(m.indexOf(n.root), sp.atomIndexMap);
					} else {
						rootIndex = sp.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(n.root, sp.originalMolecule));
					}

					roots.add(rootIndex);
				}
				subs.add(owner);
			}

			if (owner instanceof EtherParent) { // is an etheroxy group carbon
				EtherParent ether = (EtherParent) owner;

				ether.setParent(part);

				// The ether is consumed here. Its own substituent is recursed into directly, and
				// continue skips the generic recursion at the end of the loop.
				parts[n.neighbourIndex] = null; // mark ether as "processed"

				Part substituent = findPart(ether.getSubstituent());
				ether.setSubstituent(substituent);

				int substIndex = Util.indexOf(substituent, parts);
				findSubstituents(substIndex);
				continue;

			} else if (owner.originalMolecule != null && !(owner instanceof Chain) && !(owner instanceof EtherSubstituent)) {

				// The start atom, as a local atom of the part, becomes its radical. The ending is
				// chosen from substituentEnding indexed by the type of the bond to the root.
				owner.radical = SubmoleculeBuilder.localAtom(n.start, owner.originalMolecule);
				int radicalIndex = owner.originalMolecule.indexOf(owner.radical);

				MolBond mainChainBond = n.start.getBondTo(n.root);
				if (owner instanceof SimplePart) {
					SimplePart child = (SimplePart) owner;
					if (child.modifiers.getEnding() == null) {

						child.modifiers.setEnding(radicalIndex, Chem.substituentEnding[mainChainBond.getType()]);

						child.modifiers.setRootBond(mainChainBond, false);
					} else {
						// An ending already present keeps its text, and only its locant moves to
						// the radical.
						child.modifiers.setEndingLocant(radicalIndex);
					}
				} else {
					owner.setEnding(Chem.substituentEnding[mainChainBond.getType()]);
				}
			}

			findSubstituents(n.neighbourIndex);
		}

		if (subs.size() == 0) {
			return;
		}

		if (sp == null) {
			if (part instanceof SubstituablePart) {
				((SubstituablePart) part).addSubstituents(subs.toArray(new Part[subs.size()]));
			}
		} else {
			// This runs before addSubstituents, with the same roots and subs.
			sp.modifiers.findSuffixGroup(part.originalMolecule, roots, subs);

			sp.modifiers.addSubstituents(roots.toArray(), subs.toArray(new Part[subs.size()]));
		}
	}

	private IntVector findSubstitutedAtoms(Neighbour n, Molecule m) {
		IntVector res = new IntVector();
		// This row is non-null: a chain reached through n always has the reverse link that
		// addNeighbour recorded.
		for (Neighbour neighbour : neighbours[n.neighbourIndex]) {
			int index = SubmoleculeBuilder.indexOf(m, neighbour.root);
			res.add(index);
		}
		return res;
	}

	/**
	 * This returns p while it is unprocessed, otherwise the part that replaced it, or null.
	 */
	private Part findPart(Part p) {
		int index = Util.indexOf(p, parts);
		if (index != -1) {
			return p;
		}
		for (Part p2 : parts) {
			if (p2 != null && p2.replaced(p)) {
				return p2;
			}
		}
		return null;
	}

	/**
	 * The group (owner) requires rebuilding unless it is a suffix of the current parent, its radical is the start atom and
	 * its original root (if any) is the root atom of the neighbour.
	 */
	private boolean needsRebuilding(Part owner, Neighbour n) {
		if (owner.originalMolecule == null) {
			return false;
		}

		// not a suffix of the current parent
		if (n.isSuffixOf != parent) {
			return true;
		}

		// the characteristic group is able to be a suffix of PART
		MolAtom originalRoot = owner.getOriginalRoot();
		if (isSame(n.start, owner.radical) && // start atom is the original radical;
				(originalRoot == null || isSame(n.root, originalRoot))) { // the original radical and the original root atoms are the same
			return false;
		}

		return true;
	}

	/**
	 * Checks if the two atoms represents the same atom. The first atom (global1) belongs to the global coordinate system. The second
	 * one (local2) belongs to a local coordinate system. The original atom of the local2 atom (originalAtom) will
	 * be compared with global1
	 */
	private static boolean isSame(MolAtom global1, MolAtom local2) {
		MolAtom global2 = SubmoleculeBuilder.originalAtom(local2);
		return global1 == global2;
	}

	/**
	 * Finds all connected atoms reaching them from radical. The radical belongs to the global
	 * coordinate system of the global molecule (this.m). Marks every atom as visited belonging to such an acyclic group. If alone
	 * is false, the part is built with rootBond and the remaining substituents will be stored in parts. Atoms which already belong
	 * to an existing group are recorded as attach points.
	 * 
	 * @return the created acyclic part
	 */
	private Part findTree(MolAtom radical, MolBond rootBond, ArrayList<Part> parts, boolean alone) {

		SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
		builder.add(radical).valenceCheck();
		findTree(radical, builder);

		Molecule m = builder.getMolecule();
		int[] atomIndexMap = builder.atomIndexMap.toArray();

		// create substituted list (substituted keeps track of substituents)
		IntVector substituted;
		if (builder.attachPointIndex == 0) {
			substituted = null;
		} else {
			substituted = new IntVector();

			// attachPoints holds (owned atom, tree atom) pairs. For example, attachPointIndex 4
			// gives 2 pairs, and each adds the local index of its tree atom.
			for (int i = 0; i < builder.attachPointIndex / 2; i++) {
				MolAtom root = builder.attachPoints[2 * i];
				MolAtom start = builder.attachPoints[2 * i + 1];
				int substitutedIndex = this.m.indexOf(start);
				substituted.add(Util.indexOf(substitutedIndex, atomIndexMap));
			}
		}

		Part res = alone ? Acyclic.create(m) : new Acyclic(m, null, rootBond, atomIndexMap, parts, substituted, this).create(false, true);

		// mark the acyclic group as owner of its atoms
		for (int i = m.getAtomCount(); --i >= 0;) {
			// The owner is set after creation, so later searches treat these atoms as attach
			// points.
			owner[atomIndexMap[i]] = res;
		}

		return res;
	}

	/**
	 * @param substituted indices of the substituted atoms, or null
	 * @param parts the substituents will be stored in this list
	 */
	private Part createAcyclicSubstituent(Molecule m, MolAtom root, MolAtom start, int[] atomIndexMap, ArrayList<Part> parts, IntVector substituted) {

		// trivial chain lookup
		if (m.getAtomCount() == 1) {
			Part res = SimpleGroup.lookup(root, start);
			if (res != null) {
				return res;
			}
		}

		MolBond bond = root.getBondTo(start);
		MolAtom localStart = SubmoleculeBuilder.localAtom(start, m);
		return new Acyclic(m, localStart, bond, atomIndexMap, parts, substituted, this).branch();
	}

	private void findTree(MolAtom atom, SubmoleculeBuilder builder) {

		for (int i = atom.getBondCount(); --i >= 0;) {
			MolAtom n = atom.getLigand(i);

			int index = m.indexOf(n);
			// Any owned atom ends the walk, whether it is a ring atom or a tree built earlier.
			if (owner[index] != null) { // has an owner; must be the atom->group connection
				builder.addAttachPoint(n, atom);

			} else if (visited[index]) { // visited

			} else {
				visited[index] = true;
				builder.addBond(atom, n);

				findTree(n, builder);
			}
		}
	}

	private void findRingAssemblies(ArrayList<Part> parts, ArrayList<ArrayList<Neighbour>> neighbours) {

		for (int i = 0; i < parts.size(); i++) {
			Part p = parts.get(i);
			ArrayList<Neighbour> nbs = neighbours.get(i);
			if (nbs == null) {
				continue;
			}

			for (int nbIndex = 0; nbIndex < nbs.size(); nbIndex++) {
				Neighbour neighbour = nbs.get(nbIndex);
				int j = neighbour.neighbourIndex;

				// Only j > i is handled, so each pair is merged once.
				if (j <= i) {
					continue;
				}
				Part other = parts.get(j);

				if (p.isSameRingSystem(other)) { // we found an assembly
					RingAssembly ra = RingAssembly.create((SimplePart) p, (SimplePart) other, neighbour.root, neighbour.start);

					// join them
					parts.remove(j);
					parts.remove(i);
					ArrayList<Neighbour> neighbours2 = neighbours.remove(j);
					ArrayList<Neighbour> neighbours1 = neighbours.remove(i);

					parts.add(ra);
					neighbours.add(mergeRingAssemblyNeighbours(neighbours1, neighbours2, i, j));

					// rebuild neighbour array
					for (int x = 0; x < neighbours.size(); x++) {
						ArrayList<Neighbour> ns = neighbours.get(x);
						if (ns != null) {
							for (Neighbour n : ns) {
								if (n.neighbourIndex == i || n.neighbourIndex == j) { // neighbours to be merged
									n.neighbourIndex = parts.size() - 1; // now they point into the recently added ring assembly

								} else { // neighbours, which are in the unchanged list
									// Entries after a removed slot move down once per removal.
									// With i=2 and j=5, index 4 becomes 3 and index 6 becomes 4.
									if (n.neighbourIndex >= i) {
										n.neighbourIndex--;
									}
									if (n.neighbourIndex >= j) {
										n.neighbourIndex--;
									}
								}
							}
						}
					}

					// store the ring assembly as the owner of the rings
					for (int x = 0; x < owner.length; x++) {
						if (owner[x] == p || owner[x] == other) {
							owner[x] = ra;
						}
					}

					// The next loop step revisits slot i, which now holds the former i+1. The new
					// assembly sits at the end and can merge again.
					i--;
					break;
				}
			}
		}
	}

	/**
	 * Links between the two merged rings are dropped, since they would point to the assembly
	 * itself. They use the indices from before the merge.
	 */
	private static ArrayList<Neighbour> mergeRingAssemblyNeighbours(ArrayList<Neighbour> neighbours1, ArrayList<Neighbour> neighbours2, int original1, int original2) {
		neighbours1.addAll(neighbours2);

		for (int i = neighbours1.size(); --i >= 0;) {
			Neighbour n = neighbours1.get(i);
			if (n.neighbourIndex == original1 || n.neighbourIndex == original2) {
				neighbours1.remove(i);
			}
		}

		return neighbours1;
	}

	Part getOwner(MolAtom a) {
		return owner[m.indexOf(a)];
	}

	private final boolean dbg = false;

}

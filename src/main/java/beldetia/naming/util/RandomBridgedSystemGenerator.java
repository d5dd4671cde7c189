/*
 * Builds random molecules made only of carbon: first a single ring, then chains that link two
 * existing atoms, until the target size is reached or the attempts run out. Each generated
 * molecule uses the shared Random, so a fixed seed gives the same sequence of molecules. The main
 * method prints a chosen number of them as SMILES.
 */
package beldetia.naming.util;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Random;

public class RandomBridgedSystemGenerator implements RandomMoleculeGenerator {

	/**
	 * A new random generator will be created with the given seed.
	 */
	public RandomBridgedSystemGenerator(long seed) {
		rnd= new Random(seed);
	}

	public RandomBridgedSystemGenerator() {
		rnd= new Random();
	}

	/**
	 * Sets the target size of the generated molecules
	 */
	public void setMolSize(int molSize) {
		this.size= molSize;
	}
	

	private Random rnd;

	/**
	 * Target atom count, 50 unless setMolSize changes it. It sets both the ring size range and
	 * when bridging stops.
	 */
	private int size= 50;

	/**
	 * Generates a new molecule with a ring system
	 */
	public Molecule read() {
		return randomRingSystem();
	}

	@Override
	public void close() {
	}

	/**
	 * With the default size of 50, the ring gets 5 to 50 atoms and then up to 100 bridge attempts
	 * run. Each bridge has at most size minus the current count new atoms, so the count never goes
	 * above size. An attempt may add nothing, and then the counter stops the loop.
	 */
	private Molecule randomRingSystem()  {
		Molecule m= new Molecule();
		
		addMainRing(m, random(Math.max(3, size/10), size));
		int max= size*2;
		while (m.getAtomCount() < size && --max >= 0) {
			int bridgeSize= random(0, size - m.getAtomCount());
			addBridge(m, bridgeSize);
		}
		return m;

	}

	private void addMainRing(Molecule m, int size) {
		for (int i= 0; i < size; ++i) {
			// carbon atom
			MolAtom atom= m.reuseAtom(6, i);
			// Each atom after the first is bonded to the one before it, and the bond after the
			// loop closes the ring from the last atom back to atom 0.
			if (i > 0) {
				m.add(new MolBond(m.getAtom(i - 1), atom));
			}
		}
		m.add(new MolBond(m.getAtom(size-1), m.getAtom(0)));
		m.valenceCheck();
	}

	/**
	 * A size of 0 bonds the two ends directly, and a larger size puts a chain of that many new
	 * atoms between them. The attempt does nothing if both ends are the same atom, if a
	 * zero-length bridge would duplicate an existing bond, or if either end has no implicit
	 * hydrogen left to give up.
	 */
	private void addBridge(Molecule m, int size) {
		MolAtom head1= m.getAtom(random(0, m.getAtomCount()-1));
		MolAtom head2= m.getAtom(random(0, m.getAtomCount()-1));
		if (head1 == head2) {
			return;
		}
		if(size == 0){
			if (head1.getBondTo(head2) != null) {
				return;
			}
		}
		if (head1.getImplicitHcount() == 0 || head2.getImplicitHcount() == 0) {
			return;
		}
		MolAtom last= head1;
		for (int i= 0; i < size; i++) {
			// carbon atom
			MolAtom atom= m.reuseAtom(6, m.getAtomCount());
			m.add(new MolBond(last, atom));
			last= atom;
		}
		m.add(new MolBond(last, head2));
		// valenceCheck is called after every addition, before the next bridge reads
		// getImplicitHcount on its ends.
		m.valenceCheck();
	}


	/**
	 * Returns a random integer between min and max (inclusive)
	 */
	int random(int min, int max) {
		// Needs max >= min. For example, random(3, 50) calls nextInt(48), which gives 0..47, so
		// the result is 3..50.
		return min + rnd.nextInt(max - min + 1);
	}


	/**
	 * The optional first argument is the number of molecules (default 100), and the optional
	 * second is the target size. An IOException from export is printed and does not stop the loop.
	 */
	public static void main(String[] args) {
		int n= 100;
		RandomBridgedSystemGenerator g= new RandomBridgedSystemGenerator();
		if (args.length > 0) {
			n= Integer.parseInt(args[0]);
			if (args.length > 1) {
				int molSize= Integer.parseInt(args[1]);
				g.setMolSize(molSize);
			}
		}
		for (int i= 0; i < n; i++) {
			Molecule m= g.read();
			try {
				String smiles= MolExporter.exportToFormat(m, "smiles");
				System.out.println(smiles);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}

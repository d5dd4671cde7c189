/*
 * Builds a benzo-fused annulene of the given size as a labelled carbon molecule. The benzo ring
 * takes labels 1 to 4 and 4a, and the large ring continues from 4a. Extra fusion letters insert
 * further four-carbon rings.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.FirstOrderFusion;
import beldetia.naming.n2s.lex.data.FusionDescriptor;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Annulene extends Str {
	private int size;
	private boolean benzo;
	private FusionDescriptor fusion;
	
	public Annulene(int size, boolean isBenzo, FusionDescriptor fusion) {
		this.benzo = isBenzo;
		this.size = size;
		this.fusion = fusion;
		if(isBenzo) {
			name = "benzo" + (fusion == null ? "" : fusion) + "[" + size + "]annulene";
			if(fusion != null && fusion.size() > 2)
				throw new RuntimeException("Unsupported annulene fusion");
		} else {
			name = "[" + size + "]annulene";
			throw new RuntimeException("TODO annulene"); 
		}
	}

	@Override
	public Molecule createParentMolecule() {
		// For size 8 with no extra fusion, the atoms are 1, 2, 3, 4, 4a, 5 to 10 and 10a. The
		// large ring is 4a through 10a, and 10a closes the benzo ring with 1 to 4a.
		Molecule res = Util.newMolecule();
		assert benzo;
		MolAtom a;
		int loc = 1;
		// benzo ring
		int i;
		for(i = 0; i < 4; i++) {
			a = new MolAtom(6);
			res.add(a);
			a.setAliasstr("" + loc++);
			if(i > 0)
				res.add(new MolBond(res.getAtom(i - 1), a, MolBond.AROMATIC));
		}
		a = new MolAtom(6);
		res.add(a);
		a.setAliasstr("4a");
		res.add(new MolBond(res.getAtom(3), a, MolBond.AROMATIC));
		char fusionLetter = 'b';
		MolAtom waitingForFusion = null;
		MolAtom prev = a;
		// the other carbons
		for(i = 5; i < 4 + size; i++) {
			a = new MolAtom(6);
			res.add(a);
			res.add(new MolBond(prev, a, MolBond.AROMATIC));
			// The last large-ring atom bonds back to 4a to close the large ring.
			if(i == 3 + size)
				waitingForFusion = res.getAtom(4); // 4a, the other start of the fusion ring
			if(waitingForFusion == null) {
				a.setAliasstr("" + loc++);
				// Each plainly numbered atom resets the letter, so the next lettered label starts
				// at 'a' after the current number.
				fusionLetter = 'a';
			}
			else {
				a.setAliasstr((loc - 1) + "" + fusionLetter++);
				res.add(new MolBond(waitingForFusion, a, MolBond.AROMATIC));
				waitingForFusion = null;
			}
			prev = a;
			if(fusionPoint(i - 4)) {
				// The current atom loses its plain number and takes a lettered label. For example,
				// an atom numbered 7 becomes 6a, and the new carbons are numbered 7 to 10.
				loc--;
				a.setAliasstr((loc - 1) + "" + fusionLetter++);
				for(int j = 1; j < 5; j++) {
					MolAtom aa = new MolAtom(6);
					aa.setAliasstr("" + loc++);
					fusionLetter = 'a';
					res.add(aa);
					// After the add, the atom before aa is the one added just before it, so the
					// four new carbons form a chain starting at the fusion atom.
					res.add(new MolBond(aa, res.getAtom(res.getAtomCount() - 2), MolBond.AROMATIC));
				}
				// The next large-ring atom bonds to the chain end, which closes the fused ring.
				waitingForFusion = res.getAtom(res.getAtomCount() - 1);
			}
		}
		MolAtom last = res.getAtom(res.getAtomCount() - 1);
		// Bonding the last atom to label 1 closes the benzo ring.
		res.add(new MolBond(last, res.getAtom(0), MolBond.AROMATIC));
		return res;
	}

	private boolean fusionPoint(int i) {
		if(fusion == null)
			return false;
		// Descriptor 0 is skipped, and each further descriptor must have exactly one letter.
		for(int f = 1; f < fusion.size(); f++) {
			FirstOrderFusion fus = (FirstOrderFusion)fusion.getFusion(f);
			char[] letters = fus.getLetters();
			if(letters.length > 1)
				throw new RuntimeException("Unsupported annulene fusion");
			char fusionLetter = letters[0];
			char fusionPoint;
			// For size 8 only letter e is linear, and it matches at i = 3. For size 8, letter c
			// matches at i = 5.
			if(isLinear(fusionLetter))
				fusionPoint = (char) ('a' + i + 1);
			else
				fusionPoint = (char) ('a' + size - i - 1);
			if(fusionLetter == fusionPoint)
				return true;
		}
		return false;
	}

	private boolean isLinear(char fusion) {
		return (int)fusion - 'a' == size / 2;
	}

	public int getSize() {
		return size;
	}
	@Override
	public boolean isCyclic() {
		return true;
	}

}

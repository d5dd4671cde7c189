/*
 * Models the single-atom ion of a salt name as a suffix. It builds a one-atom molecule of the
 * given element. On connecting, it either puts copies of that atom on the parent's radical atoms
 * or swaps the element of an acid's esterification points. When the ion must stay apart,
 * getRadical instead returns -1 and may charge the atom. connect(parent, point) can set the
 * doNotConnect flag, which later makes getRadical refuse any bond.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class SaltEnding extends Suffix implements Cloneable {
    private int atno;
    private boolean hydro = false;
    /** The radical involved in the salt cannot take part on a derivatization. */
    private boolean doNotConnect = false;

    public SaltEnding(String name, String value, int mul, String atom, boolean hasHydro) {
        super(name, value, null, mul, 3);
        // The atomic number is looked up once from the symbol, and every atom made by getMolAtom
        // uses it.
        atno = PeriodicSystem.findAtomicNumber(atom);
        hydro = hasHydro;
    }

    public boolean hasHydro() {
        return hydro;
    }

    public void setHydro(boolean hydro) {
        this.hydro = hydro;
    }

    @Override
    public String toString() {
        return super.toString() + " atom:" + PeriodicSystem.getSymbol(atno) + (hydro ? " hydro" : "");
    }

    @Override
    public boolean is(String name) {
        // sulfide is recognized by the atomic number
        if ("sulfide".equals(name)) {
            return atno == 16;
        }
        return super.is(name);
    }

    @Override
    protected Molecule buildMol() {
        Molecule res = Util.newMolecule();
        MolAtom atom = getMolAtom();
        res.add(atom);
        // Any element other than oxygen sets radical to its standard valence; oxygen leaves the
        // inherited radical value as it was.
        if (atom.getAtno() != 8) { // not oxygen
            radical = Chem.standardValence(atom.getAtno());
        }
        return res;
    }

    public MolAtom getMolAtom() {
        return Util.newMolAtom(atno);
    }

    @Override
    public MolAtom getRadicalAtom() {
        return getMol().getAtom(0);
    }

    @Override
    public int getRadical(Str parent) {
        if (doNotConnect(parent)) {
            // A standalone ide ion without hydro carries a -1 charge; the -1 return tells the
            // caller that no bond is to be made.
            if (!this.hydro && is("ide")) {
                getMol().getAtom(0).setCharge(-1);
            }
            return -1;
        }
        return super.getRadical(parent);
    }

    @Override
    public boolean connect(Str parent) {
        // Only an unset multiplicity (-1), a non-sulfur ion and a bare one-atom parent take the
        // multiplicity from the metal.
        if ((multiplicity == -1) && (this.atno != 16) && parent.isMonoAtomic() && (parent.substituentCount() == 0)) {
            MolAtom metal = parent.getParentMol().getAtom(0);
            int atno = metal.getAtno();
            if (PeriodicSystem.isMetal(atno)) {
                // the multiplicity of a lone metal parent is its minimal valence
                multiplicity = Chem.minValence(atno);
            }
        }
        int done = 0;
        MolAtom radical = null;
        // Each parent atom with a positive radical gets its own new copy of this atom, and
        // connectTo zeroes that radical.
        for (MolAtom atom : parent.getMolPublic().getAtomArray()) {
            if (atom.getRadical() > 0) {
                radical = atom;
                connectTo(atom, parent);
                done++;
            }
        }
        // With multiplicity 3 and one radical atom, done starts at 1 and the loop adds two more
        // copies to that same atom, giving three in all.
        if (done == 1) { // multiplicity effect for plural
            for (; done < multiplicity; done++) {
                connectTo(radical, parent);
            }
        }
        // Once at least one atom is attached, super.connect is skipped.
        if (done > 0) {
            return false; // no further affix should be connected
        }
        return super.connect(parent);
    }

    private void connectTo(MolAtom atom, Str parent) {
        atom.setRadical(0); // don't allow more cation or anion to be connected to this atom
        MolAtom ours = getMolAtom();
        parent.getMolPublic().add(ours);
        parent.getMolPublic().add(new MolBond(atom, ours));
    }

    private boolean doNotConnect(Str parent) {
        if (this.hydro) {
            return true;
        }
        if (this.doNotConnect) {
            return true;
        }
        if (parent.isMultipliedStructure()) {
            return true;
        }
        Molecule parentM = parent.getParentMol();
        for (MolAtom atom : parentM.getAtomArray()) {
            // The charge signs are compared as booleans, so a parent atom of +1 against an ion
            // atom of charge 0 gives true != false, and the ion stays apart.
            if ((atom.getCharge() != 0) && ((atom.getCharge() > 0) != (getRadicalAtom().getCharge() > 0))) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void connect(Str parent, MolAtom connectionPoint) {
        // For acids, each esterification point is removed and its atom turned into this element.
        // The loop stops after the first point when multiplicity is above 1 or the parent has two
        // or more salt endings. The method returns without calling super.
        if (parent.isAcid()) {
            MolAtom[] ohs = parent.getAllEsterificationPoints();
            if (ohs != null && ohs.length > 0) {
            	for (MolAtom atom : ohs) {
            		parent.removeEsterificationPoint(atom);
            		atom.setAtno(this.atno);
            		if (multiplicity > 1 || hasSeveralHalides(parent) ) {
            			break;
            		}
            	}
            	return;
            }
        }
        if (connectionPoint != null && !parent.canSubstitute(connectionPoint, false)) {
            // E.g. triiodide form 2,2,2-trichloroethane-1,1-diol
            doNotConnect = true;
        }
        super.connect(parent, connectionPoint);
    }
    
    /**
     * This counts only SaltEnding instances among the parent's suffixes.
     */
    private boolean hasSeveralHalides(Str parent) {
		int count  = 0;
		for (Suffix suffix : parent.suffixes) {
			if (suffix instanceof SaltEnding) {
				count++;
			}
		}
		return count >= 2;
	}
}

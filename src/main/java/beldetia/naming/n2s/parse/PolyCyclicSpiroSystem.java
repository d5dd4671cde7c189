package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.ComplexLocant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for the parsed Spiro SystemStr
 * After generating the molecules, it creates a combined molecule
 *
 */

public class PolyCyclicSpiroSystem extends SpiroStr {
    private List<LocantList> allLocants;
    protected ArrayList<Molecule> moleculeList = new ArrayList<>();

    /**
     * Components are indexed by prime count. A locant with n primes is looked up in
     * structures.get(n).
     */
    public PolyCyclicSpiroSystem(ArrayList<Str> structures, List<LocantList> complexLocants) {
        name = "Spiro";
        this.structures = structures;
        setParent(this.structures);
        this.allLocants = complexLocants;
    }

    public ArrayList<Str> getAllStructures() {
        return structures;
    }

    /**
     * Create the molecules for all the SystemStr (which is fused)
     * Merge the spiroatom of the combined molecule
     * return the merged molecule
      */
    public Molecule createParentMolecule() {
        Molecule mol = Util.newMolecule();
        setMol(mol);
        moleculeList = new ArrayList<Molecule>();
        for (int i = 0; i < structures.size(); i++) {
            moleculeList.add((structures.get(i)).getCompleteStructure()); // molList : containing all structures
        }
        // All components are fused into one molecule first, so atoms from different components can
        // be merged.
        for (int i = 0; i < structures.size(); i++) {
            mol.fuse(moleculeList.get(i));
        }

        // Start the merging on the molecules with help of the list of complex locants
        int spiroAtomNumber = -1; // incremented at the start of each locant list
        // There is one locant list per spiro atom. spiroAtomNumber is its zero-based index.
        for (LocantList locants : allLocants) {
            spiroAtomNumber++;
            if (locants.getLocantListType() == 12) { // should look like :  26,34-26'-spiro
                for (int i = 0; i < locants.size(); i += 2) { // loop through SimpleLocants on even-odd pairs
                    SimpleLocant locant = (SimpleLocant) locants.getLocant(i); // locant before '-' part
                    MolAtom atom1;
                    int primes1 = locant.getPrimes();
                    // After the first spiro atom, an unprimed locant is ambiguous. If its atom in
                    // the first component has no hydrogens left, the primes are taken as missing.
                    // When the ambiguity is allowed, the locant is redirected to the component at
                    // index spiroAtomNumber.
                    if (primes1 == 0 && spiroAtomNumber > 0) {
                        // no primes on this locant, so it refers to the first ring
                        atom1 = structures.get(primes1).getAtom(noPrimes(locant));
                        if (Chem.getHCount(atom1) == 0) {
                            if (Ambiguity.missingSpiroAtomPrimes.allow()) {
                                primes1 = spiroAtomNumber;
                            }else {
                                throw new RuntimeException("Missing primes in locant for spiro atom " + (spiroAtomNumber + 1)); // +1 because numbering starts from 1 for users but 0 for this
                            }
                        }
                    }
                    // This lookup is repeated with the primes that may have been corrected.
                    atom1 = structures.get(primes1).getAtom(noPrimes(locant));
                    locant = (SimpleLocant) locants.getLocant(i+1); // second locant after '-' part

                    // The locant after '-' always uses its own primes and is never corrected.
                    MolAtom atom2 = structures.get(locant.getPrimes()).getAtom(noPrimes(locant));
                    mergeSpiroAtoms(atom2,atom1);
                }
            } else if (locants.getLocantListType() == 3) {
                // currently only spiro-atom neighbours
                for (int i = 0; i < locants.size(); i++) {
                    SimpleLocant first = ((ComplexLocant) locants.getLocant(i)).getFirstLocant();
                    SimpleLocant second = ((ComplexLocant) locants.getLocant(i)).getSecondLocant();
                    // Unlike the even-odd pairs, these locants are resolved through the whole
                    // spiro system rather than one component.
                    MolAtom atom1 = getAtom(first);
                    MolAtom atom2 = getAtom(second);
                    mergeSpiroAtoms(atom2,atom1);
                }
            } else {
                throw new NameImportException("Invalid numbering: " + locants);
            }
        }
        return mol;
    }


    private void setParent(ArrayList<Str> strucList) {
        for (int i = 0; i < strucList.size(); i++) {
            strucList.get(i).setParent(this);
        }
    }
}

package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts element names (e.g. "sodium", "carbon", "chlorine") into a single atom of the element.
 *
 * <p>Element names are converted only when {@link Options#convertElements} is
 * {@link Options.OnOffDefault#On On}. Otherwise (Off, and Default, the setting of
 * document mining, where a bare element name is rather a mention of the element than
 * a compound) a recognized element name is reported as a filtered case.</p>
 */
class ElementConverter implements NameConverter {

    /** element name (lower case) -> atomic number */
    private static final Map<String, Integer> elements = new HashMap<String, Integer>(256);

    static {
        for (int atno = 1; atno <= PeriodicSystem.getElementCount(); atno++) {
            String name = PeriodicSystem.getName(atno);
            if (name != null && !name.isEmpty()) {
                elements.put(name.toLowerCase(), atno);
            }
        }
        // other spellings and older names
        String[] variants = {
            "aluminum", "Al",
            "aluminium", "Al",
            "sulphur", "S",
            "sulfur", "S",
            "caesium", "Cs",
            "cesium", "Cs",
            "phosphorous", "P",
            "wolfram", "W",
            "columbium", "Nb",
            "quicksilver", "Hg",
        };
        for (int i = 0; i < variants.length; i += 2) {
            int atno = PeriodicSystem.getAtomicNumber(variants[i + 1]);
            if (atno > 0) {
                elements.put(variants[i], atno);
            }
        }
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        int atno = getAtomicNumber(name);
        if (atno <= 0) {
            return null;
        }
        if (N2S.getOptions().convertElements != Options.OnOffDefault.On) {
            throw new NameFormatException.FilteredCase("Element '" + name + "' not converted as required by configuration");
        }
        Molecule res = Util.newMolecule();
        MolAtom molAtom = new MolAtom(atno);
        molAtom.setValenceProp(0); // the element itself: no implicit hydrogens
        res.add(molAtom);
        res.setProperty(NameImport.TYPE, NameImport.ELEMENT);
        return res;
    }

    /**
     * Reports an element found by another converter when elements are not to be converted.
     *
     * @param mol   the structure of the name
     * @param name   the name
     * @throws NameFormatException.FilteredCase   if the structure is a single neutral
     * atom of an element named by the name, or with no hydrogens (e.g. "elemental sulfur")
     */
    static void reportNonConversionIfElement(Molecule mol, String name) throws NameFormatException.FilteredCase {
        if (mol.getAtomCount() != 1) {
            return;
        }
        MolAtom atom = mol.getAtom(0);
        int atno = atom.getAtno();
        if (atno < 1 || atno > PeriodicSystem.getElementCount() || atom.getCharge() != 0) {
            return;
        }
        if (getAtomicNumber(name) == atno || atom.getImplicitHcount() == 0 && atom.getRadical() == 0) {
            throw new NameFormatException.FilteredCase("Element '" + name + "' not converted as required by configuration");
        }
    }

    /**
     * @param name   a standardized name
     * @return the atomic number of the element with this name, or -1 if it is not an element name
     */
    private static int getAtomicNumber(String name) {
        Integer atno = elements.get(name);
        if (atno == null && !name.isEmpty() && Character.isUpperCase(name.charAt(0))) {
            atno = elements.get(name.toLowerCase());
        }
        return atno == null ? -1 : atno;
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}

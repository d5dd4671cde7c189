/*
 * A structure token for pyranose and furanose sugars built from a stored structure with locant
 * keywords. createParentMolecule labels the terminal oxygens for later connections. consume
 * collects an alpha/beta locant and a D/L descriptor that precede the sugar. generate then sets
 * the chirality at the kind's special locant from alpha/beta. It also records wedge directions and
 * handles an "ide" suffix or substituent use by replacing or removing the oxygen at that position
 * before the generic generation runs.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Sugar extends StructureToken {
    final Kind kind;

    /**
     * Each kind carries the ring position that alpha/beta, the special oxygen and the chirality
     * fix apply to: 1 for the plain kinds and 2 for the keto kinds.
     */
    enum Kind {
        Pyranose(1),
        Furanose(1),
        KetoFuranose(2),
        KetoPyranose(2),;

        final Locant specialLocant;

        Kind(int specialLocant) {
            this.specialLocant = new SimpleLocant(specialLocant);
        }
    }

    public Sugar(String name, String struc) {
        // Names containing "pyranos" become Pyranose and all others Furanose; the keto kinds are
        // reached only through the three-argument constructor.
        this(name, struc, name.contains("pyranos") ? Kind.Pyranose : Kind.Furanose);
    }

    public Sugar(String name, String struc, Kind kind) {
        super(name, struc);
        this.kind = kind;
        // D is the default configuration.
        defaultStereo = StereoNumber.STEREO_D;
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule res = super.createParentMolecule();
        for (MolAtom a : res.getAtomArray()) {
            // KetoFuranose also marks the atom keyed with its special locant as the default
            // radical.
            if (kind == Kind.KetoFuranose && hasKeyword(a, kind.specialLocant.toString())) {
                addLocant(a, "defaultRadical");
            }

            // Atomic number 8 with one bond picks terminal oxygens. One on the special carbon gets
            // defCon and defEster, and any other gets ester.
            if ((a.getAtno() == 8) && (a.getBondCount() == 1)) {
                MolAtom C = a.getLigand(0);
                if (hasKeyword(C, kind.specialLocant.toString())) {
                    addLocant(a, "defCon");
                    addLocant(a, "defEster");
                } else {
                    addLocant(a, "ester");
                }
            }
        }
        return res;
    }

    @Override
    protected MolAtom duplicateEsterConnection(MolAtom ester1) {
        return null;
    }

    Locant alphaBeta = null;
    StereoNumber dl = null;

    @Override
    public void setLocantInParent(Locant l) {
        // A greek letter on the special locant becomes alphaBeta and is cleared from the locant
        // before the parent sees it; e.g. 1 with 'a' gives Alpha and a plain 1.
        if (l.equals(kind.specialLocant)) {
            SimpleLocant sl = (SimpleLocant) l;
            if (sl.greekLetter == 'a') {
                alphaBeta = SimpleLocant.Alpha;
                sl.greekLetter = 0;
            }

            if (sl.greekLetter == 'b') {
                alphaBeta = SimpleLocant.Beta;
                sl.greekLetter = 0;
            }
        }

        super.setLocantInParent(l);
    }

    @Override
    public boolean consume(LocantList locants, int mul) {

        // Only locant lists without a multiplier (-1) are taken. Alpha/beta is tried first, then
        // D/L, and each is accepted at most once.
        if (mul != -1) {
            return false;
        }

        return consumeAlphaBeta(locants) || consumeDL(locants);
    }

    private boolean consumeAlphaBeta(LocantList locants) {
        if (alphaBeta != null) {
            return false;
        }

        if (locants.size() != 1) {
            return false;
        }

        Locant l = locants.getLocant(0);
        if (!l.isGreekLetter()) {
            return false;
        }

        // Beta-equivalent letters are normalised to SimpleLocant.Beta, and only the two values
        // accepted below pass.
        if (l.isEquivalentToBeta()) {
            l = SimpleLocant.Beta;
        }

        if (l.getValue() != 2147483644 && l.getValue() != 2147483645) {
            return false;
        }
        alphaBeta = l;
        return true;
    }

    private boolean consumeDL(LocantList locants) {
        if (dl != null) {
            return false;
        }

        if (locants.size() != 1) {
            return false;
        }

        Locant l = locants.getLocant(0);

        if (!(l instanceof StereoNumber)) {
            return false;
        }

        StereoNumber stereo = (StereoNumber) l;

        if (!stereo.isDLconfiguration()) {
            return false;
        }

        dl = stereo;

        // The D/L descriptor is also added as stereo for the sugar.
        addStereo(locants);
        return true;
    }

    /**
     * Primes are ignored when looking up atoms of the sugar.
     */
    @Override
    public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
        if (l != null && l.getPrimes() > 0) {
            l = l.withoutPrimes();
        }

        return super.getAtom(l, strictGreek, testing, forPart);
    }

    public void generate() {
        int index = getMol().indexOf(getAtom(kind.specialLocant));
        // Beta reverses the stored chirality at the special atom, no alpha/beta clears it to 0,
        // and alpha keeps it as stored.
        if (SimpleLocant.Beta.equals(alphaBeta)) {
            getMol().setChirality(index, Chem.reverseChirality(getMol().getChirality(index)));
        } else if (alphaBeta == null) {
            getMol().setChirality(index, 0);
        }

        // Wedge directions are read here, while the bonds are still those of the stored structure
        // before the atom edits below.
        saveUpDown();

        Suffix ide = getSuffix("ide");
        // A salt ending with hydro is treated as if no "ide" suffix were present.
        if (ide instanceof SaltEnding && ((SaltEnding) ide).hasHydro()) {
            ide = null;
        }
        if (ide == null && isSubstituent()) {
            removeSpecialOxy();
        }

        if (ide != null) {
            // For a salt ending, the special oxygen becomes the salt's atom, its locant is dropped
            // and the "yl" suffix name is removed; the suffix itself leaves the list before
            // super.generate().
            if (ide instanceof SaltEnding) {
                MolAtom OH = getSpecialO();
                changeAtom(OH, ((SaltEnding) ide).getMolAtom().getAtno());
                setLocant(OH, null);
                removeSuffixName("yl");
            }
            MolAtom defEster = (MolAtom) getLocantMap().get("defEster");
            if (defEster != null) {
                defEster.putProperty("mergeWithN", Boolean.TRUE);
            }
            suffixes.remove(ide);
        }
        super.generate();
    }

    /**
     * Stores the up/down bond stereo of chiral atoms as atom data.
     */
    private void saveUpDown() {
        Molecule m = getMol();
        Chem.cleanIfNeeded(m);

        for (MolAtom a : m.getAtomArray()) {
            if (m.getChirality(m.indexOf(a)) != 0) {
                for (MolBond b : a.getBondArray()) {
                    int upDown = b.getStereo1(a);
                    if (upDown != 0) {
                        // The first wedge bond of a chiral atom attaches its direction as data. If
                        // the atom already carries the property, it is removed instead and the
                        // bond scan stops.
                        if (a.getProperty("stereo_atom_check_up_down") != null) {
                            a.removeProperty("stereo_atom_check_up_down");
                            break;
                        } else {
                            attachData(m, a, "stereo_atom_check_up_down", upDown);
                        }
                    }
                }
            }
        }
        m.setDim(0);
    }

    private void removeSpecialOxy() {
        MolAtom o = getSpecialO();
        removeAtom(o);
    }

    private MolAtom getSpecialO() {
        // The oxygen neighbour of the atom at the kind's special locant.
        return getNeighbourOH(getAtom(kind.specialLocant), 8);
    }

    public boolean isEsterParent(boolean explicitEsterOnly) {
        // Sugars count as ester parents unless only explicit esters are wanted.
        if (explicitEsterOnly)
            return false;
        return true;
    }
}

package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * A characteristic group of a single terminal atom: hydroxy (ol), amino
 * (amine), oxo (one), imino (imine), their chalcogen analogues and their
 * ions. Halogens are returned as {@link Halogen} parts, since they are only
 * expressed as prefixes.
 */
class SimpleGroup extends CharacteristicGroup {

    private static final GroupDictionary.Structure HYDROXY = group(17, 0, "ol", "hydroxy", "[OH]");
    private static final GroupDictionary.Structure SULFANYL = group(17, 1, "thiol", "sulfanyl", "[SH]");
    private static final GroupDictionary.Structure SELANYL = group(17, 2, "selenol", "selanyl", "[SeH]");
    private static final GroupDictionary.Structure TELLANYL = group(17, 3, "tellurol", "tellanyl", "[TeH]");

    private static final GroupDictionary.Structure OXIDO = group(4, 0, "olate", "oxido", "[O-]");
    private static final GroupDictionary.Structure SULFIDO = group(4, 1, "thiolate", "sulfido", "[S-]");
    private static final GroupDictionary.Structure SELENIDO = group(4, 2, "selenolate", "selenido", "[Se-]");
    private static final GroupDictionary.Structure TELLURIDO = group(4, 3, "tellurolate", "tellurido", "[Te-]");

    private static final GroupDictionary.Structure OXO = group(16, 0, "one", "oxo", "[O]");
    private static final GroupDictionary.Structure SULFANYLIDENE = group(16, 1, "thione", "sulfanylidene", "[S]");
    private static final GroupDictionary.Structure SELANYLIDENE = group(16, 2, "selone", "selanylidene", "[Se]");
    private static final GroupDictionary.Structure TELLANYLIDENE = group(16, 3, "tellone", "telluranylidene", "[Te]");

    private static final GroupDictionary.Structure AMINO = group(19, 0, "amine", "amino", "[NH2]");
    private static final GroupDictionary.Structure AZANIUMYL = group(6, 0, "aminium", "azaniumyl", "[NH3+]");
    private static final GroupDictionary.Structure AZANIDYL = group(4, 4, "aminide", "azanidyl", "[NH-]");
    private static final GroupDictionary.Structure IMINO = group(20, 0, "imine", "imino", "[NH]");
    private static final GroupDictionary.Structure IMINIO = group(6, 1, "iminium", "iminio", "[NH2+]");

    private static GroupDictionary.Structure group(int suffix1, int suffix2, String suffixName, String prefixName, String query) {
        GroupDictionary.Structure res = new GroupDictionary.Structure(suffix1, suffix2, 0, suffixName, prefixName, query);
        res.needLocant = true;
        return res;
    }

    private SimpleGroup(MolAtom root, MolAtom start, GroupDictionary.Structure group) {
        super(root, null, start, group, false, group.getPrefixName(), false, null);
        atoms = new MolAtom[] {SubmoleculeBuilder.originalAtom(start)};
    }

    /**
     * Whether the atom is a terminal group bonded by a single bond: OH, SH,
     * SeH, TeH, their anions, NH2, NH3+, NH-, or a halogen.
     */
    static boolean isGroup(MolAtom a) {
        a = SubmoleculeBuilder.originalAtom(a);
        if (!isTerminal(a, MolBond.SINGLE)) {
            return false;
        }
        int h = Chem.getHCount(a);
        int charge = a.getCharge();
        switch (a.getAtno()) {
            case 8:
            case 16:
            case 34:
            case 52:
                return charge == 0 && h == 1 || charge == -1 && h == 0;
            case 7:
                return charge == 0 && h == 2 || charge == 1 && h == 3 || charge == -1 && h == 1;
            case 9:
            case 17:
            case 35:
            case 53:
                return charge == 0 && h == 0;
            default:
                return false;
        }
    }

    /**
     * Whether the atom is a terminal group bonded by a double bond: =O, =S,
     * =Se, =Te, =NH or =NH2+.
     */
    static boolean isGroup2(MolAtom a) {
        a = SubmoleculeBuilder.originalAtom(a);
        if (!isTerminal(a, MolBond.DOUBLE)) {
            return false;
        }
        int h = Chem.getHCount(a);
        int charge = a.getCharge();
        switch (a.getAtno()) {
            case 8:
            case 16:
            case 34:
            case 52:
                return charge == 0 && h == 0;
            case 7:
                return charge == 0 && h == 1 || charge == 1 && h == 2;
            default:
                return false;
        }
    }

    private static boolean isTerminal(MolAtom a, int bondType) {
        return a.getBondCount() == 1 && a.getBond(0).getType() == bondType && a.getRadicalCount() == 0
                && a.getBond(0).getOtherAtom(a).getAtno() != 138;
    }

    /**
     * Creates the group of the start atom bonded to the parent by the given bond.
     * @param bond the bond to the parent (of the whole molecule), or null
     * @param start the group atom
     */
    static Part create(MolBond bond, MolAtom start) {
        MolAtom global = SubmoleculeBuilder.originalAtom(start);
        MolAtom root = null;
        if (bond != null && (bond.getAtom1() == global || bond.getAtom2() == global)) {
            root = bond.getOtherAtom(global);
        }
        return create(root, start, bond == null ? bondType(global) : bond.getType());
    }

    /**
     * Creates the group of the start atom bonded to the root atom.
     */
    static Part create(MolAtom root, MolAtom start) {
        MolAtom global = SubmoleculeBuilder.originalAtom(start);
        MolBond bond = null;
        if (root != null) {
            bond = SubmoleculeBuilder.originalAtom(root).getBondTo(global);
            if (bond == null) {
                bond = root.getBondTo(start);
            }
        }
        return create(root, start, bond == null ? bondType(global) : bond.getType());
    }

    private static int bondType(MolAtom a) {
        return a.getBondCount() == 1 ? a.getBond(0).getType() : MolBond.SINGLE;
    }

    private static Part create(MolAtom root, MolAtom start, int bondType) {
        MolAtom a = SubmoleculeBuilder.originalAtom(start);
        if (bondType == MolBond.SINGLE && Chem.isHalogen(a)) {
            return new Halogen(root, start);
        }
        GroupDictionary.Structure group = structure(a, bondType);
        if (group == null) {
            throw new IUPACNamer.Failure("Not a one-atom characteristic group: " + a.getSymbol());
        }
        return new SimpleGroup(root, start, group);
    }

    private static GroupDictionary.Structure structure(MolAtom a, int bondType) {
        int charge = a.getCharge();
        int atno = a.getAtno();
        if (bondType == MolBond.SINGLE) {
            switch (atno) {
                case 8:
                    return charge < 0 ? OXIDO : HYDROXY;
                case 16:
                    return charge < 0 ? SULFIDO : SULFANYL;
                case 34:
                    return charge < 0 ? SELENIDO : SELANYL;
                case 52:
                    return charge < 0 ? TELLURIDO : TELLANYL;
                case 7:
                    return charge > 0 ? AZANIUMYL : charge < 0 ? AZANIDYL : AMINO;
                default:
                    return null;
            }
        } else if (bondType == MolBond.DOUBLE) {
            switch (atno) {
                case 8:
                    return OXO;
                case 16:
                    return SULFANYLIDENE;
                case 34:
                    return SELANYLIDENE;
                case 52:
                    return TELLANYLIDENE;
                case 7:
                    return charge > 0 ? IMINIO : IMINO;
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Returns the group of start bonded to root (both of the whole molecule),
     * or null if it is not a one-atom group.
     */
    static Part lookup(MolAtom root, MolAtom start) {
        if (root == null || start == null) {
            return null;
        }
        MolAtom r = SubmoleculeBuilder.originalAtom(root);
        MolAtom s = SubmoleculeBuilder.originalAtom(start);
        MolBond bond = r.getBondTo(s);
        if (bond == null) {
            return null;
        }
        switch (bond.getType()) {
            case MolBond.SINGLE:
                if (!isGroup(s)) {
                    return null;
                }
                break;
            case MolBond.DOUBLE:
                if (!isGroup2(s)) {
                    return null;
                }
                break;
            default:
                return null;
        }
        return create(root, start, bond.getType());
    }

    /**
     * The juniority of a charged atom as a suffix (anions before cations).
     */
    static int ionSeniority(MolAtom atom) {
        int charge = SubmoleculeBuilder.originalAtom(atom).getCharge();
        if (charge == 0) {
            return -1;
        }
        return GroupDictionary.Structure.seniority(charge < 0 ? 4 : 6, Chem.seniority(atom.getAtno()), 0);
    }

    /**
     * Prefixes the name with the nuclide of the atom if it is an isotope, e.g.
     * "(<sup>37</sup>Cl)chloro". The same string is returned otherwise.
     */
    static String printIsotope(MolAtom atom, String name) {
        if (atom == null) {
            return name;
        }
        MolAtom a = SubmoleculeBuilder.originalAtom(atom);
        int massno = a.getMassno();
        if (massno == 0) {
            return name;
        }
        String mass;
        if (State.getState() != null && State.getOptions().unicode) {
            mass = TextUtils.unicodeSuperscriptNumber(massno);
        } else {
            mass = Integer.toString(massno);
        }
        return "(" + mass + a.getSymbol() + ")" + name;
    }

    /**
     * The charge of the group atom: 0 for aniline, 1 for anilinium, -1 for anilinide.
     */
    int getGroupCharge() {
        return SubmoleculeBuilder.originalAtom(radical).getCharge();
    }

    @Override
    int getCharge() {
        int charge = getGroupCharge();
        if (charge != 0) {
            return charge;
        }
        return super.getCharge();
    }

    @Override
    boolean isAmine() {
        return SubmoleculeBuilder.originalAtom(radical).getAtno() == 7 && group.suffixName.startsWith("amin");
    }

    /**
     * The groups can be suffixes on carbon only; on other atoms hydroxy and
     * amino are also suffixes of the parent hydrides of boron, silicon,
     * phosphorus and their congeners (silanol, phosphanamine).
     */
    @Override
    int suffixJuniority() {
        if (root != null) {
            MolAtom r = SubmoleculeBuilder.originalAtom(root);
            int atno = r.getAtno();
            if (atno != 6) {
                boolean singleBonded = group == HYDROXY || group == SULFANYL || group == SELANYL || group == TELLANYL
                        || group == AMINO;
                if (!singleBonded || !isHydrideParent(atno)) {
                    return -1;
                }
            }
        }
        return super.suffixJuniority();
    }

    private static boolean isHydrideParent(int atno) {
        switch (atno) {
            case 5:
            case 14:
            case 15:
            case 32:
            case 33:
            case 50:
            case 51:
            case 82:
            case 83:
                return true;
            default:
                return false;
        }
    }
}

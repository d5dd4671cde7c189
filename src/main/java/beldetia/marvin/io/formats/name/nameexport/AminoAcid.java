/*
 * Recognises amino-acid superatoms (atoms with atomic number 135 whose symbol is a known residue
 * abbreviation) and turns them into full names and acyl names. The symbol is parsed into an
 * optional D-/L- or N-methyl prefix plus a three- or four-letter code, which is looked up in a
 * fixed table. Acyl names come from `acylNameStart` trimming the full name and, when a root atom
 * is given, from the atom on the far side of the crossing bond that `findAtomConnectedTo` finds by
 * briefly expanding the group.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

class AminoAcid {

    static boolean isAminoAcid(MolAtom a) {
        return getAminoAcidName(a) != null;
    }

    /**
     * A chain counts only when it is a single amino-acid atom; longer chains always give false.
     */
    static boolean isAminoAcid(MolAtom[] chain) {
        return chain.length == 1 && isAminoAcid(chain[0]);
    }

    /**
     * Returns null for any atom whose atomic number is not 135, for a null symbol, and for an
     * unknown code. For example "D-Ala" (length 5, '-' second) and "DAla" (length 4) both give
     * "D-alanine", and "MeAla" gives "N-methylalanine".
     */
    static String getAminoAcidName(MolAtom a) {
        if (a.getAtno() != 135) {
            return null;
        }

        String sym = a.getSymbol();
        if (sym == null) {
            return null;
        }
        String prefix = null;
        // Only the last three characters are kept after a D/L descriptor, so four-letter codes
        // such as "5Hyl" are untouched: their first character is not D or L.
        if (sym.length() == 4 || (sym.length() == 5 && sym.charAt(1) == '-')) {
            char descriptor = sym.charAt(0);
            if (descriptor == 'D' || descriptor == 'L') {
                prefix = descriptor + "-";
                sym = sym.substring(sym.length() - 3);
            }
        }
        // The N-methyl check needs at least five characters so that "Met" is not read as a methyl
        // prefix. It replaces any D/L prefix set above.
        if (sym.startsWith("Me") && sym.length() >= 5) {
            prefix = "N-methyl";
            sym = sym.substring(2);
        }
        String res = getAminoAcidName(sym);
        if (res == null) return null;
        if (prefix == null) return res;
        return prefix + res;
    }

    private static String getAminoAcidName(String sym) {
        // Interning makes the `==` comparisons below match, because string literals are interned
        // too.
        sym = sym.intern();
        // Amino acids
        if (sym == "Ala") return "alanine";
        if (sym == "Arg") return "arginine";
        if (sym == "Asn") return "asparagine";
        if (sym == "Asp") return "aspartic acid";
        if (sym == "Cys") return "cysteine";
        if (sym == "Gln") return "glutamine";
        if (sym == "Glu") return "glutamic acid";
        if (sym == "Gly") return "glycine";
        if (sym == "His") return "histidine";
        if (sym == "Ile") return "isoleucine";
        if (sym == "Leu") return "leucine";
        if (sym == "Lys") return "lysine";
        if (sym == "Met") return "methionine";
        if (sym == "Phe") return "phenylalanine";
        if (sym == "Pro") return "proline";
        if (sym == "Ser") return "serine";
        if (sym == "Thr") return "threonine";
        if (sym == "Trp") return "tryptophan";
        if (sym == "Tyr") return "tyrosine";
        if (sym == "Val") return "valine";
        if (sym == "5Hyl") return "5-hydroxylysine";
        if (sym == "3Hyp") return "3-hydroxyproline";
        if (sym == "4Hyp") return "4-hydroxyproline";
        if (sym == "Abu") return "2-aminobutyric acid";
        if (sym == "Aib") return "2-aminoisobutyric acid";
        if (sym == "Orn") return "ornithine";
        if (sym == "Sar") return "sarcosine";
        if (sym == "Thi") return "β-(2-thienyl)-L-alanine";
        if (sym == "Nva") return "norvaline";
        if (sym == "Nle") return "norleucine";
        if (sym == "aIle") return "alloisoleucine";
        if (sym == "aThr") return "allothreonine";
        if (sym == "pGlu") return "pyroglutamic acid";

        return null;
    }

    static String acylName(MolAtom a) {
        return acylName(a, null);
    }

    /**
     * Gives "alanyl" for alanine. When `root` is bonded to this group through an atom other than
     * carbon or nitrogen, that atom's symbol is inserted, e.g. "alan-O-yl" for an oxygen.
     */
    static String acylName(MolAtom a, MolAtom root) {
        MolAtom radical = null;
        if (root != null) {
            radical = findAtomConnectedTo(root, a);
        }
        String acylNameStart = acylNameStart(a);
        if (radical == null || radical.getAtno() == 6 || radical.getAtno() == 7) {
            return acylNameStart + "yl";
        } else {
            return acylNameStart +  "-" + radical.getSymbol() + "-" + "yl";
        }
    }

    /**
     * The atom must be an amino acid, because a null name would fail on `base.length()`. A D-/L-
     * prefix is split off and put back after trimming. "N-methylalanine" is not split, because its
     * first character is not D or L, so it is trimmed whole to "N-methylalan".
     */
    private static String acylNameStart(MolAtom a) {
        String base = getAminoAcidName(a);
        String prefix = "";
        if (base.length() > 2 && base.charAt(1) == '-' && (base.charAt(0) == 'D' || base.charAt(0) == 'L')) {
            prefix = base.substring(0, 2);
            base = base.substring(2);
        }
        if (base.equals("cysteine")) {
            return prefix + "cystein";
        } else if (base.equals("tryptophan")) {
            return prefix + "tryptoph";
        } else if (base.equals("aspartic acid") || base.equals("glutamic acid")) {
            SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
            MolAtom attach = findCarbonAttachment(sg);
            MolAtom neighbour = findNeighbour(attach, 6);
            boolean alpha = findNeighbour(neighbour, 7) != null;
            if (base.equals("aspartic acid")) {
                return prefix + (alpha ? "α-aspart" : "β-aspart");
            } else {
                return prefix + (alpha ? "α-glutam" : "γ-glutam");
            }
        } else if (base.equals("glutamine") || base.equals("asparagine")) {
            return prefix + base.substring(0, base.length() - 1);
        }
        // Default trimming examples: "2-aminobutyric acid" loses "ic acid" to give "2-aminobutyr",
        // and "alanine" loses its last three letters to give "alan".
        if (base.endsWith("ic acid")) {
            return prefix + base.substring(0, base.length() - 7);
        } else {
            return prefix + base.substring(0, base.length() - 3);
        }
    }

    /**
     * Returns the atom at the other end of the superatom's crossing bond that touches the given
     * root atom, or null if there is no such bond.
     */
    static MolAtom findAtomConnectedTo(MolAtom root, MolAtom superAtom) {
        // Both atoms are mapped back through `SubmoleculeBuilder.originalAtom` first, so that the
        // bond comparison below is made against the original atoms.
        root = SubmoleculeBuilder.originalAtom(root);
        superAtom = SubmoleculeBuilder.originalAtom(superAtom);
        SgroupAtom sga = (SgroupAtom) superAtom;
        SuperatomSgroup sg = sga.getSgroup();
        boolean expanded = false;
        try {
            // The group is kept expanded while its crossing bonds are looked up
            expanded = sg.expand(0);
            MolBond[] crosses = sg.findCrossingBonds();
            for (int i = crosses.length; --i >= 0;) {
                MolBond b = crosses[i];
                if (b.getAtom1() == root) {
                    return b.getAtom2();
                } else if (b.getAtom2() == root) {
                    return b.getAtom1();
                }
            }
            return null;
        } finally {
            // The group is contracted only if this call expanded it. Doing this in `finally`
            // restores the group on both the return paths and on exceptions.
            if (expanded) {
                sg.contract(0);
            }
        }
    }

    /**
     * Bound attachment atoms that are carbon are preferred. Otherwise any carbon in the group with
     * a nonzero attach value is used. Returns null if neither exists.
     */
    private static MolAtom findCarbonAttachment(SuperatomSgroup sg) {
        MolAtom[] attachments = sg.getBoundAttachAtoms();
        for (int i = attachments.length; --i >= 0;) {
            MolAtom neighbour = attachments[i];
            if (neighbour.getAtno() == 6) {
                return neighbour;
            }
        }
        for (int i = sg.getAtomCount(); --i >= 0;) {
            MolAtom a = sg.getAtom(i);
            if (a.getAtno() == 6 && a.getAttach() != 0) {
                return a;
            }
        }

        return null;
    }

    private static MolAtom findNeighbour(MolAtom a, int atno) {
        for (int i = a.getBondCount(); --i >= 0;) {
            MolAtom neighbour = a.getLigand(i);
            if (neighbour.getAtno() == atno) {
                return neighbour;
            }
        }
        return null;
    }

    /**
     * An amino acid is the parent when nothing is linked at its carbon attachment. It is also the
     * parent when the linked atom has atomic number other than 135 and has exactly one bond.
     */
    static boolean isParentAminoAcid(MolAtom a) {
        if (!isAminoAcid(a)) {
            return false;
        }
        SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
        MolAtom C = findCarbonAttachment(sg);
        if (C == null) {
            assert false : "An amino acid should always have a carbon attachment point";
            return false;
        }
        MolAtom neighbour = findAtomConnectedTo(C, a);
        if (neighbour == null || (neighbour.getAtno() != 135 && neighbour.getBondCount() == 1)) {
            return true;
        }
        return false;
    }
}

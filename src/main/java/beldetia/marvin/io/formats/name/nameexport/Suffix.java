/*
 * Names a suffix group together with the substituents on its radical atom. computePrefixName gives
 * each substituent locant 0 when it sits on the radical atom itself and an N locant otherwise,
 * adds the stereo bonds of the original molecule, then writes stereo descriptors, substituents and
 * the suffix in that order. getName turns three suffixes into parent-hydride names when the
 * radical atom is not a radical.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class Suffix extends SubstituablePart {

    String suffix; // eg. "amide", "oic acid"

    Suffix(Molecule m, MolAtom radical, String suffix) {
        super(m);
        this.suffix = suffix;
        this.radical = radical;
    }

    @Override
    String computePrefixName() {
        if (substituents == null) {
            return suffix;
        }
        StringBuffer res = new StringBuffer();
        Modifiers mod = new Modifiers(this);
        // Walks the substituents from last to first.
        for (int i = substituents.length; --i >= 0; ) {
            Part substituent = substituents[i];
            int root;
            if (SubmoleculeBuilder.originalAtom(substituent.root) == SubmoleculeBuilder.originalAtom(radical)) {

                // E.g. methanedifluoro (CF2), where CF2 is actually C;F;F,
                // or  N'(N'-dichlorosulfanyl)methylidene}formamide

                // Works also for nitrogen, because root is not used
                // when substituent.needsLocants() is true
                // (CNOCl => methyl oxy carbamoyl chloride)
                root = 0
                ;
                // A substituent on the radical atom loses its ending unless it needs locants, and
                // it must then be a SimplePart.
                if (!substituent.needsLocants()) {
                    ((SimplePart)substituent).modifiers.setEnding(-1, null);
                }
            } else {
                root = Util.groupLocant("N");
            }

            // Nitrogen substituents are not glued to the suffix.
            if (substituent.root.getAtno() != 7) {
                substituent.glueToSuffix();
            }

            mod.addSubstituent(root, substituent);
        }

        // Example: Cc12ccc(C)cc1CCC2N=C(Nc1ccccc1)Nc1cccc(C)c1C  HSCUXWLKHKDHBG-PHDIDXHHSA-N
        // with this part, the Suffix name is the correct one.
        // Expl.: [H](C=1C=CC=2CC[C@]([C@](CC2C1)([H])N=C(Nc1ccccc1)Nc1cccc(c1C)C)([H])C)([H]) HSCUXWLKHKDHBG-DDRZBDAQSA-N
        int bondIndex = originalMolecule.getBondCount();
        // Every bond whose ends have a nonzero stereo value from the Canonicalizer is passed on
        // with its atom indexes in the original molecule.
        while (--bondIndex >= 0) {
            MolBond b = originalMolecule.getBond(bondIndex);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            if (Canonicalizer.getStereo(a1, a2) != 0) {
            	mod.addBond(b.getType(), originalMolecule.indexOf(a1), originalMolecule.indexOf(a2));
            }
        }

        mod.printStereoDescriptors(null, null, res);
        mod.printSubstituents(null, null, null, res);
        res.append(suffix);
        return res.toString();
    }

    @Override
    String getName() {
        if (Chem.isRadical(radical)) {
            return getPrefixName();
        }
        String suffix;
        // Compared by identity, so suffix must hold the same interned literal.
        if (this.suffix == "carbonyl") {
            suffix = "methanone";
        } else if (this.suffix == "carbothioyl") {
            suffix = "methanethione";
        } else if (this.suffix == "carboximidoyl") {
            suffix = "methanimine";
        } else {
            // Any other suffix has no such form and aborts naming with a Failure.
            throw new IUPACNamer.Failure("unhandled case: " + this.suffix);
        }

        return printSubstituted(substituents, suffix, this);
    }

    static String printSubstituted(Part[] substituents, String suffixName, Part suffix) {
        StringBuffer res = new StringBuffer();
        Modifiers m = new Modifiers(suffix);
        if (substituents != null) {
            for (int i = substituents.length; --i >= 0; ) {
                // Every substituent gets locant 0 here, and appendRemovingVowel then joins the
                // hydride name, e.g. "methanone".
                m.addSubstituent(0, substituents[i]);
            }
        }
        m.printStereoDescriptors(null, null, res);
        m.printSubstituents(null, null, null, res);
        Util.appendRemovingVowel(suffixName, res);
        return res.toString();
    }

    @Override
    Part getRealParent(MolAtom atom) {
        if (atom == SubmoleculeBuilder.originalAtom(radical)) {
            return this;
        }
        return super.getRealParent(atom);
    }
}

/*
 * Builds an amino acid from its stored template and lets a beta or gamma locant move the amine
 * nitrogen to another carbon. consume must run before createParentMolecule, because consume sets
 * aminePosition, which createParentMolecule reads. createParentMolecule detaches the nitrogen,
 * rebonds it to the carbon tagged with the Greek letter or its number, and carries the stereo flag
 * across. A substituent without a locant that is another amino acid or an acyl group is joined
 * through the amine N, forming a peptide or amide bond. The ester and acid checks decide how the
 * token is treated as a parent.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class AminoAcidStr extends StructureToken {

    AminoAcidStr(String name, String struc) {
        super(name, struc);
        defaultStereo = 3;
    }

    /**
     * Set only by consume for a beta or gamma locant. While it is null, createParentMolecule
     * leaves the template's nitrogen where it is.
     */
    private Locant aminePosition = null;

    /**
     * Accepts locants only when no multiplier is given (mul -1). Alpha is the default position and
     * changes nothing, and beta on a phenylalanine name is also accepted unchanged. Other beta or
     * gamma locants record the new amine position, and anything else returns false.
     */
    @Override
    public boolean consume(LocantList locants, int mul) {
        if (mul == -1) {
            if (locants.isAlpha()) {
                return true;
            } else if (locants.isBeta() && getName().startsWith("phenylalan")) {
                return true;
            } else if (locants.isBeta() || locants.isGamma()) {
                aminePosition = locants.getLocant(0);
                return true;
            }
        }
        return false;
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule res = super.createParentMolecule();
        if (aminePosition != null) {
            MolAtom amine = getAmine(res);
            assert amine.getBondCount() == 1;
            MolBond formerAmineBond = amine.getBond(0);
            MolAtom formerConnectionPoint = amine.getLigand(0);
            // Chirality is read from the old carbon before its bond is removed and written onto
            // the new carbon after the nitrogen is bonded there, so the stereo flag moves with the
            // amine.
            int chirality = res.getChirality(res.indexOf(formerConnectionPoint));
            res.removeBond(formerAmineBond);
            MolAtom connectionPoint = getGreekAtom(aminePosition, res);
            assert res.contains(connectionPoint);
            res.add(new MolBond(amine, connectionPoint));
            res.setChirality(res.indexOf(connectionPoint), chirality);
        }
        return res;
    }

    /**
     * Returns the first nitrogen in atom order, or null when the molecule has none.
     */
    private MolAtom getAmine(Molecule res) {
        for (MolAtom a : res.getAtomArray()) {
            if (a.getAtno() == 7) {
                return a;
            }
        }
        return null;
    }

    /**
     * Finds an atom tagged with either the Greek locant's text or its number: beta looks for its
     * own text or "3", gamma for its own text or "4". The first atom carrying either keyword is
     * returned.
     */
    private MolAtom getGreekAtom(Locant aminePosition, Molecule res) {
        String key1 = aminePosition.toString();
        String key2;
        if (aminePosition.equals(SimpleLocant.Beta )) {
            key2 = "3";
        } else if (aminePosition.equals(SimpleLocant.Gamma )) {
            key2 = "4";
        } else {
            throw new RuntimeException("Unsupport amine modification on amino acid");
        }
        for (MolAtom a : res.getAtomArray()) {
            if (Str.hasKeyword(a, key1) || Str.hasKeyword(a, key2)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public boolean needsLocant() {
        return false;
    }

    /**
     * A substituent without a locant that is an amino acid, or whose radical is a carbon
     * double-bonded to oxygen or an analog, attaches to the amine N. Glycinamide uses N' instead.
     * If that nitrogen cannot be substituted, the inherited rules apply.
     */
    @Override
    public MolAtom[] getConnectionPoints(Str substituent) {
        //amine to carboxy or peptide bond
        if (!substituent.hasLocant() && connectsWithPeptideBond(substituent)) {
            Locant amineLocant = AtomLocant.N;
            if (is("glycinamide")) {
                amineLocant = AtomLocant.N_prime;
            }
            MolAtom amine = getAtom(amineLocant);
            if (canSubstitute(amine, true, true)) {
                return new MolAtom[] {amine};
            }
        }
        return super.getConnectionPoints(substituent);
    }

    private boolean isCarboxy(Str substituent) {
        substituent.getParentMol();
        MolAtom radical = substituent.getRadical();
        if (radical == null || radical.getAtno() != 6) {
            return false;
        }
        for (int i = radical.getBondCount(); --i >= 0;) {
            MolBond b = radical.getBond(i);
            if (b.getType() == 2 && Util.isOxygenOrAnalog(b.getOtherAtom(radical))) {
                return true;
            }
        }
        return false;
    }

    private boolean connectsWithPeptideBond(Str substituent) {
        if (substituent instanceof AminoAcidStr) {
            return true;
        }
        if (isCarboxy(substituent)) {
            return true;
        }
        return false;
    }

   /**
    * Unless only explicit esters count, a token whose locant map has an "ester" entry is an ester
    * parent.
    */
   @Override
    public boolean isEsterParent(boolean explicitEsterOnly) {
        if (!explicitEsterOnly) {
            if (getLocantMap().get("ester") != null) {
                return true;
            }
        }
        return super.isEsterParent(explicitEsterOnly);
    }

   /**
    * Amino acids count as acids unless only explicit esters are wanted or the name ends in "yl".
    */
   @Override
    public boolean isAcid(boolean explicitEsterOnly) {
       if (explicitEsterOnly) {
           return false;
       }
       if (name.endsWith("yl")) {
           return false;
        }
       return true;
   }

}

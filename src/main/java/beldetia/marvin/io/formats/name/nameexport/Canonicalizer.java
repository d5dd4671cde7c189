/*
 * Turns a molecule into the form that S2N is given. prepareForS2N first checks the input for query
 * bonds and then works only on a clone. On that clone it expands or contracts groups and computes
 * CIP descriptors. It stores cis/trans constants per bond and atrop constants per atom in the
 * object returned by State.getState(). It then implicitizes hydrogens, dearomatizes, neutralizes
 * some charge pairs, drops removable pseudo atoms and clears extra labels. getStereo reads the
 * stored bond stereo back, keyed by the bond between original atoms.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.calculations.cip.CIPStereoCalculator;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoActivePart;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Collection;
import java.util.HashMap;

/**
 * Some functionality needed to call this module from the S2N plugin.  For
 * details, see {@link #prepareForS2N(beldetia.struc.Molecule)}.
 */
class Canonicalizer
{
    /**
     * Get stereo of the bond between the original atoms of the given atoms,
     * as stored in the state.  Returns 0 if no stereo is stored.
     */
    static int getStereo(MolAtom a, MolAtom b)
    {
        // Both atoms are first mapped with SubmoleculeBuilder.originalAtom, so callers may pass
        // atoms of a derived molecule; the lookup key is the bond between the mapped atoms.
        a = SubmoleculeBuilder.originalAtom(a);
        b = SubmoleculeBuilder.originalAtom(b);
        MolBond bond = a.getBondTo(b);
        final Object value = State.getState().bondStereo.get(bond);
        // A bond that has no entry yields 0, and so does a cis/trans bond whose value was neither
        // Z nor E, because prepareForS2N never stores such a value.
        if (value == null) return 0;
        return ((Integer) value).intValue();
    }

    /**
     * Prepare a molecule to be given to S2N.
     */
    static Molecule prepareForS2N(Molecule m)
    {
        // The check runs on the input before any work is done, and the clone is taken only once it
        // passes.
        rejectUnallowedFeatures(m);
        Molecule res = m.clone();
        // Groups are resolved before the CIP descriptors are computed, so descriptor atom indexes
        // refer to res. Stereo is also read before dearomatization and charge neutralization
        // rewrite bond orders.
        handleGroups(res);
        // Set stereo values.
        State state = State.getState();
        Collection<CIPStereoDescriptorIface> descriptors =
            CIPStereoCalculator.calculateCIPStereoDescriptors(res, true);
        for (CIPStereoDescriptorIface descriptor : descriptors)
        {
            if (descriptor.getType() == CIPStereoDescriptorIface.CIPType.CISTRANS)
            {
                int stereo = stereoConstant(descriptor.getStereoValue());
                // Only Z (128) and E (64) are stored for cis/trans; any other value leaves the
                // bond without an entry.
                if (stereo != 0)
                    state.bondStereo.put(getBond(res, descriptor), stereo);
            }
            if (descriptor.getType() == CIPStereoDescriptorIface.CIPType.ATROP)
            {
                // Unlike the cis/trans case, a 0 constant is still stored here.
                int stereo = stereoConstant(descriptor.getStereoValue());
                StereoActivePart[] stereoActiveParts = descriptor.getStereoActiveParts();
                // The atrop map is created on the first atrop descriptor, so it stays null when
                // the molecule has none.
                if (state.atropStereo == null) state.atropStereo = new HashMap<MolAtom, Integer>();
                for (StereoActivePart part : stereoActiveParts)
                    state.atropStereo.put(res.getAtom(part.getStereoActiveAtom()), stereo);
            }
        }
        // Misc. settings.
        res.implicitizeHydrogens(49072);
        res.dearomatize();
        findMesomers(res);
        canonicalizeZwitterions(res);
        // Remove irrelevant atoms.
        for (MolAtom a : res.getAtomArray())
        {
            // This check can throw for an unsupported pseudo atom, so such a molecule fails only
            // after all earlier steps have run on the clone.
            if (isIrrelevant(a))
                res.removeAtom(a);
        }
        removeLabels(res);
        // Finished.
        return res;
    }

    /**
     * Get the bond between the two stereo active atoms of the given descriptor.
     */
    private static MolBond getBond(Molecule m, CIPStereoDescriptorIface d)
    {
        StereoActivePart[] parts = d.getStereoActiveParts();
        // A cis/trans descriptor is expected to name exactly the two atoms of its bond; this is
        // checked only when assertions are enabled.
        assert parts.length == 2;
        final int atom0 = parts[0].getStereoActiveAtom();
        final int atom1 =
            parts[1].getStereoActiveAtom();
        return m.getAtom(atom0).getBondTo(m.getAtom(atom1));
    }

    /**
     * Map a CIP value to a stereo constant (Z: 128, E: 64, M: 256, P: 128),
     * or 0 for any other value.
     */
    private static int stereoConstant(CIPStereoDescriptorIface.CIPValue v)
    {
        // Z and P share 128, so the constant alone does not tell the two kinds apart; the caller
        // keeps them apart by using bondStereo for cis/trans and atropStereo for atrop.
        if (v == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z) return 128;
        if (v == CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E) return 64;
        if (v == CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.M) return 256;
        if (v == CIPStereoDescriptorIface.CIPValue.AtropStereoIUPACValue.P) return 128;
        return 0;
    }

    /**
     * Check if an atom is irrelevant and should be removed.  Unsupported
     * pseudo atoms are rejected.
     */
    private static boolean isIrrelevant(MolAtom a)
    {
        // Codes 128, 129, 131 and 132 abort with an exception, code 130 marks the atom for
        // removal, and every other atomic number keeps the atom.
        switch (a.getAtno())
        {
            case 128:
            case 129:
            case 131:
            case 132:
                throw IUPACNamer.UnsupportedError.unsupportedPseudoAtom(a.getAtno());
            case 130:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reject query bonds.
     */
    private static void rejectUnallowedFeatures(Molecule m)
    {
        for (MolBond b : m.getBondArray())
        {
            // Every bond is checked, and the first one of type 0, 5, 6 or 7 throws with its type
            // in the message.
            switch (b.getType())
            {
                case 0:
                case 5:
                case 6:
                case 7:
                    throw new IUPACNamer.UnsupportedError("Query bond (" + b.getType() + ")");
                default:
            }
        }
    }

    /**
     * Remove extra labels from the atoms of the molecule.
     */
    private static void removeLabels(Molecule m)
    {
        for (int p = m.getAtomCount(); --p >= 0;)
        {
            final MolAtom a = m.getAtom(p);
            a.setExtraLabel(null);
        }
    }

    /**
     * Non-expandable groups are checked and kept, and expandable ones are contracted or dissolved.
     * The indexes are walked downward, so lower indexes stay valid even if ungrouping takes the
     * current group out of the list.
     */
    private static void handleGroups(Molecule m)
    {
        for (int i = m.getSgroupCount(); --i >= 0;)
        {
            Sgroup g = m.getSgroup(i);
            if (!(g instanceof Expandable))
            {
                // A non-expandable group is rejected only when it is a RepeatingUnitSgroup; any
                // other is left as it is.
                if (forbiddenGroup(g))
                    throw new IUPACNamer.UnsupportedError("unsupported group: " +
                                                          g.getClass().getSimpleName());
                continue;
            }
            Expandable expandableGroup = (Expandable) g;
            // Amino acid and CoA superatoms stay contracted; every other expandable group is
            // ungrouped into its atoms.
            if (keepGroup(g))
                expandableGroup.contract(0);
            else
                m.ungroupSgroup(g);
        }
    }

    private static boolean forbiddenGroup(Sgroup g)
    {
        if (g instanceof RepeatingUnitSgroup)
            return true;
        return false;
    }

    static boolean isCoA(MolAtom a)
    {
        // The match is exact and case-sensitive on the atom symbol.
        return a.getSymbol().equals("CoA");
    }

    /**
     * Whether a superatom group is kept contracted (amino acids and CoA).
     */
    private static boolean keepGroup(Sgroup g)
    {
        if (!(g instanceof SuperatomSgroup))
            return false;
        SgroupAtom sa = ((SuperatomSgroup) g).getSuperAtom();
        if (AminoAcid.isAminoAcid(sa))
            return true;
        if (isCoA(sa))
            return true;
        return false;
    }

    /**
     * Neutralize adjacent non-ring charge pairs by raising the bond order.
     */
    private static void findMesomers(Molecule m)
    {
        for (int p = m.getAtomCount(); --p >= 0;)
        {
            MolAtom pos = m.getAtom(p);
            // Only non-ring atoms with charge +1 can start a pair.
            if (pos.getCharge() != +1 || Chem.isRingAtom(pos))
                continue;
            for (int n = pos.getBondCount(); --n >= 0;)
            {
                MolAtom neg = pos.getLigand(n);
                if (neg.getCharge() != -1 || Chem.isRingAtom(neg))
                    continue;
                MolBond bond = pos.getBond(n);
                // Only single or double bonds are raised, single to double and double to triple; a
                // +1/-1 pair on a single bond, for example, becomes a neutral pair on a double
                // bond.
                if (bond.getType() == 1 || bond.getType() == 2)
                {
                    // A single bond between two atoms of atomic number 7 is left charged.
                    if (pos.getAtno() == 7 && neg.getAtno() == 7 &&
                        bond.getType() == 1)
                        continue;
                    if (pos.getRadical() != 0 || neg.getRadical() != 0)
                        continue;
                    // A positive atom that already carries a bond with cis/trans stereo is left
                    // charged.
                    if (hasCTBond(pos))
                        continue;
                    bond.setType(bond.getType() + 1);
                    pos.setCharge(0);
                    neg.setCharge(0);
                    m.valenceCheck();
                    // After the change the positive atom is neutral, so at most one partner is
                    // paired with it.
                    break;
                }
            }
        }
    }

    /**
     * Whether the atom has a bond with cis/trans stereo (128 or 64).
     */
    private static boolean hasCTBond(MolAtom a)
    {
        for (MolBond b : a.getBondArray())
        {
            // The stereo is read from the atom's parent molecule, so the atom must belong to one.
            final int stereo = a.getParent().getStereo2(b);
            if (stereo == 128 || stereo == 64)
                return true;
        }
        return false;
    }

    /**
     * Neutralize a double bonded positive oxygen together with a negative
     * oxygen on the same center atom.
     */
    private static void canonicalizeZwitterions(Molecule m)
    {
        for (int i = m.getAtomCount(); --i >= 0;)
        {
            MolAtom oxygen = m.getAtom(i);
            if (oxygen.getAtno() == 8 && oxygen.getCharge() == +1 &&
                oxygen.getBondCount() == 1)
            {
                // The positive oxygen must have exactly one bond, and it must be double; the bond
                // order itself is not changed.
                if (oxygen.getBond(0).getType() != 2)
                    continue;
                MolAtom center = oxygen.getLigand(0);
                for (int j = center.getBondCount(); --j >= 0;)
                {
                    MolAtom otherO = center.getLigand(j);
                    // The inner loop does not stop after a match, so every -1 oxygen on the same
                    // center atom is set to 0.
                    if (otherO != oxygen && otherO.getAtno() == 8 &&
                        otherO.getCharge() == -1)
                    {
                        oxygen.setCharge(0);
                        otherO.setCharge(0);
                        m.valenceCheck();
                    }
                }
            }
        }
    }
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.IChemObjectReader;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.ringsearch.RingSearch;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.StereoElementFactory;

/**
 * Molfile and SD records through CDK. The title line is the molecule name, SD data items are molecule
 * properties, and {@code A} (alias) lines are atom aliases that keep the atom's element.
 */
final class Sdf {
    private Sdf() {
    }

    /** Reads one SD record given as its lines, without the {@code $$$$} line. */
    static Molecule read(List<String> lines) throws MolFormatException {
        int end = Math.min(4, lines.size());
        while (end < lines.size() && !lines.get(end).startsWith("M  END") && !lines.get(end).startsWith(">")) {
            end++;
        }
        boolean v3000 = lines.size() > 3 && lines.get(3).contains("V3000");
        StringBuilder block = new StringBuilder();
        Map<Integer, String> aliases = new HashMap<>();
        for (int i = 0; i < end; i++) {
            String line = lines.get(i);
            if (!v3000 && i > 3 && line.startsWith("A  ") && i + 1 < end) {
                try {
                    aliases.put(Integer.parseInt(line.substring(3).trim()) - 1, lines.get(i + 1));
                    i++;
                    continue;
                } catch (NumberFormatException e) {
                    // not an alias line: keep it
                }
            }
            block.append(line).append('\n');
        }
        block.append("M  END\n");
        IAtomContainer ac;
        try (ISimpleChemObjectReader reader = v3000
                ? new MDLV3000Reader(new StringReader(block.toString()), IChemObjectReader.Mode.RELAXED)
                : new MDLV2000Reader(new StringReader(block.toString()), IChemObjectReader.Mode.RELAXED)) {
            ac = reader.read(SilentChemObjectBuilder.getInstance().newAtomContainer());
        } catch (CDKException | IOException | RuntimeException e) {
            throw new MolFormatException("Cannot read molfile \"" + lines.get(0) + "\": " + e.getMessage(), e);
        }
        Molecule m = CdkBridge.fromCdk(ac);
        m.setName(lines.get(0).trim());
        for (Map.Entry<Integer, String> e : aliases.entrySet()) {
            if (e.getKey() >= 0 && e.getKey() < m.getAtomCount()) {
                m.getAtom(e.getKey()).setAliasstr(e.getValue());
            }
        }
        for (int i = end; i < lines.size(); i++) {
            String line = lines.get(i);
            int open = line.indexOf('<');
            int close = line.indexOf('>', open + 1);
            if (!line.startsWith(">") || open < 0 || close < 0) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            while (i + 1 < lines.size() && !lines.get(i + 1).isEmpty() && !lines.get(i + 1).startsWith(">")) {
                value.append(value.length() > 0 ? "\n" : "").append(lines.get(++i));
            }
            m.setProperty(line.substring(open + 1, close), value.toString());
        }
        return m;
    }

    /**
     * A CDK copy of {@code m} for writing: when it has stereo, 2D coordinates are laid out for the copy if the
     * molecule has none, and each tetrahedral centre without a wedge gets one.
     */
    static IAtomContainer forWriting(Molecule m) {
        IAtomContainer ac = CdkBridge.toCdk(m);
        List<ITetrahedralChirality> centres = new ArrayList<>();
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                centres.add((ITetrahedralChirality) se);
            }
        }
        if (!ac.stereoElements().iterator().hasNext()) {
            return ac;
        }
        try {
            if (m.getDim() == 0) {
                new StructureDiagramGenerator().generateCoordinates(ac);
            }
            RingSearch rings = new RingSearch(ac);
            for (ITetrahedralChirality tc : centres) {
                addWedge(ac, tc, rings);
            }
        } catch (CDKException | RuntimeException e) {
            if (m.getDim() == 0) {
                for (IAtom a : ac.atoms()) {
                    a.setPoint2d(null);
                }
            }
        }
        return ac;
    }

    /** Wedges a bond of the centre of {@code tc} (if none is wedged yet) so that the 2D drawing shows it. */
    private static void addWedge(IAtomContainer ac, ITetrahedralChirality tc, RingSearch rings) {
        IAtom centre = tc.getChiralAtom();
        IBond pick = null;
        for (IBond b : ac.getConnectedBondsList(centre)) {
            if (b.getStereo() != null && b.getStereo() != IBond.Stereo.NONE) {
                return;
            }
            if (b.getOrder() == IBond.Order.SINGLE && (pick == null
                    || score(ac, b, centre, rings) > score(ac, pick, centre, rings))) {
                pick = b;
            }
        }
        if (pick == null) {
            return;
        }
        boolean fromBegin = pick.getBegin().equals(centre);
        pick.setStereo(fromBegin ? IBond.Stereo.UP : IBond.Stereo.UP_INVERTED);
        if (!sameConfiguration(ac, tc)) {
            pick.setStereo(fromBegin ? IBond.Stereo.DOWN : IBond.Stereo.DOWN_INVERTED);
        }
    }

    /** Prefers bonds out of rings to atoms that are not stereocentres themselves, and hydrogens. */
    private static int score(IAtomContainer ac, IBond b, IAtom centre, RingSearch rings) {
        IAtom other = b.getOther(centre);
        int s = rings.cyclic(ac.indexOf(centre), ac.indexOf(other)) ? 0 : 2;
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality && ((ITetrahedralChirality) se).getChiralAtom().equals(other)) {
                s -= 1;
            }
        }
        return s + (other.getAtomicNumber() != null && other.getAtomicNumber() == 1 ? 4 : 0);
    }

    /** Whether the configuration the 2D drawing shows at the centre of {@code want} is {@code want}. */
    private static boolean sameConfiguration(IAtomContainer ac, ITetrahedralChirality want) {
        for (IStereoElement<?, ?> se : StereoElementFactory.using2DCoordinates(ac).createAll()) {
            if (se instanceof ITetrahedralChirality
                    && ((ITetrahedralChirality) se).getChiralAtom().equals(want.getChiralAtom())) {
                ITetrahedralChirality got = (ITetrahedralChirality) se;
                IAtom[] a = want.getLigands();
                IAtom[] b = got.getLigands();
                int[] perm = new int[4];
                for (int i = 0; i < 4; i++) {
                    perm[i] = -1;
                    for (int j = 0; j < 4; j++) {
                        if (AtomRef.deref(a[i]) == AtomRef.deref(b[j])) {
                            perm[i] = j;
                        }
                    }
                    if (perm[i] < 0) {
                        return true;
                    }
                }
                int inversions = 0;
                for (int i = 0; i < 4; i++) {
                    for (int j = i + 1; j < 4; j++) {
                        inversions += perm[i] > perm[j] ? 1 : 0;
                    }
                }
                return (inversions % 2 == 0) == (want.getStereo() == got.getStereo());
            }
        }
        return false;
    }

    /** @return the molfile of {@code m}, and when {@code sd} its data items and the {@code $$$$} line */
    static String write(Molecule m, boolean sd) throws IOException {
        IAtomContainer ac = forWriting(m);
        ac.setTitle(m.getName() != null ? m.getName() : "");
        boolean aromaticTypes = false;
        for (IBond b : ac.bonds()) {
            if (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET) {
                try {
                    Kekulization.kekulize(ac);
                } catch (CDKException e) {
                    aromaticTypes = true;
                }
                break;
            }
        }
        StringWriter sw = new StringWriter();
        try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
            w.setWriteAromaticBondTypes(aromaticTypes);
            w.write(ac);
        } catch (CDKException e) {
            throw new IOException("Cannot write molfile: " + e.getMessage(), e);
        }
        String block = sw.toString();
        StringBuilder alias = new StringBuilder();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            String s = a.getAliasstr();
            if (s != null && !s.isEmpty() && !(ac.getAtom(i) instanceof IPseudoAtom)) {
                alias.append(String.format("A  %3d\n", i + 1)).append(s).append('\n');
            }
        }
        int mEndIndex = block.lastIndexOf("M  END");
        StringBuilder sb = new StringBuilder(block.substring(0, mEndIndex)).append(alias).append(block.substring(mEndIndex));
        if (sd) {
            for (String key : m.properties().getKeys()) {
                Object v = m.properties().getObject(key);
                if (v instanceof CharSequence || v instanceof Number || v instanceof Boolean) {
                    sb.append("> <").append(key).append(">\n").append(v).append("\n\n");
                }
            }
            sb.append("$$$$\n");
        }
        return sb.toString();
    }
}

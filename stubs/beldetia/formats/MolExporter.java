// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import io.github.dan2097.jnainchi.InchiStatus;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;

/**
 * Writes molecules. Formats: {@code smiles}, {@code cxsmiles} (also {@code smarts}, {@code cxsmarts}; option
 * {@code u} gives a unique SMILES, option {@code 0} drops the stereo), {@code mol}, {@code sdf}, {@code mrv}
 * (a minimal writer), {@code inchi} and {@code inchikey} (the standard InChI by CDK; options {@code SAbs},
 * {@code AuxNone}, {@code Woff} only), {@code name} (the toolkit's NameExportModule, found by name), and the images
 * {@code png} and {@code svg} (CDK's depiction). Others fail with an IOException.
 */
public class MolExporter implements Closeable {
    private final MoleculeWriter writer;

    public MolExporter(OutputStream os, String fmt) throws IOException {
        writer = new MoleculeWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), fmt);
    }

    public void write(Molecule m) throws IOException {
        writer.write(m);
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    /** @return the molecule in the given format */
    public static String exportToFormat(Molecule m, String fmt) throws IOException {
        return export(m, fmt, null);
    }

    /** @return the molecule in the given format, as bytes (UTF-8 for the text formats) */
    public static byte[] exportToBinFormat(Molecule m, String fmt) throws IOException {
        if (baseFormat(fmt).equals("png")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(depict(m, formatOptions(fmt)).toImg(), "png", png);
            return png.toByteArray();
        }
        return exportToFormat(m, fmt).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return CDK's depiction of the molecule, with the image options {@code wN} (the width and height in pixels)
     * and {@code #RRGGBB} (the background); the other options change nothing in the depiction here
     */
    private static Depiction depict(Molecule m, String opts) throws IOException {
        int width = 200;
        Color background = Color.WHITE;
        for (String o : opts.split(",")) {
            if (o.matches("w\\d+")) {
                width = Integer.parseInt(o.substring(1));
            } else if (o.matches("#\\p{XDigit}{6}")) {
                background = new Color(Integer.parseInt(o.substring(1), 16));
            }
        }
        try {
            return new DepictionGenerator().withSize(width, width).withBackgroundColor(background)
                    .depict(CdkBridge.toCdk(plain(m)));
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot depict the structure: " + e.getMessage(), e);
        }
    }

    /** @return the part of a format string before the options, in lower case */
    static String baseFormat(String fmt) {
        int colon = fmt.indexOf(':');
        return (colon < 0 ? fmt : fmt.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
    }

    /** @return the options of a format string, after the colon; empty if none */
    private static String formatOptions(String fmt) {
        int colon = fmt.indexOf(':');
        return colon < 0 ? "" : fmt.substring(colon + 1);
    }

    /** Exports one molecule; {@code nameModule}, if not null, is an opened name export module to use. */
    static String export(Molecule m, String fmt, MolExportModule nameModule) throws IOException {
        String base = baseFormat(fmt);
        String opts = formatOptions(fmt);
        switch (base) {
            case "smiles": case "cxsmiles": case "smarts": case "cxsmarts":
                return smiles(m, base.startsWith("cx"), opts);
            case "mol":
                return Sdf.write(plain(m), false);
            case "sdf": case "sd":
                return Sdf.write(plain(m), true);
            case "mrv": case "cml":
                return Mrv.HEADER + Mrv.write(m) + Mrv.FOOTER;
            case "inchi": case "inchikey":
                return inchi(m, base.equals("inchikey"), opts);
            case "svg":
                return depict(m, opts).toSvgStr(Depiction.UNITS_PX);
            case "name":
                try {
                    MolExportModule mod = nameModule;
                    if (mod == null) {
                        mod = MFileFormatUtil.createExportModule(fmt);
                        mod.open(fmt);
                    }
                    String res = String.valueOf(mod.convert(m));
                    return res.endsWith("\n") ? res.substring(0, res.length() - 1) : res;
                } catch (MolExportException e) {
                    throw new IOException(e.getMessage(), e);
                }
            default:
                throw new IOException("Export to format \"" + base + "\" is not supported by this stand-in");
        }
    }

    /** @return the root of an R-group molecule that wraps a molecule or reaction, else {@code m} */
    static Molecule plain(Molecule m) {
        if (m instanceof RgMolecule) {
            Molecule root = ((RgMolecule) m).getRoot();
            if (root != null && root != m) {
                return root;
            }
        }
        return m;
    }

    /**
     * @return the standard InChI or InChIKey of the molecule, made by CDK; the only InChI options taken are those
     * that leave the standard InChI as it is: {@code SAbs} (absolute stereo), {@code AuxNone}, {@code Woff}
     */
    private static String inchi(Molecule m, boolean key, String opts) throws IOException {
        for (String o : opts.split("[, ]+")) {
            if (!o.isEmpty() && !o.equals("SAbs") && !o.equals("AuxNone") && !o.equals("Woff")) {
                throw new IOException("InChI option \"" + o + "\" is not supported by this stand-in");
            }
        }
        try {
            InChIGenerator gen = InChIGeneratorFactory.getInstance().getInChIGenerator(CdkBridge.toCdk(plain(m)));
            if (gen.getStatus() == InchiStatus.ERROR) {
                throw new IOException("Cannot write InChI: " + gen.getMessage());
            }
            return key ? gen.getInchiKey() : gen.getInchi();
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot write InChI: " + e.getMessage(), e);
        }
    }

    // --- SMILES ---

    private static String smiles(Molecule m, boolean cx, String opts) throws IOException {
        boolean unique = false;
        boolean stereo = true;
        for (String o : opts.split(",")) {
            o = o.trim();
            unique |= o.startsWith("u");
            stereo &= !o.equals("0");
        }
        Molecule root = plain(m);
        List<Written> atoms = new ArrayList<>();
        String smi;
        if (root instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) root;
            Molecule[][] sides = {r.getReactants(), r.getAgents(), r.getProducts()};
            StringBuilder sb = new StringBuilder();
            for (int s = 0; s < 3; s++) {
                if (s > 0) {
                    sb.append('>');
                }
                List<String> parts = new ArrayList<>();
                List<List<Written>> partAtoms = new ArrayList<>();
                for (Molecule c : sides[s]) {
                    List<Written> ca = new ArrayList<>();
                    parts.add(generate(c, unique, stereo, ca));
                    partAtoms.add(ca);
                }
                Integer[] idx = new Integer[parts.size()];
                for (int i = 0; i < idx.length; i++) {
                    idx[i] = i;
                }
                if (unique) {
                    Arrays.sort(idx, Comparator.comparing(parts::get));
                }
                for (int i = 0; i < idx.length; i++) {
                    sb.append(i > 0 ? "." : "").append(parts.get(idx[i]));
                    atoms.addAll(partAtoms.get(idx[i]));
                }
            }
            smi = sb.toString();
        } else {
            smi = generate(root, unique, stereo, atoms);
        }
        if (!cx) {
            return smi;
        }
        String ext = extension(atoms);
        return ext.isEmpty() ? smi : smi + " |" + ext + "|";
    }

    /**
     * Writes the SMILES of {@code m} and adds to {@code out}, in the order written, each atom's CXSMILES label and
     * radical code.
     */
    private static String generate(Molecule m, boolean unique, boolean stereo, List<Written> out)
            throws IOException {
        IAtomContainer ac = CdkBridge.toCdk(m);
        int n = ac.getAtomCount();
        if (n == 0) {
            return "";
        }
        boolean aromatic = prepareAromaticity(ac, unique);
        int flavor = (stereo ? SmiFlavor.Stereo : 0) | SmiFlavor.AtomicMass
                | (aromatic ? SmiFlavor.UseAromaticSymbols : 0);
        int[] perm = new int[n];
        for (int i = 0; i < n; i++) {
            perm[i] = i;
        }
        if (unique) {
            long[] labels = Canon.label(ac, GraphUtil.toAdjList(ac), SmiFlavor.AtomicMass);
            Integer[] idx = new Integer[n];
            for (int i = 0; i < n; i++) {
                idx[i] = i;
            }
            Arrays.sort(idx, Comparator.comparingLong(i -> labels[i]));
            for (int i = 0; i < n; i++) {
                perm[i] = idx[i];
            }
            ac = permuted(ac, perm);
        }
        int[] order = new int[n];
        String smi;
        try {
            smi = new SmilesGenerator(flavor).create(ac, order);
        } catch (CDKException | RuntimeException e) {
            throw new IOException("Cannot write SMILES: " + e.getMessage(), e);
        }
        Written[] byPos = new Written[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(perm[i]);
            byPos[order[i]] = new Written(label(a, ac.getAtom(i)), a.getRadical());
        }
        out.addAll(Arrays.asList(byPos));
        return smi;
    }

    /**
     * Flags the atoms of aromatic bonds. For a unique SMILES, the aromaticity is perceived anew (Daylight model)
     * so that Kekulé and aromatic input give the same output.
     * @return true if there are aromatic bonds to write with aromatic symbols
     */
    private static boolean prepareAromaticity(IAtomContainer ac, boolean perceive) {
        boolean aromatic = false;
        for (IBond b : ac.bonds()) {
            if (b.isAromatic()) {
                b.getBegin().setIsAromatic(true);
                b.getEnd().setIsAromatic(true);
                aromatic = true;
            }
        }
        if (perceive) {
            try {
                if (aromatic) {
                    Kekulization.kekulize(ac);
                }
                for (IAtom a : ac.atoms()) {
                    a.setIsAromatic(false);
                }
                for (IBond b : ac.bonds()) {
                    b.setIsAromatic(false);
                }
                Aromaticity model = new Aromaticity(ElectronDonation.daylight(),
                        Cycles.or(Cycles.all(), Cycles.relevant()));
                aromatic = model.apply(ac);
            } catch (CDKException | RuntimeException e) {
                // keep the aromaticity as it was
            }
        }
        return aromatic;
    }

    /**
     * Copies {@code ac} with atom {@code perm[k]} at index {@code k}, each bond written from its lower atom index,
     * the bonds sorted, and each cis/trans element referring to the lowest-index neighbours, so that the SMILES
     * written in input order depends only on the permutation.
     */
    private static IAtomContainer permuted(IAtomContainer ac, int[] perm) {
        int n = perm.length;
        int[] rank = new int[n];
        for (int k = 0; k < n; k++) {
            rank[perm[k]] = k;
        }
        IAtomContainer c = ac.getBuilder().newAtomContainer();
        Map<IAtom, IAtom> atomMap = new HashMap<>();
        for (int k = 0; k < n; k++) {
            IAtom old = ac.getAtom(perm[k]);
            try {
                c.addAtom(AtomRef.deref(old).clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            atomMap.put(old, c.getAtom(k));
            atomMap.put(AtomRef.deref(old), c.getAtom(k));
        }
        List<int[]> bonds = new ArrayList<>();
        for (int i = 0; i < ac.getBondCount(); i++) {
            IBond b = ac.getBond(i);
            int x = rank[ac.indexOf(b.getBegin())];
            int y = rank[ac.indexOf(b.getEnd())];
            bonds.add(new int[] {Math.min(x, y), Math.max(x, y), i});
        }
        bonds.sort(Comparator.<int[]>comparingInt(e -> e[0]).thenComparingInt(e -> e[1]));
        Map<IBond, IBond> bondMap = new HashMap<>();
        for (int[] e : bonds) {
            IBond old = ac.getBond(e[2]);
            IBond nb = ac.getBuilder().newInstance(IBond.class, c.getAtom(e[0]), c.getAtom(e[1]), old.getOrder());
            nb.setIsAromatic(old.isAromatic());
            c.addBond(nb);
            IBond added = c.getBond(c.getBondCount() - 1);
            bondMap.put(old, added);
            bondMap.put(BondRef.deref(old), added);
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            IStereoElement<?, ?> ns = se.map(atomMap, bondMap);
            if (ns instanceof IDoubleBondStereochemistry) {
                ns = normalized(c, (IDoubleBondStereochemistry) ns);
            }
            c.addStereoElement(ns);
        }
        return c;
    }

    /** The same cis/trans configuration, given with the lowest-index neighbour on each side, begin side first. */
    private static IDoubleBondStereochemistry normalized(IAtomContainer c, IDoubleBondStereochemistry db) {
        IBond stereoBond = db.getStereoBond();
        IBond[] given = db.getBonds();
        IAtom[] ends = {stereoBond.getBegin(), stereoBond.getEnd()};
        IBond[] carriers = given[0].contains(ends[0]) ? new IBond[] {given[0], given[1]}
                : new IBond[] {given[1], given[0]};
        IDoubleBondStereochemistry.Conformation conf = db.getStereo();
        for (int k = 0; k < 2; k++) {
            IBond best = null;
            for (IBond nb : c.getConnectedBondsList(ends[k])) {
                if (!nb.equals(stereoBond) && (best == null
                        || c.indexOf(nb.getOther(ends[k])) < c.indexOf(best.getOther(ends[k])))) {
                    best = nb;
                }
            }
            if (best != null && !best.equals(carriers[k])) {
                carriers[k] = best;
                conf = conf.invert();
            }
        }
        return new DoubleBondStereochemistry(stereoBond, carriers, conf);
    }

    /** The CXSMILES data of a written atom. */
    private static final class Written {
        final String label;
        final int radical;

        Written(String label, int radical) {
            this.label = label;
            this.radical = radical;
        }
    }

    /** The CXSMILES extension: atom labels and radicals, from the {@link #generate} entries in written order. */
    private static String extension(List<Written> atoms) {
        List<String> parts = new ArrayList<>();
        StringBuilder labels = new StringBuilder("$");
        boolean anyLabel = false;
        TreeMap<Integer, List<String>> radicals = new TreeMap<>();
        for (int i = 0; i < atoms.size(); i++) {
            String label = atoms.get(i).label;
            int radical = atoms.get(i).radical;
            anyLabel |= !label.isEmpty();
            labels.append(i > 0 ? ";" : "").append(escape(label));
            if (radical > 0) {
                radicals.computeIfAbsent(radical, k -> new ArrayList<>()).add(String.valueOf(i));
            }
        }
        if (anyLabel) {
            parts.add(labels.append('$').toString());
        }
        for (Map.Entry<Integer, List<String>> e : radicals.entrySet()) {
            parts.add("^" + e.getKey() + ":" + String.join(",", e.getValue()));
        }
        return String.join(",", parts);
    }

    /** The CXSMILES label of an atom: its alias, or {@code _R<n>} / {@code _AP<n>} for R-group atoms. */
    private static String label(MolAtom a, IAtom cdkAtom) {
        String pseudo = cdkAtom instanceof IPseudoAtom ? ((IPseudoAtom) cdkAtom).getLabel() : null;
        if (a.getAtno() == 134) {
            return "_" + a.getSymbol();
        }
        if (a.getAtno() == 138) {
            return "_AP" + a.getRgroupAttachmentPointOrder();
        }
        String alias = a.getAliasstr();
        if (alias != null) {
            return alias;
        }
        return pseudo != null && !pseudo.equals("*") && a.getAtno() != 131 ? pseudo : "";
    }

    private static String escape(String label) {
        StringBuilder sb = new StringBuilder();
        for (char c : label.toCharArray()) {
            if (c == ';' || c == '$' || c == '|' || c == '&') {
                sb.append("&#").append((int) c).append(';');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}

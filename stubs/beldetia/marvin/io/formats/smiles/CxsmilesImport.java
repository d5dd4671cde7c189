// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point2d;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads SMILES and CXSMILES (a SMILES, then optionally {@code |extension|}, then optionally a title), and reaction
 * SMILES {@code A.B>C>D}. CDK parses the plain SMILES, with the atom order and the aromaticity as written. Of the
 * extension, atom labels {@code $l0;l1;...$} (aliases of real atoms; {@code _R<n>} and {@code _AP<n>} on
 * {@code *}), radicals {@code ^n:i,j} and 2D coordinates {@code (x,y,z;...)} are applied here; other parts are
 * ignored. Query features of the SMILES: an atom list {@code [n,as,p]} becomes atom 128 with that list (read by CDK
 * as its first element, so that the case keeps the aromaticity), and a {@code ~} bond becomes an "any" bond (type 0).
 */
public class CxsmilesImport {
    private static final Pattern RGROUP = Pattern.compile("_R(\\d+)");
    private static final Pattern ATTACH = Pattern.compile("_AP(\\d+)");
    private static final Pattern ATOM_LIST = Pattern.compile("\\[([A-Za-z]+)((?:,[A-Za-z]+)+)\\]");
    private static final Pattern SMILES_ATOM = Pattern.compile("\\[[^\\]]*\\]|Cl|Br|[BCNOPSFIbcnops*]");
    private static final String QUERY = "query";
    private static final ThreadLocal<SmilesParser> PARSER = ThreadLocal.withInitial(() -> {
        SmilesParser p = new SmilesParser(SilentChemObjectBuilder.getInstance());
        p.kekulise(false);
        return p;
    });

    /** @return a molecule to pass to {@link #readMol}; it can also hold a reaction */
    public Molecule createMol() {
        return new RgMolecule();
    }

    /**
     * Parses {@code text} into {@code target}. A reaction becomes the root of {@code target}, which must then be
     * an {@link RgMolecule}.
     * @return false if there was no text
     */
    public boolean readMol(String text, Molecule target) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        read(text, target);
        return true;
    }

    /**
     * Parses (CX)SMILES text into a new molecule, or an {@link RxnMolecule} for reaction SMILES.
     * Also used by the stand-in's {@code MolImporter}.
     */
    public static Molecule importSmiles(String text) throws MolFormatException {
        return read(text, null);
    }

    private static Molecule read(String text, Molecule target) throws MolFormatException {
        String s = text.trim();
        int end = 0;
        while (end < s.length() && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '|') {
            end++;
        }
        String smiles = s.substring(0, end);
        String title = s.substring(end).trim();
        Extension ext = new Extension();
        if (title.startsWith("|")) {
            int close = title.indexOf('|', 1);
            if (close < 0) {
                throw new MolFormatException("Unclosed CXSMILES extension: " + text);
            }
            ext.parse(title.substring(1, close));
            title = title.substring(close + 1).trim();
        }
        Molecule res;
        if (smiles.indexOf('>') >= 0) {
            res = readReaction(smiles, ext, text);
            if (target instanceof RgMolecule) {
                ((RgMolecule) target).setRoot(res);
                res = target;
            } else if (target != null) {
                throw new MolFormatException("A reaction cannot be read into a plain molecule: " + text);
            }
        } else {
            IAtomContainer ac = parse(smiles);
            ext.applyCoordinates(ac, 0);
            if (target == null) {
                res = CdkBridge.fromCdk(ac);
            } else {
                CdkBridge.fromCdk(ac, target);
                res = target;
            }
            applyQuery(ac, res);
            ext.applyAtoms(res, 0);
        }
        if (!title.isEmpty()) {
            res.setName(title);
        }
        return res;
    }

    private static RxnMolecule readReaction(String smiles, Extension ext, String text) throws MolFormatException {
        String[] sides = smiles.split(">", -1);
        if (sides.length != 3) {
            throw new MolFormatException("Bad reaction SMILES: " + text);
        }
        RxnMolecule rxn = new RxnMolecule();
        int offset = 0;
        for (int side = 0; side < 3; side++) {
            for (String part : components(sides[side])) {
                IAtomContainer ac = parse(part);
                ext.applyCoordinates(ac, offset);
                Molecule m = CdkBridge.fromCdk(ac);
                applyQuery(ac, m);
                ext.applyAtoms(m, offset);
                offset += ac.getAtomCount();
                rxn.addComponent(m, side);
            }
        }
        return rxn;
    }

    /** Splits at the dots outside brackets and branches. */
    private static List<String> components(String side) {
        List<String> res = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= side.length(); i++) {
            char c = i < side.length() ? side.charAt(i) : '.';
            if (c == '[' || c == '(') {
                depth++;
            } else if (c == ']' || c == ')') {
                depth--;
            } else if (c == '.' && depth == 0) {
                if (i > start) {
                    res.add(side.substring(start, i));
                }
                start = i + 1;
            }
        }
        return res;
    }

    private static IAtomContainer parse(String smiles) throws MolFormatException {
        // atom lists are read as their first element, "~" as a quadruple bond ("$"); applyQuery restores them
        List<int[]> lists = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        Matcher lm = ATOM_LIST.matcher(smiles);
        while (lm.find()) {
            String[] symbols = (lm.group(1) + lm.group(2)).split(",");
            int[] list = new int[symbols.length];
            for (int i = 0; i < symbols.length; i++) {
                String s = Character.toUpperCase(symbols[i].charAt(0)) + symbols[i].substring(1);
                list[i] = PeriodicSystem.getAtomicNumber(s);
            }
            lists.add(list);
            lm.appendReplacement(sb, "[" + lm.group(1) + "]");
        }
        lm.appendTail(sb);
        boolean anyBond = smiles.indexOf('~') >= 0 && smiles.indexOf('$') < 0;
        String plain = anyBond ? sb.toString().replace('~', '$') : sb.toString();
        IAtomContainer ac;
        try {
            ac = PARSER.get().parseSmiles(plain);
        } catch (InvalidSmilesException | RuntimeException e) {
            throw new MolFormatException("Invalid SMILES: " + smiles + " (" + e.getMessage() + ")", e);
        }
        if (!lists.isEmpty()) {
            // the atoms are in the order of the SMILES; find those written as lists
            Matcher am = SMILES_ATOM.matcher(smiles);
            int atom = 0;
            int list = 0;
            while (am.find()) {
                if (am.group().indexOf(',') >= 0) {
                    ac.getAtom(atom).setProperty(QUERY, lists.get(list++));
                }
                atom++;
            }
        }
        if (anyBond) {
            for (IBond b : ac.bonds()) {
                if (b.getOrder() == IBond.Order.QUADRUPLE) {
                    b.setProperty(QUERY, Boolean.TRUE);
                }
            }
        }
        return ac;
    }

    /** Turns the atoms and bonds that parse marked into atom lists and "any" bonds. */
    private static void applyQuery(IAtomContainer ac, Molecule m) {
        for (int i = 0; i < ac.getAtomCount(); i++) {
            int[] list = ac.getAtom(i).getProperty(QUERY);
            if (list != null) {
                m.getAtom(i).setAtno(128);
                m.getAtom(i).setList(list);
            }
        }
        for (int i = 0; i < ac.getBondCount(); i++) {
            if (ac.getBond(i).getProperty(QUERY) != null) {
                m.getBond(i).setType(0);
            }
        }
    }

    /** The parts of a CXSMILES extension this class applies, by atom index in the whole SMILES. */
    private static final class Extension {
        private final List<String> labels = new ArrayList<>();
        private final Map<Integer, Integer> radicals = new HashMap<>();
        private final List<double[]> coords = new ArrayList<>();

        void parse(String cx) throws MolFormatException {
            int i = 0;
            int n = cx.length();
            while (i < n) {
                char c = cx.charAt(i);
                boolean sectionStart = i == 0 || cx.charAt(i - 1) == ',';
                if (sectionStart && c == '$') {
                    int close = cx.indexOf('$', i + 1);
                    if (close < 0) {
                        throw new MolFormatException("Unclosed atom labels in |" + cx + "|");
                    }
                    String body = cx.substring(i + 1, close);
                    if (!body.startsWith("_AV:")) {
                        splitLabels(body);
                    }
                    i = close + 1;
                } else if (sectionStart && c == '(') {
                    int close = cx.indexOf(')', i);
                    if (close < 0) {
                        throw new MolFormatException("Unclosed coordinates in |" + cx + "|");
                    }
                    for (String xyz : cx.substring(i + 1, close).split(";", -1)) {
                        String[] p = xyz.split(",");
                        double x = p.length > 0 && !p[0].isEmpty() ? Double.parseDouble(p[0]) : 0;
                        double y = p.length > 1 && !p[1].isEmpty() ? Double.parseDouble(p[1]) : 0;
                        coords.add(new double[] {x, y});
                    }
                    i = close + 1;
                } else if (sectionStart && c == '^' && i + 2 < n && cx.charAt(i + 2) == ':') {
                    int code = cx.charAt(i + 1) - '0';
                    i += 3;
                    while (i < n && Character.isDigit(cx.charAt(i))) {
                        int j = i;
                        while (j < n && Character.isDigit(cx.charAt(j))) {
                            j++;
                        }
                        radicals.put(Integer.parseInt(cx.substring(i, j)), code);
                        i = j < n && cx.charAt(j) == ',' ? j + 1 : j;
                    }
                } else {
                    i++;
                }
            }
        }

        void applyCoordinates(IAtomContainer ac, int offset) {
            boolean any = false;
            for (double[] p : coords) {
                any |= p[0] != 0 || p[1] != 0;
            }
            if (!any) {
                return;
            }
            for (int i = 0; i < ac.getAtomCount() && offset + i < coords.size(); i++) {
                double[] p = coords.get(offset + i);
                ac.getAtom(i).setPoint2d(new Point2d(p[0], p[1]));
            }
        }

        void applyAtoms(Molecule m, int offset) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (offset + i < labels.size()) {
                    applyLabel(a, labels.get(offset + i));
                }
                Integer rad = radicals.get(offset + i);
                if (rad != null) {
                    a.setRadical(rad);
                }
            }
        }

        private static void applyLabel(MolAtom a, String label) {
            if (label.isEmpty()) {
                return;
            }
            if (a.getAtno() < 1 || a.getAtno() > 109) {
                Matcher r = RGROUP.matcher(label);
                if (r.matches()) {
                    a.setAtno(134);
                    a.setRgroup(Integer.parseInt(r.group(1)));
                    return;
                }
                Matcher ap = ATTACH.matcher(label);
                if (ap.matches()) {
                    a.setAtno(138);
                    a.setRgroupAttachmentPointOrder(Integer.parseInt(ap.group(1)));
                    return;
                }
            }
            a.setAliasstr(label);
        }

        /** Splits at the semicolons that do not end an {@code &#NN;} entity, and decodes the entities. */
        private void splitLabels(String body) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i <= body.length()) {
                if (i == body.length() || body.charAt(i) == ';') {
                    labels.add(sb.toString());
                    sb.setLength(0);
                    i++;
                    continue;
                }
                int semi = body.indexOf(';', i);
                if (body.startsWith("&#", i) && semi > i + 2 && body.substring(i + 2, semi).matches("\\d+")) {
                    sb.appendCodePoint(Integer.parseInt(body.substring(i + 2, semi)));
                    i = semi + 1;
                } else {
                    sb.append(body.charAt(i++));
                }
            }
        }
    }
}

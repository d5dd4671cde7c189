// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A minimal MRV (CML-like XML) writer and reader: molecules with title, properties, atoms (element, 2D
 * coordinates, charge, isotope, radical, alias, R-group number) and bonds (order, wedge), and reactions.
 * The reader also takes the attribute-array form of CML atom and bond arrays.
 */
final class Mrv {
    static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml>\n";
    static final String FOOTER = "</cml>\n";
    private static final String[] RADICALS =
        {"", "monovalent", "divalent", "trivalent", "divalent1", "divalent3", "trivalent2", "trivalent4"};

    private Mrv() {
    }

    // --- writing ---

    /** @return one MDocument element holding the molecule or reaction */
    static String write(Molecule m) {
        StringBuilder sb = new StringBuilder("<MDocument>\n<MChemicalStruct>\n");
        Molecule root = MolExporter.plain(m);
        if (root instanceof RxnMolecule) {
            RxnMolecule r = (RxnMolecule) root;
            sb.append("<reaction>\n");
            int id = 1;
            String[] lists = {"reactantList", "agentList", "productList"};
            Molecule[][] sides = {r.getReactants(), r.getAgents(), r.getProducts()};
            for (int s = 0; s < 3; s++) {
                sb.append('<').append(lists[s]).append(">\n");
                for (Molecule c : sides[s]) {
                    molecule(c, "m" + id++, sb);
                }
                sb.append("</").append(lists[s]).append(">\n");
            }
            sb.append("</reaction>\n");
        } else {
            molecule(root, "m1", sb);
        }
        return sb.append("</MChemicalStruct>\n</MDocument>\n").toString();
    }

    private static void molecule(Molecule m, String id, StringBuilder sb) {
        sb.append("<molecule molID=\"").append(id).append('"');
        if (m.getName() != null && !m.getName().isEmpty()) {
            sb.append(" title=\"").append(esc(m.getName())).append('"');
        }
        sb.append(">\n");
        StringBuilder props = new StringBuilder();
        for (String key : m.properties().getKeys()) {
            Object v = m.properties().getObject(key);
            if (v instanceof CharSequence || v instanceof Number || v instanceof Boolean) {
                props.append("<property dictRef=\"").append(esc(key)).append("\" title=\"").append(esc(key))
                    .append("\">\n<scalar").append(v instanceof Integer ? " dataType=\"int\"" : "").append('>')
                    .append(esc(v.toString())).append("</scalar>\n</property>\n");
            }
        }
        if (props.length() > 0) {
            sb.append("<propertyList>\n").append(props).append("</propertyList>\n");
        }
        IAtomContainer ac = Sdf.forWriting(m);
        sb.append("<atomArray>\n");
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            sb.append("<atom id=\"a").append(i + 1).append('"');
            int z = a.getAtno();
            if (z == 134) {
                String rg = a.getSymbol().substring(1);
                sb.append(" elementType=\"R\"").append(rg.isEmpty() ? "" : " rgroupRef=\"" + rg + "\"");
            } else {
                sb.append(" elementType=\"").append(z >= 1 && z <= 118 ? a.getSymbol() : "*").append('"');
            }
            Point2d p = i < ac.getAtomCount() ? ac.getAtom(i).getPoint2d() : null;
            if (p != null) {
                sb.append(" x2=\"").append(p.x).append("\" y2=\"").append(p.y).append('"');
            }
            if (a.getCharge() != 0) {
                sb.append(" formalCharge=\"").append(a.getCharge()).append('"');
            }
            if (a.getMassno() != 0) {
                sb.append(" isotope=\"").append(a.getMassno()).append('"');
            }
            if (a.getRadical() > 0 && a.getRadical() < RADICALS.length) {
                sb.append(" radical=\"").append(RADICALS[a.getRadical()]).append('"');
            }
            if (a.getAliasstr() != null) {
                sb.append(" mrvAlias=\"").append(esc(a.getAliasstr())).append('"');
            }
            sb.append("/>\n");
        }
        sb.append("</atomArray>\n<bondArray>\n");
        boolean same = ac.getBondCount() == m.getBondCount();
        for (int j = 0; j < m.getBondCount(); j++) {
            MolBond b = m.getBond(j);
            int t = b.getType();
            IBond cb = same ? ac.getBond(j) : null;
            int i1 = cb != null ? ac.indexOf(cb.getBegin()) : m.indexOf(b.getAtom1());
            int i2 = cb != null ? ac.indexOf(cb.getEnd()) : m.indexOf(b.getAtom2());
            IBond.Stereo st = cb != null && ac.getAtom(i1).getPoint2d() != null ? cb.getStereo() : null;
            if (st == IBond.Stereo.UP_INVERTED || st == IBond.Stereo.DOWN_INVERTED) {
                int swap = i1;
                i1 = i2;
                i2 = swap;
                st = st == IBond.Stereo.UP_INVERTED ? IBond.Stereo.UP : IBond.Stereo.DOWN;
            }
            sb.append("<bond id=\"b").append(j + 1).append("\" atomRefs2=\"a").append(i1 + 1).append(" a").append(i2 + 1)
                .append("\" order=\"").append(t == MolBond.AROMATIC ? "A" : t == MolBond.DOUBLE || t == MolBond.TRIPLE ? Integer.toString(t) : "1").append('"');
            if (st == IBond.Stereo.UP || st == IBond.Stereo.DOWN) {
                sb.append(">\n<bondStereo>").append(st == IBond.Stereo.UP ? 'W' : 'H').append("</bondStereo>\n</bond>\n");
            } else {
                sb.append("/>\n");
            }
        }
        sb.append("</bondArray>\n</molecule>\n");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("\n", "&#10;");
    }

    // --- reading ---

    /** @return the molecules and reactions of the document, in document order */
    static List<Molecule> read(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            try {
                f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception e) {
                // a parser without these features
            }
            DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(null);
            doc = db.parse(in);
        } catch (Exception e) {
            throw new MolFormatException("Cannot read MRV: " + e.getMessage(), e);
        }
        List<Molecule> res = new ArrayList<>();
        collect(doc.getDocumentElement(), res);
        return res;
    }

    private static String tag(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> res = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag(n).equals(tag))) {
                res.add((Element) n);
            }
        }
        return res;
    }

    private static void collect(Element e, List<Molecule> res) throws MolFormatException {
        if (tag(e).equals("molecule")) {
            res.add(molecule(e));
        } else if (tag(e).equals("reaction")) {
            RxnMolecule rxn = new RxnMolecule();
            String[] lists = {"reactantList", "agentList", "productList"};
            for (int s = 0; s < 3; s++) {
                for (Element list : children(e, lists[s])) {
                    for (Element me : children(list, "molecule")) {
                        rxn.addComponent(molecule(me), s);
                    }
                }
            }
            res.add(rxn);
        } else {
            for (Element c : children(e, null)) {
                collect(c, res);
            }
        }
    }

    /** The attributes of each child of an array element, or of its attribute-array form. */
    private static List<Map<String, String>> items(Element array, String itemTag, String idAttr) {
        List<Map<String, String>> res = new ArrayList<>();
        if (array == null) {
            return res;
        }
        List<Element> items = children(array, itemTag);
        if (!items.isEmpty()) {
            for (Element item : items) {
                Map<String, String> map = new HashMap<>();
                NamedNodeMap attrs = item.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
                }
                for (Element st : children(item, "bondStereo")) {
                    map.put("bondStereo", st.getTextContent().trim());
                }
                res.add(map);
            }
            return res;
        }
        NamedNodeMap attrs = array.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            String[] values = attrs.item(i).getNodeValue().trim().split("\\s+");
            for (int k = 0; k < values.length; k++) {
                while (res.size() <= k) {
                    res.add(new HashMap<>());
                }
                res.get(k).put(attrs.item(i).getNodeName(), values[k]);
            }
        }
        if (!res.isEmpty() && !res.get(0).containsKey(idAttr) && !idAttr.isEmpty()) {
            res.clear();
        }
        return res;
    }

    private static Molecule molecule(Element e) throws MolFormatException {
        List<Element> atomArrays = children(e, "atomArray");
        List<Element> bondArrays = children(e, "bondArray");
        List<Map<String, String>> atoms = items(atomArrays.isEmpty() ? null : atomArrays.get(0), "atom", "atomID");
        List<Map<String, String>> bonds = items(bondArrays.isEmpty() ? null : bondArrays.get(0), "bond", "");
        IAtomContainer ac = SilentChemObjectBuilder.getInstance().newAtomContainer();
        Map<String, Integer> ids = new HashMap<>();
        for (Map<String, String> a : atoms) {
            String id = a.containsKey("id") ? a.get("id") : a.get("atomID");
            ids.put(id, ac.getAtomCount());
            ac.addAtom(atom(a));
        }
        for (Map<String, String> b : bonds) {
            String[] refs = b.containsKey("atomRefs2") ? b.get("atomRefs2").trim().split("\\s+")
                : new String[] {b.get("atomRef1"), b.get("atomRef2")};
            Integer i1 = refs.length == 2 ? ids.get(refs[0]) : null;
            Integer i2 = refs.length == 2 ? ids.get(refs[1]) : null;
            if (i1 == null || i2 == null) {
                throw new MolFormatException("MRV bond with unknown atoms: " + b);
            }
            String order = b.getOrDefault("order", "1").toUpperCase(Locale.ROOT);
            IBond.Order o = order.equals("2") || order.equals("D") ? IBond.Order.DOUBLE
                : order.equals("3") || order.equals("T") ? IBond.Order.TRIPLE
                : order.equals("A") ? IBond.Order.UNSET : IBond.Order.SINGLE;
            ac.addBond(i1, i2, o);
            IBond cb = ac.getBond(ac.getBondCount() - 1);
            if (order.equals("A")) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
            }
            String st = b.getOrDefault("bondStereo", "");
            if (st.equals("W")) {
                cb.setStereo(IBond.Stereo.UP);
            } else if (st.equals("H")) {
                cb.setStereo(IBond.Stereo.DOWN);
            }
        }
        boolean coords = ac.getAtomCount() > 0;
        for (IAtom a : ac.atoms()) {
            coords &= a.getPoint2d() != null;
        }
        Molecule m = CdkBridge.fromCdk(ac);
        if (coords) {
            // the stereo the drawing shows, perceived with the H counts of the molecule model
            try {
                for (int i = 0; i < ac.getAtomCount(); i++) {
                    ac.getAtom(i).setImplicitHydrogenCount(m.getAtom(i).getImplicitHcount());
                }
                ac.setStereoElements(StereoElementFactory.using2DCoordinates(ac).createAll());
                CdkBridge.fromCdk(ac, m);
            } catch (RuntimeException ex) {
                // read without stereo
            }
        }
        for (int i = 0; i < atoms.size(); i++) {
            Map<String, String> a = atoms.get(i);
            String alias = a.get("mrvAlias");
            if (alias != null && !(ac.getAtom(i) instanceof IPseudoAtom)) {
                m.getAtom(i).setAliasstr(alias);
            }
            String rad = a.get("radical");
            for (int k = 1; rad != null && k < RADICALS.length; k++) {
                if (RADICALS[k].equals(rad)) {
                    m.getAtom(i).setRadical(k);
                }
            }
        }
        m.setName(e.getAttribute("title"));
        for (Element list : children(e, "propertyList")) {
            for (Element p : children(list, "property")) {
                String key = p.hasAttribute("title") ? p.getAttribute("title") : p.getAttribute("dictRef");
                List<Element> scalars = children(p, "scalar");
                if (!scalars.isEmpty() && scalars.get(0).getAttribute("dataType").equals("int")) {
                    m.setPropertyObject(key, Integer.valueOf(scalars.get(0).getTextContent().trim()));
                } else {
                    m.setProperty(key, scalars.isEmpty() ? p.getTextContent() : scalars.get(0).getTextContent());
                }
            }
        }
        return m;
    }

    private static IAtom atom(Map<String, String> a) throws MolFormatException {
        String sym = a.getOrDefault("elementType", "*");
        IAtom ca;
        int z = sym.equals("R") || sym.equals("*") ? -1 : PeriodicSystem.getAtomicNumber(sym);
        if (z > 0) {
            ca = SilentChemObjectBuilder.getInstance().newAtom();
            ca.setAtomicNumber(z);
            ca.setSymbol(PeriodicSystem.getSymbol(z));
        } else {
            String label = sym.equals("R") ? "R" + a.getOrDefault("rgroupRef", "")
                : a.getOrDefault("mrvAlias", sym);
            ca = SilentChemObjectBuilder.getInstance().newInstance(IPseudoAtom.class, label);
        }
        try {
            if (a.containsKey("formalCharge")) {
                ca.setFormalCharge(Integer.parseInt(a.get("formalCharge")));
            }
            if (a.containsKey("isotope") && z > 0) {
                ca.setMassNumber(Integer.parseInt(a.get("isotope")));
            }
            if (a.containsKey("x2") && a.containsKey("y2")) {
                ca.setPoint2d(new Point2d(Double.parseDouble(a.get("x2")), Double.parseDouble(a.get("y2"))));
            }
        } catch (NumberFormatException e) {
            throw new MolFormatException("Bad number in MRV atom " + a, e);
        }
        return ca;
    }
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import beldetia.formats.MolExporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A molecule: a graph with a name, a comment, properties and S-groups.
 */
public class Molecule extends MoleculeGraph {
    String name = "";
    String comment;
    MPropertyContainer props = new MPropertyContainer();
    List<Sgroup> sgroups = new ArrayList<>();
    MDocument document;
    long endPosition;
    String inputFormat;

    public Molecule() {
    }

    // ---- copying

    /** A deep copy (new atoms and bonds). */
    @Override
    public Molecule clone() {
        return (Molecule) super.clone();
    }

    /** A deep copy (new atoms and bonds). */
    public Molecule cloneMolecule() {
        return clone();
    }

    /** Makes target a copy of this molecule (structure, and name and properties for a molecule target). */
    public void clonecopy(MoleculeGraph target) {
        Map<MolAtom, MolAtom> map = copyGraphInto(target);
        copyAttributesTo(target, map);
    }

    @Override
    void copyAttributesTo(MoleculeGraph g, Map<MolAtom, MolAtom> map) {
        super.copyAttributesTo(g, map);
        if (g instanceof Molecule) {
            Molecule m = (Molecule) g;
            m.name = name;
            m.comment = comment;
            m.props = new MPropertyContainer();
            m.props.copyFrom(props);
            m.sgroups = new ArrayList<>();
            for (Sgroup s : sgroups) {
                m.sgroups.add(s.copy(map));
            }
            m.document = null;
            m.endPosition = endPosition;
            m.inputFormat = inputFormat;
        }
    }

    /** Empties the molecule before an import module fills it. */
    public void clearForImport(String fmt) {
        clearStructure();
        name = "";
        comment = null;
        props.clear();
        sgroups.clear();
        document = null;
        dim = 0;
        absStereo = false;
        inputFormat = fmt;
    }

    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        super.fuse(g, check);
        if (g instanceof Molecule && g != this) {
            for (Sgroup s : ((Molecule) g).sgroups) {
                if (!sgroups.contains(s)) {
                    sgroups.add(s);
                }
            }
        }
    }

    @Override
    void atomRemoved(MolAtom a) {
        for (Sgroup s : sgroups) {
            s.atoms.remove(a);
        }
    }

    // ---- name, comment, properties

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** The property as a string, null if absent. */
    public String getProperty(String key) {
        Object v = props.getObject(key);
        return v == null ? null : v.toString();
    }

    /** Sets a string property; null removes it. */
    public void setProperty(String key, String value) {
        props.setObject(key, value);
    }

    public Object getPropertyObject(String key) {
        return props.getObject(key);
    }

    public void setPropertyObject(String key, Object value) {
        props.setObject(key, value);
    }

    public MPropertyContainer properties() {
        return props;
    }

    @Override
    public boolean isValenceCheckEnabled() {
        return super.isValenceCheckEnabled() && !"N".equals(getProperty("ValenceCheck"));
    }

    // ---- export

    /** The molecule in the given format; failures become IllegalArgumentException. */
    public String toFormat(String fmt) {
        try {
            return MolExporter.exportToFormat(this, fmt);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public String exportToFormat(String fmt) throws IOException {
        return MolExporter.exportToFormat(this, fmt);
    }

    /** The molecule as SMILES, for printing (OSRA and Imago print their results). */
    @Override
    public String toString() {
        try {
            return MolExporter.exportToFormat(this, "smiles");
        } catch (IOException | RuntimeException e) {
            return super.toString();
        }
    }

    // ---- import information

    /** The formula in Hill order, e.g. C2H6O. */
    public String getFormula() {
        Map<String, Integer> counts = new TreeMap<>();
        int c = 0;
        int h = 0;
        for (MolAtom a : atoms) {
            h += a.getImplicitHcount();
            if (a.atno == 6) {
                c++;
            } else if (a.atno == 1) {
                h++;
            } else {
                counts.merge(a.getSymbol(), 1, Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (c > 0) {
            append(sb, "C", c);
            append(sb, "H", h);
        } else if (h > 0) {
            counts.merge("H", h, Integer::sum);
        }
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            append(sb, e.getKey(), e.getValue());
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String sym, int n) {
        if (n > 0) {
            sb.append(sym);
            if (n > 1) {
                sb.append(n);
            }
        }
    }

    /** The byte offset where the importer finished this record. */
    public long getEndPosition() {
        return endPosition;
    }

    /** Sets the value of {@link #getEndPosition()} (used by the importer). */
    public void setEndPosition(long pos) {
        endPosition = pos;
    }

    /** The format the molecule was read from, or null. */
    public String getInputFormat() {
        return inputFormat;
    }

    /** Sets the value of {@link #getInputFormat()} (used by the importer). */
    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    /** The document this molecule is the main molecule of, or null. */
    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument doc) {
        document = doc;
    }

    // ---- S-groups

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[0]);
    }

    /** Adds an S-group whose atoms are in this molecule. */
    public void addSgroup(Sgroup g) {
        if (!sgroups.contains(g)) {
            sgroups.add(g);
            touch(false);
        }
    }

    /** Drops the group; its atoms stay in the molecule. */
    public void ungroupSgroup(Sgroup g) {
        if (sgroups.remove(g)) {
            touch(false);
        }
    }

    // ---- other

    public void clearExtraLabels() {
        for (MolAtom a : atoms) {
            a.setExtraLabel(null);
        }
    }

    /** The plain molecule of an import container: this molecule itself. */
    public Molecule getSimplifiedMolecule() {
        return this;
    }
}

// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import beldetia.formats.recognizer.Recognizer;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.D2SFactory;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads molecules from a file, stream or string, record by record. Formats: {@code smiles}, {@code cxsmiles}
 * (one a line, with an optional title), {@code mol} and {@code sdf} (CDK), {@code mrv} (a minimal reader),
 * {@code peptide} (three-letter sequences), {@code name} (the toolkit's NameImport) and {@code d2s} (the toolkit's
 * D2SImporterFactory). A format string is {@code name[:options]}; without one, the format is detected from the
 * content (and the file extension).
 */
public class MolImporter implements Closeable {
    private static final String NAME_MODULE = "beldetia.marvin.io.formats.name.NameImport";
    private static final String D2S_FACTORY = "beldetia.naming.document.D2SImporterFactory";
    private static final String NAME_RECOGNIZER = "beldetia.formats.recognizer.NameRecognizer";
    private static final String D2S_RECOGNIZER = "beldetia.marvin.io.formats.d2s.D2SRecognizer";
    private static final int PEEK = 65536;

    private final MolInputStream in;
    private final String format;
    private MolImportModule module;
    private MoleculeImporterIface document;
    private Iterator<Molecule> loaded;

    public MolImporter(String fileName) throws IOException {
        this(new File(fileName), null);
    }

    /** @param fmt the format string, null to detect it */
    public MolImporter(File file, String fmt) throws IOException {
        this(open(file), file.getPath(), fmt == null ? formatOfExtension(file.getName()) : fmt, null);
    }

    /** Reads from a stream, detecting the format. */
    public MolImporter(InputStream is) throws IOException {
        this(is, null, null, null);
    }

    /**
     * @param fmt the format string, null to detect it
     * @param encoding the charset name, null if not known
     */
    public MolImporter(InputStream is, String fmt, String encoding) throws IOException {
        this(is, null, fmt, encoding == null ? null : Charset.forName(encoding));
    }

    private MolImporter(InputStream is, String path, String fmt, Charset encoding) throws IOException {
        in = is instanceof MolInputStream ? (MolInputStream) is : new MolInputStream(is, path, encoding);
        if (fmt == null) {
            Charset cs = encoding != null ? encoding : StandardCharsets.UTF_8;
            fmt = detect(new String(in.peek(PEEK), cs));
            if (fmt == null) {
                in.close();
                throw new MolFormatException("Unrecognized molecule format" + (path != null ? " in " + path : ""));
            }
        }
        int colon = fmt.indexOf(':');
        format = (colon < 0 ? fmt : fmt.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
        String options = colon < 0 ? null : fmt.substring(colon + 1);
        try {
            init(options);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }

    private void init(String options) throws IOException {
        switch (format) {
            case "smiles": case "cxsmiles": case "smarts": case "cxsmarts": case "mol": case "sdf": case "sd":
            case "peptide":
                break;
            case "mrv": case "cml":
                loaded = Mrv.read(in).iterator();
                break;
            case "name":
                module = (MolImportModule) instantiate(NAME_MODULE, "name");
                module.setOptions(options);
                module.initMolImport(in);
                break;
            case "d2s":
                document = ((D2SFactory) instantiate(D2S_FACTORY, "d2s")).createImporter(in, options);
                break;
            default:
                throw new MolFormatException("Import of format \"" + format + "\" is not supported by this stand-in");
        }
    }

    /** @param args the constructor's arguments, all strings */
    private static Object instantiate(String className, String fmt, String... args) throws MolFormatException {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            return Class.forName(className).getDeclaredConstructor(types).newInstance((Object[]) args);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new MolFormatException("The " + fmt + " import needs " + className + ", which cannot be loaded", e);
        }
    }

    /** @return the format read, e.g. {@code smiles}, {@code sdf}, {@code name} */
    public String getFormat() {
        return format;
    }

    /** @return the number of bytes read so far from the input */
    public double tell() throws IOException {
        return in.getPosition();
    }

    /** @return the next molecule, null at the end of the input */
    public Molecule read() throws IOException {
        Molecule m;
        if (loaded != null) {
            m = loaded.hasNext() ? loaded.next() : null;
        } else if (document != null) {
            m = document.read();
        } else if (module != null) {
            m = module.createMol();
            m = module.readMol(m) ? plain(m) : null;
        } else if (format.equals("mol") || format.equals("sdf") || format.equals("sd")) {
            m = readSdfRecord();
        } else {
            String line;
            do {
                line = in.readLine();
            } while (line != null && line.trim().isEmpty());
            if (line == null) {
                m = null;
            } else if (format.equals("peptide")) {
                m = CxsmilesImport.importSmiles(peptideSmiles(line.trim()));
                m.setName(line.trim());
            } else {
                m = CxsmilesImport.importSmiles(line);
            }
        }
        if (m != null) {
            m.setEndPosition(in.getPosition());
            if (m.getInputFormat() == null) {
                m.setInputFormat(format);
            }
        }
        return m;
    }

    /** The plain molecule from an import container, keeping the name and properties set on the container. */
    private static Molecule plain(Molecule m) {
        if (!(m instanceof RgMolecule) || ((RgMolecule) m).getRgroupCount() > 0) {
            return m;
        }
        Molecule res = m.getSimplifiedMolecule(); // never m itself
        if (res.getName() == null || res.getName().isEmpty()) {
            res.setName(m.getName());
        }
        for (String key : m.properties().getKeys()) {
            if (res.properties().getObject(key) == null) {
                res.properties().setObject(key, m.properties().getObject(key));
            }
        }
        return res;
    }

    private Molecule readSdfRecord() throws IOException {
        while (true) {
            List<String> lines = new ArrayList<>();
            boolean blank = true;
            String line;
            while ((line = in.readLine()) != null && !line.startsWith("$$$$")) {
                lines.add(line);
                blank &= line.trim().isEmpty();
            }
            if (!blank) {
                return Sdf.read(lines);
            }
            if (line == null) {
                return null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (document != null) {
            document.close();
        }
        in.close();
    }

    // --- static imports of a single molecule ---

    /** Imports a molecule, detecting the format. */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s.getBytes(StandardCharsets.UTF_8), null, null);
    }

    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        return importMol(s.getBytes(StandardCharsets.UTF_8), fmt, null);
    }

    /** Imports a molecule, detecting the format. */
    public static Molecule importMol(byte[] data) throws MolFormatException {
        return importMol(data, null, null);
    }

    /**
     * Imports the first molecule of {@code data}.
     * @param fmt the format string, null to detect it
     * @param enc the charset name, null for UTF-8
     * @return the molecule; an empty one when the data hold none
     */
    public static Molecule importMol(byte[] data, String fmt, String enc) throws MolFormatException {
        String text = new String(data, enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc));
        if (text.trim().isEmpty()) {
            return new Molecule();
        }
        try (MolImporter imp = new MolImporter(new ByteArrayInputStream(data), fmt, enc)) {
            Molecule m = imp.read();
            return m != null ? m : new Molecule();
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    // --- format detection ---

    private static InputStream open(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        return file.getName().endsWith(".gz") ? new GZIPInputStream(is) : is;
    }

    private static String formatOfExtension(String fileName) {
        String n = fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".gz")) {
            n = n.substring(0, n.length() - 3);
        }
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "sdf": case "sd": case "mol":
                return "sdf";
            case "smi": case "smiles":
                return "smiles";
            case "cxsmi": case "cxsmiles":
                return "cxsmiles";
            case "mrv":
                return "mrv";
            case "cdx":
                return "cdx";
            default:
                return null;
        }
    }

    /** @return the format of text starting with {@code head}, or null if not recognized */
    static String detect(String head) throws MolFormatException {
        int controls = 0;
        for (int i = 0; i < head.length(); i++) {
            char c = head.charAt(i);
            if (c == 0) {
                return null;
            }
            if (c < ' ' && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
                controls++;
            }
        }
        if (controls > head.length() / 100) {
            return null;
        }
        String t = head.trim();
        if (t.isEmpty()) {
            return "smiles";
        }
        if (t.startsWith("<")) {
            return t.contains("<molecule") || t.contains("<MDocument") || t.contains("<cml") ? "mrv" : null;
        }
        if (t.startsWith("InChI=")) {
            return "inchi";
        }
        String[] lines = head.split("\r?\n", 200);
        if (lines.length > 3 && (lines[3].contains("V2000") || lines[3].contains("V3000"))
                || head.contains("\nM  END")) {
            return head.contains("$$$$") ? "sdf" : "mol";
        }
        int checked = 0;
        boolean cx = false;
        for (int i = 0; i < lines.length - 1 && checked < 10; i++) {
            String l = lines[i].trim();
            if (l.isEmpty()) {
                continue;
            }
            try {
                CxsmilesImport.importSmiles(l);
            } catch (MolFormatException | RuntimeException e) {
                return recognize(head);
            }
            cx |= l.matches("\\S+\\s+\\|.*");
            checked++;
        }
        if (checked == 0) {
            // a single line without line end
            try {
                CxsmilesImport.importSmiles(t);
                cx = t.matches("\\S+\\s+\\|.*");
            } catch (MolFormatException | RuntimeException e) {
                return recognize(head);
            }
        }
        return cx ? "cxsmiles" : "smiles";
    }

    /**
     * Hands the lines of text that is not SMILES to the toolkit's recognizers, loaded by class name: a list of names
     * is {@code name}, free text {@code d2s}.
     * @return the first format that no line ruled out, or null
     */
    private static String recognize(String head) throws MolFormatException {
        Map<String, Recognizer> recognizers = new LinkedHashMap<>();
        recognizers.put("name", (Recognizer) instantiate(NAME_RECOGNIZER, "name"));
        recognizers.put("d2s", (Recognizer) instantiate(D2S_RECOGNIZER, "d2s", "d2s"));
        String[] lines = head.split("\r?\n");
        for (int i = 0; i < lines.length && !recognizers.isEmpty(); i++) {
            boolean needed = false;
            for (Recognizer r : new ArrayList<>(recognizers.values())) {
                if (r.needsMore()) {
                    needed = true;
                    r.setLastLine(i == lines.length - 1);
                    recognizers.keySet().removeAll(r.tryToRecognize(lines[i], i + 1).getRight());
                }
            }
            if (!needed) {
                break;
            }
        }
        return recognizers.isEmpty() ? null : recognizers.keySet().iterator().next();
    }

    // --- peptides ---

    /** Side chains of the L amino acids as written in {@code N[C@@H](side)C(=O)}. */
    private static final String[][] AMINO_ACIDS = {
        {"Ala", "C"}, {"Arg", "CCCNC(=N)N"}, {"Asn", "CC(=O)N"}, {"Asp", "CC(=O)O"}, {"Cys", "CS"},
        {"Gln", "CCC(=O)N"}, {"Glu", "CCC(=O)O"}, {"Gly", null}, {"His", "Cc1cnc[nH]1"},
        {"Ile", "[C@@H](C)CC"}, {"Leu", "CC(C)C"}, {"Lys", "CCCCN"}, {"Met", "CCSC"}, {"Phe", "Cc1ccccc1"},
        {"Pro", null}, {"Ser", "CO"}, {"Thr", "[C@H](O)C"}, {"Trp", "Cc1c[nH]c2ccccc12"},
        {"Tyr", "Cc1ccc(O)cc1"}, {"Val", "C(C)C"},
    };

    /** Builds the SMILES of a peptide written with three-letter codes, with or without dashes, N to C. */
    private static String peptideSmiles(String seq) throws MolFormatException {
        String s = seq.replace("-", "");
        if (s.isEmpty() || s.length() % 3 != 0) {
            throw new MolFormatException("Not a peptide: " + seq);
        }
        StringBuilder sb = new StringBuilder();
        int ring = 10;
        for (int i = 0; i < s.length(); i += 3) {
            String code = s.substring(i, i + 3);
            String[] aa = null;
            for (String[] a : AMINO_ACIDS) {
                if (a[0].equalsIgnoreCase(code)) {
                    aa = a;
                }
            }
            if (aa == null) {
                throw new MolFormatException("Unknown amino acid " + code + " in " + seq);
            }
            if (aa[0].equals("Gly")) {
                sb.append("NCC(=O)");
            } else if (aa[0].equals("Pro")) {
                String r = "%" + ring++;
                sb.append("N").append(r).append("CCC[C@H]").append(r).append("C(=O)");
            } else {
                sb.append("N[C@@H](").append(aa[1]).append(")C(=O)");
            }
            if (ring > 99) {
                ring = 10;
            }
        }
        return sb.append('O').toString();
    }
}

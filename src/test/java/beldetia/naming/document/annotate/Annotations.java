package beldetia.naming.document.annotate;

import beldetia.formats.MolExporter;
import beldetia.naming.document.Documents;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;

/**
 * Document annotation from just behind its licence checks. {@link #annotate} runs the importer that
 * DocumentAnnotator.createImporter makes behind its "Document Annotator" check. That importer (TextAnnotate) takes
 * the structures from D2S, which checks "Document to Structure", or from the molconvert program given to the
 * annotator: {@link #molconvert} writes one that runs this class's main, D2S from just behind its check (the Tika
 * parser). As with the real molconvert, the annotator's D2S options do not reach it: it takes its own.
 */
public class Annotations {
    /**
     * D2S options of the test documents: their chemical words are SMILES, the other words are common words or in
     * the ignore list, so that none reaches name to structure (its licence is refused too); paragraphs break the text.
     */
    static final String D2S = "documentannotator,-osr,-noparabreak,"
            + "ignore=solvent;solvents;example;trivial;us;08935805;b2;20150113";

    /** Tesseract from Debian's tesseract-ocr, pdf2htmlEX from stubs/bin; call before the annotator classes load. */
    static void useTools() {
        Documents.useTesseract();
        if (System.getProperty("beldetia.naming.document.annotate.pdf2htmlEX.dir") == null) {
            System.setProperty("beldetia.naming.document.annotate.pdf2htmlEX.dir", new File("stubs/bin").getAbsolutePath());
        }
    }

    /** Arguments: D2S-OPTIONS mrv IN{d2s} -o OUT, the arguments of MolconvertProcessImporter after the options. */
    public static void main(String[] args) throws Exception {
        String in = args[2].substring(0, args[2].length() - "{d2s}".length());
        Metadata metadata = new Metadata();
        metadata.set("Content-Encoding", "UTF-8");
        List<Molecule> hits;
        try (InputStream document = new FileInputStream(in)) {
            hits = Documents.hits(document, metadata, args[0]);
        }
        try (OutputStream out = new FileOutputStream(args[4]); MolExporter exporter = new MolExporter(out, args[1])) {
            for (Molecule hit : hits) {
                exporter.write(hit);
            }
        }
    }

    /** The java program and class path of the tests, to run a class of them in a process of its own. */
    public static String[] java() throws Exception {
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        for (ClassLoader loader = Annotations.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) { // a launcher's class loader of the tests
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    classPath.append(File.pathSeparator).append(new File(url.toURI()));
                }
            }
        }
        return new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath.toString()};
    }

    /** Writes into the directory a molconvert program that runs {@link #main} with the D2S options. */
    static File molconvert(Path dir, String d2sOptions) throws Exception {
        File script = dir.resolve("molconvert").toFile();
        String[] java = java();
        Files.write(script.toPath(), ("#!/bin/sh\nexec '" + java[0] + "' -cp '" + java[2] + "' " + Annotations.class.getName()
                + " '" + d2sOptions + "' \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        script.setExecutable(true);
        return script;
    }

    /** Annotates the document as DocumentAnnotator does behind its licence check; returns the structures read. */
    static List<Molecule> annotate(DocumentAnnotator annotator) throws Exception {
        DocumentAnnotator.DocumentType type = (DocumentAnnotator.DocumentType) get(annotator, "documentType");
        Object importer;
        switch (type) {
            case HTML:
                importer = call(annotator, "processHTML", call(annotator, "getSourceStream"), get(annotator, "documentDirectory"));
                break;
            case XML:
                importer = call(annotator, "processXML", call(annotator, "getSourceStream"));
                break;
            default: // processPDF, processTXT, processOffice
                importer = call(annotator, "process" + type.name());
        }
        Field field = DocumentAnnotator.class.getDeclaredField("importer");
        field.setAccessible(true);
        field.set(annotator, importer);
        List<Molecule> hits = new ArrayList<>();
        for (Molecule hit; (hit = annotator.read()) != null;) {
            hits.add(hit);
        }
        return hits;
    }

    private static Object get(Object o, String name) throws Exception {
        Field field = o.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(o);
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Method method : o.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(o, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}

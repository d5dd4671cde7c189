// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A small molconvert-like command line: {@code [-g] FORMAT[:OPTIONS] [INPUT...] [-o OUTFILE]}. Each input is a
 * file, optionally followed by its format in braces ({@code doc.pdf{d2s}}, {@code names.txt{name:ocr}});
 * without braces the format is detected, and files of no recognized molecule format are read as documents
 * ({@code d2s}). Without inputs it reads standard input. {@code -g} goes on after a failed input.
 */
public final class MolConverter {
    private MolConverter() {
    }

    /** Runs the conversion without calling System.exit. */
    public static void mainWithoutExit(String[] args) throws IOException {
        String outFormat = null;
        String outFile = null;
        boolean goOn = false;
        List<String> inputs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-o") && i + 1 < args.length) {
                outFile = args[++i];
            } else if (a.equals("-g")) {
                goOn = true;
            } else if (a.startsWith("-") && a.length() > 1) {
                throw new IllegalArgumentException("Unknown option " + a
                        + "; usage: [-g] FORMAT[:OPTIONS] [INPUT[{FORMAT}]...] [-o OUTFILE]");
            } else if (outFormat == null) {
                outFormat = a;
            } else {
                inputs.add(a);
            }
        }
        if (outFormat == null) {
            throw new IllegalArgumentException("Usage: [-g] FORMAT[:OPTIONS] [INPUT[{FORMAT}]...] [-o OUTFILE]");
        }
        OutputStream os = outFile != null ? new FileOutputStream(outFile) : new FilterOutputStream(System.out) {
            @Override
            public void close() throws IOException {
                flush();
            }
        };
        try (MolExporter exporter = new MolExporter(os, outFormat)) {
            if (inputs.isEmpty()) {
                convert(new MolImporter(System.in), exporter);
            }
            for (String input : inputs) {
                try {
                    convert(open(input), exporter);
                } catch (IOException | RuntimeException e) {
                    if (!goOn) {
                        throw e;
                    }
                    System.err.println(input + ": " + e);
                }
            }
        }
    }

    private static MolImporter open(String input) throws IOException {
        String fmt = null;
        int brace = input.lastIndexOf('{');
        if (brace > 0 && input.endsWith("}")) {
            fmt = input.substring(brace + 1, input.length() - 1);
            input = input.substring(0, brace);
        }
        File file = new File(input);
        if (fmt != null) {
            return new MolImporter(file, fmt);
        }
        try {
            return new MolImporter(file, null);
        } catch (MolFormatException e) {
            return new MolImporter(file, "d2s");
        }
    }

    private static void convert(MolImporter importer, MolExporter exporter) throws IOException {
        try {
            Molecule m;
            while ((m = importer.read()) != null) {
                exporter.write(m);
            }
        } finally {
            importer.close();
        }
    }
}

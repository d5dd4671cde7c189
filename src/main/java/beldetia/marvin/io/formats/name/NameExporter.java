/*
 * Describes the options for writing molecules as chemical names, and hands the conversion to
 * MolExporter and MoleculeWriter, giving each this object's toString() as the format string.
 * Settings are collected in a self-typed Builder. The protected constructor copies them once into
 * the exporter's fields, and after that they are only read through the getters. The no-argument
 * constructor goes through builder(), so a plain exporter gets IUPAC format, ASCII off and no
 * explicit timeout.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

/**
 * Exports molecules to name.
 */
@Format (
    name        = "name",
    separator   = ","
)
public class NameExporter extends GeneralExportOptions implements TextExporter<Molecule> {
    /**
     * Exports a molecule into string form.
     *
     * @param mol   Molecule to be exported.
     * @return      String containing the exported <code>mol</code>.
     */
    public String exportToString(Molecule mol) throws IOException {
        return MolExporter.exportToFormat(mol, toString());
    }


    /**
     * Instantiates a writer which writes the exported molecules to a
     * specified output stream.
     *
     * @param stream    Output stream.
     * @return          Molecule writer to a specified output stream,
     *                  the writer is encapsulated in a generic writer.
     */
    @SuppressWarnings("unchecked")
    public CloseableWriter<Molecule> createWriter(Writer stream) throws IOException {
        // The raw cast adapts the MoleculeWriter to the generic writer type; the unchecked warning
        // it causes is what the annotation above suppresses.
        return (CloseableWriter) new MoleculeWriter(stream, toString());
    }


    // Selects which kind of name is produced; each constant carries its own option text, which
    // toString() returns instead of the constant name.
    public enum NameFormat {
        IUPAC(""),
        TRADITIONAL("t"),
        COMMON("common"),
        /**
         * This option text holds a comma, the same character the format annotation declares as its
         * separator.
         */
        COMMON_ALL("common,all"),
        CAS_Number("cas#"),
        SOURCE("source");

        private String string;

        private NameFormat(String s) { this.string = s; }

        @Override
        public String toString() {
            return string;
        }
    }

    ////////////////////////////////////////////////////////
    // Available options when exporting names.
    ////////////////////////////////////////////////////////

    private int DEFAULT_TIMEOUT = 20;

    // The value always comes from a builder through the protected constructor, so it is IUPAC
    // unless nameFormat(...) was called.
    @FormatOption(
            name        = "Name format",
            description = "Name format to export. Available formats: traditional name, common name, all common name, cas number.",
            string      = "%s",
            order       = 1)
    private NameFormat nameFormat;

    @FormatOption(
            name        = "ascii",
            description = "Use only ASCII characters to encode the name.",
            string      = "ascii",
            order       = 2)
    private boolean ascii;

    // Held as decimal text rather than an int so that null can mean unset; getTimeOut() turns null
    // into the 20-second default.
    @FormatOption(
            name        = "Time out",
            description = "Use at most N seconds for the name to be computed. " +
                    "The default timeout is currently 20 seconds (which should normally " +
                    "be reached exceptionally, for very large structures). " +
                    "A value of 0 means no timeout. ",
            string      = "timeout=%s",
            order       = 3)
    private String timeout;

    // Generic on its own subtype so that chained setters, including those inherited from
    // GeneralExportOptions.Builder, return the concrete builder; subclasses supply self().
    public static abstract class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {
        private NameFormat nameFormat = NameExporter.NameFormat.IUPAC;
        private boolean ascii = false;
        private String timeout;

        public Builder() {}

        public T nameFormat(NameFormat format) {
            this.nameFormat = format;
            return self();
        }

        /**
         * The flag starts false, and this builder only ever sets it to true.
         */
        public T ASCII() {
            this.ascii = true;
            return self();
        }

        public T timeOut(int seconds) {
            // For example timeOut(45) stores "45", which getTimeOut() parses back to 45, and
            // timeOut(0) stores "0".
            this.timeout = Integer.valueOf(seconds).toString();
            return self();
        }

        @Override
        public NameExporter build() {
            return new NameExporter(this);
        }
    }

    // Concrete builder that fixes the type parameter, so builder() can return a usable instance.
    private static class NameBuilder extends Builder<NameBuilder> {
        @Override
        public NameBuilder self() {
            return this;
        }
    }

    public static Builder<?> builder() {
        return new NameBuilder();
    }

    // Takes each builder value into the matching field; the builder is not kept.
    protected NameExporter(Builder<?> builder) {
        super(builder);
        this.nameFormat = builder.nameFormat;
        this.ascii = builder.ascii;
        this.timeout = builder.timeout;
    }

    public NameExporter() {
        this(builder());
    }

    public boolean isTraditionalName() { return nameFormat == NameFormat.TRADITIONAL; }
    public boolean isCommonName() { return nameFormat == NameFormat.COMMON; }
    public boolean isAllCommonName() { return nameFormat == NameFormat.COMMON_ALL; }
    public boolean isCASNumber() { return nameFormat == NameFormat.CAS_Number; }
    public boolean isSource() { return nameFormat == NameFormat.SOURCE; }

    public boolean isASCII() { return ascii; }

    public NameFormat getNameFormat() { return this.nameFormat; }
    // Returns 20 when no timeout was set; otherwise it parses the stored text, so timeOut(0)
    // yields 0.
    public int getTimeOut() { return this.timeout == null ? DEFAULT_TIMEOUT : Integer.valueOf(timeout); }
}

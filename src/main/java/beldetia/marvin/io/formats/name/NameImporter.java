/*
 * Holds the user-facing settings for importing chemical names and renders them as an option string
 * through toString(). A Builder collects the switches, starting either with all of them off via
 * builder() or with the four conversions enabled via defaults(). The protected constructor copies
 * them into the annotated fields, which the getters then expose. The boolean fields record whether
 * a conversion is enabled, even where the option label speaks of disabling it.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

import java.io.File;

/**
 * Class for importing name molecules.
 */
@Format (
    name        = "name",
    separator   = ","
)
public class NameImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {
    ////////////////////////////////////////////////////////
    // Available options when importing name molecules.
    ////////////////////////////////////////////////////////

    @FormatOption(
            name        = "ocrCorrection",
            description = "Converts names containig OCR (optical character recognition) error.",
            string      = "",
            order       = 1)
    private boolean ocrCorrection;

    @FormatOption(
            name        = "convertOnlySystematicNames",
            description = "Convert only systematic names.",
            string      = "",
            order       = 2)
    private boolean convertOnlySystematicNames;

    // True means systematic names are converted, and toString() adds -systematic when it is false;
    // the element, ion and group flags below follow the same rule.
    @FormatOption(
            name        = "disableSystematicNames",
            description = "Disable conversion of systematic names.",
            string      = "",
            order       = 3)
    private boolean systematicNames;

    @FormatOption(
            name        = "disableElementNames",
            description = "Disable conversion of the name of chemical elements, for instance carbon, sodium",
            string      = "",
            order       = 4)
    private boolean elementNames;

    @FormatOption(
            name        = "disableIonSyntax",
            description = "Disable conversion of ion syntax, for instance \"Ca2+\".",
            string      = "",
            order       = 5)
    private boolean ionSyntax;

    @FormatOption(
            name        = "disableGroups",
            description = "Disable conversion of groups and fragments, such as \"oxo\" or \"methyl\".",
            string      = "",
            order       = 6)
    private boolean groups;

    // Null means no custom dictionary; only a non-null path adds a dict= token.
    @FormatOption(
            name        = "dictionaryPath",
            description = "Specify the location of the custom dictionary.",
            string      = "",
            order       = 7
    )
    private File dictionaryPath;

    /**
     * Builder class for name importer.
     */
    public static class Builder {
        private boolean systematicNames;
        private boolean elementNames;
        private boolean ionSyntax;
        private boolean groups;
        private File dictionaryPath;
        private boolean ocrCorrection;

        private Builder() {}

        /**
         * With defaults false nothing is enabled, so every boolean stays false, including the
         * conversions. With true, the four conversions are switched on, but OCR correction and the
         * dictionary stay unset.
         */
        private Builder(boolean defaults) {
            if (defaults) {
                enableSystematicNameConversion();
                enableElementNameConversion();
                enableIonSyntaxConversion();
                enableGroupConversion();
            }
        }

        /** Method for disabling conversion of systematic names. */
        public Builder disableSystematicNameConversion() {
            this.systematicNames = false;
            return this;
        }

        public Builder enableSystematicNameConversion() {
            this.systematicNames = true;
            return this;
        }

        /** Method for disabling conversion of atom labels. */
        public Builder disableElementNameConversion() {
            this.elementNames = false;
            return this;
        }

        public Builder enableElementNameConversion() {
            this.elementNames = true;
            return this;
        }

        /** Method for disabling interpretation of ion syntax included in name. */
        public Builder disableIonSyntaxConversion() {
            this.ionSyntax = false;
            return this;
        }

        public Builder enableIonSyntaxConversion() {
            this.ionSyntax = true;
            return this;
        }

        /** Disables conversion of groups and fragments indluded in name, such as "oxo" or "methyl". */
        public Builder disableGroupConversion() {
            this.groups = false;
            return this;
        }

        public Builder enableGroupConversion() {
            this.groups = true;
            return this;
        }

        /**
         * Specifies the location of the custom dictionary.
         *
         * @param path  Path of the custom dictionary.
         */
        public Builder dictionaryPath(File path) {
            this.dictionaryPath = path;
            return this;
        }

        /** Converts names containing OCR (optical character recognition) error. */
        public Builder ocrCorrection() {
            // OCR correction starts false in both builder() and defaults(), and this is the only
            // setter for it.
            this.ocrCorrection = true;
            return this;
        }

        public NameImporter build() {
            return new NameImporter(this);
        }
    }


    // Starts with every conversion off, so an importer built without further calls disables
    // systematic names, elements, ions and groups.
    public static Builder builder() {
        return new Builder(false);
    }

    /** Default options are:
     *  systematic names = enabled
     *  element names = enabled
     *  ions = enabled
     *  groups = enabled
     *  dictionary path = null
     */
    public static Builder defaults() {
        return new Builder(true);
    }

    // Takes each builder value into the matching field; the builder is not kept.
    protected NameImporter(Builder builder) {
        this.systematicNames = builder.systematicNames;
        this.elementNames = builder.elementNames;
        this.ionSyntax = builder.ionSyntax;
        this.groups = builder.groups;
        this.dictionaryPath = builder.dictionaryPath;
        this.ocrCorrection = builder.ocrCorrection;
    }

    // Uses defaults(), so a plain importer converts all four kinds of names and has no OCR
    // correction or dictionary.
    public NameImporter() {
        this(defaults());
    }

    public boolean isOcrCorrectionUsed() { return this.ocrCorrection; }

    public boolean areSystematicNamesConverted() { return this.systematicNames; }
    public boolean areElementNamesConverted() { return this.elementNames; }

    public boolean isIonSyntaxConverted() { return this.ionSyntax; }
    public boolean areGroupsConverted() { return this.groups; }

    public File getDictionaryPath() { return this.dictionaryPath; }


    // When super.toString() is "name", ':' follows it; otherwise ',' does. Then one
    // comma-terminated token is added for each non-default setting, and the final setLength
    // removes the last character, which is either the last token's comma or the separator itself
    // when no token was added. With that prefix, defaults plus OCR give name:ocr, defaults alone
    // give name, and builder() alone gives name:-systematic,-elements,-ions,-groups.
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        if (sb.toString().equals("name")) {
            sb.append(':');
        } else {
            sb.append(',');
        }
        // Every token written here is one that NameImport.applyOption recognises.
        if (ocrCorrection) sb.append("ocr,");
        if (!systematicNames) sb.append("-systematic,");
        if (!elementNames) sb.append("-elements,");
        if (!ionSyntax) sb.append("-ions,");
        if (!groups) sb.append("-groups,");

        if (dictionaryPath != null) {
            sb.append("dict=").append(dictionaryPath.toString()).append(',');
        }

        sb.setLength(sb.length() - 1); //truncates trailing comma
        return sb.toString();
    }

}

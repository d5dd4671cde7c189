package beldetia.naming.document.annotate;

/**
 * Options to annotate documents with popups. This set of options is independent from D2S options.
 *
 */
public class DocumentAnnotatorOptions {

    /**
     * If null, there is no first page limit.
     */
    public final Integer firstPage;

    /**
     * If null, there is no last page limit
     */
    public final Integer lastPage;
    /**
     * Null means no progress callbacks are made.
     */
    public final DocumentAnnotator.Listener listener;

    /**
     * Setting this overrides automatic detection based on document scanned. By default null - autodetect.
     */
    public final Boolean useOpticalCharacterRecognition;
    
    /**
     * Format of the structures, optionally followed by colon (:) and options.
     */
    public final String structureFormat;

    /**
     * Formats follow the same "format:options" convention as structureFormat.
     */
    public final String nameStructureFormat;
    
    public static final String NoStructureFormat = null;
    
    public final ImageFormat popupImageFormat;
    public enum ImageFormat { PNG, SVG }

    /**
     * To construct DocumentAnnotatorOptions.
     *  {@code
     *   DocumentAnnotatorOptions options = new DocumentAnnotatorOptions.Builder().lastPage(5).setListener(listener).build();
     *   }
     */
    public static class Builder {
        private Integer firstPage = null;
        private Integer lastPage = null;
        private DocumentAnnotator.Listener listener = null;
        private Boolean useOpticalCharacterRecognition = null;
        /**
         * Structures default to CXSMILES with the "+c" option.
         */
        private String structureFormat = "cxsmiles:+c";
        private String nameStructureFormat = "name:source";
        private ImageFormat popupImageFormat = ImageFormat.PNG;

        /**
         * If not set, defaults to null.
         * @param firstPage null for no limit
         */
        public Builder firstPage(Integer firstPage) {
            this.firstPage = firstPage;
            return this;
        }

        /**
         * If not set, defaults to null.
         * @param lastPage null for no limit
         */
        public Builder lastPage(Integer lastPage) {
            this.lastPage = lastPage;
            return this;
        }

        public Builder setListener(DocumentAnnotator.Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * If not set, defaults to null, i.e. autodetect.
         */
        public Builder useOpticalCharacterRecognition(Boolean value) {
            this.useOpticalCharacterRecognition = value;
            return this;
        }

        /**
         * If not set, defaults to "cxsmiles:+c".
         */
        public Builder structureFormat(String value) {
            this.structureFormat = value;
            return this;
        }

        /**
         * If not set, defaults to "name:source".
         */
        public Builder nameStructureFormat(String value) {
            this.nameStructureFormat = value;
            return this;
        }
        
        /**
         * If not set, defaults to PNG.
         */
        public Builder popupImageFormat(ImageFormat value) {
            this.popupImageFormat = value;
            return this;
        }

        /**
         * Every option is copied into final fields, so a built instance never changes.
         */
        public DocumentAnnotatorOptions build() {
            return new DocumentAnnotatorOptions(this);
        }
    }

    private DocumentAnnotatorOptions(Builder builder) {
        firstPage = builder.firstPage;
        lastPage = builder.lastPage;
        listener = builder.listener;
        useOpticalCharacterRecognition = builder.useOpticalCharacterRecognition;
        structureFormat = builder.structureFormat;
        nameStructureFormat = builder.nameStructureFormat;
        popupImageFormat = builder.popupImageFormat;
    }

    /**
     * Built once and shared by all annotators that are given no options; this is safe because its
     * fields are final.
     */
    static final DocumentAnnotatorOptions defaultOptions = new Builder().build();
}

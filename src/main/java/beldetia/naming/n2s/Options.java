package beldetia.naming.n2s;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * clone is shallow, so the copy shares the filters list and the ambiguitySettings object with the
 * original.
 */
public class Options implements Cloneable {

    public enum OnOffDefault {
        /**
         * create never returns Default; Default can only be assigned directly.
         */
        On, Off, Default;

        public static OnOffDefault create(boolean value) {
            return value ? On : Off;
        }
    }

    @Override
    public Options clone() {
        try {
            return (Options) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Cannot happen, implements Cloneable", e);
        }
    }

    /**
     * Boxed, so null is a third state apart from true and false.
     */
    public Boolean systematic; // default: null
    public boolean ocrCorrection; // default: false
    public boolean ocrCorrectionAdvanced; // default: false
    public boolean dataMining; // default: false
    public OnOffDefault opsin = OnOffDefault.Off; // default: Off
    public boolean common = true; // default: true
    public boolean candidate = false; // default: false
    public boolean identify = false; // default: false
    public OnOffDefault convertElements = OnOffDefault.On; // default: On
    public boolean convertIons; // default: false
    public boolean convertExplicitIons = true; // default: true
    public boolean convertGroups = true; // default: true
    public boolean specificOnly = false; // default: false
    public Ambiguity.Settings ambiguitySettings;
    public boolean useRGroupAttachments; // default: false
    public boolean expectGroup; // default: false
    public boolean casNames = true; // default: true
    public boolean casNumbers = true; // default: true
    public boolean valenceCheck = true; // default: true

    public String userDictPath; // default: null
    public String webservice; // default: null

    public boolean detectFormulas = false; // default: false
    public String termDictionary; // default: null
    public String excludeList; // default: null
    public boolean displayEnglish = false; // default: false
    public boolean exemplified = false; // default: false
    public List<Filter> filters = new ArrayList<>(2); // default: no filters
    
    /**
     * Package-private, so code outside the package must use the full constructor.
     */
    Options() {
        ambiguitySettings = new Ambiguity.Settings(5); // default: 5
    }

    /**
     * Fields not passed here keep their declared initializers; for example, opsin stays Off and
     * common stays true.
     */
    public Options(Boolean systematic, boolean ocrCorrection, boolean dataMining, int ambiguous,
            boolean convertIons, boolean useRGroupAttachments) {
        this.systematic = systematic;
        this.ocrCorrection = ocrCorrection;
        this.dataMining = dataMining;
        this.convertIons = convertIons;
        this.ambiguitySettings = new Ambiguity.Settings(ambiguous);
        this.useRGroupAttachments = useRGroupAttachments;
    }

    /**
     * Replaces the settings object rather than changing it, so a clone taken earlier keeps its old
     * level.
     */
    public void setAmbiguous(int ambiguous) {
        this.ambiguitySettings = new Ambiguity.Settings(ambiguous);
    }

    public static class Filter {
        String property;
        Pattern regex;

        public Filter(String property, Pattern regex) {
            this.property = property;
            this.regex = regex;
        }
    }
}

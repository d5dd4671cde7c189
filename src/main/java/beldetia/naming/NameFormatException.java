package beldetia.naming;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.lex.data.Token;

/**
 * Base class for exceptions thrown by chemical name to structure conversion classes.
 * For details see {@link MolFormatException}
 */
public class NameFormatException extends MolFormatException {
    Token[] tokens;
    
    private final String prefix;
    
    public NameFormatException(String msg){
        super(msg);
        // A null prefix means the error cannot be localized.
        prefix = null;
    }
    
    public NameFormatException(Throwable cause){
        super(cause);
        prefix = null;
    }

    public NameFormatException(String msg, Throwable cause){
        super(msg, cause);
        prefix = null;
    }

    /**
     * @param msg Short description of the encountered issue
     * @param prefix the prefix this exception is related to
     */
    public NameFormatException(String msg, String prefix){
        super(msg);
        this.prefix = prefix;
    }
    
    /**
     * May indicate the prefix this exception is thrown in context of.
     * <b>null</b> is used to indicate that the error can not be localized
     * @return the prefix, or <b>null</b>
     */
    public String getPrefix() {
        return prefix;
    }
    
    
    private static boolean showStackTraces = false;

    // Read the setting if exists, for enabling/disabling fillInStackTrace
    // It can be given as environment variable or system property (-D switch)
    private static final String SST_KEY = "beldetia.naming.showStackTraces";
    static {
        // The environment variable is checked first. Only presence counts, so any value, even
        // "false", turns traces on. The setting is read once, when the class loads.
        if (System.getenv(SST_KEY) != null) {
            showStackTraces = true;
        }else if (System.getProperty(SST_KEY) != null) {
            showStackTraces = true;
        } else {
            showStackTraces = false;
        }
    }

    @Override
    public Throwable fillInStackTrace() {
        // When disabled, no stack trace is recorded, which makes creating these exceptions cheap.
        if (NameFormatException.showStackTraces) {
            return super.fillInStackTrace();
        }
        return this;
    }
    /**
     * This behaves exactly like the parent, including the stack trace setting.
     */
    public static class FilteredCase extends NameFormatException {

        public FilteredCase(String msg) {
            super(msg);
        }
        
        public FilteredCase(String msg, Throwable t){
            super(msg,t);
        }
    }
}

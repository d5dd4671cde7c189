package beldetia.naming;

/**
 * Indicates that a name prefix was encountered where more input was required.
 * <br>The prefix name appears in the message string.
 * For details how to utilize {@link #getPrefix()} see {@link NameFormatException}
 */
public class  NamePrefixException extends NameFormatException{
    public final String token;
    public NamePrefixException(){
         // Both the prefix and the token stay null here.
         super("Name prefix");
         token=null;
    }
    public NamePrefixException(String prefix){
        // The cast selects the (String, String) constructor, with a null token.
        this(prefix, (String)null);
    }
    /**
     * 
     * @param prefix prefix this exception is assigned to
     * @param token the incomplete token, may be null
     */
    public NamePrefixException(String prefix, String token) {
        // The prefix goes both into the message and into getPrefix().
        super("Name prefix: " + prefix,prefix);
        this.token = token;
    }
    
}

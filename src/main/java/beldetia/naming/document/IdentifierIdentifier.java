package beldetia.naming.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognizes identifiers from the preceding context, and corresponding names in English, Chinese and Japanese. 
 */
public class IdentifierIdentifier {
    
    /**
     * Groups are 1 label, 2 "No. ", 3 number, 4 optional spaced second digit, 5 separator, 6
     * optional trailer, 7 the word inside the trailer. The number starts with 1-9 in ASCII or full
     * width, so "0" and "01" are not example numbers.
     */
    private static final String exampleRegex = "(Example (No\\. )?|Preparation |実施例|实施例)([1-9１-９][0-9０-９]*( [0-9０-９])?[a-zA-Z]?)( ?:| -|) *([.]? (Preparation|Production|Synthesis) of |【化[1-9１-９][0-9０-９]*】 )?";
    
    /**
     * Matcher for finding example numbers. Group 1 contains the type of the
     * identifier, group 3 contains the example number.
     */
    static final Pattern exampleMatcher = Pattern.compile(".*" + exampleRegex, Pattern.CASE_INSENSITIVE);
    
    /**
     * Matcher for finding names of numbered examples. Group 3 contains the
     * example number, group 7 contains the name.
     */
    static final Pattern nameMatcher = Pattern.compile((exampleRegex + "(.*)").replace("( [0-9０-９])?", ""), Pattern.CASE_INSENSITIVE);

    /**
     * A name that starts with a digit and a colon. If such a name matches,
     * the part after the colon is used as the name.
     */
    static final Pattern falseNameStart = Pattern.compile("[0-9] ?: ?(.*)");
    
    
    public static String getFromContext(String preContext) {
        // The leading ".*" plus matches() means the label must come at the very end of the
        // context. The greedy ".*" takes the last label, not the first.
        Matcher matcher = exampleMatcher.matcher(preContext);
        if (!matcher.matches())
            return null;
        String type;

        type = matcher.group(1);
        // Every other label, including the Japanese and Chinese ones, is reported as "Example ".
        if (type.equalsIgnoreCase("Preparation "))
            type = "Preparation ";
        else
            type = "Example ";
        
        String match = matcher.group(3);
        // Group 3 never starts with a space, so a space means the spaced second digit matched; "1
        // 2" becomes "12".
        if (match.lastIndexOf(' ') > 0) // remove the space inside the number
            match = match.replace(" ", "");
        match = fullWidthToASCII(match);
        
        return type + match;
    }
    
    public static String getName(String line) {
        Matcher matcher = nameMatcher.matcher(line);
        if (!matcher.matches())
            return null;
        String name = matcher.group(7);
        name = name.trim();
        // A label with nothing after it yields null, not an empty name.
        if (name.length() == 0)
        	return null;
        matcher = falseNameStart.matcher(name);
        // "3: Foo" yields "Foo"; only a single leading digit is stripped.
        if (matcher.matches())
        	name = matcher.group(1);
        return name;
    }
    
    /* 
     * Converts the full-width digits "０" to "９" to ASCII digits.
     */
    private static String fullWidthToASCII(String match) {
        char[] res = match.toCharArray();
        for (int i = 0; i < res.length; i++) {
            char c = res[i];
            if (c >= '０' && c <= '９')
                res[i] = (char) (c - 0xFEE0);
        }
        return new String(res);
    }

}

/*
 * Base for converters that accept a name only when the whole name matches the constructor's
 * regular expression; any other name yields null.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.struc.Molecule;

import java.util.regex.Pattern;

public abstract class RegexNameConverter implements NameConverter, FormatRecognizer {

    private Pattern pattern;

    RegexNameConverter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean recognize(String name) {
        return pattern.matcher(name).matches();
    }

    @Override
    public final Molecule convert(String name) throws NameFormatException {
        // convert is final, so this check always runs, and a subclass that overrides recognize
        // changes which names reach convertMatchingName.
        if (!recognize(name)) {
            return null;
        }
        return convertMatchingName(name);
    }
    
    public abstract Molecule convertMatchingName(String name) throws NameFormatException;
}

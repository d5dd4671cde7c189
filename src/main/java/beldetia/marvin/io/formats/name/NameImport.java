/*
 * Reads molecules from text input that holds one chemical name per line, converting each name to a
 * structure through N2S. initMolImport must be called first to supply the stream. readMol then
 * consumes one line per call, splits off tab-separated data columns, converts the name and merges
 * the result into the caller's molecule. setOptions rebuilds the shared Options object and the
 * column names that readMol and importName later use; importName creates default options on first
 * use if setOptions was never called. The license environment string goes to both the license
 * check and every conversion.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolImportModule;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Options;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.WebserviceNameConverter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class NameImport extends MolImportModule implements Licensable {
    private MolInputStream istream;
    /**
     * Passed to N2S and to the license check; it is set either directly or through a
     * licenseEnvironment= token in setOptions.
     */
    private String licenseEnvironment = "";
    /**
     * Names for the tab-separated columns after the name, in order, collected from f-prefixed
     * option tokens; null means the columns are named field_1, field_2 and so on.
     */
    private ArrayList<String> fieldNames = null;  //when input source is tabseparated


    /**
     * Null until setOptions or the first importName call creates the defaults.
     */
    private Options options;

    private void setDefaultOptions() {
        options = new Options(null, false, false, 5, true, false);
    }


    /**
     * Once true it stays true: setOptions never resets it, and readMol only ORs into it.
     */
    private boolean ignoreErrors = false;

    public static final String CORRECTED_NAME = "CorrectedName";
    public static final String APPROXIMATE = "Approximate";
    public static final String AMBIGUOUS = "Ambiguous";
    public static final String TYPE ="type";
    public static final String GENERIC = "generic";
    public static final String SYSTEMATIC = "systematic";
    public static final String COMMON = "common";
    public static final String CUSTOM = "custom";
    public static final String ELEMENT = "element";
    public static final String EXCEPTION = "Exception";
    public static final String MATCH = "match";



    public void initMolImport(MolInputStream is) throws IOException {
        this.istream = is;
    }


    /**
     * Returns false only when the stream has no more lines; otherwise it fills m and returns true,
     * even when conversion failed and errors are being ignored.
     */
    public boolean readMol(final Molecule m) throws IOException {
        m.clearForImport("name");
        String line = istream.readLine();
        if (line == null) return false;
        // Strips any tab-separated columns into properties of m, leaving only the name text to
        // convert.
        String name = readData(line, m);

        WebserviceNameConverter.update();

        Molecule mol;
        try {
            mol = importName(name);
        }
        catch (MolFormatException e) {
            // Errors are also tolerated when the beldetia.marvin.View.running system property is
            // "true"; the |= keeps that choice for later records.
            ignoreErrors |= "true".equals(System.getProperty("beldetia.marvin.View.running"));

            if(!ignoreErrors) {
                throw e;
            }

            // Placeholder result: an empty molecule that keeps the input name and the exception
            // text as a property, so the record is still produced.
            mol = new Molecule();
            mol.setName(name);
            mol.setProperty(EXCEPTION, e.toString());
            N2S.setStateProperties(mol);
        }
        assert mol != null;

        m.setDim(mol.getDim());
        m.setName(name);

        // The converter may return a molecule whose name differs from the input; only then is the
        // CorrectedName property added.
        if (!name.equals(mol.getName())) {
            m.setProperty(CORRECTED_NAME, mol.getName());
        }
        m.setProperty(APPROXIMATE, Util.getProperty(mol, APPROXIMATE));
        m.setProperty(AMBIGUOUS, Util.getProperty(mol, AMBIGUOUS));
        m.setProperty(TYPE, Util.getProperty(mol, TYPE));
        m.setProperty(EXCEPTION, Util.getProperty(mol, EXCEPTION));
        m.setProperty("english", Util.getProperty(mol, "english"));
        m.fuse(mol);
        // The cast requires m to be an RgMolecule, which is the type createMol supplies.
        workaroundFixRGroupElementAbsFlag((RgMolecule) m, mol);
        return true;
    }


    /** Copies the absolute stereo flags of the R-group members from the source
     * molecule to the destination molecule. */
    private void workaroundFixRGroupElementAbsFlag(RgMolecule destination, Molecule source) {
        // Source and destination are indexed alike: group i, member j of the source is matched to
        // the same indices in the destination, counting down from the last group and member.
        if (destination.getRgroupCount() == 0) return;
        RgMolecule rgSource = (RgMolecule) source;
        for (int i = rgSource.getRgroupCount() ; --i >= 0 ;) {
            for (int j = rgSource.getRgroupMemberCount(i); --j >= 0;) {
                destination.getRgroupMember(i, j).setAbsStereo(rgSource.getRgroupMember(i, j).isAbsStereo());
            }
        }
    }


    /**
     * An empty name yields an empty Molecule without touching the converter or the options. Only
     * MolFormatException and LicenseException pass through unchanged; any other exception is
     * wrapped in a MolFormatException whose message starts with the name.
     */
    public Molecule importName(String name) throws MolFormatException {
        try {
            if (name.isEmpty()) return new Molecule();
            if (options == null) setDefaultOptions();
            return N2S.importName(name, options, licenseEnvironment);
        } catch (MolFormatException e) {
            throw e;
        }catch (LicenseException le){
            throw le;
        }catch(Exception e){
        	throw new MolFormatException(name+" : error in molecule file: "+e); 
        }
    }


    /**
     * Returns the first tab-separated column as the name and stores the rest as properties of m.
     * For "benzene\t12\tx" with fieldNames ["id"], it sets id=12 and field_2=x and returns
     * benzene. A line with no tab is returned whole. String.split drops trailing empty columns, so
     * those add no properties.
     */
    private String readData(String line, Molecule m) {
        if (line.indexOf('\t') == -1) return line;
        String[] data = line.split("\t");
        String fieldName;
        for (int i = 1; i < data.length; i++) {
            // The size check guards the i - 1 lookup when fewer names were given than there are
            // columns.
            if (fieldNames != null && fieldNames.size() >= i) {
                fieldName = fieldNames.get(i - 1);
            } else {
                fieldName = "field_" + i;
            }
            m.setProperty(fieldName, data[i]);
        }
        return data[0];
    }


    /**
     * Supplies an RgMolecule, the type that readMol's R-group step casts its target to.
     */
    public Molecule createMol() {
        return new RgMolecule();
    }


    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Name to Structure", licenseEnvironment);
    }


    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    /**
     * Parses a comma-separated option string. Each call restarts from default options and no field
     * names, but keeps the license environment and ignoreErrors from earlier calls. Each branch
     * removes its own token but leaves the comma after it, and the ',' branch then drops that
     * comma. For "ocr,fid,ignoreErrors" this turns on OCR correction, names the second column id,
     * and sets ignoreErrors.
     */
    public void setOptions(String opts) {
        setDefaultOptions();
        fieldNames = null;
        if (opts == null) {
            return;
        }
        while (opts.length() > 0) {
            // The value runs to the next comma, and this token is checked before applyOption sees
            // anything.
            if (opts.startsWith("licenseEnvironment=")) {
            	int end = opts.indexOf(',');
                if (end == -1) end = opts.length();
                licenseEnvironment = opts.substring(opts.indexOf('=') + 1, end);
                opts = opts.substring(end);
            	continue;
            }
            int end = opts.indexOf(',');
            if (end == -1) end = opts.length();
            String thisOpt = opts.substring(0, end);
            // Shared tokens are tried first, so a token such as filter:... is taken by applyOption
            // before the f branch could read it as a field name.
            if (applyOption(thisOpt, options)) {
                opts = opts.substring(end);
            } else if (thisOpt.equalsIgnoreCase("dataMining")) {
                opts = opts.substring(end);
                options.dataMining = true;
            } else if (thisOpt.equalsIgnoreCase("ignoreErrors")) {
                opts = opts.substring(end);
                ignoreErrors = true;
            } else if (opts.startsWith("ambiguous")) {
                String opt = opts.substring("ambiguous".length(), end);//ambiguous option takes integer argument, ">1" not supported yet
                opts = opts.substring(end);
                if (opt.equals("")) {
                    options.setAmbiguous(10);
                } else if (opt.equals("=0")) {
                    options.setAmbiguous(0);
                } else {
                    throw new RuntimeException("Unsupported option: " + opt);
                }
            } else if (opts.startsWith("nextgen")) {//this option now ignored
                opts = opts.substring(end);
            } else {
                char c = opts.charAt(0);
                if (c == ',') {
                    opts = opts.substring(1);
                } else if (c == 'f') {
                    String fieldName = opts.substring(1, end);
                    if (fieldNames == null) fieldNames = new ArrayList<String>();
                    fieldNames.add(fieldName);
                    opts = opts.substring(end);
                } else {
                    if (opts.indexOf("license") != -1) {
                        opts = "";//keeps license strings out of the error message
                    }
                    throw new IllegalArgumentException("Unknown name import option: " + opts);
                }
            }
        }
    }


    /**
     * Applies one token to options and returns whether it was recognised, so that callers can
     * handle the tokens it rejects. A leading '-' passes false to the switches that take a value,
     * and '+' marks an explicit request that only opsin uses. candidate, identify, exemplified and
     * detectFormulas are set to true whatever the prefix. For key=value tokens, the value is
     * everything after the first '='.
     */
    public static boolean applyOption(String option, Options options) {
        boolean value = true;
        boolean plus = false;
        if (option.startsWith("-")) {
            value = false;
            option = option.substring(1);
        } else if (option.startsWith("+")) {
            option = option.substring(1);
            plus = true;
        }

        if (option.equals("systematic")) {
            options.systematic = value;
        } else if (option.equals("common")) {
            options.common = value;
        } else if (option.equals("candidate")) {
            options.candidate = true;
        } else if (option.equals("identify")) {
            options.identify = true;
        } else if (option.equals("elements")) {
            options.convertElements = Options.OnOffDefault.create(value);
        } else if (option.equals("ions")) {
            options.convertIons = value;
        } else if (option.equals("ions=explicit")) {
            options.convertIons = value;
            options.convertExplicitIons = value;
        } else if (option.equals("groups")) {
            options.convertGroups = value;
        } else if (option.equals("specific")) {
            options.specificOnly = value;
        } else if (option.equals("cas")) {
            options.casNumbers = value;
        } else if (option.equals("casNames")) {
            options.casNames = value;
        } else if (option.equals("rgroups")) {
            options.useRGroupAttachments = value;
        } else if (option.equals("expectGroup")) {
            options.expectGroup = value;
        } else if (option.equals("ocr") || option.equals("ocrCorrection")) {
            options.ocrCorrection = value;
        } else if (option.equals("_advancedOCR")) {
            options.ocrCorrectionAdvanced = value;
        } else if (option.equals("valencecheck")) {
            options.valenceCheck = value;
        } else if (option.equals("exemplified")) {
            // Group conversion is switched off here, but a later groups token in the same option
            // string turns it back on, so token order matters.
            options.exemplified = true;
            options.convertGroups = false; //no groups!
        } else if (option.equals("_english")) {
            options.displayEnglish = value;
        } else if (option.equals("opsin")) {
            // Three states: +opsin forces On, plain opsin restores Default, and -opsin turns it
            // Off.
            if (value) {
                options.opsin = plus ? Options.OnOffDefault.On : Options.OnOffDefault.Default;
            } else {
                options.opsin = Options.OnOffDefault.Off;
            }
        } else if (option.startsWith("dict=")) {
            options.userDictPath = option.substring(option.indexOf('=') + 1);
        } else if (option.equals("detectFormulas")) {
            options.detectFormulas = true;
        } else if (option.startsWith("terms=")) {
            options.termDictionary = option.substring(option.indexOf('=')+1);
        } else if (option.startsWith("exclude=")) {
            options.excludeList = option.substring(option.indexOf('=')+1);
        } else if (option.startsWith("filter:")) {
            // The filter text cannot contain a comma, because setOptions cuts tokens at commas
            // before they reach this point.
            addFilters(options, option.substring(option.indexOf(':')+1));
        } else if (option.startsWith("webservice=")) {
            options.webservice = option.substring(option.indexOf('=')+1);
        }
        else {
            return false;
        }
        return true;
    }

    //only OR supported
    private static void addFilters(Options options, String filters) {
        // Alternatives are split on " OR " including its spaces, and each part becomes its own
        // filter; text containing " AND " is refused.
        if (filters.contains(" AND ")) {
            throw new RuntimeException("Only OR is supported at the moment");
        }

        for (String filter : filters.split(" OR ")) {
            addFilter(options, filter);

        }
    }

    //only = supported at the moment, must be at front, and internally adds a .* to end
    private static void addFilter(Options options, String filter) {
        // Each filter has the form property=regex. The text after the first '=' gets .* appended
        // and is compiled case-insensitively, so type=sys becomes property type with pattern
        // sys.*. An invalid regex makes Pattern.compile throw.
        int eq = filter.indexOf('=');
        if (eq == -1) throw new RuntimeException("Invalid filter: " + filter);//others not handled yet
        final String property = filter.substring(0, eq);
        String regex = filter.substring(eq + 1);

        regex = regex + ".*";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        
        Options.Filter f = new Options.Filter(property, pattern);
        options.filters.add(f);
    }

}

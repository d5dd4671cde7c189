package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

/**
 * Export module of the "name" format: turns the options of the format string
 * (see NameExporter) into S2NOptions and generates the name.
 */
public class NameExportModule extends MolExportModule implements Licensable {
    private S2NOptions options;
    private String licenseEnvironment = "";
    private boolean source = false;

    /**
     * @param fmt the format string, "name" or "name:" followed by options
     *            separated by commas: t, common, all, cas#, source, ascii,
     *            timeout=N, licenseEnvironment=ENV
     */
    public Object open(String fmt) throws MolExportException {
        options = S2NOptions.IUPAC();
        source = false;
        int colon = fmt == null ? -1 : fmt.indexOf(':');
        if (colon == -1) {
            return null;
        }
        for (String option : fmt.substring(colon + 1).split(",")) {
            if (option.equals("")) {
                continue;
            } else if (option.equals("t")) {
                options.resetToTraditional();
            } else if (option.equals("common")) {
                options.common = true;
            } else if (option.equals("all")) {
                options.all = true;
            } else if (option.equalsIgnoreCase("cas#")) {
                options.casNumber = true;
            } else if (option.equalsIgnoreCase("singleCAS#")) {
                options.singleCasNumber = true;
            } else if (option.equals("source")) {
                source = true;
            } else if (option.equals("ascii")) {
                options.unicode = false;
            } else if (option.startsWith("timeout=")) {
                try {
                    options.timeout = Integer.parseInt(option.substring("timeout=".length()));
                } catch (NumberFormatException e) {
                    throw new MolExportException("Invalid name export timeout: " + option, e);
                }
            } else if (option.startsWith("licenseEnvironment=")) {
                licenseEnvironment = option.substring("licenseEnvironment=".length());
            } else {
                throw new MolExportException("Unknown name export option: " + option);
            }
        }
        return null;
    }

    /**
     * @return the name of the molecule; with option source, the name it was read as, if any
     */
    public Object convert(Molecule m) throws MolExportException {
        if (options == null) {
            open("name");
        }
        if (source && m.getName() != null && !m.getName().equals("")) {
            return m.getName();
        }
        return IUPACNamer.generateName(m, options, licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure to Name Plugin", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
}

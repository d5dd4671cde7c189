package beldetia.naming.util;

import beldetia.util.LoggingUtil;

import java.io.File;
import java.util.logging.Logger;

public abstract class Platform {
	/**
	 * Searched in this order, and the first existing match wins. Unset variables are skipped.
	 */
	private static final String[] programFilesEnvVars = {
		"ProgramFiles",
		"ProgramFiles(x86)",
		"ProgramW6432"
	};
	
	/** Searches the directories named by the environment variables ProgramFiles, ProgramFiles(x86)
	 * and ProgramW6432 (which might be nonexistent) for the existence of a file.
	 * Returns the first file found, or null.
	 */
	public static File findFileInWindowsProgramFiles(String filename) {
		for (String env: programFilesEnvVars) {
			File res= findFileInEnvVar(env, filename);
			if (res != null) return res;
		}
		return null;
	}

	/**
	 * Returns the file with the given name in the directory named by the given
	 * environment variable, if it exists, null otherwise.
	 */
	private static File findFileInEnvVar(String env, String filename) {
		String value= System.getenv(env);
		if (value == null)
			return null;
		// A forward slash works as a separator on Windows too.
		File f= new File(value+ "/"+ filename);
		if (f.exists())
			return f;
		return null;
	}
	
	/** Finds an exectutable file on the system PATH by file name.
	 * 
	 * @param executableName the name of the executable file,
	 * e.g. "java" or "java.exe" depending on the operating system.
	 * If you pass "java" on Windows the file will never be found.
	 * Use File.separator in it to add a subdirectory e.g. "bin/java".
	 * @return The File denoting the executable on the PATH, or null
	 * if does not exist on the PATH.
	 */
	public static File findExecutableOnPath(String executableName) {
		String systemPath= System.getenv("PATH");
		// If PATH is unset, systemPath is null and split throws NullPointerException.
		String[] pathDirs= systemPath.split(File.pathSeparator);

		for(String pathDir : pathDirs) {
			File file = new File(pathDir, executableName);
			// Only checks for a regular file. A matching file is returned even if it is not
			// executable.
			if(file.isFile())
				return file;
		}

		return null;
	}

	private static final Logger logger = LoggingUtil.getLogger(Platform.class);

	/**
	 * First looks at the passed-in system property (see {@link System#getProperty(String)}),
	 * then at the passed-in environment variable (see {@link System#getenv(String)}).
	 * If both are not null and differ, prints warnings to the log and
	 * uses the system property.
	 * If both are null, returns null.
	 */
	public static String getSystemVariable(String systemPropertyName, String environmentVariableName) {
		// An empty string counts as set. Equal values from both sources cause no warning.
		String fromSysProp= System.getProperty(systemPropertyName);
		String fromEnvVar= System.getenv(environmentVariableName);
		if (fromSysProp != null && fromEnvVar != null && !fromSysProp.equals(fromEnvVar)) {
			logger.warning(String.format("Conflict between a system property and an environment variable:\n"+
					"%s = %s\n" +
					"%s = %s\n"	+
					"The value %s will be used",
					systemPropertyName, fromSysProp,
					environmentVariableName, fromEnvVar,
					fromSysProp));
		}
		if (fromSysProp != null)
			return fromSysProp;
		if (fromEnvVar != null)
			return fromEnvVar;
		return null;
	}

}

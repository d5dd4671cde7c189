/*
 * Builds IUPAC-style names for molecules, and holds the exception types that the naming code
 * throws. Every call to generateName runs the license check before handing the molecule and
 * options to S2NTask. main is a command-line driver that reads one SMILES string per line from
 * standard input and prints a name for each line. computeIUPACNumbering turns the coded atom
 * numbering from NamingCentral into one locant string per entry.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class IUPACNamer {
	static String generateName(Molecule m, S2NOptions options)
		throws Error
	{
		// The two-argument form passes an empty license environment string.
		return generateName(m, options, "");
	}

	static String generateName(Molecule m, S2NOptions options, String name)
		throws Error
	{
		// The license check comes first, so a failed check stops the call before S2NTask does any
		// naming work.
		checkLicense(name);
		return S2NTask.generateName(m, options);
	}

	/**
	 * @param name the license environment
	 */
	static void checkLicense(String name) throws LicenseException
	{
		LicenseHandler.getInstance().checkLicense(
			"Structure to Name Plugin", name); 
	}

	/**
	 * Base class for IUPAC name generation errors.
	 */
	public static class Error extends MolExportException
	{
		protected Error(String msg, Throwable cause) {
			// The cause's message is joined to msg after a colon, so cause must not be null here.
			super(msg + ": " + cause.getMessage(), cause);
		}

		protected Error(String msg) {
			super(msg);
		}

		public Error(Throwable cause) {
			super(getMessage(cause), cause);
		}

		private static String getMessage(Throwable cause) {
			String s = cause.getMessage();
			// A null or empty cause message is replaced by a fixed text, so the exception message
			// is never blank.
			return (s == null || s.equals("")) ? "Name generation failed" : s;
		}
	}

	/**
	 * An exception that is thrown when the name generation was abandoned
	 * because of time constraints.
	 */
	public static class TimeoutError extends Error {
		/**
		 * The timeout value: number of seconds after which name generation
		 * was abandoned.
		 */
		public final int timeout;

		TimeoutError(int timeout, String msg) {
			// The message holds the timeout in seconds and the stack-trace text that the caller
			// supplies in msg.
			super("Timeout after "+timeout+"s while computing name. " +
				  "Stack trace at the time of the timeout:\n" + msg);
			this.timeout = timeout;
		}
	}

	/**
	 * Exception thrown when the name generation failed for an unexpected
	 * reason.
	 */
	public static class Failure extends RuntimeException {
		Failure(String msg) {
			super("Name generation failed for an unexpected reason: " + msg);
		}

		Failure(Throwable t) {
			super("Name generation failed for an unexpected reason", t);
		}
	}

	public static class UnsupportedError extends RuntimeException {
		UnsupportedError(String msg) {
			super("Naming is not supported on this structure: " + msg);
		}

		/**
		 * The atom code is mapped to a phrase, and the method then throws instead of returning.
		 * For example, 137 gives "Naming is not supported on this structure: it contains a
		 * multicenter".
		 */
		static UnsupportedError unsupportedPseudoAtom(int atno) {
			String s;
			switch (atno) {
				case 128:
					s = "an atom list";
					break;
				case 131:
					s = "a query atom (\"any\", \"*\", \"A\")";
					break;
				case 136:
					s = "a pseudo-atom";
					break;
				case 137:
					s = "a multicenter";
					break;
				default:
					s = "an unknown pseudo-atom #" + atno;
					break;
			}
			s = "it contains " + s;
			throw new UnsupportedError(s);
		}
	}

	public static void main(String[] args) {
		boolean interactive = false;
		boolean outputSmiles = false;

		int i = 0;
		// Leading arguments that start with '-' are read as options, and the first other argument
		// ends option parsing. Only -smiles is recognised, and any other option is reported and
		// skipped.
		while (i < args.length && args[i].charAt(0) == '-') {
			String op = args[i];
			if (op.equals("-smiles")) {
				outputSmiles = true;
				++i;
			} else {
				System.out.println("Unknown option: " + op);
				++i;
			}
		}

		if (interactive) {
			System.out.println ("IUPAC Preferred Name calculator\n");
		}

		// read from stdin
		BufferedReader in = new BufferedReader (new InputStreamReader(System.in));
		try {
			String line;
			// Each line is named on its own until end of input, so one bad line does not stop the
			// loop.
			while (null != (line = in.readLine())) {
				handleInputLine(line, outputSmiles, interactive);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void handleInputLine(String input, boolean outputSmiles, boolean useTimer) {
		Molecule m = Util.moleculeFromSmiles(input);
		// A null molecule means the line could not be parsed; the loop then moves on to the next
		// line.
		if (m == null) {
			System.out.println("Invalid SMILES string");
			return;
		}

		long time = System.currentTimeMillis();
		S2NOptions options = S2NOptions.IUPAC();
		options.timeout = 0;

		String name;

		try {
			name = generateName(m, options);
		} catch (Error e) {
			// In plain mode a failure prints the stack trace and no name. In -smiles mode the
			// error text takes the place of the name, so each input line still gives exactly one
			// output line.
			if (!outputSmiles) {
				System.out.println("Could not generate name:");
				e.printStackTrace(System.out);
				return;
			}
			name = "ERROR: " + e;
		}

		if (outputSmiles) {
			System.out.println(input + " \"" + name + "\"");
		} else {
			System.out.println (name);
		}

		// The measured time starts after parsing, so it covers name generation and printing only.
		time = System.currentTimeMillis() - time;
		if (useTimer) {
			System.out.println("Generation time: " + time + "ms");
		}
	}

	public static String[] computeIUPACNumbering(Molecule m) {
		// getNumbering is given the result of cloneMolecule and not the caller's molecule.
		m = m.cloneMolecule();
		int[] numberingCoded = NamingCentral.getNumbering(m);
		String[] result = new String[numberingCoded.length];
		// The loop runs from the last index down to 0, and each coded entry becomes the locant at
		// the same index.
		for (int i=result.length; --i >= 0; ) {
			result[i] = Util.locant(numberingCoded[i]);
		}
		return result;
	}

}

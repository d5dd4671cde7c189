package beldetia.naming;

import beldetia.naming.document.annotate.CommandLineApp;

import java.io.IOException;

import org.apache.commons.exec.ExecuteException;

/** Entry point that launches the command line application.
 * See {@link CommandLineApp}
 **/
public class Annotate
{
	public static void main(String[] args)
		throws ExecuteException, IOException, InterruptedException
	{
		try
		{
			// The value returned by run becomes the process exit code, so zero means success.
			System.exit((new CommandLineApp()).run(args));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception escaping the application is printed and still yields a nonzero exit
			// code.
			System.exit(1); // java.exe would normally return ExitCode=1 anyway after an uncaught exception
		}
	}
}

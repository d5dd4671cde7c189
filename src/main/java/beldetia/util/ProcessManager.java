package beldetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

/**
 * Runs one command line. Its stdout and stderr are collected in memory per instance, so repeated
 * runs add to the same buffers.
 */
public class ProcessManager {
	private CommandLine commandLine;

	private ByteArrayOutputStream stdout = new ByteArrayOutputStream();
	private ByteArrayOutputStream stderr = new ByteArrayOutputStream();
	private PumpStreamHandler pump = new PumpStreamHandler(stdout, stderr);
	private Map<String,String> environment;

	private boolean killAtJVMShutdown = true;

	public ProcessManager(CommandLine commandLine) {
		this.commandLine = commandLine;
	}

	public void killAtJVMShutdown(boolean value) {
		killAtJVMShutdown = value;
	}

	/**
	 * Bytes are decoded with the platform default charset.
	 */
	public String getStdout() {
		return stdout.toString();
	}

	public String getStderr() {
		return stderr.toString();
	}

	public void addEnvironment(String key,String value) {
		if (environment == null) {
			environment = new HashMap<String,String>();
		}
		environment.put(key,value);
	}

	private static final ProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();

	public Integer waitFor(long timeoutMS) throws ExecuteException, IOException, InterruptedException {
		return run(timeoutMS,null);
	}

	/**
	 * @param intervalMS running monitor at this intervals
	 * @param monitor Runnable called at these intervals while the process is running
	 * @return exitCode, or null in case of timeout
	 */
	public Integer runAndMonitor(long intervalMS,Runnable monitor) throws ExecuteException, IOException, InterruptedException {
		return run(intervalMS,monitor);
	}

	/**
	 * Returns the process exit code. In case of a timeout, kills process and stops reader threads
	 * and returns null.
	 * @param timeoutMS if monitor is null, the timeout of waiting for the process, otherwise
	 *                  timeoutMS is the interval between calling the monitor
	 */
	private Integer run(long timeoutMS,Runnable monitor) throws ExecuteException, IOException, InterruptedException {
		MyExecutor exec = new MyExecutor();
		// With no exit values set, no exit code counts as failure. Every code is returned to the
		// caller.
		exec.setExitValues(null);
		exec.setStreamHandler(pump);
		DefaultExecuteResultHandler handler = new DefaultExecuteResultHandler();
		// No timeout here. The watchdog is kept only so the process can be destroyed after a
		// timeout or interrupt.
		ExecuteWatchdog watchDog = new ExecuteWatchdog(-1);
		exec.setWatchdog(watchDog);
		if (killAtJVMShutdown) {
			exec.setProcessDestroyer(processDestroyer);
		}

		logger.fine("Starting process: "+commandLine);
		long startingTime = System.currentTimeMillis();
		exec.execute(commandLine,environment,handler);
		logger.fine("Started process : "+commandLine);
		boolean interrupted = false;
		try {
			if (monitor != null) {
				// Returns only with a result or an interrupt, so in monitor mode the result is
				// never null.
				while(true) {
					handler.waitFor(timeoutMS);
					if (handler.hasResult()) {
						break;
					}
					monitor.run();
				}
			} else {
				// a timeout of 0 means waiting until the process terminates
				if (timeoutMS == 0) {
					handler.waitFor();
				} else {
					handler.waitFor(timeoutMS);
				}
			}

		} catch (InterruptedException e) {
			interrupted = true;
		}
		long runningTime = System.currentTimeMillis()-startingTime;
		if (logger.isLoggable(Level.FINEST)) {
			Integer exitCode = (handler.hasResult() ? handler.getExitValue() : null);
			logger.finest("Process finished with exit code "+exitCode+" after "+runningTime+"ms");
		}
		if (stderr.size() > 0) {
			logger.fine("stderr:\n"+stderr.toString());
		}
		if (!interrupted && handler.hasResult()) {
			// Set when the process could not run or its result handling failed. This differs from
			// a nonzero exit code.
			if (handler.getException() != null) {
				throw new IOException("Process "+commandLine.getExecutable()+" failed",handler.getException());
			} else {
				return handler.getExitValue();  //the normal case
			}
		}
		//to handle timeouts without leaving running processes
		if (interrupted) {
			logger.log(Level.INFO,"Interruption received while running process "+commandLine.getExecutable());
		} else {
			logger.log(Level.INFO,"Process "+commandLine.getExecutable() + " timed out after "+runningTime+" ms");
		}
		// Kill first, so the pump threads see the streams end.
		watchDog.destroyProcess();
		pump.setStopTimeout(1000); //to avoid waiting long for the pump if the streams are not closed
		try {
			pump.stop();
		} catch (ExecuteException e) {
			logger.log(Level.WARNING,"pump.stop timed out",e);
		}
		//now that process is killed, interrupt the Executor thread, which might still be running
		exec.getExecutorThread().interrupt();

		if (interrupted) {
			throw new InterruptedException("Received interrupt while running process "+commandLine.getExecutable());
		} else {
			return null; //timeout reached
		}
	}

	/**
	 * Overridden in this package so ProcessManager can reach the protected executor thread.
	 */
	private static class MyExecutor extends DefaultExecutor {
		@Override
		protected Thread getExecutorThread() {
			return super.getExecutorThread();
		}
	}
	private static final Logger logger = LoggingUtil.getLogger(ProcessManager.class);
}

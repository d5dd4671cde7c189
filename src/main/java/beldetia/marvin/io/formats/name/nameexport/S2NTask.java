/*
 * Generates a molecule name on a pooled daemon thread so that a timeout in seconds can be
 * enforced, or directly on the caller's thread when the timeout is 0. When the wait runs out, it
 * keeps waiting while modules load, then captures the worker's stack and cancels it with an
 * interrupt. checkTimeout is the worker-side half: the interrupt only stops naming once the code
 * reaches a checkTimeout call. After a timeout, it returns a SMILES-based name if traditional full
 * names are allowed, otherwise it throws TimeoutError.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task that generates the name in a pooled thread, so that a timeout can be applied
 */
class S2NTask implements Callable<String> {
  Molecule m;
  final S2NOptions options;
  /**
   * Set by call() once the worker starts; read after a timeout to report where naming was stuck.
   */
  private Thread runnerThread;


  static String generateName(Molecule m, S2NOptions options) throws IUPACNamer.Error {
    try {
      return getName(m, options);
    } catch (LicenseException e) {
      throw e;
    } catch (RuntimeException e1) {
      throw new IUPACNamer.Error("Runtime exception while computing name", e1);
    }
  }


  /**
   * Checked at time-intensive parts of the name generation process
   */
  static void checkTimeout() {
    if (Thread.currentThread().isInterrupted())
      throw new RuntimeException("S2N task was interrupted");
  }


  static String getName(Molecule m, S2NOptions options) throws IUPACNamer.Error {
      int timeout = options.timeout;
      if (timeout == 0)
        return new NamingCentral().getName(m, options);
      try {
        S2NTask namer = new S2NTask(m, options);
        Future<String> future = pool.submit(namer);
        try {
          return future.get(timeout, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
          throwCause(e);
        } catch (TimeoutException e) {
        }

        // keep waiting while modules are being loaded
        while (MarvinModule.isModuleLoadingInProgress()) {
          try {
            // Each extra wait is timeout*100 ms, so a 20 s timeout polls in 2000 ms steps for as
            // long as loading continues.
            return future.get(timeout * 100, TimeUnit.MILLISECONDS);
          } catch (ExecutionException e) {
            throwCause(e);
          } catch (TimeoutException e) {
          }
        }

        // The stack is read before cancelling, while the worker still shows where it was stuck.
        String stackTrace = printStackTrace(namer.runnerThread.getStackTrace());
        // Interrupts the worker, which then fails at its next checkTimeout.
        future.cancel(true);
        if (options.traditionalFullNames) {
          String name = NamingCentral.nameFromSmiles(m);
          if (name != null)
            return name;
        }
        throw new IUPACNamer.TimeoutError(timeout, stackTrace);
      } catch (InterruptedException e) {
        throw new IUPACNamer.Error("Name generation interrupted", e);
      }
  }


  private static void throwCause(ExecutionException e) throws IUPACNamer.Error {
    Throwable cause = e.getCause();
    // Rethrows the worker's own exception rather than the ExecutionException wrapper; any checked
    // cause that is not an IUPACNamer.Error is wrapped as a RuntimeException.
    if (cause instanceof IUPACNamer.Error)
      throw (IUPACNamer.Error)cause;
    if (cause instanceof RuntimeException)
      throw (RuntimeException)cause;
    if (cause instanceof java.lang.Error)
      throw (java.lang.Error)cause;
    throw new RuntimeException("Unexpected type of exception", cause);
  }


  private static String printStackTrace(StackTraceElement[] stack) {
    if (stack == null)
      return "Null stack trace";
    StringBuilder res = new StringBuilder();
    for (int i = 0;  i < stack.length;  ++i)
      res.append(stack[i]).append('\n');
    return res.toString();
  }


  S2NTask(Molecule m, S2NOptions options) {
    this.m = m;
    this.options = options;
  }
  
  
  @Override
  public String call() throws IUPACNamer.Error {
    runnerThread = Thread.currentThread();
    try {
      return new NamingCentral().getName(m, options);
    } catch (StackOverflowError e) {
      throw new RuntimeException(e);
    }
  }
  

  // CachedThreadPool:
  private static AtomicInteger s2nThreadID = new AtomicInteger(0);
  private static final ExecutorService pool;


  static {
    ThreadFactory threadFactory = new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread res = new Thread(r, "S2N thread "+s2nThreadID.incrementAndGet());
        // Daemon threads do not keep the JVM alive after a cancelled task.
        res.setDaemon(true);
        return res;
      }
    };
    pool = Executors.newCachedThreadPool(threadFactory);
  }
}

/*
 * Runs a supplied function on its own thread and lets a caller wait for its result for at most a
 * timeout in milliseconds, counted from thread start. getResult starts the thread if needed, joins
 * for the remaining time, and throws InterruptedException if the function is still running.
 */
package beldetia.marvin.io.formats.name.nameexport;

public class TimeLimitedTask<Result> extends Thread {

        int timeout;
        Function<Result> function;
        /**
         * Stays null until the function returns on the worker thread.
         */
        public Result result;
        long startTime;

        public interface Function<Result> {
            Result run();
        }

        public TimeLimitedTask(int timeout, Function<Result> function) {
            this.timeout = timeout;
            this.function = function;
        }

        @Override
        public void start() {
            super.start();
            startTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            result = function.run();
        }

        public Result getResult() throws InterruptedException {
            if (getState() == State.NEW) {
                start();
            }
            // remaining time of the timeout since the thread was started
            long toWait = timeout - (System.currentTimeMillis() - startTime);
            // Skipping the join matters, because join(0) would wait with no limit rather than not
            // at all.
            if (toWait > 0) {
                join(toWait);
            }
            if (isAlive()) {
                try {
                    stop();
                } catch (UnsupportedOperationException e) { // Java 20 and later cannot stop a thread
                    interrupt();
                }
                // If stop was unsupported, the thread was only interrupted and may keep running.
                throw new InterruptedException("Timeout after " + timeout + "ms");
            }
            return result;
        }
    }

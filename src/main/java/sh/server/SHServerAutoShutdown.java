/*
 * Shuts the server down after no clients have been connected for a run of consecutive timer
 * checks. One instance per process owns a Timer that runs a one-shot task after each timeout. Each
 * run schedules the next one: it resets an idle counter while clients are connected and otherwise
 * counts up, until the counter reaches the iteration limit and the shutdown hook is called.
 * Connection threads report the client count through setClientsNumber. With the standard values of
 * 60000 ms and 5 iterations, the sixth idle run in a row shuts down, about six minutes after
 * clients were last seen.
 */
package sh.server;

import core.utilities.StackTrace;

import java.util.Timer;
import java.util.TimerTask;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.connections.SHServerShutdownInterface;

public class SHServerAutoShutdown {
	private CascadingLoggerInterface log;
	
	private static SHServerAutoShutdown fServerAutoShutdown;
	/**
	 * Standard timeout per check, used unless the portable installation is selected in the
	 * constructor.
	 */
	private static final int JAVA_STANDARD_INSTALLATION_TIMEOUT = 60000;  //1min
	private static final int JAVA_STANDARD_INSTALLATION_SERVER_SHUTDOWN_ITERATIONS = 5;
	/**
	 * With 2500 ms and 2 iterations, the third idle run in a row shuts down, about 7.5 seconds
	 * after the last client left.
	 */
	private static final int JAVA_PORTABLE_INSTALLATION_TIMEOUT = 2500; //2.5sec
	private static final int JAVA_PORTABLE_INSTALLATION_SERVER_SHUTDOWN_ITERATIONS = 2;
	private int fTimeoutMillis = JAVA_STANDARD_INSTALLATION_TIMEOUT;
	private int fServerShutdownIterations = JAVA_STANDARD_INSTALLATION_SERVER_SHUTDOWN_ITERATIONS;
	/**
	 * Hook to call on shutdown; while it is null, shutdown ends the JVM instead.
	 */
	private SHServerShutdownInterface fServerShutdown;
	// Set on connection threads, read by the idle check on the timer thread
	private volatile int fClientsNumber = 0;
	private Timer fServerShutdownTimer;
	private ServerShutdownTask fServerShutdownTask;
	/**
	 * Counts consecutive checks that saw no clients; it is only touched from the timer thread.
	 */
	private int fServerShutdownIdleIterations = 0;
	private boolean fAutoShutdownEnabled = true;
	
	private SHServerAutoShutdown(CascadingLoggerInterface Logger) {
		log = Logger.clone(SHServerAutoShutdown.class);
		// The environment variable must equal "portable" exactly (case-sensitive) to switch to the
		// short timeout and iteration count.
		String value = System.getenv("SH_JAVA_INSTALLATION");
		if (value != null && value.equals("portable")) {
			fTimeoutMillis = JAVA_PORTABLE_INSTALLATION_TIMEOUT;
			fServerShutdownIterations = JAVA_PORTABLE_INSTALLATION_SERVER_SHUTDOWN_ITERATIONS;
		}
		value = SHConfig.getServerProperty("server.auto.shutdown");
		// Only a case-insensitive "true" enables the feature; a missing property leaves it
		// disabled, so no Timer is created.
		fAutoShutdownEnabled =
			value != null && value.equalsIgnoreCase("true");
		if (fAutoShutdownEnabled)
			fServerShutdownTimer = new Timer();
	}
	
	/**
	 * Synchronized so concurrent first calls build a single instance; the logger only matters on
	 * the first call.
	 */
	public synchronized static SHServerAutoShutdown getInstance(CascadingLoggerInterface Logger) {
		if (fServerAutoShutdown == null)
			fServerAutoShutdown = new SHServerAutoShutdown(Logger);
		return fServerAutoShutdown;
	}
	
	public void setServerShutdown(SHServerShutdownInterface ServerShutdown) {
		fServerShutdown = ServerShutdown;
	}
	
	public void startTimer() {
		// No timer exists when auto shutdown is disabled
		if (fServerShutdownTimer == null)
			return;
		fServerShutdownTask = new ServerShutdownTask();
		fServerShutdownTimer.schedule(fServerShutdownTask, fTimeoutMillis);
	}
	
	public void setClientsNumber(String clientIdentifier, String clientIdentifierCaption, int clientsNumber) {
		// The new count is compared with the previous one to decide which event to log; an
		// unchanged count is logged as an error but still stored.
		if (clientsNumber > fClientsNumber)
			log.notify("clientIdentifier: "+clientIdentifier+" connected");
		else if (clientsNumber < fClientsNumber)
			log.notify("clientIdentifier: "+clientIdentifier+" clientIdentifierCaption: "+clientIdentifierCaption+" disconnected");
		else
			log.error("Error in setClientsNumber method: no change in clients connections number");
		fClientsNumber = clientsNumber;
	}
	
	private void shutdown() {
		log.notify("No clients connected to server, automatic shutdown");
		if (fServerShutdown != null) {
			fServerShutdown.shutdown();
		} else {
			// Without a registered hook, the process exits with status 0.
			System.exit(0);
		}
	}
	
	private void scheduleTimer() {
		// A TimerTask cannot be scheduled twice, so the pending task is cancelled and a fresh one
		// is created for each check.
		if (fServerShutdownTask != null)
			fServerShutdownTask.cancel();
		fServerShutdownTask = new ServerShutdownTask();
		fServerShutdownTimer.schedule(fServerShutdownTask, fTimeoutMillis);
	}
	
	private class ServerShutdownTask extends TimerTask {
		@Override public void run() {
			try {
				if (SHServerAutoShutdown.this.fClientsNumber > 0) {
					SHServerAutoShutdown.this.fServerShutdownIdleIterations = 0;
					SHServerAutoShutdown.this.scheduleTimer();
					return;
				}
				// The counter goes up by one for each idle run, and shutdown happens only once it
				// already equals the limit.
				if (SHServerAutoShutdown.this.fServerShutdownIdleIterations < SHServerAutoShutdown.this.fServerShutdownIterations) {
					SHServerAutoShutdown.this.fServerShutdownIdleIterations++;
					SHServerAutoShutdown.this.scheduleTimer();
					return;
				}
				SHServerAutoShutdown.this.shutdown();
			} catch (Exception ex) {
				// No new task is scheduled after an error, so idle checking stops for the rest of
				// the process.
				SHServerAutoShutdown.this.log.error("Error in run method:\n"+StackTrace.stackToString(ex));
				if (SHServerAutoShutdown.this.fServerShutdownTask != null)
					SHServerAutoShutdown.this.fServerShutdownTask.cancel();
				SHServerAutoShutdown.this.fServerShutdownTask = null;
			}
		}
	}
}

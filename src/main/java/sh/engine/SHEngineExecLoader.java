package sh.engine;

import core.utilities.OS;
import core.utilities.StackTrace;

import hrpc.common.HRTransportInterface;
import hrpc.transport.HRTransportStdioClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import log.common.CascadingLoggerInterface;

import sh.common.SHConfig;
import sh.settings.SHEngineParameters;

/*--- SHEngineExecLoader class -----------------------------------------------------------*
 *
 */
public class SHEngineExecLoader {
/*
 *  Loader of the executable engine for the SHEngineDispatcher class
 */
	/** Contains the times up to the engine closing */
	private static final int ENGINE_CLOSING_DELAY = 60000;

	private CascadingLoggerInterface fLog;

	/** Transport map with the engine identifier as key */
	private Map<String, HRTransportInterface> fTransportMap;

	/** The Loaded Engine Identifier, i.e. "" or {engine} */
	private String fLoadedEngineIdentifier = "";

	/** The Engine parameters interface */
	private SHEngineParameters fEngineParameters;

	/** The Engine command interface */
	private SHEngineCommand fEngineCommand;

	/** True if SHServer is launched in multi engine mode */
	private boolean fMultiEngineMode = true;

	/** The engine timer */
	private Timer fEngineTimer;

	/** The engine closing task */
	private EngineClosingTask fEngineClosingTask;

	/** True if an engine is actually in use */
	private boolean fEngineInUse = false;

	/*---- Constructor -----------------------------------------------------------*
	 * constructor
	 */
	public SHEngineExecLoader( boolean multiEngineMode, CascadingLoggerInterface logger ) {

		fLog = logger.clone( SHEngineExecLoader.class );
		fMultiEngineMode = multiEngineMode;

		fTransportMap = new HashMap<String, HRTransportInterface>();

		fEngineParameters = SHEngineParameters.getInstance( logger );
		fEngineCommand = new SHEngineCommand( logger );

		if ( fMultiEngineMode ) {
			fEngineTimer = new Timer( true );
		}
	}


	/*---- getStdin -----------------------------------------------------------*
	 *
	 *  Return the standard input console
	 */
	public BufferedReader getStdin() {

		// Returns null when no engine is loaded, since the map never holds an entry under the
		// empty identifier set after unloading.
		HRTransportInterface transport = fTransportMap.get( fLoadedEngineIdentifier );
		if ( transport != null ) {
			return transport.getStdin();
		}
		return null;
	}


	/*---- getStdinRaw -----------------------------------------------------------*
	 *
	 *  Return the stdio standard output stream for returning audio and/or phonemes
	 */
	public InputStream getStdinRaw() {

		HRTransportInterface transport = fTransportMap.get( fLoadedEngineIdentifier );
		if ( transport != null ) {
			return transport.getStdinRaw();
		}
		return null;
	}


	/*---- getStdout -----------------------------------------------------------*
	 *
	 *  Return the standard output console
	 */
	public PrintStream getStdout() {

		HRTransportInterface transport = fTransportMap.get( fLoadedEngineIdentifier );
		if ( transport != null ) {
			return transport.getStdout();
		}
		return null;
	}


	/*---- loadEngine -----------------------------------------------------------*
	 *
	 *  Load the engine
	 */
	public boolean loadEngine( String engineIdentifier ) {

		synchronized ( fTransportMap ) {

			try {
				// Identity comparison, not equals(): only the same String instance as the active
				// identifier returns early here; an equal but distinct string goes on to the map
				// lookup below.
				if ( engineIdentifier == fLoadedEngineIdentifier ) {
					return true;
				}

//---- Return if already loaded ----------------------------------------------------------*
				if ( fTransportMap.get( engineIdentifier ) != null ) {
					fLoadedEngineIdentifier = engineIdentifier;
					return true;
				}

				// Runs only on a real start, not when switching to an already open engine, so
				// reusing a cached transport does not postpone the idle-closing check.
				notifyEngineInUse();

				String libPath = fEngineCommand.getEngineDirectoryPath( engineIdentifier );
				String[] cmdArray = fEngineCommand.getStartStdioCommand( engineIdentifier );

				// With no explicit start command, the server binary is built from the platform
				// folder, e.g. on 64-bit Linux "<engineDir>/stdio-l64/sh_<engine>", with the
				// synthdata folder passed as its only argument.
				if ( cmdArray == null ) {
					String lib = null;
					String jvmArch = OS.getJVMArchitecture();

					if ( OS.isWindows() ) {
						lib = "stdio-w";
					} else if ( jvmArch.equals( "64" ) ) {
						lib = "stdio-l64";
					} else {
						lib = "stdio-l";
					}
					libPath = libPath + "/" + lib;

					String synthdataPath = SHConfig.getEnginesBaseDirectory() + "/engine/" + fEngineParameters.getEngineDirectory( engineIdentifier ) + "/synthdata";

					String property = fEngineParameters.getEngineFactoryProperty( engineIdentifier, "engine.force.slash.pathsep" );
					boolean forceSlashPathsep = ( property != null && property.equals( "true" ) );
					// Windows paths get backslashes unless the engine sets
					// engine.force.slash.pathsep to "true"; the value is compared exactly, so
					// "TRUE" leaves the conversion on.
					if ( OS.isWindows() && ! forceSlashPathsep ) {
						synthdataPath = synthdataPath.replace( "/", "\\" );
					}

					String serverPath = libPath + "/sh_" + engineIdentifier;
					cmdArray = new String[] {
						serverPath, 
						synthdataPath
					};
				}

				String format = "UTF-8";
				String formatProperty = fEngineParameters.getEngineFactoryProperty( engineIdentifier, "engine.text.format" );
				if ( formatProperty != null ) {
					format = formatProperty;
				}

				// libPath is the platform folder when the command was built above, otherwise the
				// engine directory path as returned.
				HRTransportInterface transport = new HRTransportStdioClient( cmdArray, libPath, engineIdentifier + " engine", format, fLog );
				transport.open();

				// The transport is registered only after open() succeeds; if open throws, the map
				// and the active identifier stay unchanged and false is returned.
				fTransportMap.put( engineIdentifier, transport );
				fLoadedEngineIdentifier = engineIdentifier;

			} catch ( Exception ex ) {

				fLog.error( "Error in loadEngine method:\n" + StackTrace.stackToString( ex ) );
				return false;
			}
		}

		return true;
	}


	/*---- unloadActiveEngine ----------------------------------------------------------*
	 *
	 *  Unload the active engine
	 */
	public boolean unloadActiveEngine() {

		synchronized ( fTransportMap ) {

			boolean status = true;  // Initialise return value

			try {
				HRTransportInterface transport = fTransportMap.get( fLoadedEngineIdentifier );

				if ( transport != null )    {
					// The quit line is sent before close, and the 250 ms pause gives the engine
					// process time to act on it.
					transport.getStdout().print( "quit\n" );
					Thread.sleep( 250 );  // Give time to engine to close
					transport.close();
				}

				// The entry is removed and the identifier cleared even when no transport was
				// found; after an exception in close both are left as they were.
				fTransportMap.remove( fLoadedEngineIdentifier );
				fLoadedEngineIdentifier = "";

			} catch ( Exception ex ) {
				fLog.error( "Error in unloadActiveEngine method: Can't close " + fLoadedEngineIdentifier + "\n" + StackTrace.stackToString( ex ));

				status = false;
			}
			return status;
		}
	}


	/*---- unloadUnselectedEngines -----------------------------------------------------------*
	 *
	 *  Unload all the engines that are not currently selected
	 */
	public void unloadUnselectedEngines() {

		synchronized ( fTransportMap ) {

			String engineIdentifier = "none";

			// Removal goes through iter.remove() so the entry set can shrink during the loop
			// without a ConcurrentModificationException.
			for ( Iterator<Map.Entry<String, HRTransportInterface>>iter = fTransportMap.entrySet().iterator(); iter.hasNext(); ) {
				try {
					Map.Entry<String, HRTransportInterface> entry = iter.next();
					engineIdentifier = entry.getKey();

					// The active engine is never closed here, and engines with engine.keep.alive
					// "true" stay open.
					if ( ! engineIdentifier.equals( fLoadedEngineIdentifier ) ) {

						String engineKeepAlive = fEngineParameters.getEngineFactoryProperty( engineIdentifier, "engine.keep.alive" );
						if ( engineKeepAlive != null && engineKeepAlive.equals( "true" ) ) {
							continue;
						}

						HRTransportInterface transport = entry.getValue();

						if ( transport != null )    {
							transport.getStdout().print( "quit\n" );
							Thread.sleep( 250 );  // Give time to engine to close
							transport.close();
						}

						iter.remove();
					}

				} catch ( Exception ex ) {

					fLog.error( "Error on client socket close: Can't close " + engineIdentifier + "\n" + StackTrace.stackToString( ex ));
				}
			}
		}
	}


	/*---- EngineClosingTask class -----------------------------------------------------------*
	 *
	 *  The task wrapper
	 */
	private class EngineClosingTask extends TimerTask {

		/*---- run -----------------------------------------------------------*
		 * 
		 * Run the task
		 */
		@Override
		public void run() {

			// Under the lock loadEngine holds when it marks an engine in use, so a mark or a new
			// cycle is not lost between the check and the update of the flag and the task.
			synchronized ( fTransportMap ) {

				try {

					// Each cycle is 60 s: if an engine was started during the last period the task
					// reschedules itself and clears the flag, so engines are closed only after a full
					// idle period.
					if ( fEngineInUse ) {

						if ( fEngineClosingTask != null ) {
							fEngineClosingTask.cancel();
						}
						fEngineClosingTask = new EngineClosingTask();
						fEngineTimer.schedule( fEngineClosingTask, ENGINE_CLOSING_DELAY );

						fEngineInUse = false;

					} else {

						// Only engines other than the active one are closed; clearing
						// fEngineClosingTask lets the next notifyEngineInUse start a new cycle.
						unloadUnselectedEngines();

						if ( fEngineClosingTask != null ) {
							fEngineClosingTask.cancel();
						}
						fEngineClosingTask = null;
					}

				} catch ( Exception ex ) {

					fLog.error( "Error in run method:\n" + StackTrace.stackToString( ex ));

					if ( fEngineClosingTask != null ) {
						fEngineClosingTask.cancel();
					}
					fEngineClosingTask = null;
				}
			}
		}

	}


	/*---- notifyEngineInUse -----------------------------------------------------------*
	 *
	 *  Notify, if necessary with running the task scheduler.
	 */
	private void notifyEngineInUse() {

		// Starts the timer only in multi-engine mode, since fEngineTimer is created only then, and
		// only when no cycle is already pending.
		if ( fMultiEngineMode && fEngineClosingTask == null ) {
			fEngineClosingTask = new EngineClosingTask();
			fEngineTimer.schedule( fEngineClosingTask, ENGINE_CLOSING_DELAY );
		}
		fEngineInUse = true;
	}

}

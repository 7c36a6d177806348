/*
 * Loads a properties file once and uses its values to set the settings, engines and system
 * directory locations in SHConfig. The portable variant of the file is chosen when the
 * SH_INSTALLATION environment variable says so. configureLocations is the entry point. It
 * configures the read-only locations first, then the read-write settings location, then runs a
 * version-based cleanup of the read-write settings directory, verifies both settings directories
 * and finally configures the system location. Messages that the cleanup logs are collected in a
 * static buffer, which getMessages returns and empties; all state in this class is static.
 */
package sh.independent;

import core.utilities.OS;
import core.utilities.OSDir;

import java.io.IOException;

import log.common.BufferLogger;
import log.common.CascadingLoggerInterface;
import log.common.LinkLogger;

import sh.common.SHConfig;
import sh.settings.SHEnhancedPropertiesList;
import sh.settings.SHModuleConfiguration;
import sh.settings.SHSettingsDirectoriesHandler;

/*--- SHConfigIndependent class--------------------------------------------------------------------*
 *
 */
public class SHConfigIndependent {
/*
 * Configuration of the settings, engines and system locations
 *
 */
	/** The properties list */
	private static SHEnhancedPropertiesList fPropertiesList;

	/** The Message builder */
	private static StringBuilder fMessageBuilder = new StringBuilder();

	// Settings Properties
	private static final String PROP_SETTINGS_PARENT_DIR_R = "settings.parent.dir.r";
	private static final String PROP_SETTINGS_DIR_NAME_R = "settings.dir.name.r";
	private static final String PROP_SETTINGS_PARENT_DIR_RW = "settings.parent.dir.rw";
	private static final String PROP_SETTINGS_DIR_NAME_RW = "settings.dir.name.rw";

	// Engines Properties
	private static final String PROP_ENGINES_PARENT_DIR_R = "engine.parent.dir.r";
	private static final String PROP_ENGINES_DIR_NAME_R = "engine.dir.name.r";


	// System Properties
	private static final String PROP_SYSTEM_PARENT_DIR_RW = "system.parent.dir.rw";
	private static final String PROP_SYSTEM_DIR_NAME_RW = "system.dir.name.rw";


	/*---- loadConfigProperties-----------------------------------------------------------*
	 * loadConfigProperties
	 */
	private static void loadConfigProperties() throws IOException {

		// Default file; it is replaced only for a portable installation.
		String configPropertiesFilePath = "sh_config_i.properties";

//---- Search for installation type ----------------------------------------------------*
		String installationType = System.getenv( "SH_INSTALLATION" );
		// The null check covers an unset variable, and the lower-casing lets "Portable" or
		// "PORTABLE" match as well.
		if ( installationType != null && installationType.toLowerCase().equals( "portable" ) ) {
			configPropertiesFilePath = "sh_config_ip.properties";
		}

		SHModuleConfiguration configuration = new SHModuleConfiguration();
		fPropertiesList = new SHEnhancedPropertiesList();

		configuration.loadProperties( fPropertiesList, configPropertiesFilePath );
	}


	/*---- getProperty -----------------------------------------------------------*
	 * 
	 * Get the SHConfig property value.
	 */
	private static String getProperty( String key ) {

		if ( key == null ) {
			return null;
		}

		// fPropertiesList must already be loaded; configureLocations ensures this before any call.
		String value = fPropertiesList.get( key );

		if ( value == null ) {
			return null;
		}

		// "none" lets a property explicitly hold an empty value, while a key that is absent
		// returns null.
		if ( value.equals( "none" ) ) {
			value = "";
		}

//---- Check for auto property (is this a directory) ----------------------*
		if ( OS.isWindows() && value.startsWith( "auto" ) ) {
			String osSettingsDirectory = OSDir.getSettingsDirectory();
			// In a replaceAll replacement string a backslash acts as an escape character, so
			// Windows separators are turned into "/" before the directory is used as the
			// replacement.
			osSettingsDirectory = osSettingsDirectory.replaceAll( "\\\\", "/" );

			// The anchor replaces only a leading "auto". For example, "auto/SpeechServer" with a
			// settings directory of C:\Users\x\AppData becomes "C:/Users/x/AppData/SpeechServer".
			value = value.replaceAll( "^auto", osSettingsDirectory );
		}

		return value;
	}


	/*---- configureLocations -----------------------------------------------------------*
	 * Configure the Locations.
	 */
	public static void configureLocations( CascadingLoggerInterface logger ) throws IOException {

		// Loaded lazily on the first call; later calls reuse the same properties.
		if ( fPropertiesList == null ) {
			loadConfigProperties();
		}

		// The settings location is configured twice, with the read-only pair first, and the base
		// directory is read after each call so that both directories are captured. The read-write
		// call comes last.
		SHConfig.configureSettingsLocations( getProperty( PROP_SETTINGS_PARENT_DIR_R ), getProperty( PROP_SETTINGS_DIR_NAME_R ));
		SHConfig.configureEnginesLocations( getProperty( PROP_ENGINES_PARENT_DIR_R ), getProperty( PROP_ENGINES_DIR_NAME_R ));

		String settingsBaseDirectoryRead = SHConfig.getSettingsBaseDirectory();
 
		SHConfig.configureSettingsLocations( getProperty( PROP_SETTINGS_PARENT_DIR_RW ), getProperty( PROP_SETTINGS_DIR_NAME_RW ));
		String settingsBaseDirectoryReadWrite = SHConfig.getSettingsBaseDirectory();

//---- Create a Buffer logger (for issues in deleteFromVersion) --------------*
		int logLevel = 2;
		// The cleanup logs into this in-memory buffer rather than to the caller's logger, so its
		// text can be handed on through addMessage.
		BufferLogger bufferLogger = new BufferLogger( SHConfigIndependent.class, logLevel );

//---- Create an issue check ------------------------------------------------*
		SHDeleteFromVersionIndependent dfv = new SHDeleteFromVersionIndependent( new LinkLogger( bufferLogger, SHConfigIndependent.class ));

//----  Remove the Speech Server directory if the version is not up to date ---------------------*

	String fromVersion = "1.1.0";
	// The read-write settings directory is deleted and recreated empty when its upgrade marker
	// predates 1.1.0. The path must contain "SpeechServer", otherwise nothing is deleted.
	dfv.deleteDirFromVersion( fromVersion, settingsBaseDirectoryReadWrite, "SpeechServer" );
	addMessage( bufferLogger.getMessages() );


		// Runs after the cleanup so that it sees the directory as the cleanup left it.
		SHSettingsDirectoriesHandler.getInstance( logger ).verifySettingsDirectories( settingsBaseDirectoryRead, settingsBaseDirectoryReadWrite );
		SHConfig.configureSystemLocations( getProperty( PROP_SYSTEM_PARENT_DIR_RW ), getProperty( PROP_SYSTEM_DIR_NAME_RW ));
	}


	/*---- addMessage -----------------------------------------------------------*
	 * 
	 * Add message to fMessageBuilder. 
	 */
	private static void addMessage( String message ) {

		// Blank text is skipped so that the buffer gains no empty lines.
		if ( message.trim().length() == 0 ) {
			return;
		}

		fMessageBuilder.append( message );
		fMessageBuilder.append( "\n" );
	}


	/*---- getMessages -----------------------------------------------------------*
	 * 
	 * Return a list of all messages added by addMessage method.
	 */
	public static String getMessages() {

		String messages = fMessageBuilder.toString();

		// Clearing the buffer means each message is returned only once.
		fMessageBuilder.setLength( 0 );
		return messages; 
	}

}

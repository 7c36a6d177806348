/*
 * Deletes a file or a directory at most once per upgrade, and records in a marker that the
 * deletion has been done. The current product version comes from version.properties in the working
 * directory. Each target directory holds an upgrade.properties whose "version" is the product
 * version last recorded there. A deletion happens only when that marker is missing or the
 * comparator ranks fromVersion above its version. After the deletion, or after creating a missing
 * directory, markUpgrade writes the current product version, so later calls with the same
 * fromVersion return without deleting. Both public methods log each failure and return false.
 */
package sh.independent;

import core.utilities.DirFileUtilities;
import core.utilities.VersionComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import log.common.CascadingLoggerInterface;

/*--- SHDeleteFromVersionIndependent class --------------------------------------------------------*
 *
 */
public class SHDeleteFromVersionIndependent {
/**
 * This Class deletes directories and files from a given version.
 */

	/** The Cascading log */
	private CascadingLoggerInterface log;

	/** The version file name, relative to the working directory */
	private static final String VERSION_FILE_NAME = "version.properties";

	/** The upgrade file name in the upgraded directory */
	private static final String UPGRADE_FILE_NAME = "upgrade.properties";

	/** The Version and Upgrade edit properties */
	private Properties fUpgradeProperties;
	/**
	 * Reloaded from disk on every getProductVersion call.
	 */
	private Properties fVersionProperties;


	/*---- Constructor -----------------------------------------------------------*
	 * constructor
	 */
	public SHDeleteFromVersionIndependent( CascadingLoggerInterface logger ) {

		log = logger.clone( getClass() );
	}


	/*---- deleteFileFromVersion -----------------------------------------------------------*
	 * 
	 * Delete a given file (deleteFilePath) from a given version (fromVersion).
	 */
	public boolean deleteFileFromVersion( String fromVersion, String deleteFilePath ) {

		try {

			// null when version.properties is missing or has no "version" key. In either case
			// nothing is deleted or marked.
			String productVersion = getProductVersion();

			if ( productVersion == null ) {
				log.error( "Version properties file not found, file might be out of date:\n " + deleteFilePath );

				return false;
			}

			File deleteFile = new File( deleteFilePath );
			// The marker for a file lives in its parent directory and is shared by every file
			// deleted there. A bare file name has no parent, so new File(null) throws and the
			// catch returns false.
			String parentDirPath = deleteFile.getParent();

			File parentDirFile = new File( parentDirPath );

			if ( ! parentDirFile.exists() ) {

				// A parent that did not exist cannot contain a stale file, so it is only created
				// and marked.
				if ( parentDirFile.mkdirs() ) {
					markUpgrade( parentDirPath, productVersion );

				} else {
					log.error( "Error in deleteFileFromVersion method, Can't mkdirs:\n" + parentDirPath );

					return false;
				}

			} else {

				if ( ! isUpgradeRequired( fromVersion, parentDirPath )) {
					return true;
				}

				// A file that is already gone still gets the marker, so the check is not repeated
				// next time.
				if ( ! deleteFile.exists()) {
					markUpgrade( parentDirPath, productVersion );

				} else if ( deleteFile.delete()) {
					log.notify( "From deleteFileFromVersion method, file deleted:\n" + deleteFilePath );

					markUpgrade( parentDirPath, productVersion );

				} else {
					log.error( "Error in deleteFileFromVersion method, Can't delete:\n" + deleteFilePath );

					return false;
				}
			}

		} catch ( Exception ex ) {
			// This also catches IOException from reading or writing the properties files.
			log.error( "Error in deleteFileFromVersion method:\n" + ex );

			return false;
		}

		return true;
	}


	/*---- deleteDirFromVersion -----------------------------------------------------------*
	 * 
	 * Delete a given directory (deleteDirPath) from a given version (fromVersion).
	 * deleteDirPath must contain safetyString. 
	 */
	public boolean deleteDirFromVersion( String fromVersion, String deleteDirPath, String safetyString ) {

		try {

			String productVersion = getProductVersion();

			if ( productVersion == null ) {
				log.error( "Version properties file not found, directory might be out of date:\n " + deleteDirPath );

				return false;
			}

		// Check if directory path contain safety string
			if ( ! deleteDirPath.contains( safetyString )) {
				// The check is a plain substring match anywhere in the path. For example,
				// "/home/u/.config/SpeechServer" passes with "SpeechServer".
				log.error( "Error in deleteDirFromVersion method, deleteDirPath must contain safetyString: " + safetyString + "\n" + deleteDirPath );

				return false;
			}

			File deleteDirFile = new File( deleteDirPath );

			if ( ! deleteDirFile.exists() ) {

				if ( deleteDirFile.mkdirs() ) {
					markUpgrade( deleteDirPath, productVersion );

				} else {
					log.error( "Error in deleteDirFromVersion method, Can't mkdirs:\n" + deleteDirPath );

					return false;
				}

			} else {

				if ( ! isUpgradeRequired( fromVersion, deleteDirPath )) {
					return true;
				}

				// The marker lives inside the deleted directory and goes with it. The directory is
				// therefore recreated so that a new marker can be written into it.
				if ( DirFileUtilities.deleteDirectory( deleteDirFile ) ) {
					log.notify( "From deleteDirFromVersion method, directory deleted:\n" + deleteDirPath );

					if ( deleteDirFile.mkdirs() ) {

						markUpgrade( deleteDirPath, productVersion );

					} else {
						log.error( "Error in deleteDirFromVersion method, Can't mkdirs:\n" + deleteDirPath );

						return false;
					}

				} else {
					log.error( "Error in deleteDirFromVersion method, Can't delete:\n" + deleteDirPath );

					return false;
				}
			}

		} catch ( Exception ex ) {
			log.error( "Error in deleteDirFromVersion method:\n" + ex );

			return false;
		}

		return true;
	}


	/*---- isUpgradeRequired -----------------------------------------------------------*
	 * 
	 * Return true if the upgrade.properties file does not exist or its version value is less
	 * than fromVersion.
	 */
	private boolean isUpgradeRequired( String fromVersion, String upgradeDirectory ) throws IOException {

		// The marker's version is passed as the first argument and fromVersion as the second.
		// Deletion is required when fromVersion is the greater of the two.
		String updateFilePath = upgradeDirectory + "/" + UPGRADE_FILE_NAME;
		File updateFile = new File( updateFilePath );

		if ( ! updateFile.exists()) {
			return true;
		}

		// Replaces fUpgradeProperties with the contents of this directory's marker.
		loadUpgradeProperties( upgradeDirectory );

		String lastUpgradedVersion = getUpgradeProperty( "version" );

		if ( VersionComparator.isSecondVersionGreater( lastUpgradedVersion, fromVersion )) {
			return true;
		}

		return false;
	}


	/*---- markUpgrade -----------------------------------------------------------*
	 * 
	 *  Set the property "version" to productVersion and save the upgrade properties
	 */
	private void markUpgrade( String upgradeDirectory, String productVersion ) throws IOException {

		// Any other keys already held in fUpgradeProperties, such as those read by
		// isUpgradeRequired, are saved along with "version".
		setUpgradeProperty( "version", productVersion );
		saveUpgradeProperties( upgradeDirectory );
	}


	/*---- setUpgradeProperty -----------------------------------------------------------*
	 * 
	 * Initialize and set fUpgradeProperties 
	 */
	private void setUpgradeProperty( String key, String value ) {

		// Created on first use; otherwise the properties from the last load are kept and updated.
		if ( fUpgradeProperties == null ) {
			fUpgradeProperties = new Properties();
		}

		fUpgradeProperties.setProperty( key, value );
	}


	/*---- getUpgradeProperty -----------------------------------------------------------*
	 * 
	 * Get fUpgradeProperties 
	 */
	private String getUpgradeProperty( String key ) {

		if ( fUpgradeProperties == null ) {
			return null;         
		}

		return fUpgradeProperties.getProperty( key );
	}


	/*---- loadUpgradeProperties -----------------------------------------------------------*
	 * read the upgrade.properties file.
	 */
	private boolean loadUpgradeProperties( String updateDirectory ) throws IOException {

		// Reset before the existence check, so a missing file leaves an empty set rather than the
		// values of an earlier directory.
		fUpgradeProperties = new Properties();

		String upgradeFilePath = updateDirectory + "/" + UPGRADE_FILE_NAME;

		if ( ( new File( upgradeFilePath )).exists() == false ) {
			return false;
		}

		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream( upgradeFilePath );
			fUpgradeProperties.load( inputStream );

		} finally {
			// Errors on close are ignored so that they cannot replace an exception thrown by load.
			try {
				if( inputStream != null ) {
					inputStream.close();
				}
			} catch( IOException ignored ) {
						//intentionally ignored
			}
		}

		return true;
	}


	/*---- saveUpgradeProperties -----------------------------------------------------------*
	 * save the upgrade.properties file.
	 */
	private void saveUpgradeProperties( String upgradeDirectory ) throws IOException {

		String updateFilePath = upgradeDirectory + "/" + UPGRADE_FILE_NAME;

		FileOutputStream outputStream = null;

		try {
			// Opening the stream truncates any existing marker, and store then rewrites it in
			// full, with a comment line and a date line.
			outputStream = new FileOutputStream( updateFilePath );
			fUpgradeProperties.store( outputStream, "--- Upgrade Properties ---" );

		} finally {
			try {
				if( outputStream != null ) {
					outputStream.close();
				}
			} catch( IOException ignored ) {
						//intentionally ignored
			}
		}
	}


	/*---- getProductVersion -------------------------------------------------------------*
	 * read the version.properties "version" value.
	 */
	private String getProductVersion() throws IOException {

		if ( ! loadVersionProperties()) {
			return null;
		}

		return getVersionProperty( "version" );
	}


	/*---- loadVersionProperties -----------------------------------------------------------*
	 * read the version.properties file.
	 */
	private boolean loadVersionProperties() throws IOException {

		fVersionProperties = new Properties();

		// The relative name resolves against the JVM working directory, not against any settings
		// directory.
		if ( ( new File( VERSION_FILE_NAME )).exists() == false ) {
			return false;
		}

		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream( VERSION_FILE_NAME );
			fVersionProperties.load( inputStream );

		} finally {
			try {
				if( inputStream != null ) {
					inputStream.close();
				}

			} catch( IOException ignored ) {
				//intentionally ignored
			}
		}

		return true;
	}


	/*---- getVersionProperty -----------------------------------------------------------*
	 * 
	 * Get fVersionProperties 
	 */
	private String getVersionProperty( String key ) {

		// Guards against a call made before loadVersionProperties has run.
		if ( fVersionProperties == null ) {
			return null;
		}

		return fVersionProperties.getProperty( key );
	}

}

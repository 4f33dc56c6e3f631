package com.ixnevan.corelib.logging;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides an interface to the native logging library.
 */
public class Logging
{
	private static native void LogNative ( int logLevel, String tag, String text );
	private static native void SetNativeLogLevel ( int logLevel, boolean logToCerr, boolean logColors );
	private static native void InitNativeLogging ( String logDir, String logDirOld );

	/**
	 * Set only by the static block; stays false when the library could not be linked, and every
	 * native call in log() and logSessionHeader() checks it first.
	 */
	public static boolean nativeLoaded = false;
	static
	{
		try
		{
			System.loadLibrary ("logging");
			// Runs before nativeLoaded is set, so log() drops this message; it never reaches the
			// native logger.
			Logging.info ("Logging", "native logging library loaded");
			nativeLoaded = true;
		}
		catch ( UnsatisfiedLinkError e )
		{
			// A missing library is tolerated so the class still loads and logging just becomes a
			// no-op.
			e.printStackTrace ();
			nativeLoaded = false;
		}
		catch ( Throwable e )
		{
			nativeLoaded = false;
			// Any other failure during library loading is rethrown, so the class fails to
			// initialize.
			throw e;
		}
	}

	private static String logDirectory = "";

	private static Context context = null;
	private static boolean loggingEnabled = true;

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat ( "dd-MM '-' hh:mm:ss:SSS ", Locale.US );

	/**
	 * Initializes logging.
	 * @param enabled Enables or disables logging.
	 * @param context The context used for logging to files.
	 */
	public static final synchronized void initialize ( boolean enabled, Context context )
	{
		// The context is dereferenced only when enabled is true; with enabled false it may be
		// null.
		Logging.context = context;
		Logging.loggingEnabled = enabled;

		if ( enabled )
		{
			try
			{
				// level 1 = info
				SetNativeLogLevel ( toNativeLevel ( 1 ), loggingEnabled, false );
			}
			catch ( UnsatisfiedLinkError e )
			{
				e.printStackTrace ();
			}

			// The native logger writes the current and the previous log into the app's files
			// directory; getLogFiles() looks for these same names under logDirectory.
			String logfile = context.getFilesDir ().getPath () + "/TVLog.html";
			String logfileOld = context.getFilesDir ().getPath () + "/TVLogOld.html";

			try
			{
				InitNativeLogging ( logfile, logfileOld );
			}
			catch ( UnsatisfiedLinkError e )
			{
				e.printStackTrace ();
			}
		}
	}

	/**
	 * Sets the logging directory.
	 * @param directory The logging directory.
	 */
	public static final synchronized void setLogDirectory ( String directory )
	{
		// A null directory is ignored and the previous value stays; the initial value is the empty
		// string.
		if ( directory != null )
			logDirectory = directory;
	}

	/**
	 * Retrieves a list of all log-files contained in the logging directory.
	 * @return A list of all log-files contained in the logging directory.
	 */
	public static final List<String> getLogFiles ()
	{
		List<String> potLogFiles = new ArrayList<String> ();
		List<String> logFiles = new ArrayList<String> ();

		// With logDirectory left empty these paths become absolute root paths such as
		// "/TVLog.html".
		potLogFiles.add ( logDirectory + "/TVLog.html" );
		potLogFiles.add ( logDirectory + "/TVLogOld.html" );
		potLogFiles.add ( logDirectory + "/TVLog_n.txt" );
		potLogFiles.add ( logDirectory + "/TVLog_n_old.txt" );
		potLogFiles.add ( logDirectory + "/TVLog_nr.txt" );
		potLogFiles.add ( logDirectory + "/TVLog_nr_old.txt" );
		potLogFiles.add ( logDirectory + "/TVLog_r.html" );
		potLogFiles.add ( logDirectory + "/TVLog_r_old.html" );

		// Only files that exist right now are returned, in the fixed order above; the result may
		// be empty.
		for ( String file : potLogFiles )
			if ( ( new File ( file ) ).exists () )
				logFiles.add ( file );

		return logFiles;
	}

	/**
	 * Passes a message of type DEBUG (level 0) to the log; messages of this level are not written.
	 * @param tag A tag describing the origin of the log message.
	 * @param message The log message.
	 */
	public static final synchronized void debug ( String tag, String message )
	{
		Logging.log ( tag, 0, message );
	}

	/**
	 * Writes a message of type INFO (level 1) to the log.
	 * @param tag A tag describing the origin of the log message.
	 * @param message The log message.
	 */
	public static final synchronized void info ( String tag, String message )
	{
		Logging.log ( tag, 1, message );
	}

	/**
	 * Writes a message of type WARNING (level 2) to the log.
	 * @param tag A tag describing the origin of the log message.
	 * @param message The log message.
	 */
	public static final synchronized void warning ( String tag, String message )
	{
		Logging.log ( tag, 2, message );
	}

	/**
	 * Writes a message of type ERROR (level 3) to the log.
	 * @param tag A tag describing the origin of the log message.
	 * @param message The log message.
	 */
	public static final synchronized void error ( String tag, String message )
	{
		Logging.log ( tag, 3, message );
	}

	/**
	 * Writes a message of type FATAL (level 4) to the log.
	 * @param tag A tag describing the origin of the log message.
	 * @param message The log message.
	 */
	public static final synchronized void fatal ( String tag, String message )
	{
		Logging.log ( tag, 4, message );
	}

	/**
	 * Logs a message.
	 * @param tag A tag describing the origin of the log message.
	 * @param logLevel The log-level which should be used for this message.
	 * @param text The log message.
	 */
	private static final void log ( String tag, int logLevel, String text )
	{
		// only info (1) and above are forwarded to the native logger
		if ( nativeLoaded && loggingEnabled && logLevel >= 1 )
		{
			LogNative ( toNativeLevel ( logLevel ), tag, text );
		}
	}

	/**
	 * Logs information about the app version and the device this app is running on.
	 * @param versionNumber The version number of the app.
	 * @param versionBuild The build number of the app.
	 * @param deviceId The ID of this device.
	 * @param license The license of this device.
	 * @param mid The mid of this device.
	 * @param operatingSystem The operating system of this device.
	 * @param timeStamp A string containing a timestamp for this session start.
	 * @param timeCurrent A string containing the current time.
	 */
	public static synchronized void logSessionHeader ( String versionNumber, String versionBuild, String deviceId, String license, String mid, String operatingSystem, String timeStamp, String timeCurrent )
	{
		StringBuilder versionInfo = new StringBuilder();
		versionInfo.append( "<br /><br /><br /><span style=\"color:rgb(0,0,240)\">" );

		versionInfo.append( "  TeamViewer start: " ).append( timeStamp ).append( "<br />" );
		versionInfo.append( "  Version: " ).append( versionNumber ).append( "(" ).append( versionBuild ).append( ")" ).append( "<br />" );
		versionInfo.append( "  ID:      " ).append( deviceId ).append( "<br />" );
		versionInfo.append( "  MID:     " ).append( mid ).append( "<br />" );
		versionInfo.append( "  License: " ).append( license ).append( "<br />" );
		versionInfo.append( "  OS:      " ).append( operatingSystem ).append( "<br />" );
		versionInfo.append( "<br />" );
		versionInfo.append( "  Device:  <br />" );
		try
		{
			versionInfo.append( "  Model:\t  " ).append( Build.MODEL ).append( "<br />" );
			versionInfo.append( "  Release:  " ).append( Build.VERSION.RELEASE ).append( "<br />" );
			versionInfo.append( "  Board:\t  " ).append( Build.BOARD ).append( "<br />" );
			versionInfo.append( "  Brand:\t  " ).append( Build.BRAND ).append( "<br />" );
			versionInfo.append( "  Device:\t  " ).append( Build.DEVICE ).append( "<br />" );
			versionInfo.append( "  Display:\t  " ).append( Build.DISPLAY ).append( "<br />" );
			versionInfo.append( "  Fingerprint:" ).append( Build.FINGERPRINT ).append( "<br />" );
			versionInfo.append( "  Host:\t      " ).append( Build.HOST ).append( "<br />" );
			versionInfo.append( "  ID:\t      " ).append( Build.ID ).append( "<br />" );
			versionInfo.append( "  Product:\t  " ).append( Build.PRODUCT ).append( "<br />" );
			versionInfo.append( "  Tags:\t      " ).append( Build.TAGS ).append( "<br />" );
			versionInfo.append( "  Time:\t      " ).append( timeCurrent ).append( "<br />" );
			versionInfo.append( "  Type:\t      " ).append( Build.TYPE ).append( "<br />" );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}


		versionInfo.append( "  </span><br /><br /><br />" );

		// The header is sent at info level and ignores loggingEnabled, unlike log().
		if ( Logging.nativeLoaded )
			LogNative ( toNativeLevel ( 1 ), "VersionInfo:", versionInfo.toString() );
	}

	/**
	 * Transforms a log-level from Java to a native representation.
	 * @param logLevel The Java log-level (0 = debug ... 4 = fatal).
	 * @return A native log-level representation as an integer.
	 */
	private static int toNativeLevel ( int logLevel )
	{
		// Mapping from Java to native level: 0 or below -> 3, 1 -> 4, 2 -> 5, 3 and above -> 6, so
		// fatal (4) shares native level 6 with error.
		int nativeLevel = 3;

		if ( logLevel >= 3 )
		{
			nativeLevel = 6;
		}
		else if ( logLevel >= 2 )
		{
			nativeLevel = 5;
		}
		else if ( logLevel >= 1 )
		{
			nativeLevel = 4;
		}

		return nativeLevel;
	}

}

/*
 * Records uncaught exceptions to rotating trace files in the app's files directory, then hands
 * each one to the default handler that was installed before. uncaughtException builds a header
 * (time, client ID, build), the stack trace and the cause chain. It writes them to one of three
 * dumplog slots and sets a CRASH_OCCURED preference flag. getCrashLogFiles lists the slots that
 * exist, followed by the logging files and the extra log paths.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {


	/**
	 * Captured in the constructor, so the handler must be constructed before it is installed as
	 * the default; otherwise it would capture itself and recurse.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private Context context;
	/**
	 * Paths appended after the crash and logging files in getCrashLogFiles.
	 */
	private static List<String> extraLogFiles = new ArrayList<String>(0);

	/** Takes over from the handler installed now, to which it passes every exception on. */
	public CrashHandler(Context context) {
		this.context = context;
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		String tmp="";
		tmp += buildHeader();
		tmp += getStackTrace(exception);
		tmp += getCauseTrace(exception);
		
		writeCrashLog(tmp);

		// commit() writes synchronously, so the flag is stored before control passes to the
		// previous handler, which may end the process.
		SharedPreferences.Editor editor = PreferenceHolder.getPreferences().edit();
		editor.putBoolean("CRASH_OCCURED", true);
		editor.commit();
		
		// Chaining keeps the platform's usual crash handling; if no handler was set, the exception
		// stops here.
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, exception);
	}
	
	private String buildHeader()
	{
		String content = "";
		
		Settings settings = Settings.getInstance();
        String id = String.valueOf(settings.getClientId());
        
        SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss", Locale.US);
        Date dateNow = new Date();
        String time = sf.format(dateNow);

        content += "Date: " + time + "\n";
        content += "ID: " + id + "\n";

        content += "Build: " + String.valueOf(settings.getBuildVersion()) + "\n";
		
        content += "===========\n";
		
		return content;
	}
	
	private String getStackTrace(Throwable exception)
	{
		String content = "";
		
		content += "Stacktrace:\n";
		content += "\n";
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		content += sw.toString();

		content += "===========\n";
		
		pw.close();
		
		return content;
	}
	
	private String getCauseTrace(Throwable exception)
	{
		StringBuilder content = new StringBuilder();
		content.append("Cause:\n\n");
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		// Walks the cause chain from the direct cause down to the root, printing each cause into
		// the same writer.
		Throwable curCause = exception.getCause();
		while (curCause != null)
		{
			curCause.printStackTrace(pw);
			content.append(sw.toString()).append("\n");
			curCause = curCause.getCause();
		}
	
		
		content.append(sw.toString()).append("===========\n");
		pw.close();
		
		return content.toString();
	}
	
	private void writeCrashLog(String content)
	{
		// Up to three slots, dumplog0.trace to dumplog2.trace; getCrashLogFiles uses the same
		// count and names, so both must change together.
		int MAX_DUMP_COUNT = 3;
		
		String tmpFileName = "";
		boolean writeNew = false;
		long date = System.currentTimeMillis();
		int dateIndex = 0;
		// Picks the first missing slot. If all three exist, dateIndex ends at the oldest by
		// last-modified time: times 50, 20 and 30 give slot 1, which is then overwritten.
		for (int i = 0; i < MAX_DUMP_COUNT; i++)
		{
			tmpFileName = "dumplog" + String.valueOf(i) + ".trace";
			File logFile = context.getFilesDir();
			
			if (logFile == null)
				continue;
			
			logFile = new File(logFile.getAbsolutePath(), tmpFileName);
			
			if (!logFile.exists())
			{
				writeNew = true;
				break;
			}

			if (date > logFile.lastModified())
			{
				date = logFile.lastModified();
				dateIndex = i;
			}
		}
		
		FileOutputStream fos;
		
		if (writeNew)
		{
			try
			{
				// openFileOutput writes into the same files directory the loop checked, under the
				// free slot's name.
				fos = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
				fos.write(content.getBytes());
				
				fos.close();
			} 
			catch (IOException e)
			{
				Logging.error("ExceptionHandler", "IOException when writing crashlog: " + e.getMessage());
				e.printStackTrace();
			}
		}
		else
		{
			Logging.warning("ExceptionHandler", "maximum crashlog filecount reached - " + String.valueOf(MAX_DUMP_COUNT));
			
			// Recomputes the name because tmpFileName still holds the last slot the loop visited,
			// not the oldest one; MODE_PRIVATE truncates the old trace.
			tmpFileName = "dumplog" + String.valueOf(dateIndex) + ".trace";

			try
			{
				fos = context.openFileOutput(tmpFileName, Context.MODE_PRIVATE);
				fos.write(content.getBytes());
				
				fos.close();
			}
			catch (FileNotFoundException e)
			{
				Logging.error("ExceptionHandler", "could not overwrite crashlogfile: " + tmpFileName + " " +  e.getMessage());
				e.printStackTrace();
			}
			catch (IOException e)
			{
				Logging.error("ExceptionHandler", "IOException when writing crashlog: " + e.getMessage());
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Static, and uses ContextHelper instead of a handler's context, so it works with no handler
	 * installed; only slots that exist are listed.
	 */
	public static List<String> getCrashLogFiles()
	{
		List<String> files = new ArrayList<String>();

		String fileName;
		int fileCount = 3;
		for (int i = 0; i < fileCount; i++) //go through all crashdumps
		{
			fileName = "dumplog" + String.valueOf(i) + ".trace";

			File file = new File(ContextHelper.getContext().getFilesDir().getAbsolutePath(), fileName);
			
			if (!file.exists())
				continue;
			
			files.add(file.getAbsolutePath());
		}

		files.addAll(Logging.getLogFiles());
		files.addAll(extraLogFiles);

		return files;
	}
}

/*
 * Builds plain-text send intents for mail, optionally with a zip of the log files attached,
 * through one lazily created instance. createZipMailIntent and collectLogFiles both copy the log
 * files to external storage and zip them with FileManager. The first attaches the zip to a new
 * intent, and the second just returns the zip file.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Intent;
import android.net.Uri;

import com.ixnevan.corelib.logging.Logging;

import java.io.File;
import java.util.List;

public class MailManager
{
	private static MailManager instance = null;

	private static String LOGTAG = "MailManager";

	public static MailManager getInstance()
	{

		if (instance == null)
		{
			instance = new MailManager();
		}
		
		return instance;
	}
	
	private MailManager()
	{
	}
	
	private Intent createMessageIntent(String toAddress, String subject, String text)
	{
		String[] TO = {toAddress};
		
		  Intent emailIntent = new  Intent (Intent.ACTION_SEND);
		  
		  emailIntent.setType("text/plain");
		  emailIntent.putExtra (Intent.EXTRA_EMAIL, TO);
		  emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		  emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		  return emailIntent;
	}
	
	/**
	 * Returns the same intent it was given. The file is attached as a file Uri only when readable;
	 * otherwise the problem is logged and the intent is returned without it.
	 */
	public final Intent addAttachment(Intent emailIntent, String fileNameToAdd)
	{
		if (emailIntent != null && fileNameToAdd != null)
		{
			final File file = new File(fileNameToAdd);			
			if (file.canRead())
			{				
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));	
			}
			else
			{				
				Logging.error(LOGTAG, "addAttachments: " + fileNameToAdd + " : file not found");				
			}			
		}
		else
		{			
			Logging.error(LOGTAG, "addAttachments: intent or fileNameToAdd are null");
		}		
		return emailIntent;
	}
	
	public final Intent createZipMailIntent(String mailto, String subject, String text)
	{
		Intent eMailIntent = createMessageIntent(mailto, subject, text);

		List<String> filesToZip = FileManager.copyFilesToExternalStorage(Logging.getLogFiles());

		File zippedLogFile = FileManager.zipFiles(filesToZip, "files.zip");
        // A failed zip still yields a usable intent, just without an attachment.
        if (zippedLogFile == null) {
            return eMailIntent;
        }
        String sFileName = zippedLogFile.getPath();
        eMailIntent = addAttachment(eMailIntent, sFileName);
		return eMailIntent;	
	}
	
	public final File collectLogFiles(String fileName)
	{
		// The copy runs before the name is checked, so it happens even when the name is invalid
		// and null is returned.
		List<String> filesToZip = FileManager.copyFilesToExternalStorage(Logging.getLogFiles());

		File zippedLogFile = null;
		if (fileName != null && !fileName.isEmpty())
		{
			Logging.error(LOGTAG, "collectLogfiles: create ");
			zippedLogFile = FileManager.zipFiles(filesToZip, fileName);
		}
		else
			Logging.error(LOGTAG, "collectLogfiles: invalid filename");

		return zippedLogFile;
	}
	
}

/*
 * Locates a writable removable SD card path. It starts from the primary external storage
 * directory. If that directory is not removable, or the legacy layout checked by isSamsungLegacySd
 * is present, it parses the system vold.fstab for a removable dev_mount entry and returns the
 * first candidate that exists. canWritePath then checks that path, using /proc/mounts instead of
 * file permissions on the legacy layout.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.ixnevan.corelib.logging.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MonitorUtils {
	public static String getExternalSdPath() {
		return findExternalSdCard();
	}

	/**
	 * Returns the primary external directory when it is itself removable; otherwise returns the
	 * first fstab candidate that exists, or null when there is none.
	 */
	private static String findExternalSdCard() {
		String path = null;

		File externalPathFile = Environment.getExternalStorageDirectory();

		if (externalPathFile == null) {
			Logging.error("MonitorUtils", "External path is null.");
		} else {
			String externalPath = externalPathFile.getAbsolutePath();
			path = externalPath;

			// primary storage is not the SD card: look for a removable mount in vold.fstab
			if (!Environment.isExternalStorageRemovable() || isSamsungLegacySd()) {
				ArrayList list = new ArrayList();
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
				String fstabFilePath = Environment.getRootDirectory().getAbsolutePath() + "/etc/vold.fstab";

				File fstabFile = new File(fstabFilePath);
				// Without an fstab there is nothing to search, so the result is null rather than
				// the non-removable primary path.
				if (!fstabFile.exists()) {
					Logging.info("MonitorUtils", "External SD Card slot not available.");
					return null;
				}

				List<String> lines = HelperFuncs.readFileLines(fstabFilePath);

				if ((lines == null) || (lines.size() == 0)) {
					Logging.error("MonitorUtils", "Reading mount information failed.");
					return null;
				}

				for (String currentLine : lines) {
					currentLine = currentLine.trim();
					splitter.setString(currentLine);
					// The first token selects the entry kind; only dev_mount lines describe
					// mountable volumes.
					String firstToken = splitter.next();

					if (firstToken.equals("dev_mount")) {
						boolean valid = true;

						// Skips the second token, so the third token is taken as the mount path.
						splitter.next();

						String currentPath = splitter.next().trim();

						// The primary storage path is excluded, since it is already known not to
						// be the removable card.
						if (currentPath.equals(externalPath)) {
							valid = false;
						}

						// Any remaining token containing nonremovable rules the entry out; for
						// example, dev_mount x /mnt/a y nonremovable is not added.
						while (splitter.hasNext()) {
							String token = splitter.next();
							if (token.contains("nonremovable")) {
								valid = false;
							}
						}

						if (valid) {
							list.add(currentPath);
						}
					}

				}

				// Candidates are tried in fstab order, and the first one that exists on disk wins.
				if (list.size() != 0) {
					for (int i = 0; i < list.size(); i++) {
						File tempFile = new File((String)list.get(i));
						if (tempFile.exists()) {
							return (String)list.get(i);
						}
					}
				}

				Logging.info("MonitorUtils", "External SD Card slot not available.");
				path = null;
			}
		}

		return path;
	}

	public static boolean canWritePath(String sdCardPath) {
		if (sdCardPath == null) {
			return false;
		}

		boolean ret = false;
		// On the legacy layout a permission check on the path is not used; only the presence of an
		// external_sd mount in /proc/mounts counts.
		if (isSamsungLegacySd()) {
			ret = hasExternalSdMount();
		} else {
			File file = new File(sdCardPath);
			if ((file.exists()) && (file.canWrite())) {
				ret = true;
			}
		}
		return ret;
	}

	private static boolean hasExternalSdMount() {
		BufferedReader reader = null;
		boolean result = false;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));

			// Stops at the first line mentioning external_sd; the result stays false when the file
			// cannot be opened or read.
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.contains("external_sd")) {
					result = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			Logging.error("MonitorUtils", "Unable to open OS mount information.");
		} catch (IOException e) {
			Logging.error("MonitorUtils", "Unable to read OS mount information.");
		}
		finally {
			// Closes the reader in every case; a close failure is only logged and does not change
			// the result.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				Logging.error("MonitorUtils", "Error while closing mount information reader.");
			}

		}
		return result;
	}

	private static boolean isSamsungLegacySd() {
		// Applies only below API level 11 and to the single manufacturer matched here, compared
		// case-insensitively.
		if ((Build.VERSION.SDK_INT >= 11) || (!"samsung".equals(Build.MANUFACTURER.toLowerCase()))) {
			return false;
		}

		String samsungPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "external_sd";

		return new File(samsungPath).exists();
	}
}

/*
 * Serves the local side of a file-transfer browser through one lazily created instance. It lists,
 * renames, creates and deletes files on device storage. It also offers a virtual root made of the
 * external storage directory and those public media folders that exist. Listings of real paths run
 * on a cached thread pool, leave out dot files and are sorted; the root listing is answered on the
 * caller's thread. Downloads are chained: on each download-completed event from EventHub,
 * downloadListener calls startDownload, which takes the next queued entry and starts it on the
 * current session.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Environment;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class LocalFileHandler extends DirectoryListener {

	/**
	 * Created by the first getInstance call. Its constructor also registers downloadListener with
	 * EventHub.
	 */
	private static LocalFileHandler instance = null;

	private static String rootPath = null;

	/**
	 * When true, listDirectory leaves out entries whose name is null or starts with a dot.
	 */
	private boolean skipHidden = true;

	/**
	 * Target directory of the last startDownload call. downloadListener reuses it, together with
	 * pendingListener, to start the next queued download.
	 */
	private String pendingPath = null;

	private Settings settings = Settings.getInstance();

	/**
	 * Downloads waiting to be started. startDownload removes one entry per call.
	 */
	private List<String[]> pendingDownloads = new LinkedList<String[]>();

	private SessionFileTransfer.TransferCallback pendingListener = null;

	private LocalFileHandler() {
		// If registration fails, only an error is logged, and downloadListener is never called to
		// start the next queued download.
		if (!EventHub.getInstance().addListener(downloadListener, EventHub.EventType.EVENT_FILETRANSFER_DOWNLOAD_COMPLETED)) {
			Logging.error("LocalFileHandler", "LocalFileHandler: registering DownloadComplete failed");
		}
	}

	/**
	 * Returns the shared instance, typed as DirectoryListener.
	 */
	public static DirectoryListener getInstance() {
		if (instance == null) {
			instance = new LocalFileHandler();
		}

		return instance;
	}

	@Override
	public String getRootPath() {
		// The empty string is the virtual root whose entries come from listRootEntries, not from a
		// real directory; startDownload rejects it as a target.
		return "";
	}

	@Override
	public void listDirectory(final String path,final ResultCallback callback) {
		// The empty root path is answered at once with the storage shortcuts. Any other path is
		// read in the background.
		if(path.equals(getRootPath())) {
			listRootEntries(callback);
		} else {
			ExecutorType.CACHEDTHREADPOOL.execute(new Runnable() {
				public void run() {
					ArrayList<FileEntry> list = new ArrayList<FileEntry>();
					// Every failure path still calls the callback, with Error and the empty list,
					// so the caller gets exactly one result.
					if (isExternalStorageMounted()) {
						File root = new File(path);
			
						if (root.isDirectory()) {
							// listFiles returns null on an I/O error, for example when the
							// directory cannot be read.
							File[] localFiles = root.listFiles();
							if (localFiles != null) {
								FileEntry tmp;
								for (File entry : localFiles) {
									tmp = new FileEntry(entry);
									// skip hidden
									if (skipHidden) {
										if (tmp.getName() == null) {
											Logging
													.error("LocalFileHandler",
															"listDirectory: filename is null");
											continue;
										} else if (tmp.getName().startsWith(".")) {
											continue;
										}
									}
			
									tmp.setLocation(FileEntry.EntryLocation.Local);
									list.add(tmp);
								}
								// Sorting runs after filtering, so only the entries that are shown
								// get ordered.
								Collections.sort(list, FileEntryComparator.INSTANCE);
			
								callback.onResult(ResultCallback.Result.Ok, list);
							} else {
								Logging.error("LocalFileHandler", "listDirectory(): Files is null");
								callback.onResult(ResultCallback.Result.Error, list);
							}
						} else {
							Logging.error("LocalFileHandler",
									"listDirectory(): File is not a directory");
							callback.onResult(ResultCallback.Result.Error, list);
						}
					} else {
						Logging.error("LocalFileHandler",
								"listDirectory(): External storage not writable");
						callback.onResult(ResultCallback.Result.Error, list);
					}
				}
			});
		}
	}

	@Override
	public boolean renameFile(String file, String newName) {
		boolean result = false;

		if (isExternalStorageMounted()) {
			File source = new File(file);
			File dest = new File(source.getParentFile().getAbsolutePath() + "/" + newName);

			result = source.renameTo(dest);
		}

		return result;
	}

	@Override
	public boolean createDirectory(String name) {
		boolean result = false;

		if (isExternalStorageMounted()) {

			File dir = new File(name);
			// An existing path returns false, so an already present directory counts as not
			// created. mkdirs also creates any missing parent directories.
			if (!dir.exists()) {
				result = dir.mkdirs();
			}
		}

		return result;
	}

	@Override
	public boolean deleteFile(String pathName) {
		boolean result = false;

		if (!isExternalStorageMounted()) {
			Logging.error("LocalFileHandler", "DeleteFile: External storage is not writable");
			return result;
		}

		File file = new File(pathName);

		// A path that does not exist returns false.
		if (file.exists()) {
			if (file.isDirectory()) {
				// iterate over all files in the directory and delete them
				// so we can then delete the directory
				Stack<String> deleteStack = new Stack<String>();
				// Directories whose children were already handled. For /d holding file f and
				// directory sub with file g: the first pass on /d deletes f and pushes sub; sub's
				// pass deletes g; then sub and /d are each found empty, deleted and popped.
				Set<String> expanded = new HashSet<String>();
				deleteStack.push(pathName);

				// Depth-first, without recursion: the top directory is popped after a pass finds
				// it empty or after its children were already handled once, so a parent is always
				// listed again after its children are removed.
				while (deleteStack.isEmpty() == false) {
					String dirPath = deleteStack.peek();
					File dir = new File(dirPath);
					String childFiles[] = dir.list();
					// The stack entry is popped when list() returns null or an empty array, or
					// when the directory's children were already handled in an earlier pass.
					if (childFiles != null && childFiles.length > 0 && expanded.add(dirPath)) {
						for (int i = 0; i < childFiles.length; i++) {
							// Plain files are deleted on the first pass. Subdirectories are pushed
							// above their parent, so they are emptied before it is listed again.
							String childName = dir.getAbsolutePath() + "/" + childFiles[i];
							File child = new File(childName);
							if (child.exists() && child.isDirectory()) {
								deleteStack.push(child.getAbsolutePath());
							} else if (child.exists()) {
								child.delete();
							}
						}
					} else {
						dir.delete();
						deleteStack.pop();
					}
				}

				// Reports true once the loop ends, whatever the individual delete calls returned.
				result = true;
			} else {
				result = file.delete();
			}
		}

		return result;
	}

	@Override
	public boolean fileExists(String file) {
		File test = new File(file);
		return test.exists();
	}

	@Override
	public boolean isExternalStorageMounted() {
		String tmp = Environment.getExternalStorageState();
		boolean ret = Environment.MEDIA_MOUNTED.equals(tmp);
		return ret;
	}

	@Override
	public String getFileName(String path) {
		// Returns the text after the last slash. '/sdcard/a.txt' gives 'a.txt', a path with no
		// slash is returned whole (lastIndexOf gives -1), and a trailing slash gives ''.
		return path.substring(path.lastIndexOf('/') + 1, path.length());
	}

	private final EventListener2 downloadListener = new EventListener2() {

		@Override
		public void onEvent(EventHub.EventType t, EventProperties d) {
			// After each completed download the next queued one is started with the last target
			// path and listener; once the queue is empty, startDownload does nothing and the
			// pending fields stay set.
			if(pendingPath != null && pendingListener != null) {
				startDownload(pendingPath, pendingListener);
			} else {
				pendingPath = null;
				pendingListener = null;
			}
		}
	};

	private void startDownload(String path, SessionFileTransfer.TransferCallback listener) {
		// The empty path is the virtual root, which has no real directory to write into, so the
		// user is shown a toast instead.
		if (path.equals("")) {
			TvNotificationManager.showToast(R.string.tv_filetransfer_error_drop_root);
			Logging.info("LocalFileHandler", "startDownload: tried to download to landing page");
		} else {
			if (SessionManager.getInstance().isSessionRunning()) {
				SessionFileTransfer session = (SessionFileTransfer) SessionManager.getCurrentSession();
				// These are saved even when the queue is empty or the session is null, so
				// downloadListener passes them back here on the next completion event.
				pendingPath = path;
				pendingListener = listener;

				if (session != null) {
					// Queued items are taken from the end of the list, last in, first out. Each is
					// {target directory, source, destination} in the order passed to onRemotePath and
					// startDownload.
					if(pendingDownloads.size() > 0) {
						String[] download = pendingDownloads.get(pendingDownloads.size() - 1);
						pendingDownloads.remove(pendingDownloads.size() -1);
						// Before the session transfer begins, the listener is given an Ok result
						// and the target directory with a trailing slash.
						listener.onTransferResult(SessionFileTransfer.DirectoryListener.ResultCode.Ok, null, null);
						listener.onRemotePath(download[0] + "/");
						session.startDownload(download[1], download[2], listener);
					}
				} else {
					Logging.error("LocalFileHandler", "startDownload: session is NULL");
				}
			} else {
				Logging.error("LocalFileHandler", "startDownload(): no session running");
			}
		}
	}

	/**
	 * Works breadth-first. It appends the path itself, then every non-hidden descendant, each
	 * directory before its contents, to the given list and returns that same list. A plain file
	 * adds only itself.
	 */
	public List<FileEntry> collectFiles(String path, List<FileEntry> list) {
	    File toDownload = new File(path);
	    list.add(new FileEntry(toDownload));
	    if (toDownload.isFile()) {
	    } else {
	        List<File> todo = new ArrayList<File>();
	        todo.add(toDownload);
	        while(!todo.isEmpty()) {
	            File cur = todo.remove(0);
	            // listFiles() returns null for a directory that can't be read; such a directory
	            // is skipped.
	            File[] children = cur.listFiles();
	            if (children == null) {
	                continue;
	            }
	            for(File next : children) {
	    			// A hidden directory is never queued, so nothing under it is collected.
	    			if (next.isHidden()) {
	    				continue;
	    			}
	                if(next.isDirectory()) {
	                    todo.add(next);
	                }
	                list.add(new FileEntry(next));
	            }
	        }
	    }

	    return list;
	}

	/**
	 * The external storage root comes first, then the music, movies, pictures, DCIM and downloads
	 * folders in that order, each only if it exists. Each entry gets a localized name and is
	 * forced to Directory type.
	 */
	private void listRootEntries(ResultCallback callback) {
		ArrayList<FileEntry> list = new ArrayList<FileEntry>();

		list.add(new FileEntry(ContextHelper.getString(R.string.tv_filetransfer_external_storage), Environment
				.getExternalStorageDirectory().getAbsolutePath(), FileEntry.EntryType.Directory));

		FileEntry tmp;

		if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).exists()) {
			tmp = new FileEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
			tmp.setName(ContextHelper.getString(R.string.tv_filetransfer_my_music));
			tmp.setType(FileEntry.EntryType.Directory);
			list.add(tmp);
		}

		if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).exists()) {
			tmp = new FileEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
			tmp.setName(ContextHelper.getString(R.string.tv_filetransfer_my_movies));
			tmp.setType(FileEntry.EntryType.Directory);
			list.add(tmp);
		}

		if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists()) {
			tmp = new FileEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			tmp.setName(ContextHelper.getString(R.string.tv_filetransfer_my_pictures));
			tmp.setType(FileEntry.EntryType.Directory);
			list.add(tmp);
		}

		if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists()) {
			tmp = new FileEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
			tmp.setName(ContextHelper.getString(R.string.tv_filetransfer_my_photos));
			tmp.setType(FileEntry.EntryType.Directory);
			list.add(tmp);
		}

		if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
			tmp = new FileEntry(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
			tmp.setName(ContextHelper.getString(R.string.tv_filetransfer_my_downloads));
			tmp.setType(FileEntry.EntryType.Directory);
			list.add(tmp);
		}

		callback.onResult(ResultCallback.Result.Ok, list);
	}

}

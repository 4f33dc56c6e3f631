/*
 * Collects system log lines and sends them to the remote side as JSON. Lines from an initial
 * logcat dump and from SystemLogs monitor data pass through appendLine into two buffers. logBuffer
 * keeps the newest 200 for full requests, and updateBuffer keeps what arrived since the last send
 * for update requests. Each request snapshots or drains a buffer on the calling thread and hands
 * the lines to a LogParseTask on a shared single-thread executor. That task parses each line,
 * looks up process names, builds JSON from the active features and sends the response.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.ActivityManager;
import android.content.Context;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class SystemLogModule extends RemoteSupportModule {
	/**
	 * Shared by all instances, so parse tasks run one at a time in submission order.
	 */
	private static final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Static, so entry ids keep rising across instances and requests; the first entry gets 1.
	 */
	private static final AtomicInteger nextLineId = new AtomicInteger(0);

	private final int id = hashCode();
	/**
	 * Only its year is read, and that year is stamped on every parsed line.
	 */
	private final Calendar calendar = Calendar.getInstance();

	/**
	 * Created in onInitialize with bound 15; maps pids to process names across parse runs and is
	 * emptied on stop.
	 */
	private BoundedCache<Integer, String> pidNameCache = null;

	private LogBuffer logBuffer = null;
	private LogBuffer updateBuffer = null;

	public SystemLogModule() {
		super(ModuleType.SystemLogs, 3L, createFilterFields());
	}

	/**
	 * These five features go to the base class as the default filter fields.
	 */
	private static final ArrayList<FeatureCode> createFilterFields() {
		ArrayList<FeatureCode> defaultFilterFeatures = new ArrayList<FeatureCode>(5);
		defaultFilterFeatures.add(FeatureCode.MSL_LOGLEVEL);
		defaultFilterFeatures.add(FeatureCode.MSL_PID);
		defaultFilterFeatures.add(FeatureCode.MSL_MSG);
		defaultFilterFeatures.add(FeatureCode.MSL_TIMESTAMP);
		defaultFilterFeatures.add(FeatureCode.MSL_PROCESSNAME);
		return defaultFilterFeatures;
	}

	private final SessionEventListener logListener = new SessionEventListener() {
		@Override
		public void onMonitorData(int event, SystemInfoType type, TypedValue value) {
			String line = (String) value.getValue();
			appendLine(line);
		}
	};

	@Override
	protected boolean onInitialize() {
		setStreamType(ScreenSharingTypes.StreamType.StreamType_RS_Logs);
		logBuffer = new LogBuffer(200);
		updateBuffer = new LogBuffer();
		pidNameCache = new BoundedCache<Integer, String>(15);
		// The dump asks for the last 200 lines, matching logBuffer's capacity, then clears the
		// device log. It runs off the calling thread and may overlap with observer lines; every
		// buffer method is synchronized, and the buffers are created above before the task starts.
		ExecutorType.CACHEDTHREADPOOL.execute(new Runnable() {
			@Override
			public void run() {
				List<String> lines = HelperFuncs.runCommandLines("logcat -d -v threadtime -t 200");
				if (lines == null || lines.isEmpty()) {
					Logging.error("RSModule", "dump is null or empty");
					return;
				}
				for (String line : lines) {
					appendLine(line);
				}
				// clear the logbuffer
				HelperFuncs.runCommandLines("logcat -c");
			}
		});
		return true;
	}

	@Override
	protected boolean onStart() {
		// Live lines arrive only once this observer is added, and a false result from addObserver
		// fails the start.
		return SubscriptionCleaner.getInstance().addObserver(SystemInfoType.SystemLogs, id, logListener);
	}

	@Override
	protected boolean onStop() {
		SubscriptionCleaner.getInstance().removeObserver(SystemInfoType.SystemLogs, id);

		// Buffers and cache are emptied but kept, so a late appendLine still has targets.
		pidNameCache.clear();
		logBuffer.clear();
		updateBuffer.clear();
		return true;
	}

	@Override
	public boolean handleRsCommand(RemoteSupportMessage message) {
		if (!super.handleRsCommand(message)) {
			switch (message.getRemoteType()) {
				case RSCmdGetSystemLog:
					sendLogs();
					break;
				case RSCmdGetSystemLogUpdate:
					sendLogUpdate();
					break;
				default:
					return false;
			}
			return true;
		}
		return true;
	}

	private void sendLogs() {
		List<String> lines = logBuffer.snapshot(200, false);
		// A full send resets the update buffer, so the next update returns only lines appended
		// after this point.
		updateBuffer.clear();
		executor.execute(new LogParseTask(lines, RSCommandType.RSCmdGetSystemLog));
	}

	private void sendLogUpdate() {
		// Draining copies and clears in one locked call, so each line goes out in at most one
		// update.
		List<String> lines = updateBuffer.drain();
		executor.execute(new LogParseTask(lines, RSCommandType.RSCmdGetSystemLogUpdate));
	}

	private void sendLogResponse(RSCommandType requestType, String logData) {
		switch (requestType) {
			case RSCmdGetSystemLog: {
				RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdGetSystemLogResponse);
				// A full request reports failure when parsing produced no JSON. An update message
				// is always sent but carries LogData only when there is some.
				if (logData != null && logData.length() > 0) {
					response.put(RSCommandType.LogResultParam.Result, RSCommandType.ResultCode.success.getValue());
					response.put(RSCommandType.LogResultParam.LogData, logData);
				} else {
					response.put(RSCommandType.LogResultParam.Result, RSCommandType.ResultCode.failure.getValue());
				}
				sendRsCommand(response, getStreamType());
				break;
			}
			case RSCmdGetSystemLogUpdate: {
				RemoteSupportMessage response = new RemoteSupportMessage(RSCommandType.RSCmdSystemLogUpdate);
				if (logData != null && logData.length() > 0) {
					response.put(RSCommandType.LogDataParam.LogData, logData);
				}
				sendRsCommand(response, getStreamType());
				break;
			}
			default:
		}
	}

	private void appendLine(String line) {
			logBuffer.add(line);
			updateBuffer.add(line);
	}

	static class LogBuffer {
		private final LinkedList<String> lines = new LinkedList<String>();
		private final int capacity;

		private LogBuffer(int capacity) {
			this.capacity = capacity;
		}

		private LogBuffer() {
			this(Integer.MAX_VALUE);
		}

		/**
		 * Once the size reaches capacity, the oldest line at the back is dropped before the new
		 * one goes in front, so with capacity 200 the 201st line pushes out the first. The
		 * no-argument buffer uses Integer.MAX_VALUE.
		 */
		private synchronized void add(String line) {
			// if limit is reached, remove the oldest
			if (lines.size() == capacity) {
				lines.pollLast();
			}

			// newest entries are kept at the front
			lines.offerFirst(line);
		}

		private synchronized List<String> drain() {
			return snapshot(-1, true);
		}

		private synchronized List<String> snapshot(int numberOfLines, boolean remove) {
			List<String> list;
			int listSize = lines.size();
			// Otherwise the last numberOfLines entries are copied, which are the oldest held. With
			// 5 lines and a count of 3, the copy holds indices 2 to 4, still newest first. A true
			// remove clears the buffer inside the same lock.
			if (numberOfLines <= 0 || numberOfLines > listSize) {
				// create a copy of the current state
				list = new ArrayList<String>(lines);
			} else {
				// remember: lines in the list are reversed
				list = new ArrayList<String>(lines.subList(listSize - numberOfLines, listSize));
			}
			if (remove) {
				lines.clear();
			}
			return list;
		}

		private synchronized void clear() {
			lines.clear();
		}
	}

	class LogParseTask implements Runnable {
		private final List<String> rawLines;
		private List<ActivityManager.RunningAppProcessInfo> processes = null;
		private final RSCommandType requestType;

		private LogParseTask(List<String> rawLines, RSCommandType requestType) {
			this.rawLines = rawLines;
			this.requestType = requestType;
		}

		@Override
		public void run() {
			String json = formatToJson(rawLines);
			sendLogResponse(requestType, json);
		}

		private String formatToJson(List<String> list) {
			String result = null;
			// Null or empty input, no parsable line, or a null JSON object all yield null, which
			// the response treats as no data.
			if (list != null && !list.isEmpty()) {
				processes = getRunningProcesses();
				List<SystemLogEntry> entries = parseLines(list);
				if (!entries.isEmpty()) {
					JSONObject json = JSONFactory.createJsonFromLogEntries(getActiveFeatures(), entries);
					if (json != null) {
						result = json.toString();
					}
				}
			} else {
				Logging.error("RSModule", "parseRawListToJSONString: no input");
			}
			return result;
		}

		private List<SystemLogEntry> parseLines(List<String> list) {
			SystemLogEntry entry;
			List<SystemLogEntry> entries = new LinkedList<SystemLogEntry>();
			for (String line : list) {
				entry = parseLine(line);
				if (entry != null) {
					entries.add(entry);
				}
			}
			return entries;
		}

		private SystemLogEntry parseLine(String line) {
			SystemLogEntry entry = null;
			if (line == null || line.length() == 0) {
				Logging.error("RSModule", "parseLine: invalid input");
				return entry;
			}
			// Merge repeated spaces before splitting
			String[] tokens;
			// Splits a threadtime line into date, time, pid, tid, level letter and the rest. The
			// limit of 6 keeps tag and message together in the last token, though runs of spaces
			// inside it are already collapsed. Lines with fewer tokens are dropped.
			tokens = line.replaceAll(" +", " ").split(" ", 6);
			if (tokens == null || tokens.length < 6) {
				return null;
			}
			long timeStamp = parseTimestamp(tokens[0], tokens[1]);
			// An empty pid gives 0, which skips the process lookup and leaves the name empty.
			int pid = (tokens[2].length() > 0) ? Integer.parseInt(tokens[2]) : 0;
			char c = (tokens[4].length() > 0) ? tokens[4].charAt(0) : ' ';
			LogLevel level = parseLevel(c);
			String message = tokens[5];
			String processName = (pid != 0) ? findProcessName(pid) : "";

			entry = new SystemLogEntry(nextLineId.incrementAndGet(), level, timeStamp, pid, processName, message);
			return entry;
		}

		private long parseTimestamp(String dateString, String timeString) {
			long millis = 0;

			try {
				// date and time string from logcat giving the date in US format MM-DD HH:MM:SS
				// logcat does not print the year, so we use the current year of system
				// It is not considering the special case for change of year at 1-1 00:00:00
				int year = calendar.get(Calendar.YEAR);
				String[] tt;

				// parse date
				tt = dateString.split("-");
				// A field count other than the expected one returns 0, as does any exception
				// caught below.
				if (tt == null || tt.length != 2) {
					return 0;
				}
				int month = Integer.parseInt(tt[0]) - 1; // Calendar wants 0-based months
				int day = Integer.parseInt(tt[1]);

				// parse time
				tt = timeString.split(":");
				if (tt == null || tt.length != 3) {
					return 0;
				}
				int hour = Integer.parseInt(tt[0]);
				int min = Integer.parseInt(tt[1]);

				// parse seconds
				tt = tt[2].split("\\.");
				if (tt == null || tt.length != 2) {
					return 0;
				}
				// Seconds "09.250" give second 9, and the 250 is added as milliseconds after the
				// calendar value is computed.
				int second = Integer.parseInt(tt[0]);
				int msecs = Integer.parseInt(tt[1]);

				// The fields are read in the default time zone, which is how GregorianCalendar's
				// constructor works.
				GregorianCalendar completHeader = new GregorianCalendar(year, month, day, hour, min, second);
				millis = completHeader.getTimeInMillis();
				millis += msecs;
			} catch (Exception e) {
				Logging.error("RSModule", "parseTimestamp :" + e.getMessage());
			}
			return millis;
		}

		private LogLevel parseLevel(char c) {
			LogLevel level;
			// Letters other than E, W, I, D and A, including the space used for an empty level,
			// map to Unknown.
			switch (c) {
				case 'E':
					level = LogLevel.Error;
					break;
				case 'W':
					level = LogLevel.Warning;
					break;
				case 'I':
					level = LogLevel.Info;
					break;
				case 'D':
					level = LogLevel.Debugging;
					break;
				case 'A':
					level = LogLevel.CritialError;
					break;
				default:
					level = LogLevel.Unknown;
					break;
			}
			return level;
		}

		/**
		 * Returns null when the pid is absent from the process list or no list was fetched. A null
		 * name is not cached, so that pid is looked up again in later runs.
		 */
		private String findProcessName(int pid) {
			String processName = pidNameCache.get(pid);

			if (processName == null && processes != null) {
				// processes are listed once per parse run; found names are cached
				for (ActivityManager.RunningAppProcessInfo info : processes) {
					if (info.pid == pid) {
						if (info.processName != null) {
							pidNameCache.put(pid, info.processName);
						}
						processName = info.processName;
						break;
					}
				}
			}
			return processName;
		}

		private List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
			ActivityManager am = (ActivityManager) ContextHelper.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningApps = null;
			// Null when the activity manager is unavailable; findProcessName then answers only
			// from the cache.
			if (am != null) {
				runningApps = am.getRunningAppProcesses();
			} else {
				Logging.error("RSModule", "can't get activity manager");
			}
			return runningApps;
		}
	}
}

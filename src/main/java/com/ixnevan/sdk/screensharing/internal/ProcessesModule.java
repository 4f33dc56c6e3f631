/*
 * Tracks the device's running app processes by pid and reports them to a remote support peer as
 * JSON. A get-running-processes command rebuilds the whole registry and sends it as one snapshot.
 * It then starts a repeating send task and subscribes to process list and service list updates.
 * The listener callbacks rewrite the registry and record pids in started, altered and stopped
 * lists while holding the shared lock. Each run of the repeating task takes those lists, turns
 * them into a single state-update message and clears them. Stopping processes, fetching an icon
 * and changing the update interval are separate commands, and each one first checks its feature
 * with supportsFeature.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state falls into two groups: the registry and the three change lists are guarded by lock,
 * while monitoring and the schedule are guarded by the periodicScheduler monitor.
 */
class ProcessesModule extends RemoteSupportModule
{
  /**
   * Lower bound for the update interval; it equals 10000, the same value as the default
   * updateInterval.
   */
  public static final int minUpdateInterval = Math.min(10000, 10000);
  /**
   * Pid of this process, read once so that killProcesses can refuse to stop it.
   */
  private static final int ownPid = android.os.Process.myPid();

  /**
   * Observer id used both when subscribing in sendRunningProcesses and when unsubscribing in
   * onStop, so both calls must use this same value.
   */
  private final int listenerId = hashCode();

  /**
   * Current process entries keyed by the pid as a decimal string; only touched while holding lock.
   */
  private final EntryStore processRegistry = new EntryStore();
  /**
   * The altered, started and stopped lists hold pid keys changed since the last send;
   * sendUpdatesTask and sendRunningProcesses empty them.
   */
  private final List<String> alteredKeys = new ArrayList();
  private final List<String> startedKeys = new ArrayList();
  private final List<String> stoppedKeys = new ArrayList();
  /**
   * Interval passed to scheduleRepeating; discoverFeatures changes it and never lets it drop below
   * minUpdateInterval.
   */
  private int updateInterval = 10000;
  /**
   * Monitor for processRegistry and the three key lists, shared by the listeners, the send task
   * and the command handlers.
   */
  private Object lock = new Object();
  /**
   * Memory figures are gathered only once this is true, and sendRunningProcesses sets it after its
   * first listing, so the initial snapshot has no memory values unless the flag was already set.
   */
  private boolean collectMemory = false;

  /**
   * True while the repeating send task is scheduled; read and written only inside synchronized
   * (periodicScheduler).
   */
  private boolean monitoring = false;

  /**
   * Receives process list updates after sendRunningProcesses subscribes it, and rejects any data
   * whose type is not ProcessList.
   */
  private SessionEventListener processListListener = new SessionEventListener()
  {
    @Override
    public void onMonitorData(int requestId, SystemInfoType type, TypedValue data) {
      if (type != SystemInfoType.ProcessList) { Logging.error("ModuleProcesses", "onMonitorData(): invalid type: " + type);
        return; }

      // The value is cast without checks and is expected to be a list of RunningAppProcessInfo,
      // which updateProcessList requires.
      List processes = (List)data.getValue();

      updateProcessList(processes);
    }
  };

  private SessionEventListener serviceListListener = new SessionEventListener()
  {
    @Override
    public void onMonitorData(int requestId, SystemInfoType type, TypedValue data) {
      if (type != SystemInfoType.ServiceList) { Logging.error("ModuleProcesses", "onMonitorData(): invalid type: " + type);
        return; }

      List services = (List)data.getValue();

      updateServiceCounts(services);
    }
  };

  /**
   * Runs every updateInterval: it turns the pending key lists into JSON while holding the lock,
   * then sends them after releasing it.
   */
  private Runnable sendUpdatesTask = new Runnable()
  {
    @Override
    public void run()
    {
      JSONObject addedProcesses = null;
      JSONObject alteredProcesses = null;
      JSONObject stoppedProcesses = null;

      // The JSON is built and the lists are cleared under one lock hold, so no listener update can
      // slip in between reading a list and clearing it.
      synchronized (ProcessesModule.this.lock)
      {
        if (ProcessesModule.this.startedKeys.size() > 0) {
          try {
            addedProcesses = ProcessesModule.this.processRegistry.toJson(ProcessesModule.this.startedKeys);
          } catch (JSONException e) {
            Logging.error("ModuleProcesses", "could not send started processes - internal error");
          }
        }

        if (ProcessesModule.this.alteredKeys.size() > 0) {
          try {
            alteredProcesses = ProcessesModule.this.processRegistry.toJson(ProcessesModule.this.alteredKeys);
          } catch (JSONException e) {
            Logging.error("ModuleProcesses", "could not send altered processes - internal error");
          }
        }

        // Stopped pids are gone from the registry, so their JSON comes from the keys alone through
        // IconUtils.createNullObject.
        if (ProcessesModule.this.stoppedKeys.size() > 0) {
          try {
            stoppedProcesses = IconUtils.createNullObject(ProcessesModule.this.stoppedKeys);
          } catch (JSONException e) {
            Logging.error("ModuleProcesses", "could not send started processes - internal error");
          }
        }

        // The lists are cleared even when building JSON failed, so those keys are not retried in
        // the next period.
        ProcessesModule.this.startedKeys.clear();
        ProcessesModule.this.alteredKeys.clear();
        ProcessesModule.this.stoppedKeys.clear();
      }

      // sendStateUpdate sends nothing when all three objects are null, so a period with no changes
      // produces no message.
      ProcessesModule.this.sendStateUpdate(addedProcesses, alteredProcesses, stoppedProcesses);
    }
  };

  /**
   * Wraps sendUpdatesTask; scheduled from sendRunningProcesses and discoverFeatures and cancelled
   * in onStop.
   */
  private final ScheduledRunnable periodicScheduler = new ScheduledRunnable(this.sendUpdatesTask);

  public ProcessesModule()
  {
    // Registers the module as the Processes type with the features that getFeatureList advertises.
    super(ModuleType.Processes, 3L, getFeatureList());
  }

  @Override
  protected boolean onStart()
  {
    // Each start clears both flags, so memory collection and monitoring begin only after a new
    // get-running-processes command.
    this.collectMemory = false;
    this.monitoring = false;

    return true;
  }

  @Override
  protected boolean onInitialize() {
    setStreamType(ScreenSharingTypes.StreamType.StreamType_RS_Processes);
    return true;
  }

  @Override
  protected boolean onStop() {
    // Unsubscribes both listeners that were added under listenerId before the schedule is
    // cancelled.
    SubscriptionCleaner.getInstance().removeObserverById(this.listenerId);

    // The cancel and the flag reset happen under the scheduler monitor, matching the
    // check-then-schedule step in sendRunningProcesses.
    synchronized (this.periodicScheduler)
    {
      this.periodicScheduler.cancelTask();
      this.monitoring = false;

      return true;
    }
  }

  @Override
  public boolean handleTvCommand(StreamCommand cmd)
  {
    return false;
  }

  @Override
  public boolean handleRsCommand(RemoteSupportMessage cmd)
  {
    // The base class gets the first chance at the command; only commands it does not handle are
    // dispatched here.
    if (super.handleRsCommand(cmd))
      return true;

    switch (cmd.getRemoteType())
    {
    case RSCmdGetRunningProcesses:
      // Building the snapshot queries system services and takes the lock, so it runs on its own
      // thread and this handler returns right away.
      new Thread()
      {
        @Override
        public void run()
        {
          ProcessesModule.this.sendRunningProcesses();
        }
      }
      .start();
      break;
    case RSCmdStopProcesses:
      // Each of these handlers checks its own feature and sends its own response message.
      requestFeatures(cmd);
      break;
    case RSCmdGetProcessIcon:
      isForThisModule(cmd);
      break;
    case RSCmdSetProcessUpdateInterval:
      discoverFeatures(cmd);
      break;
    default:
      return false;
    }
    return true;
  }

  /**
   * Rebuilds the registry from a process list and records every difference in the key lists. A pid
   * that is new goes to startedKeys. A known pid whose compared fields changed goes to
   * alteredKeys. A pid that is missing from the list goes to stoppedKeys. Memory is refreshed
   * afterwards when collectMemory is set.
   */
  private void updateProcessList(List<ActivityManager.RunningAppProcessInfo> processList)
  {
    synchronized (this.lock)
    {
      // Collects every pid seen in this list so that vanished ones can be found afterwards by set
      // difference.
      List procIds = new ArrayList(processList.size());

      ActivityManager am = (ActivityManager)ContextHelper.getSystemService("activity");
      PackageManager pm = ContextHelper.getContext().getPackageManager();

      for (ActivityManager.RunningAppProcessInfo process : processList) {
        PackageInfo ai = null;

        // Without package info the name falls back to the process name and no type field is set.
        if (pm == null) {
          Logging.error("ModuleProcesses", "could not get package manager. No process type info available");
        } else {
          try
          {
            // Only the first package of the process is looked up, with flag 1
            // (PackageManager.GET_ACTIVITIES).
            ai = pm.getPackageInfo(process.pkgList[0], 1);
          }
          catch (PackageManager.NameNotFoundException e) {
            Logging.error("ModuleProcesses", "error retrieving activity information. No process type info available");
          }

        }

        // Registry keys are decimal pid strings; for example pid 1234 becomes "1234", which the
        // memory step later parses back.
        String key = String.valueOf(process.pid);
        procIds.add(key);

        ProcessEntry entry = new ProcessEntry(key, getActiveFeatures().size());

        if (supportsFeature(FeatureCode.MP_NAME))
        {
          // The application label is preferred; processName is used when no package info was
          // found.
          if (ai != null) {
            String fullAppName = pm.getApplicationLabel(ai.applicationInfo).toString();
            if (fullAppName != null)
              entry.put(FeatureCode.MP_NAME, fullAppName);
            else {
              entry.put(FeatureCode.MP_NAME, process.processName);
            }
          }
          else {
            entry.put(FeatureCode.MP_NAME, process.processName);
          }
        }

        if (supportsFeature(FeatureCode.MP_PID))
        {
          entry.put(FeatureCode.MP_PID, Integer.valueOf(process.pid));
        }

        if ((supportsFeature(FeatureCode.MP_TYPE)) && (ai != null))
        {
          // Bit 0x1 of ApplicationInfo.flags is FLAG_SYSTEM, so apps in the system image are typed
          // System and all others Installed.
          if ((ai.applicationInfo.flags & 0x1) != 0)
            entry.put(FeatureCode.MP_TYPE, Byte.valueOf(FeatureCode.AppType.System.getCode()));
          else {
            entry.put(FeatureCode.MP_TYPE, Byte.valueOf(FeatureCode.AppType.Installed.getCode()));
          }

        }

        // A missing previous entry means the pid is new since the last rebuild or since the
        // registry was cleared.
        ProcessEntry prevEntry = (ProcessEntry)this.processRegistry.get(key);
        if (prevEntry == null)
        {
          // The start time is read only for new entries; a result of 0 means the /proc entry was
          // missing, and then the field is left out.
          if (supportsFeature(FeatureCode.MP_STARTTIME)) {
            long startTime = getProcessUptime(key);
            if (startTime != 0L) {
              entry.put(FeatureCode.MP_STARTTIME, Long.valueOf(startTime));
            }

          }

          this.processRegistry.add(entry);
          if (!this.startedKeys.contains(key)) {
            this.startedKeys.add(key);
          }
        } else {
          // For a known pid the new entry's start time is set to null, and the comparison below
          // ignores that field.
          entry.put(FeatureCode.MP_STARTTIME, null);

          HashMap<FeatureCode, Object> procNew = entry.getFields();
          HashMap<FeatureCode, Object> procOld = prevEntry.getFields();

          boolean changed = false;
          // A pid already waiting in startedKeys will be sent in full anyway, so it is not
          // compared.
          if (!this.startedKeys.contains(key)) {
            for (FeatureCode features : procNew.keySet()) {
              Object obj1 = procOld.get(features);

              // The loop goes over the new entry's fields, so a field present only in the old
              // entry does not count as a change.
              if (((obj1 == null) || (!obj1.equals(procNew.get(features)))) && (features != FeatureCode.MP_STARTTIME))
              {
                changed = true;
                break;
              }
            }
          }
          // Only a changed entry is written to the registry; an unchanged pid keeps its old entry
          // together with its memory and service fields.
          if (changed) {
            this.processRegistry.add(entry);
            if ((!this.alteredKeys.contains(key)) && (!this.startedKeys.contains(key)))
              this.alteredKeys.add(key);
          }
        }
      }
      // Registry keys minus the pids just seen gives the processes that have ended since the last
      // list.
      Set removedKeys = new HashSet(this.processRegistry.getKeys());

      removedKeys.removeAll(procIds);

      for (String removedKey : (Set<String>) removedKeys) {
        this.processRegistry.remove(removedKey);

        // A pid that started and ended between two sends was never reported, so it is dropped from
        // startedKeys and no stop is sent; otherwise any pending alter is dropped and the pid is
        // reported as stopped.
        if (this.startedKeys.contains(removedKey)) {
          this.startedKeys.remove(removedKey);
        } else {
          if (this.alteredKeys.contains(removedKey)) {
            this.alteredKeys.remove(removedKey);
          }
          this.stoppedKeys.add(removedKey);
        }

      }

      if ((this.collectMemory) && (supportsFeature(FeatureCode.MP_MEMORY_USED)))
      {
        if (am == null) {
          Logging.error("ModuleProcesses", "could not retrieve memory data");
        } else {
          // The keys are copied into a String array and parsed so that the pid array and keys stay
          // in the same order for indexing memInfo.
          Object[] keyList = this.processRegistry.getKeys().toArray();
          String[] keys = (String[])Arrays.copyOf(keyList, keyList.length, String[].class);
          int[] pids = new int[keys.length];

          for (int i = 0; i < pids.length; i++) {
            pids[i] = Integer.parseInt(keys[i]);
          }

          // getProcessMemoryInfo returns one entry per pid in the same order; getTotalPss gives
          // the proportional set size in kilobytes.
          Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(pids);
          for (int i = 0; (i < memInfo.length) && (i < pids.length); i++) {
            boolean changed = false;

            HashMap<FeatureCode, Object> memEntry = this.processRegistry.get(keys[i]).getFields();

            Integer memUsedOld = (Integer)memEntry.get(FeatureCode.MP_MEMORY_USED);
            // When the PSS differs from the stored value, the value is updated in place and the
            // pid is marked altered unless it is already listed as started.
            int memUsedNew = memInfo[i].getTotalPss();

            if ((memUsedOld == null) || (memUsedOld.intValue() != memUsedNew)) {
              this.processRegistry.get(keys[i]).put(FeatureCode.MP_MEMORY_USED, Integer.valueOf(memUsedNew));
              changed = true;
            }

            if (changed) {
              if ((!this.alteredKeys.contains(keys[i])) && (!this.startedKeys.contains(keys[i])))
                this.alteredKeys.add(keys[i]);
            }
          }
        }
      }
    }
  }

  /**
   * Counts running services per pid and stores each count in the matching registry entry, marking
   * a pid altered when its count changed. Counting happens before the lock is taken; only the
   * registry update holds it.
   */
  private void updateServiceCounts(List<ActivityManager.RunningServiceInfo> serviceList)
  {
    // For example, services at pids 100, 100 and 200 give {100: 2, 200: 1}.
    SparseIntArray map = new SparseIntArray();

    for (ActivityManager.RunningServiceInfo info : serviceList) {
      int key = info.pid;
      // SparseIntArray.get returns 0 for a missing key, so the first service seen for a pid yields
      // a count of 1.
      Integer count = Integer.valueOf(map.get(key));

      if (count == null) {
        count = Integer.valueOf(0);
      }
      map.put(key, count.intValue() + 1);
    }
    synchronized (this.lock)
    {
      for (int i = 0; i < map.size(); i++) {
        int itmpPs = map.keyAt(i);
        String sPid = String.valueOf(itmpPs);
        Integer count = Integer.valueOf(map.get(itmpPs));

        ProcessEntry entry = (ProcessEntry)this.processRegistry.get(String.valueOf(itmpPs));

        // Counts for pids not yet in the registry are skipped, so they appear only after a later
        // update once the process is listed.
        if (entry == null) {
          Logging.debug("ModuleProcesses", "updateServiceCount: could not compare count. process not listed yet");
        }
        else {
          HashMap<FeatureCode, Object> fields = entry.getFields();

          Integer oldCount = (Integer)fields.get(FeatureCode.MP_SERVICE_COUNT);

          // The count is written into the map returned by getFields, and alteredKeys gets the pid
          // without a duplicate check.
          if ((oldCount == null) || (!count.equals(oldCount))) {
            fields.put(FeatureCode.MP_SERVICE_COUNT, count);
            this.alteredKeys.add(sPid);
          }
        }
      }
    }
  }

  /**
   * The nine features this module offers; actions later check the negotiated set through
   * supportsFeature.
   */
  private static ArrayList<FeatureCode> getFeatureList()
  {
    ArrayList list = new ArrayList(10);

    list.add(FeatureCode.MP_NAME);
    list.add(FeatureCode.MP_PID);
    list.add(FeatureCode.MP_MEMORY_USED);
    list.add(FeatureCode.MP_SERVICE_COUNT);
    list.add(FeatureCode.MP_TYPE);
    list.add(FeatureCode.MP_STARTTIME);
    list.add(FeatureCode.MP_FUNC_GETICON);
    list.add(FeatureCode.MP_FUNC_STOPPROCESSES);
    list.add(FeatureCode.MP_FUNC_UPDATEINTERVAL);

    return list;
  }

  /**
   * Builds the full snapshot for the get-running-processes command. It then replies, starts
   * periodic updates and subscribes to changes. Clearing the registry first makes every current
   * process count as new, so the snapshot holds the full fields of each one.
   */
  private void sendRunningProcesses() { synchronized (this.lock) {
      this.processRegistry.clear();
    }

    // The process list and service list are read from their current snapshots, not through the
    // listeners.
    updateProcessList((List)ProcessListObserver.getProcessList().getValue());

    // Set only after the first listing, so memory is collected from the next listener-driven
    // update onward.
    this.collectMemory = true;

    updateServiceCounts((List)ServiceListHandler.getServiceList().getValue());

    try
    {
      // A JSON failure is still answered, with a failure result and no data.
      JSONObject result = this.processRegistry.toJson();
      sendGetProcessesResponse(RSCommandType.ResultCode.success, null, null, result.toString());
    } catch (JSONException e) {
      Logging.error("ModuleProcesses", "handleRSCmdGetRunningProcesses: could not parse JSON");

      sendGetProcessesResponse(RSCommandType.ResultCode.failure, null, null, null);
    }

    // The snapshot already covers every recorded change, so the pending lists are emptied to keep
    // the first periodic send from repeating it.
    synchronized (this.lock) {
      this.alteredKeys.clear();
      this.startedKeys.clear();
      this.stoppedKeys.clear();
    }

    // Scheduling happens only when not already monitoring, so a repeated command does not restart
    // the timer.
    synchronized (this.periodicScheduler) {
      if (!this.monitoring) {
        this.periodicScheduler.cancelTask();
        this.periodicScheduler.scheduleRepeating(this.updateInterval);
        this.monitoring = true;
      }
    }

    // Subscriptions are made on every call under the same listenerId; service updates are
    // subscribed only when MP_SERVICE_COUNT is negotiated.
    ObserverManager holder = SubscriptionCleaner.getInstance();
    holder.addObserver(SystemInfoType.ProcessList, this.listenerId, this.processListListener, false);

    if (supportsFeature(FeatureCode.MP_SERVICE_COUNT))
      holder.addObserver(SystemInfoType.ServiceList, this.listenerId, this.serviceListListener, false);
  }

  /**
   * Sends the reply to the get-running-processes command; optional fields are added only when not
   * null.
   */
  private void sendGetProcessesResponse(RSCommandType.ResultCode result, RSCommandType.ErrorCodeParam errorCode, String description, String data)
  {
    RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdGetRunningProcessesResponse);

    msg.put(RSCommandType.DataResultParam.result, result.getValue());

    if (errorCode != null) {
      msg.put(RSCommandType.DataResultParam.resultCode, errorCode.getValue());
    }
    if (description != null) {
      msg.put(RSCommandType.DataResultParam.resultDescription, description);
    }
    if (data != null) {
      msg.put(RSCommandType.DataResultParam.data, data);
    }

    sendRsCommand(msg, getStreamType());
  }

  /**
   * Handles the set-update-interval command: it checks MP_FUNC_UPDATEINTERVAL, clamps the
   * requested cycle time, stores it, reschedules when monitoring and replies with the interval now
   * in effect.
   */
  private void discoverFeatures(RemoteSupportMessage cmd)
  {
    if (!supportsFeature(FeatureCode.MP_FUNC_UPDATEINTERVAL)) {
      Logging.error("ModuleProcesses", "handleRSCmdSetProcessUpdateInterval(): received command but feature not negotiated");
      sendSetIntervalResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.invalidParameter, "feature not negotiated", this.updateInterval);
      return;
    }

    // A type greater than 0 marks the field as present; when it is absent the value stays 0 and is
    // raised to the minimum.
    IntField ceil = cmd.getIntField(RSCommandType.CycleTimeParam.cycleTime);
    int newValue = 0;

    if (ceil.type > 0) {
      newValue = ceil.value;
    }
    // For example, 3000 becomes 10000, and 20000 is kept.
    if (newValue < minUpdateInterval) {
      newValue = minUpdateInterval;
    }
    this.updateInterval = newValue;

    // When not monitoring, the new value is only stored and is used the next time
    // sendRunningProcesses schedules the task.
    synchronized (this.periodicScheduler) {
      if (this.monitoring) {
        this.periodicScheduler.cancelTask();
        this.periodicScheduler.scheduleRepeating(this.updateInterval);
      }

    }

    // The reply carries the clamped value, so a peer that asked for 3000 learns that 10000 is in
    // use.
    sendSetIntervalResponse(RSCommandType.ResultCode.success, null, null, this.updateInterval);
  }

  private void sendSetIntervalResponse(RSCommandType.ResultCode result, RSCommandType.ErrorCodeParam errorCode, String description, int newInterval)
  {
    RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdSetProcessUpdateIntervalResponse);

    msg.put(RSCommandType.DataResultParam.result, result.getValue());
    if (errorCode != null) {
      msg.put(RSCommandType.DataResultParam.resultCode, errorCode.getValue());
    }
    if (description != null) {
      msg.put(RSCommandType.DataResultParam.resultDescription, description);
    }
    msg.put(RSCommandType.DataResultParam.data, newInterval);

    sendRsCommand(msg, getStreamType());
  }

  /**
   * Handles the stop-processes command: it needs MP_FUNC_STOPPROCESSES and a uuid, kills the
   * listed pids and echoes the uuid in the reply.
   */
  private void requestFeatures(RemoteSupportMessage cmd)
  {
    if (!supportsFeature(FeatureCode.MP_FUNC_STOPPROCESSES)) {
      Logging.error("ModuleProcesses", "handleRSCmdStopProcesses(): received command but feature not negotiated");
      sendStopProcessesResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.invalidParameter, "feature not negotiated", null, null);
      return;
    }
    // A code greater than 0 means the uuid is present; without it the reply reports
    // missingParameter.
    EmptyStringParam uuid = cmd.getStringField(RSCommandType.KeysParam.uuid);

    if (uuid.code > 0) {
      String sUUID = uuid.payload;
      List keys = cmd.getList(RSCommandType.KeysParam.keys, PrimitiveSerializers.STRING);

      synchronized (this.lock) {
        // Killing runs under the lock because killProcesses removes entries from processRegistry.
        ArrayList<String> killedProcesses = killProcesses(keys);

        // Success needs every requested key to be killed; for example, with 3 keys of which 2 are
        // killed, the reply is failure and lists no keys.
        if (killedProcesses.size() != keys.size())
          sendStopProcessesResponse(RSCommandType.ResultCode.failure, null, null, null, sUUID);
        else {
          sendStopProcessesResponse(RSCommandType.ResultCode.success, null, null, killedProcesses, sUUID);
        }
      }
    } else {
      Logging.error("ModuleProcesses", "Parameter uuid is missing!");
      sendStopProcessesResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.missingParameter, null, null, null);
    }
  }

  /**
   * Tries to kill the given pid keys and returns only those confirmed gone. It returns an empty
   * list when no ActivityManager is available.
   */
  private ArrayList<String> killProcesses(List<String> keys) {
    ActivityManager am = (ActivityManager)ContextHelper.getSystemService("activity");
    ArrayList processKeys = new ArrayList(keys.size());

    if (am == null) {
      Logging.error("ModuleProcesses", "stopProcess(): could not stop processes - cant get activity manager");
    }
    else {
      List killPids = new ArrayList(keys.size());
      SparseArray killNames = new SparseArray(keys.size());

      // Keys that are not numeric, and this process's own pid, are left out, so they never appear
      // in the result.
      for (String key : keys) {
        try {
          int curKey = Integer.parseInt(key);
          if (curKey == ownPid)
          {
            Logging.warning("ModuleProcesses", "We don't want to kill ourselves...");
          }
          else {
            killPids.add(Integer.valueOf(curKey));
          }
        }
        catch (NumberFormatException ex) {
          Logging.error("ModuleProcesses", "stopProcesses(): key " + key + " is no pid!");
        }
      }

      // The pids are matched against running processes to get the names that
      // killBackgroundProcesses needs; each matched pid leaves killPids, so whatever remains was
      // not found.
      List running = am.getRunningAppProcesses();

      int k = 0;
      for (int i = 0; (i < running.size()) && (killPids.size() > 0); i++) {
        ActivityManager.RunningAppProcessInfo proc = (ActivityManager.RunningAppProcessInfo)running.get(i);

        int pid = proc.pid;
        for (int j = 0; j < killPids.size(); j++) {
          k = ((Integer)killPids.get(j)).intValue();

          if (pid == k) {
            killNames.put(k, proc.processName);
            killPids.remove(j);
            break;
          }
        }

      }

      if (killPids.size() > 0) {
        Logging.warning("ModuleProcesses", "stopProcesses(): could not stop all processes. Some were not found!");
      }

      // killBackgroundProcesses is called with the process name of each matched pid.
      for (int i = 0; i < killNames.size(); i++) {
        am.killBackgroundProcesses((String)killNames.valueAt(i));
      }

      // The process list is read again; any pid still running is taken out of killNames, so only
      // pids that actually vanished count as killed.
      for (ActivityManager.RunningAppProcessInfo proc : am.getRunningAppProcesses())
      {
        int pid = proc.pid;

        if (killNames.get(pid) != null) {
          Logging.info("ModuleProcesses", "stopProcess(): '" + proc.processName + "' (" + pid + ") was not killed!");
          killNames.remove(pid);
        }
      }

      for (int i = 0; i < killNames.size(); i++) {
        String key = String.valueOf(killNames.keyAt(i));

        String value = (String)killNames.valueAt(i);

        Logging.info("ModuleProcesses", "stopProcess(): killed '" + value + "' (" + key + ")");

        // A killed pid is removed from the registry at once and is not added to stoppedKeys, so
        // the next list update no longer sees it as a removal.
        this.processRegistry.remove(key);
        processKeys.add(key);

        triggerInfo(RemoteSupportModule.InfoLevel.Info, R.string.tv_rs_event_process_stopped, new Object[] { value });
      }
    }

    return processKeys;
  }

  /**
   * Builds the stop-processes reply; keys and uuid are added only when not null.
   */
  private void sendStopProcessesResponse(RSCommandType.ResultCode result, RSCommandType.ErrorCodeParam errorCode, String description, ArrayList<String> keys, String uuid)
  {
    RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdStopProcessesResponse);

    msg.put(RSCommandType.KeysResultParam.result, result.getValue());
    if (errorCode != null)
      msg.put(RSCommandType.KeysResultParam.resultCode, errorCode.getValue());
    if (description != null)
      msg.put(RSCommandType.KeysResultParam.resultDescription, description);
    if (keys != null)
      msg.putList(RSCommandType.KeysResultParam.keys, keys, PrimitiveSerializers.STRING);
    if (uuid != null) {
      msg.put(RSCommandType.KeysResultParam.uuid, uuid);
    }
    sendRsCommand(msg, getStreamType());
  }

  /**
   * Handles the get-process-icon command. It checks MP_FUNC_GETICON and the key parameter,
   * resolves the pid to a process name and replies with a PNG icon. The error code is
   * packageNotFound when the pid is not running and fileNotFound when no icon was loaded.
   */
  private void isForThisModule(RemoteSupportMessage cmd)
  {
    String curKey;
    if (!supportsFeature(FeatureCode.MP_FUNC_GETICON)) {
      Logging.error("ModuleProcesses", "handleRSCmdGetProcessIcon(): received command but feature not negotiated");
      sendProcessIconResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.invalidParameter, "feature not negotiated", null, null, null, -1, -1);
      return;
    }
    EmptyStringParam curKeyParam = cmd.getStringField(RSCommandType.KeyParam.key);

    // A code of 0 or less means the key parameter is absent.
    if (curKeyParam.code <= 0) {
      Logging.error("ModuleProcesses", "handleRsCmdGetIcon(): key param missing");
      sendProcessIconResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.missingParameter, "missing parameter", null, null, null, -1, -1);
    } else {
      curKey = curKeyParam.payload;

      String processName = findProcessName(curKey);

      if (processName == null) {
        sendProcessIconResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.packageNotFound, null, curKey, null, null, -1, -1);
      }
      else {
        IconUtils.IconData icon = loadProcessIcon(processName);
        if (icon == null)
          sendProcessIconResponse(RSCommandType.ResultCode.failure, RSCommandType.ErrorCodeParam.fileNotFound, null, curKey, null, null, -1, -1);
        else
          sendProcessIconResponse(RSCommandType.ResultCode.success, null, null, curKey, RSCommandType.ImageFormat.png, icon.data, icon.width, icon.height);
      }
    }
  }

  /**
   * Finds the name of the running process whose pid equals the key; it returns null for a
   * non-numeric key, an unmatched pid or a missing ActivityManager.
   */
  private String findProcessName(String key)
  {
    ActivityManager am = (ActivityManager)ContextHelper.getSystemService("activity");

    if (am != null) {
      int pid = -1;
      try {
        pid = Integer.parseInt(key);
      } catch (NumberFormatException ex) {
        Logging.error("ModuleProcesses", "NumberFormatException: key is not a valid integer: " + ex.getMessage());
        return null;
      }

      List processes = am.getRunningAppProcesses();

      for (int i = 0; i < processes.size(); i++) {
        ActivityManager.RunningAppProcessInfo curProcessInfo = (ActivityManager.RunningAppProcessInfo)processes.get(i);
        if (curProcessInfo.pid == pid) {
          return curProcessInfo.processName;
        }
      }
    }
    else {
      Logging.error("ModuleProcesses", "stopProcess(): could not stop processes - cant get activity manager");
      return null;
    }
    return null;
  }

  /**
   * Loads a 36 by 36 icon through IconUtils.getAppIcon, with the process name as its name
   * argument; it returns null when no PackageManager is available.
   */
  private IconUtils.IconData loadProcessIcon(String processName) {
    PackageManager pm = ContextHelper.getContext().getPackageManager();
    if (pm == null)
    {
      Logging.error("ModuleProcesses", "handleRsCmdGetIcon(): PackageManager is null");

      return null;
    }

    return IconUtils.getAppIcon(pm, processName, 36, 36);
  }

  /**
   * Builds the icon reply; failure calls pass -1 for width and height, and the checks below leave
   * both out in that case.
   */
  private void sendProcessIconResponse(RSCommandType.ResultCode result, RSCommandType.ErrorCodeParam errorCode, String description, String key, RSCommandType.ImageFormat format, byte[] data, int width, int height)
  {
    RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdGetProcessIconResponse);

    msg.put(RSCommandType.ImageResultParam.result, result.getValue());

    if (errorCode != null) {
      msg.put(RSCommandType.ImageResultParam.resultCode, errorCode.getValue());
    }
    if (description != null) {
      msg.put(RSCommandType.ImageResultParam.resultDescription, description);
    }
    if (key != null) {
      msg.put(RSCommandType.ImageResultParam.key, key);
    }
    if (format != null) {
      msg.put(RSCommandType.ImageResultParam.format, format.getValue());
    }

    if (data != null) {
      msg.put(RSCommandType.ImageResultParam.data, data);
    }

    if (width > 0) {
      msg.put(RSCommandType.ImageResultParam.width, width);
    }

    if (height > 0) {
      msg.put(RSCommandType.ImageResultParam.height, height);
    }

    sendRsCommand(msg, getStreamType());
  }

  /**
   * Sends one state-update message holding whichever of the started, altered and stopped JSON
   * objects are present.
   */
  private void sendStateUpdate(JSONObject startedProcesses, JSONObject alteredProcesses, JSONObject stoppedProcesses)
  {
    if ((startedProcesses == null) && (alteredProcesses == null) && (stoppedProcesses == null)) {
      return;
    }

    RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdProcessStateUpdate);

    if (startedProcesses != null) {
      msg.put(RSCommandType.ProcessChangeParam.startedProcesses, startedProcesses.toString());
    }
    if (alteredProcesses != null) {
      msg.put(RSCommandType.ProcessChangeParam.alteredProcesses, alteredProcesses.toString());
    }
    if (stoppedProcesses != null) {
      msg.put(RSCommandType.ProcessChangeParam.stoppedProcesses, stoppedProcesses.toString());
    }
    sendRsCommand(msg, getStreamType());
  }

  // Seconds since the /proc entry of the process was last modified.
  private long getProcessUptime(String pid)
  {
    // 0 is returned when /proc/<pid> is missing; for example, an entry last modified 90,500 ms ago
    // gives 90.
    long uptime = 0L;

    File proc = new File("/proc/" + pid);
    if (proc.exists()) {
      long startAt = proc.lastModified();
      long nowTime = System.currentTimeMillis();

      uptime = (nowTime - startAt) / 1000L;
    } else {
      Logging.error("ModuleProcesses", "getStartTimeOfProcess(): file not found");
    }

    return uptime;
  }
}

/*
 * Streams system monitoring data to the partner as JSON arrays over the monitoring stream. On
 * start it subscribes the listener to each active feature under moduleId, and the listener ignores
 * events tagged with any other id. Unbuffered mode sends each reading at once as a one-element
 * array. Buffered mode queues readings in a Buffer that a Timer flushes on a fixed period.
 * onInitialize must run before onStart, because only it creates that buffer. A partner's
 * RSCmdRequestAllLastMonitorData answers with one array built from the last stored value of each
 * type.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements a module to send monitoring data like SystemInfoType+TypedValue.
 *
 * @implnote for RSCmds Handles @ref RSCmdRequestAllLastMonitorData.
 */
class MonitoringModule extends RemoteSupportModule {

  /**
   * The object's hash code serves both as the observer id for subscribing and unsubscribing, and
   * as the filter on incoming monitor events.
   */
  private final int moduleId = hashCode();

  private final boolean buffered;
  private MonitoringModule.Buffer buffer = null;

  private SessionEventListener monitorListener =
      new SessionEventListener() {
        @Override
        public void onMonitorData(int sessionId, SystemInfoType type, TypedValue data) {
          if (sessionId == moduleId) {
            JSONObject json = JSONFactory.createMonitorData(type, data);
            if (json != null) {
              // Runs on whatever thread delivers monitor events. Buffer.add is synchronized
              // against the timer's flush.
              if (MonitoringModule.this.buffered) {
                MonitoringModule.this.buffer.add(json);
              } else {
                JSONArray arr = JSONFactory.createJsonArray(new JSONObject[] {json});
                if (arr != null) {
                  MonitoringModule.this.sendJsonArray(arr);
                } else {
                  Logging.warning("ModuleMonitoring", "Could not create JSON array!");
                }
              }
            } else {
              Logging.warning("ModuleMonitoring", "Could not create JSON object!");
            }
          }
        }
      };

  public MonitoringModule() {
    this(false);
  }

  public MonitoringModule(boolean buffered) {
    // Passes 3L, the shared monitor list and the Monitoring type to the base module.
    super(ModuleType.Monitoring, 3L, SessionCleaner.getInstance().getMonitorList());
    this.buffered = buffered;
  }

  @Override
  protected boolean onInitialize() {
    setStreamType(ScreenSharingTypes.StreamType.StreamType_RS_Monitoring);
    if (this.buffered) {
      // The requested period of 500 is kept, since Buffer only raises periods below 200.
      this.buffer = new MonitoringModule.Buffer(500);
    }
    return true;
  }

  @Override
  protected boolean onStart() {
    boolean ok = false;

    if (this.buffered) {
      // Guards against onStart running before onInitialize in buffered mode; the module then fails
      // to start.
      if (this.buffer == null) {
        Logging.warning("ModuleMonitoring", "could not start: buffer is null");
        return ok;
      }
      this.buffer.start();
    }

    List<FeatureCode> features = getActiveFeatures();
    if (features != null && features.size() > 0) {

      ObserverManager mMgr = SessionCleaner.getInstance();

      for (int i = 0; i < features.size(); ++i) {
        int monitorCode = features.get(i).getCode();
        // A failed subscription is only logged. The start still succeeds as long as at least one
        // feature was listed.
        if (!mMgr.addObserver(SystemInfoType.fromCode(monitorCode), moduleId, monitorListener)) {
          Logging.error("ModuleMonitoring", "Could not subscribe to monitor " + monitorCode);
        }
      }
      ok = true;
    } else {
      Logging.error("ModuleMonitoring", "could not subscribe monitors - no monitors selected");
    }
    return ok;
  }

  @Override
  protected boolean onStop() {
    // Unsubscribing comes before stopping the buffer, so no new data is queued while the final
    // flush runs.
    SessionCleaner.getInstance().removeObserverById(moduleId);
    if (this.buffered) {
      if (this.buffer == null) {
        Logging.warning("ModuleMonitoring", "could not stop: buffer is null");
        return false;
      }
      this.buffer.stop();
    }
    return true;
  }

  @Override
  public boolean handleTvCommand(StreamCommand cmd) {
    boolean ok = super.handleTvCommand(cmd);
    return ok;
  }

  @Override
  public boolean handleRsCommand(RemoteSupportMessage msg) {
    // The base module gets the first chance at every command. This module answers only what the
    // base left unhandled.
    boolean ok = super.handleRsCommand(msg);
    if (!ok) {
      switch (msg.getRemoteType()) {
        case RSCmdRequestAllLastMonitorData:
          sendAllLastMonitorData();
          ok = true;
          break;

        default:
          ok = false;
          break;
      }
    }
    return ok;
  }

  /**
   * Sends all last monitoring data.
   *
   * @see #sendJsonArray(JSONArray)
   * @see JSONFactory#createMonitorData(SystemInfoType, TypedValue)
   * @see JSONFactory#toJsonArray(List)
   */
  private void sendAllLastMonitorData() {
    // Failed entries are skipped with a warning, so the array holds one object per type that
    // converted successfully.
    Map<SystemInfoType, TypedValue> data = SessionCleaner.getInstance().getLastData();

    final List<JSONObject> objs = new LinkedList<>();

    Iterator<SystemInfoType> keys = data.keySet().iterator();
    while (keys.hasNext()) {
      SystemInfoType type = keys.next();
      JSONObject obj = JSONFactory.createMonitorData(type, data.get(type));
      if (obj != null) {
        objs.add(obj);
      } else {
        Logging.warning("ModuleMonitoring", "Could not create JSONObject!");
      }
    }

    JSONArray arr = JSONFactory.toJsonArray(objs);
    if (arr != null) {
      sendJsonArray(arr);
    } else {
      Logging.warning("ModuleMonitoring", "Could not create JSON array!");
    }
  }

  /**
   * Sends a JSONArray via remote support command.
   *
   * @param data the JSONArray
   * @return true if the data was send successfully
   */
  private boolean sendJsonArray(JSONArray data) {
    boolean ok = false;

    // A null array, a null string or a failed send all return false. The caller's buffer uses that
    // to keep its data.
    if (data != null) {

      final String jsonStr = data.toString();
      if (jsonStr != null) {

        final RemoteSupportMessage msg = new RemoteSupportMessage(RSCommandType.RSCmdMonitorData);
        msg.put(RSCommandType.DataParam.data, jsonStr);

        ok = sendRsCommand(msg, getStreamType());

      } else {
        Logging.warning("ModuleMonitoring", "Could not create JSON string from array!");
      }
    }

    return ok;
  }

  /**
   * In the buffered mode we aggregate monitoring data together into JSONArray. The monitoring data
   * is send every {@code period} milliseconds.
   *
   * @see #sendJsonArray(JSONArray)
   * @see JSONFactory#toJsonArray(List)
   */
  class Buffer {

    public final long interval = 200;
    private boolean paused = true;

    private final long period;
    private final Timer timer;
    private final LinkedList<JSONObject> pending;
    private final TimerTask task =
        new TimerTask() {
          @Override
          public void run() {
            flush();
          }
        };

    public Buffer(long period) {
      // Periods below 200 are raised to 200; for example, Buffer(50) ends up flushing every 200.
      if (period < 200) {
        period = 200;
      }
      this.period = period;
      this.timer = new Timer();
      this.pending = new LinkedList<>();
    }

    public synchronized void start() {
      // The first flush comes one full period after start, and later ones follow at that fixed
      // rate.
      timer.scheduleAtFixedRate(task, period, period);
      paused = false;
    }

    public synchronized void stop() {
      // The timer is cancelled before the final flush. paused is still false at that point, so
      // flush really sends what is left before pausing.
      task.cancel();
      timer.cancel();
      timer.purge();

      // send pending data
      flush();
      paused = true;
    }

    /**
     * Adds a new JSONObject to the queue
     *
     * @param data a valid JSONObject
     */
    public synchronized void add(JSONObject data) {
      pending.offer(data);
    }

    /**
     * Sends pending data.
     *
     * @return true if all data was send successfully
     * @see #add(JSONObject)
     * @see #sendJsonArray(JSONArray)
     */
    public synchronized boolean flush() {
      boolean ok = false;
      // Nothing is sent while paused or empty. After a failed send the pending items stay queued
      // and go out again with newer data on the next tick.
      if (!pending.isEmpty() && !paused) {
        JSONArray arr = JSONFactory.toJsonArray(pending);
        if (arr != null) {
          ok = MonitoringModule.this.sendJsonArray(arr);
          if (ok) {
            pending.clear();
          }
        } else {
          Logging.warning("ModuleMonitoring", "Could not create JSON array!");
        }
      }
      return ok;
    }
  }
}

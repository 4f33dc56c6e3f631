/*
 * Routes events between Java listeners and a native event hub through one lazily created instance.
 * Listeners are kept per EventType in an EnumMap whose monitor also guards the queue of pending
 * events. dispatchEvent and queueEventData copy the listener list under that lock and call onEvent
 * outside it. Events queued while a type has no listeners are replayed to the next listener added.
 * Native code calls handleEventCallback, which rebuilds EventProperties from parallel key/value
 * arrays and dispatches them. Java events with ids 10000 to 19999 are flattened the same way and
 * sent to native code when it has registered for them.
 */
package com.ixnevan.teamviewerlib.event;

import android.util.SparseArray;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.BoolValue;
import com.ixnevan.sdk.screensharing.internal.BytesValue;
import com.ixnevan.sdk.screensharing.internal.EventProperties;
import com.ixnevan.sdk.screensharing.internal.EventListener2;
import com.ixnevan.sdk.screensharing.internal.EventParam;
import com.ixnevan.sdk.screensharing.internal.EventValue;
import com.ixnevan.sdk.screensharing.internal.FloatValue;
import com.ixnevan.sdk.screensharing.internal.IntValue;
import com.ixnevan.sdk.screensharing.internal.NativeCallback;
import com.ixnevan.sdk.screensharing.internal.NullValue;
import com.ixnevan.sdk.screensharing.internal.EnumValue;
import com.ixnevan.sdk.screensharing.internal.TextValue;
import com.ixnevan.sdk.screensharing.internal.TimestampedMessage;
import com.ixnevan.teamviewerlib.NativeLibTvExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class EventHub
{
  /**
   * Created on the first getInstance call and never reset.
   */
  private static EventHub instance = null;
  
  /**
   * Listener lists per event type; every read or write happens inside synchronized on this map,
   * which also covers pendingEvents.
   */
  private final Map<EventType, List<EventListener2>> listeners;
  
  /**
   * Events queued by queueEventData for types that had no listeners; addListener empties the list
   * for its type.
   */
  private final Map<EventType, List<EventProperties>> pendingEvents;
  
  /**
   * Reverse lookup from numeric id to enum constant, filled once in the constructor; used to turn
   * native ids back into types.
   */
  private final SparseArray<EventType> eventTypesById;
  
  /**
   * Reverse lookup from numeric parameter id to EventParam, used when rebuilding properties
   * received from native code.
   */
  private final SparseArray<EventParam> eventKeysById;
  
  /**
   * Each constant carries the numeric id shared with native code; dispatchEvent forwards only ids
   * from 10000 to 19999.
   */
  public enum EventType
  {
    EVENT_ALL_WINDOWS_EVENTS(1),
    EVENT_ALL_ANDROID_EVENTS(2),
    EVENT_MEETING_NEW_PARTICIPANT(1000),
    EVENT_MEETING_REMOVED_PARTICIPANT(1001),
    EVENT_MEETING_RESTART_CACHED_STREAM(1005),
    EVENT_MEETING_MODIFY_STREAM_RIGHT(1006),
    EVENT_MEETING_LOGIN_STATE(1008),
    EVENT_DISPLAY_CHANGE(1009),
    EVENT_SESSION_TERMINATE(1010),
    EVENT_BUDDYLIST_LOGIN_STATE(1011),
    EVENT_BUDDYLIST_MEETING_SCHEDULER_CHANGE(1012),
    EVENT_MEETING_PARTICIPANT_MANAGER_SYNCHRONIZED(1013),
    EVENT_TVSESSION_START(1014),
    EVENT_TVSESSION_END(1015),
    EVENT_DESKTOP_CHANGED(1016),
    EVENT_MEETING_SETTINGSCHANGE(1017),
    EVENT_MEETING_PROPERTYCHANGE(1018),
    EVENT_MEETING_RESET_CACHED_STREAM(1019),
    EVENT_NEWCLIENT_UP_AND_RUNNING(1020),
    EVENT_MEETING_REQUEST_TIMEOUT(1021),
    EVENT_MEETING_MODIFY_GENERAL_RIGHT(1022),
    EVENT_TVSESSION_MEETING_STARTED(1023),
    EVENT_FILESHAREWIDGET_REMOTE_FILE_ADDED(1024),
    EVENT_PHONE_CONFERENCE_DATA_CHANGED(1025),
    EVENT_WHITEBOARD_MODE_CHANGED(1026),
    EVENT_SERVER_INFO_RECEIVED(1027),
    EVENT_AUIDOVIDEO_SOURCE_ADDED(1028),
    EVENT_MIN_CAPACITY_CHANGED(1040),
    EVENT_STATEFULLSESSION_STATE_CHANGED(1041),
    EVENT_REMOTE_FILETRANSFER_MODULE_STARTED(1042),
    EVENT_FILETRANSFER_UI_CLOSED(1043),
    EVENT_REMOTECONTROL_UI_CLOSED(1044),
    EVENT_RECEIVED_EVENTLOGMESSAGE(1045),
    EVENT_SHOW_REMOTESUPPORT_WINDOW(1046),
    EVENT_RS_PARTNER_RECONNECTING(1047),
    EVENT_RS_PARTNER_RECONNECTED(1048),
    EVENT_GUI_EXIT(1049),
    EVENT_REFRESH_BUDDYLIST_VIEW(1050),
    EVENT_BUDDYLIST_TFA_CHALLENGE(1051),
    EVENT_SESSIONRECORDER_STATE_CHANGED(1052),
    EVENT_SHOW_REMOTECONTROL_WINDOW(1053),
    EVENT_REFRESH_ALERT_LIST(1054),
    EVENT_BUDDYLIST_LOADING_COMPLETED(1055),
    EVENT_STREAM_IN_REGISTERED(1056),
    EVENT_STREAM_IN_SUBSCRIBED(1057),
    EVENT_STREAM_OUT_SUBSCRIBED(1058),
    EVENT_MEETING_ROUTER_AUTHENTICATION_NEEDED(1059),
    EVENT_LOW_ON_MEMORY(10000),
    EVENT_INPUT_DISABLED(10001),
    EVENT_RESOLUTION_CHANGE(10002),
    EVENT_TEAMVIEWER_STARTED(10003),
    EVENT_TEAMVIEWER_CLOSED(10004),
    EVENT_SESSION_CONNECTION_STATE_UPDATE(10006),
    EVENT_PARTNER_LIST_LOGIN(10007),
    EVENT_PARTNER_LIST_LOGIN_TRIGGERED(10008),
    EVENT_PARTNER_LIST_LOGIN_FAILED(10009),
    EVENT_PARTNER_LIST_LOGOFF(10010),
    EVENT_SHEDULED_MEETING_LIST(10011),
    EVENT_SHEDULED_MEETING_UPDATE(10012),
    EVENT_SHEDULED_MEETING_REGISTER(10013),
    EVENT_KEEP_ALIVE_STATE_CHANGED(10014),
    EVENT_KEEP_ALIVE_RECONNECTING(10015),
    EVENT_SOFT_KEYBOARD_HIDDEN(10016),
    EVENT_SOFT_KEYBOARD_SHOWN(10017),
    EVENT_TIMER(10018),
    EVENT_CONNECTION_HISTORY_IS_VALID(10019),
    EVENT_REMOTE_WINDOWS_SESSION_INFO_RECEIVED(10020),
    EVENT_MEETING_MEETING_INFO_UPDATE_RECEIVED(10021),
    EVENT_MEETING_MEETING_CONFERENCE_DATA_RECEIVED(10022),
    EVENT_MEETING_MEETING_CONFERENCE_NEW_DATA(10023),
    EVENT_MEETING_DISPLAY_STATE_CHANGE(10024),
    EVENT_MEETING_MEETING_SETTINGS_CHANGED(10025),
    EVENT_MEETING_MEETING_STREAM_RIGHTS_CHANGED(10026),
    EVENT_MEETING_CHAT_MESSAGE_RECEIVED(10027),
    EVENT_MEETING_CONFERENCE_LIST_RECEIVED(10028),
    EVENT_MEETING_CONFERENCE_SESSION_ID_RECEIVED(10029),
    EVENT_MEETING_CONFERENCE_CUSTOM_TEXT_RECEIVED(10030),
    EVENT_MEETING_CONFERENCE_DISPLAY_MODE_RECEIVED(10031),
    EVENT_MEETING_CONFIRM_SESSION_RECORDING_RECEIVED(10036),
    EVENT_AUDIO_NEW_INCOMING_AUDIO(10039),
    EVENT_SESSION_RESUME(10040),
    EVENT_SESSION_PAUSE(10041),
    EVENT_SESSION_SHUTDOWN(10042),
    EVENT_COMMENT_SESSION(10043),
    EVENT_SHOW_NON_COMMERCIAL(10044),
    EVENT_RECONNECT_SUCCEEDED(10046),
    EVENT_FILETRANSFER_SESSION_STARTED(10047),
    EVENT_FILETRANSFER_SESSION_CLOSED_BY_PARTNER(10048),
    EVENT_FILETRANSFER_CONNECTION_ESTABLISHED(10049),
    EVENT_FILETRANSFER_DOWNLOAD_STARTED(10050),
    EVENT_FILETRANSFER_DOWNLOAD_COMPLETED(10051),
    EVENT_SETTINGS_CHANGED(10052),
    EVENT_CHAT_MESSAGE_RECEIVED(10053),
    EVENT_CHAT_SEND_MESSAGE(10054),
    EVENT_CHAT_SENDING_STATUS(10055),
    EVENT_RS_INFO_MESSAGE(10056),
    EVENT_RS_MODULE_INITIALIZED(10057),
    EVENT_RS_MODULE_STARTED(10058),
    EVENT_RS_MODULE_STOPPED(10059),
    EVENT_RS_FILETRANSFER_ACTION(10060),
    EVENT_PARTNER_LIST_LOGIN_TFA_REQUEST(10061),
    EVENT_RS_SCREENGRABBING_NEEDS_CONFIRMATION(10062);
    
    private final int eventId;
    
    EventType(int value)
    {
      this.eventId = value;
    }
    
    public int getId()
    {
      return this.eventId;
    }
  }
  
  private EventHub()
  {
    this.listeners = new EnumMap(EventHub.EventType.class);
    this.pendingEvents = new EnumMap(EventHub.EventType.class);
    this.eventTypesById = new SparseArray();
    this.eventKeysById = new SparseArray();
    
    for (EventType eventType : EventType.values()) {
      this.eventTypesById.put(eventType.getId(), eventType);
    }
    for (EventParam eventKey : EventParam.values()) {
      this.eventKeysById.put(eventKey.getValue(), eventKey);
    }
  }
  
  /**
   * jniInit runs only when the instance is first created, and a failure is only logged, so the
   * instance still works for Java-only dispatch.
   */
  public static final EventHub getInstance()
  {
    if (instance == null)
    {
      instance = new EventHub();
      if (!NativeLibTvExt.isLoaded())
      {
        Logging.error("EventHub", "getInstance(): cannot initialize native EventHub - native library not loaded");
      }
      else if (!jniInit())
      {
        Logging.error("EventHub", "getInstance(): cannot initialize native EventHub - init failed");
      }
    }
    return instance;
  }
  
  public final void fireEvent(EventType event)
  {
    // Dispatches with the shared EventProperties.INSTANCE as data.
    dispatchEvent(event, EventProperties.INSTANCE);
  }
  
  public final void dispatchEvent(EventType event, EventProperties data)
  {
    List<EventListener2> listeners = null;
    // The copy is taken under the lock so that listeners can add or remove themselves inside
    // onEvent without disturbing the iteration, and so that the lock is not held during callbacks.
    synchronized (this.listeners)
    {
      List<EventListener2> l = this.listeners.get(event);
      if (l != null) {
        // The cast relies on addListener having created every stored list as an ArrayList.
        listeners = (List)((ArrayList)l).clone();
      }
    }
    // Listeners are called synchronously on the caller's thread, in the order they were added.
    if (listeners != null) {
      for (EventListener2 listener : listeners) {
        listener.onEvent(event, data);
      }
    }
    // For example, EVENT_TIMER (10018) reaches native code if it is registered there, while
    // EVENT_DISPLAY_CHANGE (1009) stays in Java.
    int id = event.getId();
    // events in the 10000-19999 range are also forwarded to the native hub if it listens for them
    if ((NativeLibTvExt.isLoaded()) && (id >= 10000) && (id <= 19999) && (jniIsEventRegistered(id))) {
      triggerNativeEvent(id, data);
    }
  }
  
  /**
   * Flattens the properties in two passes. The first counts the values of each supported type so
   * the arrays can be sized exactly. The second fills parallel arrays where keys[i] belongs to
   * values[i]. For example, a bool under key A, text under B and a bool under C give boolKeys of
   * length 2 and stringKeys of length 1.
   */
  private final void triggerNativeEvent(int id, EventProperties data)
  {
    int boolCount = 0;
    int intCount = 0;
    int longCount = 0;
    int floatCount = 0;
    int stringCount = 0;
    int byteArrayCount = 0;
    
    for (EventParam key : data.getKeys())
    {
      EventValue val = data.get(key);
      if ((val instanceof BoolValue)) {
        boolCount++;
      } else if ((val instanceof IntValue)) {
        intCount++;
      } else if ((val instanceof TimestampedMessage)) {
        // A TimestampedMessage is sent as a long, and only its timestamp crosses over.
        longCount++;
      } else if ((val instanceof FloatValue)) {
        floatCount++;
      } else if ((val instanceof TextValue)) {
        stringCount++;
      } else if ((val instanceof BytesValue)) {
        byteArrayCount++;
      } else if (!(val instanceof EnumValue))
      {
        if (!(val instanceof NullValue)) {
          Logging.error("EventHub", "triggerNativeEvent(): unknowm EventValue type: " + val.getClass().getName());
        }
      }
    }
    int[] boolKeys = new int[boolCount];
    boolean[] boolValues = new boolean[boolCount];
    
    int[] intKeys = new int[intCount];
    int[] intValues = new int[intCount];
    
    int[] longKeys = new int[longCount];
    long[] longValues = new long[longCount];
    
    int[] floatKeys = new int[floatCount];
    float[] floatValues = new float[floatCount];
    
    int[] stringKeys = new int[stringCount];
    String[] stringValues = new String[stringCount];
    
    int[] byteArrayKeys = new int[byteArrayCount];
    Object[] byteArrayValues = new Object[byteArrayCount];
    
    int intIndex = 0;
    int boolIndex = 0;
    int longIndex = 0;
    int floatIndex = 0;
    int byteArrayIndex = 0;
    int stringIndex = 0;
    // Both passes must test types in the same order and iterate the same keys; otherwise an index
    // could exceed the size counted in the first pass.
    for (EventParam nextKey : data.getKeys())
    {
      EventValue nextValue = data.get(nextKey);
      if ((nextValue instanceof BoolValue))
      {
        boolValues[boolIndex] = ((BoolValue)nextValue).getValue();
        boolKeys[boolIndex] = nextKey.getValue();
        boolIndex++;
      }
      else if ((nextValue instanceof IntValue))
      {
        intValues[intIndex] = ((IntValue)nextValue).getValue();
        intKeys[intIndex] = nextKey.getValue();
        intIndex++;
      }
      else if ((nextValue instanceof TimestampedMessage))
      {
        longValues[longIndex] = ((TimestampedMessage)nextValue).getTimestamp();
        longKeys[longIndex] = nextKey.getValue();
        longIndex++;
      }
      else if ((nextValue instanceof FloatValue))
      {
        floatValues[floatIndex] = ((FloatValue)nextValue).getValue();
        floatKeys[floatIndex] = nextKey.getValue();
        floatIndex++;
      }
      else if ((nextValue instanceof TextValue))
      {
        stringValues[stringIndex] = ((TextValue)nextValue).getText();
        stringKeys[stringIndex] = nextKey.getValue();
        stringIndex++;
      }
      else if ((nextValue instanceof BytesValue))
      {
        byteArrayValues[byteArrayIndex] = ((BytesValue)nextValue).getValue();
        byteArrayKeys[byteArrayIndex] = nextKey.getValue();
        
        byteArrayIndex++;
      }
      else if (!(nextValue instanceof EnumValue))
      {
        if (!(nextValue instanceof NullValue)) {
          Logging.error("EventHub", "triggerNativeEvent(): unknowm EventValue type: " + nextValue.getClass().getName());
        }
      }
    }
    // Checks the library again before the native call, since this method does the flattening
    // regardless.
    if (NativeLibTvExt.isLoaded()) {
      jniTriggerEvent(id, boolKeys, boolValues, intKeys, intValues, longKeys, longValues, floatKeys, floatValues, stringKeys, stringValues, byteArrayKeys, byteArrayValues);
    }
  }
  
  public final void queueEvent(EventType event)
  {
    queueEventData(event, EventProperties.INSTANCE);
  }
  
  /**
   * Delivers to current listeners, but stores the event for later only when the type has no
   * listeners at this moment.
   */
  public final void queueEventData(EventType event, EventProperties data)
  {
    List<EventListener2> listeners = null;
    synchronized (this.listeners)
    {
      List<EventListener2> l = this.listeners.get(event);
      if (l != null) {
        listeners = (List)((ArrayList)l).clone();
      }
      // without listeners the event is kept until one registers
      if ((l == null) || (l.size() <= 0))
      {
        List<EventProperties> pending = this.pendingEvents.get(event);
        if (pending != null) {
          pending.add(data);
        } else {
          // Copied into a new ArrayList because Arrays.asList is fixed-size, and a later
          // pending.add would fail on it.
          this.pendingEvents.put(event, new ArrayList(Arrays.asList(new EventProperties[] { data })));
        }
      }
    }
    if (listeners != null) {
      for (EventListener2 listener : listeners) {
        listener.onEvent(event, data);
      }
    }
  }
  
  /**
   * Duplicates are detected by identity and make the method return false, but the pending events
   * for the type are drained and delivered to this listener in either case.
   */
  public final boolean addListener(EventListener2 listener, EventType event)
  {
    List<EventProperties> pending = null;
    List<EventListener2> listeners = null;
    boolean ret = true;
    synchronized (this.listeners)
    {
      List<EventListener2> l = this.listeners.get(event);
      boolean exists = false;
      if (l != null)
      {
        for (EventListener2 tmp : l) {
          if (listener == tmp)
          {
            exists = true;
            break;
          }
        }
        if (!exists) {
          l.add(listener);
        } else {
          ret = false;
        }
      }
      else
      {
        // An empty list left behind by removeListener is reused by the branch above, so this
        // branch runs only the first time a type gets a listener.
        listeners = new ArrayList(4);
        listeners.add(listener);
        this.listeners.put(event, listeners);
      }
      List<EventProperties> queued = this.pendingEvents.get(event);
      if (queued != null)
      {
        pending = (List)((ArrayList)queued).clone();
        // Clearing under the lock means each queued event is replayed to only one listener, the
        // first one added afterwards; delivery happens outside the lock.
        queued.clear();
      }
    }
    if (pending != null) {
      for (EventProperties data : pending) {
        listener.onEvent(event, data);
      }
    }
    return ret;
  }
  
  /**
   * Removes the listener from every event type's list and reports true if it was found in at least
   * one of them.
   */
  public final boolean removeListener(EventListener2 listener)
  {
    synchronized (this.listeners)
    {
      boolean removed = false;
      for (List<EventListener2> listeners : this.listeners.values()) {
        if (listeners != null) {
          for (EventListener2 tmp : listeners) {
            if (listener == tmp)
            {
              listeners.remove(listener);
              removed = true;
              // Leaving the loop right after remove keeps the enhanced for from advancing an
              // iterator over a list that has just changed.
              break;
            }
          }
        }
      }
      return removed;
    }
  }
  
  /**
   * An empty list left by removeListener counts as having no listeners.
   */
  public final boolean hasListeners(EventType event)
  {
    synchronized (this.listeners)
    {
      List<EventListener2> listeners = this.listeners.get(event);
      return (listeners != null) && (listeners.size() > 0);
    }
  }
  
  /**
   * Returns null for an id with no matching constant.
   */
  private final EventType findEventType(int id)
  {
    return this.eventTypesById.get(id);
  }
  
  /**
   * Returns null for an unknown parameter id.
   */
  private final EventParam findEventKey(int id)
  {
    return this.eventKeysById.get(id);
  }
  
  /**
   * Entry point for events raised by native code. Each value type arrives as a keys array and a
   * values array of equal length. Keys are mapped through findEventKey, and byte arrays come in as
   * Object and are cast back to byte[]. An unknown event id reaches dispatchEvent as a null type.
   */
  @NativeCallback
  private static void handleEventCallback(int id, int[] boolKeys, boolean[] boolValues, int[] intKeys, int[] intValues, int[] longKeys, long[] longValues, int[] floatKeys, float[] floatValues, int[] stringKeys, String[] stringValues, int[] byteArrayKeys, Object[] byteArrayValues)
  {
    EventHub self = getInstance();
    EventType event = self.findEventType(id);
    EventProperties data = new EventProperties();
    for (int i = 0; i < boolKeys.length; i++) {
      data.putBool(self.findEventKey(boolKeys[i]), boolValues[i]);
    }
    for (int i = 0; i < intKeys.length; i++) {
      data.putInt(self.findEventKey(intKeys[i]), intValues[i]);
    }
    for (int i = 0; i < longKeys.length; i++) {
      data.putLong(self.findEventKey(longKeys[i]), longValues[i]);
    }
    for (int i = 0; i < floatKeys.length; i++) {
      data.putFloat(self.findEventKey(floatKeys[i]), floatValues[i]);
    }
    for (int i = 0; i < stringKeys.length; i++) {
      data.putString(self.findEventKey(stringKeys[i]), stringValues[i]);
    }
    for (int i = 0; i < byteArrayKeys.length; i++) {
      data.putBytes(self.findEventKey(byteArrayKeys[i]), (byte[])byteArrayValues[i]);
    }
    // Takes the same path as a Java-originated event, so ids from 10000 to 19999 are again offered
    // to the native hub through jniIsEventRegistered.
    self.dispatchEvent(event, data);
  }
  
  /**
   * Lets native code ask whether Java has any listener for an id; an unknown id or a type with an
   * empty list answers false.
   */
  @NativeCallback
  private static boolean isEventRegisteredCallback(int id)
  {
    EventHub self = getInstance();
    EventType event = self.findEventType(id);
    return (event != null) && (self.hasListeners(event));
  }
  
  private static native boolean jniInit();
  
  private static native boolean jniIsEventRegistered(int paramInt);
  
  private static native void jniTriggerEvent(int paramInt1, int[] paramArrayOfInt1, boolean[] paramArrayOfBoolean, int[] paramArrayOfInt2, int[] paramArrayOfInt3, int[] paramArrayOfInt4, long[] paramArrayOfLong, int[] paramArrayOfInt5, float[] paramArrayOfFloat, int[] paramArrayOfInt6, String[] paramArrayOfString, int[] paramArrayOfInt7, Object[] paramArrayOfObject);
}

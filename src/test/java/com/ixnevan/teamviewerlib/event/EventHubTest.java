package com.ixnevan.teamviewerlib.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnevan.sdk.screensharing.internal.EventListener2;
import com.ixnevan.sdk.screensharing.internal.EventParam;
import com.ixnevan.sdk.screensharing.internal.EventProperties;
import com.ixnevan.sdk.screensharing.internal.RemoteSupportModule;
import com.ixnevan.teamviewerlib.NativeLibTvExt;
import com.ixnevan.teamviewerlib.event.EventHub.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Events reach registered listeners, Java and native (the core's hub), with their parameters; removed ones hear nothing. */
@RunWith(RobolectricTestRunner.class)
public class EventHubTest {

    @Test
    public void deliversToRegisteredListenersOnly() {
        NativeLibTvExt.init();
        EventHub hub = EventHub.getInstance();
        final List<EventProperties> heard = new ArrayList<>();
        EventListener2 listener = (type, data) -> heard.add(data);
        final List<Map<Integer, Object>> core = new ArrayList<>();
        ShadowEventHub.NativeListener coreListener = (id, params) -> core.add(params);
        ShadowEventHub.addListener(EventType.EVENT_RS_INFO_MESSAGE.getId(), coreListener);
        // A listener is added only once per event type; the second add returns false and adds
        // nothing.
        assertTrue(hub.addListener(listener, EventType.EVENT_RS_INFO_MESSAGE));
        assertFalse(hub.addListener(listener, EventType.EVENT_RS_INFO_MESSAGE));
        hub.addListener(listener, EventType.EVENT_SESSION_PAUSE);

        EventProperties props = new EventProperties();
        props.putString(EventParam.EP_RS_INFO_MESSAGE, "Nachricht");
        props.putEnumValue(EventParam.EP_RS_INFO_LVL, RemoteSupportModule.InfoLevel.MajorNews);
        props.putInt(EventParam.EPARAM_TVSESSION_ID, 7);
        // 1L << 33 is 8589934592, beyond int range, so a long cut down to int would show.
        props.putLong(EventParam.EPARAM_PARTICIPANT_ID, 1L << 33);
        props.putBool(EventParam.EPARAM_STREAM_PRIVATE, true);
        props.putFloat(EventParam.EPARAM_CAPACITY, 0.5f);
        props.putBytes(EventParam.EPARAM_MEETING_PASSWORD, new byte[] {1, 2});
        hub.dispatchEvent(EventType.EVENT_RS_INFO_MESSAGE, props);
        assertEquals(1, heard.size());
        assertEquals("Nachricht", heard.get(0).getString(EventParam.EP_RS_INFO_MESSAGE));
        assertEquals(RemoteSupportModule.InfoLevel.MajorNews, heard.get(0).getEnumValue(EventParam.EP_RS_INFO_LVL));
        Map<Integer, Object> got = core.get(0);
        // Seven values were put, but the core map has six entries; the info level is not among
        // those checked.
        assertEquals(6, got.size());
        assertEquals("Nachricht", got.get(EventParam.EP_RS_INFO_MESSAGE.getValue()));
        assertEquals(7, got.get(EventParam.EPARAM_TVSESSION_ID.getValue()));
        assertEquals(1L << 33, got.get(EventParam.EPARAM_PARTICIPANT_ID.getValue()));
        assertEquals(true, got.get(EventParam.EPARAM_STREAM_PRIVATE.getValue()));
        // 0.5f is exact in binary, so the boxed Float compares equal.
        assertEquals(0.5f, got.get(EventParam.EPARAM_CAPACITY.getValue()));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) got.get(EventParam.EPARAM_MEETING_PASSWORD.getValue()));

        // an event the core raises, with its parameters
        Map<EventParam, Object> raised = new HashMap<>();
        raised.put(EventParam.EPARAM_TVSESSION_ID, 9);
        raised.put(EventParam.EPARAM_PARTICIPANT_ID, 5L);
        raised.put(EventParam.EP_RS_INFO_MESSAGE, "x");
        // raise returns true while a Java listener is registered for the event.
        assertTrue(ShadowEventHub.raise(EventType.EVENT_SESSION_PAUSE, raised));
        assertEquals(9, heard.get(1).getInt(EventParam.EPARAM_TVSESSION_ID));
        assertEquals(5L, heard.get(1).getLong(EventParam.EPARAM_PARTICIPANT_ID));
        assertEquals("x", heard.get(1).getString(EventParam.EP_RS_INFO_MESSAGE));

        // After removal, neither dispatch nor raise reaches the listener. The core listener still
        // gets the dispatched event, so core has 2 entries: the first and this one.
        assertTrue(hub.removeListener(listener));
        hub.dispatchEvent(EventType.EVENT_RS_INFO_MESSAGE, props);
        assertFalse(ShadowEventHub.raise(EventType.EVENT_SESSION_PAUSE, raised));
        assertEquals(2, heard.size());
        assertEquals(2, core.size());
        ShadowEventHub.removeListener(coreListener);

        // queued without a listener: kept for the next one added
        hub.queueEventData(EventType.EVENT_COMMENT_SESSION, props);
        hub.addListener(listener, EventType.EVENT_COMMENT_SESSION);
        assertEquals(Collections.singletonList(props), heard.subList(2, heard.size()));
        // The hub is a singleton, so the listener is removed to keep it out of other tests.
        hub.removeListener(listener);
    }
}

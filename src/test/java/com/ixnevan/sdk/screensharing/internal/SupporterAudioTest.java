package com.ixnevan.sdk.screensharing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnevan.teamviewerlib.audio.ShadowNativeAudioInterface;
import com.ixnevan.teamviewerlib.network.ShadowPseudoSocketAdapter;

import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.ShadowEventHub;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The supporter's voice and, on the streams the core reports, remote sound reach the audio engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPseudoSocketAdapter.class)
public class SupporterAudioTest {

    @Test
    public void supporterAudioIsPlayedThroughTheAudioEngine() throws Exception {
        TokenRefusedStart.createSession();

        // behind the login handler's checks: the supporter is authenticated, the remote-support session is made
        final int sessionId = 4712;
        // The same id is used to address partnerSend, so commands reach this session.
        SessionController controller = new SessionController(new InstantSupportSession(
                new InstantSupportRequest("s12-345-678", new byte[256], new byte[16]), sessionId));
        SessionManager.getInstance().setSessionController(controller);
        // Marks the supporter as authenticated, which the login handler's checks would otherwise
        // do.
        controller.setAuthenticated(BaseLoginHandler.AuthResult.AuthOk);

        final long supporter = new Participant(987654321, 2).getValue();
        StreamCommand voiceInit = new SpeexParams().toCommand(
                new StreamCommand(CommandContext.TVCmdMMInit, ScreenSharingTypes.StreamKind.DefaultStream_Audio));
        // Every command carries the supporter's participant id, so the audio is tied to that
        // participant.
        voiceInit.put(PacketField.SenderParticipantID, supporter);
        ShadowPseudoSocketAdapter.partnerSend(sessionId, voiceInit);
        StreamCommand voice = new StreamCommand(CommandContext.TVCmdMMAudData, ScreenSharingTypes.StreamKind.DefaultStream_Audio);
        voice.put(PacketField.SenderParticipantID, supporter);
        voice.put(CommandContext.MMDataField.TVCmdMMData_data, new byte[] {1, 2, 3});
        ShadowPseudoSocketAdapter.partnerSend(sessionId, voice);
        // the core reports the supporter's remote-sound control and data streams
        for (ScreenSharingTypes.StreamType type : new ScreenSharingTypes.StreamType[] {
                ScreenSharingTypes.StreamType.StreamType_RemoteAudioControl, ScreenSharingTypes.StreamType.StreamType_RemoteAudio}) {
            Map<EventParam, Object> stream = new HashMap<>();
            stream.put(EventParam.EPARAM_STREAM_TYPE, type.getValue());
            // Adding 100 keeps the stream ids apart from the type values.
            stream.put(EventParam.EPARAM_STREAM_ID, type.getValue() + 100);
            stream.put(EventParam.EPARAM_STREAM_REQUIRED_FEATURES, 1);
            stream.put(EventParam.EPARAM_PARTICIPANT_ID, supporter);
            ShadowEventHub.raise(EventHub.EventType.EVENT_STREAM_IN_REGISTERED, stream);
        }
        StreamCommand soundInit = new StreamCommand(CommandContext.TVCmdInitRemoteAudio, ScreenSharingTypes.StreamKind.DefaultStream_Audio);
        soundInit.put(PacketField.SenderParticipantID, supporter);
        soundInit.put(CommandContext.AudioCodecParam.Codec, MultimediaManager.CodecType.CodAudOpus1.getValue());
        soundInit.put(CommandContext.AudioCodecParam.SampleRate, 48000);
        soundInit.put(CommandContext.AudioCodecParam.Channels, 2);
        soundInit.put(CommandContext.AudioCodecParam.FrameSize, 960);
        // Remote sound is set up with its own codec parameters, separate from the voice stream.
        ShadowPseudoSocketAdapter.partnerSend(sessionId, soundInit);

        // Source 2 appears only once the reported streams and the remote-sound init have been
        // handled.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowNativeAudioInterface.getSource(2) != null;
            }
        }));
        StreamCommand sound = new StreamCommand(CommandContext.TVCmdRemoteAudioData, ScreenSharingTypes.StreamKind.DefaultStream_Audio);
        sound.put(PacketField.SenderParticipantID, supporter);
        sound.put(CommandContext.MMDataField.TVCmdMMData_data, new byte[] {4, 5});
        ShadowPseudoSocketAdapter.partnerSend(sessionId, sound);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowNativeAudioInterface.isRemotePlaying();
            }
        }));
        // received holds the payload bytes: 2 from the sound data here and 3 from the voice data.
        assertEquals(2, ShadowNativeAudioInterface.getSource(2).received.size());
        assertEquals(3, ShadowNativeAudioInterface.getSource(supporter).received.size());
        // Source 1 plays the supporter's voice by taking the supporter's source as an input.
        assertTrue(ShadowNativeAudioInterface.getSource(1).inputs.contains(supporter));
        assertTrue(ShadowNativeAudioInterface.isPlaying());
        // The supporter is told that audio is active.
        assertTrue(PartnerChannel.nextOf(sessionId, CommandContext.TVCmdMMAdjust).getDisplayOption(CommandContext.MMAdjustField.TVCmdMMAdjustAudioActive).filtered);

        StreamCommand quit = new StreamCommand(CommandContext.TVCmdMMQuit, ScreenSharingTypes.StreamKind.DefaultStream_Audio);
        quit.put(PacketField.SenderParticipantID, supporter);
        // The quit type is the ordinal of MM_Audio, cast to a byte.
        quit.put(CommandContext.MMQuitField.TVCmdMMQuit_type, (byte) MultimediaManager.MultimediaFlag.MM_Audio.ordinal());
        ShadowPseudoSocketAdapter.partnerSend(sessionId, quit);
        // Quitting must remove the supporter's source and unhook it from source 1.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowNativeAudioInterface.getSource(supporter) == null;
            }
        }));
        assertTrue(ShadowNativeAudioInterface.getSource(1).inputs.isEmpty());
        controller.close();
    }

    /**
     * Waits up to 500 turns of 10 ms and returns the final check for the caller to assert. Unlike
     * the other helpers it does not run the looper.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
        }
        return condition.call();
    }
}

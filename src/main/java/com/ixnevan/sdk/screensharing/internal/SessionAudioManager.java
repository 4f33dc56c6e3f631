/*
 * Runs the audio side of a screen-sharing session as one shared instance that owns a native audio
 * interface, a table of audio sources keyed by id, and several state enums for playback and
 * recording. Incoming stream commands create sources, pass payloads to native code and start
 * playback. Event-hub listeners react to participants joining or leaving, stream registration and
 * subscription, and session pause or resume. Source 1 is the mixer that participant sources join,
 * source 2 is the remote sound source, and participant sources use the participant id. Remote
 * audio is subscribed only once its stream id is known, source 2 is initialized, remote audio is
 * enabled, and the media volume observer does not report mute.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingTypes.StreamType;
import com.ixnevan.teamviewerlib.audio.NativeAudioInterface;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SessionAudioManager
{
  /**
   * Created lazily by getInstance and cleared by release, so the next getInstance after a release
   * builds a new manager.
   */
  private static SessionAudioManager instance = null;

  /**
   * Null until initNativeInterface loads the native library; many methods skip their native call
   * and log while it is null.
   */
  private NativeAudioInterface nativeInterface = null;

  /**
   * Written and read only inside setAudioState, where each change is logged.
   */
  public enum AudioState
  {
    UNKNOWN,
    INITIALIZED,
    SHUTDOWN,
    ERROR
  }

  private AudioState audioState = AudioState.UNKNOWN;

  /**
   * The internal record state follows the result of each native recordAudio call, and
   * sendAudioData and sendNoiseGate check it before sending anything.
   */
  public enum InternalRecordState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    RECORDING
  }

  /**
   * The external record state is exposed through getExternalRecordState, and restartStream and
   * updateSendAudioState branch on it.
   */
  public enum RecordState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    RECORDING
  }

  /**
   * Used both for the internal voip playback state and for the remote audio playback state; each
   * changes only after a native call succeeds.
   */
  public enum PlaybackState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    PLAYING
  }

  /**
   * Holds the playback state requested through playAudio; on session resume, syncVoipPlayback
   * brings the internal state back in line with it.
   */
  public enum ExternalPlaybackState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    PLAYING
  }

  private InternalRecordState internalRecordState = InternalRecordState.UNKNOWN;
  private RecordState externalRecordState = RecordState.UNKNOWN;

  private ExternalPlaybackState externalPlaybackState = ExternalPlaybackState.UNKNOWN;
  private PlaybackState internalPlaybackState = PlaybackState.UNKNOWN;
  private PlaybackState remoteAudioPlaybackState = PlaybackState.UNKNOWN;

  /**
   * With a null Handler, onChange is dispatched directly on the notifying thread instead of being
   * posted to a looper.
   */
  private VolumeObserver volumeObserver = new VolumeObserver(null);

  /**
   * Filled by createAudioSource and emptied by removeAudioSource and destroy; key 1 is the mixer,
   * key 2 the remote sound source, and other keys are participant ids.
   */
  private final Map<Long, AudioSource> audioSources = new HashMap<>();
  private final Map pendingSources = new HashMap();

  /**
   * Listening flags for each remote participant, excluding self; seeded in the constructor, kept
   * current by the participant listeners, and read by updateSendAudioState.
   */
  private final Map<Long, AudioSourceProperties> participantProperties = new HashMap<>();

  /**
   * Default codec parameters announced by sendAudioInit when restartStream finds recording active.
   */
  private final SpeexParams defaultAudioConfig = new SpeexParams();

  /**
   * Zero means no remote audio data stream is registered; updateRemoteAudioSubscription will not
   * subscribe until this is non-zero.
   */
  private int dataStreamId = 0;
  private boolean remoteAudioSubscribed = false;

  /**
   * Zero means no control stream is registered; updateControlSubscription does nothing while it is
   * zero.
   */
  private int controlStreamId = 0;
  private boolean controlSubscribed = false;

  /**
   * Set when a control stream registers; handleRemoteAudioData drops data from any other sender,
   * and both subscriptions target this participant.
   */
  private Participant remoteSourceId = Participant.UNKNOWN;
  /**
   * Becomes true only after source 2 is created and accepted as the native remote sound source; it
   * gates both subscribing and the start of playback.
   */
  private boolean remoteAudioInitialized = false;
  private boolean audioInitialized = false;

  /**
   * Cleared when the user preference disables remote audio; nothing in this class sets it back to
   * true.
   */
  private boolean remoteAudioEnabled = true;
  /**
   * Mirrors whether the media stream volume is zero or below; while true, the remote audio data
   * stream is unsubscribed.
   */
  private boolean muted = false;

  /**
   * Set when the data stream is subscribed; the next remote data packet clears it and starts
   * remote playback.
   */
  private boolean pendingRemoteSubscribe = false;

  private SessionManager sessionConnector = SessionManager.getInstance();

  /**
   * Registers seven event listeners before checking for a session, so events are handled even if
   * no session exists yet. On voip builds, native audio and the mixer are set up first.
   */
  private SessionAudioManager()
  {
    Logging.info("AudioManager", "create");
    setAudioState(AudioState.UNKNOWN);
    if (BuildFlags.voipBuild)
    {
      initAudioVoip();
    }

    EventHub.getInstance().addListener(participantAddedListener, EventHub.EventType.EVENT_MEETING_NEW_PARTICIPANT);
    EventHub.getInstance().addListener(participantRemovedListener, EventHub.EventType.EVENT_MEETING_REMOVED_PARTICIPANT);
    EventHub.getInstance().addListener(outStreamSubscribedListener, EventHub.EventType.EVENT_STREAM_OUT_SUBSCRIBED);
    EventHub.getInstance().addListener(inStreamSubscribedListener, EventHub.EventType.EVENT_STREAM_IN_SUBSCRIBED);
    EventHub.getInstance().addListener(inStreamRegisteredListener, EventHub.EventType.EVENT_STREAM_IN_REGISTERED);
    EventHub.getInstance().addListener(sessionResumeListener, EventHub.EventType.EVENT_SESSION_RESUME);
    EventHub.getInstance().addListener(sessionPauseListener, EventHub.EventType.EVENT_SESSION_PAUSE);

    SessionCallback session = SessionManager.getCurrentSession();
    if (session != null)
    {
      for (Participant participant : session.getWindow().getParticipantList().getParticipants())
      {
        // Self is skipped so updateSendAudioState counts only other participants as listeners.
        if (!participant.equals(session.getWindow().getSelfParticipantId()))
        {
          participantProperties.put(participant.getValue(), new AudioSourceProperties());
        }
      }

      // With notifyForDescendants set to true, a change to any system setting triggers onChange,
      // which then reads the media volume again.
      ContextHelper.getContext().getContentResolver().registerContentObserver(
          Settings.System.CONTENT_URI, true, volumeObserver);
    }
    else
    {
      Logging.error("AudioManager", "init: no TeamViewerSession!");
    }
  }

  public static SessionAudioManager getInstance()
  {
    // The first call also runs the constructor, which registers listeners and, on voip builds,
    // starts native audio.
    if (instance == null)
    {
      instance = new SessionAudioManager();
    }
    return instance;
  }

  public static void release()
  {
    if (instance != null)
    {
      // Destroys the instance before dropping it, so listeners and the observer are removed before
      // a new instance can register its own.
      instance.destroy();
      instance = null;
    }
  }

  /**
   * shutdownAudio has to run first because it needs nativeInterface, which is cleared at the end.
   * After that, the observer and the listeners are removed, and the tables are emptied.
   */
  private void destroy()
  {
    Logging.info("AudioManager", "shutdown");
    shutdownAudio();
    ContextHelper.getContext().getContentResolver().unregisterContentObserver(volumeObserver);
    EventHub.getInstance().removeListener(participantAddedListener);
    EventHub.getInstance().removeListener(participantRemovedListener);
    EventHub.getInstance().removeListener(outStreamSubscribedListener);
    EventHub.getInstance().removeListener(inStreamRegisteredListener);
    EventHub.getInstance().removeListener(inStreamSubscribedListener);
    EventHub.getInstance().removeListener(sessionResumeListener);
    EventHub.getInstance().removeListener(sessionPauseListener);

    audioSources.clear();
    pendingSources.clear();

    participantProperties.clear();
    nativeInterface = null;
    sessionConnector = null;
  }

  /**
   * Returns true only if this call created the interface; if one already exists it returns false.
   * A LinkageError from loading the native library is caught and leaves the interface null.
   */
  public final boolean initNativeInterface()
  {
    boolean result = false;
    if (nativeInterface == null)
    {
      try
      {
        nativeInterface = new NativeAudioInterface();
        result = true;
      }
      catch (LinkageError e)
      {
        Logging.error("AudioManager", "NativeAudioInterface failed to load native lib!");
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * audioInitialized makes this run once: after a successful init, later calls return false
   * without any native call. On success it creates mixer source 1 and selects it as the voip
   * output; on native failure the audio state becomes ERROR.
   */
  public final boolean initAudioVoip()
  {
    boolean result = false;

    if (nativeInterface == null)
    {
      initNativeInterface();
    }

    if (!audioInitialized && nativeInterface != null)
    {
      result = nativeInterface.initAudioVOIP();
      if (result)
      {
        audioInitialized = true;

        setAudioState(AudioState.INITIALIZED);
        // External playback is reset, so handleMMInit sees it as not PLAYING and starts playback
        // when the first participant source is added.
        setExternalPlaybackState(ExternalPlaybackState.UNKNOWN);

        // source 1 is the mixer that collects the participants' sources
        AudioSource mixer = createAudioSource(1, new AudioParamsMixed());
        if(mixer != null)
        {
          Logging.info("AudioManager", "init audio success");
          setVoipAudioSource(1);
        }
        else
        {
          Logging.error("AudioManager", "init audio failed - mixer");
        }
      }
      else
      {
        Logging.error("AudioManager", "init audio failed");
        setAudioState(AudioState.ERROR);
      }
    }

    return result;
  }

  /**
   * Loads the interface if needed and passes the Opus sample rate, channel count and frame size to
   * native remote sound init; returns false when the interface is unavailable.
   */
  public final boolean initRemoteSound(OpusAudioParams params)
  {
    boolean result = false;
    if (nativeInterface == null)
    {
      initNativeInterface();
    }
    if (nativeInterface != null)
    {
      result = nativeInterface
          .initAudioRemoteSound(params.sampleRate, params.channels, params.frameSize);
    }
    if (result)
    {
      Logging.info("AudioManager", " remote sound init done");
    }
    else
    {
      Logging.error("AudioManager", "remote sound init failed");
    }
    return result;
  }

  /**
   * Remote source 2 is removed only if it was initialized. Both record states and the external
   * playback state are reset to UNKNOWN whether the native shutdown succeeded or failed. The
   * internal and remote playback states keep their values.
   */
  public final boolean shutdownAudio()
  {
    boolean result = false;
    if (nativeInterface != null)
    {
      result = nativeInterface.shutdownAudio();

      if (remoteAudioInitialized)
      {
        // Id 2 is excluded from the mixer in removeAudioSource, so this only destroys the native
        // source and drops the table entry.
        removeAudioSource(2);
      }

      if (result)
      {
        setAudioState(AudioState.SHUTDOWN);
      }
      else
      {
        Logging.error("AudioManager", "shutdown audio failed");
        setAudioState(AudioState.ERROR);
      }

      setExternalRecordState(RecordState.UNKNOWN);
      setInternalRecordState(InternalRecordState.UNKNOWN);
      setExternalPlaybackState(ExternalPlaybackState.UNKNOWN);
    }
    else
    {
      Logging.error("AudioManager", "shutDownAudio: interface is null");
    }
    return result;
  }

  /**
   * An existing ERROR state is only logged and does not block the attempt. The external state
   * changes only when playVoipAudio succeeds; on failure, playVoipAudio has already set both
   * states to ERROR.
   */
  public final boolean playAudio(boolean play)
  {
    boolean result;

    if (getExternalPlaybackState() == ExternalPlaybackState.ERROR)
    {
      Logging.error("AudioManager", "playAudio: play state invalid");
    }

    result = playVoipAudio(play);

    if (result && play)
    {
      setExternalPlaybackState(ExternalPlaybackState.PLAYING);
    }
    else if (result && !play)
    {
      setExternalPlaybackState(ExternalPlaybackState.PAUSED);
    }

    return result;
  }

  /**
   * The native call is made only for three transitions: PAUSED or UNKNOWN to play, and PLAYING to
   * pause. Any other combination, including a repeated request or an internal ERROR state, leaves
   * result false and ends in the error branch. On success, sendAdjust tells peers whether audio is
   * active.
   */
  private final boolean playVoipAudio(boolean play)
  {
    boolean result = false;

    if (nativeInterface != null)
    {
      PlaybackState internalState = getInternalPlaybackState();
      if ((play && internalState == PlaybackState.PAUSED) || (play
          && internalState == PlaybackState.UNKNOWN) || (!play
          && internalState == PlaybackState.PLAYING))
      {
        result = nativeInterface.playAudio(play);
      }

      if (result)
      {
        if (play)
        {
          setInternalPlaybackState(PlaybackState.PLAYING);
        }
        else
        {
          setInternalPlaybackState(PlaybackState.PAUSED);
        }

        sendAdjust(play);
      }
      else
      {
        setInternalPlaybackState(PlaybackState.ERROR);
        setExternalPlaybackState(ExternalPlaybackState.ERROR);
        Logging.error("AudioManager", "playAudio set failed");
      }
    }

    return result;
  }

  /**
   * A repeated request is only warned about, and the native call is still made. The state is
   * updated only on success; a failed native call leaves the remote playback state as it was.
   */
  private final boolean playRemoteAudio(boolean play)
  {
    boolean result = false;
    if (nativeInterface != null)
    {
      PlaybackState internalState = getRemoteAudioPlaybackState();
      if (play && internalState == PlaybackState.PLAYING)
      {
        Logging.warning("AudioManager", "play internal: already playing");
      }
      else if (!play && internalState == PlaybackState.PAUSED)
      {
        Logging.warning("AudioManager", "play internal: already paused");
      }
      result = nativeInterface.playRemoteAudio(play);

      if (result)
      {
        if (play)
        {
          setRemoteAudioPlaybackState(PlaybackState.PLAYING);
        }
        else
        {
          setRemoteAudioPlaybackState(PlaybackState.PAUSED);
        }
      }
    }
    return result;
  }

  /**
   * On success only the internal record state moves. A failure sets both the internal and the
   * external record state to ERROR.
   */
  private boolean recordAudio(boolean record)
  {
    boolean result = false;
    if (nativeInterface != null)
    {
      result = nativeInterface.recordAudio(record);
      if (result)
      {
        if (record)
        {
          setInternalRecordState(InternalRecordState.RECORDING);
        }
        else
        {
          setInternalRecordState(InternalRecordState.PAUSED);
        }
      }
      else
      {
        setInternalRecordState(InternalRecordState.ERROR);
        setExternalRecordState(RecordState.ERROR);

        Logging.warning("AudioManager", "recordAudio set failed");
      }
    }
    return result;
  }

  //RECEIVEs
  public final void handleMMInit(final StreamCommand command)
  {
    MultimediaManager.CodecType codecType = MultimediaManager.CodecType.CodNul;
    IntField codecTypeField = command.getIntField(CommandContext.MMChangeCodecField.TVCmdMMChangeCodec_type);
    LongField senderParticipantIDField = command.getLongField(PacketField.SenderParticipantID);

    // A field type above zero marks the sender id as present; otherwise the command is rejected
    // and logged.
    if (senderParticipantIDField.type > 0)
    {
      Participant remotePid = new Participant(senderParticipantIDField.value);
      if (codecTypeField.type > 0)
      {
        codecType = MultimediaManager.CodecType.fromValue(codecTypeField.value);
      }

      switch (codecType)
      {
        case CodAudSpeex:
          // Does nothing once audio is initialized, so repeated inits from several participants
          // reuse the same mixer.
          initAudioVoip();

          SpeexParams params = new SpeexParams(command);

          if (params.isValid())
          {
            // and add as source to mixer
            AudioSource audioSource = createAudioSource(remotePid.getValue(), params);
            if(audioSource != null)
            {
              if (addToMixedSource(1, remotePid.getValue()))
              {
                Logging.info("AudioManager", "source added: " + remotePid.getValue());

                // start playback
                if (getExternalPlaybackState() != ExternalPlaybackState.PLAYING)
                {
                  playAudio(true);
                }
              }
              else
              {
                Logging.error("AudioManager", "handleMMInit: source added failed: " + remotePid.getValue());
              }
            }
            else
            {
              Logging.error("AudioManager", "handleMMInit: createAudioSource failed");
            }
          }
          break;
        default:
          Logging.error("AudioManager", "handleMMInit : codec not implemented " + codecType);
          break;
      }
    }
    else
    {
      Logging.error("AudioManager", "handleMMInit: sender pid missing");
    }
  }

  public final void handleMMQuit(final StreamCommand command)
  {
    LongField senderParticipantIDField = command.getLongField(PacketField.SenderParticipantID);
    if (senderParticipantIDField.type > 0)
    {
      Participant remotePid = new Participant(senderParticipantIDField.value);
      // removeAudioSource also detaches this participant's source from mixer 1.
      removeAudioSource(remotePid.getValue());
    }
    else
    {
      Logging.error("AudioManager", "handleMMQuit: sender pid missing");
    }
  }

  /**
   * Passes the payload to the native source keyed by the sender id. If the data field code is not
   * above zero or the interface is null, the packet is dropped without logging.
   */
  public final void handleMMAudioData(final StreamCommand command)
  {
    LongField senderParticipantIDField = command.getLongField(PacketField.SenderParticipantID);

    if (senderParticipantIDField.type > 0)
    {
      Participant remotePid = new Participant(senderParticipantIDField.value);
      BytesField audioDataField = command.getBytesField(CommandContext.MMDataField.TVCmdMMData_data);

      if (audioDataField.code > 0 && nativeInterface != null)
      {
        nativeInterface.updateAudioSourceVOIP(remotePid.getValue(), audioDataField.payload);
      }
    }
    else
    {
      Logging.error("AudioManager", "handleMMAudioData: sender pid missing");
    }
  }

  // Remote audio
  public final synchronized void handleRemoteAudioData(final StreamCommand command)
  {
    LongField senderParticipantIDField = command.getLongField(PacketField.SenderParticipantID);

    if (senderParticipantIDField.type > 0)
    {
      Participant remotePid = new Participant(senderParticipantIDField.value);

      if (!remotePid.equals(remoteSourceId))
      {
        Logging.error("AudioManager", "skipping remote audio data - wrong source: " + remotePid);
      }
      else
      {
        if (!nativeInterface.updateAudioSourceRemoteSound(2, command.getBytesField(CommandContext.MMDataField.TVCmdMMData_data).payload))
        {
          Logging.error("AudioManager", "process remote data failed");
        }

        // when remote handle is initialized we start playback immediately
        if (pendingRemoteSubscribe && remoteAudioInitialized)
        {
          pendingRemoteSubscribe = false;
          playRemoteAudio(true);
        }
      }
    }
    else
    {
      Logging.error("AudioManager", "handleRemoteAudioData: sender pid missing");
    }
  }

  /**
   * Accepts only the CodAudOpus1 codec; when the codec field is absent the value is 0 and the
   * request is rejected. The order is: native remote sound init, create source 2, set it as the
   * remote source, mark it initialized, then try to subscribe to the data stream.
   */
  public final void handleRemoteAudioInit(final StreamCommand command)
  {
    LongField senderParticipantIDField = command.getLongField(PacketField.SenderParticipantID);

    if (senderParticipantIDField.type > 0)
    {
      Participant remotePid = new Participant(senderParticipantIDField.value);

      IntField codecField = command.getIntField(CommandContext.AudioCodecParam.Codec);

      int codec = 0;

      if (codecField.type > 0)
      {
        codec = codecField.value;
      }

      Logging.info("AudioManager", "received init remote audio from: " + remotePid);

      if (codec == MultimediaManager.CodecType.CodAudOpus1.getValue())
      {
        OpusAudioParams params = new OpusAudioParams(command);

        if (params.isValid() && initRemoteSound(params))
        {
          AudioSource audioSource = createAudioSource(2, params);
          if (audioSource != null)
          {
            Logging.info("AudioManager", "init audio success");
            if (setRemoteAudioSource(2))
            {
              remoteAudioInitialized = true;
            }

            // Called even when setRemoteAudioSource failed; in that case the subscription update
            // skips unless remoteAudioInitialized was already true.
            updateRemoteAudioSubscription();
          }
          else
          {
            Logging.error("AudioManager", "init audio src opus failed");
          }
        }
        else
        {
          Logging.error("AudioManager", "init remote sound failed ");
        }
      }
      else
      {
        Logging.error("AudioManager", "unsupported audio codec requested: " + codec);
      }
    }
    else
    {
      Logging.error("AudioManager", "handleRemoteAudioData: sender pid missing");
    }
  }

  // Noise gate
  public final void handleNoiseGateEnable(final StreamCommand command)
  {
    LongField senderParticipantIDField = command.getLongField(PacketField.SenderParticipantID);

    if (senderParticipantIDField.type > 0)
    {
      Participant remotePid = new Participant(senderParticipantIDField.value);

      if (nativeInterface != null)
      {
        nativeInterface.handleNoiseGate(remotePid.getValue(), true);
      }
      else
      {
        Logging.error("AudioManager", "handleNoiseGateEnable: audio interface is null");
      }
    }
    else
    {
      Logging.error("AudioManager", "handleMMAudioData: sender pid missing");
    }
  }

  /**
   * Acts only when the audio-active option has a scale above zero and the sender is not self. The
   * option's filtered value becomes that participant's listening flag, and recording is then
   * paused or resumed through updateSendAudioState.
   */
  public final void handleMMAdjust(StreamCommand command)
  {
    Logging.info("AudioManager", "mm adjust received");

    LongField senderParticipantIDField = command.getLongField(PacketField.SenderParticipantID);

    if (senderParticipantIDField.type > 0)
    {
      Participant sender = new Participant(senderParticipantIDField.value);
      DisplayOption displayOption = command.getDisplayOption(CommandContext.MMAdjustField.TVCmdMMAdjustAudioActive);

      if (displayOption.scale > 0 && !sender.equals(SessionManager.getCurrentSession().getWindow().getSelfParticipantId()))
      {
        AudioSourceProperties controller = participantProperties.get(sender.getValue());
        if (controller != null)
        {
          controller.setSourceListening(displayOption.filtered);
          updateSendAudioState();
        }
        else
        {
          Logging.error("AudioManager", "handleMMAdjust source properties not found");
        }
      }
    }
    else
    {
      Logging.error("AudioManager", "handleMMAudioData: sender pid missing");
    }
  }

  //SENDs
  public void sendAudioData(byte[] data)
  {
    if (getInternalRecordState() == InternalRecordState.RECORDING && sessionConnector.isSessionRunning() && data.length > 0)
    {
      StreamCommand command = new StreamCommand(CommandContext.TVCmdMMAudData, ScreenSharingTypes.StreamKind.DefaultStream_Audio);
      command.put(CommandContext.MMDataField.TVCmdMMData_data, data);
      sessionConnector.sendCommand(command);
    }
  }

  /**
   * Uses the same recording and session-running conditions as sendAudioData.
   */
  public void sendNoiseGate(boolean enable)
  {
    if (getInternalRecordState() == InternalRecordState.RECORDING && sessionConnector.isSessionRunning())
    {
      StreamCommand command = new StreamCommand(CommandContext.TVCmdMMNoiseGateEnable, ScreenSharingTypes.StreamKind.DefaultStream_Audio);
      sessionConnector.sendCommand(command);
    }
  }

  // Event Listener
  private EventListener2 participantAddedListener = new EventListener2()
  {
    @Override
    public void onEvent(EventHub.EventType EventType, EventProperties data)
    {
      long pid = data.getLong(EventParam.EPARAM_PARTICIPANT_ID);
      AudioSourceProperties participantProperties = SessionAudioManager.this.participantProperties.get(pid);
      if (participantProperties == null)
      {
        SessionAudioManager.this.participantProperties.put(pid, new AudioSourceProperties());
      }
      else
      {
        Logging.error("AudioManager", "ParticipantAdded: participant already in list");
      }
    }
  };

  /**
   * Removing a participant not in the map leaves the map unchanged.
   */
  private EventListener2 participantRemovedListener = new EventListener2()
  {
    @Override
    public void onEvent(EventHub.EventType EventType, EventProperties data)
    {
      long pid = data.getLong(EventParam.EPARAM_PARTICIPANT_ID);
      participantProperties.remove(pid);
    }
  };

  /**
   * Only a newly subscribed outgoing audio stream matters: restartStream then re-announces the
   * audio state. Unsubscribes and other stream types are ignored.
   */
  private EventListener2 outStreamSubscribedListener = new EventListener2()
  {
    @Override
    public void onEvent(EventHub.EventType EventType, EventProperties data)
    {
      StreamType streamType = StreamType.fromValue(data.getInt(EventParam.EPARAM_STREAM_TYPE));
      switch (streamType)
      {
        case StreamType_Audio:
          boolean subscribed = data.getBool(EventParam.EPARAM_STREAM_ENABLE);

          if (subscribed)
          {
            restartStream();
          }
          break;
      }
    }
  };

  // remote audio
  private EventListener2 inStreamRegisteredListener = new EventListener2()
  {
    @Override
    public void onEvent(EventHub.EventType EventType, EventProperties data)
    {
      StreamType streamType = StreamType.fromValue(data.getInt(EventParam.EPARAM_STREAM_TYPE));
      switch (streamType)
      {
        case StreamType_RemoteAudio:
        case StreamType_RemoteAudioControl:
          Participant remoteSourceId = new Participant(data.getLong(EventParam.EPARAM_PARTICIPANT_ID));

          long streamId = data.getInt(EventParam.EPARAM_STREAM_ID);
          long features = data.getInt(EventParam.EPARAM_STREAM_REQUIRED_FEATURES);
          handleNewAudioStream(streamType, streamId, remoteSourceId, features);
          break;
      }
    }
  };

  /**
   * When an incoming audio stream is subscribed, peers are told that audio is active.
   */
  private EventListener2 inStreamSubscribedListener = new EventListener2()
  {
    @Override
    public void onEvent(EventHub.EventType EventType, EventProperties data)
    {
      StreamType streamType = StreamType.fromValue(data.getInt(EventParam.EPARAM_STREAM_TYPE));
      switch (streamType)
      {
        case StreamType_Audio:
          boolean subscribed = data.getBool(EventParam.EPARAM_STREAM_ENABLE);

          if (subscribed)
          {
            SessionAudioManager.this.sendAdjust(true);
          }
          break;
      }
    }
  };

  /**
   * First brings remote playback back in line with the data subscription. On voip builds it then
   * restores internal playback to the external state and re-evaluates whether recording should
   * run.
   */
  private EventListener2 sessionResumeListener = new EventListener2()
  {
    @Override
    public void onEvent(EventHub.EventType EventType, EventProperties data)
    {
      syncRemotePlayback();
      if (BuildFlags.voipBuild)
      {
        syncVoipPlayback();
        updateSendAudioState();
      }
    }
  };

  /**
   * Always pauses remote playback. On voip builds it pauses internal playback only if it is
   * playing, leaving the external state for syncVoipPlayback to restore, and it stops recording.
   */
  private EventListener2 sessionPauseListener = new EventListener2()
  {
    @Override
    public void onEvent(EventHub.EventType EventType, EventProperties data)
    {
      playRemoteAudio(false);

      if (BuildFlags.voipBuild)
      {
        if (getInternalPlaybackState() == PlaybackState.PLAYING)
        {
          playVoipAudio(false); // pause internally (not external UI)
        }
        recordAudio(false);
      }
    }
  };

  /**
   * The control stream is ignored and unsubscribed when the remote-audio build flag is set and the
   * user preference is off. Otherwise it is recorded and subscribed if its features are supported.
   * A data stream records its id and attempts a subscription. The return value is false on every
   * path.
   */
  public final boolean handleNewAudioStream(StreamType streamType, long streamId, Participant participant, long features)
  {
    Logging.info("AudioManager", "handle new audio stream: " + streamId);

    switch (streamType)
    {
      case StreamType_RemoteAudioControl:
        if (BuildFlags.remoteAudioBuild && !PreferenceHolder.getPreferences().getBoolean("ENABLE_REMOTE_AUDIO", true))
        {
          Logging.info("AudioManager", "Audio control stream not registered: Remote audio disabled by user.");
          remoteAudioEnabled = false;
          updateControlSubscription();
        }
        else
        {
          Logging.info("AudioManager", "Remote audio control stream registered: " + streamId + " from: " + participant);

          // A second control registration clears both stream ids and both subscription flags
          // without sending unsubscribes, so the data stream has to register again before remote
          // audio can be subscribed.
          if (controlStreamId != 0)
          {
            resetStreamIds();
          }

          // The stream id and source are taken only when the required features are supported;
          // otherwise the previous values stay cleared.
          if (StreamFlags.hasFlags(streamType, features))
          {
            controlStreamId = (int) streamId;
            remoteSourceId = participant;
            updateControlSubscription();
          }
          else
          {
            Logging.error("AudioManager",
                "!!! requested stream features not supported - please update App !!!");
          }
        }
        break;
      case StreamType_RemoteAudio:
        Logging.info("AudioManager", "Remote audio data stream registered: " + streamId + " from: " + participant);
        if (StreamFlags.hasFlags(streamType, features))
        {
          dataStreamId = (int) streamId;
          updateRemoteAudioSubscription();
        }
        else
        {
          Logging.error("AudioManager",
              "!!! requested stream features not supported - please update App !!!");
        }
        break;
    }
    return false;
  }

  // Audio Source state

  public final AudioSource getAudioSource(long id)
  {
    return audioSources.get(id);
  }

  /**
   * The concrete source type is chosen from the class of params; any params type not listed gets a
   * PCM source. The new source is always stored under id, and a second create with the same id
   * replaces the table entry. Returns null only when the interface is null.
   */
  public final AudioSource createAudioSource(long id, AudioParams params)
  {
    AudioSource audioSource = null;
    if (nativeInterface != null)
    {
      if (params instanceof SpeexParams)
      {
        audioSource = new SpeexAudioSource(nativeInterface, id, params);
      }
      else if (params instanceof OpusAudioParams)
      {
        audioSource = new CeltAudioSource(nativeInterface, id, params);
      }
      else if (params instanceof AudioParamsMixed)
      {
        audioSource = new MixedAudioSource(nativeInterface, id, params);
      }
      else if (params instanceof AudioParamsFileRaw)
      {
        audioSource = new RawFileSource(nativeInterface, id, params);
      }
      else
      {
        audioSource = new PcmAudioSource(nativeInterface, id, params);
      }

      // add members to lookup table
      audioSources.put(id, audioSource);
    }
    else
    {
      Logging.error("AudioManager", "createAudioSource: audio interface is null");
    }
    return audioSource;
  }

  /**
   * The table entry is dropped even if the native destroy fails, so a retry will report source not
   * found. Every id except 2 is also detached from mixer 1. Returns the native destroy result.
   */
  public final boolean removeAudioSource(long id)
  {
    boolean result = false;
    if (getAudioSource(id) != null)
    {
      if (nativeInterface != null)
      {
        result = nativeInterface.destroyAudioSource(id);
        if (!result)
        {
          Logging.error("AudioManager", "removeAudioSourceVOIP: destroy native source failed");
        }

        // remove from lookup table
        audioSources.remove(id);

        if (id != 2)
        {
          nativeInterface.removeAudioSourceFromMixedSource(1, id);
        }
      }
      else
      {
        Logging.error("AudioManager", "removeAudioSourceVOIP: audio interface is null");
      }
    }
    else
    {
      Logging.error("AudioManager", "removeAudioSourceVOIP: source not found: " + id);
    }

    return result;
  }

  /**
   * Selects the source as the native voip output using the id stored on the source; fails with a
   * log if the source or the interface is missing.
   */
  public final boolean setVoipAudioSource(long id)
  {
    boolean result = false;

    AudioSource src = getAudioSource(id);

    if (src != null && nativeInterface != null)
    {
      result = nativeInterface.setAudioSourceVOIP(src.getId());
    }
    else if (src == null)
    {
      Logging.error("AudioManager", "setAudioSourceVOIP - voip : src not found");
    }
    else if (nativeInterface == null)
    {
      Logging.error("AudioManager", "setAudioSourceVOIP - voip :  audio interface is null");
    }

    return result;
  }

  /**
   * Same as setVoipAudioSource, but selects the native remote sound source.
   */
  public final boolean setRemoteAudioSource(long id)
  {
    boolean result = false;

    AudioSource src = getAudioSource(id);

    if (src != null && nativeInterface != null)
    {
      result = nativeInterface.setAudioSourceRemoteSound(src.getId());
    }
    else if (src == null)
    {
      Logging.error("AudioManager", "setAudioSource - rs : src not found");
    }
    else if (nativeInterface == null)
    {
      Logging.error("AudioManager", "setAudioSource - rs  audio interface is null");
    }

    return result;
  }

  /**
   * Checks only that the mixer exists in the table; whether sourceId is valid is left to the
   * native call.
   */
  public final boolean addToMixedSource(long mixerId, long sourceId)
  {
    boolean result = false;

    AudioSource mixerSrc = getAudioSource(mixerId);

    if (mixerSrc != null && nativeInterface != null)
    {
      result = nativeInterface.addAudioSourceToMixedSource(mixerId, sourceId);
    }
    else if (mixerSrc == null)
    {
      Logging.error("AudioManager", "addToMixedSource: src not found");
    }
    else if (nativeInterface == null)
    {
      Logging.error("AudioManager", "addToMixedSource: audio interface is null");
    }

    return result;
  }

  // Audio States

  public final ExternalPlaybackState getExternalPlaybackState()
  {
    return externalPlaybackState;
  }

  private final PlaybackState getInternalPlaybackState()
  {
    return internalPlaybackState;
  }

  private final PlaybackState getRemoteAudioPlaybackState()
  {
    return remoteAudioPlaybackState;
  }

  private final InternalRecordState getInternalRecordState()
  {
    return internalRecordState;
  }

  public final RecordState getExternalRecordState() { return externalRecordState; }

  /**
   * Each state setter logs and assigns only when the value changes, so repeating a state is a
   * no-op.
   */
  private void setAudioState(AudioState state)
  {
    if (state != audioState)
    {
      Logging.info("AudioManager", "new audio state: " + state);
      audioState = state;
    }
  }

  private void setInternalRecordState(InternalRecordState state)
  {
    if (state != internalRecordState)
    {
      Logging.info("AudioManager", "new internal record state: " + state);
      internalRecordState = state;
    }
  }

  private void setExternalRecordState(RecordState state)
  {
    if (state != externalRecordState)
    {
      Logging.info("AudioManager", "new extrenal record state: " + state);
      externalRecordState = state;
    }
  }

  private void setExternalPlaybackState(ExternalPlaybackState state)
  {
    if (state != externalPlaybackState)
    {
      Logging.info("AudioManager", "new external playback state: " + state);
      externalPlaybackState = state;
    }
  }

  private void setInternalPlaybackState(PlaybackState state)
  {
    if (state != internalPlaybackState)
    {
      Logging.info("AudioManager", "new internal playback state: " + state);
      internalPlaybackState = state;
    }
  }

  private void setRemoteAudioPlaybackState(PlaybackState state)
  {
    if (state != remoteAudioPlaybackState)
    {
      Logging.info("AudioManager", "new internal ra playback state: " + state);
      remoteAudioPlaybackState = state;
    }
  }

  /**
   * Builds an init command on the audio stream with StreamFlags set to 1. The command returned by
   * toCommand is the one that is sent.
   */
  private void sendAudioInit(SpeexParams params)
  {
    Logging.info("AudioManager", "sending own audio init command");
    StreamCommand audioInitCmd = new StreamCommand(CommandContext.TVCmdMMInit,
        ScreenSharingTypes.StreamKind.DefaultStream_Audio);
    audioInitCmd.put(PacketField.StreamFlags, (short) 1);

    // param to command
    audioInitCmd = params.toCommand(audioInitCmd);

    sessionConnector.sendCommand(audioInitCmd);
  }

  /**
   * Reports audio active as enable and video active as false on the misc stream.
   */
  private void sendAdjust(boolean enable)
  {
    StreamCommand adjust = new StreamCommand(CommandContext.TVCmdMMAdjust,
        ScreenSharingTypes.StreamKind.DefaultStream_Misc);
    adjust.put(CommandContext.MMAdjustField.TVCmdMMAdjustAudioActive, enable);
    adjust.put(CommandContext.MMAdjustField.TVCmdMMAdjustVideoActive, false);

    sessionConnector.sendCommand(adjust);
  }

  /**
   * While externally recording, the audio codec is re-announced. Otherwise an adjust is sent with
   * StreamFlags 1 carrying whether external playback is PLAYING; when it is not, an error is
   * logged and the adjust still goes out with false.
   */
  private void restartStream()
  {
    if (getExternalRecordState() == RecordState.RECORDING)
    {
      sendAudioInit(defaultAudioConfig);
    }
    else
    {
      boolean active = getExternalPlaybackState() == ExternalPlaybackState.PLAYING;
      StreamCommand adjust = new StreamCommand(CommandContext.TVCmdMMAdjust,
          ScreenSharingTypes.StreamKind.DefaultStream_Misc);
      if (!active)
      {
        Logging.error("AudioManager", "restartStream: playback not active");
      }

      adjust.put(CommandContext.MMAdjustField.TVCmdMMAdjustAudioActive, active);
      adjust.put(CommandContext.MMAdjustField.TVCmdMMAdjustVideoActive, false);
      adjust.put(PacketField.StreamFlags, (short) 1);

      sessionConnector.sendCommand(adjust);
    }
  }

  /**
   * Resets only the local ids and flags; no unsubscribe is sent for streams that were subscribed.
   */
  private void resetStreamIds()
  {
    controlStreamId = 0;
    controlSubscribed = false;
    dataStreamId = 0;
    remoteAudioSubscribed = false;
  }

  /**
   * Sends a subscription change only when the desired state differs and a control stream id is
   * known. Example: enabled true, subscribed false, id 5 subscribes; after the preference turns
   * off, enabled false and subscribed true unsubscribes; if it was never subscribed, nothing is
   * sent.
   */
  private void updateControlSubscription()
  {
    if (remoteAudioEnabled != controlSubscribed && (controlStreamId != 0))
    {
      controlSubscribed = remoteAudioEnabled;
      SessionManager.getCurrentSession().getWindow()
          .subscribeStream(remoteSourceId, controlStreamId, controlSubscribed);
    }
  }

  /**
   * The target is enabled and not muted. Subscribing needs source 2, remoteAudioInitialized, a
   * non-zero data stream id and a change of state. Remote init and data registration both call
   * this, so whichever arrives last performs the subscribe. Example: volume set to 0 while
   * subscribed gives a target of false, which unsubscribes and pauses remote playback.
   */
  private synchronized void updateRemoteAudioSubscription()
  {
    AudioSource ras = getAudioSource(2);
    if (ras != null)
    {
      boolean newState = (remoteAudioEnabled && !muted);
      if (newState != remoteAudioSubscribed && remoteAudioInitialized && dataStreamId != 0)
      {
        remoteAudioSubscribed = (remoteAudioEnabled && !muted);

        Logging.info("AudioManager", "subscribe ra: " + remoteAudioSubscribed);

        SessionManager.getCurrentSession().getWindow()
            .subscribeStream(remoteSourceId, dataStreamId, remoteAudioSubscribed);

        if (remoteAudioSubscribed)
        {
          // Playback is deferred until handleRemoteAudioData receives the first packet.
          pendingRemoteSubscribe = true;
        }
        else
        {
          playRemoteAudio(false);
        }
      }
      else
      {
        Logging.error("AudioManager", "updateRemoteAudioDataStreamSubscription: skipping state change");
      }
    }
    else
    {
      Logging.error("AudioManager", "updateRemoteAudioDataStreamSubscription: src not found");
    }
  }

  /**
   * Reads the media stream volume on every settings change and treats a volume of zero or below as
   * muted.
   */
  class VolumeObserver extends ContentObserver
  {
    public VolumeObserver (Handler handler)
    {
      super(handler);
    }

    @Override
    public boolean deliverSelfNotifications()
    {
      return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);

      AudioManager audioManager = (AudioManager) ContextHelper.getSystemService(
          Context.AUDIO_SERVICE);
      if (audioManager != null)
      {
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        setMuted(volume <= 0);
      }
      else
      {
        Logging.error("AudioManager", "Android AudioManager is null: cannot determine audio volume");
      }
    }
  }

  /**
   * allMuted stays true when no participant is listening, including when the map is empty.
   * Recording is switched only while the external record state is RECORDING. Example: three
   * participants with one listening gives allMuted false, so recordAudio(true) is called; all
   * three not listening pauses recording.
   */
  private final void updateSendAudioState()
  {
    Set entries = participantProperties.entrySet();
    Iterator iterator = entries.iterator();
    boolean allMuted = true;
    while (iterator.hasNext())
    {
      Map.Entry mEntry = (Map.Entry) iterator.next();
      AudioSourceProperties controller = (AudioSourceProperties) mEntry.getValue();

      if (controller.isSourceListening())
      {
        allMuted = false;
        break;
      }
    }

    Logging.info("AudioManager", "updateSendAudioState: all muted : " + allMuted);
    if (getExternalRecordState() == RecordState.RECORDING)
    {
      if (allMuted)
      {
        Logging.info("AudioManager", "updateSendAudioState: pause recording - no listeners");
        recordAudio(false);
      }
      else
      {
        Logging.info("AudioManager", "updateSendAudioState: resume recording - listeners");
        recordAudio(true);
      }
    }
  }

  /**
   * When the external state is UNKNOWN or ERROR, internal playback is left alone.
   */
  private final void syncVoipPlayback()
  {
    // sync internal playback with external state paused/unpaused
    if (getExternalPlaybackState() == ExternalPlaybackState.PLAYING && getInternalPlaybackState() != PlaybackState.PLAYING)
    {
      playVoipAudio(true);
    }
    else if (getExternalPlaybackState() == ExternalPlaybackState.PAUSED &&
        getInternalPlaybackState() != PlaybackState.PAUSED)
    {
      playVoipAudio(false);
    }
  }

  /**
   * Starts remote playback if subscribed but not playing, and pauses it if playing while
   * unsubscribed.
   */
  private final void syncRemotePlayback()
  {
    if (getRemoteAudioPlaybackState() != PlaybackState.PLAYING && remoteAudioSubscribed)
    {
      playRemoteAudio(true);
    }
    else if (getRemoteAudioPlaybackState() == PlaybackState.PLAYING && !remoteAudioSubscribed)
    {
      playRemoteAudio(false);
    }
  }

  /**
   * Only a real change in mute state triggers a subscription update; repeated volume notifications
   * with the same result do nothing.
   */
  private synchronized void setMuted(boolean isMuted)
  {
    if (muted != isMuted)
    {
      muted = isMuted;
      Logging.info("AudioManager", "mute audio: " + isMuted);
      updateRemoteAudioSubscription();
    }
  }
}

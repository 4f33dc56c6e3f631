/*
 * Audio source that has the native audio interface create a file-backed source for its id, from
 * the params' raw file name and sample rate. It is enabled only when params are non-null, valid,
 * and creation succeeds; otherwise it stays disabled and an error is logged.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.audio.NativeAudioInterface;

class RawFileSource extends AudioSource {

  final SpeexParams audioSource;

  RawFileSource(NativeAudioInterface audio, long uniqueId, AudioParams params) {
    super(uniqueId, params);

    boolean success = false;

    // The field is final, so it must be assigned in the constructor.
    audioSource = null;
    
    // Null params skip both validation and creation, leaving success false.
    if (params != null) {
      success = params.isValid();
      if (success) {
        success = audio.createAudioSourceFile(uniqueId, params.rawFileName, params.sampleRate);
      }
    }

    setEnabled(success);

    if (!success) {
      Logging.error("SourceFileRaw", "create valid raw file source failed");
    }
  }
}

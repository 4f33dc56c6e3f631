/*
 * Speex audio codec settings, read from or written to a codec-change stream command. The command
 * constructor takes each of seven fields from the command when the field's type is positive;
 * otherwise it keeps a default and logs the miss. The no-argument constructor uses the same
 * defaults. Mode is always 0, and both constructors enable the parameters. toCommand adds the
 * Speex codec type and the seven fields on top of what the parent class writes, but it does not
 * write mode.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.MultimediaManager.CodecType;
import com.ixnevan.sdk.screensharing.internal.CommandContext.MMChangeCodecField;

class SpeexParams extends AudioParams {
	final int fpp;
	final int mode;
	final int bitrate;
	final int quality;
	final int complexity;
	final int vbr;
	final int vad;
	final int dtx;

	public SpeexParams(StreamCommand cmd) {
		super();
		IntField field;

		// Locals hold the defaults so that each final field is assigned exactly once below.
		int p_fpp = 4;
		int p_bitrate = 2048;
		int p_vbr = 1;
		int p_cmplx = 5;
		int p_qual = 5;
		int p_vad = 1;
		int p_dtx = 1;

		field = cmd.getIntField(MMChangeCodecField.TVCmdMMChangeCodec_spx_fpp);
		// A type of 0 or less marks the field as absent. For example, a command carrying only
		// spx_qual 8 gives quality 8, the defaults for everything else, and six error logs.
		if (field.type > 0)
			p_fpp = field.value;
		else
			Logging.error("SpeexParams", "fpp not set in command");

		field = cmd.getIntField(MMChangeCodecField.TVCmdMMChangeCodec_spx_bitrate);
		if (field.type > 0)
			p_bitrate = field.value;
		else
			Logging.error("SpeexParams", "bitrate not set in command");

		field = cmd.getIntField(MMChangeCodecField.TVCmdMMChangeCodec_spx_vbr);
		if (field.type > 0)
			p_vbr = field.value;
		else
			Logging.error("SpeexParams", "vbr not set in command");

		field = cmd.getIntField(MMChangeCodecField.TVCmdMMChangeCodec_spx_cmplx);
		if (field.type > 0)
			p_cmplx = field.value;
		else
			Logging.error("SpeexParams", "cmplx not set in command");

		field = cmd.getIntField(MMChangeCodecField.TVCmdMMChangeCodec_spx_qual);
		if (field.type > 0)
			p_qual = field.value;
		else
			Logging.error("SpeexParams", "qual not set in command");

		field = cmd.getIntField(MMChangeCodecField.TVCmdMMChangeCodec_spx_vad);
		if (field.type > 0)
			p_vad = field.value;
		else
			Logging.error("SpeexParams", "vad not set in command");

		field = cmd.getIntField(MMChangeCodecField.TVCmdMMChangeCodec_spx_dtx);
		if (field.type > 0)
			p_dtx = field.value;
		else
			Logging.error("SpeexParams", "dtx not set in command");

		fpp = p_fpp;
		mode = 0;
		bitrate = p_bitrate;
		quality = p_qual;
		complexity = p_cmplx;
		vbr = p_vbr;
		vad = p_vad;
		dtx = p_dtx;
		setEnabled(true);
	}

	public SpeexParams() {
		super();
		fpp = 4;
		mode = 0;
		bitrate = 2048;
		quality = 5;
		complexity = 5;
		vbr = 1;
		vad = 1;
		dtx = 1;
		setEnabled(true);
	}

	@Override
	public final StreamCommand toCommand(StreamCommand cmd) {
		// A null command is only logged, and null is returned.
		if (null != cmd) {
			cmd = super.toCommand(cmd);
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_type,
					CodecType.CodAudSpeex.getValue());
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_bitrate, bitrate);
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_vbr, vbr);
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_cmplx, complexity);
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_qual, quality);
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_vad, vad);
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_dtx, dtx);
			cmd.put(MMChangeCodecField.TVCmdMMChangeCodec_spx_fpp, fpp);
		} else
			Logging.error("SpeexParams", "toCommand: no input");
		return cmd;
	}
}

/*
 * Runs multimedia stream commands one at a time on a single background thread and hands each
 * audio-related command to the SessionAudioManager singleton. Callers pass commands to
 * processCommand, which prepares and queues them. The worker thread takes them in arrival order,
 * dispatches them by command context and releases each one afterwards. Init and quit commands
 * first decode a codec type or multimedia flag from a command field, then choose what to do.
 * shutdown interrupts the worker, and its loop ends.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Process;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MultimediaManager
{

	public enum CodecType
	{
		/**
		 * The numeric values match the declaration positions 0 to 6, so the index lookup in
		 * fromValue returns the constant whose value was asked for.
		 */
		CodNul(0), CodAudSpeex(1), CodAudRaw(2), CodAudVorbis(3), CodVidTheora(4), CodVidRaw(5), CodAudOpus1(6);
		int value;

		// Codec types in declaration order, looked up by index in fromValue
		private static List<CodecType> codecs = new ArrayList<CodecType>();

		static
		{
			for (CodecType codecType : CodecType.values())
			{
				codecs.add(codecType);
			}
		}

		CodecType(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return value;
		}

		/**
		 * Any value outside 0 to length-1 falls back to CodNul. For example, 4 gives
		 * codecs.get(4), which is CodVidTheora, while 7 or -1 gives CodNul.
		 */
		public static CodecType fromValue(int value)
		{
			CodecType codecType = CodNul;

			if (value > -1 && value < CodecType.values().length)
				codecType = codecs.get(value);

			return codecType;
		}
	}

	public enum MultimediaFlag
	{
		MM_Nothing(0), MM_Audio(1), MM_Video(2), MM_End(128);

		private int value;

		MultimediaFlag(int value)
		{
			this.value = value;
		};

		/**
		 * Scans the constants for an exact match and returns MM_Nothing for anything else. A value
		 * of 3 gives MM_Nothing, not a combination of audio and video, and 128 gives MM_End.
		 */
		public static MultimediaFlag fromValue(int value)
		{
			MultimediaFlag ret = MM_Nothing;

			for (MultimediaFlag multimediaFlag : MultimediaFlag.values())
			{
				if (value == multimediaFlag.value)
				{
					ret = multimediaFlag;
					break;
				}
			}

			return ret;
		}
	};

	/**
	 * The queue is unbounded, so add in processCommand never blocks the caller, and take on the
	 * worker blocks until a command arrives.
	 */
	private final BlockingQueue<StreamCommand> commandQueue = new LinkedBlockingQueue<StreamCommand>();

	private final Thread workerThread = new Thread("MultimediaManager thread")
	{
		@Override
		public void run()
		{
			Logging.info("MultimediaManager", "MultimediaManager thread started");

			// Audio commands pass through this thread, so it asks for the highest audio scheduling
			// priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			while (!isInterrupted())
			{
				StreamCommand command = null;

				try
				{
					command = commandQueue.take();
					dispatchCommand(command);
				}
				catch (InterruptedException e)
				{
					Logging.info("MultimediaManager", "MultimediaManager thread interrupt");
					// Throwing InterruptedException clears the interrupt status, so the thread
					// re-interrupts itself so that the loop condition sees it and exits.
					interrupt();
				}
				catch (Exception e)
				{
					// A command that throws is logged and the loop continues, so one bad command
					// does not stop the worker.
					e.printStackTrace();
					Logging.error("MultimediaManager", "caught exception when processing multimedia data: " + e.getMessage());
				}
				finally
				{
					// The command is null only when take was interrupted before returning one.
					// Otherwise every taken command is released, whether it was handled, ignored
					// or failed.
					if (command != null)
					{
						command.release();
					}
				}
			}

			Logging.info("MultimediaManager", "MultimediaManager thread ending");
		}
	};

	public MultimediaManager()
	{
		Logging.info("MultimediaManager", "create");

		workerThread.start();

		SessionAudioManager.getInstance().initNativeInterface();
	}

	/**
	 * Queues a multimedia command for the worker, which releases it once handled.
	 */
	public void processCommand(StreamCommand command)
	{
		// The command is prepared before it is queued, so the worker only ever takes prepared
		// commands.
		command.prepare();
		commandQueue.add(command);
	}

	public void shutdown()
	{
		// Returns without waiting. The worker stops after finishing any command it is currently
		// dispatching.
		workerThread.interrupt();
	}

	private void dispatchCommand(StreamCommand command)
	{
		switch (command.getCommandContext())
		{
			// Ping, video data and video frame acks are accepted with no action, but the loop
			// still releases them.
			case TVCmdMMPing:
				break;

			case TVCmdMMInit:
				handleInit(command);
				break;

			case TVCmdMMQuit:
				handleQuit(command);
				break;

			case TVCmdMMAudData:
				handleAudioData(command);
				break;

			case TVCmdMMVidData:
				break;

			case TVCmdMMNoiseGateEnable:
				handleNoiseGateEnable(command);
				break;

			case TVCmdMMAdjust:
				handleAdjust(command);
				break;

			case TVCmdMMVideoFrameAck:
				break;

			case TVCmdInitRemoteAudio:
				handleInitRemoteAudio(command);
				break;

			case TVCmdRemoteAudioData:
				handleRemoteAudioData(command);
				break;

			default:
				Logging.error("MultimediaManager", "handleTVCommand - unknown command: " + command);
				break;
		}
	}

	private void handleInit(StreamCommand command)
	{
		CodecType codecType = CodecType.CodNul;

		IntField intField = command.getIntField(CommandContext.MMChangeCodecField.TVCmdMMChangeCodec_type);
		// If the codec field is absent (type not above 0), the codec stays CodNul and is logged as
		// not implemented. Only Speex is forwarded.
		if (intField.type > 0)
			codecType = CodecType.fromValue(intField.value);

		switch (codecType)
		{
			case CodAudSpeex:
				SessionAudioManager.getInstance().handleMMInit(command);
				break;

			default:
				Logging.error("MultimediaManager", "handleMMInit : codec not implemented " + codecType);
				break;
		}
	}

	private void handleQuit(StreamCommand command)
	{
		MultimediaFlag flag = MultimediaFlag.MM_Nothing;

		ByteValue rawField = command.getByteField(CommandContext.MMQuitField.TVCmdMMQuit_type);
		// An absent field, or a value that matches no flag, leaves MM_Nothing, which is ignored
		// without logging. Video and End are logged.
		if (rawField.kind > 0)
		{
			flag = MultimediaFlag.fromValue(rawField.value);
		}

		switch (flag)
		{
			case MM_Audio:
				SessionAudioManager.getInstance().handleMMQuit(command);
				break;

			case MM_Nothing:
				break;

			default:
				Logging.error("MultimediaManager", "handleMMQuit : flag not implemented " + flag);
				break;
		}

	}

	private void handleAudioData(StreamCommand command)
	{
		SessionAudioManager.getInstance().handleMMAudioData(command);
	}

	private void handleNoiseGateEnable(StreamCommand command)
	{
		SessionAudioManager.getInstance().handleNoiseGateEnable(command);
	}

	private void handleAdjust(StreamCommand command)
	{
		SessionAudioManager.getInstance().handleMMAdjust(command);
	}

	private void handleRemoteAudioData(StreamCommand command)
	{
		SessionAudioManager.getInstance().handleRemoteAudioData(command);
	}

	private void handleInitRemoteAudio(StreamCommand command)
	{
		SessionAudioManager.getInstance().handleRemoteAudioInit(command);
	}
}

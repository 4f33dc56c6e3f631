/*
 * Groups three enums for compression type, stream kind and stream type, each pairing a constant
 * with an explicit int. Each enum also builds a VALUES list in declaration order when the class
 * loads. Only StreamType reads its list, in fromValue, to map an int back to a constant by
 * position. This works because its values run from 0 to 24 in declaration order without gaps.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.internal.EnumValue.EnumValueType;

import java.util.ArrayList;
import java.util.List;

public class ScreenSharingTypes
{
	public static enum CompressionType {
		Compression_Undefined(0),
		Compression_None(1),
		Compression_ZLibLevel9(2),
		Compression_ZLibLevel6(3),
		Compression_ZLibLevel3(4),
		Compression_ZLibLevel3RLE(5),
		Compression_ZLibLevel1(6),
		Compression_ZLibLevel1RLE(7),
		Compression_ZLibLevel0(8);
		
		final int value;
		
		/**
		 * Filled once in the static block with every constant in ordinal order.
		 */
		private static final List<CompressionType> VALUES;
		
		static {
			VALUES =
				new ArrayList<CompressionType>(CompressionType.values().length);
			
			CompressionType[] dirs = CompressionType.values();
			for (CompressionType d : dirs)
				VALUES.add(d);
		}
		
		CompressionType(int value)
		{
			this.value = value;
		}
		
		public final int getValue()
		{
			return value;
		}
	}
	
	public static enum StreamKind {
		UnknownStream					(0),
		PrivateStream					(1),
		DefaultStream_Misc				(2),
		DefaultStream_Screen			(3),
		DefaultStream_Audio				(4),
		DefaultStream_Video				(5),
		DefaultStream_Chat				(6),
		DefaultStream_File				(7),
		DefaultStream_VPN				(8),

		/**
		 * Its value of 9 equals the number of kinds declared before it.
		 */
		KnownStream_MaxIndex	(9);
		
		final int value;
		
		private static final List<StreamKind> VALUES;
		
		static {
			VALUES =
				new ArrayList<StreamKind>(StreamKind.values().length);
			
			StreamKind[] dirs = StreamKind.values();
			for (StreamKind d : dirs)
				VALUES.add(d);
		}
		
		StreamKind(int value)
		{
			this.value = value;
		}
		
		public final int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Implements EnumValueType so that a stream type can be stored through
	 * EventProperties.putEnumValue.
	 */
	public static enum StreamType implements EnumValueType
	{
		/// unknown stream in case of error
		StreamType_Unknown(0),
		StreamType_Misc(1),
		/// screen share
		StreamType_Screen(2),
		/// audio share
		StreamType_Audio(3),
		/// video share
		StreamType_Video(4),
		/// chat
		StreamType_Chat(5),
		/// file transfer
		StreamType_File(6),
		StreamType_VPN(7),
		/// file box
		StreamType_FileBox(8),
		/// file drag n drop
		StreamType_DragDrop(9),
		/// stream for screen+video
		StreamType_ScreenVideo(10),
		/// Remote audio
		StreamType_RemoteAudio(11),
		/// Remote audio control stream
		StreamType_RemoteAudioControl(12),
		/// Print jobs
		StreamType_Print(13),
		/// remote support
		StreamType_RemoteSupport(14),
		StreamType_RS_Misc(15),
		StreamType_RS_Monitoring(16),
		StreamType_RS_Apps(17),
		StreamType_RS_Processes(18),
		StreamType_RS_Configuration(19),
		StreamType_RS_Logs(20),
		StreamType_RS_Screenshot(21),
		StreamType_RS_Chat(22),
		StreamType_RS_Legacy(23),
		/// stream for clipboard events
		StreamType_Clipboard(24);
		
		final int value;
		
		private static final List<StreamType> VALUES;
		
		static {
			VALUES =
				new ArrayList<StreamType>(StreamType.values().length);
			
			StreamType[] dirs = StreamType.values();
			for (StreamType d : dirs)
				VALUES.add(d);
		}
		
		StreamType(int value)
		{
			this.value = value;
		}
		
		public final int getValue()
		{
			return value;
		}
		
		/**
		 * Lookup is by position, so fromValue(2) returns StreamType_Screen. A constant inserted
		 * out of numeric order would break this mapping.
		 */
		public static final StreamType fromValue(int value)
		{
			if ((value >= 0) && (value < VALUES.size()))
				return VALUES.get(value);
			
			// Negative or too-large input, such as -1 or 25, falls back to StreamType_Unknown
			// instead of throwing.
			return StreamType_Unknown;
		}
	}
}

/*
 * A participant collection that keeps insertion order and rejects duplicates. It also defines the
 * entry-type enum, which maps integer codes to constants through a cache built from the
 * declaration order.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ParticipantList {
	/**
	 * A linked list keeps insertion order; getParticipants returns this same list, not a copy.
	 */
	private final List<Participant> participants = new LinkedList();

	private final ParticipantList.EntryType entryType = EntryType.ENTRY_UNDEFINED;

	public final boolean addParticipant(Participant participantIdentifier)
	{
		boolean added = false;
		
		// Membership is checked with equals, so an equal participant is not added twice and the
		// call returns false.
		if (!this.participants.contains(participantIdentifier)) {
			this.participants.add(participantIdentifier);
			added = true;
		}
		return added;
	}

	public final List<Participant> getParticipants()
	{
		return this.participants;
	}

	public static enum EntryType
	{
		ENTRY_UNDEFINED(0), 
		ENTRY_ALL(1), 
		ENTRY_ORGANIZER(2), 
		ENTRY_PARTICIPANT(3);

		private final int value;

		/**
		 * Filled in declaration order, so index i holds the constant whose value is i, as the
		 * constructor arguments 0 to 3 require.
		 */
		static List<EntryType> valuesCache = new ArrayList(EntryType.values().length);

		static { for (EntryType item : values())
			valuesCache.add(item);
		}

		private EntryType(int value) {
			this.value = value;
		}

		public int getValue()
		{
			return this.value;
		}

		public static EntryType fromValue(int value)
		{
			// Out-of-range codes fall back to ENTRY_UNDEFINED; for example, fromValue(2) gives
			// ENTRY_ORGANIZER and fromValue(7) gives ENTRY_UNDEFINED.
			if ((value < 0) || (value > values().length - 1)) {
				return ENTRY_UNDEFINED;
			}

			return valuesCache.get(value);
		}
	}
}

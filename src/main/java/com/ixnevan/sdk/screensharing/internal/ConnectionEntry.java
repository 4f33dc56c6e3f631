package com.ixnevan.sdk.screensharing.internal;

import android.content.SharedPreferences;

import com.ixnevan.corelib.logging.Logging;

import java.util.Date;

/**
 * class encapsulates one entry in the connection history
 */
@Deprecated
class ConnectionEntry
{
	private String password;
	private String label = "";
	private long id = 0;
	private SessionType connectionType = SessionType.Unknown;
	private Date startTime = null;
	private Date endTime = null;
	private SessionState result = SessionState.Unknown;
	private boolean partnerList = false;
	private int partnerListBuddyId = 0;
	private String partnerListBuddyIdString = null;

	/**
	 * deserialization from string
	 * 
	 * @param aString
	 *            string representation
	 */
	ConnectionEntry(String aString)
	{
		// Only record types 1 and 3 set a password, so every other type leaves it null.
		password = null;
		if (aString.length() == 0)
		{
			Logging.error("ConnectionEntry", "empty string in constructor");
		} else
		{
			// Record layout is type;id;connectionType;start;end;result, then optional fields that
			// depend on type. Type 1 adds password. Type 2 adds buddyId[;buddyIdString]. Type 3
			// adds password;buddyId[;buddyIdString]. Example: "2;123;X;...;...;Y;7;name" splits
			// into 8 fields.
			String[] temp = aString.split(";");
			try
			{
				// Records with more than 9 fields are ignored and leave every default in place.
				if ((temp.length > 0) && (temp.length < 10))
				{
					int type = 0;
					// A bad number here is logged and parsing goes on with type 0 or id 0. Type 0
					// matches no switch case, so no optional fields are read.
					try
					{
						type = Integer.valueOf(temp[0]);
						id = Long.valueOf(temp[1]);
					}
					catch (NumberFormatException exc)
					{
						Logging.error("ConnectionEntry", "NumberFormatException in creation: " + exc.getMessage() + " " + aString);
					}

					// An unknown name keeps SessionType.Unknown; the same holds for
					// SessionState below.
					for (SessionType ct : SessionType.values())
					{
						if (temp[2].equals(ct.name()))
						{
							connectionType = ct;
							break;
						}
					}
					// Parses the text that toString() writes with toGMTString(). An unparsable
					// date throws IllegalArgumentException, which neither catch below handles.
					startTime = new Date(temp[3]);
					endTime = new Date(temp[4]);
					for (SessionState se : SessionState.values())
					{
						if (temp[5].equals(se.name()))
						{
							result = se;
							break;
						}
					}

					switch (type)
					{
						case 1:
							password = temp[6];
							break;
						case 2:
							partnerList = true;
							partnerListBuddyId = Integer.valueOf(temp[6]);
							if (temp.length == 8)
								partnerListBuddyIdString = temp[7];
							break;
						case 3:
							password = temp[6];
							partnerList = true;
							partnerListBuddyId = Integer.valueOf(temp[7]);
							if (temp.length == 9)
								partnerListBuddyIdString = temp[8];
							break;
					}
				}
			}
			catch (NumberFormatException e)
			{
				Logging.error("ConnectionEntry", "caught NumberFormatException when parsing string: " + e.getMessage());
				e.printStackTrace();
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				Logging.error("ConnectionEntry", "caught ArrayIndexOutOfBoundsException when parsing string: " + e.getMessage());
				e.printStackTrace();
			}

		}
	}

	/**
	 * serialization to string
	 */
	@Override
	public String toString()
	{
		int type = 0;
		StringBuilder sb = new StringBuilder();
		SharedPreferences prefs = PreferenceHolder.getPreferences();
		// Passwords are written only when the REMEMBER_HISTORY_PASSWORD preference is on.
		// Otherwise a reload comes back as type 0 or 2 with no password.
		boolean save = prefs.getBoolean("REMEMBER_HISTORY_PASSWORD", false);
		if (save && password != null && password.length() > 0)
			type = 1;
		// Type 3 means password plus partner list; the constructor reads the same numbers.
		if (partnerList)
		{
			if (type == 1)
				type = 3;
			else
				type = 2;
		}
		try
		{
			sb.append(String.valueOf(type));
		}
		catch (NumberFormatException e)
		{
			Logging.error("ConnectionEntry", "NumberFormatException in toString(type): " + e.getMessage());
			sb.append(String.valueOf(0));
		}
		sb.append(';');
		try
		{
			sb.append(String.valueOf(id));
		}
		catch (NumberFormatException e)
		{
			Logging.error("ConnectionEntry", "NumberFormatException in toString(id): " + e.getMessage());
			sb.append(String.valueOf(0));
		}
		sb.append(';');
		sb.append(connectionType.name());
		sb.append(';');

		if (startTime != null)
		{
			sb.append(startTime.toGMTString());
		} else
		{
			Logging.error("ConnectionEntry", "toString: start time is null");
			// A null time is written as epoch 0 so the field count the parser expects is kept.
			sb.append(new Date(0).toGMTString());
		}
		sb.append(';');
		if (endTime != null)
		{
			sb.append(endTime.toGMTString());
		} else
		{
			Logging.error("ConnectionEntry", "toString: end time is null");
			sb.append(new Date(0).toGMTString());
		}
		sb.append(';');
		sb.append(result.name());
		sb.append(';');

		// For type 3 a ';' follows the password, so the buddy id is a separate field that
		// matches the split in the constructor.
		if (save && (type == 1 || type == 3))
		{
			sb.append(password);
			if (type == 3)
				sb.append(';');
		}
		if (partnerList)
		{
			try
			{
				sb.append(String.valueOf(partnerListBuddyId));
			}
			catch (NumberFormatException e)
			{
				Logging.error("ConnectionEntry", "NumberFormatException in toString(id): " + e.getMessage());
				sb.append(String.valueOf(0));
			}
			sb.append(';');
			// Appends the text "null" when no buddy id string is set.
			sb.append(partnerListBuddyIdString);
		}
		return sb.toString();
	}

	/**
	 * get start time for this connection
	 * 
	 * @return start time
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * get secondary label
	 * 
	 * @return the label string
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * get end time for this connection
	 * 
	 * @return end time
	 */
	public Date getEndTime()
	{
		return endTime;
	}

	/**
	 * get password
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * 
	 * @return true if authorization of the partner via partner list was used, false otherwise
	 */
	public boolean isPartnerList()
	{
		return partnerList;
	}

	/**
	 * 
	 * @return the ID of the partner that authorized the connection
	 */
	public int getPartnerListBuddyId()
	{
		return partnerListBuddyId;
	}

	/**
	 * 
	 * @return the name as string from the partner who authorized the connection
	 */
	public String getPartnerListBuddyIdString()
	{
		return partnerListBuddyIdString;
	}

	/**
	 * id of connection
	 * 
	 * @return the id
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * type of connection
	 * 
	 * @return connection type
	 */
	public SessionType getConnectionType()
	{
		return connectionType;
	}

	/**
	 * get result of connection (how it ended)
	 * 
	 * @return result as SessionState
	 */
	public SessionState getResult()
	{
		return result;
	}

}

package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.Map;

/**
 * class ConnectionEntryWithIPs
 * stores information about a connection - for use in connection history
 */
public class ConnectionEntryWithIPs
{

    private long id = 0;
    private String targetIp = "";
    private String label = "";
    private Date startTime = null;
    private Date endTime = null;
    private String password = null;
    private SessionType connectionType = SessionType.Unknown;
    private SessionState result = SessionState.Unknown;
    private boolean partnerList = false;
    private int partnerListBuddyId = 0;
    private String partnerListBuddyIdString = null;

    /**
     * constructor
     *
     * @param connectionId  the ID of the connection
     * @param password      the password
     * @param sessionType   the type of the session
     * @param targetIp      the IP address of the target
     */
    public ConnectionEntryWithIPs(long connectionId, String password, SessionType sessionType, String targetIp)
    {
        super();
        this.id = connectionId;
        this.password = password;
        this.connectionType = sessionType;
        this.targetIp = targetIp;
    }

    /**
     *
     * @return  the end time of the connection
     */
    public Date getEndTime()
    {
        return endTime;
    }

    /**
     *
     * @param endTime   the end time of the connection
     */
    public void setEndTime(Date endTime)
    {
        this.endTime = endTime;
    }

    /**
     *
     * @return  the start time of the connection
     */
    public Date getStartTime()
    {
        return startTime;
    }

    /**
     *
     * @param startTime the start time of the connection
     */
    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    /**
     *
     * @param password  the password used to connect
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     *
     * @param partnerList   true if authorization via partnerlist was used, false otherwise
     */
    public void setPartnerList(boolean partnerList)
    {
        this.partnerList = partnerList;
    }

    /**
     *
     * @param partnerListBuddyId    ID of the partner that authorized the session
     */
    public void setPartnerListBuddyId(int partnerListBuddyId)
    {
        this.partnerListBuddyId = partnerListBuddyId;
    }

    /**
     *
     * @param partnerListBuddyIdString  string ID of the partner that authorized the session
     */
    public void setPartnerListBuddyIdString(String partnerListBuddyIdString)
    {
        this.partnerListBuddyIdString = partnerListBuddyIdString;
    }

    /**
     *
     * @return  the connection ID
     */
    public long getId()
    {
        return id;
    }

    /**
     *
     * @return  the connection type
     */
    public SessionType getConnectionType()
    {
        return connectionType;
    }

    /**
     *
     * @return  the entry's label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     *
     * @param label the new label
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     *
     * @return  the end state of the connection
     */
    public SessionState getResult()
    {
        return result;
    }

    /**
     *
     * @param result    the end state of the connection
     */
    public void setResult(SessionState result)
    {
        this.result = result;
    }

    /**
     *
     * @return  the target IP string of the connection
     */
    public String getTargetIp()
    {
        return targetIp;
    }

    /**
     *
     * @param buffer    the serialized connection entry
     * @return  the deserialized connection entry
     */
    public static ConnectionEntryWithIPs deserialize(final byte[] buffer)
    {
        // Stays null until construction succeeds, so an IO failure before that point returns null.
        ConnectionEntryWithIPs entry = null;
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            // Reads a single serialized Map keyed by field names such as m_DynGateID.
            ObjectInputStream ois = new ObjectInputStream(bais);

            Map<String, Object> map = null;
            try
            {
                // A Map is the expected shape; the cast is unchecked, so wrong value types fail
                // later with ClassCastException, which is not caught here.
                map = (Map<String, Object>) ois.readObject();
            }
            catch (NegativeArraySizeException e)
            {
                Logging.error("ConnectionEntryWithIPs", "error in deserialization: " + e.getMessage());
                return null;
            }


            // Unboxing throws NullPointerException if this key, m_PartnerListBuddyID or
            // m_PartnerListSession is missing; none of the catches handle it.
            long id = (Long) map.get("m_DynGateID");
            String ip = ((String) map.get("m_TargetIP"));

            SessionType type = (SessionType) map.get("m_ConnectionType");
            String password = (String) map.get("m_Password");

            entry = new ConnectionEntryWithIPs(id, password, type, ip);

            // Stored end time goes into startTime, and stored start time goes into endTime on the
            // last line. fromEntry and ConnectionHistory.onConnectionEnded use the same swapped
            // mapping, so keep all of them consistent.
            entry.setStartTime(((Date) map.get("m_EndTime")));
            entry.setPartnerListBuddyId(((Integer) map.get("m_PartnerListBuddyID")).intValue());
            entry.setPartnerListBuddyIdString((String) map.get("m_PartnerListBuddyIDString"));
            entry.setPartnerList(((Boolean) map.get("m_PartnerListSession")).booleanValue());
            entry.setResult((SessionState) map.get("m_SessionResult"));
            entry.setEndTime((Date) map.get("m_StartTime"));

        }
        catch (StreamCorruptedException e)
        {
            Logging.error("ConnectionEntryWithIPs", "ConnectionEntryWithIPs( byte[] ): could not deserialize object - StreamCorruptedExc : " + e.getMessage());
            return entry;
        }
        catch (IOException e)
        {
            Logging.error("ConnectionEntryWithIPs", "ConnectionEntryWithIPs( byte[] ): could not deserialize object - IOException: " + e.getMessage());
            return entry;
        }
        catch (ClassNotFoundException e)
        {
            Logging.error("ConnectionEntryWithIPs", "ConnectionEntryWithIPs( byte[] ): could not deserialize object - ClassNotFoundExc: " + e.getMessage());
            return entry;
        }
        catch (IllegalArgumentException e)
        {
            Logging.error("ConnectionEntryWithIPs", "error in deserialization: " + e.getMessage());
            return null;
        }

        return entry;
    }

    /**
     * converts an old connection entry to a new one
     * (legacy compatibility)
     * @param legacyEntry   the old entry
     * @return  the new entry created from the old one
     */
    static public ConnectionEntryWithIPs fromEntry(ConnectionEntry legacyEntry)
    {
        // Legacy ConnectionEntries do not store the IP of the target, so we supply a empty target IP
        ConnectionEntryWithIPs entry = new ConnectionEntryWithIPs(legacyEntry.getId(), legacyEntry.getPassword(), legacyEntry.getConnectionType(), "");
        // Swapped the same way as deserialize: legacy end time becomes startTime, and the legacy
        // start time becomes endTime.
        entry.setStartTime(legacyEntry.getEndTime());
        entry.setPartnerListBuddyId(legacyEntry.getPartnerListBuddyId());
        entry.setPartnerListBuddyIdString(legacyEntry.getPartnerListBuddyIdString());
        entry.setPartnerList(legacyEntry.isPartnerList());
        entry.setResult(legacyEntry.getResult());
        entry.setEndTime(legacyEntry.getStartTime());
        entry.setLabel(legacyEntry.getLabel());

        return entry;
    }

}

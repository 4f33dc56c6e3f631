/*
 * Keeps the connection history as in-memory lists and moves each connection from active to
 * completed. onConnectionStarted appends a new entry to activeEntries. onConnectionEnded finds
 * that entry by id, or by target IP for id 77, stamps its end data, moves it into
 * completedEntries, hands it to the writer and fires the history event through setValid(false).
 * The single instance is built lazily by getInstance, whose constructor runs loadHistory, so
 * completedEntries starts filled from the legacy string list and from the serialized byte-array
 * list. Each change to completedEntries is made while holding a lock on that list.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.SharedPreferences;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Class ConnectionHistory records finished connections and keeps the connection history list.
 *
 */
public class ConnectionHistory
{
	/**
	 * Created on the first getInstance call; every later call returns this same object.
	 */
	private static ConnectionHistory instance = null;

	/**
	 * Written only by setValid; onConnectionEnded sets it to false after each recorded end.
	 */
	private boolean valid = false;

	private final ConnectionHistoryWriter recorder;
	/**
	 * Connections that have started but not yet ended, in start order, so the newest one is last,
	 * which getCurrentEntry relies on.
	 */
	private final List<ConnectionEntryWithIPs> activeEntries;
	/**
	 * Holds finished entries and those loaded from preferences; each add and the password clearing
	 * lock on this list itself.
	 */
	private final List<ConnectionEntryWithIPs> completedEntries;
	private final List<ConnectionEntryWithIPs> pendingEntries;

	/**
	 * constructor
	 */
	private ConnectionHistory()
	{
		activeEntries = new LinkedList<ConnectionEntryWithIPs>();
		completedEntries = new LinkedList<ConnectionEntryWithIPs>();
		pendingEntries = new LinkedList<ConnectionEntryWithIPs>();
		// The lists are created before loadHistory runs, because loadHistory adds the loaded
		// entries to completedEntries.
		recorder = new ConnectionHistoryWriter();
		loadHistory();
	}

    public static ConnectionHistory getInstance()
    {
        if (instance == null)
        {
            instance = new ConnectionHistory();
        }
        return instance;
    }

    /**
     * Returns the most recently started connection that is still active, or null when none is
     * active.
     */
    public ConnectionEntryWithIPs getCurrentEntry()
    {
        if (activeEntries.size() > 0)
            return activeEntries.get(activeEntries.size() - 1);
        else
            return null;
    }

    public void onConnectionStarted(int connectionID, String password, SessionType type, String targetIP)
    {
        ConnectionEntryWithIPs entry = new ConnectionEntryWithIPs(connectionID, password, type, targetIP);
        // The start moment is stored in endTime, in line with the swapped mapping of onConnectionEnded.
        entry.setEndTime(new Date());
        // A second start with the same id adds another entry, and onConnectionEnded then removes
        // only the first match.
        activeEntries.add(entry);
    }

    public void onConnectionEnded(int connectionID, SessionState endState, String targetIP, String label)
    {
        Logging.info("ConnectionHistory", "************ connection with: " + String.valueOf(connectionID) + " ended **********************");

        boolean found = false;
        ConnectionEntryWithIPs entry = null;
        // connection ID 77 entries are matched by target IP
        if (connectionID == 77)
        {
            // Only the first entry whose target IP equals targetIP is taken, so two active entries
            // with the same IP end one at a time.
            for (ConnectionEntryWithIPs e : this.activeEntries)
            {
                if (e.getTargetIp().equals(targetIP))
                {
                    entry = e;
                    // Removing from the list being iterated works only because the loop breaks
                    // right after; continuing the loop would throw
                    // ConcurrentModificationException.
                    this.activeEntries.remove(e);
                    found = true;
                    break;
                }
            }
        }
        else
        {
            for (ConnectionEntryWithIPs e : this.activeEntries)
            {
                if (e.getId() == connectionID)
                {
                    entry = e;
                    this.activeEntries.remove(e);
                    found = true;
                    break;
                }
            }
        }

        if (found)
        {
            // The end moment goes into startTime, the counterpart of onConnectionStarted storing
            // the start moment in endTime.
            entry.setStartTime(new Date());
            entry.setResult(endState);
            entry.setLabel(label);

            synchronized (completedEntries)
            {
                completedEntries.add(entry);
            }

            // The entry is added to completedEntries before it is handed to the writer, and
            // setValid(false) then fires the history event.
            recorder.writeEntry(entry);
            setValid(false);
        }
        else
        {
            // An end without a matching active entry is only logged; nothing is added to
            // completedEntries and no event fires.
            Logging.error("ConnectionHistory", "connection ended: ConnectionEntry for" + String.valueOf(connectionID) + " not found");
        }

    }

    /**
     * Sets the password to the empty string on completed entries only; entries still in
     * activeEntries keep their password.
     */
    public void clearPasswords()
    {
        synchronized (completedEntries)
        {
            for (final ConnectionEntryWithIPs entry : completedEntries)
            {
                entry.setPassword("");
            }
        }
    }

    /**
     * Converted legacy entries are added first and new-format entries after them; completedEntries
     * is never cleared here, so a repeated call adds the same stored entries again.
     */
    public void loadHistory()
    {
        Logging.info("ConnectionHistory", "loading history....");

        List<ConnectionEntryWithIPs> transferList = new LinkedList<ConnectionEntryWithIPs>();

        SharedPreferences prefs = PreferenceHolder.getPreferences();
        String value = prefs.getString("RECENT_CONNECTION_LIST", "");
        // A non-empty preference value is blanked and nothing is parsed from it. Only the
        // EncryptedPreferenceManager copy is converted.
        if (value.length() > 0)
        {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("RECENT_CONNECTION_LIST", "");
            ed.commit();
        }
        else
        {
            // legacy compatibility:
            // - get and deserialize connections list
            // - move the entries into temporary transfer list
            // - convert the entries to new representation
            EncryptedPreferenceManager fm = EncryptedPreferenceManager.getInstance();
            value = fm.getString("RECENT_CONNECTION_LIST", "");
            // Splitting an empty value by "/" yields one empty element, so the loop adds nothing,
            // but temp.length is 1 and the stored value is still blanked below.
            String[] temp = value.split("/");
            for (int i = 0; i < temp.length; i++)
            {
                if (temp[i].length() > 0)
                {
                    ConnectionEntry e = new ConnectionEntry(temp[i]);
                    final ConnectionEntryWithIPs legacyEntry = ConnectionEntryWithIPs.fromEntry(e);
                    transferList.add(legacyEntry);
                }
            }

            if (temp.length > 0)
            {
                fm.putString("RECENT_CONNECTION_LIST", "");
            }
        }
        // move entries from transfer list to connections list
        for (final ConnectionEntryWithIPs entry : transferList)
        {
            synchronized (completedEntries)
            {
                completedEntries.add(entry);
            }
        }

        // load stored connection lists
        EncryptedPreferenceManager fm = EncryptedPreferenceManager.getInstance();

        byte[] defaultVal = {};
        // With nothing stored the buffer is empty, and the ObjectInputStream constructor then
        // throws EOFException, which is caught as an IOException and logged.
        byte[] buffer = fm.getByteArray("RECENT_CONNECTION_LIST_NEW", defaultVal);

        try
        {
            ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(buffer));
            // The stored value is an array of per-entry byte arrays, each decoded by
            // ConnectionEntryWithIPs.deserialize; a null result skips only that entry.
            byte[][] temp = (byte[][]) is.readObject();
            for (int i = 0; i < temp.length; i++)
            {
                final ConnectionEntryWithIPs entry = ConnectionEntryWithIPs.deserialize(temp[i]);
                if (entry != null)
                {
                    synchronized (completedEntries)
                    {
                        completedEntries.add(entry);
                    }
                }
                else
                {
                    Logging.error("ConnectionHistory", "loadConnectionHistory(): deserialization error");
                }
            }
        }
        catch (StreamCorruptedException e)
        {
            Logging.error("ConnectionHistory", "loadConnectionHistory(): StreamCorruptedException: " + e.getMessage());
        }
        catch (IOException e)
        {
            Logging.error("ConnectionHistory", "loadConnectionHistory(): IOException: " + e.getMessage());
        }
        catch (ClassNotFoundException e)
        {
            Logging.error("ConnectionHistory", "loadConnectionHistory(): ClassNotFoundException: " + e.getMessage());
        }

        Logging.info("ConnectionHistory", "... loading history done");
    }

    /**
     * Fires EVENT_CONNECTION_HISTORY_IS_VALID only when valid is set to false; setting it to true
     * fires nothing.
     */
    private void setValid(boolean valid)
    {
        this.valid = valid;
        if (!valid)
            EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_CONNECTION_HISTORY_IS_VALID);
    }
}

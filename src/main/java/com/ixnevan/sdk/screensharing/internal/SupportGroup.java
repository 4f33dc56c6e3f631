/*
 * Groups a support group's buddy sessions and instant support entries, each kept in a concurrent
 * map keyed by its ID. Sessions get a back-reference to the group on insertion, and
 * getSortedSessions returns a copy sorted by display name.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data object for the Buddy Sessions, Instant Support Sessions and Appearance of a Group
 */
public class SupportGroup implements BuddyListElement {
    
    public int id;
    public String displayName;
    int priority;
    public boolean visible = false;
    public boolean enabled = false;
    int maxBuddies = 0;
    int maxSessions = 0;
    int minSessions = 2;
    byte[] key = null;
    String label;
    
    private final Map<Integer, String> names = new ConcurrentHashMap<Integer, String>(3, 0.75f, 2);
    private final Map<Integer, Buddy> sessions = new ConcurrentHashMap<Integer, Buddy>(16, 0.75f, 2);
    private final Map<Integer, InstantSupportBuddy> buddies = new ConcurrentHashMap<Integer, InstantSupportBuddy>(3, 0.75f, 2);
    private final ArrayList<BuddyListElement> members = new ArrayList<BuddyListElement>();
    private final ArrayList<BuddyListElement> observers = new ArrayList<BuddyListElement>();
    
    /**
     * Copies the current values before sorting, so the returned list is independent of later map
     * changes.
     */
    public ArrayList<Buddy> getSortedSessions()
    {
        ArrayList<Buddy> sortedSessions = new ArrayList<Buddy>(sessions.values());
        Collections.sort(sortedSessions, BuddyListElement.displayNameComparator);
        return sortedSessions;
    }
    
    public void addSession(Buddy b)
    {
        // Adding with an existing ID replaces the earlier session; the group back-reference is set
        // here, but removeSession does not clear it.
        sessions.put(b.id, b);
        b.group = this;
    }
    
    public void addBuddy(InstantSupportBuddy b)
    {
        // Unlike addSession, this does not set the buddy's group.
        buddies.put(b.supportId, b);
    }
    
    public void removeSession(int id)
    {
        sessions.remove(id);
    }
    
    public void removeBuddy(int id)
    {
        buddies.remove(id);
    }
    
    public Buddy getSession(int id)
    {
        return sessions.get(id);
    }
    
    public Buddy findSessionByKey(long key)
    {
        // Key 0 is treated as no key and returns null; otherwise the first session with a matching
        // accountId in map iteration order is returned.
        if(key != 0)
        {
            for(Buddy buddy : sessions.values())
                if(buddy.accountId == key)
                    return buddy;
        }
        return null;
    }
    
    public InstantSupportBuddy getBuddy(int id)
    {
        return buddies.get(id);
    }
    
    @Override
    public String getDisplayName() {
        // A null or empty name falls back to the numeric ID, e.g. id 42 yields "42".
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        return String.valueOf(id);
    }
    
    @Override
    public String toString() {
        return this.getDisplayName();
    }
    
    public void putName(int partnerId, String partnerName)
    {
        names.put(partnerId, partnerName);
    }

}

/*
 * Holds one contact's identity, rights, connection details and a per-port map of machine records.
 * getDisplayName picks the first usable label and caches it. The machine methods read and write a
 * concurrent map keyed by port, so lookups, puts and removals for the same port all act on one
 * shared entry.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Buddy implements BuddyListElement
{
    public int id = 0;
    public long dyngateId = 0L;
    public int accountId = 0;
    public String alias;
    public SupportGroup group = null;
    public int groupId = 0;
    public String email;
    private byte[] publicKey;
    private byte[] password;
    public String note;
    public int rightsOutgoing = 0;
    public int rightsIncoming = 0;
    public int flags = 0;
    public int accountFeatures = 0;
    public boolean hadConnection = false;
    public boolean upgraded = false;
    public String name = "";
    public String login;
    public boolean enabled = true;
    public boolean selected = false;
    public ConnectionType connectionType;
    public StatusCodes.ConnectionState connectionState;
    public AccountType accountType;
    /**
     * Filled lazily by getDisplayName and not recomputed while non-null, so code that changes
     * alias, name or login must set this back to null to get a new label.
     */
    public String cachedDisplayName = null;

    private Map<Integer, MachineInfo> machines;

    public Buddy()
    {
        accountType = AccountType.Undefined;
        connectionType = ConnectionType.Undefined;
        machines = new ConcurrentHashMap<>(4, 0.75F, 2);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(30);
        builder.append("Buddy id=").append(this.id);
        builder.append(" alias=").append(alias);
        builder.append(" dyngateID=").append(dyngateId);
        builder.append(" accountID=").append(this.accountId);
        
        return builder.toString();
    }

    @Override
    public String getDisplayName()
    {
        if (cachedDisplayName == null)
        {
            // Order of preference is alias, name, login, then the dyngate id unless zero, else the
            // account id; e.g. empty alias and name, null login, dyngateId 0 and accountId 42 give
            // "42".
            if ((alias != null) && (alias.length() > 0))
            {
                cachedDisplayName = alias;
            }
            else if ((name != null) && (name.length() > 0))
            {
                cachedDisplayName = name;
            }
            else if ((login != null) && (login.length() > 0))
            {
                cachedDisplayName = login;
            }
            else
            {
                if (dyngateId != 0L)
                    cachedDisplayName = String.valueOf(dyngateId);
                else
                {
                    cachedDisplayName = String.valueOf(accountId);
                }
            }
        }

        return cachedDisplayName;
    }

    /**
     * Returns the machine stored under this port; when none exists, stores a new empty MachineInfo
     * under that port and returns it.
     */
    public MachineInfo getOrCreateMachine(int port)
    {
        Map<Integer, MachineInfo> mapref = this.machines;
        MachineInfo mi = mapref.get(port);
        if (mi == null)
        {
            mi = new MachineInfo();
            mapref.put(port, mi);
        }
        return mi;
    }

    public void removeMachine(int port)
    {
        Map<Integer, MachineInfo> mapref = this.machines;
        mapref.remove(Integer.valueOf(port));
    }

    public void putMachine(MachineInfo machine)
    {
        // Keyed by the machine's own port field, so it replaces any entry that getOrCreateMachine
        // or an earlier put left for that port.
        this.machines.put(machine.port, machine);
    }

    public MachineInfo getMachine(int port)
    {
        Map<Integer, MachineInfo> mapref = this.machines;
        // Null when no machine is stored for the port.
        return mapref.get(port);
    }

    public void setPublicKey(byte[] key) {
        publicKey = key;
    }

    public void setPassword(byte[] pw) {
        password = pw;
    }

}

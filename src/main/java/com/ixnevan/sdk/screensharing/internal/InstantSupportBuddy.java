/*
 * Represents an instant support session as a buddy-list entry, filled from a BuddyCommand
 * response. create builds an instance only from a query or created response, sets supportId and
 * encryptedPassword once, and then both create and update go through applyResponse to refresh the
 * remaining public fields. update refuses a response whose session ID differs from this one. The
 * display name is cached and recomputed after each applyResponse, falling back to a formatted
 * support ID when there is no customer name.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class InstantSupportBuddy implements BuddyListElement {
    
    private SupportGroup group;
    
    public String waitingMessage;
    public String customApi;
    public int assignedAccountId;
    public int dyngateId;
    public long createdAt;
    public long validUntil;
    public long assignedAt;
    public int supportId;
    public String label;
    public long closedAt;
    public int creatorAccountId;
    public byte[] encryptedPassword;
    public String password;
    public byte state;
    public int clientIdSupporter;
    public String endCustomerName;
    public String description;
    public String endCustomerEmail;
    public int groupId;
    public int creatorCompanyId;
    
    private boolean initialized = false;
    private String cachedName;
    
    @Override
    public String getDisplayName() {
        // The name is computed lazily and kept until applyResponse clears it, so a direct
        // assignment to the public endCustomerName field is not reflected until then.
        if(cachedName == null)
        {
            if(!HelperFuncs.isEmpty(endCustomerName))
                cachedName = this.endCustomerName;
            else
                cachedName = formatSupportId(this.supportId);
        }
        return cachedName;
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SupportId=").append(this.supportId);
        b.append(" name=").append(this.endCustomerName);
        b.append(" dyngateID=").append(this.dyngateId);
        return b.toString();
    }

    public void setInitialized(boolean initialized) {this.initialized = initialized;}
    public void setGroup(SupportGroup group) {this.group = group;}
    
    /**
     * Copies all remaining attributes from the response; supportId and encryptedPassword are not
     * touched here, so they keep the values set in create.
     */
    private void applyResponse(final BuddyCommand resp)
    {
        this.groupId = resp.getIntField(CommandCode.InstantSupportAttribute.GroupID).value;
        this.description = resp.getStringField(CommandCode.InstantSupportAttribute.Description).payload;
        this.waitingMessage = resp.getStringField(CommandCode.InstantSupportAttribute.WaitingMessage).payload;
        this.customApi = resp.getStringField(CommandCode.InstantSupportAttribute.CustomAPI).payload;
        this.assignedAccountId = resp.getIntField(CommandCode.InstantSupportAttribute.AssignedAccountID).value;
        this.clientIdSupporter = resp.getIntField(CommandCode.InstantSupportAttribute.ClientIDSupporter).value;
        this.dyngateId = resp.getIntField(CommandCode.InstantSupportAttribute.ClientIDCustomer).value;
        this.state = resp.getByteField(CommandCode.InstantSupportAttribute.State).value;
        this.creatorAccountId = resp.getIntField(CommandCode.InstantSupportAttribute.CreatorAccountID).value;
        this.creatorCompanyId = resp.getIntField(CommandCode.InstantSupportAttribute.CreatorCompanyID).value;
        this.endCustomerEmail = resp.getStringField(CommandCode.InstantSupportAttribute.EndCustomerEmail).payload;
        this.endCustomerName = resp.getStringField(CommandCode.InstantSupportAttribute.EndCustomerName).payload;
        // Clearing the cache makes the next getDisplayName pick up the new customer name or fall
        // back to the formatted ID.
        this.cachedName = null;
        
        // Timestamps arrive as text with a four-digit year, month and day, a literal T, then hour,
        // minute and second; the format is built per call and parses in the device's default time
        // zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        
        try {
            final EmptyStringParam field = resp.getStringField(CommandCode.InstantSupportAttribute.ValidUntil);
            // A field code of zero or less means the attribute is absent; absent and unparsable
            // timestamps both become 0 milliseconds.
            if (field.code > 0)
                validUntil = format.parse(field.payload).getTime();
            else
                validUntil = 0;
        } catch (final ParseException e) {
            validUntil = 0;
        }
        
        try {
            final EmptyStringParam field = resp.getStringField(CommandCode.InstantSupportAttribute.CreatedAt);
            if (field.code > 0)
                createdAt = format.parse(field.payload).getTime();
            else
                createdAt = 0;
        } catch (final ParseException e) {
            createdAt = 0;
        }
        
        try {
            final EmptyStringParam field = resp.getStringField(CommandCode.InstantSupportAttribute.AssignedAt);
            if (field.code > 0)
                assignedAt = format.parse(field.payload).getTime();
            else
                assignedAt = 0;
        } catch (final ParseException e) {
            assignedAt = 0;
        }
        
        try {
            final EmptyStringParam field = resp.getStringField(CommandCode.InstantSupportAttribute.ClosedAt);
            if (field.code > 0)
                closedAt = format.parse(field.payload).getTime();
            else
                closedAt = 0;
        } catch (final ParseException e) {
            closedAt = 0;
        }
    }
    
    public void update(final BuddyCommand resp)
    {
        // A response carrying a different InstantSupportID is logged and ignored, leaving this
        // object unchanged.
        if(this.supportId != resp.getIntField(CommandCode.InstantSupportAttribute.InstantSupportID).value) {
            Logging.error("InstantSupportBuddy", "Tried to update wrong instant support session!");
            return;
        }
        
        applyResponse(resp);
    }
    
    public static InstantSupportBuddy create(final BuddyCommand resp)
    {
        InstantSupportBuddy result = null;
        
        // Returns null, after logging, when resp is null or carries any other command code, so
        // callers must check the result.
        if(resp != null && (resp.getCommandCode() == CommandCode.QueryInstantSupportResponse ||
                            resp.getCommandCode() == CommandCode.InstantSupportCreated)) {
            result = new InstantSupportBuddy();
            result.supportId = resp.getIntField(CommandCode.InstantSupportAttribute.InstantSupportID).value;
            result.encryptedPassword = resp.getBytesField(CommandCode.InstantSupportAttribute.EncryptedPassword).payload;
            result.applyResponse(resp);
        } else {
            Logging.error("InstantSupportBuddy", "Failed to create buddy. Empty or wrong command type.");
        }
        
        return result;
    }
    
    /**
     * Zero-pads to eight digits, then adds two dashes and a leading 's'; for 1234567 the steps
     * give 01234567, 01-234567, 01-234-567 and finally s01-234-567.
     */
    public static final String formatSupportId(int supportId) {
        StringBuilder b = new StringBuilder(String.format("%08d", supportId));
        b.insert(2, '-').insert(6, '-').insert(0, 's');
        return b.toString();
    }
    
}

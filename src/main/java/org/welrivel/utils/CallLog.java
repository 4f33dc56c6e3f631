/*
 * Holds one call history entry as a mutable record: when the call happened, how long it lasted,
 * the remote number, its direction, whether this side hung up, the SIP status code and text, a
 * call record string and the account. A record is built either from explicit values or from a
 * ContentValues row keyed by column names. It is then read and changed through plain getters and
 * setters that check nothing.
 */
package org.welrivel.utils;

import android.content.ContentValues;

import java.util.Date;

public class CallLog {

    private int _id; // id db_record
    private Date date;
    private int duration;
    private String number;

    /**
     * Comes from the row's call type rather than being stored directly, so it cannot tell a missed
     * call from an answered incoming one.
     */
    private boolean isIncoming;
    private boolean localHangUp;

    private int statusCode;
    private String statusText;
    private String callRecord;

    private String accountId;

    /**
     * Stores every argument as given, with no null or range checks; the Date is kept by reference,
     * so later changes to that object show through getDate.
     */
    public CallLog(int _id, Date date, int duration, String number, boolean isIncoming, boolean localHangUp, int statusCode, String statusText, String callrecord, String accountId) {
        this._id = _id;
        this.date = date;
        this.duration = duration;
        this.number = number;
        this.isIncoming = isIncoming;
        this.localHangUp = localHangUp;
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.callRecord = callrecord;
        this.accountId = accountId;
    }


    /**
     * Reads each column only when its key is present; a missing column leaves the field at its
     * Java default, so a row holding only a number gives _id 0, date null and isIncoming false.
     */
    public CallLog(ContentValues cv) {

        Integer intField;
        Long longField;
        String strField;

        intField = cv.getAsInteger("_id");
        if (intField != null) {
            _id = intField;
        }

        // The column holds milliseconds since the epoch.
        longField = cv.getAsLong("date");
        if (longField != null) {
            date = new Date(longField);
        }

        intField = cv.getAsInteger("duration");
        if (intField != null) {
            duration = intField;
        }

        strField = cv.getAsString("number");
        if (strField != null) {
            number = strField;
        }

        // Both INCOMING_TYPE and MISSED_TYPE give true; any other type, such as outgoing, gives
        // false.
        intField = cv.getAsInteger("type");
        if (intField != null) {
            isIncoming = intField == android.provider.CallLog.Calls.INCOMING_TYPE
                    || intField == android.provider.CallLog.Calls.MISSED_TYPE;
        }

        intField = cv.getAsInteger("is_local_hangup");
        if (intField != null) {
            // Only exactly 1 means a local hang-up; 0, 2 or -1 all give false.
            localHangUp = intField == 1;
        }

        intField = cv.getAsInteger("status_code");
        if (intField != null) {
            statusCode = intField;
        }

        strField = cv.getAsString("status_text");
        if (strField != null) {
            statusText = strField;
        }

        // The call_record_fail column is what fills callRecord; no other key feeds this field.
        strField = cv.getAsString("call_record_fail");
        if (strField != null) {
            callRecord = strField;
        }

        strField = cv.getAsString("account_id");
        if (strField != null) {
            accountId = strField;
        }

    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public void setIncoming(boolean isIncoming) {
        this.isIncoming = isIncoming;
    }

    public boolean isLocalHangUp() {
        return localHangUp;
    }

    public void setLocalHangUp(boolean localHangUp) {
        this.localHangUp = localHangUp;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getCallRecord() {
        return callRecord;
    }

    public void setCallRecord(String callRecord) {
        this.callRecord = callRecord;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}

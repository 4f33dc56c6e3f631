/*
 * Holds one system log record: uid, level, timestamp, process id and name, and message. Every
 * field is final and set once by the constructor, and the getters expose them unchanged.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SystemLogEntry {
    final private int uid;
    final private LogLevel logLevel;
    final private long timestamp;
    final private int processId;
    final private String processName;
    final private String message;

    public SystemLogEntry(int uid,
                          LogLevel logLevel,
                          long timestamp,
                          int processId,
                          String processName,
                          String message){
        this.uid = uid;
        this.logLevel = logLevel;
        this.timestamp = timestamp;
        this.processId = processId;
        this.processName = processName;
        this.message = message;
    }

    public final int  getUid(){
        return this.uid;
    }

    public final LogLevel getLogLevel(){
        return this.logLevel;
    }

    public final long getTimestamp(){
        return this.timestamp;
    }

    public final int getProcessId(){
        return this.processId;
    }

    public final String getProcessName(){
        return this.processName;
    }

    public final String getMessage(){
        return this.message;
    }

    /**
     * Builds a single line such as "SystemLog: UID = '1000', LogLevel = 'Info', Timestamp = '5',
     * ProcessId = '42', ProcessName = 'app', Message = 'hi'". A null level, process name or
     * message prints as null; the level prints by its enum name.
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();

        builder.append("SystemLog: ");
        builder.append("UID = '").append(this.uid).append("', ");
        builder.append("LogLevel = '").append(this.logLevel != null ? this.logLevel.name(): "null").append("', ");
        builder.append("Timestamp = '").append(this.timestamp).append("', ");
        builder.append("ProcessId = '").append(this.processId).append("', ");
        builder.append("ProcessName = '").append(this.processName != null ? this.processName : "null").append("', ");
        builder.append("Message = '").append(this.message != null ? this.message: "null").append('\'');

        return builder.toString();
    }
}

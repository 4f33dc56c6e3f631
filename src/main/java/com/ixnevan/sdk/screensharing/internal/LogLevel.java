/*
 * Log severities with codes spaced by 100, from Unknown at 0 to CritialError at 500.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum LogLevel {
    Unknown      (0),
    Debugging    (100),
    Info         (200),
    Warning      (300),
    Error        (400),
    CritialError (500);
    
    private final int value;

    LogLevel(int value){
        this.value = value;
        
    }

    /**
     * Returns the fixed code, such as 300 for Warning.
     */
    public int getCode(){
        return this.value;
    }
}

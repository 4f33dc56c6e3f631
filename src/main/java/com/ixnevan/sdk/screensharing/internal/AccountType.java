/*
 * Maps account-type codes to constants through an array filled at class load; fromCode returns
 * Undefined for codes outside the array's bounds.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum AccountType {
    Undefined(0),
    RegularAccount(1),
    ATemporaryCQSAccount(2);

    private final int code;
    static AccountType[] BY_CODE = new AccountType[values().length + 1];

    private AccountType(int code) {
        this.code = (byte) code;
    }

    public final int getCode() {
        return this.code;
    }

    public static final AccountType fromCode(int code) {
        AccountType type;
        try {
            type = BY_CODE[code];
        } catch (ArrayIndexOutOfBoundsException e) {
            type = Undefined;
        }

        return type;
    }

    static {
        // BY_CODE is declared above this block, so it exists before the loop stores each constant
        // at its code's index.
        AccountType[] values = values();
        int len = values.length;

        for (int i = 0; i < len; ++i) {
            AccountType type = values[i];
            BY_CODE[type.getCode()] = type;
        }

    }
}

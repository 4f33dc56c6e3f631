/*
 * Block states with codes 0 to 2. fromValue maps a code back through a table filled at class load
 * and returns NotBlocked for any code outside that range.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum InputBlockState {

    NotBlocked(0),
    InputBlocked(1),
    BlackScreen(2);

    private static final int COUNT = InputBlockState.values().length;
    private static final InputBlockState[] BY_VALUE = new InputBlockState[COUNT];
    static
    {
        for (InputBlockState value : InputBlockState.values())
        {
            // Indexing by value needs codes to run from 0 to COUNT-1 without gaps.
            BY_VALUE[value.value] = value;
        }
    }

    private final int value;

    private InputBlockState(int value) { this.value = value; }

    public static InputBlockState fromValue(int value)
    {
        if (value < 0 || value >= COUNT)
        {
            return NotBlocked;
        }
        return BY_VALUE[value];
    }
}

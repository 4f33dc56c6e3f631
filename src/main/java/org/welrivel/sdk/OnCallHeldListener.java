package org.welrivel.sdk;

import java.util.EventListener;

public interface OnCallHeldListener extends EventListener {

    /**
     * Enum to describe current hold state.
     *
     */
    enum HoldState {
        /**
         * No hold state.
         */
        NONE(0),

        /** 
         * Call is active. 
         */
        ACTIVE(1),

        /**
         * Local hold at the call. 
         */
        LOCAL_HOLD(2),

        /**
         * Remote hold at the call.  
         */
        REMOTE_HOLD(3),

        /**
         * Error with call state 
         */
        ERROR(4);

        private int value;

        /**
         * Each state carries a fixed int; getByValue relies on these staying unique.
         */
        private HoldState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for any value not in 0 to 4, so callers must check before use.
         */
        public static HoldState getByValue(int value) {
            for(HoldState e : HoldState.values()) {
                if(e.getValue() == value)
                    return e;
            }
            return null;
        }

    }

    /**
     * onCallHeld is called with the hold state of a call.
     * 
     */
    void onCallHeld(HoldState state);

}

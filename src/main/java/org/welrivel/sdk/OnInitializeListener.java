/*
 * Callback contract for reporting initialization progress, where each report pairs a numbered
 * state with a message.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnInitializeListener extends EventListener{

    public enum InitializeState {
        START(1), INFO(2), WARNING(3), SUCCESS(4), FAIL(5);

        private int value;

        private InitializeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants, returning null for a code with no match, such as 0 or
         * 6.
         */
        public static InitializeState valueOf(int value) {
            for(InitializeState e : InitializeState.values()) {
                if(e.getValue() == value)
                    return e;
            }
            return null;
        }

    };

    public static final String INITIALSZE_STATE = "init_state";

    public void onInitializeState(final InitializeState initState, final String message);


}

/*
 * Defines list elements that expose a display name, and a shared comparator that sorts them by
 * that name ignoring case.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.Comparator;

public interface BuddyListElement {

    public static final DisplayNameComparator displayNameComparator = new DisplayNameComparator();

    String getDisplayName();

    static class DisplayNameComparator implements Comparator<BuddyListElement>
    {
        private DisplayNameComparator()
        {
        }

        /**
         * Null elements and elements with a null name sort after valid ones and are logged as
         * errors. object1 is checked first, so when both are invalid the result is 1.
         */
        @Override
        public int compare(BuddyListElement object1, BuddyListElement object2)
        {
            if (object1 == null || object1.getDisplayName() == null)
            {
                Logging.error("BuddyListElement", "object1 or displayname is null");
                return 1;
            }
            if (object2 == null || object2.getDisplayName() == null)
            {
                Logging.error("BuddyListElement", "object2 or displayname is null");
                return -1;
            }
            return object1.getDisplayName().compareToIgnoreCase(object2.getDisplayName());
        }
    }

}

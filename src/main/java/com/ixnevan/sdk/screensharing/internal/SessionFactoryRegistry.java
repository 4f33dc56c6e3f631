/*
 * Process-wide holder for one SessionFactory. create delegates to it and returns null while no
 * factory is set, and calling setFactory again replaces the previous one.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SessionFactoryRegistry {

    public interface SessionFactory {
        SessionCallback create(BuddyItem properties, SessionController controller);
    }

    private static SessionFactory factory = null;

    public static void setFactory(SessionFactory factory_) {
        factory = factory_;
    }

    public static SessionCallback create(BuddyItem buddyItem, SessionController controller) {
        return factory != null ? factory.create(buddyItem, controller) : null;
    }

}

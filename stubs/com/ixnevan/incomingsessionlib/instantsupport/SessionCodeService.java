package com.ixnevan.incomingsessionlib.instantsupport;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's session-code service, which the core reaches over the keep-alive
 * connection. It opens session codes (service cases): for a supporter (open), or for a custom
 * configuration id (openForConfig, which gives the code made last time for that configuration back
 * while it is still open). A device registers a code to be reached by it; registering is refused for
 * an unknown, expired or closed code, with the error codes of InstantSupportProvider.InstantSupportError;
 * registrations last until unregistered or until the device's keep-alive connection ends.
 */
public final class SessionCodeService {
    /** InstantSupportProvider.InstantSupportError codes. */
    public static final int OK = 0, ID_INVALID = 1, EXPIRED = 2, CLOSED = 3;

    private static final long DEFAULT_VALIDITY = 24 * 60 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Case {
        final String configId;
        final long expiresAt;
        boolean closed;
        boolean registered;

        Case(String configId, long validMillis) {
            this.configId = configId;
            this.expiresAt = System.currentTimeMillis() + validMillis;
        }

        int state() {
            return closed ? CLOSED : System.currentTimeMillis() >= expiresAt ? EXPIRED : OK;
        }
    }

    private static final Map<Integer, Case> cases = new HashMap<>();

    private SessionCodeService() {
    }

    /** Opens a service case for a supporter; the code is valid for validMillis. */
    public static synchronized int open(long validMillis) {
        return add(new Case(null, validMillis));
    }

    /** The code for a configuration: lastCode again when it was made for it and is still open. */
    public static synchronized int openForConfig(String configId, int lastCode) {
        Case last = cases.get(lastCode);
        if (last != null && configId.equals(last.configId) && last.state() == OK) {
            return lastCode;
        }
        return add(new Case(configId, DEFAULT_VALIDITY));
    }

    /** The supporter closes the service case. */
    public static synchronized void close(int code) {
        Case c = cases.get(code);
        if (c != null) {
            c.closed = true;
            c.registered = false;
        }
    }

    public static synchronized int register(int code) {
        Case c = cases.get(code);
        int state = c == null ? ID_INVALID : c.state();
        if (state == OK) {
            c.registered = true;
        }
        return state;
    }

    public static synchronized void unregister(int code) {
        Case c = cases.get(code);
        if (c != null) {
            c.registered = false;
        }
    }

    /** The device's keep-alive connection has ended, and its registrations with it. */
    public static synchronized void deviceOffline() {
        for (Case c : cases.values()) {
            c.registered = false;
        }
    }

    public static synchronized boolean isRegistered(int code) {
        Case c = cases.get(code);
        return c != null && c.registered && c.state() == OK;
    }

    private static int add(Case c) {
        int code;
        do {
            code = 10000000 + RANDOM.nextInt(90000000);
        } while (cases.containsKey(code));
        cases.put(code, c);
        return code;
    }
}

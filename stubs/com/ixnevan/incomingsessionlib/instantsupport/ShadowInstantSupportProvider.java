package com.ixnevan.incomingsessionlib.instantsupport;

import com.ixnevan.teamviewerlib.network.ShadowNetwork;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native instant support provider behind InstantSupportProvider: it registers and
 * unregisters the device's session code with the session-code service over the keep-alive connection
 * (NotSent while offline) and reports on the core thread, as the core calls back:
 * onRegistrationFinished(Success), or onInstantSupportError(IDInvalid / Expired / Closed) when the
 * service refuses the code; onUnregistrationFinished. Nothing is reported once released.
 */
@DoNotInstrument
@Implements(InstantSupportProvider.class)
public class ShadowInstantSupportProvider {
    private static final int SUCCESS = 1, NOT_SENT = 2;

    private static final Map<Long, InstantSupportProvider> providers = new HashMap<>();
    private static long lastHandle;

    @Implementation
    protected static synchronized long jniCreate(InstantSupportProvider obj) {
        providers.put(++lastHandle, obj);
        return lastHandle;
    }

    @Implementation
    protected static void jniRegister(final long nativeInstance, final int sessionCode) {
        ShadowNetwork.post(() -> {
            if (!ShadowNetwork.isConnected()) {
                callBack(nativeInstance, "onRegistrationFinished", NOT_SENT);
                return;
            }
            int refusal = SessionCodeService.register(sessionCode);
            if (refusal == SessionCodeService.OK) {
                callBack(nativeInstance, "onRegistrationFinished", SUCCESS);
            } else {
                InstantSupportProvider provider = provider(nativeInstance);
                if (provider != null) {
                    ReflectionHelpers.callInstanceMethod(provider, "onInstantSupportError",
                            ClassParameter.from(int.class, refusal),
                            ClassParameter.from(String.class, "session code " + sessionCode + " refused"));
                }
            }
        });
    }

    @Implementation
    protected static void jniUnregister(final long nativeInstance, final int sessionCode) {
        ShadowNetwork.post(() -> {
            if (!ShadowNetwork.isConnected()) {
                callBack(nativeInstance, "onUnregistrationFinished", NOT_SENT);
                return;
            }
            SessionCodeService.unregister(sessionCode);
            callBack(nativeInstance, "onUnregistrationFinished", SUCCESS);
        });
    }

    @Implementation
    protected static synchronized void jniRelease(long nativeInstance) {
        providers.remove(nativeInstance);
    }

    private static synchronized InstantSupportProvider provider(long nativeInstance) {
        return providers.get(nativeInstance);
    }

    private static void callBack(long nativeInstance, String method, int result) {
        InstantSupportProvider provider = provider(nativeInstance);
        if (provider != null) {
            ReflectionHelpers.callInstanceMethod(provider, method, ClassParameter.from(int.class, result));
        }
    }
}

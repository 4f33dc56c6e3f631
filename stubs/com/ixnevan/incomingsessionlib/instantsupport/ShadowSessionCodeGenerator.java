package com.ixnevan.incomingsessionlib.instantsupport;

import com.ixnevan.teamviewerlib.network.ShadowNetwork;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native session code generation behind SessionCodeGenerator. The core reads the
 * downloaded configuration (the JSON file ConfigLoader unpacks into the folder it is given;
 * Error_InvalidConfig when it is missing or no JSON object), then asks the session-code service over the keep-alive connection for
 * the configuration's code, passing the last code made (Error_CreationFailed while offline), and
 * reports through onGenerationFinished on the core thread, unless the generator was released.
 */
@DoNotInstrument
@Implements(SessionCodeGenerator.class)
public class ShadowSessionCodeGenerator {
    private static final int SUCCESS = 0, INVALID_CONFIG = 2, CREATION_FAILED = 4;

    private static final Map<Long, SessionCodeGenerator> generators = new HashMap<>();
    private static final Map<Long, String> configIds = new HashMap<>();
    private static long lastHandle;

    @Implementation
    protected static synchronized long jniCreate(SessionCodeGenerator obj, String configID) {
        generators.put(++lastHandle, obj);
        configIds.put(lastHandle, configID);
        return lastHandle;
    }

    @Implementation
    protected static void jniCreateSessionCode(final long nativeInstance, final String configFilePath, String name, String description, final int lastSessionCode) {
        ShadowNetwork.post(() -> {
            String configId;
            synchronized (ShadowSessionCodeGenerator.class) {
                configId = configIds.get(nativeInstance);
            }
            int code = 0;
            int result;
            if (!isValidConfig(new File(configFilePath, "TeamViewer.json"))) {
                result = INVALID_CONFIG;
            } else if (!ShadowNetwork.isConnected()) {
                result = CREATION_FAILED;
            } else {
                code = SessionCodeService.openForConfig(configId, lastSessionCode);
                result = SUCCESS;
            }
            SessionCodeGenerator generator;
            synchronized (ShadowSessionCodeGenerator.class) {
                generator = generators.get(nativeInstance);
            }
            if (generator != null) {
                ReflectionHelpers.callInstanceMethod(generator, "onGenerationFinished",
                        ClassParameter.from(int.class, result), ClassParameter.from(int.class, code));
            }
        });
    }

    @Implementation
    protected static synchronized void jniRelease(long nativeInstance) {
        generators.remove(nativeInstance);
        configIds.remove(nativeInstance);
    }

    private static boolean isValidConfig(File configJson) {
        try {
            new JSONObject(new String(Files.readAllBytes(configJson.toPath()), StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}

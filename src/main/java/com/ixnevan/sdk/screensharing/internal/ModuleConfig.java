/*
 * Holds one process-wide factory that answers whether a module type is available; setFactory
 * replaces it.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

public class ModuleConfig {

    public interface Factory {
        boolean isAvailable(final ModuleType type);
    }

    private static ModuleConfig.Factory factory = null;

    public static void setFactory(ModuleConfig.Factory factory) {
        ModuleConfig.factory = factory;
    }

    public static boolean isModuleAvailable(final ModuleType type) {
        boolean result = false;
        // With no factory set, every module reports unavailable and an error is logged.
        if (factory != null) {
            result = factory.isAvailable(type);
        } else {
            Logging.error("RSServerModuleFactory", "no factory!");
        }
        return result;
    }

}

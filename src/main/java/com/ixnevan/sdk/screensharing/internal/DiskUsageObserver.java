/*
 * Samples total and free space of the internal data directory and an external card path, in kB, on
 * a periodic tick. It tells listeners only when a value changes. ManagedResourceHandler supplies
 * isAcquired and notifyListeners, and createMonitor hands it a DiskUsageTask. The task resolves
 * the external path in onStart and reuses it on every tick. onStop drops the path and the cached
 * readings, so after a restart the first tick reports again even if nothing changed.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.ixnevan.corelib.logging.Logging;

class DiskUsageObserver extends ManagedResourceHandler {
    /**
     * Uses the byte-based StatFs getters. readDiskUsage constructs this wrapper only when SDK_INT
     * is at least 18, so older devices never reach these calls.
     */
    @TargetApi(18)
    public static class StatFsApi18 {
        private final StatFs statFs;

        private StatFsApi18(String path) {
            statFs = new StatFs(path);
        }

        private long getAvailableBytes() {
            return statFs.getAvailableBytes();
        }

        private long getTotalBytes() {
            return statFs.getTotalBytes();
        }
    }
    public static class StatFsLegacy {
        private final StatFs statFs;

        private StatFsLegacy(String path) {
            statFs = new StatFs(path);
        }

        private long getAvailableBytes() {
            // The long cast makes the product 64-bit: 2,000,000 blocks of 4096 bytes gives
            // 8,192,000,000, which would overflow an int multiplication.
            return statFs.getAvailableBlocks() * (long)statFs.getBlockSize();
        }

        private long getTotalBytes() {
            return statFs.getBlockCount() * (long)statFs.getBlockSize();
        }
    }
    class DiskUsageTask extends PeriodicMonitor {
        /**
         * Last reading sent for each type; null means nothing has been sent yet, so the next
         * reading for that type is always reported.
         */
        private LongArrayValue internalUsage;
        private LongArrayValue externalUsage;
        private String externalPath;

        public DiskUsageTask() {
            internalUsage = null;
            externalUsage = null;
            externalPath = null;
        }


        @Override
        protected void onStart() {
            // Resolved once per start and reused by every tick until onStop clears it.
            externalPath = MonitorUtils.getExternalSdPath();
            super.onStart();
        }


        @Override
        protected void onStop() {
            super.onStop();
            // Clearing the caches after super.onStop makes the first tick after a restart notify
            // again.
            internalUsage = null;
            externalUsage = null;
            externalPath = null;
        }


        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

        @Override
        protected void onTick() {
            // Each type is read only while a consumer holds it, so an unacquired type costs no
            // StatFs call.
            if (DiskUsageObserver.this.isAcquired(SystemInfoType.DiskUsageInternal)) {
                LongArrayValue usage = new LongArrayValue(readDiskUsage(Environment.getDataDirectory().getAbsolutePath()));
                if (updateUsage(SystemInfoType.DiskUsageInternal, usage)) {
                    DiskUsageObserver.this.notifyListeners(SystemInfoType.DiskUsageInternal, usage);
                }
            }
            if (DiskUsageObserver.this.isAcquired(SystemInfoType.DiskUsageExternal)) {
                // An unwritable external path is reported as {0, 0}; updateUsage lets that through
                // only once until the path becomes usable again.
                if (MonitorUtils.canWritePath(externalPath)) {
                    LongArrayValue usage = new LongArrayValue(readDiskUsage(externalPath));
                    if (updateUsage(SystemInfoType.DiskUsageExternal, usage)) {
                        DiskUsageObserver.this.notifyListeners(SystemInfoType.DiskUsageExternal, usage);
                    }
                } else {
                    LongArrayValue usage = new LongArrayValue(new long[] {0, 0});
                    if (updateUsage(SystemInfoType.DiskUsageExternal, usage)) {
                        DiskUsageObserver.this.notifyListeners(SystemInfoType.DiskUsageExternal, usage);
                    }
                }
            }
        }

        private long[] readDiskUsage(String path) {
            try {
                // result[0] is total kB and result[1] is available kB; integer division truncates,
                // so 1536 bytes becomes 1.
                long[] result; //size in kB and available in kB

                if (android.os.Build.VERSION.SDK_INT >= 18) {
                    final StatFsApi18 statFs = new StatFsApi18(path);

                    result = new long[] {
                            statFs.getTotalBytes() / 1024,
                            statFs.getAvailableBytes() / 1024
                    };
                } else {
                    final StatFsLegacy statFs = new StatFsLegacy(path);

                    result = new long[] {
                            statFs.getTotalBytes() / 1024,
                            statFs.getAvailableBytes() / 1024
                    };
                }

                return result;
            } catch (IllegalArgumentException e) {} //No Sd-Card
            Logging.warning("ObserverDiskUsage", "Could not read disk usage information.");
            return new long[] { 0, 0 };
        }

        /**
         * Compares element by element; arrays of different length count as different.
         */
        private boolean sameValues(long[] array1, long[] array2) {
            if (array1.length != array2.length) return false;
            for (int i = 0; i < array1.length; i++)
                if (array1[i] != array2[i]) return false;
            return true;
        }

        /**
         * Returns true and stores the new reading when none is cached or it differs; an identical
         * reading returns false. An unexpected type is logged and returns true without caching, so
         * it is reported on every tick.
         */
        private boolean updateUsage(SystemInfoType type, LongArrayValue usage) {
            switch (type) {
                case DiskUsageInternal:
                    if (internalUsage == null || (!sameValues(internalUsage.getArray(), usage.getArray()))) {
                        internalUsage = usage;
                        return true;
                    }
                    break;
                case DiskUsageExternal:
                    if (externalUsage == null || (!sameValues(externalUsage.getArray(), usage.getArray()))) {
                        externalUsage = usage;
                        return true;
                    }
                    break;
                default:
                    Logging.error("ObserverDiskUsage", "Unknown enum! " + type.getCode());
                    return true;
            }
            return false;
        }
    }


    public DiskUsageObserver(MessageListener mainListener) {
        // The handler manages exactly these two system info types.
        super(mainListener, new SystemInfoType[]{SystemInfoType.DiskUsageInternal, SystemInfoType.DiskUsageExternal});
    }

    @Override
    protected AbstractMonitor createMonitor() {
        // Each call builds a fresh task whose caches start empty.
        return new DiskUsageTask();
    }
}

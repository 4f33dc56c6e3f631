/*
 * Reports device memory as two kilobyte values, total and available, under SystemInfoType.RamUsage
 * on every tick of the periodic monitor. The total is read once from /proc/meminfo when the task
 * is built, and the available amount is queried from ActivityManager on each tick.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.ActivityManager;

import java.util.List;

class RamUsageMonitor extends ManagedResourceHandler
{

    public RamUsageMonitor(MessageListener listener) {
        super(listener, new SystemInfoType[] { SystemInfoType.RamUsage });
    }

    @Override
    protected AbstractMonitor createMonitor() {
        return new RamUsageTask();
    }

    class RamUsageTask extends PeriodicMonitor {

        private final long totalMemory;

        public RamUsageTask() {
            this.totalMemory = readTotalMemory();
        }

        @Override
        protected void onTick() {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager)ContextHelper.getSystemService("activity");
            activityManager.getMemoryInfo(mi);
            // MemoryInfo.availMem is in bytes, so dividing by 1024 gives kilobytes, the same unit
            // as the MemTotal value.
            long availableMegs = mi.availMem / 1024;

            long[] ramValues = new long[] {this.totalMemory, availableMegs};

             notifyListeners(SystemInfoType.RamUsage,
                    new LongArrayValue(ramValues));
        }

        private long readTotalMemory() {
            List<String> memInfoLines = HelperFuncs.readFileLines("/proc/meminfo");
            //Take the first line and parse the total memory
            if (memInfoLines != null && memInfoLines.size() > 0) {
                String firstLine = memInfoLines.get(0);
                // Collapsing runs of spaces makes the number the second token, e.g. "MemTotal:
                // 2048000 kB" splits into "MemTotal:", "2048000" and "kB".
                String lastLine_singlespaced = firstLine.replaceAll(" +", " ");
                String[] parts = lastLine_singlespaced.split(" ");

                if (parts.length > 1) {
                    return Long.valueOf(parts[1]);
                }
            }

            // -1 marks a total that could not be read: an unreadable or empty file, or a first
            // line without a second field.
            return -1;
        }
    }
}

/*
 * Samples per-core CPU usage and the current core frequencies on a periodic tick and pushes them
 * to listeners. CpuObserver serves two info types and creates a CpuSampler as its monitor. On each
 * tick the sampler reads only the types that are currently acquired. The core count is read once
 * in onStart and fixes the array sizes until the next start. Usage is the change between two
 * /proc/stat readings, so per-core idle and busy counters persist from one tick to the next.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.annotation.SuppressLint;

import com.ixnevan.corelib.logging.Logging;

import java.util.List;

class CpuObserver extends ManagedResourceHandler {

    public CpuObserver(MessageListener listener) {
        super(listener, new SystemInfoType[] { SystemInfoType.CpuUsage,
                SystemInfoType.CpuFrequency });
    }

    @Override
    protected AbstractMonitor createMonitor() {
        // The qualified inner creation binds the sampler to this observer, so onTick can call
        // isAcquired and notifyListeners on it.
        return this.new CpuSampler();
    }

    class CpuSampler extends PeriodicMonitor {
        private int coreCount;
        /**
         * lastIdle and lastTotal hold each core's idle and busy counters from the previous tick;
         * they are zero after onStart, so the first sample measures usage since boot.
         */
        private long[] lastIdle;
        private long[] lastTotal;

        public CpuSampler() {
        }

        @Override
        protected void onStart() {
            // Each start counts the cores again and allocates fresh arrays, which resets the
            // previous counters to zero.
            coreCount = countCores();
            lastIdle = new long[coreCount];
            lastTotal = new long[coreCount];
            super.onStart();
        }

        @Override
        protected void onStop() {
            super.onStop();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // After destroy the counters are gone, so onStart must run again before another usage
            // sample is computed.
            lastIdle = lastTotal = null;
        }

        @Override
        protected void onTick() {
            if (CpuObserver.this.isAcquired(SystemInfoType.CpuUsage)) {
                float[] values = readCpuUsage();
                // The result is null when /proc/stat cannot be read or is empty, and nothing is
                // notified for that tick.
                if (values != null)
                    CpuObserver.this.notifyListeners(SystemInfoType.CpuUsage, new FloatArrayValue(values));
            }
            if (CpuObserver.this.isAcquired(SystemInfoType.CpuFrequency)) {
                int[] values = readCpuFrequencies();
                if (values != null)
                    CpuObserver.this.notifyListeners(SystemInfoType.CpuFrequency, new IntArrayValue(values));
            }
        }

        // Calculates the CPU usage for all cores
        private float[] readCpuUsage() {
            float[] values = null;
            List<String> allLines = HelperFuncs.readFileLines("/proc/stat");
            if ( (allLines != null) && (allLines.size() != 0) ) {
                String[] lines = new String[coreCount];
                // Store the lines with CPU info to the array
                if (coreCount == 1) {
                    // Collect main "cpu" line
                    String str = allLines.get(0).replaceAll(" +", " ");
                    lines[0] = str;
                } else if (coreCount > 1) {
                    for (int i = 0; i < coreCount; i++) {
                        lines[i] = allLines.get(i + 1); // +1 to skip "cpu" line
                    }
                }
                values = new float[coreCount];
                // Loop all CPUs to obtain the cpu usage for each
                for (int i = 0; i < coreCount; i++) {
                    int cpuIndex = parseCpuIndex(lines[i]);
                    // The check keeps cpuIndex below coreCount, and the lines are assumed to be in
                    // index order.
                    if ( (cpuIndex >= 0) && (cpuIndex < coreCount) ) {
                        // A core whose line does not parse to a valid index keeps a usage of 0.
                        values[cpuIndex] = computeUsage(lines[i], cpuIndex);
                    }
                }
            }
            return values;
        }

        private int parseCpuIndex(String str) {
            int cpuIndex = -1;

            if (str == null)
                return -1;

            // Each core line starts with "cpuN" where N is the core number
            if ( (coreCount == 1) && str.matches("cpu\\s+.*")) {
                cpuIndex = 0; // the default index for a single core
            } else if ( (coreCount > 1) && str.matches("cpu[0-9]+.*")) {
                try {
                    // The digits between "cpu" and the first space are the index, e.g. "cpu12 345
                    // …" gives 12.
                    cpuIndex = Integer.parseInt(str.substring(3, str.indexOf(' ')));
                } catch (IndexOutOfBoundsException ex) {
                    Logging.error("ObserverCpu", "IndexOutOfBoundsException: " + ex.getMessage());
                } catch (NumberFormatException ex) {
                    Logging.error("ObserverCpu", "NumberFormatException: " + ex.getMessage());
                }
            }
            return cpuIndex;
        }

        private float computeUsage(String str, int coreIndex) {
            String[] toks = str.split(" ");
            float percent = 0;
            if (toks.length < 8) {
                percent = 0;
            } else {
                // Fields follow the /proc/stat order: user, nice and system are 1–3, idle is 4,
                // and iowait, irq and softirq are 5–7; everything except idle counts as busy.
                long idle = Long.parseLong(toks[4]);
                long cpu = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
                        + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                        + Long.parseLong(toks[6]) + Long.parseLong(toks[7]);
                // Worked example: previous busy 1000 and idle 4000, now busy 1300 and idle 4700,
                // gives (1300-1000)/(6000-5000) = 0.3. The value is a fraction from 0 to 1, not a
                // percentage.
                percent = (float) (cpu - lastTotal[coreIndex])
                        / (cpu + idle - (lastTotal[coreIndex] + lastIdle[coreIndex]));

                lastIdle[coreIndex] = idle;
                lastTotal[coreIndex] = cpu;
                // If no time has passed since the last sample, the result is 0/0 = NaN, which
                // sanitize turns into 0.
                percent = sanitize(percent);
            }
            return percent;
        }

        private float sanitize(float value) {
            boolean nan = ((Float) value).isNaN();
            return (nan) ? 0 : value;
        }

        // Counts the number of cores from information of system folder
        private int countCores() {
            // Defaults to one core when the listing fails or has no entries; the pattern needs a
            // digit after "cpu", so entries such as "cpufreq" or "cpuidle" are not counted.
            int cores = 1;
            List<String> lines = HelperFuncs.runCommandLines("ls /sys/devices/system/cpu");
            if ( (lines != null) ) {
                int founded_cores = 0;
                for (String line : lines) {
                    if (line.matches("cpu[0-9]+.*")) {
                        founded_cores++;
                    }
                }
                cores = (founded_cores == 0) ? 1 : founded_cores;
            }
            return cores;
        }

        @SuppressLint("DefaultLocale")
        private int[] readCpuFrequencies() {
            int[] values = new int[coreCount];

            // Loop all core frequencies and get the frequency of each core
            for (int i = 0; i < coreCount; i++) {
                String freqCmd = String.format(
                        "cat /sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", i);
                List<String> freqLines = HelperFuncs.runCommandLines(freqCmd);

                if ( (freqLines != null) && (!freqLines.isEmpty())) {
                    // A value that does not parse stays -1, and -1/1000 is 0 in integer division;
                    // cores whose file cannot be read also stay 0.
                    int frequence = -1;
                    try {
                        frequence = Integer.parseInt(freqLines.get(0));
                    } catch (NumberFormatException ex) {
                        Logging.error("ObserverCpu",
                                "NumberFormatException in findCpuFrequency(): " + ex.getMessage());
                    }
                    // scaling_cur_freq is in kHz, so 1800000 becomes 1800 MHz.
                    values[i] = frequence / 1000; // to Mhz
                }
            }
            return values;
        }
    }
}

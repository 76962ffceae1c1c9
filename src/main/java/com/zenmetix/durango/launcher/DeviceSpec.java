/*
 * Reads total RAM, CPU core count and 64-bit ABI support once, in the constructor, into final
 * fields. heavy, medium and fpsCap compare those fields with fixed thresholds to choose a quality
 * preset, and summary formats them for display.
 */
package com.zenmetix.durango.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.util.Locale;

/** Baca RAM & info CPU sekali, untuk memilih preset kualitas. */
final class DeviceSpec {
    final long totalRamMb;
    final int cpuCores;
    final boolean is64Bit;

    DeviceSpec(Context context) {
        long mb = 0;
        try {
            ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Whole MiB, truncated. If the lookup throws, the value stays 0, which fails both
            // presets.
            mb = mi.totalMem / (1024 * 1024);
        } catch (Exception ignored) {}
        totalRamMb = mb;
        cpuCores = cores();
        // Counts as 64-bit when at least one 64-bit ABI is listed.
        is64Bit = Build.SUPPORTED_64_BIT_ABIS != null
            && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    // Ambang preset "heavy" dan "medium".
    static final long HEAVY_RAM_MB = 7000;
    static final int HEAVY_CORES = 8;
    static final long MEDIUM_RAM_MB = 5300;
    static final int MEDIUM_CORES = 6;

    boolean heavy() {
        // Both limits must be met. For example, 8000 MB with 6 cores is not heavy but still counts
        // as medium.
        return totalRamMb >= HEAVY_RAM_MB && cpuCores >= HEAVY_CORES;
    }

    /** Preset menengah; perangkat heavy juga terhitung. */
    boolean medium() {
        return heavy() || (totalRamMb >= MEDIUM_RAM_MB && cpuCores >= MEDIUM_CORES);
    }

    /** Preset otomatis: heavy 120 FPS, lainnya 60 FPS. */
    int fpsCap() {
        return heavy() ? 120 : 60;
    }

    String summary() {
        // For example, 7680 MB, 8 cores and 64-bit gives "RAM 7.5 GB · CPU 8-core (64-bit)".
        return String.format(Locale.US, "RAM %.1f GB · CPU %d-core%s",
            totalRamMb / 1024.0, cpuCores, is64Bit ? " (64-bit)" : " (32-bit)");
    }

    /** Jumlah core = nilai terbesar dari availableProcessors() dan
     *  ujung /sys/devices/system/cpu/possible + 1. */
    private static int cores() {
        int n = Runtime.getRuntime().availableProcessors();
        try (FileInputStream f =
                 new FileInputStream("/sys/devices/system/cpu/possible")) {
            byte[] b = new byte[64];
            int r = f.read(b);
            // read returns -1 at end of file, and the max keeps the string length non-negative.
            String s = new String(b, 0, Math.max(r, 0), "US-ASCII").trim();
            int dash = s.lastIndexOf('-');
            // A range such as "0-7" gives 8. Text without a dash, or a parse error, leaves the
            // runtime count unchanged.
            if (dash >= 0) n = Math.max(n, Integer.parseInt(s.substring(dash + 1).trim()) + 1);
        } catch (Exception ignored) {}
        return n;
    }
}

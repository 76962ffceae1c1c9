package com.zenmetix.durango.launcher;

import java.util.Locale;

/**
 * Small text formatters shared by panels: sizes and remaining times.
 */
final class Fmt {
    private Fmt() {
    }

    /** Byte count → KB / MB / GB with a sensible precision. Unknown → "?". */
    static String size(long bytes) {
        // Zero and negative counts both mean unknown.
        if (bytes <= 0) {
            return "?";
        }
        if (bytes < (1L << 20)) {
            // Binary units. Anything under 1024 bytes still shows "1 KB", and 1536 bytes also
            // shows "1 KB".
            return String.format(Locale.US, "%d KB", Math.max(1L, bytes / 1024));
        }
        if (bytes < (1L << 30)) {
            return String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0);
        }
        return String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824.0);
    }

    /** Rough time-remaining from a speed. Empty when the inputs cannot support it. */
    static String eta(long remaining, long bytesPerSec) {
        if (bytesPerSec <= 0 || remaining <= 0) {
            return "";
        }
        // Whole seconds, rounded down. For example, 3725 s gives "sisa 1 j 2 m".
        long eta = remaining / bytesPerSec;
        if (eta < 60) {
            return "sisa " + eta + " dtk";
        }
        if (eta < 3600) {
            return String.format(Locale.US, "sisa %d:%02d", eta / 60, eta % 60);
        }
        return String.format(Locale.US, "sisa %d j %d m", eta / 3600, (eta % 3600) / 60);
    }
}

/*
 * Collects device, memory, storage and game-version details into a JSON payload, form-encodes it
 * and posts it to a single crash-report endpoint, each time from a new background thread. Profile,
 * crash and manual reports share the same payload builder and the same post step. They differ only
 * in the profile flag, the note text and the exits array. One private preferences file holds the
 * shared state: the install id, the last profiled version key, a saved Java crash trace with its
 * time, and the exit-info watermark. The crash handler only stores a trace; that trace is sent
 * later by sendOwnCrashesIfAny.
 */
package com.zenmetix.durango.launcher;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pipeline laporan masalah/crash milik launcher ini. Tiga jenis laporan, semua
 * lewat endpoint sama:
 *   1. profile  - otomatis sekali per versi launcher+game: spesifikasi HP.
 *   2. crash    - otomatis di startup berikutnya: crash Java launcher yang
 *                 tersimpan, plus ApplicationExitInfo (API 30+) kategori
 *                 crash/ANR beserta file trace-nya.
 *   3. manual   - laporan dengan catatan dari pemain.
 * Semua jalan di background thread; error apa pun tertelan (fitur tambahan).
 */
final class ProblemReport {

    /**
     * Every report type posts to this one URL; post treats only an HTTP 200 reply as delivered.
     */
    private static final String CRASH_URL =
            Config.AUTH_URL + "crash-report";
    /**
     * Name of the preferences file that holds all persisted state for the reports below.
     */
    private static final String PREFS = "nf_problem_report";

    private ProblemReport() {}

    /**
     * Gives a stable anonymous id per install, created lazily on first use and reused until app
     * data is cleared.
     */
    private static String installId(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = p.getString("install_id", null);
        if (id == null) {
            // A random UUID with its dashes removed leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            p.edit().putString("install_id", id).apply();
        }
        return id;
    }

    /**
     * Returns null when the game package is not installed or the lookup throws, and every caller
     * checks for that null.
     */
    private static PackageInfo gameInfo(Context c) {
        try {
            return c.getPackageManager().getPackageInfo("com.nexon.durango.player", 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Yields 0 if the memory query fails. For example, 3221225472 bytes of total memory divided by
     * 1048576 gives 3072 MB.
     */
    private static long totalRamMb(Context c) {
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            return mi.totalMem / (1024 * 1024);
        } catch (Exception e) {
            return 0;
        }
    }

    /** String singkat berisi spesifikasi extra buat disambung ke payload. */
    private static String extras(Context c) {
        // Each probe group sits in its own try block, so a failing memory or storage query drops
        // only its own fields and the rest of the string is still built.
        StringBuilder sb = new StringBuilder();
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            sb.append("ram_free_mb=").append(mi.availMem / (1024 * 1024));
            sb.append(" low_ram_device=").append(am.isLowRamDevice());
            sb.append(" mem_class_mb=").append(am.getMemoryClass());
        } catch (Exception ignored) {
        }
        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            sb.append(" storage_free_mb=").append(fs.getAvailableBytes() / (1024 * 1024));
        } catch (Exception ignored) {
        }
        sb.append(" board=").append(Build.BOARD).append(" hw=").append(Build.HARDWARE);
        sb.append(" launcher=2.1.31 game=");
        PackageInfo gi = gameInfo(c);
        sb.append(gi == null ? "not-installed" : gi.versionName + "(" + gi.versionCode + ")");
        // The SD-card flag is only checked when the game is installed.
        if (gi != null && Updater.gameOnExternalStorage(c)) sb.append(" game_on_sd=1");
        return sb.toString();
    }

    /**
     * Shorthand for profile and manual reports, which carry no exit entries.
     */
    private static JSONObject payload(Context c, boolean profile, String note) throws Exception {
        return payload(c, profile, note, null);
    }

    private static JSONObject payload(Context c, boolean profile, String note,
                                      JSONArray exits) throws Exception {
        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("android", Build.VERSION.RELEASE);
        device.put("sdk", Build.VERSION.SDK_INT);
        device.put("ram_mb", totalRamMb(c));
        // Uses the primary ABI, or an empty string when the platform reports none.
        device.put("abi", Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "");

        JSONObject app = new JSONObject();
        app.put("package", "com.nexon.durango.player");
        PackageInfo gi = gameInfo(c);
        if (gi != null) {
            app.put("version_code", gi.versionCode);
            app.put("version_name", gi.versionName);
        }

        JSONObject root = new JSONObject();
        root.put("source", "launcher");
        root.put("install_id", installId(c));
        root.put("device", device);
        root.put("app", app);
        // The exits key is always present and becomes an empty array when none are given, so the
        // payload shape stays the same for every report type.
        root.put("exits", exits != null ? exits : new JSONArray());
        if (profile) root.put("profile", true);
        if (note != null && note.length() > 0) root.put("note", note);
        return root;
    }

    /**
     * Failures are never thrown to the caller: encoding or network errors and any status other
     * than 200 all return false, and callers use that result to decide whether to save progress.
     */
    private static boolean post(JSONObject root) {
        try {
            // The whole JSON document is sent as one URL-encoded form field.
            String form = "payload=" + URLEncoder.encode(root.toString(), "UTF-8");
            return Http.postForm(CRASH_URL, form).code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sekali per versi launcher+game: kirim profil HP. */
    static void sendProfileIfNeeded(Context ctx) {
        // The application context is kept so the worker thread does not hold on to an activity.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                PackageInfo gi = gameInfo(app);
                // The key changes whenever the launcher or the game version changes, for example
                // "2.1.31|512", or "2.1.31|-" when the game is absent, so a new profile is sent
                // once per such pair.
                String key = "2.1.31|" + (gi == null ? "-" : String.valueOf(gi.versionCode));
                SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (key.equals(p.getString("profile_key", ""))) return;
                // The key is saved only after a successful post, so a failed send is retried on a
                // later call.
                if (post(payload(app, true, extras(app)))) {
                    p.edit().putString("profile_key", key).apply();
                }
            } catch (Throwable ignored) {
            }
        }, "problem-profile").start();
    }

    /** Pasang crash handler aplikasi — crash JAVA launcher jadi laporan. */
    static void installCrashHandler(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // The earlier default handler is kept so it can still run after the trace is saved.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // Pasang sekali: jangan menumpuk handler kalau handler kita sudah terpasang.
        if (prev != null
                && prev.getClass().getName().startsWith(ProblemReport.class.getName())) return;
        // This handler runs while the process is dying, so it only saves the trace locally;
        // sending happens on the next start.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String trace = "thread " + t.getName() + "\n" + sw;
                // The saved trace is capped at 4000 characters, with the thread name counted in
                // that limit.
                if (trace.length() > 4000) trace = trace.substring(0, 4000);
                // commit writes synchronously, so the trace is on disk before the previous handler
                // ends the process; apply could be lost at that point.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("crash_trace", trace)
                        .putLong("crash_at", System.currentTimeMillis())
                        .commit();
            } catch (Throwable ignored) {
            }
            // Chaining keeps the platform's normal crash behaviour.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    /**
     * Kirim laporan otomatis: crash java-launcher lokal + exit-info HISTORIS
     * kategori crash/ANR milik launcher sendiri (sejak watermark terakhir).
     * Watermark maju kalau terkirim, atau kalau tak ada yang perlu dikirim.
     */
    static void sendOwnCrashesIfAny(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // The watermark is the newest exit-info timestamp already handled; 0 means none
                // yet.
                long watermark = p.getLong("own_exit_ts", 0);
                JSONArray exits = new JSONArray();
                long newWatermark = watermark;

                // 1) Crash Java launcher (handler di atas).
                String trace = p.getString("crash_trace", null);
                // The saved Java crash is added whatever the watermark, and it stays in
                // preferences until a post succeeds.
                long crashAt = p.getLong("crash_at", 0);
                if (trace != null) {
                    JSONObject e = new JSONObject();
                    e.put("kind", "java_crash");
                    e.put("reason", "JAVA_EXCEPTION");
                    e.put("timestamp", crashAt);
                    e.put("description", "launcher 2.1.31");
                    e.put("trace", trace);
                    exits.put(e);
                }

                // 2) ApplicationExitInfo, hanya kategori CRASH/CRASH_NATIVE/ANR.
                if (Build.VERSION.SDK_INT >= 30) {
                    ActivityManager am = (ActivityManager)
                            app.getSystemService(Context.ACTIVITY_SERVICE);
                    for (ApplicationExitInfo ai :
                            am.getHistoricalProcessExitReasons(null, 0, 10)) {
                        // At most 10 recent exits are requested. With watermark 1000 and entries
                        // at 900, 1200 (a low-memory exit) and 1500 (a crash), 900 is skipped, the
                        // watermark moves to 1500, and only the 1500 entry is reported.
                        if (ai.getTimestamp() <= watermark) continue;
                        // The watermark advances before the reason filter, so non-crash exits are
                        // also marked as seen.
                        newWatermark = Math.max(newWatermark, ai.getTimestamp());
                        int r = ai.getReason();
                        if (r != ApplicationExitInfo.REASON_CRASH
                                && r != ApplicationExitInfo.REASON_CRASH_NATIVE
                                && r != ApplicationExitInfo.REASON_ANR) continue;
                        JSONObject e = new JSONObject();
                        e.put("kind", "exit_info");
                        // Only these three reasons get past the filter above, so CRASH_NATIVE is
                        // the remaining case.
                        e.put("reason", r == ApplicationExitInfo.REASON_ANR ? "ANR"
                                : r == ApplicationExitInfo.REASON_CRASH ? "CRASH" : "CRASH_NATIVE");
                        e.put("status", ai.getStatus());
                        e.put("importance", String.valueOf(ai.getImportance()));
                        e.put("pss_kb", ai.getPss());
                        e.put("rss_kb", ai.getRss());
                        e.put("timestamp", ai.getTimestamp());
                        e.put("description", "launcher 2.1.31"
                                + ": " + ai.getDescription());
                        e.put("trace", readTrace(ai));
                        exits.put(e);
                    }
                }

                // With nothing to send, the newer watermark is still saved so that non-crash
                // entries are not scanned again.
                if (exits.length() == 0) {
                    // Maju watermark walau cuma entri non-crash, supaya entri
                    // yang sama tak di-scan ulang.
                    if (newWatermark != watermark) {
                        p.edit().putLong("own_exit_ts", newWatermark).apply();
                    }
                    return;
                }
                String note = "launcher crash | " + extras(app);
                // The watermark and the stored Java crash are cleared together, and only after the
                // post succeeds; on failure both stay and are sent again on the next run.
                if (post(payload(app, false, note, exits))) {
                    p.edit().putLong("own_exit_ts", newWatermark)
                            .remove("crash_trace").remove("crash_at").apply();
                }
            } catch (Throwable ignored) {
            }
        }, "problem-own-crash").start();
    }

    /**
     * Returns an empty string on older platforms, when no trace exists, or on any read error, so a
     * bad trace never stops the report.
     */
    private static String readTrace(ApplicationExitInfo ai) {
        if (Build.VERSION.SDK_INT < 30) return "";
        try (InputStream in = ai.getTraceInputStream()) {
            if (in == null) return "";
            // Reads at most 4000 bytes: for a 10000-byte trace the loop stops with got equal to
            // 4000, and the rest is never read.
            byte[] buf = new byte[4000];
            int got = 0, n;
            while (got < buf.length
                    && (n = in.read(buf, got, buf.length - got)) > 0) got += n;
            return new String(buf, 0, got, "UTF-8");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Callback for sendManual, carrying whether the post succeeded.
     */
    interface Done {
        void onDone(boolean ok);
    }

    /** Kirim laporan manual. {@code cb} dipanggil di background thread. */
    static void sendManual(Context ctx, String note, Done cb) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            boolean ok = false;
            try {
                String text = note == null ? "" : note.trim();
                // Notes are trimmed and then capped at 300 characters before the device extras are
                // appended.
                if (text.length() > 300) text = text.substring(0, 300);
                // An empty or null note is replaced with a fixed placeholder so the report still
                // says it had no note.
                String full = (text.isEmpty() ? "(tanpa catatan)" : text) + " | " + extras(app);
                ok = post(payload(app, false, full));
            } catch (Throwable ignored) {
            }
            // The callback runs exactly once on the worker thread, even when building or posting
            // the report failed, and then receives false; callers must switch to the UI thread
            // themselves.
            if (cb != null) cb.onDone(ok);
        }, "problem-report").start();
    }
}

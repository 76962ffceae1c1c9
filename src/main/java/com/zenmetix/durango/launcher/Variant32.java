package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

/**
 * Optional 32-bit (armeabi-v7a) build of the game. On a 64-bit device a preference can force the
 * 32-bit build. The ABI is fixed at install time, so switching while the game is installed goes
 * through an uninstall dialog.
 */
final class Variant32 {

    static final String PREFS = "nf_launcher";
    static final String KEY = "force_v7a";
    static final String GAME = "com.nexon.durango.player";

    /** Null = unknown (game not installed). */
    static volatile Boolean installed32;

    private Variant32() {
    }

    /** True when the installed ABI is known and differs from the wanted one; an unknown ABI never
     *  counts as a mismatch. */
    static boolean mismatch(Boolean installed32, boolean wantV7a) {
        // With a primitive on one side, != unboxes and compares values; the null check comes first
        // so that unboxing never sees null.
        return installed32 != null && installed32 != wantV7a;
    }

    /** A lib dir ending in an arm64 component means 64-bit (false), arm/armeabi(-v7a) means
     *  32-bit (true), anything else is unknown (null). */
    static Boolean abiFromLibDir(String nativeLibraryDir) {
        if (nativeLibraryDir == null) {
            return null;
        }
        // Backslashes are normalised so the same suffix checks work on either separator.
        String d = nativeLibraryDir.replace('\\', '/');
        // For example, ".../lib/arm64" gives FALSE, ".../lib/arm" gives TRUE, and ".../lib/x86"
        // gives null.
        if (d.endsWith("/arm64") || d.contains("/arm64/") || d.endsWith("/arm64-v8a")) {
            return Boolean.FALSE;
        }
        if (d.endsWith("/arm") || d.contains("/arm/") || d.endsWith("/armeabi-v7a")
                || d.endsWith("/armeabi")) {
            return Boolean.TRUE;
        }
        return null;
    }

    static boolean has64() {
        // Only arm64-v8a counts, so a device whose only 64-bit ABI is x86_64 reports false here.
        for (String a : Build.SUPPORTED_64_BIT_ABIS) {
            if ("arm64-v8a".equals(a)) {
                return true;
            }
        }
        return false;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The 32-bit preference is honored only on a 64-bit device (else the game is 32-bit anyway). */
    static boolean forced(Context c) {
        return has64() && prefs(c).getBoolean(KEY, false);
    }

    /** Which native-lib build the launcher should currently fetch. */
    static boolean wantV7a(Context c) {
        return decideV7a(has64(), forced(c));
    }

    /** Read the installed game's ABI from its native-lib dir and cache it. */
    static Boolean readInstalled32(Context c) {
        try {
            // Every call asks PackageManager again and overwrites the cache with the result.
            return installed32 = abiFromLibDir(c.getPackageManager()
                    .getApplicationInfo(GAME, 0).nativeLibraryDir);
        } catch (Exception e) {
            // Any lookup failure, including the package not being installed, clears the cache back
            // to unknown.
            installed32 = null; // not installed
            return null;
        }
    }

    static boolean abiMismatch(Context c) {
        return mismatch(readInstalled32(c), wantV7a(c));
    }

    static boolean installed32() {
        Boolean cached = installed32;
        // An unknown ABI reads as not 32-bit.
        return cached != null && cached;
    }

    // ---- drawer wiring: a tappable switch row -------------------------

    /** Wire the switch row inside the drawer footer. */
    static void attach(final Activity a) {
        View group = null, row = null;
        try {
            group = find(a, "group_v7a");
            row = find(a, "row_v7a");
            // Layouts without these ids leave the feature silently unwired.
            if (group == null || row == null) {
                return;
            }
            if (!has64()) {
                // 32-bit device keeps the toggle hidden; the 32-bit preference is ignored here.
                group.setVisibility(View.GONE);
                return;
            }
            group.setVisibility(View.VISIBLE);
            sync(a);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(a);
                }
            });
        } catch (Throwable ignored) {
            // views not usable in this layout
        }
    }

    /** Reflect the current 32-bit preference in the switch row. */
    static void sync(final Activity a) {
        View sw = find(a, "switch_v7a");
        View knob = find(a, "switch_v7a_knob");
        View row = find(a, "row_v7a");
        if (sw == null || knob == null) {
            return;
        }
        boolean on = forced(a);
        sw.setBackgroundResource(res(a, on ? "switch_on" : "switch_off", "drawable"));
        knob.setBackgroundResource(res(a, on ? "knob_on" : "knob_off", "drawable"));
        // Slides the knob 20dp, converted to pixels, when on; off returns it to its start.
        float px = on ? 20f * a.getResources().getDisplayMetrics().density : 0f;
        knob.animate().translationX(px).setDuration(160).start();
        if (row != null) {
            row.setContentDescription((Lang.isEn() ? "32-bit build, " : "Versi 32-bit, ")
                    + (on ? (Lang.isEn() ? "on" : "aktif") : (Lang.isEn() ? "off" : "nonaktif")));
        }
    }

    static void toggle(final Activity a) {
        final boolean next = !forced(a);
        // The row is only wired on 64-bit devices, so has64 is passed as true and the pending
        // value is tested. If the game is not installed, the ABI is unknown, so the switch happens
        // with no dialog.
        if (mismatch(readInstalled32(a), decideV7a(true, next))) {
            boolean en = Lang.isEn();
            String title = next
                    ? (en ? "Switch to the 32-bit build?" : "Ganti ke versi 32-bit?")
                    : (en ? "Switch back to the 64-bit build?" : "Kembali ke versi 64-bit?");
            String body = en
                    ? "The installed game has to be removed first, then the launcher installs the other build. Your account and characters are safe on the server; only the saved login on this phone is cleared."
                    : "Game yang terpasang harus dihapus dulu, lalu launcher memasang versi yang lain. Akun dan karakter aman di server; yang hilang hanya login tersimpan di HP ini.";
            new AlertDialog.Builder(a)
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(en ? "Remove game" : "Hapus game", (d, w) -> {
                        set(a, next);
                        try {
                            a.startActivity(new Intent(Intent.ACTION_DELETE,
                                    Uri.parse("package:" + GAME)));
                        } catch (Exception e) {
                            // Reached when no activity handles ACTION_DELETE; the new preference
                            // is already stored.
                            Toast.makeText(a, en
                                    ? "Remove ZenmeTix from Android settings, then open the launcher again."
                                    : "Hapus ZenmeTix lewat Pengaturan Android, lalu buka launcher lagi.",
                                    Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton(en ? "Cancel" : "Batal", null)
                    .show();
            return;
        }
        set(a, next);
        boolean en = Lang.isEn();
        Toast.makeText(a, next
                ? (en ? "32-bit build selected." : "Versi 32-bit dipilih.")
                : (en ? "Automatic build (64-bit) selected." : "Versi otomatis (64-bit) dipilih."),
                Toast.LENGTH_SHORT).show();
    }

    private static void set(Activity a, boolean on) {
        // apply() updates the in-memory value at once, so the forced() read inside sync() already
        // sees the new setting.
        prefs(a).edit().putBoolean(KEY, on).apply();
        sync(a);
        try {
            // Re-run the update check for the newly chosen build.
            Updater.get(a).check();
        } catch (Throwable ignored) {
        }
    }

    private static int res(Context c, String name, String type) {
        // getIdentifier returns 0 for a missing name, which find() turns into null.
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    private static View find(Activity a, String name) {
        int id = res(a, name, "id");
        return id == 0 ? null : a.findViewById(id);
    }

    /** 32-bit when the device lacks 64-bit support or the 32-bit switch is on. */
    static boolean decideV7a(boolean has64, boolean forced) {
        // The only way to get false is a 64-bit device with the switch off.
        return !has64 || forced;
    }
}

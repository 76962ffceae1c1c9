/*
 * Stores gameplay tweak switches in their own preferences file and turns them into intent extras
 * for launching the game. prefs seeds the lite flag once, from the launcher's variant setting and
 * the installed game package's version name. enabled then returns false for every tweak while lite
 * is on, and otherwise returns the stored value or the key's default. putExtras writes one boolean
 * extra per tweak plus the lite, notch and relay flags, and status builds a short summary in fixed
 * Indonesian text from the same checks.
 */
package com.zenmetix.durango.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * Gameplay mod settings, stored in preferences and passed to the game as
 * intent extras when it is launched.
 */
final class ModSettings {

    private ModSettings() {}

    static final String PREFS = "nf_mod_settings";

    // --- tweaks (sent as "durango_mod_<key>" intent extras) ---
    static final String FPS = "fps";
    static final String ZOOM_1X = "zoom_1x";
    static final String ZOOM = "zoom";
    static final String TAP_MOVE = "tap_move";
    static final String ATTACK_AREA = "attack_area";
    /** Relay toggle; off by default. */
    static final String RELAY = "relay";

    /** Keys sent as "durango_mod_<key>" extras. */
    static final String[] MODS = {FPS, ZOOM_1X, ZOOM, TAP_MOVE, ATTACK_AREA};

    // --- toggles ---
    static final String LITE = "mode_lite";
    static final String NOTCH_FULL = "notch_full";

    /** Mods that are on unless the user turned them off (FPS, tap to move, attack area). */
    static boolean byDefault(String key) {
        // ZOOM and ZOOM_1X are the only keys in MODS that default to off.
        return FPS.equals(key) || TAP_MOVE.equals(key) || ATTACK_AREA.equals(key);
    }

    static SharedPreferences prefs(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Seeding happens only while the lite key is absent, so once written it is never
        // recomputed here.
        if (!p.contains(LITE)) {
            // A missing variant entry reads as "standard", which leaves lite off.
            boolean lite = "lite".equals(
                    c.getSharedPreferences("nf_launcher", Context.MODE_PRIVATE)
                            .getString("variant", "standard"));
            try {
                PackageInfo pi =
                        c.getPackageManager().getPackageInfo("com.nexon.durango.player", 0);
                if (pi.versionName != null) {
                    // A version name that contains "lite", in any case, also turns lite on. This
                    // can only add to the variant result, never clear it.
                    lite |= pi.versionName.toLowerCase().contains("lite");
                }
            } catch (Exception ignored) {
                // leave default from variant
            }
            // Written asynchronously with apply(); the value is visible to reads from this
            // SharedPreferences right away.
            p.edit().putBoolean(LITE, lite).apply();
        }
        return p;
    }

    /** All features are available. */
    static boolean allowed(DeviceSpec spec, String key) {
        return true;
    }

    /** Whether the mod is recommended for this device. */
    static boolean recommended(DeviceSpec spec, String key) {
        // ZOOM is recommended when spec.heavy() holds, ZOOM_1X and FPS when spec.medium() holds,
        // and every other key is recommended.
        if (ZOOM.equals(key)) {
            return spec.heavy();
        }
        if (ZOOM_1X.equals(key)) {
            return spec.medium();
        }
        if (FPS.equals(key)) {
            return spec.medium();
        }
        return true;
    }

    static boolean enabled(SharedPreferences p, DeviceSpec spec, String key) {
        // Lite overrides everything: each tweak reads as off, whatever its stored value.
        if (p.getBoolean(LITE, false)) {
            return false;
        }
        // Without a stored value the key's default applies, so tap_move reads true and zoom reads
        // false on a fresh install.
        return p.getBoolean(key, byDefault(key));
    }

    static Intent putExtras(Context ctx, Intent intent) {
        SharedPreferences p = prefs(ctx);
        DeviceSpec spec = new DeviceSpec(ctx);
        // lite is sent as its own extra; while it is true every durango_mod_ extra is also false,
        // through enabled.
        boolean lite = p.getBoolean(LITE, false);

        intent.putExtra("durango_mods_from_launcher", true);
        intent.putExtra("durango_mode_lite", lite);
        for (String key : MODS) {
            // Extra names are built from the key, as in "durango_mod_tap_move".
            intent.putExtra("durango_mod_" + key, enabled(p, spec, key));
        }
        intent.putExtra("durango_mod_zoom_1x", enabled(p, spec, ZOOM_1X));
        intent.putExtra("durango_mod_zoom", enabled(p, spec, ZOOM));
        intent.putExtra("durango_notch_full", p.getBoolean(NOTCH_FULL, false));

        // Relay; off by default.
        boolean relay = relayOn(ctx);
        intent.putExtra("durango_relay", relay);
        // The host extra is added only when relay is on, so the game gets no host value otherwise.
        if (relay) {
            intent.putExtra("durango_relay_host", Config.RELAY_HOST);
        }
        return intent;
    }

    /** Whether the relay is enabled. */
    static boolean relayOn(Context ctx) {
        return prefs(ctx).getBoolean(RELAY, false);
    }

    /** Human-readable summary of what will launch. */
    static String status(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (p.getBoolean(LITE, false)) {
            // In lite mode the summary skips the per-tweak checks and reports only lite, plus the
            // relay suffix when relay is on.
            return "Mode Lite / Ori (tanpa mod)" + (p.getBoolean(RELAY, false) ? " \u00B7 Relay" : "");
        }
        DeviceSpec spec = new DeviceSpec(ctx);
        StringBuilder s = new StringBuilder();
        if (enabled(p, spec, FPS)) {
            s.append(", FPS ").append(spec.fpsCap());
        }
        // ZOOM takes precedence: when both zoom keys are on, only "Zoom 2x" is listed.
        if (enabled(p, spec, ZOOM)) {
            s.append(", Zoom 2x");
        } else if (enabled(p, spec, ZOOM_1X)) {
            s.append(", Zoom 1x");
        }
        if (enabled(p, spec, TAP_MOVE)) {
            s.append(", Tap Jalan");
        }
        if (enabled(p, spec, ATTACK_AREA)) {
            s.append(", Area Serang");
        }
        // Each entry starts with ", ", so substring(2) drops the first separator. FPS and tap move
        // on give "Mod: FPS <cap>, Tap Jalan", and no tweaks on gives the all-off text.
        String base = s.length() == 0 ? "Semua mod dimatikan" : "Mod: " + s.substring(2);
        return p.getBoolean(RELAY, false) ? base + " \u00B7 Relay" : base;
    }
}

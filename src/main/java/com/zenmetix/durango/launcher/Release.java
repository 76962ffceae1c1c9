package com.zenmetix.durango.launcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parsed release manifest. */
final class Release {
    /**
     * Variants copy this from the root when they omit their own versionCode; see body().
     */
    int versionCode;
    String versionName = "";
    String notes = "";
    final Artifact apk = new Artifact();
    final List<Patch> patches = new ArrayList<>();
    /** Per-variant APK overlays keyed by variant name. */
    final Map<String, Release> variants = new LinkedHashMap<>();
    /** The launcher's own update entry, or null when the manifest has none. */
    Launcher launcher;
    /** Variant this release has been resolved to, or null for the root APK. */
    String variantName;

    static Release parse(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Release r = body(o, o.getInt("versionCode"), o.optString("notes", ""));
        JSONObject vs = o.optJSONObject("variants");
        if (vs != null) {
            for (Iterator<String> it = vs.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONObject v = vs.optJSONObject(name);
                // A variant without url or sha256 is skipped rather than failing the whole parse.
                if (v == null || !v.has("url") || !v.has("sha256")) continue;
                // Variants inherit the root versionCode and notes but not versionName, which
                // defaults to "".
                Release vr = body(v, r.versionCode, r.notes);
                vr.variantName = name;
                r.variants.put(name, vr);
            }
        }
        JSONObject l = o.optJSONObject("launcher");
        // A launcher entry lacking url or sha256 leaves launcher null, the same as no entry at
        // all.
        if (l != null && l.has("url") && l.has("sha256")) {
            Launcher la = new Launcher();
            la.versionCode = l.getInt("versionCode");
            la.versionName = l.optString("versionName", "");
            // httpsOnly throws on any URL outside the release host, so one bad link rejects the
            // whole manifest.
            la.url = httpsOnly(l.getString("url"));
            la.size = l.optLong("size", 0);
            la.sha256 = lower(l.getString("sha256"));
            r.launcher = la;
        }
        return r;
    }

    /** A launcher self-update artifact (an APK, same shape as Artifact). */
    static final class Launcher extends Artifact {
        int versionCode;
        String versionName;
    }

    /** Parse a release object's artifact fields. Shared by the root entry and
     *  the per-variant overlays. */
    private static Release body(JSONObject o, int rootCode, String rootNotes)
            throws Exception {
        Release r = new Release();
        r.versionCode = o.optInt("versionCode", rootCode);
        r.versionName = o.optString("versionName", "");
        r.notes = o.optString("notes", rootNotes);
        r.apk.url = httpsOnly(o.getString("url"));
        r.apk.size = o.optLong("size", 0);
        // sha256 is optional at the root (null passes through lower()); variants always have one
        // because of the check in parse().
        r.apk.sha256 = lower(o.optString("sha256", null));
        JSONArray p = o.optJSONArray("patches");
        if (p != null) {
            for (int i = 0; i < p.length(); i++) {
                JSONObject je = p.getJSONObject(i);
                Patch pc = new Patch();
                pc.fromVersion = je.getInt("from");
                pc.fromSha256 = lower(je.getString("fromSha256"));
                pc.url = httpsOnly(je.getString("url"));
                pc.size = je.optLong("size", 0);
                pc.sha256 = lower(je.getString("sha256"));
                r.patches.add(pc);
            }
        }
        return r;
    }

    /** The APK artifact this client should download: its variant overlay
     *  (carrying launcher + variant list inherited from the root) or this. */
    Release forVariant(String flavor) {
        Release v = flavor == null ? null : variants.get(flavor);
        if (v == null || v == this) return this;
        // Writes the root's launcher and variant map into the stored overlay, so later calls
        // return that same object with the same contents.
        v.launcher = launcher;
        v.variants.clear();
        v.variants.putAll(variants);
        return v;
    }

    boolean hasVariant(String flavor) {
        return variants.containsKey(flavor);
    }

    /** Name-based check for the lite variant. */
    static boolean isLiteName(String versionName) {
        return versionName != null
                && versionName.toLowerCase(Locale.ROOT).contains("lite");
    }

    boolean hasPatchFrom(int from) {
        // Matches on version only; patchFrom also requires the local hash.
        for (Patch p : patches) if (p.fromVersion == from) return true;
        return false;
    }

    Patch patchFrom(int from, String localSha) {
        for (Patch p : patches)
            if (p.fromVersion == from && p.fromSha256.equals(localSha)) return p;
        return null;
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String httpsOnly(String u) throws Exception {
        String url = u.trim();
        // Upgrade a plain-http link on Config.SERVER_HOST to https (dropping port 5000).
        if (url.startsWith("http://" + Config.SERVER_HOST))
            url = "https://" + url.substring("http://".length()).replace(":5000", "");
        // The trailing slash makes the host exact, so a longer name such as
        // SERVER_HOST + ".org" or a URL with a port is rejected.
        if (!url.startsWith(Config.SERVER_URL + "/")) {
            throw new Exception("URL rilis tidak dipercaya: " + url);
        }
        return url;
    }

    static class Artifact {
        String url;
        long size;
        String sha256;
    }

    static final class Patch extends Artifact {
        int fromVersion;
        String fromSha256;
    }
}

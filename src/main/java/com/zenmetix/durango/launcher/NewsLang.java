package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Language of the news feed and the game patch notes.
 *
 * Resolves the effective language from the user's choice and the device
 * locale, rewrites feed URLs to their localized siblings ({file}.{lang}.json),
 * marks translated items with a hint, and swaps in translated patch notes from
 * a cached changelog sidecar. The chosen language is stored in
 * prefs("nf_launcher"); changing it reloads the feed.
 */
final class NewsLang {

    /**
     * Static helpers only; never instantiated.
     */
    private NewsLang() {}

    static final String PREFS = "nf_launcher";
    static final String KEY = "news_lang";           // "auto" | "id" | "en" | "ms"
    /**
     * e.g. "news_lang_changelog_en" holds the last sidecar fetched for English.
     */
    static final String KEY_CL = "news_lang_changelog_"; // + lang = last sidecar JSON

    static final String AUTO = "auto";
    static final String ORIG = "id";                 // original Indonesian, no suffix
    static final String EN = "en";
    static final String MS = "ms";

    static final String[] CHOICES = {AUTO, ORIG, EN, MS};

    /**
     * Never throws: null or unknown values give AUTO, and " EN " gives "en".
     */
    static String normPref(String v) {
        if (v == null) return AUTO;
        v = v.trim().toLowerCase(java.util.Locale.ROOT);
        for (String c : CHOICES) if (c.equals(v)) return v;
        return AUTO;
    }

    // --- pure decision core (Unit-testable, no Android) ------------------

    /**
     * Effective language. Precedence:
     *   1. explicit choice                           → it; "id" (original) → null
     *   2. device language / country                 → null if Indonesian, MS if Malay, else EN
     *   3. Indonesian device with launcher language "en" → EN
     *
     * @param pref            prefs value; garbage → AUTO (never throws)
     * @param launcherLang    prefs("launcher_language")
     * @param deviceLang      Locale.getLanguage()
     * @param deviceCountry   Locale.getCountry()
     */
    static String resolve(String pref, String launcherLang, String deviceLang, String deviceCountry) {
        // Examples with pref "auto": ("in", "ID") → null; ("ms", "ID") → null, since Indonesian
        // wins over Malay; ("en", "MY") → MS; ("de", "DE") → EN; ("in", "ID") with launcher "en" →
        // EN.
        String p = normPref(pref);
        if (ORIG.equals(p)) return null;
        if (EN.equals(p)) return EN;
        if (MS.equals(p)) return MS;
        String dl = deviceLang == null ? "" : deviceLang.trim().toLowerCase(java.util.Locale.ROOT);
        String dc = deviceCountry == null ? "" : deviceCountry.trim().toUpperCase(java.util.Locale.ROOT);
        // Locale.getLanguage() may report the old "in" code for Indonesian;
        // accept the new one too. Device country is a second, independent
        // Indonesian factor.
        boolean deviceIndonesian = "in".equals(dl) || "id".equals(dl) || "ID".equals(dc);
        // Malay: ms / zsm language, or a Malaysia / Brunei country.
        boolean deviceMalay = "ms".equals(dl) || "zsm".equals(dl) || "MY".equals(dc) || "BN".equals(dc);
        String detected;
        if (deviceIndonesian) {
            detected = null;
        } else {
            // Anything not Indonesian or Malay shows English news.
            detected = deviceMalay ? MS : EN;
        }
        // Only an Indonesian device gets past here, so step 3 applies only to it.
        if (detected != null) return detected;
        // Indonesian device: an English launcher UI still switches news to English.
        if (launcherLang != null && "en".equalsIgnoreCase(launcherLang.trim())) return EN;
        return detected; // null
    }

    // --- URL rewrite --------------------------------------------------------

    /**
     * Localized sibling of a feed URL: .../news.json → .../news.{lang}.json,
     * likewise for events.json; the query string is kept. null for any other
     * URL or a null input.
     */
    static String localizeUrl(String url, String lang) {
        // e.g. ".../a/news.json?v=3" with "en" gives ".../a/news.en.json?v=3". "mynews.json" gives
        // null because the name must follow a slash.
        if (url == null || lang == null) return null;
        int q = url.indexOf('?');
        String base = q >= 0 ? url.substring(0, q) : url;
        String suffix = q >= 0 ? url.substring(q) : "";
        for (String file : new String[]{"news.json", "events.json"}) {
            String needle = "/" + file;
            if (base.endsWith(needle)) {
                String stem = file.substring(0, file.length() - ".json".length());
                // The file name is cut from the end of the path, and then the stem, the lang and
                // ".json" are appended.
                return base.substring(0, base.length() - file.length()) + stem + "." + lang + ".json" + suffix;
            }
        }
        return null;
    }

    // --- decoration: append the translation hint to items -----------------

    /**
     * Re-write a translated news page with the hint appended to each item's
     * body (its summary when the body is empty). Items with translated=false
     * and items without any text are left untouched.
     *
     * Returns null (caller keeps the original) when the input is null or not
     * valid JSON, the page declares another language, it has no items, or no
     * item has a title.
     */
    static String decorate(String body, String lang) {
        // Edits the parsed copy, so each call adds the hint exactly once to a freshly fetched
        // page. Any parse or put failure becomes null.
        if (body == null || lang == null) return null;
        try {
            JSONObject root = new JSONObject(body);
            // A page declaring another language is rejected; no lang = accepted.
            String inner = root.optString("lang", "");
            if (inner.length() > 0 && !inner.equalsIgnoreCase(lang)) return null;
            JSONArray arr = root.optJSONArray("items");
            if (arr == null || arr.length() == 0) return null;
            String hint = hint(lang);
            int visible = 0;
            // Titles are counted before the translated check, so an untranslated titled item still
            // makes the page visible.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String title = o.optString("title", "");
                if (title.trim().length() > 0) visible++;
                if (!o.optBoolean("translated", true)) continue;
                String b = o.optString("body", "");
                if (b.trim().length() == 0) b = o.optString("summary", "");
                if (b.trim().length() == 0) continue;
                // When only the summary had text, the body becomes summary + hint.
                o.put("body", b + "\n\n" + hint);
            }
            if (visible == 0) return null; // nothing a user could see
            return root.toString();
        } catch (Throwable t) { return null; }
    }

    /**
     * Translated patch note from a changelog sidecar of the form
     * { "lang": ..., "android": { "source": ..., "text": ... } }.
     * Returns the text plus the hint only when source equals the original
     * note exactly; otherwise (unparseable, other lang, no match, empty
     * text) null so the caller keeps the original note.
     */
    static String matchNotes(String cl, String lang, String orig) {
        try {
            // Inside the try, so malformed input of any kind yields null rather than an exception.
            if (cl == null || lang == null || orig == null || orig.length() == 0) return null;
            JSONObject root = new JSONObject(cl);
            String inner = root.optString("lang", "");
            if (inner.length() > 0 && !inner.equalsIgnoreCase(lang)) return null;
            JSONObject androidObj = root.optJSONObject("android");
            if (androidObj == null) return null;
            Object s = androidObj.opt("source"), t = androidObj.opt("text");
            // opt() plus instanceof rejects numbers or objects instead of turning them into
            // strings.
            if (!(s instanceof String) || !(t instanceof String)) return null;
            String source = (String) s, text = (String) t;

            // Exact match, without trimming: any whitespace difference from the original note
            // falls back to it.
            if (!orig.equals(source)) return null;
            text = text.trim();
            if (text.length() == 0) return null;
            return text + "\n\n" + hint(lang);
        } catch (Throwable t) { return null; }
    }

    /** URL of the translated changelog sidecar for {@code lang}. */
    static String changelogUrl(String lang) {
        return Config.SERVER_URL + "/download/android/changelog." + lang + ".json";
    }

    // --- persistence ---------------------------------------------------------

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String pref(Context c) {
        // Any prefs failure is treated as "auto".
        try { return normPref(prefs(c).getString(KEY, AUTO)); } catch (Throwable t) { return AUTO; }
    }

    // --- convenience wrappers ---------------------------------------------------

    /**
     * Device locale from Resources.getSystem(), so an app-level locale
     * override does not hide it; Locale.getDefault() as fallback.
     */
    @SuppressWarnings("deprecation")
    static java.util.Locale systemLocale() {
        try {
            Configuration cfg = Resources.getSystem().getConfiguration();
            // LocaleList exists from API 24; older devices use the deprecated single locale.
            if (Build.VERSION.SDK_INT >= 24 && cfg.getLocales() != null && cfg.getLocales().size() > 0) {
                return cfg.getLocales().get(0);
            }
            if (cfg.locale != null) return cfg.locale;
        } catch (Throwable t) { /* fall back below */ }
        return java.util.Locale.getDefault();
    }

    /**
     * Effective news language for the stored choice, the launcher language
     * and the device locale (see resolve()). null = original Indonesian.
     */
    static String effective(Context c) {
        // A null context means the original Indonesian feed.
        if (c == null) return null;
        try {
            java.util.Locale l = systemLocale();
            String launcher = null;
            // launcher_language is read from the same "nf_launcher" file.
            try { launcher = prefs(c).getString("launcher_language", null); } catch (Throwable ignored) {}
            return resolve(pref(c), launcher, l.getLanguage(), l.getCountry());
        } catch (Throwable t) { return null; }
    }

    static String hint(String lang) {
        return MS.equals(lang)
                ? "(Diterjemahkan secara automatik daripada Bahasa Indonesia)"
                : "(Auto-translated from Indonesian)";
    }

    // --- Http.get wrappers: translated feed fetch, original on any miss ----------

    static Http.Reply getNews(Context c, String url, String[] bearer) throws Exception {
        return getLocalized(c, url, bearer);
    }

    /** Events feed: same localization and fallback as the news feed. */
    static Http.Reply getEvents(Context c, String url, String[] bearer) throws Exception {
        return getLocalized(c, url, bearer);
    }

    /**
     * With no effective lang, or a URL that is not a feed file, localizeUrl returns null and only
     * the original is fetched. A failed localized attempt costs a second request. Only exceptions
     * from the final fetch reach the caller.
     */
    private static Http.Reply getLocalized(Context c, String url, String[] bearer) throws Exception {
        try {
            String lang = effective(c);
            String loc = localizeUrl(url, lang);
            if (loc != null) {
                Http.Reply r = Http.get(loc, bearer);
                if (r != null && r.code == 200) {
                    String body = decorate(r.body, lang);
                    if (body != null) return new Http.Reply(200, body);
                }
                // non-200 / unreadable → fall through to the original
            }
        } catch (Throwable t) { /* never break the panel under a language setting */ }
        return Http.get(url, bearer);
    }

    // --- patch-note translation ----------------------------------------------

    /** In-memory copy of the last fetched sidecar, reused for CL_TTL_MS per lang. */
    private static final long CL_TTL_MS = 180000L;
    private static volatile String clLang, clJson;
    private static volatile long clAt;

    /**
     * Fetch the changelog sidecar for the effective language and cache it in
     * memory and in prefs (KEY_CL + lang). Meant for a background thread.
     */
    static void prefetchChangelog(Context c) {
        try {
            String lang = effective(c);
            if (lang == null) return;
            // Skips the network when this lang's sidecar is under 3 minutes old (180000 ms).
            if (lang.equals(clLang) && clJson != null
                    && (System.currentTimeMillis() - clAt) < CL_TTL_MS) return;
            Http.Reply r = Http.get(changelogUrl(lang));
            String validated = null;
            if (r != null && r.code == 200 && r.body != null) {
                // A body is kept only if it parses as a JSON object.
                try { new JSONObject(r.body); validated = r.body; } catch (Throwable ignored) {}
            }
            // 404 = no sidecar in this lang: cache an empty object so the
            // original note is kept. Other failures leave the cache untouched.
            if (validated == null && r != null && r.code == 404) validated = "{}";
            if (validated != null) {
                clLang = lang; clJson = validated; clAt = System.currentTimeMillis();
                // Stored per lang so notes() can still translate after a restart, with no fetch.
                prefs(c).edit().putString(KEY_CL + lang, validated).apply();
            }
        } catch (Throwable t) { /* never block or break the panel */ }
    }

    /**
     * Translated patch note for display, from the in-memory sidecar of this
     * lang or else the one stored in prefs. Never fetches. Any miss or
     * failure → returns {@code orig} unchanged.
     */
    static String notes(Context c, String orig) {
        try {
            String lang = effective(c);
            if (lang == null || orig == null) return orig;
            // In-memory fast path only when it belongs to THIS lang.
            String data = lang.equals(clLang) ? clJson : null;
            if (data == null) data = prefs(c).getString(KEY_CL + lang, null);
            String m = matchNotes(data, lang, orig);
            if (m != null) return m;
            return orig;
        } catch (Throwable t) { return orig; }
    }

    // --- picker UI ----------------------------------------------------------------

    /** Picker labels in the launcher's UI language, in CHOICES order. */
    static String[] labels() {
        // Index i must match CHOICES[i]; showDialog and choose rely on that order.
        return uiEn()
                ? new String[]{"Automatic", "Bahasa Indonesia (original)", "English", "Bahasa Melayu"}
                : new String[]{"Otomatis", "Bahasa Indonesia (asli)", "English", "Bahasa Melayu"};
    }

    /** True when the launcher's own UI language is English; false on any error. */
    static boolean uiEn() {
        try { return Lang.isEn(); } catch (Throwable t) { return false; }
    }

    static String langName(String lang) {
        if (EN.equals(lang)) return "English";
        if (MS.equals(lang)) return "Bahasa Melayu";
        return "Bahasa Indonesia";
    }

    /** What the row VALUE shows: the choice, and for "auto" the language it resolved to. */
    static String valueLabel(Context c) {
        String p = pref(c);
        String[] l = labels();
        // e.g. "Automatic · English". A null effective lang shows as "Bahasa Indonesia".
        if (AUTO.equals(p)) return l[0] + " · " + langName(effective(c));
        for (int i = 0; i < CHOICES.length; i++) if (CHOICES[i].equals(p)) return l[i];
        return l[0];
    }

    private static int id(Activity a, String name) {
        // Returns 0 when the layout has no such id, which makes the picker optional.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    /** Wire the picker row, if the layout has one; errors never break startup. */
    static void bindRow(final Activity a) {
        try {
            int rowId = id(a, "row_news_lang");
            if (rowId == 0) return;
            final View row = a.findViewById(rowId);
            if (row == null) return;

            refreshRow(a);
            // The stored choice is read again on every open, so the preselection stays current.
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                showDialog(a);
            }});
        } catch (Throwable ignored) {}
    }

    /** Refresh the row's label + value from prefs (also called after the
     *  user picks, so the new selection shows immediately). */
    static void refreshRow(Activity a) {
        try {
            int lblId = id(a, "txt_news_lang_label"), valId = id(a, "txt_news_lang_val");
            TextView lbl = lblId != 0 ? a.findViewById(lblId) : null;
            TextView val = valId != 0 ? a.findViewById(valId) : null;
            if (lbl != null) lbl.setText(uiEn() ? "News language" : "Bahasa Berita");
            if (val != null) val.setText(valueLabel(a));
        } catch (Throwable ignored) {}
    }

    /** Single-choice picker; on commit, save + refresh row + live-reload the feed. */
    static void showDialog(final Activity a) {
        try {
            String selected = pref(a);
            int preselect = 0;
            for (int i = 0; i < CHOICES.length; i++) {
                if (CHOICES[i].equals(selected)) { preselect = i; break; }
            }
            final String[] labels = labels();
            new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(uiEn() ? "News & patch notes language" : "Bahasa berita & catatan rilis")
                .setSingleChoiceItems(labels, preselect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Close first, then apply the choice.
                        try { d.dismiss(); } catch (Throwable ignored) {}
                        // which indexes CHOICES, in the same order as labels().
                        choose(a, which);
                    }
                })
                .setNegativeButton(uiEn() ? "Cancel" : "Batal", null)
                .show();
        } catch (Throwable ignored) {}
    }

    /** Commit the picked language: save, refresh the row, and reload the feed
     *  only when the EFFECTIVE language actually changed, so re-picking the
     *  language already in effect does nothing more. The changelog sidecar is
     *  then prefetched on its own background thread. */
    static void choose(final Activity a, int which) {
        try {
            if (which < 0 || which >= CHOICES.length) return;
            // Read before the write so the two results can be compared. e.g. an English device
            // going from "auto" to "en" stays EN and reloads nothing.
            String before = effective(a);
            prefs(a).edit().putString(KEY, CHOICES[which]).apply();
            refreshRow(a);
            String after = effective(a);
            if (before == null ? after == null : before.equals(after)) return;
            Toast.makeText(a, uiEn() ? "Reloading news…" : "Memuat ulang berita…",
                    Toast.LENGTH_SHORT).show();
            reload(a);
            // The thread holds only the application context, not the activity.
            final Context app = a.getApplicationContext();
            new Thread(new Runnable() { public void run() { prefetchChangelog(app); } }, "nf-newslang").start();
        } catch (Throwable ignored) {}
    }

    /** Re-run the news fetch: the activity's fetchNews() and the fetch() of
     *  any EventPanel field, found by reflection. */
    static void reload(Activity a) {
        // getDeclaredMethod looks only in the activity's own class, not its superclasses. A
        // missing method is silently skipped. Each block has its own try, so a failure here does
        // not stop the panels from reloading.
        try {
            java.lang.reflect.Method m = a.getClass().getDeclaredMethod("fetchNews");
            m.setAccessible(true); m.invoke(a);
        } catch (Throwable ignored) {}
        try {
            for (java.lang.reflect.Field f : a.getClass().getDeclaredFields()) {
                if ("EventPanel".equals(f.getType().getSimpleName())) {
                    f.setAccessible(true);
                    Object p = f.get(a);
                    if (p != null) {
                        // fetch() must be declared, with no arguments, on the field value's
                        // runtime class.
                        java.lang.reflect.Method mm = p.getClass().getDeclaredMethod("fetch");
                        mm.setAccessible(true); mm.invoke(p);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
}

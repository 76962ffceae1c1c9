/*
 * Parses the website's news JSON into optional https links, an optional banner and at most 50
 * items, with pinned items placed ahead of the rest and each group kept in feed order. fromRelease
 * builds the same structure from release notes as a single patch item. httpsOrNull filters every
 * URL that parse accepts.
 */
package com.zenmetix.durango.launcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** News &amp; events feed from the website. Pure data + parse. */
final class News {

    static final class Item {
        /**
         * These defaults apply when the JSON omits a field; the focus point defaults to the
         * center.
         */
        String id = "", category = "info", title = "", date = "", summary = "", body = "";
        /**
         * These fields stay null when absent or rejected.
         */
        String ctaLabel, ctaUrl, image;
        boolean pinned;
        float focusX = 0.5f, focusY = 0.5f;
    }

    String discord, donate;
    String banner;
    final List<Item> items = new ArrayList<Item>();

    static News parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        News n = new News();
        JSONObject links = root.optJSONObject("links");
        if (links != null) {
            n.discord = httpsOrNull(links.optString("discord", null));
            n.donate = httpsOrNull(links.optString("donate", null));
        }
        String banner = root.optString("banner", "").trim();
        n.banner = banner.isEmpty() ? null : banner;

        JSONArray arr = root.optJSONArray("items");
        // pinned items surface first, rest keep API order
        List<Item> pinned = new ArrayList<Item>();
        List<Item> rest = new ArrayList<Item>();
        // The cap counts array positions, so skipped entries still use up slots.
        if (arr != null) for (int i = 0; i < arr.length() && i < 50; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Item it = new Item();
            // Without an id the item uses its position, so index 3 becomes item3.
            it.id = o.optString("id", "item" + i);
            it.category = o.optString("category", "info").toLowerCase();
            it.title = o.optString("title", "");
            it.date = o.optString("date", "");
            it.summary = o.optString("summary", "");
            // A missing body falls back to the summary read just above.
            it.body = o.optString("body", it.summary);
            it.pinned = o.optBoolean("pinned", false);
            String image = o.optString("image", "").trim();
            it.image = image.isEmpty() ? null : image;
            JSONArray focus = o.optJSONArray("focus");
            // Focus is read only from an array of exactly two entries; a non-numeric entry falls
            // back to 0.5.
            if (focus != null && focus.length() == 2) {
                it.focusX = (float) focus.optDouble(0, 0.5);
                it.focusY = (float) focus.optDouble(1, 0.5);
            }
            JSONObject cta = o.optJSONObject("cta");
            if (cta != null) {
                it.ctaUrl = httpsOrNull(cta.optString("url", null));
                it.ctaLabel = cta.optString("label", "BUKA");
                // A rejected URL also drops the label, so ctaLabel is set only together with a
                // valid ctaUrl.
                if (it.ctaUrl == null) it.ctaLabel = null;
            }
            // Items without a title are dropped only after all their fields are parsed.
            if (it.title.isEmpty()) continue;
            (it.pinned ? pinned : rest).add(it);
        }
        n.items.addAll(pinned);
        n.items.addAll(rest);
        return n;
    }

    /** Map the release notes into a single "patch" news item (empty feed when there are none). */
    static News fromRelease(Release rel) {
        News n = new News();
        if (rel == null || rel.notes == null || rel.notes.trim().isEmpty()) return n;
        Item it = new Item();
        // A versionCode of 42 gives id release-42 and title Update v42; the date field holds
        // versionName.
        it.id = "release-" + rel.versionCode;
        it.category = "patch";
        it.title = "Update v" + rel.versionCode;
        it.date = rel.versionName;
        it.summary = rel.notes.trim();
        it.body = rel.notes.trim();
        it.focusX = 0.55f;
        it.focusY = 0.4f;
        n.items.add(it);
        return n;
    }

    private static String httpsOrNull(String u) {
        if (u == null) return null;
        u = u.trim();
        if (!u.startsWith("https://") || u.length() >= 512) return null;
        return u;
    }
}

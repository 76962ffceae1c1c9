/*
 * Turns the event feed's JSON into an ordered list of Items and supplies a two-item built-in
 * schedule as a fallback. parse reads at most 30 rows and reduces each type to one of five
 * constants. It reads start and end as Jakarta-time strings through wib, keeps only https
 * call-to-action links, and drops untitled items and those ended more than 14 days earlier. The
 * result puts items not yet ended first, then sorts by order. Item.upcoming and ended treat a zero
 * timestamp as unbounded.
 */
package com.zenmetix.durango.launcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Jadwal Raid + item informasi. Lima tipe: raid, elite, halloween, fishing, info.
 */
final class Events {
    static final String RAID = "raid";
    static final String ELITE = "elite";
    static final String INFO = "info";
    static final String HALLOWEEN = "halloween";
    static final String FISHING = "fishing";
    /** ended events stay listed this long */
    private static final long KEEP_ENDED_MS = 14L * 24 * 60 * 60 * 1000;

    static final class Item {
        /**
         * Unset text fields are empty strings, while ctaUrl, ctaLabel and image stay null.
         */
        String id = "", type = INFO, title = "", summary = "", schedule = "", body = "", ctaUrl, ctaLabel, image;
        long start, end; // 0 = tak dibatasi; epoch millis
        int order = 100;

        /**
         * start 0 is never upcoming and end 0 is never ended.
         */
        boolean upcoming(long now) { return start > 0 && now < start; }
        boolean ended(long now) { return end > 0 && now > end; }
    }

    final List<Item> items = new ArrayList<>();

    /**
     * Throws when the body is not a JSON object. A missing "items" array yields an empty result,
     * which callers treat as no data.
     */
    static Events parse(String body, long now) throws Exception {
        JSONObject root = new JSONObject(body);
        JSONArray rows = root.optJSONArray("items");
        Events out = new Events();
        if (rows == null) return out;
        for (int i = 0; i < rows.length() && i < 30; i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            Item item = new Item();
            // A row without an id gets its position, such as "event2" for the third row.
            item.id = row.optString("id", "event" + i);
            // Lower-casing first lets "RAID" match. Any type outside the four named ones becomes
            // info.
            item.type = row.optString("type", INFO).toLowerCase(Locale.ROOT);
            if (!RAID.equals(item.type) && !ELITE.equals(item.type) && !HALLOWEEN.equals(item.type) && !FISHING.equals(item.type)) item.type = INFO;
            // The id prefix overrides the declared type.
            if (item.id.startsWith("halloween")) item.type = HALLOWEEN;
            if (item.id.startsWith("festival-pancing")) item.type = FISHING;
            ChristmasPanel.classify(item, row);
            item.title = row.optString("title", "").trim();
            item.summary = row.optString("summary", "");
            item.schedule = row.optString("schedule", "");
            // The body defaults to the summary when the row has none.
            item.body = row.optString("body", item.summary);
            String image = row.optString("image", "").trim();
            item.image = image.isEmpty() ? null : image;
            item.start = wib(row.optString("start", ""));
            String endStr = row.optString("end", "").trim();
            item.end = wib(endStr);
            // A ten-character date-only end parses to midnight WIB; adding 86,399,999 ms moves it
            // to 23:59:59.999 of that day. Date-only starts stay at midnight.
            if (item.end > 0 && endStr.length() == 10) item.end += 86399999L; // YYYY-MM-DD → sampai 23:59:59
            // Rows without an order sort after explicit small orders and keep feed order among
            // themselves: row 0 gets 100, row 1 gets 101.
            item.order = row.optInt("order", i + 100);
            JSONObject cta = row.optJSONObject("cta");
            if (cta != null) {
                String url = cta.optString("url", "").trim();
                // Link hanya https — tanpa scheme lain.
                if (url.startsWith("https://") && url.length() < 512) {
                    item.ctaUrl = url;
                    item.ctaLabel = cta.optString("label", "BUKA");
                }
            }
            if (item.title.isEmpty()) continue;
            // An item ended 13 days ago is kept and dimmed. One ended 15 days ago is dropped.
            if (item.ended(now) && now - item.end > KEEP_ENDED_MS) continue;
            out.items.add(item);
        }
        out.sort(now);
        return out;
    }

    /** jadwal bawaan sebagai cadangan saat tidak ada jadwal lain */
    static Events builtin() {
        // Each call builds a fresh list: the raid and elite cards, with orders 1 and 2.
        Events out = new Events();
        Item raid = new Item();
        raid.id = "raid-trex"; raid.type = RAID; raid.title = "Raid T-Rex";
        raid.summary = "Lawan Alpha T-Rex bersama pemain lain, kumpulkan Lencana Raid dan tukar di Toko Raid.";
        raid.schedule = "Selasa & Sabtu · 21:00 WIB"; raid.image = "raid_1"; raid.order = 1;
        Item alpha = new Item();
        alpha.id = "alpha-elite"; alpha.type = ELITE; alpha.title = "Alpha Elite";
        alpha.summary = "Alpha raksasa di pulau elite. Pantau kapan muncul lagi dan nyalakan pengingatnya.";
        alpha.schedule = "Muncul ulang di tiap pulau elite"; alpha.image = "raid_2"; alpha.order = 2;
        out.items.add(raid);
        out.items.add(alpha);
        return out;
    }

    /** Yang belum berakhir di atas, yang berakhir di bawah; di dalamnya urut menurut order. */
    private void sort(long now) {
        // Each item's ended flag, 0 or 1, is compared first, then order. Collections.sort is
        // stable, so equal orders keep feed order.
        Collections.sort(items, (a, b) -> {
            int aOld = a.ended(now) ? 1 : 0;
            int bOld = b.ended(now) ? 1 : 0;
            return aOld != bOld ? aOld - bOld : Integer.compare(a.order, b.order);
        });
    }

    /** "yyyy-MM-dd HH:mm" atau "yyyy-MM-dd" → epoch millis, di zona Asia/Jakarta; 0 bila tak terbaca. */
    static long wib(String raw) {
        // The date-and-time pattern is tried first because parse(String) may stop early: the
        // date-only pattern would accept a timed value and drop its time. Non-lenient parsing
        // rejects out-of-range fields, and any failure returns 0, meaning unbounded.
        if (raw == null) raw = "";
        raw = raw.trim();
        if (raw.isEmpty()) return 0L;
        String[] patterns = {"yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta")); // WIB
                format.setLenient(false);
                return format.parse(raw).getTime();
            } catch (Exception ignored) {
                // coba pola berikutnya
            }
        }
        return 0L;
    }
}

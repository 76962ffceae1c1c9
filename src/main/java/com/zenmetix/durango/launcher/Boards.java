/*
 * Shared helpers for board screens. One set formats numbers, percents and Jakarta-time timestamps
 * in Indonesian style. Another builds views: text, filter chips in a FlowLayout, dividers,
 * empty-state text, stat boxes and leaderboard rows. damageRow and killRow both start from row(),
 * which adds the rank cell, then nameBlock for the name and subline, then a right-hand value read
 * from a JSON entry.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Primitif UI bersama untuk layar board.
 */
final class Boards {

    /**
     * Receives the index, within the labels array, of the chip that was tapped.
     */
    interface OnPick { void on(int index); }

    private Boards() {}

    // ── Format angka ─────────────────────────────────────────────────────────
    // Pemisah ribuan memakai locale Indonesia, bukan default device.

    private static final Locale ID = new Locale("id", "ID");

    /** "1.481.673" */
    static String num(long n) { return String.format(ID, "%,d", n); }

    /** "94,2%" — koma desimal bahasa Indonesia. */
    static String pct(double fraction) {
        // The value is not scaled, so 94.23 prints as "94,2%". Locale.US forces a '.' decimal
        // point, which is then swapped for a comma.
        return String.format(Locale.US, "%.1f", fraction).replace('.', ',') + "%";
    }

    /** Peluang dari pecahan — 0.6 jadi "60%", bukan "60,0%". */
    static String chance(double fraction) {
        // Scaled by 100 and then trimmed: 0.6 gives "60.0", then "60,0", then "60%", while 0.125
        // gives "12,5%".
        String s = String.format(Locale.US, "%.1f", fraction * 100).replace('.', ',');
        if (s.endsWith(",0")) s = s.substring(0, s.length() - 2);
        return s + "%";
    }

    /** Waktu dari epoch DETIK dalam zona Asia/Jakarta, dengan pola dari caller. */
    static String wib(double epochSeconds, String pattern) {
        // A new formatter is built on every call, so no formatter instance is shared between calls
        // or threads.
        SimpleDateFormat f = new SimpleDateFormat(pattern, ID);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        // Seconds become milliseconds, and the cast drops any fraction of a millisecond.
        return f.format(new Date((long) (epochSeconds * 1000)));
    }

    // ── Potongan bangun ──────────────────────────────────────────────────────

    static TextView text(Activity a, String s, int sp, int color, String font) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Ui.col(a, color));
        Ui.font(t, font);
        return t;
    }

    /** Satu chip filter; latar dari drawable filter_on/filter_off. */
    static TextView chip(Activity a, String label, boolean on, View.OnClickListener click) {
        // The selected chip gets on_gold text on the filter_on background; the others get
        // text_soft on filter_off.
        TextView t = text(a, label, 13, on ? R.color.on_gold : R.color.text_soft, "bold");
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 14), 0);
        t.setBackgroundResource(on ? R.drawable.filter_on : R.drawable.filter_off);
        // The minimum height matches the fixed 36dp height that chips() gives each chip.
        t.setMinHeight(Ui.dp(a, 36));
        t.setOnClickListener(click);
        return t;
    }

    /** Baris chip yang patah sendiri ke baris berikut (FlowLayout). */
    static FlowLayout chips(Activity a, String[] labels, int selected, OnPick pick) {
        FlowLayout f = new FlowLayout(a);
        for (int i = 0; i < labels.length; i++) {
            // A final copy of the loop index is needed for the click lambda to capture.
            final int idx = i;
            // Only the chip whose index equals selected is drawn as on, so a selected value of -1
            // or out of range highlights none.
            f.addView(chip(a, labels[i], i == selected, v -> pick.on(idx)),
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(a, 36)));
        }
        return f;
    }

    static View divider(Activity a) {
        View v = new View(a);
        v.setBackgroundColor(Ui.col(a, R.color.line));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(-1, Ui.dp(a, 1));
        // The 1dp line spans the full width (-1 is MATCH_PARENT) and is inset 14dp on each side.
        lp.leftMargin = lp.rightMargin = Ui.dp(a, 14);
        v.setLayoutParams(lp);
        return v;
    }

    /** Teks keadaan kosong. */
    static TextView empty(Activity a, String s) {
        TextView t = text(a, s, 14, R.color.text_muted, null);
        int p = Ui.dp(a, 16);
        t.setPadding(p, p, p, p);
        return t;
    }

    // ── Baris board ──────────────────────────────────────────────────────────

    /** Warna medali untuk #1–3. */
    private static final int[] MEDAL = { 0xFFFFCF5C, 0xFFD8CFBF, 0xFFC98A5A };

    /** {@code wide} = baris diberi latar bulat. */
    private static LinearLayout row(Activity a, int rank, boolean mine, boolean wide) {
        LinearLayout r = new LinearLayout(a);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(a, 11);
        r.setPadding(Ui.dp(a, 14), p, Ui.dp(a, 14), p);
        // When wide is set it replaces this flat tint with a rounded background of the same color,
        // so wide rows are rounded whether or not they are the user's own.
        if (mine) r.setBackgroundColor(0x1AF2B630);
        if (wide) r.setBackground(Ui.round(0x1AF2B630, 10, a));

        TextView rk = text(a, "#" + rank, 16, R.color.text_dim, "display");
        // Ranks 1 to 3 take MEDAL[rank - 1]. The user's own row at another rank gets full text
        // color, and any other rank, including a missing rank read as 0, stays text_dim.
        if (rank >= 1 && rank <= 3) rk.setTextColor(MEDAL[rank - 1]);
        else if (mine) rk.setTextColor(Ui.col(a, R.color.text));
        // The rank column has a fixed 42dp width so the names line up across rows.
        r.addView(rk, new LinearLayout.LayoutParams(Ui.dp(a, 42), -2));
        return r;
    }

    private static LinearLayout nameBlock(Activity a, String name, boolean mine, String sub) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // Baris milik sendiri ditandai "(kamu)".
        TextView nm = text(a, name + (mine ? "  (kamu)" : ""), 15,
                mine ? R.color.gold_light : R.color.text, "bold");
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(nm);
        // The subline is left out entirely when it is null or empty.
        if (sub != null && sub.length() > 0) {
            TextView s = text(a, sub, 12, R.color.text_muted, null);
            s.setSingleLine(true);
            s.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(s);
        }
        return col;
    }

    /**
     * Satu baris damage board. {@code total}: sub menampilkan total dan angka
     * kanan best; selain itu sub menampilkan best dan angka kanan total.
     */
    static View damageRow(Activity a, JSONObject e, boolean total, boolean wide) {
        boolean mine = e.optBoolean("mine");
        LinearLayout r = row(a, e.optInt("rank"), mine, wide);

        int lv = e.optInt("level");
        // For example, total=true, level 12 and total 1481673 give "Lv.12 · 1.481.673 total", with
        // best shown on the right. A level of 0 or less drops the "Lv." prefix.
        String sub = (lv > 0 ? "Lv." + lv + " · " : "")
                + (total ? num(e.optLong("total")) + " total"
                         : "terkuat " + num(e.optLong("best")) + " · " + e.optString("best_dino"));
        // Zero width with weight 1 lets the name block fill the remaining space and pushes the
        // right-hand number to the end.
        r.addView(nameBlock(a, e.optString("name", "?"), mine, sub),
                new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(text(a, num(total ? e.optLong("best") : e.optLong("total")),
                17, R.color.gold_light, "display"));
        return r;
    }

    /**
     * Satu baris bagian damage. Bar diukur terhadap persen tertinggi di board,
     * bukan terhadap 100%.
     *
     * @param maxShare persen damage tertinggi di board (tempat bar penuh).
     */
    static View killRow(Activity a, JSONObject e, double maxShare, double fullAt, boolean wide) {
        boolean mine = e.optBoolean("mine");
        LinearLayout r = row(a, e.optInt("rank"), mine, wide);

        double share = e.optDouble("share", 0);
        LinearLayout col = nameBlock(a, e.optString("name", "?"), mine,
                num((long) e.optDouble("damage", 0)) + " damage · " + pct(share));

        // Bar di bawah nama; lebarnya relatif terhadap maxShare.
        FrameLayout bar = new FrameLayout(a);
        bar.setBackgroundResource(R.drawable.switch_off);
        View fill = new View(a);
        fill.setBackground(Ui.round(Ui.col(a, R.color.gold), 3, a));
        bar.addView(fill, new FrameLayout.LayoutParams(0, -1));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-1, Ui.dp(a, 5));
        blp.topMargin = Ui.dp(a, 5);
        blp.rightMargin = Ui.dp(a, 12);
        col.addView(bar, blp);
        // Share 30 against maxShare 60 gives 0.5. Any share above maxShare is capped at 1, and the
        // 0.1 floor keeps a maxShare of 0 from dividing by zero.
        float frac = (float) Math.min(1.0, share / Math.max(0.1, maxShare));
        bar.post(() -> {   // lebar bar baru diketahui setelah layout
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fill.getLayoutParams();
            // A 200px bar at 0.5 gets a 100px fill. The 3dp minimum keeps a visible sliver even
            // when the share is 0.
            lp.width = Math.max(Ui.dp(a, 3), Math.round(bar.getWidth() * frac));
            fill.setLayoutParams(lp);
        });
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));

        // Hadiah Gem (teal), atau status terhadap batas fullAt.
        int gem = e.optInt("gem");
        // A gem reward takes priority. Without one, a share at or above fullAt shows "batas
        // penuh", and a lower share shows the rounded threshold, so fullAt 4.6 gives "< 5%".
        String reward = gem > 0 ? ("+" + gem + " Gem") : share >= fullAt ? "batas penuh"
                : "< " + Math.round(fullAt) + "%";
        r.addView(text(a, reward, 13, gem > 0 ? R.color.teal : R.color.text_dim,
                gem > 0 ? "bold" : null));
        return r;
    }

    /** Kotak angka dengan label, nilai dan sub. */
    static View stat(Activity a, String label, String value, String sub, int vColor, boolean accent) {
        LinearLayout b = new LinearLayout(a);
        b.setOrientation(LinearLayout.VERTICAL);
        if (accent) {
            // Accented boxes get a dark rounded fill with a 1dp gold stroke, and the others use
            // card_bg.
            GradientDrawable bg = Ui.round(0xFF23211E, 4, a);
            bg.setStroke(Ui.dp(a, 1), Ui.col(a, R.color.gold));
            b.setBackground(bg);
        } else {
            b.setBackgroundResource(R.drawable.card_bg);
        }
        int p = Ui.dp(a, 12);
        b.setPadding(Ui.dp(a, 14), p, Ui.dp(a, 14), p);

        TextView l = text(a, label, 11, R.color.text_muted, "bold");
        // Letter spacing is in ems, so 0.06 is 6% of the text size.
        l.setLetterSpacing(0.06f);
        b.addView(l);
        b.addView(text(a, value, 26, vColor, "display"));
        b.addView(text(a, sub, 12, R.color.text_soft, null));
        return b;
    }
}

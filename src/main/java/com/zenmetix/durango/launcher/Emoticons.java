/*
 * Turns emoticon codes of the form "[icon=emoticon_NNN]" in chat text into images, plain
 * placeholders, or a yes/no check that a message holds only codes. The number in a code is
 * one-based and maps to the zero-based IDS array. One case-insensitive pattern drives parsing in
 * every method, and tag() builds the code that matches it. render() and chip() share span() to
 * build images scaled to a requested line height.
 */
package com.zenmetix.durango.launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emotikon chat "[icon=emoticon_NNN]": sandi di teks dirender sebagai gambar
 * dari drawable app.
 */
final class Emoticons {
    private Emoticons() {}

    /** drawable ke-1..24, urutan mengikuti emoticon_001 .. emoticon_024. */
    static final int[] IDS = {
            R.drawable.emoticon_001, R.drawable.emoticon_002,
            R.drawable.emoticon_003, R.drawable.emoticon_004,
            R.drawable.emoticon_005, R.drawable.emoticon_006,
            R.drawable.emoticon_007, R.drawable.emoticon_008,
            R.drawable.emoticon_009, R.drawable.emoticon_010,
            R.drawable.emoticon_011, R.drawable.emoticon_012,
            R.drawable.emoticon_013, R.drawable.emoticon_014,
            R.drawable.emoticon_015, R.drawable.emoticon_016,
            R.drawable.emoticon_017, R.drawable.emoticon_018,
            R.drawable.emoticon_019, R.drawable.emoticon_020,
            R.drawable.emoticon_021, R.drawable.emoticon_022,
            R.drawable.emoticon_023, R.drawable.emoticon_024,
    };

    /** Sandi satu emotikon, indeks berbasis nol. */
    static String tag(int index) {
        // Example: tag(0) gives "[icon=emoticon_001]" and tag(23) gives "[icon=emoticon_024]";
        // Locale.ROOT keeps the digits ASCII on every device locale.
        return String.format(Locale.ROOT, "[icon=emoticon_%03d]", index + 1);
    }

    /**
     * Spaces inside the brackets and any letter case are allowed, and up to three digits are read,
     * so "[ICON = emoticon_7]" matches as number 7.
     */
    private static final Pattern TAG =
            Pattern.compile("\\[\\s*icon\\s*=\\s*emoticon_(\\d{1,3})\\s*\\]", Pattern.CASE_INSENSITIVE);

    /** True bila teks tidak kosong dan isinya cuma sandi emotikon. */
    static boolean onlyEmoticons(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        // A code whose number has no drawable, such as emoticon_999, still counts as an emoticon
        // here.
        return TAG.matcher(text).replaceAll("").trim().isEmpty();
    }

    /** Teks dengan sandi diganti "(emoticon)". */
    static String plain(String text) {
        if (text == null) return "";
        String s = TAG.matcher(text).replaceAll("(emoticon)").trim();
        // Only empty or whitespace-only input can end up empty here, since any code leaves the
        // placeholder text behind.
        return s.isEmpty() ? "(emoticon)" : s;
    }

    /** Teks dengan sandi diganti gambar; tanpa sandi dikembalikan apa adanya. */
    static CharSequence render(Context context, String text, int size) {
        // Text with no '[' cannot contain a code, so the original string is returned without
        // building a span copy.
        if (text == null || text.indexOf('[') < 0) return text; // cepat untuk teks biasa
        SpannableStringBuilder out = new SpannableStringBuilder(text);
        Matcher m = TAG.matcher(text);
        while (m.find()) {
            int idx = Integer.parseInt(m.group(1)) - 1;
            // A number of 0 or above 24 leaves its code as plain text; three digits always fit in
            // an int, so parsing cannot overflow.
            if (idx < 0 || idx >= IDS.length) continue;
            out.setSpan(span(context, idx, size), m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /** Sandi satu emotikon yang ditampilkan sebagai gambarnya. */
    static CharSequence chip(Context context, int index, int size) {
        SpannableString s = new SpannableString(tag(index));
        // The image covers the whole code, so copying or inserting this chip still yields the code
        // text.
        s.setSpan(span(context, index, size), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    private static ImageSpan span(Context context, int index, int size) {
        // mutate() keeps the bounds set below on this copy's state rather than on the state shared
        // with other users of the drawable.
        Drawable d = context.getDrawable(IDS[index]).mutate();
        // The width keeps the drawable's aspect ratio at the given height: size 48 with a 64x32
        // drawable gives 96. Math.max(1, ...) prevents division by zero when the intrinsic height
        // is 0 or -1.
        int w = Math.round((float) size * d.getIntrinsicWidth() / Math.max(1, d.getIntrinsicHeight()));
        d.setBounds(0, 0, w, size);
        return new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
    }
}

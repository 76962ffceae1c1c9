/*
 * Loads three bundled typefaces once into static fields, shared by every caller, and falls back to
 * system faces if asset loading throws. The public font getters each call load first, so they work
 * in any order. applyFonts walks a view tree and assigns a face to each TextView from its string
 * tag. The remaining helpers build drawables (capped-radius panels, ovals, tinted resources),
 * convert dp to pixels, and map a news category slug to a label and colours that styleTag applies.
 */
package com.zenmetix.durango.launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shared UI helpers: typography, brush-stroke drawables, dp math. */
final class Ui {

    private static Typeface display;   // BarlowCondensed ExtraBold (headings)
    private static Typeface bold;      // Barlow SemiBold (UI emphasis)
    private static Typeface regular;   // Barlow (body)

    private Ui() {
    }

    static Typeface display(Context c) {
        load(c);
        return display;
    }

    static Typeface bold(Context c) {
        load(c);
        return bold;
    }

    static Typeface regular(Context c) {
        load(c);
        return regular;
    }

    private static void load(Context c) {
        // regular is assigned last in both branches, so a non-null value means all three fields
        // are already set.
        if (regular != null) {
            return;
        }
        try {
            AssetManager a = c.getAssets();
            display = Typeface.createFromAsset(a, "fonts/BarlowCondensed-ExtraBold.ttf");
            bold = Typeface.createFromAsset(a, "fonts/Barlow-SemiBold.ttf");
            regular = Typeface.createFromAsset(a, "fonts/Barlow-Regular.ttf");
        } catch (RuntimeException e) {
            display = Typeface.create("sans-serif-condensed", Typeface.BOLD);
            bold = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            regular = Typeface.DEFAULT;
        }
    }

    /** Tag each view with "display" | "bold" | "regular" in its android:tag. */
    static void applyFonts(View v) {
        if (v instanceof TextView) {
            // A missing or non-String tag passes null, which font() treats as regular.
            font((TextView) v, v.getTag() instanceof String ? (String) v.getTag() : null);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth-first recursion, so every TextView anywhere under the root gets a face.
            for (int i = 0; i < g.getChildCount(); i++) {
                applyFonts(g.getChildAt(i));
            }
        }
    }

    static void font(TextView t, String kind) {
        Context c = t.getContext();
        // Any kind other than "display" or "bold", including null or a typo, yields the regular
        // face.
        t.setTypeface("display".equals(kind) ? display(c)
                : "bold".equals(kind) ? bold(c) : regular(c));
    }

    /** Flat rounded-ish panel (max 3dp radius, not a pill). */
    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The radius is capped before conversion: asking for 8dp gives 3dp, which is 6 px at
        // density 2.0.
        d.setCornerRadius(dp(c, Math.min(radiusDp, 3f)));
        return d;
    }

    /** Drawable resource tinted to the given colour. */
    static Drawable brush(Context c, int drawableRes, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        Drawable d = c.getResources().getDrawable(drawableRes, null).mutate();
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return d;
    }

    static GradientDrawable dot(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    static int dp(Context c, float v) {
        // Rounds to the nearest pixel: 2dp at density 2.625 is 5.25, which becomes 5 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Colour lookup that also works before API 23, where the
     *  getColor(int, Theme) overload doesn't exist. */
    static int col(Context c, int colorRes) {
        if (Build.VERSION.SDK_INT >= 23) {
            return c.getResources().getColor(colorRes, null);
        }
        return c.getResources().getColor(colorRes);
    }

    // ---- News categories ----

    /** {label, hex bg, hex fg} for a news category, default for unknown. */
    static String[] tag(String slug) {
        // A switch on a null String would throw, so null becomes "" and falls through to the INFO
        // default.
        if (slug == null) slug = "";
        switch (slug) {
            case "update":      return new String[]{"UPDATE", "#F2B630", "#1A1917"};
            case "event":       return new String[]{"EVENT", "#E8782A", "#1A1917"};
            case "patch":       return new String[]{"PATCH", "#8FBF6A", "#16240F"};
            case "maintenance": return new String[]{"MAINTENANCE", "#A69E90", "#1A1917"};
            case "raid":        return new String[]{"RAID", "#D9604A", "#1A1917"};
            case "donasi":      return new String[]{"DONASI", "#FFCF5C", "#1A1917"};
            default:            return new String[]{"INFO", "#9FB7C9", "#1A1917"};
        }
    }

    /** Style a TextView as a category tag on a tinted brush-stroke background. */
    static void styleTag(TextView t, String slug) {
        // The array order is label, background, foreground, so e[2] colours the text and e[1]
        // tints the brush bar.
        String[] e = tag(slug);
        t.setText(e[0]);
        t.setTextColor(Color.parseColor(e[2]));
        t.setBackground(brush(t.getContext(), R.drawable.dg_brush_bar,
                Color.parseColor(e[1])));
        t.setPadding(dp(t.getContext(), 8), dp(t.getContext(), 2),
                dp(t.getContext(), 14), dp(t.getContext(), 2));
        font(t, "display");
    }
}

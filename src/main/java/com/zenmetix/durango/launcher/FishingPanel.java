/*
 * Shows a shop panel inside a given container: it fetches a JSON snapshot of the account's point
 * balance, offers, titles and orders over HTTP, rebuilds the whole view tree from that snapshot,
 * and sends purchase requests for a chosen offer. Network calls run on worker threads and always
 * hand their result back through a main-looper Handler, which updates the loading and buying
 * flags, data and error and then calls render(). Callers open the panel with show(), which renders
 * at once and then loads, reload it with refresh() and close it with hide(). A purchase goes from
 * a tile button to the confirm dialog, then buy(), then a reload with the orders tab selected.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Fishing Shop panel: shows the point balance, offers, titles and orders
 * fetched from /launcher/fishing, and buys offers, which are delivered to the
 * game mailbox.
 */
final class FishingPanel {

    /**
     * Shared palette for every builder below. SEA_ACCENT fills progress bars, prices and active
     * chips; SEA_LINE is the empty track and inactive chip colour; SEA_ON is text drawn on a
     * highlighted background (selected tab, active chip, enabled buy button); SEA_DIM is the text
     * of a disabled buy button.
     */
    private static final int SEA_ACCENT = Color.parseColor("#3FA9E0");
    private static final int SEA_LIGHT = Color.parseColor("#8FD3F4");
    private static final int SEA_TEXT = Color.parseColor("#E6F2F8");
    private static final int SEA_LINE = Color.parseColor("#21405A");
    private static final int SEA_ON = Color.parseColor("#061520");
    private static final int SEA_DIM = Color.parseColor("#6F8FA6");

    private final Activity activity;
    private final LinearLayout box;
    private final String token;
    /**
     * Worker threads post their results here, so every field below is written and every view is
     * built on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Used only by orderRow() for purchase times, which run on the main thread; the constructor
     * pins it to Asia/Jakarta so times match the WIB labels elsewhere.
     */
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("dd MMM, HH:mm", new Locale("id", "ID"));

    /**
     * Last successful snapshot; null until the first load succeeds. A later failed load leaves it
     * in place, so the panel keeps showing the old data.
     */
    private JSONObject data;
    /**
     * Shown only while data is still null; once a snapshot exists, render() ignores it.
     */
    private String error;
    /**
     * Selected tab: 0 shop, 1 titles, 2 orders, 3 info. Any other value falls through to the shop
     * tab in render().
     */
    private int tabIndex;
    /**
     * Stops a second fetch from starting while one is in flight; such extra calls are dropped, not
     * queued.
     */
    private boolean loading;
    /**
     * Stops repeated confirms from sending more than one purchase before the first reply comes
     * back.
     */
    private boolean buying;
    /**
     * Free text for the info tab, passed in by show(); never null, because show() replaces null
     * with an empty string.
     */
    private String body = "";

    FishingPanel(Activity activity, LinearLayout box, String token) {
        this.activity = activity;
        this.box = box;
        this.token = token;
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
    }

    /**
     * Always reopens on the shop tab. render() runs before load(), so the user sees either the
     * loading note or the previous snapshot while the fetch is running.
     */
    void show(String fishingBody) {
        body = fishingBody == null ? "" : fishingBody;
        tabIndex = 0;
        box.setVisibility(View.VISIBLE);
        render();
        load();
    }

    void hide() {
        // Calls ChristmasPanel.hideAll() before hiding this container; nothing is reset, so a
        // later show() can render the old data at once.
        ChristmasPanel.hideAll();
        box.setVisibility(View.GONE);
    }

    /**
     * Same as load(), so it is ignored while a fetch is running or when there is no token.
     */
    void refresh() {
        load();
    }

    /**
     * Without a token no request is made and nothing is rendered, so the panel stays on whatever
     * render() last drew.
     */
    private void load() {
        if (loading || TextUtils.isEmpty(token)) return;
        loading = true;
        new Thread(() -> {
            JSONObject result = null;
            // The default message covers every exception. A 200 reply whose body is not valid JSON
            // throws before message is cleared, so it also ends up showing this no-connection
            // text.
            String message = "Tidak ada koneksi ke server.";
            try {
                Http.Reply reply = Http.get(
                        Config.SERVER_URL + "/launcher/fishing", "X-Durango-Login", token);
                if (reply.code == 200) {
                    result = new JSONObject(reply.body);
                    message = null;
                } else if (reply.code == 401) {
                    message = "Sesi login habis. Keluar lalu masuk lagi.";
                } else if (reply.code == 404) {
                    message = "Toko Pancing belum aktif di server. Coba lagi nanti.";
                } else {
                    // For other status codes the server's own message or error field is preferred;
                    // for example, a 500 reply with no usable body shows the fallback text with
                    // 500 in brackets.
                    message = message(reply.body,
                            "Toko Pancing belum bisa dibuka (" + reply.code + ").");
                }
            } catch (Exception ignored) {
            }
            JSONObject finalResult = result;
            String finalMessage = message;
            // The flag is cleared and the state changed only on the main thread, and render() runs
            // in both cases so the loading note is replaced either by data or by the error.
            main.post(() -> {
                loading = false;
                if (finalResult != null) {
                    data = finalResult;
                    error = null;
                } else {
                    error = finalMessage;
                }
                render();
            });
        }, "nf-fishing").start();
    }

    /**
     * The offer object comes from the snapshot used by the last render; only its code is sent,
     * URL-encoded as a form field.
     */
    private void buy(JSONObject offer) {
        if (buying) return;
        buying = true;
        String code = offer.optString("code");
        new Thread(() -> {
            String toast;
            boolean delivered = false;
            try {
                Http.Reply reply = Http.postForm(
                        Config.SERVER_URL + "/launcher/fishing/buy",
                        "code=" + URLEncoder.encode(code, "UTF-8"),
                        "X-Durango-Login",
                        token);
                if (reply.code == 200) {
                    delivered = true;
                    // Success text comes from the server when it gives one, otherwise it is built
                    // from the offer label. Failure texts say the points were not reduced.
                    toast = message(reply.body,
                            offer.optString("label") + " dibeli. Ambil di kotak surat game.");
                } else if (reply.code == 404) {
                    toast = "Toko Pancing belum aktif di server.";
                } else {
                    toast = message(reply.body, "Pembelian gagal (" + reply.code
                            + "). Poin tidak berkurang.");
                }
            } catch (Exception e) {
                toast = "Tidak ada koneksi. Poin tidak berkurang.";
            }
            String finalToast = toast;
            boolean finalDelivered = delivered;
            // The busy flag is cleared before the toast so another purchase can start. On success
            // the tab index is set first, so the render that follows the reload opens on the
            // orders tab.
            main.post(() -> {
                buying = false;
                Toast.makeText(activity, finalToast, Toast.LENGTH_LONG).show();
                if (finalDelivered) {
                    tabIndex = 2; // switch to the orders tab
                    load();
                }
            });
        }, "nf-fishing-buy").start();
    }

    /**
     * Reads the server's JSON reply. The message field is used first, then error; an empty result
     * or a body that is not JSON gives the fallback.
     */
    private static String message(String body, String fallback) {
        try {
            JSONObject json = new JSONObject(body);
            String text = json.optString("message", json.optString("error", ""));
            if (!TextUtils.isEmpty(text)) return text;
        } catch (Exception ignored) {
        }
        return fallback;
    }

    // ---------------------------------------------------------------- render

    private void render() {
        // Every render rebuilds the whole tree from scratch, so tab switches and reloads never
        // update views in place, and listeners from old views are dropped.
        box.removeAllViews();

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundResource(R.drawable.frame_sea);
        wrap.setPadding(dp(10), dp(10), dp(10), dp(14));
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wrapParams.topMargin = dp(14);
        box.addView(wrap, wrapParams);

        // Before the first successful load only one note is shown: the loading text, or the error
        // once a fetch has failed.
        if (data == null) {
            wrap.addView(note(error == null ? "Memuat Toko Pancing…" : error, 14, SEA_LIGHT, 6));
            return;
        }

        int balance = data.optInt("balance");
        boolean open = data.optBoolean("shop_open");
        boolean live = data.optBoolean("event_active");
        int used = data.optInt("today");
        // The cap is at least 1 so the progress bar never gets a zero maximum; for example, a
        // daily_cap of 0 becomes 1, and a missing one becomes 10.
        int cap = Math.max(1, data.optInt("daily_cap", 10));

        // Balance header with today's progress against the daily cap.
        LinearLayout hud = new LinearLayout(activity);
        hud.setOrientation(LinearLayout.VERTICAL);
        hud.setBackgroundResource(R.drawable.card_sea_glow);
        hud.setPadding(dp(12), dp(10), dp(14), dp(12));

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);

        top.addView(slot(R.drawable.dg_fish_sisik, R.drawable.dg_slot_sea, 56, 38, false));
        LinearLayout figures = new LinearLayout(activity);
        figures.setOrientation(LinearLayout.VERTICAL);
        figures.setPadding(dp(12), 0, 0, 0);
        TextView label = text("POIN SISIK", 12, SEA_LIGHT, "display");
        label.setLetterSpacing(0.08f);
        figures.addView(label);
        TextView amount = text(String.valueOf(balance), 34, SEA_ACCENT, "display");
        amount.setIncludeFontPadding(false);
        figures.addView(amount);
        top.addView(figures, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout earned = new LinearLayout(activity);
        earned.setOrientation(LinearLayout.VERTICAL);
        earned.setGravity(Gravity.END);
        earned.addView(text("HARI INI", 11, SEA_LIGHT, "display"));
        earned.addView(text(used + " / " + cap, 20, SEA_TEXT, "display"));
        top.addView(earned);
        hud.addView(top);

        // The bar is clamped to the cap while the text is not; used 12 with cap 10 shows a full
        // bar and "12 / 10".
        ProgressBar meter = bar(cap, Math.min(used, cap));
        LinearLayout.LayoutParams meterParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(6));
        meterParams.topMargin = dp(8);
        hud.addView(meter, meterParams);

        // Event / shop status line.
        String status;
        // Checked in order: a live event shows its end; otherwise an open shop shows the shop end;
        // otherwise an event start in the future shows that start; otherwise the text says both
        // are closed. Dates that do not parse are shown as sent by the server.
        if (live) status = "Event s.d. " + shortDate(data.optString("event_end"));
        else if (open) status = "Event selesai · toko buka s.d. " + shortDate(data.optString("shop_end"));
        else if (upcoming(data.optString("event_start")))
            status = "Mulai " + shortDate(data.optString("event_start"));
        else status = "Event dan toko sudah tutup";
        TextView meta = text("Total didapat " + data.optInt("lifetime")
                + " · " + status + " · reset 00:00 WIB", 11, SEA_LIGHT, null);
        meta.setPadding(0, dp(6), 0, 0);
        hud.addView(meta);
        wrap.addView(hud);

        // Tabs; the third one shows the number of orders.
        JSONArray orders = data.optJSONArray("orders");
        int orderCount = orders == null ? 0 : orders.length();
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {"TOKO", "GELAR", "BELI (" + orderCount + ")", "INFO"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            // A tab click only changes the index and renders again from the cached data; it never
            // fetches.
            tabs.addView(tab(names[i], tabIndex == index, () -> {
                tabIndex = index;
                render();
            }), new LinearLayout.LayoutParams(0, dp(42), 1f));
        }
        LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabsParams.topMargin = dp(12);
        wrap.addView(tabs, tabsParams);

        if (tabIndex == 1) {
            renderTitles(wrap);
        } else if (tabIndex == 2) {
            renderOrders(wrap, orders, orderCount);
        } else if (tabIndex == 3) {
            renderInfo(wrap);
        } else {
            renderShop(wrap, balance, open);
        }
    }

    private void renderShop(LinearLayout wrap, int balance, boolean open) {
        // Offers go into rows of two. A new row starts when there is none yet or the current row
        // is full, and the second tile in a row gets a left margin. Five offers give rows [1,2],
        // [3,4], [5, filler].
        wrap.addView(note(
                "Dikirim ke kotak surat game. Karakter pertama yang menekan Terima"
                        + " mendapat barangnya, sesuai level karakter itu, dan"
                        + " barangnya tidak bisa dijual di market. Bisa juga lewat"
                        + " /ikan toko di game.", 12, SEA_LIGHT, 10));
        JSONArray offers = data.optJSONArray("offers");
        if (offers == null) return;
        LinearLayout row = null;
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.optJSONObject(i);
            // A null entry is skipped without using a slot, so the next offer fills its place in
            // the row.
            if (offer == null) continue;
            if (row == null || row.getChildCount() == 2) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = dp(10);
                wrap.addView(row, rowParams);
            }
            LinearLayout.LayoutParams tileParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            if (row.getChildCount() == 1) tileParams.leftMargin = dp(10);
            row.addView(tile(offer, balance, open), tileParams);
        }
        // Pad a lone tile in the last row so it keeps half the width.
        if (row != null && row.getChildCount() == 1) {
            View filler = new View(activity);
            LinearLayout.LayoutParams fillerParams =
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f); // a fixed height would collapse the lone tile
            fillerParams.leftMargin = dp(10);
            row.addView(filler, fillerParams);
        }
    }

    private void renderTitles(LinearLayout wrap) {
        JSONArray titles = data.optJSONArray("titles");
        if (titles != null) {
            for (int i = 0; i < titles.length(); i++) {
                JSONObject title = titles.optJSONObject(i);
                if (title == null) continue;
                // The goal is at least 1 for the bar maximum, and a title is unlocked once
                // progress reaches it; goal 5 with progress 7 shows "TERBUKA" and a full bar.
                int goal = Math.max(1, title.optInt("goal", 1));
                int progress = title.optInt("progress");
                boolean unlocked = progress >= goal;
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackgroundResource(R.drawable.card_sea);
                card.setPadding(dp(12), dp(10), dp(12), dp(12));

                LinearLayout line = new LinearLayout(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setGravity(Gravity.CENTER_VERTICAL);
                line.addView(text(title.optString("name"), 18, SEA_TEXT, "display"),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                line.addView(chip(unlocked ? "TERBUKA" : progress + " / " + goal, unlocked));
                card.addView(line);

                LinearLayout.LayoutParams meterParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(6));
                meterParams.topMargin = dp(8);
                card.addView(bar(goal, Math.min(progress, goal)), meterParams);

                TextView detail = text(title.optString("text"), 12, SEA_LIGHT, null);
                detail.setPadding(0, dp(6), 0, 0);
                card.addView(detail);

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                cardParams.topMargin = dp(10);
                wrap.addView(card, cardParams);
            }
        }
        wrap.addView(note(
                "Gelar permanen untuk semua karakter di akunmu. Pasang lewat"
                        + " menu Gelar di game. Belanja di toko tidak mengurangi progres.",
                12, SEA_LIGHT, 10));
    }

    private void renderOrders(LinearLayout wrap, JSONArray orders, int count) {
        // Count comes from render(); when it is 0 the orders array may be null and is never read.
        if (count == 0) {
            wrap.addView(note("Belum ada pembelian.", 14, SEA_LIGHT, 14));
        } else {
            for (int i = 0; i < count; i++) {
                JSONObject order = orders.optJSONObject(i);
                if (order != null) wrap.addView(orderRow(order));
            }
        }
        wrap.addView(note(
                "Buka Kotak Surat di game (karakter mana pun di akunmu) lalu"
                        + " tekan Terima. Surat yang belum diterima tidak bisa dihapus.",
                12, SEA_LIGHT, 10));
    }

    private void renderInfo(LinearLayout wrap) {
        // With an empty body a default hint is shown instead.
        TextView status = text(TextUtils.isEmpty(body)
                ? "Ketik /ikan di game untuk melihat saldo dan progres." : body,
                14, Color.parseColor("#D6E6F0"), null);
        status.setLineSpacing(0, 1.25f);
        status.setBackgroundResource(R.drawable.card_sea);
        status.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(12);
        wrap.addView(status, statusParams);
    }

    /** One offer card; its button is disabled when the shop is closed, the
     *  offer is sold out or the balance is too low. */
    private View tile(JSONObject offer, int balance, boolean open) {
        // A limit of 0 or less means no purchase limit, so such an offer can never be sold out and
        // its badge says "Bebas".
        int price = offer.optInt("cost");
        int cap = offer.optInt("limit");
        int got = offer.optInt("bought");
        boolean soldOut = cap > 0 && got >= cap;
        boolean short_ = balance < price;
        // The button is enabled only when the shop is open, the offer is not sold out and the
        // balance covers the price.
        boolean enabled = open && !soldOut && !short_;

        LinearLayout tile = new LinearLayout(activity);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        tile.setBackgroundResource(R.drawable.card_sea);
        tile.setPadding(dp(10), dp(12), dp(10), dp(10));

        tile.addView(slot(icon(offer.optString("code")),
                enabled ? R.drawable.dg_slot_sea : R.drawable.dg_slot_sea_off, 76, 50, !enabled));

        TextView name = text(offer.optString("label"), 13, SEA_TEXT, "bold");
        name.setGravity(Gravity.CENTER);
        name.setMinLines(2);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = dp(6);
        tile.addView(name, nameParams);

        String kind = kind(offer.optString("kind"), offer.optString("prototype"));
        // Kind and availability; "Bebas" when the offer has no limit.
        TextView badge = text((kind + " · "
                        + (cap > 0 ? got + "/" + cap : "Bebas")).toUpperCase(Locale.ROOT),
                12, SEA_LIGHT, "display");
        badge.setLetterSpacing(0.05f);
        tile.addView(badge);
        tile.addView(text(price + " POIN", 20, SEA_ACCENT, "display"));

        Button buy = new Button(activity);
        String tag;
        // The label shows the first reason that applies: closed before sold out before short of
        // points. Balance 30 against price 50 in an open shop shows "KURANG 20".
        if (!open) tag = "TUTUP";
        else if (soldOut) tag = "SUDAH";
        else if (short_) tag = "KURANG " + (price - balance);
        else tag = "TUKAR";
        buy.setText(tag);
        buy.setTextSize(15);
        // Removes the default press elevation animation so only the btn_sea background shows
        // state.
        buy.setStateListAnimator(null);
        buy.setBackgroundResource(R.drawable.btn_sea);
        buy.setTextColor(enabled ? SEA_ON : SEA_DIM);
        buy.setMinHeight(dp(44));
        buy.setMinimumHeight(dp(44));
        Ui.font(buy, "display");
        // A disabled button does not send clicks, so confirm() only opens for an enabled tile. The
        // balance it receives is the one from the render that built this tile.
        buy.setEnabled(enabled);
        buy.setContentDescription("Tukar " + offer.optString("label")
                + " seharga " + price + " Poin Sisik");
        buy.setOnClickListener(v -> confirm(offer, balance));
        LinearLayout.LayoutParams buyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buyParams.topMargin = dp(6);
        tile.addView(buy, buyParams);
        return tile;
    }

    private View orderRow(JSONObject order) {
        LinearLayout line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setBackgroundResource(R.drawable.card_sea);
        line.setPadding(dp(10), dp(8), dp(12), dp(8));

        line.addView(slot(icon(order.optString("code")), R.drawable.dg_slot_sea, 48, 32, false));

        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(dp(10), 0, dp(8), 0);
        details.addView(text(order.optString("label"), 14, SEA_TEXT, "bold"));
        // The "at" field is in seconds and is turned into milliseconds. A missing or zero value
        // gives 0, so the date and its separator are left out and only the cost is shown.
        long stamp = order.optLong("at") * 1000L;
        details.addView(text((stamp > 0 ? dateFormat.format(new Date(stamp)) + " · " : "")
                        + order.optInt("cost") + " Poin Sisik",
                12, SEA_LIGHT, null));
        line.addView(details, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        boolean claimed = "claimed".equals(order.optString("status"));
        // Unclaimed orders get the highlighted chip, so mail that still waits stands out.
        line.addView(chip(claimed ? "DIAMBIL" : "DI SURAT", !claimed));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineParams.topMargin = dp(10);
        line.setLayoutParams(lineParams);
        return line;
    }

    /** Confirmation dialog showing the price and remaining balance before buying. */
    private void confirm(JSONObject offer, int balance) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setGravity(Gravity.CENTER_HORIZONTAL);
        sheet.setBackgroundResource(R.drawable.card_sea);
        sheet.setPadding(dp(18), dp(16), dp(18), dp(18));

        TextView title = text("TUKAR POIN SISIK", 22, SEA_TEXT, "display");
        title.setBackground(Ui.brush(activity, R.drawable.dg_brush_bar, SEA_LINE));
        title.setPadding(dp(14), dp(2), dp(24), dp(2));
        sheet.addView(title);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParams.topMargin = dp(12);
        sheet.addView(slot(icon(offer.optString("code")), R.drawable.dg_slot_sea, 96, 64, false),
                iconParams);

        TextView item = text(offer.optString("label"), 16, SEA_TEXT, "bold");
        item.setGravity(Gravity.CENTER);
        sheet.addView(item);

        int price = offer.optInt("cost");
        // The remaining balance uses the balance passed from the tile at render time, not a fresh
        // value from the server.
        TextView math = text(price + " Poin Sisik  ·  sisa " + (balance - price),
                14, SEA_LIGHT, null);
        math.setPadding(0, dp(8), 0, dp(8));
        sheet.addView(math);

        boolean currency = isCurrency(offer.optString("kind"));
        TextView caveat = text(currency
                        ? "Dikirim ke kotak surat game; masuk ke karakter yang menerimanya."
                        + " Tidak bisa dibatalkan."
                        : "Dikirim ke kotak surat game dan terikat ke karakter yang"
                        + " menerimanya (tidak bisa dijual di market). Tidak bisa dibatalkan.",
                12, SEA_LIGHT, null);
        caveat.setGravity(Gravity.CENTER);
        sheet.addView(caveat);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(stamp(R.drawable.dg_stamp_no, "BATAL", dialog::dismiss));
        buttons.addView(new View(activity), new LinearLayout.LayoutParams(dp(40), 1));
        buttons.addView(stamp(R.drawable.dg_stamp_ok, "TUKAR", () -> {
            dialog.dismiss();
            buy(offer);
        }));
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = dp(14);
        sheet.addView(buttons, buttonsParams);

        dialog.setContentView(sheet);
        // A transparent window background lets the card_sea drawable give the dialog its shape.
        // The width is 360dp or the screen width minus 32dp, whichever is smaller.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(Math.min(dp(360),
                    activity.getResources().getDisplayMetrics().widthPixels - dp(32)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Maps an offer code to its drawable. A null or unknown code gets the points icon, and two
     * codes share the cage icon.
     */
    private static int icon(String code) {
        switch (code == null ? "" : code) {
            case "kalung": return R.drawable.dg_fish_kalung;
            case "jalan_kerang": return R.drawable.dg_fish_road;
            case "rica": return R.drawable.dg_fish_rica;
            case "phenacodus":
            case "compy": return R.drawable.dg_fish_cage;
            case "tstone": return R.drawable.dg_fish_tstone;
            case "coin": return R.drawable.dg_raid_cashshop_durango_coin2;
            case "gem": return R.drawable.dg_raid_cashshop_warpgem2;
            default: return R.drawable.dg_fish_sisik;
        }
    }

    /**
     * The three kinds treated as currency. They change both the category label and the caveat text
     * in confirm().
     */
    private static boolean isCurrency(String kind) {
        return "gem".equals(kind) || "coin".equals(kind) || "tstone".equals(kind);
    }

    /** Display category from the offer kind, or else from the prototype prefix. */
    private static String kind(String kind, String prototype) {
        if (isCurrency(kind)) return "Mata Uang";
        String id = prototype == null ? "" : prototype;
        if (id.startsWith("necklace_")) return "Aksesori";
        if (id.startsWith("capsulated_")) return "Furnitur";
        if (id.startsWith("reins_compso")) return "Peliharaan";
        if (id.startsWith("reins_")) return "Tunggangan";
        return "Makanan";
    }

    /**
     * Parses server times written as "yyyy-MM-dd HH:mm" in Asia/Jakarta. It returns null on any
     * failure, including null or empty input, and callers treat null as unknown.
     */
    private static Date parse(String wib) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            return format.parse(wib);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or unparseable start time counts as not upcoming.
     */
    private static boolean upcoming(String wib) {
        Date date = parse(wib);
        return date != null && date.getTime() > System.currentTimeMillis();
    }

    /**
     * Rewrites a parsed time in the short Indonesian form with a WIB suffix; text that does not
     * parse is returned unchanged.
     */
    private static String shortDate(String wib) {
        Date date = parse(wib);
        if (date == null) return wib;
        SimpleDateFormat format = new SimpleDateFormat("d MMM HH:mm", new Locale("id", "ID"));
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(date) + " WIB";
    }

    /**
     * Callers clamp the value to max before calling, so a full bar never gets more than its
     * maximum.
     */
    private ProgressBar bar(int max, int value) {
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(max);
        progress.setProgress(value);
        progress.setProgressTintList(ColorStateList.valueOf(SEA_ACCENT));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(SEA_LINE));
        return progress;
    }

    /**
     * An active chip uses the accent colour as its brushed background with dark text; an inactive
     * one uses the line colour with light text.
     */
    private TextView chip(String text, boolean active) {
        TextView chip = text(text, 13,
                active ? SEA_ON : Color.parseColor("#C9DCE8"), "display");
        chip.setBackground(Ui.brush(activity, R.drawable.dg_brush_bar,
                active ? SEA_ACCENT : SEA_LINE));
        chip.setPadding(dp(8), dp(2), dp(14), dp(2));
        return chip;
    }

    /**
     * A square frame of frameDp with the icon centred at iconDp. Dimmed icons are drawn at 45%
     * opacity, and the image is hidden from accessibility because the nearby text already names
     * the item.
     */
    private View slot(int icon, int frame, int frameDp, int iconDp, boolean dim) {
        FrameLayout holder = new FrameLayout(activity);
        holder.setBackgroundResource(frame);
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAlpha(dim ? 0.45f : 1f);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        holder.addView(image, new FrameLayout.LayoutParams(
                dp(iconDp), dp(iconDp), Gravity.CENTER));
        holder.setLayoutParams(new LinearLayout.LayoutParams(dp(frameDp), dp(frameDp)));
        return holder;
    }

    /**
     * Only the selected tab gets a background drawable; the others are plain text and differ only
     * by colour.
     */
    private View tab(String label, boolean selected, Runnable onClick) {
        TextView view = text(label, 15, selected ? SEA_ON : SEA_LIGHT, "display");
        view.setGravity(Gravity.CENTER);
        view.setLetterSpacing(0.04f);
        view.setMaxLines(1);
        if (selected) view.setBackgroundResource(R.drawable.tab_sea_on);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    /**
     * The whole column of image and caption is one clickable, focusable target, with the caption
     * used as its spoken description.
     */
    private View stamp(int drawable, String caption, Runnable onClick) {
        LinearLayout stamp = new LinearLayout(activity);
        stamp.setOrientation(LinearLayout.VERTICAL);
        stamp.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView image = new ImageView(activity);
        image.setImageResource(drawable);
        stamp.addView(image, new LinearLayout.LayoutParams(dp(56), dp(56)));
        stamp.addView(text(caption, 16, SEA_TEXT, "display"));
        stamp.setClickable(true);
        stamp.setFocusable(true);
        stamp.setContentDescription(caption);
        stamp.setOnClickListener(v -> onClick.run());
        return stamp;
    }

    /**
     * Sets MATCH_PARENT layout params on the view itself so callers can add it without passing
     * params; topDp sets the gap above it.
     */
    private TextView note(String value, int size, int color, int topDp) {
        TextView view = text(value, size, color, null);
        view.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Converts density-independent pixels through Ui.dp for this activity; every size and margin
     * in the panel goes through it.
     */
    private int dp(float value) {
        return Ui.dp(activity, value);
    }

    /**
     * The size is in scaled pixels, the TextView default. Role selects a font through Ui.font, and
     * a null role is passed through unchanged.
     */
    private TextView text(String value, int size, int color, String role) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        Ui.font(view, role);
        return view;
    }
}

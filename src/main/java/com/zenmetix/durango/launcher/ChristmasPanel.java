package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event Natal: kado yang dikumpulkan akun dan hadiah per jumlah kado, ditampilkan di fishing_box
 * (kotak yang dipakai bersama FishingPanel). Data dari GET /launcher/christmas (login). Reply:
 * {@code {active, gifts, rewards[]:{label, need, claimed}}}.
 */
final class ChristmasPanel {
    static final String CHRISTMAS = "christmas";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Activity activity;
    private static LinearLayout box;
    /** The session from attach(); null while signed out. */
    private static RaidPanel session;
    /** The Christmas item on screen, null while hidden; a late reply then only stores its data. */
    private static Events.Item shown;
    private static JSONObject data;
    private static String error;
    private static boolean loading;

    private ChristmasPanel() {}

    /** Called by Events.parse after the type overrides. */
    static void classify(Events.Item item, JSONObject row) {
        if (CHRISTMAS.equalsIgnoreCase(row.optString("type")) || item.id.startsWith("natal")) item.type = CHRISTMAS;
    }

    /** A new session (or none) drops the previous account's data. */
    static void attach(Activity host, LinearLayout fishingBox, RaidPanel session) {
        activity = host;
        box = fishingBox;
        ChristmasPanel.session = session;
        data = null;
        error = null;
    }

    static boolean open(Events.Item item, View info, RaidPanel raid) {
        if (!isChristmas(item) || box == null) return false;
        info.setVisibility(View.GONE);
        if (raid != null) raid.closeDetail();
        shown = item;
        box.setVisibility(View.VISIBLE);
        render();
        load();
        return true;
    }

    static boolean refresh(Events.Item item) {
        if (!isChristmas(item) || box == null) return false;
        load();
        return true;
    }

    static void hideAll() {
        if (shown == null) return;
        shown = null;
        box.setVisibility(View.GONE);
    }

    private static boolean isChristmas(Events.Item item) {
        return item != null && CHRISTMAS.equals(item.type);
    }

    private static void load() {
        if (loading || session == null) return;
        loading = true;
        RaidPanel from = session;
        new Thread(() -> {
            JSONObject result = null;
            String message = "Tidak ada koneksi ke server.";
            try {
                Http.Reply reply = Http.get(Config.SERVER_URL + "/launcher/christmas", "X-Durango-Login", from.token());
                if (reply.code == 200) {
                    result = new JSONObject(reply.body);
                    message = null;
                } else if (reply.code == 401) {
                    message = "Sesi login habis. Keluar lalu masuk lagi.";
                } else {
                    message = reply.code == 404 ? "Event Natal belum aktif di server. Coba lagi nanti."
                            : "Event Natal belum bisa dibuka (HTTP " + reply.code + ").";
                }
            } catch (Exception ignored) {
            }
            JSONObject finalResult = result;
            String finalMessage = message;
            MAIN.post(() -> {
                loading = false;
                // A reply for a session that has since changed is dropped.
                if (from != session) return;
                if (finalResult != null) data = finalResult;
                error = finalMessage;
                if (shown != null) render();
            });
        }, "nf-christmas").start();
    }

    private static void render() {
        box.removeAllViews();
        if (data == null) {
            box.addView(Boards.empty(activity, error == null ? "Memuat event Natal…" : error));
            return;
        }
        int gifts = data.optInt("gifts");
        LinearLayout.LayoutParams statParams = new LinearLayout.LayoutParams(-1, -2);
        statParams.topMargin = Ui.dp(activity, 14);
        box.addView(Boards.stat(activity, "KADO NATAL", Boards.num(gifts),
                data.optBoolean("active") ? "Event berlangsung" : "Event sudah selesai", R.color.gold_light, true),
                statParams);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundResource(R.drawable.card_bg);
        JSONArray rewards = data.optJSONArray("rewards");
        for (int i = 0; rewards != null && i < rewards.length(); i++) {
            JSONObject reward = rewards.optJSONObject(i);
            if (reward == null) continue;
            if (list.getChildCount() > 0) list.addView(Boards.divider(activity));
            int need = reward.optInt("need");
            boolean reached = gifts >= need;
            LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Ui.dp(activity, 12);
            line.setPadding(Ui.dp(activity, 14), pad, Ui.dp(activity, 14), pad);
            line.addView(Boards.text(activity, reward.optString("label") + " · " + need + " kado",
                    14, R.color.text, "bold"), new LinearLayout.LayoutParams(0, -2, 1f));
            line.addView(Boards.text(activity, reward.optBoolean("claimed") ? "DIAMBIL"
                            : reached ? "TERCAPAI" : "KURANG " + (need - gifts),
                    13, reached ? R.color.gold_light : R.color.text_muted, "display"));
            list.addView(line);
        }
        if (list.getChildCount() == 0) list.addView(Boards.empty(activity, "Belum ada hadiah Natal."));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(-1, -2);
        listParams.topMargin = Ui.dp(activity, 10);
        box.addView(list, listParams);
        if (error != null) box.addView(Boards.empty(activity, error));
    }
}

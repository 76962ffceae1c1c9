package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event Halloween: labu yang sudah dikumpulkan akun dan hadiah per jumlah labu, dari
 * GET /launcher/halloween (login). Reply:
 * {@code {active, pumpkins, rewards[]:{code, label, need, claimed}}}; code picks the art (see icon()).
 */
final class HalloweenPanel {
    private static final int ORANGE = Color.parseColor("#FF8A4C");
    private static final int DUSK = Color.parseColor("#3A2418");

    private final Activity activity;
    private final LinearLayout box;
    private final String token;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Last good reply; a failed reload keeps it on screen. */
    private JSONObject data;
    private String error;
    private boolean loading;

    HalloweenPanel(Activity activity, LinearLayout box, String token) {
        this.activity = activity;
        this.box = box;
        this.token = token;
    }

    void show() {
        box.setVisibility(View.VISIBLE);
        render();
        load();
    }

    void hide() {
        box.setVisibility(View.GONE);
    }

    void refresh() {
        load();
    }

    private void load() {
        if (loading || TextUtils.isEmpty(token)) return;
        loading = true;
        new Thread(() -> {
            JSONObject result = null;
            String message = "Tidak ada koneksi ke server.";
            try {
                Http.Reply reply = Http.get(Config.SERVER_URL + "/launcher/halloween", "X-Durango-Login", token);
                if (reply.code == 200) {
                    result = new JSONObject(reply.body);
                    message = null;
                } else if (reply.code == 401) {
                    message = "Sesi login habis. Keluar lalu masuk lagi.";
                } else if (reply.code == 404) {
                    message = "Event Halloween belum aktif di server. Coba lagi nanti.";
                } else {
                    message = "Event Halloween belum bisa dibuka (HTTP " + reply.code + ").";
                }
            } catch (Exception ignored) {
            }
            JSONObject finalResult = result;
            String finalMessage = message;
            main.post(() -> {
                loading = false;
                if (finalResult != null) data = finalResult;
                error = finalMessage;
                render();
            });
        }, "nf-halloween").start();
    }

    private void render() {
        box.removeAllViews();
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundResource(R.drawable.card_bg);
        wrap.setPadding(dp(12), dp(12), dp(12), dp(14));
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-1, -2);
        wrapParams.topMargin = dp(14);
        box.addView(wrap, wrapParams);
        if (data == null) {
            wrap.addView(text(error == null ? "Memuat event Halloween…" : error, 14, Color.WHITE, null));
            return;
        }

        int pumpkins = data.optInt("pumpkins");
        JSONArray rewards = data.optJSONArray("rewards");
        // The bar runs to the largest need among the rewards.
        int goal = 1;
        for (int i = 0; rewards != null && i < rewards.length(); i++) {
            JSONObject reward = rewards.optJSONObject(i);
            if (reward != null) goal = Math.max(goal, reward.optInt("need"));
        }
        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(slot(R.drawable.dg_item_icon_nat_halloween_pumpkin, 56, false));
        LinearLayout figures = new LinearLayout(activity);
        figures.setOrientation(LinearLayout.VERTICAL);
        figures.setPadding(dp(12), 0, 0, 0);
        figures.addView(text("LABU TERKUMPUL", 12, ORANGE, "display"));
        figures.addView(text(pumpkins + " / " + goal, 30, Color.WHITE, "display"));
        figures.addView(text(data.optBoolean("active") ? "Event berlangsung" : "Event sudah selesai",
                11, ORANGE, null));
        head.addView(figures, new LinearLayout.LayoutParams(0, -2, 1f));
        wrap.addView(head);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(goal);
        bar.setProgress(Math.min(pumpkins, goal));
        bar.setProgressTintList(ColorStateList.valueOf(ORANGE));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(DUSK));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(6));
        barParams.topMargin = dp(8);
        wrap.addView(bar, barParams);

        for (int i = 0; rewards != null && i < rewards.length(); i++) {
            JSONObject reward = rewards.optJSONObject(i);
            if (reward != null) wrap.addView(row(reward, pumpkins));
        }
        if (!TextUtils.isEmpty(error)) wrap.addView(text(error, 12, ORANGE, null));
    }

    /** One reward: art, label, need, and a state (claimed, reached or the pumpkins still missing). */
    private View row(JSONObject reward, int pumpkins) {
        int need = reward.optInt("need");
        boolean claimed = reward.optBoolean("claimed");
        boolean reached = pumpkins >= need;
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(slot(icon(reward.optString("code")), 44, !reached));
        TextView name = text(reward.optString("label") + "\n" + need + " labu", 14, Color.WHITE, "bold");
        name.setPadding(dp(10), 0, dp(8), 0);
        line.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
        line.addView(text(claimed ? "DIAMBIL" : reached ? "TERCAPAI" : "KURANG " + (need - pumpkins),
                13, reached ? ORANGE : Color.LTGRAY, "display"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(10);
        line.setLayoutParams(params);
        return line;
    }

    private static int icon(String code) {
        switch (code == null ? "" : code) {
            case "witch_clothes": return R.drawable.dg_item_clothes_witch;
            case "pumpkin_hat": return R.drawable.dg_item_hat_halloween_pumkin;
            case "witch_hat": return R.drawable.dg_item_hat_witch;
            case "pumpkin_candle": return R.drawable.dg_item_pumpkin_candle_01;
            case "pumpkin_lantern": return R.drawable.dg_item_pumpkin_lantern_01;
            case "halloween_bed": return R.drawable.dg_item_warp_bed_03_halloween;
            case "halloween_curtain": return R.drawable.dg_item_warp_curtain_01_w_halloween;
            case "bone_hammer": return R.drawable.dg_item_weapon_hammer_onehand_bone;
            case "witch_broom": return R.drawable.dg_item_weapon_hammer_twohand_witchbroom;
            default: return R.drawable.dg_item_icon_nat_halloween_pumpkin;
        }
    }

    /** The art in a warm slot frame; dimmed while the reward is out of reach. */
    private View slot(int icon, int sizeDp, boolean dim) {
        FrameLayout holder = new FrameLayout(activity);
        holder.setBackgroundResource(R.drawable.dg_slot_warm);
        ImageView image = new ImageView(activity);
        image.setImageResource(icon);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAlpha(dim ? 0.45f : 1f);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        holder.addView(image, new FrameLayout.LayoutParams(dp(sizeDp * 0.7f), dp(sizeDp * 0.7f), Gravity.CENTER));
        holder.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return holder;
    }

    private int dp(float value) {
        return Ui.dp(activity, value);
    }

    private TextView text(String value, int size, int color, String role) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        Ui.font(view, role);
        return view;
    }
}

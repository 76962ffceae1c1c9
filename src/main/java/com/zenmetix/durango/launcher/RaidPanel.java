package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Sesi raid di tab Event, dipasang MainActivity setelah login lewat EventPanel.attachRaid:
 * status raid (kartu, bar HP, chip) di raid_tabs, atau Alpha Elite di elite_box.
 *
 * <p>Status fields of GET /raid.json (no login; QuestPanel reads top_balances from the same file):
 * {@code active} (bool, a raid is running), {@code boss} (name), {@code hp}, {@code hp_max},
 * {@code ends_at} (epoch s, while active), {@code next_at} (epoch s of the next raid; 0 = none
 * planned). Not active with next_at on another day (or 0) is a day off: chip "LIBUR".
 */
final class RaidPanel {
    /** While the page is shown the status is refetched this often. */
    private static final long TICK_MS = 60_000L;

    private final Activity activity;
    private final String token;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final View tabs, content, card, track, fill;
    private final LinearLayout eliteBox;
    private final TextView label, chip, status, sub, error;

    /** Set (and, once replaced, cleared) by EventPanel.attachRaid; gets each status for the card chip. */
    EventPanel owner;
    private ElitePanel elite;
    /** A detail is open; eliteOpen tells which one. */
    private boolean open, eliteOpen;
    private boolean shown, loading;

    RaidPanel(Activity activity, View root, String token) {
        this.activity = activity;
        this.token = token;
        tabs = root.findViewById(R.id.raid_tabs);
        content = root.findViewById(R.id.raid_content);
        card = root.findViewById(R.id.raid_status_card);
        track = root.findViewById(R.id.raid_hp_track);
        fill = root.findViewById(R.id.raid_hp_fill);
        eliteBox = root.findViewById(R.id.elite_box);
        label = root.findViewById(R.id.txt_raid_status_label);
        chip = root.findViewById(R.id.txt_raid_chip);
        status = root.findViewById(R.id.txt_raid_status);
        sub = root.findViewById(R.id.txt_raid_status_sub);
        error = root.findViewById(R.id.txt_raid_error);
    }

    String token() {
        return token;
    }

    /** Shows raid_tabs with the raid status, or with the Alpha Elite panel. */
    void openDetail(boolean showElite) {
        open = true;
        eliteOpen = showElite;
        tabs.setVisibility(View.VISIBLE);
        content.setVisibility(showElite ? View.GONE : View.VISIBLE);
        eliteBox.setVisibility(showElite ? View.VISIBLE : View.GONE);
        if (showElite) {
            if (elite == null) elite = new ElitePanel(activity, eliteBox, token);
            elite.setVisible(true);
        } else {
            if (elite != null) elite.setVisible(false);
            load();
        }
    }

    void closeDetail() {
        open = false;
        tabs.setVisibility(View.GONE);
        eliteBox.setVisibility(View.GONE);
        if (elite != null) elite.setVisible(false);
    }

    void refresh() {
        if (open && eliteOpen) elite.load(true);
        else load();
    }

    /** Page shown: fetch now and every TICK_MS; page left: stop (the elite tick too). */
    void setShown(boolean value) {
        shown = value;
        main.removeCallbacks(tick);
        if (value) main.post(tick);
        if (elite != null) elite.setVisible(value && open && eliteOpen);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!shown) return;
            load();
            main.postDelayed(this, TICK_MS);
        }
    };

    private void load() {
        if (loading) return;
        loading = true;
        new Thread(() -> {
            JSONObject data = null;
            String failure = "Tidak bisa terhubung ke server.";
            try {
                Http.Reply reply = Http.get(Config.SERVER_URL + "/raid.json");
                if (reply.code == 200) {
                    data = new JSONObject(reply.body);
                    failure = null;
                } else failure = "Status raid belum bisa dimuat (HTTP " + reply.code + ").";
            } catch (Exception ignored) {}
            JSONObject fresh = data;
            String freshError = failure;
            main.post(() -> {
                loading = false;
                // A failure keeps the last status on the card and on the chip.
                error.setText(freshError);
                error.setVisibility(freshError == null ? View.GONE : View.VISIBLE);
                if (fresh != null) render(fresh);
            });
        }, "nf-raid").start();
    }

    private void render(JSONObject data) {
        boolean live = data.optBoolean("active");
        String boss = data.optString("boss", "Boss Raid");
        long nextAt = data.optLong("next_at");
        long now = System.currentTimeMillis() / 1000;
        String chipText, title, line, detail;
        if (live) {
            long max = Math.max(1, data.optLong("hp_max", 1));
            double left = Math.max(0, Math.min(1, data.optLong("hp") / (double) max));
            long endsAt = data.optLong("ends_at");
            String until = endsAt > 0 ? " · sampai " + Boards.wib(endsAt, "HH:mm") + " WIB" : "";
            chipText = "BERLANGSUNG";
            title = boss;
            line = "HP " + Boards.chance(left) + until;
            detail = "HP " + Boards.num(data.optLong("hp")) + " / " + Boards.num(max) + until;
            // The fill is weighted inside the track (weightSum 1), so its width is that fraction.
            ((LinearLayout.LayoutParams) fill.getLayoutParams()).weight = (float) left;
            fill.requestLayout();
        } else if (nextAt > now && Boards.wib(nextAt, "yyyyMMdd").equals(Boards.wib(now, "yyyyMMdd"))) {
            chipText = "HARI INI";
            title = "Raid hari ini";
            line = detail = "Mulai " + Boards.wib(nextAt, "HH:mm") + " WIB";
        } else {
            chipText = "LIBUR";
            title = nextAt > now ? "Raid berikutnya" : "Libur raid";
            detail = nextAt > now ? Boards.wib(nextAt, "EEEE, d MMM · HH:mm") + " WIB" : "Belum ada jadwal raid.";
            line = nextAt > now ? "Raid berikutnya " + Boards.wib(nextAt, "EEEE, HH:mm") + " WIB" : "Libur raid";
        }
        label.setText(live ? "RAID BERLANGSUNG" : "STATUS RAID");
        status.setText(title);
        sub.setText(detail);
        chip.setText(chipText);
        // Same chip colours as EventPanel's raid card: red live, grey day off, yellow otherwise.
        boolean shut = "LIBUR".equals(chipText);
        chip.setTextColor(Color.parseColor(live ? "#1A0A0D" : shut ? "#ECECEC" : "#1A1917"));
        chip.setBackground(Ui.brush(activity, R.drawable.dg_brush_bar,
                Color.parseColor(live ? "#E3604E" : shut ? "#5A606B" : "#FFCF5C")));
        track.setVisibility(live ? View.VISIBLE : View.GONE);
        card.setVisibility(View.VISIBLE);
        if (owner != null) owner.raidStatus(chipText, line, live);
    }
}

/*
 * Loads the Alpha schedule, the kill ranking and the drop statistics from the server on background
 * threads, then draws them into one list under three tab chips. load() fetches the schedule and is
 * throttled. loadKills() and loadDrops() fetch per-tab data when those tabs are opened. Every
 * result is posted to a main-looper Handler, so fields and views are only touched on the UI
 * thread. show() rebuilds the whole list and resets the countdown registry. The tick Runnable
 * updates timers each second while visible and forces a reload once a respawn time passes.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel "Alpha Elite" — jadwal kemunculan Alpha, peringkat kill, dan drop Reins.
 *
 * Butuh token login; data diambil dari /launcher/elite, /launcher/elite/kills dan /launcher/elite/drops.
 */
final class ElitePanel {
    /**
     * Minimum age of the schedule before a non-forced load() fetches again. It applies only while
     * the list already has children.
     */
    private static final long REFRESH_MS = 60_000L;

    private final Activity activity;
    private final String token;
    /**
     * Background threads post their results here, which keeps all later field and view access on
     * the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout list;
    private final TextView txtError;
    /**
     * Gets its time zone in the constructor, so respawn clock times match the " WIB" suffix added
     * in card().
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Each entry is {TextView timer, Long respawn ms}, in that order, because tick casts the slots
     * back. card() fills it and show() clears it on every rebuild, so tick never updates views
     * that are gone.
     */
    private final List<Object[]> countdowns = new ArrayList<>();

    /**
     * Gates the tick loop. setVisible(false) also removes any queued tick.
     */
    private boolean visible;
    /**
     * Once set, late network callbacks return without touching state or views.
     */
    private boolean destroyed;
    /**
     * Blocks overlapping schedule requests. It is cleared on the main thread when a request
     * finishes, whatever the outcome.
     */
    private boolean loading;
    /**
     * Set only after a successful schedule load. Both the REFRESH_MS throttle and the 15 s reload
     * guard in tick read it.
     */
    private long lastLoad;
    /**
     * 0 = islands and schedule, 1 = ranking, 2 = drops. Changed only by the tab chips in show().
     */
    private int tab;

    /**
     * Replaced only when a load succeeds, so a failed request leaves the last good schedule in
     * place.
     */
    private JSONObject eliteData; // /launcher/elite
    private JSONObject kills;     // /launcher/elite/kills
    /**
     * A null error with null kills means a fetch is still pending. renderKills uses this to choose
     * between a loading text and the error.
     */
    private String killsError;
    private JSONObject drops;     // /launcher/elite/drops
    private String dropsError;
    /**
     * The selected kill in the ranking tab. renderKills clamps it because the history can shrink
     * between fetches.
     */
    private int killIndex;

    ElitePanel(Activity activity, View root, String token) {
        this.activity = activity;
        this.token = token;
        // Must run before timeFormat formats anything, or times would use the device zone.
        timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        // The root view must contain both ids. Nothing here checks for null.
        txtError = root.findViewById(R.id.elite_error);
        list = root.findViewById(R.id.elite_list);
    }

    /**
     * Removes the tick first, so repeated calls never leave two one-second loops running. Showing
     * the panel triggers a possibly throttled load and starts tick right away.
     */
    void setVisible(boolean value) {
        visible = value;
        main.removeCallbacks(tick);
        if (value) {
            load(false);
            main.post(tick);
        }
    }

    /**
     * Running threads are not stopped. Their results still arrive, but every posted callback
     * checks destroyed and drops them.
     */
    void destroy() {
        destroyed = true;
        main.removeCallbacks(tick);
    }

    void load(boolean force) {
        // A missing or empty token returns silently, with no error text.
        if (loading || destroyed || TextUtils.isEmpty(token)) return;
        // Example: reopening the panel 30 s after a successful load with cards on screen skips the
        // request. If the list is empty, such as on the first visit, it always fetches.
        if (!force && System.currentTimeMillis() - lastLoad < REFRESH_MS && list.getChildCount() > 0) return;
        loading = true;
        // The request runs on its own named thread so the UI thread never blocks on the network.
        new Thread(() -> {
            JSONObject data = null;
            // This default stays when Http.get or JSON parsing throws, because the catch ignores
            // the exception. The error becomes null only when a 200 body parses.
            String error = "Tidak bisa terhubung ke server.";
            try {
                Http.Reply reply = Http.get(Config.SERVER_URL + "/launcher/elite", "X-Durango-Login", token);
                // Other statuses map to text: 404 means the feature is not active yet, 401 means
                // the login session expired, anything else shows the HTTP code.
                if (reply.code == 200) {
                    data = new JSONObject(reply.body);
                    error = null;
                } else error = reply.code == 404
                        ? "Info Alpha Elite belum aktif di server. Coba lagi nanti."
                        : reply.code == 401
                        ? "Sesi login sudah habis. Keluar lalu masuk lagi di tab Akun."
                        : "Gagal memuat Alpha Elite (HTTP " + reply.code + ").";
            } catch (Exception ignored) {}
            // The lambda posted below needs effectively final copies.
            JSONObject fresh = data;
            String freshError = error;
            main.post(() -> {
                // Cleared before the destroyed check, so the flag never stays stuck.
                loading = false;
                if (destroyed) return;
                if (fresh != null) {
                    // Stamped only on success, so a failed load can be retried at once, without
                    // waiting REFRESH_MS.
                    lastLoad = System.currentTimeMillis();
                    render(fresh);
                } else {
                    // On failure the list is left as it was. Only the error text is shown.
                    txtError.setText(freshError);
                    txtError.setVisibility(View.VISIBLE);
                }
            });
        }, "nf-elite").start();
    }

    /**
     * Stores the schedule and redraws. show() decides whether the schedule is actually visible,
     * based on tab.
     */
    private void render(JSONObject data) {
        eliteData = data;
        show();
    }

    /* ---- ambil data kill / drop per-akun -------------------------------- */

    private interface Done { void on(JSONObject data, String error); }

    /**
     * Uses the same request and status-to-message mapping as load(), but for any path and with no
     * loading flag or throttle, so calls can overlap. The label goes into error messages and the
     * thread name. The Done callback runs on the main thread unless the panel is destroyed.
     */
    private void fetch(String path, String label, Done done) {
        new Thread(() -> {
            JSONObject data = null;
            String error = "Tidak bisa terhubung ke server.";
            try {
                Http.Reply reply = Http.get(Config.SERVER_URL + path, "X-Durango-Login", token);
                if (reply.code == 200) {
                    data = new JSONObject(reply.body);
                    error = null;
                } else error = reply.code == 404
                        ? "Info " + label + " belum aktif di server. Coba lagi nanti."
                        : reply.code == 401
                        ? "Sesi login sudah habis. Keluar lalu masuk lagi di tab Akun."
                        : "Gagal memuat " + label + " (HTTP " + reply.code + ").";
            } catch (Exception ignored) {}
            JSONObject fresh = data;
            String freshError = error;
            main.post(() -> {
                if (!destroyed) done.on(fresh, freshError);
            });
        }, "nf-elite-" + label).start();
    }

    /**
     * Success replaces kills. Failure keeps the old data and records the error, and success clears
     * it. The list is redrawn only if the ranking tab is still selected, so a late reply never
     * replaces another tab.
     */
    private void loadKills() {
        fetch("/launcher/elite/kills?limit=10", "peringkat Alpha", (data, error) -> {
            if (data != null) kills = data;
            killsError = error;
            if (tab == 1) show();
        });
    }

    /**
     * Same pattern as loadKills, for the drops tab (tab 2).
     */
    private void loadDrops() {
        fetch("/launcher/elite/drops", "drop Alpha", (data, error) -> {
            if (data != null) drops = data;
            dropsError = error;
            if (tab == 2) show();
        });
    }

    /* ---- render ---------------------------------------------------------- */

    private void show() {
        // show() always does a full rebuild: hide the error, remove every view and forget every
        // countdown before adding fresh ones.
        txtError.setVisibility(View.GONE);
        list.removeAllViews();
        countdowns.clear();
        // Tapping Ranking or Drop starts a new fetch on every tap, then redraws at once. The tab
        // shows cached data or a placeholder until the callback redraws again.
        FlowLayout nav = Boards.chips(activity,
                new String[]{"Pulau & Jadwal", "Peringkat", "Drop"}, tab, which -> {
                    tab = which;
                    if (which == 1) loadKills();
                    if (which == 2) loadDrops();
                    show();
                });
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The same pattern appears below.
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.bottomMargin = Ui.dp(activity, 12);
        list.addView(nav, np);

        // Tabs 1 and 2 return here. Tab 0 shows only the chips until eliteData arrives.
        if (tab == 1) { renderKills(); return; }
        if (tab == 2) { renderDrops(); return; }
        if (eliteData == null) return;

        // Server fraction to whole percent, e.g. 0.05 → 5.
        int minSharePct = (int) Math.round(eliteData.optDouble("rein_min_share", 0.05) * 100);
        // One-decimal percent with a decimal comma, trailing ",0" dropped: 0.025 → "2.5" → "2,5";
        // 0.03 → "3.0" → "3,0" → "3".
        String pct = String.format(Locale.US, "%.1f", eliteData.optDouble("rein_chance", 0.025) * 100)
                .replace('.', ',').replace(",0", "");
        JSONArray islands = eliteData.optJSONArray("islands");
        if (islands == null) return;
        // `now` adalah jam server; selisihnya dengan jam HP dipakai untuk menggeser waktu respawn.
        long serverNow = (long) (eliteData.optDouble("now", 0) * 1000);
        // Example: the phone clock runs 5000 ms ahead of the server, so the offset is +5000. Every
        // respawn_at is shifted by that amount, so countdowns against the phone clock stay right.
        // A missing "now" gives offset 0.
        long clockOffset = serverNow > 0 ? System.currentTimeMillis() - serverNow : 0;
        for (int i = 0; i < islands.length(); i++) {
            JSONObject item = islands.optJSONObject(i);
            // Non-object entries in the islands array are skipped.
            if (item != null) list.addView(card(item, clockOffset, pct, minSharePct));
        }
    }

    /**
     * Builds one island card. The "alive" flag picks the background and which status row appears.
     * Island "id" is the key passed to Notify, and the prettified "boss" is the display name.
     */
    private View card(JSONObject item, long clockOffset, String pct, int minSharePct) {
        String islandId = item.optString("id");
        String name = prettyAnimal(item.optString("boss")) + " Alpha";
        boolean alive = item.optBoolean("alive");
        // Respawn in milliseconds on the phone clock. Alive islands use 0.
        long respawn = alive ? 0 : (long) (item.optDouble("respawn_at", 0) * 1000) + clockOffset;

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(activity.getDrawable(alive ? R.drawable.card_profile : R.drawable.card_bg));
        int side = Ui.dp(activity, 16);
        card.setPadding(side, Ui.dp(activity, 14), side, Ui.dp(activity, 14));

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout names = new LinearLayout(activity);
        names.setOrientation(LinearLayout.VERTICAL);
        names.addView(text(name, 17, R.color.cream, "display"));
        // Only used in the alive branch.
        int players = item.optInt("players", 0);
        // Subtitle is island name, level and the support count (4 when absent) with the support
        // animal name.
        names.addView(text(item.optString("name") + " · Lv." + item.optInt("level")
                + " · + " + item.optInt("support_count", 4) + " "
                + prettyAnimal(item.optString("support")).toLowerCase(Locale.ROOT), 12, R.color.text_muted, null));
        // Weight 1 lets the names column take the spare width, which keeps the bell at the right
        // edge.
        head.addView(names, new LinearLayout.LayoutParams(0, -2, 1));

        // Bell → notifikasi saat Alpha pada pulau ini muncul lagi.
        ImageButton bell = new ImageButton(activity);
        bell.setImageResource(R.drawable.ic_bell);
        bell.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = Ui.dp(activity, 12);
        bell.setPadding(pad, pad, pad, pad);
        // Initial state comes from Notify, keyed by island id rather than display name.
        paintBell(bell, Notify.following(activity, islandId), name);
        bell.setOnClickListener(v -> {
            // The current state is read again at click time, so the toggle stays right even after
            // rebuilds.
            boolean on = !Notify.following(activity, islandId);
            // Turning a follow on also enables the "elite" category. Turning it off leaves the
            // category as it is.
            if (on && !Notify.enabled(activity, "elite")) {
                Notify.setEnabled(activity, "elite", true);
            }
            // Passes the respawn time from this render. Later rebuilds refresh it (see the alive
            // == false branch).
            Notify.setFollowing(activity, islandId, name, on, respawn);
            paintBell(bell, on, name);
            // Notification permission is asked for only when the host is MainActivity.
            if (on && activity instanceof MainActivity) ((MainActivity) activity).askNotificationPermission();
            Toast.makeText(activity, on
                            ? "Kamu akan diberi tahu saat " + name + " muncul lagi."
                            : "Notifikasi " + name + " dimatikan.", Toast.LENGTH_SHORT)
                    .show();
        });
        // 44dp square touch target.
        head.addView(bell, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));
        card.addView(head);

        LinearLayout status = new LinearLayout(activity);
        status.setOrientation(LinearLayout.HORIZONTAL);
        status.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(activity, 10);
        // Alive cards show the player count. Dead cards show a countdown plus the clock time of
        // the respawn.
        if (alive) {
            status.addView(chip("ALPHA HIDUP", R.color.red, 0x24E3604E));
            status.addView(text(players > 0 ? "  " + players + " pemain di pulau" : "  belum ada pemburu",
                    12, R.color.text_soft, null));
        } else {
            status.addView(chip("MUNCUL LAGI", R.color.text_soft, Ui.col(activity, R.color.icon_bg)));
            // Starts empty. Filled just below and then rewritten by tick every second.
            TextView timer = text("", 18, R.color.gold_light, "display");
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
            tp.leftMargin = Ui.dp(activity, 10);
            status.addView(timer, tp);
            // The clock time is shown only when respawn is positive.
            status.addView(text(respawn > 0 ? "  · "
                    + timeFormat.format(new Date(respawn)) + " WIB" : "", 12, R.color.text_dim, null));
            // Registers the timer for tick. The long is boxed into a Long, and tick unboxes it.
            countdowns.add(new Object[]{timer, respawn});
            // Example: respawn 3,725,000 ms from now → 3725 s → "1:02:05". Past times clamp to 0.
            timer.setText(fmt(Math.max(0, (respawn - System.currentTimeMillis()) / 1000)));
            // Perbarui waktu respawn untuk pulau yang bell-nya aktif.
            if (Notify.following(activity, islandId)) {
                Notify.setFollowing(activity, islandId, name, true, respawn);
            }
        }
        card.addView(status, sp);

        // The drop note appears only on islands with a non-empty "rein" field.
        if (!TextUtils.isEmpty(item.optString("rein"))) {
            TextView dropNote = text("Drop reins: peluang " + pct + "% per akun (min. "
                    + minSharePct + "% damage)", 12, R.color.text_dim, null);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, -2);
            dp.topMargin = Ui.dp(activity, 8);
            card.addView(dropNote, dp);
        }
        // The params are set on the card itself because the island loop adds it without params.
        // The bottom margin spaces the cards.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.bottomMargin = Ui.dp(activity, 10);
        card.setLayoutParams(cp);
        // Accessibility label: Alpha name, island name and status.
        card.setContentDescription(name + ", " + item.optString("name")
                + (alive ? ", Alpha hidup" : ", respawn"));
        return card;
    }

    /* ---- Tab Peringkat: kill board + gem minggu ini ---------------------- */

    private LinearLayout card() {
        // Empty card with only a background and a bottom margin. Children must add their own
        // padding.
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = Ui.dp(activity, 10);
        card.setLayoutParams(p);
        return card;
    }

    private void renderKills() {
        // With no data, this shows the error or a loading text. It starts a fetch only when no
        // error is recorded, so a failure is not retried on each redraw, only when the tab chip is
        // tapped.
        if (kills == null) {
            list.addView(Boards.empty(activity, killsError == null
                    ? "Memuat peringkat Alpha…" : killsError));
            if (killsError == null) loadKills();
            return;
        }
        // Gems earned this week, shown against the weekly cap (default 500).
        int weekGems = kills.optInt("gem_week");
        int cap = kills.optInt("gem_cap", 500);
        int gem = kills.optInt("gem_per_kill", 35);
        // Server fraction to percent, e.g. 0.02 → 2.0, rounded wherever it appears in text.
        double minPct = kills.optDouble("min_share", 0.02) * 100;
        View stat = Boards.stat(activity, "GEM ALPHA MINGGU INI", weekGems + " / " + cap,
                "+" + gem + " Warp Gem per kill (min. " + Math.round(minPct)
                        + "% damage) · reset Senin 00:00 WIB", R.color.gold_light, true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.bottomMargin = Ui.dp(activity, 12);
        list.addView(stat, sp);

        JSONArray history = kills.optJSONArray("kills");
        if (history == null || history.length() == 0) {
            list.addView(Boards.empty(activity, "Belum ada Alpha yang dikalahkan sejak fitur ini aktif."));
            return;
        }
        // At most the first 6 history entries become selectable chips.
        int visibleCount = Math.min(history.length(), 6);
        // Example: killIndex 5 with only 3 entries → 2. An empty-safe lower bound keeps it at 0 or
        // above.
        killIndex = Math.max(0, Math.min(killIndex, visibleCount - 1));
        String[] labels = new String[visibleCount];
        for (int i = 0; i < visibleCount; i++) {
            JSONObject k = history.optJSONObject(i);
            labels[i] = k.optString("boss") + " · " + Boards.wib(k.optDouble("at"), "EEE HH:mm");
        }
        LinearLayout.LayoutParams chipsP = new LinearLayout.LayoutParams(-1, -2);
        chipsP.bottomMargin = Ui.dp(activity, 10);
        // Picking a kill only redraws from the cached data. Nothing is fetched.
        list.addView(Boards.chips(activity, labels, killIndex, which -> {
            killIndex = which;
            show();
        }), chipsP);

        JSONObject item = history.optJSONObject(killIndex);
        JSONArray rows = item.optJSONArray("rows");
        // The largest damage share in the rows, never below 0.1, passed to every killRow. Shares
        // 0.04 and 0.07 give 0.1. A share of 0.35 gives 0.35.
        double top = 0.1;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            top = Math.max(top, rows.optJSONObject(i).optDouble("share", 0));
        }
        LinearLayout board = card();
        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.VERTICAL);
        int side = Ui.dp(activity, 14);
        head.setPadding(side, side, side, Ui.dp(activity, 6));
        head.addView(text(item.optString("boss", "Alpha"), 22, R.color.cream, "display"));
        head.addView(text(Boards.wib(item.optDouble("at"), "d MMM, HH:mm") + " WIB · "
                + item.optInt("hunters") + " pemburu", 12, R.color.text_soft, null));
        board.addView(head);
        // Records whether the player's own row appears among the listed rows. If not, "me" is
        // added at the end with the last argument true.
        boolean inRows = false;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (i > 0) board.addView(Boards.divider(activity));
            board.addView(Boards.killRow(activity, row, top, minPct, false));
            inRows |= row.optBoolean("mine");
        }
        JSONObject me = item.optJSONObject("me");
        if (me != null && !inRows) {
            board.addView(Boards.killRow(activity, me, top, minPct, true));
        }
        list.addView(board);
        list.addView(text("Min. " + Math.round(minPct) + "% damage = +" + gem
                + " Warp Gem dan kesempatan reins. 1 hadiah per akun per kill.", 12, R.color.text_dim, null));
    }

    /* ---- Tab Drop: reins minggu ini, peluangmu, riwayat ------------------ */

    private void renderDrops() {
        if (drops == null) {
            list.addView(Boards.empty(activity,
                    dropsError == null ? "Memuat drop Alpha…" : dropsError));
            if (dropsError == null) loadDrops();
            return;
        }
        // Two stat tiles side by side, each with weight 1 and zero width, so they split the row
        // evenly.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, -2, 1);
        row.addView(Boards.stat(activity, "MINGGU INI",
                drops.optInt("week_drops") + " reins",
                "dari " + Boards.num(drops.optLong("week_rolls")) + " kesempatan",
                R.color.gold_light, false), rp);
        // Empty view used as a 10dp gap between the tiles.
        row.addView(new View(activity), new LinearLayout.LayoutParams(Ui.dp(activity, 10), 1));
        // Whether this account has won before. This switches the chance tile's subtitle and color.
        boolean mine = drops.optBoolean("my_won");
        row.addView(Boards.stat(activity, "PELUANGMU", Boards.chance(drops.optDouble("my_chance", 0.025)),
                mine ? "akunmu pernah dapat"
                        : "di ≥" + Math.round(drops.optDouble("share_high", 0.05) * 100) + "% damage",
                mine ? R.color.cream : R.color.teal, true), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(-1, -2);
        rowP.bottomMargin = Ui.dp(activity, 12);
        list.addView(row, rowP);

        list.addView(text("DROP TERBARU", 18, R.color.cream, "display"));
        LinearLayout recent = card();
        JSONArray items = drops.optJSONArray("recent");
        // The null check sits in the loop condition, so a missing "recent" array just adds no
        // rows.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject drop = items.optJSONObject(i);
            if (i > 0) recent.addView(Boards.divider(activity));
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Ui.dp(activity, 11);
            line.setPadding(Ui.dp(activity, 14), pad, Ui.dp(activity, 14), pad);
            LinearLayout info = new LinearLayout(activity);
            info.setOrientation(LinearLayout.VERTICAL);
            // Used for the "(kamu)" marker and the gold title color.
            boolean my = drop.optBoolean("mine");
            // Drop milik sendiri disorot dengan warna emas.
            info.addView(text(drop.optString("name", "?") + (my ? " (kamu)" : "")
                    + " · Reins " + drop.optString("boss", "Alpha"),
                    14, my ? R.color.gold_light : R.color.text, "bold"));
            info.addView(text(Boards.wib(drop.optDouble("at"), "EEE d MMM, HH:mm")
                    + " · " + Boards.pct(drop.optDouble("share")) + " dmg", 12, R.color.text_muted, null));
            line.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            // Chip color tiers by the drop's chance: ≥ 0.025 gold, ≤ 0.006 soft grey, otherwise
            // teal. For example, 0.02 is teal and 0.005 is grey.
            double chance = drop.optDouble("chance", 0);
            line.addView(chip(Boards.chance(chance),
                    chance >= 0.025 ? R.color.gold_light : chance <= 0.006 ? R.color.text_soft : R.color.teal,
                    chance >= 0.025 ? 0x29F2B630 : chance <= 0.006 ? Ui.col(activity, R.color.icon_bg) : 0x248FBF6A));
            recent.addView(line);
        }
        // Placeholder when there are no recent drops.
        if (items == null || items.length() == 0) {
            recent.addView(Boards.empty(activity, "Belum ada reins Alpha yang jatuh."));
        }
        list.addView(recent);

        list.addView(text("PER ALPHA", 18, R.color.cream, "display"));
        LinearLayout byBoss = card();
        JSONArray bosses = drops.optJSONArray("per_boss");
        // At most 10 per-boss rows are shown.
        for (int i = 0; bosses != null && i < bosses.length() && i < 10; i++) {
            JSONObject boss = bosses.optJSONObject(i);
            if (i > 0) byBoss.addView(Boards.divider(activity));
            LinearLayout line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            int pad = Ui.dp(activity, 10);
            line.setPadding(Ui.dp(activity, 14), pad, Ui.dp(activity, 14), pad);
            line.addView(text(boss.optString("boss"), 14, R.color.text, "bold"),
                    new LinearLayout.LayoutParams(0, -2, 1));
            line.addView(text(Boards.num(boss.optLong("rolls")) + " peluang  ", 12, R.color.text_muted, null));
            line.addView(text(Boards.num(boss.optLong("drops")) + " drop", 15, R.color.gold_light, "display"));
            byBoss.addView(line);
        }
        list.addView(byBoss);
        // Footer rates come from the server, with the listed defaults when fields are absent.
        list.addView(text("Peluang " + Boards.chance(drops.optDouble("chance_high", 0.025))
                        + " di ≥" + Math.round(drops.optDouble("share_high", 0.05) * 100)
                        + "% damage, " + Boards.chance(drops.optDouble("chance_low", 0.02)) + " di ≥"
                        + Math.round(drops.optDouble("share_low", 0.02) * 100)
                        + "%, " + Boards.chance(drops.optDouble("chance_repeat", 0.005))
                        + " kalau akun pernah dapat. Reins dikunci ke akun pemenang.",
                12, R.color.text_dim, null));
    }

    /**
     * Background, tint and accessibility text all follow the on flag.
     */
    private void paintBell(ImageButton bell, boolean on, String name) {
        bell.setBackgroundResource(on ? R.drawable.bell_on : R.drawable.bell_off);
        bell.setColorFilter(Ui.col(activity, on ? R.color.gold_light : R.color.text_dim));
        bell.setContentDescription((on ? "Matikan" : "Nyalakan") + " notifikasi " + name);
    }

    /**
     * Runs on the main handler and reposts itself every second. It stops by returning before the
     * repost, when hidden or destroyed, or when setVisible/destroy remove it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!visible || destroyed) return;
            long now = System.currentTimeMillis();
            boolean respawned = false;
            for (Object[] item : countdowns) {
                // A zero or negative remainder counts as a passed respawn.
                long seconds = (((Long) item[1]) - now) / 1000;
                respawned |= seconds <= 0;
                ((TextView) item[0]).setText(seconds > 0 ? fmt(seconds) : "sebentar lagi");
            }
            // Countdown habis → ambil ulang data dari server.
            if (respawned && now - lastLoad > 15_000) load(true);
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Small bold pill label. The background color is a color value, not a resource id.
     */
    private TextView chip(String value, int textColor, int background) {
        TextView chip = text(value, 11, textColor, "bold");
        chip.setLetterSpacing(0.08f);
        chip.setBackground(Ui.round(background, 999, activity));
        chip.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 4), Ui.dp(activity, 10), Ui.dp(activity, 4));
        return chip;
    }

    /**
     * Size is in sp, the default unit of setTextSize. color is a resource id resolved through
     * Ui.col. family may be null.
     */
    private TextView text(String value, int size, int color, String family) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Ui.col(activity, color));
        Ui.font(view, family);
        return view;
    }

    /**
     * Hours are not wrapped: 3725 → "1:02:05", 90000 → "25:00:00".
     */
    private static String fmt(long seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Empty or null input gives "Alpha". Example: "trex_elite" → "trex" → "t-rex" → "T-rex" →
     * "T-Rex". "wolf_snowy_elite" → "wolf salju" → "Wolf Salju".
     */
    static String prettyAnimal(String raw) {
        if (TextUtils.isEmpty(raw)) return "Alpha";
        String value = raw.replace("_elite", "").replace("_snowy", " salju")
                .replace("trex", "t-rex").replace('_', ' ').trim();
        StringBuilder out = new StringBuilder();
        for (String word : value.split(" ")) {
            // Splitting on one space gives empty tokens for double spaces. They are skipped so no
            // extra spaces appear.
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0)));
            out.append(word.substring(1));
        }
        // Only the first character of each space-separated word was capitalised, so the letter
        // after the hyphen is fixed here.
        return out.toString().replace("T-rex", "T-Rex");
    }
}

/*
 * Shows a quest and leaderboard panel inside an Activity, with three header tabs for daily quests,
 * weekly quests and rankings. open() stores the character id, starts background fetches of the
 * quest board and the raid and arena leaderboards, and starts a one-second countdown. Each fetch
 * posts its result to the main-thread Handler, which stores it in a field and re-renders. The two
 * damage boards fetch one query key at a time, on demand, and cache results in a map; a loading
 * set and a failed set keep repeated renders from sending repeated requests. close() stops the
 * countdown, and destroy() also makes late results be dropped.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Papan Quest: quest harian/mingguan (di-fetch dari {@code GET /launcher/quests})
 * dan tab "Peringkat" dengan 4 papan: Damage Umum / Damage Raid / Lencana Raid /
 * Arena Taring.
 */
final class QuestPanel {
    /**
     * Tab indices; they match the order of the tabs array and the ids bound in the constructor.
     */
    private static final int DAILY = 0, WEEKLY = 1, RANK = 2;
    /**
     * Indexed by dmgPeriod, so the order must match the period chip labels in renderDamage (this
     * week, all time, last week).
     */
    private static final String[] PERIODS = {"week", "all", "last_week"};

    private final Activity activity;
    /**
     * Background threads hand their results to this main-looper Handler, so fields and views are
     * updated on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Filled in DAILY, WEEKLY, RANK order by the constructor loop.
     */
    private final TextView[] tabs = new TextView[3];
    private final TextView txtChar, txtError, txtScoreLabel, txtScore, txtReset, txtRankNote;
    private final View questBox, rankBox;
    private final LinearLayout questList, rankFilters, rankList, dmgOpts;

    private int tab = DAILY;
    /**
     * Holds one of the tags set in buildRankFilters: umum, raid, lencana or arena.
     */
    private String rankBoard = "umum";
    private final String token;
    private String entityId;
    /**
     * Stays null until a quest fetch succeeds; renderRanks also reads its name to highlight the
     * player's own row.
     */
    private JSONObject board; // /launcher/quests payload
    private JSONObject raidJson, arenaJson;
    /**
     * Keyed by the damageKey() string; loadRanks clears it each time, so the damage boards fetch
     * again after a refresh.
     */
    private final Map<String, JSONObject> damage = new HashMap<>();
    private final Set<String> damageLoading = new HashSet<>();
    /** Keys whose last fetch failed; a redraw does not ask for them again until loadRanks refreshes. */
    private final Set<String> damageFailed = new HashSet<>();
    /**
     * Shared by all keys and overwritten by whichever damage fetch finished last; it is null after
     * a success.
     */
    private String damageError;
    private boolean dmgAlpha;
    // 0 = total damage, 1 = pukulan terkuat
    private int dmgMetric;
    // 0 = week, 1 = all, 2 = last_week
    private int dmgPeriod;
    /**
     * Reset time in epoch seconds (tick compares it with currentTimeMillis / 1000); 0 means no
     * countdown is shown.
     */
    private double resetAt;
    /**
     * visible keeps the tick chain alive; destroyed makes posted fetch results return without
     * touching views.
     */
    private boolean visible, destroyed;

    /**
     * root must contain every looked-up id, and rank_box must be a LinearLayout because it is cast
     * to one below.
     */
    QuestPanel(Activity activity, View root, String token) {
        this.activity = activity;
        this.token = token;
        txtChar = root.findViewById(R.id.quest_char);
        txtError = root.findViewById(R.id.quest_error);
        txtScoreLabel = root.findViewById(R.id.quest_score_label);
        txtScore = root.findViewById(R.id.quest_score);
        txtReset = root.findViewById(R.id.quest_reset);
        txtRankNote = root.findViewById(R.id.rank_note);
        questBox = root.findViewById(R.id.quest_box);
        rankBox = root.findViewById(R.id.rank_box);
        questList = root.findViewById(R.id.quest_list);
        rankFilters = root.findViewById(R.id.rank_filters);
        rankList = root.findViewById(R.id.rank_list);

        // Opsi-opsi tab Damage disisipkan sebagai anak kedua rankBox.
        dmgOpts = new LinearLayout(activity);
        dmgOpts.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(
                -1, -2);
        op.topMargin = Ui.dp(activity, 10);
        ((LinearLayout) rankBox).addView(dmgOpts, 1, op);

        int[] ids = {R.id.quest_tab_daily, R.id.quest_tab_weekly, R.id.quest_tab_rank};
        for (int i = 0; i < 3; i++) {
            tabs[i] = root.findViewById(ids[i]);
            // A final copy of the index, because the click lambda cannot capture the changing loop
            // variable.
            final int t = i;
            tabs[i].setOnClickListener(v -> setTab(t));
        }
        // The filter chips are built once here; renderRanks only restyles them.
        buildRankFilters();
    }

    /**
     * Every open refetches quests and ranks; setTab runs first, so data already cached is drawn
     * before the new results arrive.
     */
    void open(int startTab, String entityId) {
        this.entityId = entityId;
        visible = true;
        setTab(startTab);
        loadQuests();
        loadRanks();
        // Removing before posting keeps a single tick chain when open is called again while the
        // panel is already visible.
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * Fetches already running are not cancelled; their results still apply when they arrive,
     * unless destroy was called.
     */
    void close() { visible = false; main.removeCallbacks(tick); }
    void destroy() { destroyed = true; close(); }

    /**
     * Lets callers open straight onto the ranking tab without access to the private constant.
     */
    static int tabRank() { return RANK; }

    // ---- tab header ----

    private void setTab(int t) {
        // Both renderers are called; each returns early when its tab is not selected, although
        // renderRanks still restyles the filter chips first.
        tab = t;
        for (int i = 0; i < 3; i++) {
            tabs[i].setBackgroundResource(i == t ? R.drawable.tab_on : 0);
            tabs[i].setTextColor(Ui.col(activity, i == t ? R.color.on_gold : R.color.text_muted));
        }
        questBox.setVisibility(t == RANK ? View.GONE : View.VISIBLE);
        rankBox.setVisibility(t == RANK ? View.VISIBLE : View.GONE);
        renderQuests();
        renderRanks();
    }

    // ---- quest board ----

    private void loadQuests() {
        // Without a token no request is made, so board stays null and no error text is set.
        if (TextUtils.isEmpty(token)) return;
        new Thread(() -> {
            JSONObject payload = null;
            // The default message remains whenever an exception is thrown, including a failed JSON
            // parse of a 404 body.
            String err = "Tidak bisa terhubung ke server.";
            try {
                String url = Config.SERVER_URL + "/launcher/quests"
                        + (TextUtils.isEmpty(entityId) ? "" : "?entity_id=" + URLEncoder.encode(entityId, "UTF-8"));
                Http.Reply r = Http.get(url, "X-Durango-Login", token);
                if (r.code == 200) { payload = new JSONObject(r.body); err = null; }
                else if (r.code == 404) {
                    err = new JSONObject(r.body).optString("error",
                            "Info quest belum aktif di server. Coba lagi nanti.");
                } else if (r.code == 401) {
                    err = "Sesi login sudah habis. Keluar lalu masuk lagi.";
                } else {
                    err = "Gagal memuat quest (HTTP " + r.code + ").";
                }
            } catch (Exception ignored) { }
            // Effectively final copies are needed for the posted lambda.
            JSONObject fin = payload;
            String fErr = err;
            main.post(() -> {
                if (destroyed) return;
                // A failed refresh leaves an earlier board in place, and the error is then shown
                // alongside it.
                if (fin != null) { board = fin; txtError.setVisibility(View.GONE); }
                else {
                    // If the message contains a brace, for example raw JSON passed through the
                    // error field, a generic text replaces it.
                    txtError.setText(fErr != null && fErr.contains("{")
                            ? "Info quest belum aktif di server. Coba lagi nanti." : fErr);
                    // While the rank tab is showing, the error stays hidden; renderQuests shows it
                    // again once a quest tab is selected.
                    txtError.setVisibility(tab != RANK ? View.VISIBLE : View.GONE);
                }
                renderQuests();
            });
        }, "nf-quests").start();
    }

    private void renderQuests() {
        if (tab == RANK) { txtError.setVisibility(View.GONE); return; }
        // With no board, a failed load's message shows again, also after the rank tab hid it.
        if (board == null) {
            questList.removeAllViews();
            // Non-empty error text exists only after a failed load, so a panel that is still
            // loading shows neither error nor rows.
            txtError.setVisibility(txtError.length() > 0 ? View.VISIBLE : View.GONE);
            return;
        }
        txtChar.setText(board.optString("name"));
        JSONObject slot = board.optJSONObject(tab == WEEKLY ? "weekly" : "daily");
        if (slot == null) { questList.removeAllViews(); txtScoreLabel.setText(""); txtScore.setText(""); return; }
        // The countdown follows the slot of the quest tab being viewed; if the slot is missing,
        // the previous resetAt is kept.
        resetAt = slot.optDouble("reset_at", 0);
        txtScoreLabel.setText(tab == WEEKLY ? "SKOR MINGGUAN" : "SKOR HARIAN");
        JSONArray boxes = slot.optJSONArray("boxes");
        int target = 0;
        // The last box's score is used as the target. For example, score 1250 with a last box of
        // 2000 displays "1.250 / 2.000", using Indonesian digit grouping.
        if (boxes != null && boxes.length() > 0) target = boxes.optJSONObject(boxes.length() - 1).optInt("score");
        txtScore.setText(String.format(new Locale("id", "ID"), "%,d", slot.optInt("score"))
                + (target > 0 ? " / " + String.format(new Locale("id", "ID"), "%,d", target) : ""));
        questList.removeAllViews();
        // picked defaults to true, so a slot without the field shows no reminder note.
        if (tab == DAILY && !slot.optBoolean("picked", true)) {
            TextView note = text("Quest harian hari ini belum dipilih. Buka game sekali hari ini, lalu cek lagi di sini.", 13, R.color.gold_light, null);
            note.setBackgroundResource(R.drawable.card_bg);
            note.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 14), Ui.dp(activity, 14), Ui.dp(activity, 14));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
            np.bottomMargin = Ui.dp(activity, 10);
            questList.addView(note, np);
        }
        JSONArray quests = slot.optJSONArray("quests");
        if (quests == null) return;
        for (int i = 0; i < quests.length(); i++) {
            JSONObject q = quests.optJSONObject(i);
            if (q != null) questList.addView(questRow(q));
        }
    }

    private View questRow(JSONObject q) {
        final int progress = q.optInt("progress");
        // The goal is clamped to at least 1 so the ratio below never divides by zero. Progress 3
        // of 5 gives 0.6; progress 7 of 5 is capped at 1 and uses the teal fill.
        final int goal = Math.max(1, q.optInt("goal", 1));
        String state = q.optString("state");
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(R.drawable.card_bg);
        int p = Ui.dp(activity, 14);
        box.setPadding(Ui.dp(activity, 16), p, Ui.dp(activity, 16), p);

        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(q.optBoolean("streak") ? "Login beruntun" : q.optString("title"), 15, R.color.text, "bold"),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Any state other than claimed or ready, including an empty one, shows the in-progress
        // badge.
        String badge = "claimed".equals(state) ? "DIKLAIM" : "ready".equals(state) ? "KLAIM DI GAME" : "BERJALAN";
        int badgeFg = "claimed".equals(state) ? R.color.text_dim : "ready".equals(state) ? R.color.teal : R.color.gold_light;
        int badgeBg = "claimed".equals(state) ? Ui.col(activity, R.color.icon_bg)
                : "ready".equals(state) ? 0x248FBF6A : 0x29F2B630;
        // Streak rows get no visual badge, but the badge text still goes into the content
        // description.
        if (!q.optBoolean("streak")) {
            TextView b = text(badge, 10, badgeFg, "bold");
            b.setLetterSpacing(0.08f);
            b.setBackground(Ui.round(badgeBg, 999, activity));
            b.setPadding(Ui.dp(activity, 9), Ui.dp(activity, 3), Ui.dp(activity, 9), Ui.dp(activity, 3));
            top.addView(b);
        }
        box.addView(top);

        FrameLayout track = new FrameLayout(activity);
        track.setBackgroundResource(R.drawable.switch_off);
        View fill = new View(activity);
        fill.setBackground(Ui.round(Ui.col(activity, progress >= goal ? R.color.teal : R.color.gold), 4, activity));
        // The fill starts at zero width because the track's width is not known until layout.
        track.addView(fill, new FrameLayout.LayoutParams(0, -1));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 8));
        tp.topMargin = Ui.dp(activity, 8);
        box.addView(track, tp);
        float ratio = Math.min(1f, progress / (float) goal);
        // Posting to the track runs after it has been measured. For example, a 300 px track with
        // ratio 0.6 gives a 180 px fill.
        track.post(() -> {
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) fill.getLayoutParams();
            fp.width = Math.round(track.getWidth() * ratio);
            fill.setLayoutParams(fp);
        });

        String counts = q.optBoolean("streak") ? "Hari ke-" + progress + " dari " + goal
                : progress + " / " + goal;
        TextView sub = text(counts + (q.optBoolean("hard") ? "  ·  sulit" : ""), 12, R.color.text_muted, null);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = Ui.dp(activity, 6);
        box.addView(sub, sp);
        // Screen reader: summarize the row in one sentence instead of
        // three separate text nodes and a decorative bar.
        box.setContentDescription((q.optBoolean("streak") ? "Login beruntun" : q.optString("title"))
                + ", " + counts + ", " + badge);

        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(-1, -2);
        outer.bottomMargin = Ui.dp(activity, 10);
        box.setLayoutParams(outer);
        return box;
    }

    // ---- leaderboard ----

    private void buildRankFilters() {
        // The first value of each pair becomes the chip's tag, which renderRanks compares with
        // rankBoard; the second is the label.
        String[][] boards = {
            {"umum", "Damage Umum"}, {"raid", "Damage Raid"},
            {"lencana", "Lencana Raid"}, {"arena", "Arena Taring"},
        };
        rankFilters.removeAllViews();
        for (String[] b : boards) {
            TextView t = text(b[1], 13, R.color.text_soft, "bold");
            t.setTag(b[0]);
            t.setGravity(Gravity.CENTER);
            t.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 16), 0);
            // Switching boards only re-renders; any damage fetch is started from renderDamage when
            // no cached data exists.
            t.setOnClickListener(v -> { rankBoard = (String) v.getTag(); renderRanks(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, Ui.dp(activity, 36));
            lp.rightMargin = Ui.dp(activity, 8);
            rankFilters.addView(t, lp);
        }
    }

    /**
     * No token is required. Raid and arena are fetched one after the other on one thread, and each
     * can fail on its own without replacing earlier data.
     */
    private void loadRanks() {
        new Thread(() -> {
            JSONObject r = null, a = null;
            try {
                Http.Reply rr = Http.get(Config.SERVER_URL + "/raid.json");
                if (rr.code == 200) r = new JSONObject(rr.body);
            } catch (Exception ignored) { }
            try {
                Http.Reply ar = Http.get(Config.SERVER_URL + "/arena.json");
                if (ar.code == 200) a = new JSONObject(ar.body);
            } catch (Exception ignored) { }
            JSONObject fr = r, fa = a;
            main.post(() -> {
                if (destroyed) return;
                if (fr != null) raidJson = fr;
                if (fa != null) arenaJson = fa;
                damage.clear();
                // Clearing the failed set as well gives keys that failed before another try on the
                // next render.
                damageFailed.clear();
                renderRanks();
            });
        }, "nf-ranks").start();
    }

    private static final int MEDAL_GOLD = 0xFFFFCF5C;
    private static final int MEDAL_SILVER = 0xFFD8CFBF;
    private static final int MEDAL_BRONZE = 0xFFC98A5A;

    /**
     * Filter styling is refreshed even off the rank tab, so the selection is correct whenever the
     * tab is shown.
     */
    private void renderRanks() {
        for (int i = 0; i < rankFilters.getChildCount(); i++) {
            TextView t = (TextView) rankFilters.getChildAt(i);
            boolean on = rankBoard.equals(t.getTag());
            t.setBackgroundResource(on ? R.drawable.filter_on : R.drawable.filter_off);
            t.setTextColor(Ui.col(activity, on ? R.color.on_gold : R.color.text_soft));
        }
        if (tab != RANK) return;
        rankList.removeAllViews();
        // The damage option rows are rebuilt on every render, so they are cleared here together
        // with the list.
        dmgOpts.removeAllViews();
        if ("umum".equals(rankBoard) || "raid".equals(rankBoard)) {
            renderDamage();
            return;
        }
        String note;
        String unit;
        JSONArray rows;
        String nameKey;
        String valueKey;
        if ("arena".equals(rankBoard)) {
            // Arena reads leaderboard/name/points; every other non-damage board (lencana) reads
            // top_balances/primary_name/lifetime.
            rows = arenaJson != null ? arenaJson.optJSONArray("leaderboard") : null;
            note = "Poin Arena Taring";
            unit = " poin";
            nameKey = "name";
            valueKey = "points";
        } else {
            rows = raidJson != null ? raidJson.optJSONArray("top_balances") : null;
            note = "Total Lencana Raid yang pernah didapat · nama karakter terbaik per akun";
            unit = "";
            nameKey = "primary_name";
            valueKey = "lifetime";
        }
        txtRankNote.setText(note);
        // Empty until the quest board has loaded, in which case no row is highlighted.
        String mine = board != null ? board.optString("name") : "";
        if (rows == null || rows.length() == 0) {
            // null means the data has not loaded yet or its fetch failed; an empty array means it
            // loaded with no entries.
            TextView empty = text(rows == null ? "Memuat peringkat…" : "Belum ada data peringkat.", 14, R.color.text_muted, null);
            empty.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 16));
            rankList.addView(empty);
            return;
        }
        int[] medal = {MEDAL_GOLD, MEDAL_SILVER, MEDAL_BRONZE};
        // At most 20 rows are shown; null entries are skipped but keep their index, so rank
        // numbers follow array position.
        for (int i = 0; i < rows.length() && i < 20; i++) {
            JSONObject r = rows.optJSONObject(i);
            if (r == null) continue;
            if (i > 0) {
                View div = new View(activity);
                div.setBackgroundColor(Ui.col(activity, R.color.line));
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 1));
                dp.leftMargin = dp.rightMargin = Ui.dp(activity, 16);
                rankList.addView(div, dp);
            }
            String name = r.optString(nameKey, "?");
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int p = Ui.dp(activity, 12);
            row.setPadding(Ui.dp(activity, 16), p, Ui.dp(activity, 16), p);
            // The player's own row is matched by name, ignoring case.
            if (!TextUtils.isEmpty(mine) && mine.equalsIgnoreCase(name)) row.setBackgroundColor(0x1AF2B630);
            TextView rank = text("#" + (i + 1), 15, R.color.text_dim, "display");
            if (i < 3) rank.setTextColor(medal[i]);
            row.addView(rank, new LinearLayout.LayoutParams(Ui.dp(activity, 40), -2));
            row.addView(text(name, 15, R.color.text, "bold"), new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(text(String.format(new Locale("id", "ID"), "%,d", r.optLong(valueKey)) + unit, 16, R.color.gold_light, "display"));
            rankList.addView(row);
        }
    }

    // ---- tab Damage: hasil di-cache per kunci query (papan/periode/metrik) ----

    private String damageKey() {
        // The raid board ignores the alpha toggle. Example: umum with alpha on, metric 1 and
        // period 2 gives "board=alpha&period=last_week&metric=best".
        String board = "raid".equals(rankBoard) ? "raid" : (dmgAlpha ? "alpha" : "general");
        String metric = dmgMetric == 1 ? "best" : "total";
        return "board=" + board + "&period=" + PERIODS[dmgPeriod] + "&metric=" + metric;
    }

    private void loadDamage(String key) {
        // add() returns false while the same key is already being fetched, so re-renders during a
        // load start no second request, nor does a key whose fetch failed. Without a token, no
        // request is made at all.
        if (TextUtils.isEmpty(token) || damageFailed.contains(key) || !damageLoading.add(key)) return;
        new Thread(() -> {
            JSONObject d = null;
            String err = "Tidak bisa terhubung ke server.";
            try {
                Http.Reply r = Http.get(Config.SERVER_URL + "/launcher/damage?" + key, "X-Durango-Login", token);
                if (r.code == 200) { d = new JSONObject(r.body); err = null; }
                else if (r.code == 404) err = "Peringkat damage belum aktif di server. Coba lagi nanti.";
                else if (r.code == 401) err = "Sesi login sudah habis. Keluar lalu masuk lagi.";
                else err = "Gagal memuat peringkat (HTTP " + r.code + ").";
            } catch (Exception ignored) { }
            JSONObject fd = d;
            String fe = err;
            main.post(() -> {
                // The key leaves the loading set before the destroyed check, so it is never left
                // marked as in flight.
                damageLoading.remove(key);
                if (destroyed) return;
                // Once a key is in the failed set, renders show damageError for it instead of
                // fetching it again.
                if (fd != null) damage.put(key, fd); else damageFailed.add(key);
                damageError = fe;
                // Only a result for the query still selected triggers a redraw; other results are
                // just cached for later.
                if (key.equals(damageKey())) renderRanks();
            });
        }, "nf-damage").start();
    }

    /**
     * Each chip callback first updates the option field through pick and then re-renders
     * everything, which also rebuilds these chip rows.
     */
    private void addOpts(String[] labels, int active, Boards.OnPick pick) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = Ui.dp(activity, 6);
        dmgOpts.addView(Boards.chips(activity, labels, active, v -> { pick.on(v); renderRanks(); }), lp);
    }

    /**
     * Option rows are added on every render; the animal filter appears only on the general board
     * because damageKey ignores it for raid.
     */
    private void renderDamage() {
        boolean raid = "raid".equals(rankBoard);
        addOpts(new String[]{"Total damage", "Pukulan terkuat"}, dmgMetric, v -> dmgMetric = v);
        addOpts(new String[]{"Minggu ini", "Sepanjang masa", "Minggu lalu"}, dmgPeriod, v -> dmgPeriod = v);
        if (!raid) addOpts(new String[]{"Semua hewan", "Alpha saja"}, dmgAlpha ? 1 : 0, v -> dmgAlpha = v == 1);
        txtRankNote.setText(raid
                ? "Khusus boss Raid (damage dikali 2, jadi dipisah). Minggu baru mulai Senin 00:00 WIB."
                : "Raid tidak dihitung di sini (damage x2, lihat Damage Raid). Minggu baru mulai Senin 00:00 WIB.");

        String key = damageKey();
        JSONObject data = damage.get(key);
        // With no cached data, loadDamage is called, which does nothing while the key is loading
        // or marked failed, and a placeholder or the last error is shown.
        if (data == null) {
            loadDamage(key);
            rankList.addView(Boards.empty(activity, damageError != null ? damageError : "Memuat peringkat damage…"));
            return;
        }
        boolean byBest = dmgMetric == 1;
        JSONArray rows = data.optJSONArray("rows");
        boolean minePresent = false;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            if (i > 0) rankList.addView(Boards.divider(activity));
            rankList.addView(Boards.damageRow(activity, r, byBest, false));
            if (r.optBoolean("mine")) minePresent = true;
        }
        if (rows == null || rows.length() == 0) {
            rankList.addView(Boards.empty(activity, dmgPeriod == 0 ? "Belum ada damage minggu ini." : "Belum ada data peringkat."));
        }
        // Marker posisi sendiri kalau baris sendiri tidak ada di daftar.
        JSONObject me = data.optJSONObject("me");
        // The player's own row is appended only when no listed row is flagged mine.
        if (me != null && !minePresent) rankList.addView(Boards.damageRow(activity, me, byBest, true));

        // Rekor per hewan (maksimal 8 baris).
        JSONArray records = data.optJSONArray("records");
        if (records != null && records.length() > 0) {
            TextView hd = text("REKOR PER HEWAN", 16, R.color.cream, "display");
            int pad = Ui.dp(activity, 14);
            hd.setPadding(pad, Ui.dp(activity, 18), pad, Ui.dp(activity, 4));
            rankList.addView(hd);
            // Per-animal records are capped at eight rows.
            for (int i = 0; i < records.length() && i < 8; i++) {
                JSONObject rec = records.optJSONObject(i);
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(pad, Ui.dp(activity, 7), pad, Ui.dp(activity, 7));
                LinearLayout col = new LinearLayout(activity);
                col.setOrientation(LinearLayout.VERTICAL);
                col.addView(text(rec.optString("dino"), 14, R.color.text, "bold"));
                col.addView(text("oleh " + rec.optString("player") + (rec.optBoolean("mine") ? " (kamu)" : ""), 12, R.color.text_muted, null));
                row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(text(Boards.num(rec.optLong("best")), 16, R.color.gold_light, "display"));
                rankList.addView(row);
            }
        }
    }

    // ---- helpers ----

    private TextView text(String s, int sp, int color, String font) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Ui.col(activity, color));
        Ui.font(t, font);
        return t;
    }

    // ---- countdown ----

    private final Runnable tick = new Runnable() {
        // Re-posts itself every second; once the panel is not visible or is destroyed it returns
        // without re-posting, which ends the chain.
        @Override public void run() {
            if (!visible || destroyed) return;
            if (resetAt > 0) {
                // Clamped at zero, so a reset time already passed shows "00:00:00". Example: 93784
                // seconds left gives d=1, h=2, m=3, s=4 and displays "1h 02:03".
                long sec = Math.max(0, (long) (resetAt - System.currentTimeMillis() / 1000.0));
                long d = sec / 86400, h = (sec % 86400) / 3600, m = (sec % 3600) / 60, s = sec % 60;
                txtReset.setText(d > 0
                        ? String.format(Locale.US, "%dh %02d:%02d", d, h, m)
                        : String.format(Locale.US, "%02d:%02d:%02d", h, m, s));
            }
            // Reached even when resetAt is 0, so the countdown starts once a slot with a reset
            // time has been rendered.
            main.postDelayed(this, 1000);
        }
    };
}

/*
 * Shows a character's clan, its faction and the daily faction buff, and lets a clan leader pick a
 * faction or switch the buff on through the launcher server. Every network call runs on its own
 * worker thread and posts its result back to the main-thread handler. There, render() rebuilds the
 * whole view tree from the stored page JSON and error string. Leader actions go confirm() →
 * post(), and the POST reply replaces the page. While the panel is open, a one-second tick on the
 * same handler updates the countdown label that render() set up, and reloads when it runs out.
 * Call open() to start; close() stops the tick, and destroy() also turns later callbacks into
 * no-ops.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * The Clan panel:
 *   * top      — the character's clan + the faction buff control
 *   * bottom   — the rack of faction banners, two per beam
 *
 * On the server a faction, once picked, is locked for 7 days; the buff can be
 * switched on once per day. Both actions go through a confirmation dialog.
 *
 * Talks to the launcher server:
 *   GET  /launcher/clan/faction?entity_id=…  → { character, min_clan_level, buff_minutes, clan, factions[] }
 *   POST /launcher/clan/faction              (form: entity_id, faction)
 *   POST /launcher/clan/faction/buff         (form: entity_id)
 */
final class ClanPanel {

    /**
     * Root URL that every request path in this class is appended to.
     */
    private static final String BASE = Config.SERVER_URL;

    private final Activity act;
    private final String token;
    /**
     * Main-looper handler; worker threads post their results through it, and it schedules the
     * tick, so view and state updates stay on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView txtChar;
    private final LinearLayout body;

    /**
     * May be empty when open() is called; load() then fills it with the account's first character,
     * and later loads and posts reuse it.
     */
    private String entityId;
    /**
     * Last successful reply. It is kept when a later load fails, so render() shows the error note
     * above the previous content instead of clearing it.
     */
    private JSONObject page;     // { character, clan, factions[] }
    private String error;
    /**
     * busy blocks a second POST while one is in flight and disables the action buttons; visible
     * gates the tick; destroyed makes pending worker callbacks return early.
     */
    private boolean busy, visible, destroyed;

    /**
     * Written only by buffPanel() during render(). render() resets both at its start, so the tick
     * never updates a view that was removed; countdownTo is in epoch seconds, and 0 means no
     * countdown.
     */
    private TextView countdown;
    private double countdownTo;
    /**
     * Runs once a second. For example, countdownTo 3725 s ahead gives left = 3725, shown as
     * 01:02:05 (3725/3600 = 1, 125/60 = 2, 3725%60 = 5).
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!visible || destroyed) return;
            if (countdown != null && countdownTo > 0) {
                long left = (long) (countdownTo - System.currentTimeMillis() / 1000.0);
                // countdownTo is zeroed before load() so the next ticks do not start another
                // reload while the first request is still running.
                if (left <= 0) { countdownTo = 0; load(); }   // countdown ran out — reload
                else countdown.setText(String.format(Locale.US, "%02d:%02d:%02d",
                        left / 3600, left % 3600 / 60, left % 60));
            }
            // Reschedules itself even when no countdown is shown; the chain only stops via close()
            // removing it or the visible/destroyed check above.
            main.postDelayed(this, 1000);
        }
    };

    ClanPanel(Activity act, View panel, String token) {
        this.act = act;
        this.token = token;
        txtChar = panel.findViewById(R.id.clan_char);
        body = panel.findViewById(R.id.clan_body);
    }

    /**
     * render() first shows the loading note or the previous page at once. removeCallbacks before
     * post keeps a repeated open() from starting a second tick chain.
     */
    void open(String entityId) {
        this.entityId = entityId;
        visible = true;
        render();
        load();
        main.removeCallbacks(tick);
        main.post(tick);
    }

    /**
     * Requests already in flight are not cancelled; their results still get applied, because only
     * destroyed is checked.
     */
    void close() {
        visible = false;
        main.removeCallbacks(tick);
    }

    void destroy() {
        destroyed = true;
        close();
    }

    // ─── data ────────────────────────────────────────────────────────────────
    private void load() {
        // Without a login token nothing is fetched, and the panel keeps showing the loading note.
        if (TextUtils.isEmpty(token)) return;
        new Thread(() -> {
            // The no-connection message is the default; it stays if a network or JSON exception
            // escapes to the empty catch.
            JSONObject p = null; String err = "Tidak ada koneksi.";
            try {
                String id = entityId;
                // The resolved id is stored so posts and later reloads send the same character.
                if (TextUtils.isEmpty(id)) { id = firstCharacter(); entityId = id; }
                // Used as a signal for "account has no character"; the catch below maps it to its
                // own message.
                if (TextUtils.isEmpty(id)) throw new IllegalStateException("no character");

                Http.Reply r = Http.get(BASE + "/launcher/clan/faction?entity_id=" + URLEncoder.encode(id, "UTF-8"),
                        "X-Durango-Login", token);
                // 200 parses the page; 401 gets a fixed session-expired message; 403 and any other
                // code use the server's message when it has one, else a fallback.
                if (r.code == 200) { p = new JSONObject(r.body); err = null; }
                else if (r.code == 401) err = "Sesi login habis. Keluar lalu masuk lagi.";
                else if (r.code == 403) err = msg(r.body, "Karakter ini bukan milik akunmu.");
                else err = msg(r.body, "Menu Clan belum aktif di server. Coba lagi nanti.");
            } catch (IllegalStateException ns) {
                err = "Akun ini belum punya karakter. Buat karakter di dalam game dulu.";
            } catch (Exception ignored) {}
            // Copies into effectively-final locals so the main-thread lambda can capture them.
            JSONObject fp = p; String fe = err;
            main.post(() -> {
                if (destroyed) return;
                // On failure only error changes, so the last good page stays on screen.
                if (fp != null) { page = fp; error = null; } else error = fe;
                render();
            });
        }, "nf-clan").start();
    }

    /**
     * Only one POST at a time. render() runs before the thread starts, so the buff button already
     * shows its processing label and the rack drops its pick buttons (canPick requires !busy).
     */
    private void post(String path, String form, String doneMsg) {
        if (busy) return;
        busy = true;
        render();
        new Thread(() -> {
            JSONObject p = null; String m;
            try {
                Http.Reply r = Http.postForm(BASE + path, form, "X-Durango-Login", token);
                if (r.code == 200) {
                    p = new JSONObject(r.body);
                    // The {reached} placeholder takes the reply's reached count; e.g. reached 12
                    // gives "... 12 member ...". optInt yields 0 if the field is missing.
                    m = doneMsg.replace("{reached}", String.valueOf(p.optInt("reached")));
                } else m = msg(r.body, "Permintaan gagal (" + r.code + ").");
            } catch (Exception e) { m = "Tidak ada koneksi."; }
            JSONObject fp = p; String fm = m;
            main.post(() -> {
                // busy is cleared before the destroyed check so the flag cannot stay set.
                busy = false;
                if (destroyed) return;
                // The reply JSON replaces the page as-is; fields it lacks fall back to the optX
                // defaults in render().
                if (fp != null) page = fp;       // the response carries a fresh page
                Toast.makeText(act, fm, Toast.LENGTH_LONG).show();
                render();
            });
        }, "nf-clan-post").start();
    }

    /**
     * Returns the entity_id of the first element in the account's characters array. It returns
     * null on a non-200 reply, a missing or empty array, or a missing key; exceptions propagate to
     * load()'s catch.
     */
    private String firstCharacter() throws Exception {
        Http.Reply a = Http.get(BASE + "/launcher/account", "X-Durango-Login", token);
        if (a.code != 200) return null;
        JSONArray ch = new JSONObject(a.body).optJSONArray("characters");
        JSONObject first = ch == null ? null : ch.optJSONObject(0);
        return first != null ? first.optString("entity_id", null) : null;
    }

    /**
     * Uses "error" first, then "message". An empty value or an unparseable body yields the
     * fallback.
     */
    private static String msg(String body, String fallback) {
        try {
            JSONObject o = new JSONObject(body);
            String m = o.optString("error", o.optString("message", ""));
            return TextUtils.isEmpty(m) ? fallback : m;
        } catch (Exception e) { return fallback; }
    }

    /**
     * Takes alternating key/value pairs; only values are URL-encoded, and a trailing key without a
     * value is dropped. E.g. form("entity_id", "a b") gives entity_id=a+b.
     */
    private String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (sb.length() > 0) sb.append('&');
                sb.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
        } catch (Exception ignored) {}
        return sb.toString();
    }

    // ─── render ──────────────────────────────────────────────────────────────
    private void render() {
        // Rebuilds everything from page/error on each call; nothing from the previous layout is
        // reused.
        if (destroyed) return;
        body.removeAllViews();
        // Cleared here so a countdown only exists if buffPanel() sets it again during this pass.
        countdown = null;
        countdownTo = 0;
        txtChar.setText(page != null ? page.optString("character") : "");

        if (error != null) body.addView(note(error, 14, R.color.text_muted, 0));
        // Before any page arrives, either the error note or the loading note is shown, never both.
        if (page == null) {
            if (error == null) body.addView(note("Memuat clan…", 14, R.color.text_muted, 0));
            return;
        }
        JSONArray factions = page.optJSONArray("factions");
        if (factions == null) factions = new JSONArray();
        // Falls back to 30 minutes when the server omits buff_minutes.
        int buffMin = page.optInt("buff_minutes", 30);

        JSONObject clan = page.optJSONObject("clan");
        // Without a clan, the hero gets fid -1 (no banner art), and the rack shows no active
        // faction and no pick buttons.
        if (clan == null) {                                        // not in a clan yet
            LinearLayout n = new LinearLayout(act);
            n.setOrientation(LinearLayout.VERTICAL);
            n.addView(note("Gabung atau buat clan di dalam game. Ketua clan memilih faksi di sini, "
                    + "dan semua member mendapat buff faksinya.", 14, R.color.text_soft, 0));
            body.addView(hero(null, -1, n));
            body.addView(section("BUFF FAKSI", "Setiap faksi memberi buff " + buffMin
                    + " menit, 1x per hari, untuk semua member clan."));
            body.addView(rack(factions, -1, false));
            return;
        }

        boolean leader = clan.optBoolean("is_leader");
        // A JSON null or missing faction becomes -1, which every helper here reads as "no faction
        // chosen".
        int fid = clan.isNull("faction") ? -1 : clan.optInt("faction", -1);
        JSONObject mine = find(factions, fid);
        // Epoch seconds with a fraction, matching the server's
        // buff_until/next_change_at/next_reset_at timestamps.
        double now = System.currentTimeMillis() / 1000.0;
        double buffUntil = clan.optDouble("buff_until", 0);
        boolean buffOn = buffUntil > now;
        boolean usedToday = clan.optBoolean("used_today");
        double nextChange = clan.optDouble("next_change_at", 0);
        double resetAt = clan.optDouble("next_reset_at", 0);
        int level = clan.optInt("level", 0);
        int minLevel = page.optInt("min_clan_level", 0);
        // With min_clan_level absent, minLevel is 0, so any clan counts as unlocked.
        boolean unlocked = level >= minLevel;

        body.addView(hero(clan, fid, buffPanel(leader, mine, buffOn, usedToday, buffUntil, resetAt, buffMin, level, minLevel)));

        String sectionBody;
        // The first matching branch wins; e.g. for an unlocked leader with the buff on, the
        // buff-active text shows even if next_change_at is also in the future.
        if (!leader) sectionBody = "Hanya ketua clan yang memilih faksi dan menyalakan buff. "
                + "Buff berlaku untuk semua member.";
        else if (!unlocked) sectionBody = "Clan minimal level " + minLevel
                + " untuk memilih faksi. Clan kamu sekarang Lv." + level + ".";
        else if (buffOn) sectionBody = "Faksi tidak bisa diganti selama buff aktif.";
        else if (nextChange > now)
            sectionBody = "Faksi bisa diganti lagi pada " + wib(nextChange) + ".";
        else if (fid < 0) sectionBody = "Pilih satu faksi untuk clan. Setelah memilih, faksi terkunci 7 hari.";
        else sectionBody = "Faksi bisa diganti sekarang. Setelah diganti, terkunci lagi 7 hari.";
        body.addView(section("FAKSI", sectionBody));

        // Picking needs the same conditions the text above checks, plus no request in flight.
        body.addView(rack(factions, fid, leader && unlocked && !buffOn && nextChange <= now && !busy));
    }

    // ── the hero: clan, and the one button ───────────────────────────────────
    private View hero(JSONObject clan, int fid, View buffPanel) {
        FrameLayout cell = framed();
        cell.addView(planks(140), new FrameLayout.LayoutParams(-1, -1));

        // Dim the left side behind the text.
        View shade = new View(act);
        // Opaque dark on the left fading to translucent on the right, so the text column stays
        // readable over the wood.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF20E0D0C, 0x660E0D0C}));
        cell.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        // the faction banner is shown on the right when there is art for it
        boolean hasBanner = banner(fid) != 0;

        LinearLayout col = new LinearLayout(act);
        col.setOrientation(LinearLayout.VERTICAL);
        // With a banner, 100 dp of right padding keeps the text clear of the 96 dp wide hanging
        // flag.
        col.setPadding(dp(16), dp(18), dp(hasBanner ? 100 : 16), dp(18));

        TextView eyebrow = text("CLAN", 12, R.color.gold_light, "bold");
        eyebrow.setLetterSpacing(0.12f);
        col.addView(eyebrow);

        col.addView(text(clan == null ? "Belum punya clan" : clan.optString("name"), 28, R.color.cream, "display"));

        // the status row: [KETUA CLAN] [lvl] [members] [faction]
        if (clan != null) {
            FlowLayout stamps = new FlowLayout(act);
            boolean lead = clan.optBoolean("is_leader");
            stamps.addView(roleStamp(lead ? "KETUA CLAN" : "MEMBER", lead ? 0xFFF2B630 : 0xFF3A3530,
                    lead ? 0xFF1A1917 : 0xFFE8DFC9));
            if (clan.has("level"))
                stamps.addView(roleStamp("LV." + clan.optInt("level"), 0xFF3A3530, 0xFFE8DFC9));
            stamps.addView(roleStamp(clan.optInt("members") + " MEMBER", 0xFF3A3530, 0xFFE8DFC9));
            // The faction is looked up again from page because only the id was passed in.
            JSONObject mine = find(page.optJSONArray("factions"), fid);
            if (mine != null)
                stamps.addView(roleStamp(mine.optString("name").toUpperCase(Locale.ROOT), accent(fid), 0xFF14120F));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(8);
            lp.bottomMargin = dp(12);
            col.addView(stamps, lp);
        } else {
            // A fixed spacer stands in for the status row when there is no clan.
            col.addView(new View(act), new LinearLayout.LayoutParams(1, dp(10)));
        }

        col.addView(buffPanel);
        cell.addView(col, new FrameLayout.LayoutParams(-1, -2));

        if (hasBanner) {
            LinearLayout flag = new LinearLayout(act);
            flag.setOrientation(LinearLayout.VERTICAL);
            flag.setGravity(Gravity.CENTER_HORIZONTAL);
            flag.addView(beam(), new LinearLayout.LayoutParams(dp(96), dp(12)));   // the bar it hangs on
            flag.addView(bannerView(fid, false), new LinearLayout.LayoutParams(dp(78), dp(150)));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
            lp.rightMargin = dp(10);
            cell.addView(flag, lp);
            // The flag is 12 dp of beam plus 150 dp of banner; the 176 dp minimum keeps the cell
            // tall enough for it when the text column is shorter.
            cell.setMinimumHeight(dp(176));
        }
        return cell;
    }

    // ── buff session control ─────────────────────────────────────────────────
    private View buffPanel(boolean leader, JSONObject mine, boolean buffOn, boolean usedToday,
                           double buffUntil, double resetAt, int buffMin, int level, int minLevel) {
        LinearLayout p = new LinearLayout(act);
        p.setOrientation(LinearLayout.VERTICAL);

        if (buffOn) {
            // Counts down to the buff's end; the tick reloads when it reaches zero.
            countdownTo = buffUntil;
            p.addView(text("BUFF " + mine.optString("name").toUpperCase(Locale.ROOT) + " AKTIF · SISA",
                    11, R.color.text_muted, "bold"));
            countdown = text("", 30, R.color.gold_light, "display");
            p.addView(countdown);
            p.addView(buffLines(mine, 13, false));
        } else if (mine == null) {
            p.addView(note(level < minLevel
                    ? "Faksi terbuka saat clan mencapai Lv." + minLevel + " (sekarang Lv." + level
                    + "). Naikkan level clan lewat aktivitas member."
                    : leader ? "Pilih faksi clan di rak bendera di bawah." :
                    "Ketua clan belum memilih faksi.", 14, R.color.text_soft, 0));
        } else if (usedToday) {
            // Counts down to the next daily reset instead.
            countdownTo = resetAt;
            p.addView(text("BUFF HARI INI SUDAH DIPAKAI · BISA LAGI DALAM", 11, R.color.text_muted, "bold"));
            countdown = text("", 24, R.color.cream, "display");
            p.addView(countdown);
        } else if (leader) {
            String name = mine.optString("name");
            // busy is read at render time, so the post() render shows the processing label and
            // disables the button.
            TextView cta = text(busy ? "MEMPROSES…" : "AKTIFKAN BUFF FAKSI", 15, R.color.on_gold, "display");
            cta.setBackgroundResource(R.drawable.btn_primary);
            cta.setGravity(Gravity.CENTER);
            cta.setPadding(dp(18), dp(10), dp(18), dp(10));
            cta.setMinHeight(dp(46));
            cta.setEnabled(!busy);
            // The dialog shows the chosen faction's art. Confirming posts the buff request for the
            // current entityId, and its toast reports how many members received it.
            cta.setOnClickListener(v -> confirm("AKTIFKAN BUFF?", banner(mine.optInt("id")),
                    "Buff " + name + " aktif " + buffMin + " menit untuk semua member clan yang online, "
                            + "juga member yang login selama itu. Hanya bisa 1x per hari (reset 00:00 WIB).",
                    "AKTIFKAN", () -> post("/launcher/clan/faction/buff", form("entity_id", entityId),
                            "Buff " + name + " aktif. {reached} member online menerimanya.")));
            p.addView(cta, new LinearLayout.LayoutParams(-2, -2));
            p.addView(note(buffMin + " menit untuk semua member · 1x per hari", 12, R.color.text_muted, 8));
        } else {
            p.addView(note("Buff hari ini belum dinyalakan. Hanya ketua clan yang bisa mengaktifkan.",
                    14, R.color.text_soft, 0));
        }
        return p;
    }

    // ── the rack: faction banners, two per beam ──────────────────────────────
    private View rack(JSONArray factions, int activeId, boolean canPick) {
        FrameLayout cell = framed();
        cell.addView(planks(160), new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(act);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x330E0D0C, 0xE60E0D0C}));
        cell.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout grid = new LinearLayout(act);
        grid.setOrientation(LinearLayout.VERTICAL);

        // Each row takes two factions; e.g. 5 factions give rows starting at 0, 2 and 4, and the
        // last row pairs one slot with an empty filler. An empty array leaves the grid empty.
        for (int row = 0; row < factions.length(); row += 2) {
            grid.addView(beam(), new LinearLayout.LayoutParams(-1, dp(14)));

            LinearLayout line = new LinearLayout(act);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setPadding(dp(4), 0, dp(4), dp(16));
            for (int c = row; c < row + 2; c++) {
                // Zero width with weight 1 gives each of the two cells half the row, even when one
                // is the filler.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                if (c < factions.length()) line.addView(slot(factions.optJSONObject(c), activeId, canPick), lp);
                else line.addView(new View(act), lp);
            }
            grid.addView(line);
        }

        cell.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        return cell;
    }

    private View slot(JSONObject f, int activeId, boolean canPick) {
        int id = f.optInt("id", -1);
        String name = f.optString("name");
        // other is true only when the clan already has a faction and this slot is not it; those
        // slots are drawn faded. With activeId -1 nothing fades.
        boolean active = activeId == id;
        boolean other = activeId >= 0 && !active;

        LinearLayout s = new LinearLayout(act);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setGravity(Gravity.CENTER_HORIZONTAL);

        // the banner is a button when you can pick it; it fades when another faction is the clan's
        FrameLayout ban = new FrameLayout(act);
        ImageView art = bannerView(id, other);
        ban.addView(art, new FrameLayout.LayoutParams(dp(96), dp(184)));

        // The active slot gets the stamp and no click handler; only non-active slots become
        // pickable.
        if (active) {                       // stamp pressed onto the faction that is taken
            ImageView st = new ImageView(act);
            st.setImageResource(R.drawable.dg_stamp_ok);
            st.setRotation(-12);
            st.setElevation(dp(10));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(46), dp(46), Gravity.BOTTOM | Gravity.RIGHT);
            lp.bottomMargin = dp(10);
            ban.addView(st, lp);
            // Lets the rotated, elevated stamp draw past the frame's bounds instead of being
            // clipped.
            ban.setClipChildren(false);
        } else if (canPick) {
            art.setOnClickListener(v -> pick(id, name));
        }
        s.addView(ban, new LinearLayout.LayoutParams(dp(104), -2));

        TextView nm = text(name.toUpperCase(Locale.ROOT), 15, 0, "display");
        nm.setTextColor(accent(id));
        nm.setGravity(Gravity.CENTER);
        nm.setAlpha(other ? .75f : 1f);
        nm.setPadding(0, dp(8), 0, dp(2));
        s.addView(nm);

        View buffs = buffLines(f, 12, true);
        buffs.setAlpha(other ? .7f : 1f);
        s.addView(buffs);

        if (active) {
            TextView tag = roleStamp("FAKSI CLAN", accent(id), 0xFF14120F);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = dp(8);
            s.addView(tag, lp);
        } else if (canPick) {
            TextView pick = text("PILIH", 14, R.color.gold_light, "display");
            pick.setBackgroundResource(R.drawable.btn_outline_gold);
            pick.setGravity(Gravity.CENTER);
            pick.setMinHeight(dp(38));
            pick.setPadding(dp(22), dp(6), dp(22), dp(6));
            pick.setOnClickListener(v -> pick(id, name));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = dp(8);
            s.addView(pick, lp);
        }
        return s;
    }

    /**
     * Both the banner tap and the PILIH button lead here; the faction id is sent as a decimal
     * string in the form.
     */
    private void pick(int id, String name) {
        confirm("PILIH FAKSI?", banner(id),
                name + " jadi faksi clan dan nanti dipakai untuk raid. Setelah memilih, faksi baru bisa "
                        + "diganti lagi 7 hari kemudian.",
                "PILIH", () -> post("/launcher/clan/faction",
                        form("entity_id", entityId, "faction", String.valueOf(id)),
                        "Faksi clan sekarang " + name + "."));
    }

    // confirmation dialog with the two stamps as its buttons
    private void confirm(String title, int artRes, String text, String okLabel, Runnable ok) {
        // BATAL only dismisses. OK dismisses first, then runs the action, so the dialog is gone
        // before post() renders.
        Dialog d = new Dialog(act);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout p = new LinearLayout(act);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setGravity(Gravity.CENTER_HORIZONTAL);
        p.setBackgroundResource(R.drawable.card_bg);
        p.setPadding(dp(18), dp(16), dp(18), dp(18));

        TextView t = text(title, 22, R.color.cream, "display");
        t.setBackgroundResource(R.drawable.dg_title_bg);
        t.setPadding(dp(14), dp(2), dp(24), dp(2));
        p.addView(t);

        if (artRes != 0) {
            ImageView art = new ImageView(act);
            art.setImageResource(artRes);
            art.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(70), dp(134));
            lp.topMargin = dp(12);
            p.addView(art, lp);
        }
        TextView desc = note(text, 13, R.color.text_soft, 10);
        desc.setGravity(Gravity.CENTER);
        p.addView(desc);

        LinearLayout btns = new LinearLayout(act);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.CENTER);
        btns.addView(stamp(R.drawable.dg_stamp_no, "BATAL", d::dismiss));
        btns.addView(new View(act), new LinearLayout.LayoutParams(dp(40), 1));
        btns.addView(stamp(R.drawable.dg_stamp_ok, okLabel, () -> { d.dismiss(); ok.run(); }));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dp(14);
        p.addView(btns, lp);

        d.setContentView(p);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 360 dp and screen width minus 32 dp; e.g. 1080 px at density
            // 3 gives min(1080, 984) = 984 px.
            int w = Math.min(dp(360), act.getResources().getDisplayMetrics().widthPixels - dp(32));
            d.getWindow().setLayout(w, -2);
        }
        d.show();
    }

    // ── pieces ───────────────────────────────────────────────────────────────
    private ImageView bannerView(int factionId, boolean faded) {
        ImageView iv = new ImageView(act);
        // For an unknown faction id the view stays empty but keeps its size and elevation.
        int r = banner(factionId);
        if (r != 0) iv.setImageResource(r);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setAlpha(faded ? .55f : 1f);
        // A bounds outline gives the elevation shadow a rectangle to cast.
        iv.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        iv.setElevation(dp(6));
        return iv;
    }

    /**
     * A null array or a negative id returns null at once; otherwise the first element with a
     * matching id wins.
     */
    private static JSONObject find(JSONArray factions, int id) {
        if (factions == null || id < 0) return null;
        for (int i = 0; i < factions.length(); i++) {
            JSONObject f = factions.optJSONObject(i);
            if (f != null && f.optInt("id", -1) == id) return f;
        }
        return null;
    }

    private View buffLines(JSONObject f, int size, boolean centered) {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
        // A null faction or a missing buffs array yields an empty layout. Left-aligned lists get a
        // bullet prefix, centered ones do not.
        JSONArray buffs = f == null ? null : f.optJSONArray("buffs");
        if (buffs != null) for (int i = 0; i < buffs.length(); i++) {
            TextView t = text(centered ? buffs.optString(i) : "• " + buffs.optString(i), size, R.color.cream, null);
            t.setGravity(centered ? Gravity.CENTER : Gravity.LEFT);
            l.addView(t);
        }
        return l;
    }

    private View section(String title, String text) {
        LinearLayout s = new LinearLayout(act);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setPadding(0, dp(22), 0, dp(10));
        TextView t = text(title, 16, R.color.cream, "display");
        t.setBackgroundResource(R.drawable.dg_title_bg);
        t.setPadding(dp(12), dp(2), dp(22), dp(2));
        s.addView(t, new LinearLayout.LayoutParams(-2, -2));
        s.addView(note(text, 13, R.color.text_muted, 8));
        return s;
    }

    private FrameLayout framed() {
        FrameLayout f = new FrameLayout(act);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF141210);
        g.setStroke(dp(2), 0xFF3A2F24);
        f.setBackground(g);
        f.setPadding(dp(2), dp(2), dp(2), dp(2));
        return f;
    }

    /**
     * Decodes the plank bitmap on every call and tiles it both ways; alpha is on the 0–255
     * drawable scale.
     */
    private View planks(int alpha) {
        Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.dg_wood_plank);
        BitmapDrawable b = new BitmapDrawable(act.getResources(), bmp);
        b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        b.setAlpha(alpha);
        View v = new View(act);
        v.setBackground(b);
        return v;
    }

    private View beam() {
        Bitmap bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.dg_rack_beam);
        BitmapDrawable b = new BitmapDrawable(act.getResources(), bmp);
        // The beam repeats horizontally and clamps vertically, so it stretches across any width at
        // a fixed height.
        b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        View v = new View(act);
        v.setBackground(b);
        return v;
    }

    // small tag on a brush-bar background; no minimum size so it hugs its text
    private TextView roleStamp(String s, int fill, int ink) {
        // Zero suggested minimums stop the brush background's intrinsic size from enlarging the
        // tag beyond its text plus padding.
        TextView t = new TextView(act) {
            @Override
            protected int getSuggestedMinimumHeight() {
                return 0;
            }

            @Override
            protected int getSuggestedMinimumWidth() {
                return 0;
            }
        };
        t.setText(s);
        t.setTextSize(12);
        Ui.font(t, "display");
        t.setTextColor(ink);
        t.setBackground(Ui.brush(act, R.drawable.dg_brush_bar, fill));
        t.setPadding(dp(10), dp(2), dp(12), dp(2));
        return t;
    }

    private View stamp(int res, String label, Runnable onClick) {
        LinearLayout s = new LinearLayout(act);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView im = new ImageView(act);
        im.setImageResource(res);
        s.addView(im, new LinearLayout.LayoutParams(dp(56), dp(56)));
        s.addView(text(label, 16, R.color.text, "display"));
        // Made clickable and focusable with the label as content description, so the
        // image-and-text pair acts as one accessible button.
        s.setClickable(true);
        s.setFocusable(true);
        s.setContentDescription(label);
        s.setOnClickListener(v -> onClick.run());
        return s;
    }

    /**
     * Takes epoch seconds, formats them in the Asia/Jakarta zone with an Indonesian locale, and
     * appends the WIB suffix.
     */
    private static String wib(double epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("d MMM, HH:mm", new Locale("id", "ID"));
        f.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return f.format(new Date((long) (epochSeconds * 1000))) + " WIB";
    }

    /**
     * Plain text with only a top gap, given in dp.
     */
    private TextView note(String s, int sp, int color, int topDp) {
        TextView t = text(s, sp, color, null);
        t.setPadding(0, dp(topDp), 0, 0);
        return t;
    }

    private int dp(float v) { return Ui.dp(act, v); }

    private TextView text(String s, int spSize, int color, String fontName) {
        TextView t = new TextView(act);
        t.setText(s);
        t.setTextSize(spSize);
        // A colour of 0 skips setting the colour here; slot() passes 0 and then applies the
        // faction accent itself.
        if (color != 0) t.setTextColor(Ui.col(act, color));
        Ui.font(t, fontName);
        return t;
    }

    // accent colour per faction id
    private static int accent(int id) {
        switch (id) {
            case 0: return 0xFF8FCB5A;
            case 1: return 0xFFF0705F;
            case 2: return 0xFF6FA8F0;
            case 3: return 0xFFA794F0;
            default: return 0xFFE8DFC9;
        }
    }

    // banner art per faction id
    private static int banner(int id) {
        switch (id) {
            case 0: return R.drawable.dg_faction_forum;
            case 1: return R.drawable.dg_faction_coalition;
            case 2: return R.drawable.dg_faction_company;
            case 3: return R.drawable.dg_faction_committee;
            default: return 0;
        }
    }
}

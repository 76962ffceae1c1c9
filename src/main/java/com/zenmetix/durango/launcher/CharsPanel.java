/*
 * Builds the account characters panel from server data. load fetches the account JSON on a
 * background thread and posts the result back to the main looper, where it is cached in data and
 * drawn by render. render fills the slot count and one card per character, then calls
 * renderPeople, which fills the friends or clan list for the selected tab. Tapping a card makes
 * that character active, notifies the listener and redraws. Online people get a chat button that
 * calls the listener. destroy makes any pending result be dropped before it touches the views.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Panel Characters bawaan — data akun dari server + detail karakter. */
final class CharsPanel {

    /**
     * Host callbacks. onMessage fires from a person row's chat button with that row's entity_id,
     * name and level. onActiveCharacter fires when a character card is tapped, after activeId has
     * been updated and before the redraw.
     */
    interface Listener {
        void onMessage(String entityId, String name, int level);
        void onActiveCharacter(String entityId, String name);
    }

    private final Activity activity;
    private final String token;
    private final Listener listener;
    private final TextView txtSlots, txtError, txtOnline, tabFriends, tabClan;
    private final LinearLayout charsList, people;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * clanTab picks which list renderPeople draws. loading is set in load and cleared only in the
     * main-thread callback, so overlapping requests are refused. Once destroy sets destroyed, a
     * result that arrives later is discarded.
     */
    private boolean clanTab, loading, destroyed;
    /**
     * entity_id of the character marked as in use. When it is empty, render takes the first
     * character's entity_id.
     */
    private String activeId;
    /**
     * Null until the first successful load, and renderPeople draws nothing while it is null.
     */
    private JSONObject data;           // cache {characters, friends, clan, slots}

    CharsPanel(Activity activity, View view, String token, String activeCharId, Listener listener) {
        this.activity = activity; this.token = token; this.listener = listener; activeId = activeCharId;
        txtSlots = view.findViewById(R.id.chars_slots);
        txtError = view.findViewById(R.id.chars_error);
        txtOnline = view.findViewById(R.id.chars_online_count);
        tabFriends = view.findViewById(R.id.chars_tab_friends);
        tabClan = view.findViewById(R.id.chars_tab_clan);
        charsList = view.findViewById(R.id.chars_list);
        people = view.findViewById(R.id.chars_people);
        // Switching tabs only redraws the people list from the cached data. It never triggers a
        // new request.
        tabFriends.setOnClickListener(v -> setClanTab(false));
        tabClan.setOnClickListener(v -> setClanTab(true));
    }

    /**
     * Only sets a flag. A request already running still completes, but its callback returns before
     * touching any view.
     */
    void destroy() { destroyed = true; }

    /** Ambil data akun dari server (tidak dijalankan ganda selama masih memuat). */
    void load() {
        // Without a token no request is made and no error is shown.
        if (loading || destroyed || TextUtils.isEmpty(token)) return;
        loading = true;
        new Thread(() -> {
            JSONObject result = null; String err = null;
            try {
                Http.Reply reply = Http.get(Config.SERVER_URL + "/launcher/account",
                    "X-Durango-Login", token);
                // Only HTTP 200 produces data. A body that fails to parse as JSON throws inside
                // the try, so the user sees the connection error message.
                if (reply.code == 200) result = new JSONObject(reply.body);
                else if (reply.code == 404) err = "Info karakter belum aktif di server. Coba lagi nanti.";
                else if (reply.code == 401) err = "Sesi login sudah habis. Keluar lalu masuk lagi.";
                else err = "Gagal memuat karakter (HTTP " + reply.code + ").";
            } catch (Exception ex) { err = "Tidak bisa terhubung ke server."; }
            // Copies the results into final locals so the posted lambda can capture them.
            final JSONObject ok = result; final String errFinal = err;
            // View updates go through the main-looper handler because this code runs on the worker
            // thread.
            main.post(() -> {
                // Cleared before the destroyed check, so the flag is reset even when the result is
                // thrown away.
                loading = false;
                if (destroyed) return;
                // On failure the previously cached data and views are left in place, and only the
                // error text appears.
                if (ok == null) {
                    txtError.setText(errFinal);
                    txtError.setVisibility(View.VISIBLE);
                } else {
                    txtError.setVisibility(View.GONE);
                    data = ok;
                    render();
                }
            });
        }, "nf-account").start();
    }

    private void setClanTab(boolean clan) {
        clanTab = clan;
        // A resource id of 0 removes the background, so only the selected tab shows tab_on.
        tabFriends.setBackgroundResource(clan ? 0 : R.drawable.tab_on);
        tabClan.setBackgroundResource(clan ? R.drawable.tab_on : 0);
        tabFriends.setTextColor(Ui.col(activity, clan ? R.color.text_muted : R.color.on_gold));
        tabClan.setTextColor(Ui.col(activity, clan ? R.color.on_gold : R.color.text_muted));
        renderPeople();
    }

    private void render() {
        // A missing slots object blanks the label. For example, used 2 and limit 3 gives "Slot
        // 2/3".
        JSONObject slots = data.optJSONObject("slots");
        txtSlots.setText(slots != null ? "Slot " + slots.optInt("used") + "/" + slots.optInt("limit") : "");

        // --- karakter ---
        charsList.removeAllViews();
        JSONArray chars = data.optJSONArray("characters");
        if (chars == null || chars.length() == 0) {
            charsList.addView(empty("Akun ini belum punya karakter. Buat karakter di dalam game."));
        } else {
            // With no stored active id, the first character becomes the active one without
            // notifying the listener.
            if (TextUtils.isEmpty(activeId))
                activeId = chars.optJSONObject(0).optString("entity_id");
            for (int i = 0; i < chars.length(); i++)
                charsList.addView(charCard(chars.optJSONObject(i)));
        }
        // The people list is rebuilt on every render, so it always reflects the current data.
        renderPeople();
    }

    /**
     * Builds one horizontal card: an avatar, three text lines, and a badge only when this
     * character is the active one.
     */
    private View charCard(final JSONObject ch) {
        final String cid = ch.optString("entity_id");
        final String name = ch.optString("name");
        boolean active = cid.equals(activeId);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(active ? R.drawable.card_profile : R.drawable.card_bg);
        int pad = Ui.dp(activity, 14);
        card.setPadding(pad, pad, pad, pad);

        card.addView(avatar(name, active), new LinearLayout.LayoutParams(
            Ui.dp(activity, 48), Ui.dp(activity, 48)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.addView(text(name, 18, R.color.cream, "display"));
        // For example, level 12 with online true gives "Lv.12 · sedang online" in teal. Offline
        // characters show only "Lv.12" in the muted color.
        info.addView(text("Lv." + ch.optInt("level")
            + (ch.optBoolean("online") ? " · sedang online" : ""), 13,
            ch.optBoolean("online") ? R.color.teal : R.color.text_muted, null));
        String region = ch.optString("region");
        // The region prefix appears only when a region is present. When online is true, ago
        // returns "sekarang" whatever last_seen holds.
        info.addView(text((TextUtils.isEmpty(region) ? "" : "Terakhir di " + region + " · ")
            + ago(ch.optDouble("last_seen"), ch.optBoolean("online")),
            12, R.color.text_dim, null));
        // Zero width with weight 1 makes the info column take the remaining width, which leaves
        // room for the badge.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ip.leftMargin = Ui.dp(activity, 14);
        card.addView(info, ip);

        if (active) {
            TextView badge = text("DIPAKAI", 11, R.color.gold_light, "bold");
            badge.setBackground(Ui.round(0x2ef2b630, 999, activity));
            badge.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 4),
                Ui.dp(activity, 10), Ui.dp(activity, 4));
            card.addView(badge);
        }
        card.setClickable(true);
        card.setContentDescription(name + ", level " + ch.optInt("level")
            + (active ? ", dipakai" : ""));
        card.setOnClickListener(v -> {
            activeId = cid;           // panel itu sendiri menandai terpilih sebagai aktif
            listener.onActiveCharacter(cid, name);
            // A full redraw rebuilds every card, so the badge and the highlighted background move
            // to the tapped character.
            render();
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = Ui.dp(activity, 10);
        card.setLayoutParams(cp);
        return card;
    }

    /**
     * Rebuilds the friends or clan list from the cached data, counts the online entries and writes
     * that count.
     */
    private void renderPeople() {
        people.removeAllViews();
        // Before any data has loaded, the list is only cleared and the online count text is left
        // unchanged.
        if (data == null) return;
        JSONArray list;
        String emptyMsg;
        if (clanTab) {
            JSONObject clan = data.optJSONObject("clan");
            list = clan != null ? clan.optJSONArray("members") : null;
            // No clan object and a clan with an empty or missing members array get different empty
            // messages.
            emptyMsg = clan == null ? "Karaktermu belum bergabung dengan klan."
                                    : "Belum ada anggota.";
            // The clan tab label shows the clan name in upper case, or KLAN as a fallback. It is
            // only refreshed while the clan tab is drawn.
            tabClan.setText(clan != null
                ? clan.optString("name", "KLAN").toUpperCase(Locale.ROOT) : "KLAN");
        } else {
            list = data.optJSONArray("friends");
            emptyMsg = "Belum ada teman. Tambahkan teman di dalam game.";
        }
        int online = 0;
        if (list == null || list.length() == 0) people.addView(empty(emptyMsg));
        else for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            // Null entries are skipped and are not counted as online.
            if (p == null) continue;
            if (p.optBoolean("online")) online++;
            // Dividers go only between rows. An empty list adds just the message view, so the
            // first row never gets a divider above it.
            if (people.getChildCount() > 0) people.addView(divider());
            people.addView(personRow(p));
        }
        // For example, three friends with two online gives "2 online". An empty list gives "0
        // online".
        txtOnline.setText(online + " online");
    }

    private View personRow(final JSONObject p) {
        final String name = p.optString("name");
        boolean online = p.optBoolean("online");
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int pad = Ui.dp(activity, 12);
        row.setPadding(Ui.dp(activity, 16), pad, Ui.dp(activity, 16), pad);

        // Avatar + status online
        FrameLayout af = new FrameLayout(activity);
        af.addView(avatar(name, false), new FrameLayout.LayoutParams(
            Ui.dp(activity, 40), Ui.dp(activity, 40)));
        View dot = new View(activity);
        // A teal dot marks online and a grey dot marks offline. It sits at the avatar's bottom
        // right corner.
        dot.setBackground(Ui.dot(Ui.col(activity, online ? R.color.teal : R.color.grey_dot)));
        af.addView(dot, new FrameLayout.LayoutParams(
            Ui.dp(activity, 11), Ui.dp(activity, 11), android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT));
        row.addView(af);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        // An explicit role always wins. Without one, best true gives "Sahabat", and otherwise no
        // suffix is added.
        String role = p.optString("role", p.optBoolean("best") ? "Sahabat" : "");
        col.addView(text(name + (TextUtils.isEmpty(role) ? "" : "  ·  " + role),
            15, R.color.text, "bold"));
        String region = p.optString("region");
        // Online rows show the level and optional region. Offline rows show how long ago the
        // person was last seen.
        col.addView(text(online
            ? "Lv." + p.optInt("level") + (TextUtils.isEmpty(region) ? "" : " · " + region)
            : "Terakhir online " + ago(p.optDouble("last_seen"), false),
            12, R.color.text_muted, null));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        cp.leftMargin = Ui.dp(activity, 12);
        row.addView(col, cp);

        // The chat button is added only for people who are online and not flagged mine. Its click
        // reads entity_id and level from the same JSON object.
        if (online && !p.optBoolean("mine")) {
            ImageButton msg = new ImageButton(activity);
            msg.setImageResource(R.drawable.ic_chat);
            msg.setBackgroundResource(R.drawable.btn_icon);
            msg.setColorFilter(Ui.col(activity, R.color.gold_light));
            int ip = Ui.dp(activity, 11);
            msg.setPadding(ip, ip, ip, ip);
            msg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            msg.setContentDescription("Kirim pesan ke " + name);
            msg.setOnClickListener(v -> listener.onMessage(
                p.optString("entity_id"), name, p.optInt("level")));
            row.addView(msg, new LinearLayout.LayoutParams(
                Ui.dp(activity, 40), Ui.dp(activity, 40)));
        }
        return row;
    }

    // ---- pembantu tampilan ----

    private TextView avatar(String name, boolean gold) {
        TextView t = new TextView(activity);
        // Shows the upper-cased first character of the name, or "?" when the name is empty.
        t.setText(TextUtils.isEmpty(name) ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
        t.setGravity(android.view.Gravity.CENTER);
        t.setTextSize(gold ? 20 : 16);
        t.setTextColor(Ui.col(activity, gold ? R.color.on_gold : R.color.teal_light));
        // The gold style is used for the active character's card. Person rows always pass false
        // and get teal.
        t.setBackgroundResource(gold ? R.drawable.avatar : R.drawable.avatar_teal);
        Ui.font(t, "display");
        return t;
    }

    private View empty(String msg) {
        TextView t = text(msg, 14, R.color.text_muted, null);
        int p = Ui.dp(activity, 16);
        t.setPadding(p, p, p, p);
        return t;
    }

    /**
     * A 1dp line, inset 16dp on each side, placed between person rows.
     */
    private View divider() {
        View v = new View(activity);
        v.setBackgroundColor(Ui.col(activity, R.color.line));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 1));
        p.leftMargin = p.rightMargin = Ui.dp(activity, 16);
        v.setLayoutParams(p);
        return v;
    }

    /**
     * The size is in sp. fontStyle is passed to Ui.font as given, including null.
     */
    private TextView text(String msg, int sp, int color, String fontStyle) {
        TextView t = new TextView(activity);
        t.setText(msg);
        t.setTextSize(sp);
        t.setTextColor(Ui.col(activity, color));
        Ui.font(t, fontStyle);
        return t;
    }

    /** Waktu relatif dalam bahasa Indonesia dari epoch detik. */
    static String ago(double epochSec, boolean onlineNow) {
        // The online state is checked before the timestamp, so any last_seen value is ignored.
        if (onlineNow) return "sekarang";
        // Zero, negative or missing (NaN) timestamps count as unknown.
        if (!(epochSec > 0)) return "belum diketahui";
        // Whole minutes, truncated. For example, 7200 s ago gives 120 min and "2 jam lalu". 3000
        // min gives "2 hari lalu". A future timestamp gives a negative count, which falls into
        // "baru saja".
        long mins = (long) ((System.currentTimeMillis() / 1000.0 - epochSec) / 60);
        if (mins < 1) return "baru saja";
        if (mins < 60) return mins + " menit lalu";
        if (mins < 1440) return (mins / 60) + " jam lalu";
        return (mins / 1440) + " hari lalu";
    }
}

/*
 * Builds a two-tab panel, invite-a-friend and mentor, inside an Activity's view tree from JSON the
 * server returns, and sends the user's actions back as form posts. open() stores the session token
 * and calls load(). load() fetches both endpoints on a worker thread and hands the results to the
 * main thread through the Handler. render() then clears and rebuilds the tab chips and all content
 * from the cached JSON, so every state change ends in a full redraw. post() runs one action at a
 * time under the busy flag, and after any reply it redraws and reloads so the panel follows server
 * state.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Papan Ajak Teman & Mentor: panel ini menampilkan data dari server dan
 * mengirim aksi. Renderer manual, tanpa library.
 */
final class ReferralPanel {
    private final Activity activity;
    /**
     * Containers found in the root view. render() empties and refills both on every call, so views
     * added to them only last until the next render.
     */
    private final LinearLayout tabs;
    private final LinearLayout content;
    // Field teks input dibuat sekali dan dipindah antar render() supaya
    // isi yang sedang diketik tidak hilang.
    private final EditText bindCode;
    private final EditText studentName;
    /**
     * Bound to the main looper. The worker threads read no instance fields; they post their
     * results here, so state and views only change on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Login token sent as the X-Durango-Login header. While it is null or empty, load() and post()
     * return without making a request.
     */
    private String token;
    /**
     * Selects the tab: 0 shows the referral data, any other value shows the mentor data. It is
     * changed by the chip callback in render().
     */
    private int tab = 0;
    /**
     * Last successfully parsed replies. A failed fetch never clears them, so older data stays
     * visible; only open() with a different token resets them.
     */
    private JSONObject referral;
    private JSONObject mentor;
    /**
     * Shown only when the selected tab has no data yet; once data exists the tab renders it and
     * ignores this text.
     */
    private String error;
    /**
     * True while a fetch thread runs. It blocks a second load() and makes an empty tab show the
     * loading text.
     */
    private boolean loading;
    /**
     * True while a post() request runs. Buttons built during that time are disabled, and further
     * post() calls are ignored, which prevents double submission.
     */
    private boolean busy;
    /**
     * Entity id of the chosen mentor character. renderMentor() replaces it when the id is no
     * longer among the characters allowed to mentor.
     */
    private String mentorChar;

    /**
     * The root view must contain the referral_tabs and referral_content views. The first render()
     * runs with no token, so both tabs show the "—" placeholder until open() is called.
     */
    ReferralPanel(Activity activity, View root) {
        this.activity = activity;
        tabs = root.findViewById(R.id.referral_tabs);
        content = root.findViewById(R.id.referral_content);
        bindCode = input("NF-XXXXXX", 12);
        // setFilters replaces the single LengthFilter set in input(), so the 12-character limit is
        // added again next to AllCaps; typing "nf-ab12" ends up as "NF-AB12".
        bindCode.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(12)});
        // Asks the keyboard for capitals and no suggestions, matching the AllCaps filter so typed
        // codes are not autocorrected.
        bindCode.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        studentName = input("Nama karakter murid", 32);
        render();
    }

    void open(String sessionToken) {
        // Data loaded for another session is dropped, so it never shows under this one.
        if (!TextUtils.equals(token, sessionToken)) { referral = null; mentor = null; }
        this.token = sessionToken;
        // An empty token leaves the login prompt as the error, and the load() below then returns
        // at once, so the prompt stays on screen. A real token clears any old error.
        error = TextUtils.isEmpty(sessionToken) ? "Masuk dulu dengan email akunmu." : null;
        render();
        // If a fetch for an older token is still running, this call returns early. The running
        // fetch notices the token change when its reply arrives and starts a new load itself.
        load();
    }

    /**
     * Fetches the referral and mentor data for the current token on a worker thread. It returns
     * early without a token or while a fetch is already running, so at most one fetch thread
     * exists at a time.
     */
    private void load() {
        if (TextUtils.isEmpty(token) || loading) return;
        loading = true;
        // The token is captured now. If open() swaps the session mid-request, the reply belongs
        // to the old token: it is dropped and the new session is fetched.
        final String current = token;
        new Thread(() -> {
            JSONObject ref = null;
            JSONObject mnt = null;
            String err = null;
            try {
                // The two requests run one after the other. If either throws, nothing from this
                // round is kept and the connection message is used.
                Http.Reply referralReply = Http.get(Config.SERVER_URL + "/launcher/referral",
                        "X-Durango-Login", current);
                Http.Reply mentorReply = Http.get(Config.SERVER_URL + "/launcher/mentor",
                        "X-Durango-Login", current);
                // Only 200 replies are parsed. A 200 body that is not valid JSON throws here and
                // also ends in the connection message.
                if (referralReply.code == 200) ref = new JSONObject(referralReply.body);
                if (mentorReply.code == 200) mnt = new JSONObject(mentorReply.body);
                // Errors are chosen in a fixed order: 401 on either reply wins, then 404, then any
                // other failure. Example: referral 200 and mentor 500 gives ref set and mnt null,
                // so the text comes from the mentor body's "error" field or the generic fallback.
                if (referralReply.code == 401 || mentorReply.code == 401) {
                    err = "Sesi login sudah habis. Keluar lalu masuk lagi.";
                } else if (referralReply.code == 404 || mentorReply.code == 404) {
                    err = "Fitur ini belum aktif di server. Coba lagi nanti.";
                } else if (ref == null || mnt == null) {
                    err = message(ref == null ? referralReply.body : mentorReply.body,
                            "error", "Data belum bisa dibaca. Coba lagi nanti.");
                }
            } catch (Exception e) {
                err = "Tidak bisa terhubung ke server.";
            }
            final JSONObject fr = ref;
            final JSONObject fm = mnt;
            final String fe = err;
            main.post(() -> {
                loading = false;
                // Loading is cleared before this check so that the load() call for the newer token
                // is not blocked by this finished request.
                if (!current.equals(token)) { load(); return; }
                // Only non-null results replace the cache. In the 200/500 example above, the
                // referral tab still shows fresh data while the mentor tab keeps its old data, or
                // shows the error if it has none.
                if (fr != null) referral = fr;
                if (fm != null) mentor = fm;
                error = fe;
                render();
            });
        }, "nf-referral").start();
    }

    /**
     * Sends a form post for a user action. fields holds key/value pairs in sequence, so
     * {"pair","p1","accept","1"} becomes "pair=p1&accept=1". Values are URL-encoded as UTF-8 and
     * keys are appended as they are. An odd trailing element has no value and is skipped, and an
     * empty array sends an empty body.
     */
    private void post(String path, String[] fields, String done, Runnable onOk) {
        if (busy || TextUtils.isEmpty(token)) return;
        // busy is set and the panel redrawn before the thread starts, so every button is already
        // disabled when the next tap could arrive.
        busy = true;
        render();
        // Captured so the request uses the session that was active when the button was tapped.
        final String current = token;
        new Thread(() -> {
            boolean ok = false;
            String messageText;
            try {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i + 1 < fields.length; i += 2) {
                    if (body.length() > 0) body.append('&');
                    body.append(fields[i]).append('=')
                            .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
                Http.Reply reply = Http.postForm(Config.SERVER_URL + path, body.toString(),
                        "X-Durango-Login", current);
                // On 200 the toast uses the server's "message" field, falling back to the caller's
                // done text.
                if (reply.code == 200) {
                    ok = true;
                    messageText = message(reply.body, "message", done);
                } else {
                    // A 401 gets the fixed session-expired text. Other codes use the server's
                    // "error" field or the generic failure text.
                    messageText = reply.code == 401
                            ? "Sesi login sudah habis. Keluar lalu masuk lagi."
                            : message(reply.body, "error", "Gagal. Coba lagi.");
                }
            } catch (Exception e) {
                messageText = "Tidak bisa terhubung ke server.";
            }
            final boolean successful = ok;
            final String toastText = messageText;
            // onOk runs only after a 200, for example to clear an input field. The redraw then
            // re-enables the buttons. load() refreshes the data to show the action's effect,
            // unless a fetch is already running.
            main.post(() -> {
                busy = false;
                if (successful && onOk != null) onOk.run();
                toast(toastText);
                render();
                load();
            });
        }, "nf-referral-post").start();
    }

    // ---- Render ----

    private void render() {
        // Rebuilt on every call. The chip callback changes tab and calls render() again, which
        // redraws with the other dataset.
        tabs.removeAllViews();
        tabs.addView(Boards.chips(activity, new String[]{"AJAK TEMAN", "MENTOR"}, tab,
                value -> { tab = value; render(); }),
                new LinearLayout.LayoutParams(-1, -2));

        content.removeAllViews();
        // With no data for this tab the placeholder is chosen in order: the error text, then the
        // loading text, then "—".
        JSONObject data = tab == 0 ? referral : mentor;
        if (data == null) {
            content.addView(Boards.empty(activity, error != null ? error
                    : (loading ? "Memuat…" : "—")));
            return;
        }
        if (tab == 0) renderReferral(data); else renderMentor(data);
    }

    // ======== TAB AJAK TEMAN ========

    private void renderReferral(JSONObject data) {
        // A missing "enabled" key counts as false, so an incomplete reply shows the closed
        // message.
        if (!data.optBoolean("enabled")) {
            content.addView(Boards.empty(activity, "Ajak Teman belum dibuka. Pantau pengumuman di Berita."));
            return;
        }
        // obj() returns an empty object when "rules" is missing, so the defaults below apply. With
        // no rules the note reads 7 days, before Lv 15, and referrer Lv 10+.
        JSONObject rules = obj(data, "rules");

        LinearLayout code = card();
        code.addView(label("KODE AJAK TEMAN KAMU", 0));
        String myCode = data.optString("code", "—");
        LinearLayout codeRow = new LinearLayout(activity);
        codeRow.setGravity(Gravity.CENTER_VERTICAL);
        codeRow.addView(Boards.text(activity, myCode, 26, R.color.gold_light, "display"),
                new LinearLayout.LayoutParams(0, -2, 1));
        // Failures such as a missing clipboard service are caught and shown as the copy-failed
        // toast.
        codeRow.addView(smallButton("SALIN", R.drawable.btn_outline_gold, R.color.gold_light, () -> {
            try {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("kode", myCode));
                toast("Kode disalin.");
            } catch (Exception ignored) {
                toast("Gagal menyalin kode.");
            }
        }));
        code.addView(codeRow);
        code.addView(note("Bagikan ke teman yang baru daftar. Teman memakai kodemu dalam "
                + rules.optInt("bind_window_days", 7) + " hari pertama, sebelum Lv "
                + rules.optInt("bind_max_level", 15) + ". Kamu butuh karakter Lv "
                + rules.optInt("referrer_min_level", 10) + "+. Hadiah pengajak maks "
                + data.optInt("monthly_limit") + " teman per bulan (bulan ini "
                + data.optInt("month_used") + ").", 8));
        content.addView(code);

        LinearLayout redeem = card();
        // Three cases that exclude each other: the account may still bind a code; it is already
        // bound (a non-null referred_by); or binding is blocked with the server's reason.
        if (data.optBoolean("can_bind")) {
            redeem.addView(label("PUNYA KODE DARI TEMAN?", 0));
            // bindCode stays a child of the previous render's card even after content is cleared.
            // Adding a view that still has a parent throws, so it is removed from that card first.
            detach(bindCode);
            redeem.addView(bindCode, new LinearLayout.LayoutParams(-1, -2));
            redeem.addView(primary("PAKAI KODE", true, () -> {
                String typed = bindCode.getText().toString().trim();
                if (typed.isEmpty()) { toast("Masukkan kode dari temanmu."); return; }
                // On success the callback empties the field. On failure the typed code stays so it
                // can be corrected.
                post("/launcher/referral/bind", new String[]{"code", typed},
                        "Kode berhasil dipakai.", () -> bindCode.setText(""));
            }));
            redeem.addView(note("Akun baru langsung dapat: "
                    + reward(data.optJSONObject("bind_reward"))
                    + ". Kode hanya bisa dipakai sekali dan tidak bisa diganti.", 8));
        } else if (!data.isNull("referred_by") && data.has("referred_by")) {
            redeem.addView(label("KAMU DIAJAK TEMAN", 0));
            // Missing status defaults to "ok". Any value other than "review" or "rejected" shows
            // the automatic-delivery text.
            String status = data.optString("bound_status", "ok");
            redeem.addView(note("review".equals(status)
                    ? "Sedang diperiksa admin. Hadiah ditahan sampai disetujui."
                    : "rejected".equals(status)
                    ? "Ditolak admin. Tidak ada hadiah Ajak Teman."
                    : "Hadiah milestone dikirim otomatis ke kotak surat.", 0));
            redeem.addView(note("Hari aktif: " + data.optInt("active_days")
                    + " (main ≥ " + rules.optInt("active_day_minutes", 20) + " menit sehari)", 6));
            JSONArray milestones = data.optJSONArray("my_milestones");
            for (int i = 0; milestones != null && i < milestones.length(); i++) {
                JSONObject m = milestones.optJSONObject(i);
                if (m == null) continue;
                boolean paid = m.optBoolean("paid");
                // paid takes priority over reached; a milestone with neither shows "belum".
                String state = paid ? "✓ terkirim"
                        : m.optBoolean("reached") ? "menunggu hari aktif" : "belum";
                TextView line = Boards.text(activity, "Lv " + m.optInt("level") + ": " + state,
                        14, paid ? R.color.teal : R.color.text_soft, null);
                line.setPadding(0, dp(6), 0, 0);
                redeem.addView(line);
            }
        } else {
            redeem.addView(label("PUNYA KODE DARI TEMAN?", 0));
            redeem.addView(note(data.optString("bind_blocked_reason",
                    "Kode teman tidak bisa dipakai di akun ini."), 0));
        }
        content.addView(redeem);

        LinearLayout rewards = card();
        rewards.addView(label("HADIAH", 0));
        // The first row is the code-use reward itself. The referrer column is "—" because only the
        // friend gets a reward at binding.
        rewards.addView(rewardRow("Kode dipakai", reward(data.optJSONObject("bind_reward")), "—"));
        JSONArray milestones = data.optJSONArray("rewards");
        for (int i = 0; milestones != null && i < milestones.length(); i++) {
            JSONObject m = milestones.optJSONObject(i);
            if (m == null) continue;
            int days = m.optInt("active_days");
            // Active days are added only when positive: level 20 with 3 days gives "Teman Lv 20 ·
            // 3 hari aktif", and level 20 with 0 days gives "Teman Lv 20".
            rewards.addView(rewardRow(
                    "Teman Lv " + m.optInt("level")
                            + (days > 0 ? " · " + days + " hari aktif" : ""),
                    reward(m.optJSONObject("new")),
                    reward(m.optJSONObject("referrer"))));
        }
        content.addView(rewards);

        JSONObject balance = obj(data, "balance");
        long tstone = balance.optLong("tstone");
        long gem = balance.optLong("gem");
        int expDays = balance.optInt("double_exp_days");
        // Any positive amount counts as balance. Example: tstone 0, gem 0 and expDays 2 lists only
        // "Double EXP 2 hari", shown bold at size 15, and enables the claim button.
        boolean hasBalance = tstone > 0 || gem > 0 || expDays > 0;
        LinearLayout bal = card();
        bal.addView(label("SALDO HADIAH PENGAJAK", 0));
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (tstone > 0) parts.add(Boards.num(tstone) + " T-Stone");
        if (gem > 0) parts.add(Boards.num(gem) + " Warp Gem");
        if (expDays > 0) parts.add("Double EXP " + expDays + " hari");
        bal.addView(Boards.text(activity,
                hasBalance ? TextUtils.join(" · ", parts)
                        : "Belum ada saldo. Saldo bertambah saat temanmu mencapai milestone.",
                hasBalance ? 15 : 13, hasBalance ? R.color.text : R.color.text_dim,
                hasBalance ? "bold" : null));
        bal.addView(note("Total diterima: " + Boards.num(balance.optLong("total_tstone"))
                + " T-Stone · " + Boards.num(balance.optLong("total_gem"))
                + " Warp Gem · " + balance.optInt("total_double_exp_days") + " hari Double EXP", 6));
        // Enabled only with a balance and no post running. The claim sends an empty form body and
        // needs no success callback.
        bal.addView(primary("KLAIM KE KOTAK SURAT", hasBalance,
                () -> post("/launcher/referral/claim", new String[0],
                        "Hadiah dikirim ke kotak surat.", null)));
        content.addView(bal);

        content.addView(section("TEMAN YANG KAMU AJAK"));
        JSONArray friends = data.optJSONArray("friends");
        // A missing or empty friends array shows one placeholder instead of cards.
        if (friends == null || friends.length() == 0) {
            content.addView(Boards.empty(activity, "Belum ada teman yang memakai kodemu."));
        } else {
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.optJSONObject(i);
                if (friend == null) continue;
                LinearLayout row = card();
                String status = friend.optString("status", "ok");
                row.addView(Boards.text(activity, friend.optString("name")
                        + " · Lv " + friend.optInt("level"), 15, R.color.text, "bold"));
                // The status suffix appears only for "review" or "rejected", and the over-limit
                // suffix only when over_limit is true.
                row.addView(note("Pakai kode " + Boards.wib(friend.optDouble("bound_at"), "d MMM yyyy")
                        + ("review".equals(status) ? " · sedang diperiksa admin"
                        : "rejected".equals(status) ? " · ditolak admin" : "")
                        + (friend.optBoolean("over_limit") ? " · lewat batas bulanan" : ""), 2));
                LinearLayout tagLine = new LinearLayout(activity);
                tagLine.setPadding(0, dp(8), 0, 0);
                JSONArray tags = friend.optJSONArray("milestones");
                for (int j = 0; tags != null && j < tags.length(); j++) {
                    JSONObject tag = tags.optJSONObject(j);
                    if (tag == null) continue;
                    String state = tag.optString("state", "");
                    String label = "Lv" + tag.optInt("level");
                    // The state string wins over reached: "paid" and "limit" get their own
                    // colours, and reached is only checked for other states. Colours are ARGB fill
                    // and text pairs.
                    if ("paid".equals(state)) {
                        tagLine.addView(tag(label + " ✓", 0xFF8FBF6A, 0xFF16240F));
                    } else if ("limit".equals(state)) {
                        tagLine.addView(tag(label + " batas", 0xFFA69E90, 0xFF1A1917));
                    } else if (tag.optBoolean("reached")) {
                        tagLine.addView(tag(label + " …", 0xFFF2B630, 0xFF1A1917));
                    } else {
                        tagLine.addView(tag(label, 0xFF4A453E, 0xFFE8E0D0));
                    }
                }
                row.addView(tagLine);
                content.addView(row);
            }
        }
    }

    // ======== TAB MENTOR ========

    private void renderMentor(JSONObject data) {
        // Missing "enabled" counts as false, as on the referral tab.
        if (!data.optBoolean("enabled")) {
            content.addView(Boards.empty(activity, "Mentor belum dibuka. Pantau pengumuman di Berita."));
            return;
        }
        JSONObject rules = obj(data, "rules");
        // These two defaults only feed the help texts below; they do not filter any list.
        int mentorMin = rules.optInt("mentor_min_level", 40);
        int maxStudent = rules.optInt("student_max_level", 18);

        // ---- Undangan menunggu (murid) ----
        JSONArray asStudent = data.optJSONArray("as_student");
        // Pending invitations addressed to the user come first. Only pairs with status "invited"
        // are shown here; the other pairs from the same array are listed later under MENTORKU.
        for (int i = 0; asStudent != null && i < asStudent.length(); i++) {
            JSONObject pair = asStudent.optJSONObject(i);
            if (pair == null || !"invited".equals(pair.optString("status"))) continue;
            String pid = pair.optString("id");
            LinearLayout invite = card();
            invite.setBackgroundResource(R.drawable.card_profile);
            invite.addView(Boards.text(activity, pair.optString("mentor_name")
                    + " (Lv " + pair.optInt("mentor_level") + ") mengajak "
                    + pair.optString("student_name") + " jadi murid", 15, R.color.text, "bold"));
            invite.addView(note("Berlaku sampai "
                    + Boards.wib(pair.optDouble("invite_expires_at"), "d MMM, HH:mm") + " WIB", 2));
            LinearLayout buttons = new LinearLayout(activity);
            buttons.setPadding(0, dp(10), 0, 0);
            // Both buttons post to the same endpoint with the pair id. accept "0" declines and
            // accept "1" accepts.
            buttons.addView(smallButton("TOLAK", R.drawable.btn_outline_gold, R.color.text_soft,
                    () -> post("/launcher/mentor/respond",
                            new String[]{"pair", pid, "accept", "0"}, "Undangan ditolak.", null)));
            // Empty view 10dp wide, used as a gap between the two buttons.
            buttons.addView(new View(activity), new LinearLayout.LayoutParams(dp(10), 1));
            buttons.addView(smallButton("TERIMA", R.drawable.btn_primary, R.color.on_gold,
                    () -> post("/launcher/mentor/respond",
                            new String[]{"pair", pid, "accept", "1"}, "Undangan diterima.", null)));
            invite.addView(buttons);
            content.addView(invite);
        }

        // ---- Poin ----
        JSONObject points = obj(data, "points");
        LinearLayout pointCard = card();
        pointCard.addView(label("POIN MENTOR", 0));
        pointCard.addView(Boards.text(activity, Boards.num(points.optLong("balance")),
                28, R.color.gold_light, "display"));
        // daily_cap defaults to 100 when missing. The other rule numbers default to 0, so a
        // missing rules object shows "+0 poin".
        pointCard.addView(note("Hari ini " + points.optInt("today") + "/"
                + points.optInt("daily_cap", 100) + " · total "
                + Boards.num(points.optLong("total")) + ". "
                + "+" + rules.optInt("points_per_level") + " poin tiap level murid naik "
                + "saat dibimbing (Lv " + rules.optInt("high_level_from") + "+: +"
                + rules.optInt("points_per_level_high") + ").", 4));
        content.addView(pointCard);

        // ---- Undang murid ----
        LinearLayout invite = card();
        invite.addView(label("UNDANG MURID", 0));
        JSONArray characters = data.optJSONArray("characters");
        java.util.List<String[]> mentorChoices = new java.util.ArrayList<>();
        // Each choice is {entity id, label}, built only from characters with can_mentor true, in
        // server order.
        for (int i = 0; characters != null && i < characters.length(); i++) {
            JSONObject c = characters.optJSONObject(i);
            if (c == null || !c.optBoolean("can_mentor")) continue;
            mentorChoices.add(new String[]{c.optString("entity"),
                    c.optString("name") + " · Lv." + c.optInt("level")});
        }
        // Keeps the earlier choice if it still exists, otherwise selects the first choice, or null
        // when there are none. Example: previous "e2" with choices [e1, e3] becomes e1.
        boolean stillValid = false;
        for (String[] c : mentorChoices) if (c[0].equals(mentorChar)) stillValid = true;
        if (!stillValid) mentorChar = mentorChoices.isEmpty() ? null : mentorChoices.get(0)[0];
        if (mentorChoices.isEmpty()) {
            invite.addView(note("Butuh karakter Lv " + mentorMin + "+ untuk jadi mentor. "
                    + "Kalau kamu pemain baru, minta pemain senior mengundang nama "
                    + "karaktermu (di bawah Lv " + maxStudent + ").", 0));
        } else {
            String[] labels = new String[mentorChoices.size()];
            int selected = 0;
            for (int i = 0; i < mentorChoices.size(); i++) {
                labels[i] = mentorChoices.get(i)[1];
                if (mentorChoices.get(i)[0].equals(mentorChar)) selected = i;
            }
            invite.addView(label("KARAKTER MENTOR", 4));
            // The chip index maps back to the entity id. Selecting a chip re-renders so the
            // selection is redrawn.
            invite.addView(Boards.chips(activity, labels, selected,
                    value -> { mentorChar = mentorChoices.get(value)[0]; render(); }),
                    new LinearLayout.LayoutParams(-1, -2));
            invite.addView(label("NAMA KARAKTER MURID", 10));
            // Same re-parenting as bindCode, so the typed student name survives redraws and tab
            // switches.
            detach(studentName);
            invite.addView(studentName, new LinearLayout.LayoutParams(-1, -2));
            boolean canInvite = data.optBoolean("can_invite");
            // mentorChar is non-null here because this branch only runs when choices exist.
            // Enabling follows can_invite and the busy flag.
            invite.addView(primary("KIRIM UNDANGAN", canInvite, () -> {
                String target = studentName.getText().toString().trim();
                if (target.isEmpty()) { toast("Tulis nama karakter murid."); return; }
                post("/launcher/mentor/invite",
                        new String[]{"mentor_entity", mentorChar, "student_name", target},
                        "Undangan dikirim.", () -> studentName.setText(""));
            }));
            // Only one note is shown, in this order: an active cooldown, then the inability to
            // invite, then the general invite rules.
            long cooldown = data.optLong("cooldown_until");
            invite.addView(note(cooldown > 0
                            ? "Jeda setelah putus sampai " + Boards.wib(cooldown, "d MMM, HH:mm") + " WIB."
                            : !canInvite
                            ? "Kamu sudah punya " + rules.optInt("max_students")
                            + " murid / undangan, atau sedang jadi murid."
                            : "Murid: karakter akun lain di bawah Lv " + maxStudent
                            + ". Undangan berlaku " + rules.optInt("invite_hours") + " jam.", 8));
        }
        content.addView(invite);

        // ---- Mentorku (kalau kamu murid) ----
        boolean shownMine = false;
        // The MENTORKU header is added once, before the first non-invited pair, and only if such a
        // pair exists.
        for (int i = 0; asStudent != null && i < asStudent.length(); i++) {
            JSONObject pair = asStudent.optJSONObject(i);
            if (pair == null || "invited".equals(pair.optString("status"))) continue;
            if (!shownMine) { content.addView(section("MENTORKU")); shownMine = true; }
            content.addView(pairCard(pair, false, rules));
        }

        // ---- Muridku ----
        content.addView(section("MURIDKU"));
        JSONArray asMentor = data.optJSONArray("as_mentor");
        // The empty message is added when the array is missing or empty; the loop below then adds
        // nothing.
        if (asMentor == null || asMentor.length() == 0) {
            content.addView(Boards.empty(activity, "Belum ada murid."));
        }
        for (int i = 0; asMentor != null && i < asMentor.length(); i++) {
            JSONObject pair = asMentor.optJSONObject(i);
            if (pair == null) continue;
            content.addView(pairCard(pair, true, rules));
        }

        // ---- Toko poin ----
        content.addView(section("TOKO POIN MENTOR"));
        // An item can be bought only when the balance covers its cost; a missing cost reads as 0
        // and is always affordable. The purchase posts only after the dialog is confirmed.
        long balance = points.optLong("balance");
        JSONArray shop = data.optJSONArray("shop");
        for (int i = 0; shop != null && i < shop.length(); i++) {
            JSONObject item = shop.optJSONObject(i);
            if (item == null) continue;
            String code = item.optString("code");
            String itemLabel = item.optString("label", code);
            int cost = item.optInt("cost");
            LinearLayout row = card();
            row.addView(Boards.text(activity, itemLabel, 15, R.color.text, "bold"));
            row.addView(note(reward(item.optJSONObject("reward")), 2));
            row.addView(primary("BELI · " + Boards.num(cost) + " POIN",
                    balance >= cost, () -> confirm("Beli di Toko Mentor",
                            itemLabel + " seharga " + Boards.num(cost) + " Poin Mentor. "
                                    + "Barang dikirim ke kotak surat game.", "BELI",
                            () -> post("/launcher/mentor/shop", new String[]{"code", code},
                                    "Barang dikirim ke kotak surat.", null))));
            content.addView(row);
        }

        // ---- Aturan ringkas ----
        LinearLayout rulesCard = card();
        rulesCard.addView(label("CARA KERJA", 0));
        // The rate defaults to 20; the graduation numbers default to 0 when missing.
        rulesCard.addView(note("• Bimbingan Mentor: murid dapat +" + rules.optInt("guidance_exp_percent", 20)
                + "% EXP karakter & skill selama mentor dan murid online, satu party, "
                + "di pulau yang sama.", 4));
        rulesCard.addView(note("• Lulus di Lv " + rules.optInt("graduate_level")
                + " setelah berpasangan ≥ " + rules.optInt("graduate_min_days")
                + " hari dan dibimbing ≥ " + num(rules.optDouble("graduate_min_guided_hours"))
                + " jam.", 4));
        rulesCard.addView(note("• Hadiah lulus: murid " + reward(data.optJSONObject("graduate_student"))
                + "; mentor " + reward(data.optJSONObject("graduate_mentor"))
                + " + " + rules.optInt("graduate_points") + " poin. Satu akun hanya bisa lulus sekali.", 4));
        rulesCard.addView(note("• Mengakhiri pasangan: keduanya menunggu "
                + rules.optInt("cooldown_days") + " hari. Mentor dan murid tidak boleh satu perangkat.", 4));
        content.addView(rulesCard);
    }

    /**
     * Builds one pair card. asMentorView chooses whether the title names the student or the
     * mentor, and whether the detail line adds points. End and cancel actions are offered only for
     * pairs that are still open.
     */
    private View pairCard(JSONObject pair, boolean asMentorView, JSONObject rules) {
        String pid = pair.optString("id");
        String status = pair.optString("status");
        LinearLayout card = card();

        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        String title = asMentorView
                ? pair.optString("student_name") + " · Lv " + pair.optInt("student_level")
                : pair.optString("mentor_name") + " · Lv " + pair.optInt("mentor_level");
        titleRow.addView(Boards.text(activity, title, 15, R.color.text, "bold"),
                new LinearLayout.LayoutParams(0, -2, 1));
        int tagColor;
        String tagText;
        // Known statuses get fixed labels and colours. Any other status is shown upper-cased in
        // grey, and an empty status gives an empty tag.
        switch (status) {
            case "active":   tagText = "AKTIF"; tagColor = 0xFF8FBF6A; break;
            case "invited":  tagText = "MENUNGGU"; tagColor = 0xFFA69E90; break;
            case "review":   tagText = "DIPERIKSA"; tagColor = 0xFFF2B630; break;
            case "graduated": tagText = "LULUS"; tagColor = 0xFF9FB7C9; break;
            default: tagText = status.toUpperCase(); tagColor = 0xFFA69E90; break;
        }
        titleRow.addView(tag(tagText, tagColor, 0xFF1A1917));
        card.addView(titleRow);

        String detail;
        if ("invited".equals(status)) {
            detail = "Undangan berlaku sampai "
                    + Boards.wib(pair.optDouble("invite_expires_at"), "d MMM, HH:mm") + " WIB";
        } else {
            // Progress against the graduation rules, for example "5/14 hari · 3,5/10 jam
            // dibimbing". Held points are added only when positive: points 30 and held 5 adds " ·
            // 30 poin (5 ditahan)".
            detail = pair.optInt("days_paired") + "/" + rules.optInt("graduate_min_days") + " hari · "
                    + num(pair.optDouble("guided_hours")) + "/"
                    + num(rules.optDouble("graduate_min_guided_hours")) + " jam dibimbing"
                    + (asMentorView ? " · " + pair.optInt("points") + " poin"
                    + (pair.optInt("held_points") > 0
                    ? " (" + pair.optInt("held_points") + " ditahan)" : "") : "");
        }
        card.addView(note(detail, 4));

        // Only invited, active and review pairs get an action. An invitation is cancelled and a
        // pair is ended, but both post the pair id to the same end endpoint after confirmation.
        if ("invited".equals(status) || "active".equals(status) || "review".equals(status)) {
            boolean isInvite = "invited".equals(status);
            String action = isInvite ? "BATALKAN" : "AKHIRI";
            LinearLayout actions = new LinearLayout(activity);
            actions.setPadding(0, dp(10), 0, 0);
            actions.addView(smallButton(action, R.drawable.btn_danger, R.color.text, () ->
                    confirm(isInvite ? "Batalkan undangan" : "Akhiri pasangan",
                            isInvite ? "Batalkan undangan ini?"
                                    : "Akhiri pasangan mentor? Kalian berdua harus menunggu "
                                    + rules.optInt("cooldown_days")
                                    + " hari sebelum bisa berpasangan lagi.", action,
                            () -> post("/launcher/mentor/end",
                                    new String[]{"pair", pid}, "Selesai.", null))));
            card.addView(actions);
        }
        return card;
    }

    // ---- Helpers ----

    private int dp(float v) { return Ui.dp(activity, v); }

    /**
     * Never returns null, so callers can chain optInt and the like and get their defaults when the
     * key is missing or not an object.
     */
    private static JSONObject obj(JSONObject data, String key) {
        JSONObject inner = data.optJSONObject(key);
        return inner == null ? new JSONObject() : inner;
    }

    /**
     * Whole values print without decimals; others round to one decimal and use a comma. Examples:
     * 12.0 gives "12", 3.46 gives "3,5", and 2.96 rounds to 3.0 and prints "3,0" because the
     * whole-number check ran before rounding.
     */
    private static String num(double value) {
        String text = value == Math.rint(value)
                ? String.valueOf((long) value)
                : String.valueOf(Math.round(value * 10) / 10.0);
        return text.replace('.', ',');
    }

    /**
     * Joins the positive currencies and all items into one line. It returns "—" for null or when
     * nothing is listed. Two item prototypes get display names, others show their raw id, and
     * count defaults to 1: {"items":[{"prototype":"fatigue_drug","count":2}]} gives "Obat Lelah
     * x2".
     */
    private static String reward(JSONObject r) {
        if (r == null) return "—";
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (r.optLong("tstone") > 0) parts.add(Boards.num(r.optLong("tstone")) + " T-Stone");
        if (r.optLong("gem") > 0) parts.add(Boards.num(r.optLong("gem")) + " Warp Gem");
        if (r.optInt("double_exp_days") > 0)
            parts.add("Double EXP " + r.optInt("double_exp_days") + " hari");
        JSONArray items = r.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String prototype = item.optString("prototype");
            String name = "fatigue_drug".equals(prototype) ? "Obat Lelah"
                    : "hp_medicine_store".equals(prototype) ? "Obat HP" : prototype;
            parts.add(name + " x" + item.optInt("count", 1));
        }
        return parts.isEmpty() ? "—" : TextUtils.join(", ", parts);
    }

    /**
     * Vertical card that fills the width, with a 12dp gap below it; -1 and -2 are MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.card_bg);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * Small spaced caption; topDp adds space above it when it follows other content in a card.
     */
    private TextView label(String text, int topDp) {
        TextView view = Boards.text(activity, text, 12, R.color.text_muted, "bold");
        view.setLetterSpacing(0.06f);
        view.setPadding(0, dp(topDp), 0, dp(6));
        return view;
    }

    /**
     * Like label() but with wider letter spacing and left padding, used for headers between cards.
     */
    private TextView section(String text) {
        TextView view = Boards.text(activity, text, 12, R.color.text_muted, "bold");
        view.setLetterSpacing(0.14f);
        view.setPadding(dp(4), dp(10), 0, dp(8));
        return view;
    }

    /**
     * Dim body text; topDp sets the gap to the view above.
     */
    private TextView note(String text, int topDp) {
        TextView view = Boards.text(activity, text, 13, R.color.text_dim, null);
        view.setLineSpacing(0, 1.15f);
        view.setPadding(0, dp(topDp), 0, 0);
        return view;
    }

    /**
     * Three lines: the milestone name, the friend's reward and the referrer's reward.
     */
    private View rewardRow(String milestone, String friend, String referrer) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(6), 0, dp(4));
        row.addView(Boards.text(activity, milestone, 14, R.color.text, "bold"));
        row.addView(Boards.text(activity, "Teman: " + friend, 13, R.color.text_soft, null));
        row.addView(Boards.text(activity, "Kamu: " + referrer, 13, R.color.gold_light, null));
        return row;
    }

    /**
     * fill and ink are ARGB colours; ink overrides the colour set by Boards.text. 6dp margins
     * separate tags laid out in a row.
     */
    private TextView tag(String text, int fill, int ink) {
        TextView view = Boards.text(activity, text, 11, R.color.text, "display");
        view.setTextColor(ink);
        view.setBackground(Ui.round(fill, 3, activity));
        view.setPadding(dp(8), dp(2), dp(8), dp(2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(dp(6), 0, dp(6), 0);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * The button is enabled only when the caller allows it and no post is running; disabled
     * buttons are drawn at half opacity. render() runs whenever busy changes, so the state stays
     * current.
     */
    private Button primary(String text, boolean enabled, Runnable click) {
        Button button = new Button(activity);
        button.setText(text);
        button.setBackgroundResource(R.drawable.btn_primary);
        button.setTextColor(Ui.col(activity, R.color.on_gold));
        button.setTextSize(15);
        button.setLetterSpacing(0.12f);
        button.setStateListAnimator(null);
        button.setMinHeight(dp(50));
        Ui.font(button, "display");
        boolean active = enabled && !busy;
        button.setEnabled(active);
        button.setAlpha(active ? 1f : 0.5f);
        button.setOnClickListener(view -> click.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Both minimum heights are set because TextView and View each keep their own minimum and the
     * larger one applies. Only the busy flag disables these buttons.
     */
    private Button smallButton(String text, int background, int ink, Runnable click) {
        Button button = new Button(activity);
        button.setText(text);
        button.setBackgroundResource(background);
        button.setTextColor(Ui.col(activity, ink));
        button.setTextSize(13);
        button.setLetterSpacing(0.1f);
        button.setStateListAnimator(null);
        button.setMinHeight(dp(40));
        button.setMinimumHeight(dp(40));
        button.setPadding(dp(16), 0, dp(16), 0);
        Ui.font(button, "display");
        button.setEnabled(!busy);
        button.setAlpha(busy ? 0.5f : 1f);
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Single-line field with a length filter. Callers that call setFilters later replace that
     * filter, as the constructor does for bindCode.
     */
    private EditText input(String hint, int maxLen) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setBackgroundResource(R.drawable.input_bg);
        edit.setTextColor(Ui.col(activity, R.color.text));
        edit.setHintTextColor(Ui.col(activity, R.color.text_dim));
        edit.setTextSize(15);
        edit.setMinHeight(dp(52));
        edit.setPadding(dp(16), dp(12), dp(16), dp(12));
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        Ui.font(edit, null);
        return edit;
    }

    /**
     * Removes the view from its current parent, if any, so it can be added to a newly built card.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * action runs only on the positive button; "Batal" just dismisses the dialog.
     */
    private void confirm(String title, String body, String okText, Runnable action) {
        new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(body)
                .setNegativeButton("Batal", null)
                .setPositiveButton(okText, (dialog, which) -> action.run())
                .show();
    }

    /**
     * Reads one string field from a reply body. An empty or missing field, a null body or non-JSON
     * text all return the fallback.
     */
    private static String message(String json, String field, String fallback) {
        try {
            String value = new JSONObject(json).optString(field, "");
            return value.isEmpty() ? fallback : value;
        } catch (Exception ignored) { return fallback; }
    }

    /**
     * Long toast, so server messages stay readable.
     */
    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}

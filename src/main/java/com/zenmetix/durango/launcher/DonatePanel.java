/*
 * Builds the donation tab: numbered instructions, a button that opens the donation page, and a
 * form that redeems a code for one character of the logged-in account. open() stores the session
 * token and preferred character and calls load(), which fetches the account's characters and
 * redeem history on a worker thread. redeem() posts the code and chosen character the same way and
 * then calls load() again. Both workers hand results back through the main-thread Handler, which
 * updates the shared fields. render() rebuilds every dynamic view from those fields, so every
 * state change ends with a call to it.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tab donasi: tautan Sociabuzz + form redeem kode ke kotak surat satu
 *  karakter. Kode redeem dikirim lewat DM. */
final class DonatePanel {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final EditText code;
    private final Button btnRedeem;
    private final LinearLayout chars;
    private final LinearLayout history;
    private final TextView note;
    /**
     * Page opened by the donation button; when it is null or empty, openDonate() falls back to a
     * built-in address.
     */
    private String donateUrl;

    /**
     * Session token sent as the login header; null or empty means the user is logged out, and
     * load() and redeem() then do nothing.
     */
    private String token;
    private String preferred;
    /**
     * Last successful server reply for this token; render() reads the character list, email,
     * validity days and history from it, and null means nothing has loaded yet.
     */
    private JSONObject data;
    /**
     * Entity id of the character that would receive the reward; render() re-chooses it whenever
     * the id is no longer in the loaded list.
     */
    private String selected;
    /**
     * True while a fetch is in flight, so a second load() returns early instead of starting
     * another thread.
     */
    private boolean loading;
    /**
     * True while a redeem request is in flight; it disables the button and blocks a repeated
     * redeem().
     */
    private boolean busy;
    /**
     * Message shown in the note in place of the code terms; render() gives it precedence over
     * every other note text.
     */
    private String error;

    DonatePanel(Activity activity, View root) {
        this.activity = activity;

        ((FocalImageView) root.findViewById(R.id.donate_art)).setFocus(0.95f, 0.80f);
        Ui.styleTag(root.findViewById(R.id.donate_tag), "donasi");

        // langkah-langkah donasi (3 baris): nomor lingkaran + teks rapat
        LinearLayout steps = root.findViewById(R.id.donate_steps);
        String[] stepItems = {
                "Donasi lewat Sociabuzz.",
                "Kirim bukti donasi dan email login akunmu ke pengurus di Discord. Kode redeem dikirim lewat DM.",
                "Masukkan kodenya di sini, pilih karakter, lalu Redeem. Hadiah masuk ke kotak surat karakter itu."
        };
        // Only rows after the first get a top gap, so the list starts flush with its container.
        for (int i = 0; i < stepItems.length; i++)
            steps.addView(step(i + 1, stepItems[i], i > 0));

        root.findViewById(R.id.donate_sociabuzz).setOnClickListener(v -> openDonate());

        code = root.findViewById(R.id.donate_code);
        // Codes are upper-cased as they are typed and cut off at 24 characters before they reach
        // redeem().
        code.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(24)});
        btnRedeem = root.findViewById(R.id.donate_redeem);
        chars = root.findViewById(R.id.donate_chars);
        history = root.findViewById(R.id.donate_history);
        note = root.findViewById(R.id.donate_note);

        btnRedeem.setOnClickListener(v -> redeem());
        // The keyboard's Done action calls redeem() directly and bypasses the button's enabled
        // state, so redeem() repeats its own checks.
        code.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            redeem();
            return true;
        });
        // Draws the empty state before any token is known: a dash in place of characters and a
        // disabled button.
        render();
    }

    void setDonateUrl(String url) { this.donateUrl = url; }

    /** Simpan token + karakter pilihan, lalu muat data redeem. */
    void open(String token, String preferredEntityId) {
        // Data loaded for another session is dropped, so its characters are never offered here.
        if (!TextUtils.equals(this.token, token)) data = null;
        this.token = token;
        this.preferred = preferredEntityId;
        // With no token, load() returns at once, so this message stays in the note until a later
        // open() supplies one.
        this.error = TextUtils.isEmpty(token) ? "Masuk dulu dengan email akunmu untuk redeem kode." : null;
        render();
        load();
    }

    private void load() {
        // load() returns here while a request is already running; the pending reply re-runs load()
        // if the token changed in the meantime.
        if (TextUtils.isEmpty(token) || loading) return;
        loading = true;
        render();
        // The worker uses this copy even if open() replaces the token meanwhile; its reply is then
        // dropped and the new session is fetched.
        final String bearer = token;
        new Thread(() -> {
            JSONObject result = null;
            String err = "Tidak bisa terhubung ke server.";
            try {
                Http.Reply r = Http.get(Config.SERVER_URL + "/launcher/redeem", "X-Durango-Login", bearer);
                if (r.code == 200) {
                    // If a 200 body is not valid JSON, the constructor throws before err is
                    // cleared, so the user sees the connection message.
                    result = new JSONObject(r.body);
                    err = null;
                } else if (r.code == 401) {
                    err = "Sesi login sudah habis. Keluar lalu masuk lagi.";
                } else if (r.code == 404) {
                    err = "Redeem belum aktif di server. Coba lagi nanti.";
                } else {
                    err = message(r.body, "Data redeem belum bisa dibaca. Coba lagi nanti.");
                }
            } catch (Exception ignored) {}
            final JSONObject resultFinal = result;
            final String errFinal = err;
            main.post(() -> {
                loading = false;
                if (!bearer.equals(token)) { load(); return; }
                // A failed fetch leaves earlier data in place, so characters and history stay
                // visible under the new error text.
                if (resultFinal != null) data = resultFinal;
                // A success stores null here, clearing any earlier error.
                error = errFinal;
                render();
            });
        }, "nf-redeem").start();
    }

    private void redeem() {
        // The busy flag is set only on the main thread, so a double tap or a repeated Done cannot
        // send the same code twice.
        if (busy) return;
        final String codeText = code.getText().toString().trim();
        // The checks run in this order: empty code, then no character, then no session. Only the
        // first failure is reported.
        if (codeText.isEmpty()) {
            toast("Masukkan kode redeem.");
            return;
        }
        if (TextUtils.isEmpty(selected)) {
            toast("Pilih karakter yang menerima hadiah.");
            return;
        }
        if (TextUtils.isEmpty(token)) {
            toast("Masuk dulu dengan email akunmu.");
            return;
        }
        busy = true;
        render();
        // These copies keep the request tied to the token and character chosen at tap time, even
        // if a render or open() changes the fields while the request runs.
        final String bearer = token;
        final String entityId = selected;
        new Thread(() -> {
            boolean ok = false;
            String msg;
            try {
                Http.Reply r = Http.postForm(Config.SERVER_URL + "/launcher/redeem",
                        "code=" + URLEncoder.encode(codeText, "UTF-8")
                                + "&entity_id=" + URLEncoder.encode(entityId, "UTF-8"),
                        "X-Durango-Login", bearer);
                if (r.code == 200) {
                    ok = true;
                    // A success reply shows the server's "message" field; the failure branches
                    // read its "error" field through the two-argument overload.
                    msg = message(r.body, "message", "Kode berhasil diredeem. Hadiah ada di kotak surat.");
                } else if (r.code == 401) {
                    msg = "Sesi login sudah habis. Keluar lalu masuk lagi.";
                } else {
                    msg = message(r.body, "Redeem gagal. Coba lagi.");
                }
            } catch (Exception ignored) {
                // Only an exception reaches this message; any HTTP reply, even an error, goes
                // through the branches above.
                msg = "Tidak bisa terhubung ke server. Kode belum terpakai.";
            }
            final boolean okFinal = ok;
            final String msgFinal = msg;
            main.post(() -> {
                busy = false;
                // The field is cleared only on success, so a failed code stays in place for
                // correction or retry.
                if (okFinal) code.setText("");
                toast(msgFinal);
                render();
                // Reloads so the history and character list reflect the redeemed code.
                load(); // muat ulang riwayat
            });
        }, "nf-redeem-post").start();
    }

    // ── render ───────────────────────────────────────────────────────────────

    private void render() {
        // Pilihan karakter dari data server.
        List<String[]> characters = new ArrayList<>(); // {entity_id, label}
        JSONArray list = data != null ? data.optJSONArray("characters") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            // Entries without an entity id are skipped, so every selectable chip maps to an id
            // that can be posted.
            if (c == null || TextUtils.isEmpty(c.optString("entity_id"))) continue;
            characters.add(new String[]{
                    c.optString("entity_id"),
                    c.optString("name", "Survivor") + " · Lv." + c.optInt("level", 1)});
        }
        // The current choice survives a re-render only if its id is still in the freshly built
        // list.
        boolean keepSelected = false;
        for (String[] ch : characters) {
            if (ch[0].equals(selected)) keepSelected = true;
        }
        // Example: with characters A and B, a selected value that is gone, and preferred B, the
        // choice becomes B; with no preferred match it becomes A; with no characters it stays
        // null.
        if (!keepSelected) {
            selected = null;
            for (String[] ch : characters) { // utamakan karakter pilihan
                if (ch[0].equals(preferred)) selected = ch[0];
            }
            if (selected == null && !characters.isEmpty()) selected = characters.get(0)[0];
        }

        chars.removeAllViews();
        // An empty list shows a dash before any data arrives, and a no-characters hint once the
        // server answers with none.
        if (characters.isEmpty()) {
            chars.addView(Boards.text(activity, data == null ? "—"
                    : "Akun ini belum punya karakter. Buat karakter di game dulu; kodemu tetap berlaku.",
                    13, R.color.text_dim, null));
        } else {
            String[] labels = new String[characters.size()];
            int sel = 0;
            for (int i = 0; i < characters.size(); i++) {
                labels[i] = characters.get(i)[1];
                if (characters.get(i)[0].equals(selected)) sel = i;
            }
            // Tapping a chip only changes the selection and redraws; nothing is sent until Redeem
            // is pressed.
            chars.addView(Boards.chips(activity, labels, sel,
                            i -> {
                                selected = characters.get(i)[0];
                                render();
                            }),
                    new LinearLayout.LayoutParams(-1, -2));
        }

        // Redeem is enabled only when no request is running and at least one character from loaded
        // data is available.
        boolean canRedeem = !busy && data != null && !characters.isEmpty();
        btnRedeem.setEnabled(canRedeem);
        btnRedeem.setAlpha(canRedeem ? 1f : 0.5f);
        btnRedeem.setText(busy ? "MEMPROSES…" : "REDEEM");

        String email = data != null ? data.optString("email", "") : "";
        if (error != null) {
            note.setText(error);
        } else if (data == null) {
            // A blank note means nothing has loaded and no fetch or error is pending.
            note.setText(loading ? "Memuat data akun…" : "");
        } else {
            // The terms line uses the account email from the reply and falls back to 30 days when
            // valid_days is missing.
            note.setText("Kode hanya bisa dipakai oleh email " + email
                    + ", sekali pakai, berlaku " + data.optInt("valid_days", 30) + " hari sejak dibuat.");
        }

        history.removeAllViews();
        JSONArray logs = data != null ? data.optJSONArray("history") : null;
        // An empty or missing history shows a placeholder and ends render() early, so keep any
        // later drawing above this block.
        if (logs == null || logs.length() == 0) {
            history.addView(Boards.text(activity, "Belum ada kode yang diredeem.",
                    14, R.color.text_muted, null));
            return;
        }
        for (int i = 0; i < logs.length(); i++) {
            JSONObject h = logs.optJSONObject(i);
            if (h == null) continue;
            // A one-pixel divider with 10dp margins is placed before each entry except the first.
            if (i > 0) {
                View line = new View(activity);
                line.setBackgroundColor(Ui.col(activity, R.color.line));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(activity, 1));
                lp.topMargin = lp.bottomMargin = Ui.dp(activity, 10);
                history.addView(line, lp);
            }
            history.addView(Boards.text(activity, h.optString("label"), 14, R.color.text, "bold"));
            // Each entry shows the code, the receiving character and the redeemed_at time,
            // formatted by Boards.wib with the WIB label.
            history.addView(Boards.text(activity,
                    h.optString("code") + " → " + h.optString("character") + " · "
                            + Boards.wib(h.optDouble("redeemed_at"), "d MMM yyyy, HH:mm") + " WIB",
                    12, R.color.text_muted, null));
        }
    }

    /**
     * Pulls the server's "error" text from a reply body, or returns the fallback.
     */
    private static String message(String body, String fallback) {
        return message(body, "error", fallback);
    }

    private static String message(String body, String field, String fallback) {
        try {
            // Any body that is not a JSON object throws here and yields the fallback, as does a
            // missing or empty field.
            String value = new JSONObject(body).optString(field, "");
            return value.isEmpty() ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private void openDonate() {
        // Falls back to a fixed page when setDonateUrl() was never called or was given an empty
        // value.
        String url = TextUtils.isEmpty(donateUrl) ? "https://sociabuzz.com/example-creator/tribe" : donateUrl;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(activity, "Tidak ada browser untuk membuka tautan.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Langkah berurutan: lingkaran bernomor + teks. */
    private View step(int number, String text, boolean withGap) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);

        TextView badge = new TextView(activity);
        badge.setText(String.valueOf(number));
        badge.setGravity(Gravity.CENTER);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        badge.setIncludeFontPadding(false);
        badge.setTextColor(Ui.col(activity, R.color.gold_light));
        badge.setBackground(Ui.dot(0x29F2B630));
        Ui.font(badge, "display");
        // The number badge is a fixed 26dp square, so one- and two-digit numbers sit centred in
        // the same circle.
        int d = Ui.dp(activity, 26);
        row.addView(badge, new LinearLayout.LayoutParams(d, d));

        TextView body = new TextView(activity);
        body.setText(text);
        body.setTextSize(14);
        body.setLineSpacing(0, 1.15f);
        body.setTextColor(Ui.col(activity, R.color.text_soft));
        Ui.font(body, null);
        // Width 0 with weight 1 lets the text take all the space the badge leaves and wrap inside
        // it.
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
        textLp.leftMargin = Ui.dp(activity, 12);
        row.addView(body, textLp);

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        if (withGap) rowLp.topMargin = Ui.dp(activity, 10);
        row.setLayoutParams(rowLp);
        return row;
    }
}

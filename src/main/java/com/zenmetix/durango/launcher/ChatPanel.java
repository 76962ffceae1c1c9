/*
 * Runs an in-app chat panel with global, private (whisper) and clan conversations. The panel reads
 * and sends messages through HTTP endpoints and draws them into a scrolling list. A
 * self-rescheduling Handler runnable drives the polling: it calls the message, player and (on the
 * clan tab) clan fetchers, and each of those runs its request on a new background thread. Each
 * fetcher parses the JSON off the main thread and then posts the result back to it, where it
 * replaces the shared lists and calls render(). render() rebuilds the views only when a content
 * signature changes. The host must call setForeground(true) before any polling happens, should
 * call setVisible as the panel is shown or hidden, and must call destroy() to stop the loop;
 * results that arrive after destroy are dropped.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel chat: mode Global, PM (whisper) dan Clan lewat endpoint {@code /durango-chat/*}.
 * Token sesi dikirim di header {@code X-Durango-Login}.
 *
 * <p>Polling tiap 3,5 dtk saat panel terlihat, 20 dtk saat tidak terlihat.
 */
final class ChatPanel {
    /**
     * Callbacks to the host, each made from main-thread code: onUnread from markSeen and
     * reportUnread, onOnline after each player fetch, and onCharacters after each successful
     * character fetch.
     */
    interface Listener {
        /** Jumlah pesan yang belum dibaca (nol saat panel terlihat). */
        void onUnread(int count);

        /** Jumlah pemain online dari /durango-chat/players. */
        void onOnline(int count);

        /**
         * Nama karakter milik akun (untuk dropdown pengirim).
         * @param names  daftar nama karakter; bisa kosong
         */
        void onCharacters(List<String> names);
    }

    /** Satu pemain online dari GET /durango-chat/players. */
    static final class PlayerItem {
        final String entityId;
        final String name;
        /**
         * Comes from the JSON "level" field and defaults to 1 when that field is missing;
         * display() and the PM bar leave out the level when it is zero or less.
         */
        final int level;
        final String region;
        final String title;

        PlayerItem(String entityId, String name, int level, String region, String title) {
            this.entityId = entityId;
            this.name = name;
            this.level = level;
            this.region = region;
            this.title = title;
        }

        /** Label baris dropdown: nama, level dan gelar. */
        String display() {
            // For example, name "Kara", level 12 and title "Ranger" give "Kara (Lv 12) - Ranger";
            // level 0 with an empty title gives just "Kara".
            StringBuilder sb = new StringBuilder(name);
            if (level > 0) sb.append(" (Lv ").append(level).append(')');
            if (!TextUtils.isEmpty(title)) sb.append(" - ").append(title);
            return sb.toString();
        }
    }

    /** Satu karakter akun dari GET /durango-chat/characters. */
    static final class CharacterItem {
        final String entityId;
        final String name;

        CharacterItem(String entityId, String name) {
            this.entityId = entityId;
            this.name = name;
        }
    }

    /** Baris chat dari GET /durango-chat/messages atau /durango-chat/clan. */
    static final class ChatMessage {
        /**
         * For global and PM rows this is the server sequence number, which unread counting and the
         * render signature compare; fetchClan instead numbers clan rows 1..n by their position.
         */
        final long seq;
        /**
         * Either Unix seconds or milliseconds; messageView tells the two apart by size.
         */
        final long at;
        final String channel;
        final String from;
        final String to;
        final String text;

        ChatMessage(long seq, long at, String channel, String from, String to, String text) {
            this.seq = seq;
            this.at = at;
            this.channel = channel;
            this.from = from;
            this.to = to;
            this.text = text;
        }

        /**
         * Channel names are matched without regard to case; "whisper" and "pm" both count as
         * private. A channel that is none of PM, system or clan is shown on the global tab.
         */
        boolean isPm() {
            return "whisper".equalsIgnoreCase(channel) || "pm".equalsIgnoreCase(channel);
        }

        boolean isSystem() {
            return "admin".equalsIgnoreCase(channel) || "system".equalsIgnoreCase(channel);
        }

        boolean isClan() {
            return "clan".equalsIgnoreCase(channel);
        }
    }

    /**
     * Delay before the next poll: 3.5 s while the panel is visible and 20 s while it is hidden but
     * the activity is in the foreground.
     */
    private static final long POLL_VISIBLE_MS = 3_500L;
    private static final long POLL_BACKGROUND_MS = 20_000L;

    /**
     * These values also index the {tabGlobal, tabPm, tabClan} array in setMode, so their order
     * must match that array.
     */
    private static final int MODE_GLOBAL = 0;
    private static final int MODE_PM = 1;
    private static final int MODE_CLAN = 2;

    private final Activity activity;
    /**
     * Every view update and state change runs on this main-looper handler, so the worker threads
     * never touch the fields directly.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * SimpleDateFormat is not thread-safe; only messageView uses it, and that runs during render
     * on the main thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final Listener listener;

    private final TextView txtOnline;
    private final View dotOnline;

    private final TextView tabGlobal, tabPm, tabClan;
    private final View barPmTarget;
    private final TextView txtPmAvatar, txtPmName, txtPmSub, txtPmAction;
    private final TextView btnChangeSender;
    private final ImageButton btnSend;
    private final ScrollView scroll;
    private final LinearLayout container;
    private final EditText input;

    // Mode chat (global / PM / clan)
    private int mode = MODE_GLOBAL;

    /**
     * Karakter yang dipilih sebagai pengirim chat. Diisi dari
     * /durango-chat/characters, bisa diganti lewat dropdown pengirim.
     */
    private String senderName = "Survivor";
    /**
     * Empty until a character list supplies an id, and it is then sent as an empty sender_id.
     */
    private String senderEntityId = "";
    private final List<CharacterItem> myCharacters = new ArrayList<>();

    /** Pemain tujuan PM yang dipilih. */
    private String targetEntityId = "";
    private String targetName = "";

    private final List<PlayerItem> onlinePlayers = new ArrayList<>();

    private final String sessionToken;
    private List<ChatMessage> lastMessages = new ArrayList<>();
    /**
     * -1 means no baseline yet, and reportUnread then takes the current messages as already seen
     * instead of counting them.
     */
    private long lastSeenSeq = -1;
    /**
     * visible means the panel is shown and foreground means the host activity is active; sending
     * blocks a second send while one is in flight, and destroyed makes posted results and polls do
     * nothing.
     */
    private boolean visible, foreground, sending, destroyed;
    /** The last render signature. Setting it to -1 forces a redraw. */
    private long renderedSignature = -1;
    /**
     * Paired with renderedSignature so that switching tabs forces a redraw even when the signature
     * happens to be equal.
     */
    private int renderedMode = MODE_GLOBAL;
    /** Pesan clan dari /durango-chat/clan; null sampai dimuat untuk pengirim sekarang. */
    private List<ChatMessage> clanMessages;
    private String clanName = "";       // nama tampilan clan
    /**
     * Part of the clan render signature, so clan messages loaded for another sender id always
     * redraw.
     */
    private String clanFor = "";        // senderEntityId yang memuat chat clan
    private long clanSignature = -1;

    /**
     * Polls once and then reposts itself. Returning early when destroyed or in the background ends
     * the chain until restartPoll posts it again.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (destroyed || !foreground) return;
            fetchMessages(false);
            fetchPlayers();
            // Clan messages are polled only while the panel is visible on the clan tab; otherwise
            // setMode and the refresh button load them.
            if (visible && mode == MODE_CLAN) fetchClan(false);
            main.postDelayed(this, visible ? POLL_VISIBLE_MS : POLL_BACKGROUND_MS);
        }
    };

    /**
     * Wires the views and click handlers and starts the character fetch; polling starts only
     * later, when the host calls setForeground(true).
     */
    ChatPanel(Activity activity, View root, String email, String sessionToken, Listener listener) {
        this.activity = activity;
        this.sessionToken = sessionToken;
        this.listener = listener;
        // Pengirim default: nama login sebelum '@'; diganti begitu daftar karakter dimuat.
        if (!TextUtils.isEmpty(email)) {
            int at = email.indexOf('@');
            senderName = at > 0 ? email.substring(0, at) : email;
        }

        txtOnline = root.findViewById(R.id.txt_chat_online);
        dotOnline = root.findViewById(R.id.dot_chat);
        tabGlobal = root.findViewById(R.id.tab_mode_global);
        tabPm = root.findViewById(R.id.tab_mode_pm);
        tabClan = root.findViewById(R.id.tab_mode_clan);
        barPmTarget = root.findViewById(R.id.bar_pm_target);
        txtPmAvatar = root.findViewById(R.id.txt_pm_avatar);
        txtPmName = root.findViewById(R.id.txt_pm_name);
        txtPmSub = root.findViewById(R.id.txt_pm_sub);
        txtPmAction = root.findViewById(R.id.txt_pm_action);
        btnChangeSender = root.findViewById(R.id.btn_change_sender);
        btnSend = root.findViewById(R.id.btn_send_chat);
        scroll = root.findViewById(R.id.scroll_chat);
        container = root.findViewById(R.id.container_messages);
        input = root.findViewById(R.id.edt_chat_input);

        dotOnline.setBackground(Ui.dot(Ui.col(activity, R.color.teal)));
        // Warnai panah di sisi kanan tombol pengirim.
        Drawable arrow =
                btnChangeSender.getCompoundDrawables()[2];
        if (arrow != null) {
            // mutate() gives this view its own drawable state, so the tint does not spread to
            // other users of the same drawable resource.
            arrow.mutate().setColorFilter(
                    Ui.col(activity, R.color.text_soft), PorterDuff.Mode.SRC_IN);
        }
        updateSenderChip();

        // The refresh button passes interactive=true, so failed message and clan loads show a
        // toast here, while the silent polls do not.
        root.findViewById(R.id.btn_chat_refresh).setOnClickListener(v -> {
            // Muat ulang pemain, pesan, karakter dan (di tab clan) chat clan.
            fetchPlayers();
            fetchMessages(true);
            fetchMyCharacters();
            if (mode == MODE_CLAN) fetchClan(true);
        });
        tabGlobal.setOnClickListener(v -> setMode(MODE_GLOBAL));
        tabPm.setOnClickListener(v -> setMode(MODE_PM));
        tabClan.setOnClickListener(v -> setMode(MODE_CLAN));
        barPmTarget.setOnClickListener(v -> showPlayerPicker());
        btnChangeSender.setOnClickListener(v -> showCharacterPicker());
        btnSend.setOnClickListener(v -> sendMessage());
        root.findViewById(R.id.btn_emoji).setOnClickListener(v -> showEmoticonPicker());
        // Sends on the keyboard's Send action and consumes that event; every other action falls
        // through to the default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage();
                return true;
            }
            return false;
        });

        fetchMyCharacters();
    }

    /**
     * Showing the panel marks every loaded message as seen (unread 0) and clears the signature so
     * the list redraws in full. Restarting the poll applies the new interval at once and polls
     * right away.
     */
    void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            markSeen();
            renderedSignature = -1;
            render();
        }
        restartPoll();
    }

    void setForeground(boolean foreground) {
        this.foreground = foreground;
        restartPoll();
    }

    void destroy() {
        destroyed = true;
        main.removeCallbacks(poll);
    }

    private void restartPoll() {
        // Removing the runnable first keeps a single poll chain; without it each call would add
        // another loop. post() runs the first poll immediately.
        main.removeCallbacks(poll);
        if (foreground && !destroyed) main.post(poll);
    }

    /** Ganti karakter pengirim dari luar panel. Nama kosong diabaikan. */
    void setSender(String entityId, String name) {
        // An empty name leaves the sender unchanged, while a null id is stored as "".
        if (TextUtils.isEmpty(name)) return;
        senderName = name;
        senderEntityId = entityId == null ? "" : entityId;
        updateSenderChip();
        senderChanged();
    }

    /**
     * Pengirim berubah: buang chat clan lama, perbarui hint dan tampilan,
     * lalu muat ulang chat clan bila tab clan aktif.
     */
    private void senderChanged() {
        // A null clan list means "not loaded for this sender"; render then shows the loading text
        // and sendMessage does not treat the sender as clanless.
        clanMessages = null;
        clanSignature = -1;
        renderedSignature = -1;
        updateHint();
        render();
        if (mode == MODE_CLAN) fetchClan(false);
    }

    /** Buka PM ke pemain tujuan dan pindah ke mode PM. */
    void startPm(String targetEntityId, String targetName, int level) {
        // A call with no target id does nothing. The target name feeds the PM bar and the input
        // hint, and the id is what sendMessage posts as entity_id.
        if (TextUtils.isEmpty(targetEntityId)) return;
        this.targetEntityId = targetEntityId;
        this.targetName = targetName;
        txtPmAvatar.setText(initial(targetName));
        txtPmName.setText(targetName);
        // Level 5 gives "Lv 5 · online"; level 0 or less gives just "online".
        txtPmSub.setText((level > 0 ? "Lv " + level + " · " : "") + "online");
        txtPmAction.setText("Ganti");
        setMode(MODE_PM);
        input.requestFocus();
    }

    /**
     * Changing tabs keeps the PM target and the clan data; only tab styling, the target bar, the
     * hint and the list change.
     */
    private void setMode(int m) {
        this.mode = m;
        TextView[] tabs = {tabGlobal, tabPm, tabClan};
        for (int i = 0; i < tabs.length; i++) {
            // The tab whose index equals m gets the "on" background; resource 0 clears the
            // background on the others.
            tabs[i].setBackgroundResource(i == m ? R.drawable.tab_on : 0);
            tabs[i].setTextColor(Ui.col(activity, i == m ? R.color.on_gold : R.color.text_muted));
        }
        // Baris tujuan hanya untuk PM.
        barPmTarget.setVisibility(m == MODE_PM ? View.VISIBLE : View.GONE);
        updateHint();
        render();
        if (m == MODE_CLAN) fetchClan(false);
    }

    private void updateHint() {
        if (mode == MODE_GLOBAL) {
            input.setHint("Tulis pesan ke semua pemain…");
        } else if (mode == MODE_PM) {
            input.setHint(TextUtils.isEmpty(targetName) ? "Pilih pemain tujuan dulu…"
                    : "Tulis pesan ke " + targetName + "…");
        } else {
            // A loaded clan list (non-null) with an empty clan name means the sender has no clan;
            // while the list is null the generic clan hint is shown.
            if (clanMessages != null && TextUtils.isEmpty(clanName))
                input.setHint(senderName + " belum punya clan");
            else
                input.setHint(TextUtils.isEmpty(clanName)
                        ? "Tulis pesan ke clan…"
                        : "Tulis pesan ke clan " + clanName + "…");
        }
    }

    /** Teks chip pengirim; nama karakter tebal dengan warna gold_light. */
    private void updateSenderChip() {
        SpannableStringBuilder label = new SpannableStringBuilder("Kirim sebagai ");
        int start = label.length();
        label.append(senderName);
        // Both spans cover only the appended name, from start to the end of the text, so "Kirim
        // sebagai " keeps the default style.
        label.setSpan(new ForegroundColorSpan(Ui.col(activity, R.color.gold_light)),
                start, label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setSpan(new StyleSpan(Typeface.BOLD), start, label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        btnChangeSender.setText(label);
    }

    /** Dropdown pengirim dari karakter milik akun. */
    private void showCharacterPicker() {
        // With two or more characters a picker is shown; with exactly one there is nothing to
        // switch to; with none loaded the user may type a name instead.
        if (myCharacters.size() > 1) {
            String[] names = new String[myCharacters.size()];
            for (int i = 0; i < names.length; i++) names[i] = myCharacters.get(i).name;
            new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle("Kirim chat sebagai")
                    .setItems(names, (d, which) -> {
                        // which is the position in the names array, which was built in
                        // myCharacters order.
                        CharacterItem chosen = myCharacters.get(which);
                        senderName = chosen.name;
                        senderEntityId = chosen.entityId;
                        updateSenderChip();
                        senderChanged();
                    })
                    .setNegativeButton("Batal", null)
                    .show();
        } else if (myCharacters.size() == 1) {
            toast("Akun ini hanya punya satu karakter.");
        } else {
            showSenderNameDialog();   // belum ada daftar karakter: ketik nama sendiri
        }
    }

    /** Isian nama pengirim bila tidak ada daftar karakter. */
    private void showSenderNameDialog() {
        // Only senderName changes here; senderEntityId and the clan state stay as they are.
        EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setText(senderName);
        // Puts the cursor after the current name so typing appends to it.
        name.setSelection(senderName.length());
        name.setTextColor(0xFFFFFFFF);
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Nama Karakter")
                .setMessage("Nama karakter yang aktif pada akun:")
                .setView(name)
                .setPositiveButton("Simpan", (d, which) -> {
                    String value = name.getText().toString().trim();
                    if (!TextUtils.isEmpty(value)) {
                        senderName = value;
                        updateSenderChip();
                    }
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Lists online players that are not the user's own characters. When none remain it shows a
     * toast and starts a player fetch so a later tap may find some.
     */
    private void showPlayerPicker() {
        List<PlayerItem> targets = new ArrayList<>();
        for (PlayerItem p : onlinePlayers) {
            // Lewati karakter milik sendiri
            if (!isMine(p.name)) targets.add(p);
        }
        if (targets.isEmpty()) {
            toast("Tidak ada pemain lain yang online saat ini.");
            fetchPlayers();
            return;
        }
        String[] labels = new String[targets.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = targets.get(i).display();
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Kirim pesan ke")
                .setItems(labels, (d, i) -> {
                    PlayerItem chosen = targets.get(i);
                    targetEntityId = chosen.entityId;
                    targetName = chosen.name;
                    txtPmAvatar.setText(initial(chosen.name));
                    txtPmName.setText(chosen.name);
                    txtPmSub.setText((chosen.level > 0 ? "Lv " + chosen.level + " · " : "") + "online");
                    txtPmAction.setText("Ganti");
                    updateHint();
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /** Dialog kisi emoticon; ketukan menyisipkan emoticon ke kolom ketik. */
    private void showEmoticonPicker() {
        // Each emoticon button is 48dp square, and 8dp padding is used inside buttons and around
        // the grid.
        final int cell = Ui.dp(activity, 48);      // ukuran sel emoticon
        final int pad = Ui.dp(activity, 8);
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(pad * 2, pad * 2, pad * 2, pad);
        AlertDialog dialog = new AlertDialog.Builder(activity,
                        android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Emoticon")
                .setView(grid)
                .setNegativeButton("Tutup", null)
                .create();
        LinearLayout row = null;
        for (int i = 0; i < Emoticons.IDS.length; i++) {
            // A new row begins every six icons; 14 emoticons, for example, fill rows of 6, 6 and
            // 2.
            if (i % 6 == 0) {   // grid 6 kolom
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                grid.addView(row);
            }
            ImageButton b = new ImageButton(activity);
            b.setImageResource(Emoticons.IDS[i]);
            b.setScaleType(ImageView.ScaleType.FIT_CENTER);
            b.setBackgroundResource(R.drawable.row_bg);
            b.setPadding(pad, pad, pad, pad);
            b.setContentDescription("Emoticon " + (i + 1));
            // A final copy of the loop index for the click lambda, so each button inserts its own
            // emoticon.
            final int index = i;
            b.setOnClickListener(v -> {
                insertEmoticon(index);
                dialog.dismiss();
            });
            // row is never null here, because i == 0 always opens the first row.
            row.addView(b, new LinearLayout.LayoutParams(cell, cell));
        }
        dialog.show();
    }

    /** Sisipkan emoticon di posisi kursor, ganti teks yang terpilih. */
    private void insertEmoticon(int index) {
        CharSequence span = Emoticons.chip(activity, index, Ui.dp(activity, 22));
        // The 200-character limit counts the current text plus the chip's own character length;
        // when it would be exceeded nothing is inserted.
        if (input.length() + span.length() > 200) {
            toast("Pesan terlalu panjang.");
            return;
        }
        // getSelectionStart/End return -1 when there is no selection, so the values are clamped to
        // 0. min/max also orders a selection made backwards before replace() runs.
        int start = Math.max(0, input.getSelectionStart());
        int end = Math.max(0, input.getSelectionEnd());
        input.getText().replace(Math.min(start, end), Math.max(start, end), span);
        input.requestFocus();
    }

    // --- Data chat dari server ------------------------------------------------

    /** GET /durango-chat/characters (cadangan /durango-auth/me) — karakter milik akun. */
    private void fetchMyCharacters() {
        // Without a session token the list stays empty, and showCharacterPicker falls back to the
        // typed-name dialog.
        if (TextUtils.isEmpty(sessionToken)) return;   // tanpa token tidak ada daftar karakter
        new Thread(() -> {
            try {
                Http.Reply r = Http.get(Config.SERVER_URL + "/durango-chat/characters",
                        "X-Durango-Login", sessionToken);
                // If the chat endpoint fails, the same token is tried against the auth "me"
                // endpoint, which is expected to return a "characters" array as well.
                if (r.code != 200)
                    r = Http.get(Config.AUTH_URL + "me",
                            "X-Durango-Login", sessionToken);
                if (r.code != 200) return;
                JSONArray arr = new JSONObject(r.body).optJSONArray("characters");
                List<CharacterItem> items = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        // Characters flagged pending_deletion are left out of the list entirely.
                        if (o.optBoolean("pending_deletion", false)) continue;
                        items.add(new CharacterItem(o.optString("entity_id", ""),
                                o.optString("name", "Survivor")));
                    }
                }
                // The parsed list is applied on the main thread; it replaces myCharacters in full,
                // including with an empty result.
                main.post(() -> {
                    if (destroyed) return;
                    myCharacters.clear();
                    myCharacters.addAll(items);
                    if (!myCharacters.isEmpty()) {
                        // Karakter aktif yang tersimpan (atau yang pertama) jadi pengirim
                        // dan dipindah ke depan daftar.
                        SharedPreferences prefs = activity.getSharedPreferences("nf_launcher", Activity.MODE_PRIVATE);
                        String activeId = prefs.getString("active_char_id", "");
                        // Uses the character whose id matches the stored active_char_id, or the
                        // first one. With ids [a, b, c] and an active id of c, the list becomes
                        // [c, a, b] and c becomes the sender.
                        CharacterItem pick = myCharacters.get(0);
                        for (CharacterItem c : myCharacters)
                            if (c.entityId.equals(activeId)) pick = c;
                        myCharacters.remove(pick);
                        myCharacters.add(0, pick);
                        senderName = pick.name;
                        senderEntityId = pick.entityId;
                        updateSenderChip();
                    }
                    List<String> names = new ArrayList<>();
                    for (CharacterItem c : myCharacters) names.add(c.name);
                    // Saves the character names as a set under "my_chars" in the Notify
                    // preferences, so duplicate names collapse to one.
                    Notify.prefs(activity).edit()
                            .putStringSet("my_chars", new HashSet<>(names)).apply();
                    listener.onCharacters(names);
                    // Runs even when no characters came back, which clears clan state and reloads
                    // the clan tab if it is open.
                    senderChanged();
                });
            } catch (Exception ignored) {
            }
        }, "nf-chat-chars").start();
    }

    /** GET /durango-chat/players — pemain online. */
    private void fetchPlayers() {
        new Thread(() -> {
            try {
                // The online player list is requested without the login header.
                Http.Reply r = Http.get(Config.SERVER_URL + "/durango-chat/players");
                if (r.code != 200) return;
                JSONArray arr = new JSONObject(r.body).optJSONArray("players");
                List<PlayerItem> players = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        players.add(new PlayerItem(o.optString("entity_id", ""),
                                o.optString("name", "Survivor"),
                                o.optInt("level", 1),
                                o.optString("region", ""),
                                o.optString("title", "")));
                    }
                }
                main.post(() -> {
                    if (destroyed) return;
                    onlinePlayers.clear();
                    onlinePlayers.addAll(players);
                    // The header counter and onOnline both show the raw list size, which includes
                    // the user's own characters.
                    txtOnline.setText(onlinePlayers.size() + " ONLINE");
                    listener.onOnline(onlinePlayers.size());
                });
            } catch (Exception ignored) {
            }
        }, "nf-chat-players").start();
    }

    /** GET /durango-chat/messages — 60 pesan terakhir. */
    private void fetchMessages(boolean interactive) {
        new Thread(() -> {
            try {
                String url = Config.SERVER_URL + "/durango-chat/messages?limit=60";
                // The login header is added only when a token exists, so global chat can still be
                // read without one.
                Http.Reply r = TextUtils.isEmpty(sessionToken)
                        ? Http.get(url)
                        : Http.get(url, "X-Durango-Login", sessionToken);
                if (r.code != 200) {
                    // r is effectively final here, which lets the lambda use its status code.
                    if (interactive) main.post(() -> toast("Gagal memuat pesan (HTTP " + r.code + ")"));
                    return;
                }
                JSONArray arr = new JSONObject(r.body).optJSONArray("entries");
                List<ChatMessage> msgs = new ArrayList<>();
                if (arr != null) {
                    // Urutan dari server dibalik sebelum ditampilkan.
                    for (int i = arr.length() - 1; i >= 0; i--) {
                        JSONObject o = arr.getJSONObject(i);
                        msgs.add(new ChatMessage(o.optLong("seq", 0),
                                o.optLong("at", System.currentTimeMillis() / 1000L),
                                o.optString("channel", "global"),
                                o.optString("from", "Anon"),
                                o.optString("to", ""),
                                o.optString("text", "")));
                    }
                }
                main.post(() -> {
                    if (destroyed) return;
                    lastMessages = msgs;
                    // While the panel is visible new messages count as read at once; while it is
                    // hidden they only update the unread badge.
                    if (visible) {
                        markSeen();
                        render();
                    } else {
                        reportUnread();
                    }
                });
            } catch (Exception ignored) {
                if (interactive) main.post(() -> toast("Gagal terhubung ke chat."));
            }
        }, "nf-chat-msgs").start();
    }

    /** GET /durango-chat/clan?sender_id=… — clan dan pesan clan untuk karakter pengirim. */
    private void fetchClan(boolean interactive) {
        if (TextUtils.isEmpty(sessionToken)) return;
        // Hasil hanya dipakai bila pengirim belum berganti selama permintaan berjalan.
        String forId = senderEntityId;
        new Thread(() -> {
            try {
                Http.Reply r = Http.get(
                        Config.SERVER_URL + "/durango-chat/clan?sender_id=" + enc(forId),
                        "X-Durango-Login", sessionToken);
                if (r.code != 200) {
                    if (interactive) main.post(() -> toast("Gagal memuat chat clan (HTTP " + r.code + ")"));
                    return;
                }
                JSONObject o = new JSONObject(r.body);
                JSONObject clan = o.optJSONObject("clan");   // null bila tidak punya clan
                String cName = clan == null ? "" : clan.optString("name", "Clan");
                JSONArray arr = o.optJSONArray("entries");
                List<ChatMessage> msgs = new ArrayList<>();
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject e = arr.getJSONObject(i);
                        // The clan endpoint carries no sequence, so the row's position (1..n)
                        // stands in as seq and the channel is forced to "clan".
                        msgs.add(new ChatMessage(i + 1, e.optLong("at", System.currentTimeMillis() / 1000L),
                                "clan", e.optString("from", "Anon"), "",
                                e.optString("text", "")));
                    }
                }
                main.post(() -> {
                    // Drops the reply if the panel is destroyed or the sender changed while the
                    // request was running, so one character's clan never shows under another.
                    if (destroyed || !forId.equals(senderEntityId)) return;
                    clanMessages = msgs;
                    // No "clan" object gives "" (no clan); a clan object with a missing or empty
                    // name shows as "Clan".
                    clanName = clan == null ? "" : (cName.isEmpty() ? "Clan" : cName);
                    clanFor = forId;
                    updateHint();
                    render();
                });
            } catch (Exception ignored) {
                if (interactive) main.post(() -> toast("Gagal terhubung ke chat clan."));
            }
        }, "nf-chat-clan").start();
    }

    /** POST /durango-chat/send — mode global, whisper atau clan. */
    private void sendMessage() {
        // Ignores the tap while a send is in flight; the flag is cleared on every outcome of the
        // worker thread.
        if (sending) return;
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            toast("Ketik pesan terlebih dahulu.");
            return;
        }
        if (mode == MODE_PM && TextUtils.isEmpty(targetEntityId)) {
            toast("Pilih pemain tujuan terlebih dahulu.");
            showPlayerPicker();
            return;
        }
        // Blocks clan sends only when the clan list has loaded and shows no clan; before loading
        // completes, the send goes to the server.
        if (mode == MODE_CLAN && clanMessages != null && TextUtils.isEmpty(clanName)) {
            toast(senderName + " belum bergabung dengan clan.");
            return;
        }

        sending = true;
        btnSend.setEnabled(false);
        // Copies mode, target and sender into finals so that tab or sender changes during the
        // request neither alter the request nor the success toast.
        final int sentMode = mode;
        final boolean global = sentMode == MODE_GLOBAL;
        final String sendMode = global ? "global" : (sentMode == MODE_PM ? "whisper" : "clan");
        final String to = (sentMode == MODE_PM) ? targetEntityId : "";
        final String tgt = targetName;
        final String from = senderName;
        final String senderId = senderEntityId;
        new Thread(() -> {
            try {
                // Sends an url-encoded form with the mode, text, sender name and id, the target
                // entity id (empty outside PM) and the token, which also goes in the login header.
                Http.Reply r = Http.postForm(Config.SERVER_URL + "/durango-chat/send",
                        "mode=" + enc(sendMode) + "&text=" + enc(text)
                                + "&sender=" + enc(from) + "&sender_id=" + enc(senderId)
                                + "&entity_id=" + enc(to)
                                + "&token=" + enc(sessionToken),
                        "X-Durango-Login", sessionToken);
                // Any status outside 200–299 is an error. The server's JSON "error" text is used
                // when the body parses, and a generic message with the status code is used
                // otherwise.
                if (r.code < 200 || r.code >= 300) {
                    String err;
                    try {
                        err = new JSONObject(r.body).optString("error",
                                "Gagal mengirim chat (HTTP " + r.code + ")");
                    } catch (Exception e) {
                        err = "Gagal mengirim chat (HTTP " + r.code + ")";
                    }
                    final String errFinal = err;
                    main.post(() -> {
                        sending = false;
                        btnSend.setEnabled(true);
                        Toast.makeText(activity, errFinal, Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                JSONObject o = new JSONObject(r.body);
                // heard is the number of recipients the server reports and defaults to 0; it
                // appears in the success toast.
                int heard = o.optInt("heard", 0);
                main.post(() -> {
                    sending = false;
                    btnSend.setEnabled(true);
                    input.setText("");
                    String label = global ? "Pesan global terkirim (" + heard + " pemain)"
                            : sentMode == MODE_CLAN ? "Pesan clan terkirim (" + heard + " anggota online)"
                            : "Pesan terkirim ke " + tgt;
                    toast(label);
                    // Reloads the list the message went to: the clan fetch after a clan send, and
                    // the global/PM feed otherwise.
                    if (sentMode == MODE_CLAN) fetchClan(false); else fetchMessages(false);
                });
            } catch (Exception e) {
                // Covers network failures and an unparsable success body alike: the send button is
                // re-enabled and the exception message is shown.
                main.post(() -> {
                    sending = false;
                    btnSend.setEnabled(true);
                    toast("Gagal mengirim pesan: " + e.getMessage());
                });
            }
        }, "nf-chat-send").start();
    }

    /** Benar bila nama itu pengirim sekarang atau salah satu karakter akun. */
    private boolean isMine(String name) {
        // Compares case-insensitively after trimming, against the current sender name and every
        // loaded character name; null never matches.
        if (name == null) return false;
        String n = name.trim();
        if (n.equalsIgnoreCase(senderName)) return true;   // pengirim sekarang
        for (CharacterItem c : myCharacters)
            if (c.name != null && n.equalsIgnoreCase(c.name.trim())) return true;
        return false;
    }

    /** Benar bila pesan bukan PM, atau PM dari/ke karakter sendiri. */
    private boolean visibleToMe(ChatMessage m) {
        // Global, clan and system messages always pass; a PM passes only if its sender or its
        // recipient is one of the user's names.
        return !m.isPm() || isMine(m.from) || isMine(m.to);
    }

    private void markSeen() {
        // Moves the baseline to the highest seq loaded and clears the badge. With an empty list
        // the baseline stays where it was.
        for (ChatMessage m : lastMessages) if (m.seq > lastSeenSeq) lastSeenSeq = m.seq;
        listener.onUnread(0);
    }

    private void reportUnread() {
        // The first report with no baseline marks everything seen, so old history does not show up
        // as unread.
        if (lastSeenSeq < 0) {
            markSeen();
            return;
        }
        int unread = 0;
        for (ChatMessage m : lastMessages) {
            // A message counts only if it is newer than the baseline, visible to the user, and not
            // sent by one of the user's own names.
            if (m.seq > lastSeenSeq && visibleToMe(m) && !isMine(m.from)) unread++;
        }
        listener.onUnread(unread);
    }

    private void render() {
        // Tanda isi: seq tertinggi untuk global/PM; untuk clan gabungan jumlah,
        // waktu pesan terakhir dan pengirim. Tanpa perubahan tidak digambar ulang.
        long signature;
        if (mode == MODE_CLAN) {
            // With 3 clan messages, the last at 1000, and clanFor hash h, the signature is
            // (3*31+1000)*31+h; an unloaded list gives -31+h.
            signature = clanMessages == null ? -1 : clanMessages.size();
            if (clanMessages != null && !clanMessages.isEmpty())
                signature = signature * 31 + clanMessages.get(clanMessages.size() - 1).at;
            signature = signature * 31 + clanFor.hashCode();
        } else {
            signature = -1;
            // For global and PM tabs the signature is the highest seq in lastMessages, or -1 when
            // the list is empty.
            for (ChatMessage m : lastMessages) signature = Math.max(signature, m.seq);
        }
        // Skips the rebuild when the content and the tab are both unchanged; the child-count check
        // makes sure the first call always draws.
        if (signature == renderedSignature && renderedMode == mode && container.getChildCount() > 0)
            return;
        // Treats the view as "at bottom" when it is within 80dp of the end, or before any content
        // exists; only then does the list auto-scroll after a rebuild.
        boolean atBottom = scroll.getChildCount() == 0
                || scroll.getScrollY() + scroll.getHeight()
                >= scroll.getChildAt(0).getHeight() - Ui.dp(activity, 80);
        renderedSignature = signature;
        renderedMode = mode;
        container.removeAllViews();
        int shown = 0;
        if (mode == MODE_CLAN) {
            List<ChatMessage> clan = clanMessages == null ? new ArrayList<>() : clanMessages;
            for (ChatMessage m : clan) {
                container.addView(messageView(m));
                shown++;
            }
        } else {
            boolean wantPm = mode == MODE_PM;
            for (ChatMessage m : lastMessages) {
                // The global tab takes only non-PM messages and the PM tab only PMs; clan and
                // system rows fall into the global tab.
                if (wantPm != m.isPm()) continue;
                if (m.isPm() && !visibleToMe(m)) continue;   // PM orang lain
                container.addView(messageView(m));
                shown++;
            }
        }
        // Each tab and clan state has its own placeholder: loading, no clan for this sender, or a
        // clan with no messages yet.
        if (shown == 0) {
            TextView empty = new TextView(activity);
            empty.setText(mode == MODE_GLOBAL ? "Belum ada obrolan. Sapa pemain lain!"
                    : mode == MODE_PM ? "Belum ada pesan pribadi."
                    : clanMessages == null ? "Memuat chat clan…"
                    : TextUtils.isEmpty(clanName)
                    ? senderName + " belum bergabung dengan clan.\n"
                    + "Ganti karakter pengirim untuk chat clan lain."
                    : "Belum ada obrolan di clan " + clanName + ". Sapa anggota clan!");
            empty.setTextColor(Ui.col(activity, R.color.text_dim));
            empty.setTextSize(14);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, Ui.dp(activity, 40), 0, 0);
            Ui.font(empty, null);
            container.addView(empty, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (atBottom) {
            // Posted so the scroll runs after the new children are laid out; scrolling at once
            // would use the old height.
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    private View messageView(ChatMessage m) {
        int vPad = Ui.dp(activity, 12);
        // Nilai at kecil dianggap detik Unix dan diubah ke milidetik.
        long atMs = m.at > 10_000_000_000L ? m.at : m.at * 1000L;
        String time = timeFormat.format(new Date(atMs));

        // System messages return early as a centred bubble with no avatar or meta line, whoever
        // sent them.
        if (m.isSystem()) {
            // Pesan admin/sistem: bubble di tengah.
            TextView sys = new TextView(activity);
            sys.setText(Emoticons.render(activity, m.text, Ui.dp(activity, 18)));
            sys.setTextColor(Ui.col(activity, R.color.gold_light));
            sys.setTextSize(12);
            sys.setGravity(Gravity.CENTER);
            sys.setBackgroundResource(R.drawable.bubble_system);
            sys.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 12), Ui.dp(activity, 8));
            sys.setMaxWidth(Ui.dp(activity, 300));
            Ui.font(sys, "bold");
            LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wrap.gravity = Gravity.CENTER_HORIZONTAL;
            wrap.topMargin = vPad;
            sys.setLayoutParams(wrap);
            return sys;
        }

        // Decides the layout: own messages sit on the right without an avatar, others on the left
        // with one.
        boolean mine = isMine(m.from);

        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);

        // Baris keterangan: pengirim/tujuan dan jam
        TextView meta = new TextView(activity);
        meta.setTextSize(12);
        Ui.font(meta, "bold");

        // Pesan yang hanya berisi emoticon tampil besar tanpa bubble.
        boolean bigEmoji = Emoticons.onlyEmoticons(m.text);

        TextView body = new TextView(activity);
        // Emoticons are drawn at 44dp when the text holds only emoticons and at 22dp otherwise; in
        // the large case the bubble background is skipped further down.
        body.setText(Emoticons.render(activity, m.text, Ui.dp(activity, bigEmoji ? 44 : 22)));
        body.setTextSize(14);
        body.setLineSpacing(0, 1.15f);
        body.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 10), Ui.dp(activity, 12), Ui.dp(activity, 10));
        body.setMaxWidth(Ui.dp(activity, 270));
        Ui.font(body, null);

        LinearLayout.LayoutParams wl;
        if (mine) {
            // Own PMs show their recipient, for example "ke Kara · 14:05"; other own messages show
            // just the time.
            meta.setText((m.isPm() && !TextUtils.isEmpty(m.to) ? "ke " + m.to + " · " : "") + time);
            meta.setTextColor(Ui.col(activity, R.color.text_dim));
            body.setTextColor(Ui.col(activity, R.color.on_gold));
            if (bigEmoji) body.setPadding(0, Ui.dp(activity, 2), 0, 0);
            else body.setBackgroundResource(R.drawable.bubble_mine);
            wrap.setGravity(Gravity.RIGHT);
            wrap.addView(meta);
            wrap.addView(body, margin(ViewGroup.LayoutParams.WRAP_CONTENT, 4));
            wl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            wl.topMargin = vPad;
            wrap.setLayoutParams(wl);
            return wrap;
        }

        // Only the sender name is coloured; the channel tag and time keep the dim meta colour, for
        // example "Kara  ·  clan · 14:05".
        SpannableStringBuilder metaText = new SpannableStringBuilder(m.from);
        metaText.setSpan(new ForegroundColorSpan(Ui.col(activity, R.color.teal_light)),
                0, metaText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        metaText.append(m.isPm() ? "  ·  pesan pribadi · "
                : m.isClan() ? "  ·  clan · "
                : "  ·  ")
                .append(time);
        meta.setText(metaText);
        meta.setTextColor(Ui.col(activity, R.color.text_dim));
        body.setTextColor(Ui.col(activity, R.color.text));
        if (bigEmoji) body.setPadding(0, Ui.dp(activity, 2), 0, 0);
        else body.setBackgroundResource(R.drawable.bubble_other);
        wrap.addView(meta);
        wrap.addView(body, margin(ViewGroup.LayoutParams.WRAP_CONTENT, 4));

        // Messages from others sit in a bottom-aligned row that puts a 32dp initial avatar before
        // the text column.
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.BOTTOM);
        TextView avatar = new TextView(activity);
        avatar.setText(initial(m.from));
        avatar.setGravity(Gravity.CENTER);
        avatar.setTextColor(Ui.col(activity, R.color.teal_light));
        avatar.setTextSize(14);
        avatar.setBackgroundResource(R.drawable.avatar_teal);
        Ui.font(avatar, "display");
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(Ui.dp(activity, 32), Ui.dp(activity, 32));
        al.rightMargin = Ui.dp(activity, 10);
        row.addView(avatar, al);
        row.addView(wrap);
        wl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wl.topMargin = vPad;
        row.setLayoutParams(wl);
        return row;
    }

    /**
     * Layout params with the given width, wrap-content height and a top margin in dp.
     */
    private LinearLayout.LayoutParams margin(int width, int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(activity, topDp);
        return lp;
    }

    private static String initial(String name) {
        // " kara" gives "K"; null or blank gives "?". The upper-casing uses the ROOT locale so it
        // does not depend on the device language.
        String n = name == null ? "" : name.trim();
        return n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    private static String enc(String s) throws IOException {
        // Null becomes an empty value, and the text is form-encoded as UTF-8 for both query
        // strings and the send body.
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}

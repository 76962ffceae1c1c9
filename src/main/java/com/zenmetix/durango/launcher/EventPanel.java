/*
 * Drives the event tab. It shows a list of event cards built from Events, and opening a card swaps
 * the list for a detail view. Events come first from JSON cached in SharedPreferences, or from the
 * built-in schedule. A background fetch later replaces them, caches the raw body and re-renders
 * only while no detail is open. A RaidPanel given to attachRaid supplies the token for the
 * Halloween and fishing sub-panels and reports its status back through raidStatus, which recolours
 * the raid card's chip. open() and close() keep the list, detail, info and sub-panel visibilities
 * consistent, with the open field recording the item on screen.
 */
package com.zenmetix.durango.launcher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Tab "Event": daftar kartu event, lalu detail raid/elite, Halloween, Festival Memancing atau info. */
final class EventPanel {
    /**
     * Ten minutes. setShown fetches only when the last attempt is older than this, and lastFetch
     * is stamped when an attempt starts, so failed attempts also count.
     */
    private static final long REFRESH_MS = 10 * 60 * 1000L;

    /**
     * Used only by the info detail's call-to-action button, to open the item's https link.
     */
    interface Host { void openUrl(String url); }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout list, halloweenBox, fishingBox;
    private final View detail, info, raidTabs;
    private final TextView detailTitle;
    private final TextView infoWhen, infoBody;
    private final FocalImageView infoArt;
    private final Button infoCta;

    /**
     * Never null: it starts as cached(), which falls back to the built-in events, and is replaced
     * only by a non-empty fetch result or by the built-ins.
     */
    private Events events;
    /**
     * The item whose detail is showing, or null while the list is visible; list re-renders are
     * skipped while it is set.
     */
    private Events.Item open;
    /**
     * Blocks a second fetch thread while one is in flight; it is cleared on the main thread.
     */
    private boolean loading;
    private long lastFetch;
    private boolean shown;

    // Raid status from raidStatus(); drives the raid card's chip.
    private String raidChip, raidLine;
    private boolean raidLive;
    private RaidPanel raid;
    private HalloweenPanel halloween;
    private FishingPanel fishing;

    /**
     * Shows the cached or built-in events at once. The network is not touched until
     * setShown(true).
     */
    EventPanel(Activity activity, View root, SharedPreferences prefs, Host host) {
        this.activity = activity;
        this.prefs = prefs;
        this.host = host;
        list = root.findViewById(R.id.event_list);
        detail = root.findViewById(R.id.event_detail);
        info = root.findViewById(R.id.event_info);
        raidTabs = root.findViewById(R.id.raid_tabs);
        detailTitle = root.findViewById(R.id.txt_event_detail_title);
        infoWhen = root.findViewById(R.id.txt_event_info_when);
        infoBody = root.findViewById(R.id.txt_event_info_body);
        infoArt = root.findViewById(R.id.event_info_art);
        infoCta = root.findViewById(R.id.btn_event_info_cta);
        halloweenBox = root.findViewById(R.id.halloween_box);
        fishingBox = root.findViewById(R.id.fishing_box);
        root.findViewById(R.id.btn_event_back).setOnClickListener(v -> close());
        root.findViewById(R.id.btn_raid_refresh).setOnClickListener(v -> refresh());
        events = cached();
        render();
    }

    /** Connects (or, with null, disconnects) the raid session and rebuilds the event sub-panels. */
    void attachRaid(RaidPanel panel) {
        // The previous panel is hidden and its owner back-reference cleared so it no longer
        // reports into this tab. Re-attaching the same panel skips this.
        if (raid != null && raid != panel) { raid.setShown(false); raid.owner = null; }
        raid = panel;
        if (panel != null) panel.owner = this;
        if (halloween != null) halloween.hide();
        // Halloween and fishing panels are rebuilt on every attach with the new panel's token, so
        // they are non-null exactly when raid is. open() relies on this.
        halloween = panel == null ? null : new HalloweenPanel(activity, halloweenBox, panel.token());
        if (fishing != null) fishing.hide();
        fishing = panel == null ? null : new FishingPanel(activity, fishingBox, panel.token());
        ChristmasPanel.attach(activity, fishingBox, panel);
        if (panel == null) {
            // No session: leave any non-info detail and fall back to the list. Info events stay open.
            raidLine = null;
            raidChip = null;
            raidLive = false;
            if (open != null && !Events.INFO.equals(open.type)) close();
        }
        render();
    }

    /**
     * lastFetch starts at 0, so the first show always fetches.
     */
    void setShown(boolean value) {
        shown = value;
        if (value && System.currentTimeMillis() - lastFetch > REFRESH_MS) fetch();
        if (raid != null) raid.setShown(value);
    }

    /** Back gesture: closes the open detail, if any. */
    boolean back() {
        if (open == null) return false;
        close();
        return true;
    }

    /** Opens the detail of the given event type, falling back to the built-in events. */
    void openType(String type) {
        // The first match in the current events wins. Built-in items are searched only when none
        // matches, and nothing opens if neither has the type.
        for (Events.Item item : events.items) {
            if (!type.equals(item.type)) continue;
            open(item);
            return;
        }
        for (Events.Item item : Events.builtin().items) {
            if (!type.equals(item.type)) continue;
            open(item);
        }
    }

    /**
     * The card updates now only when the list is visible. Otherwise close() re-renders it with the
     * stored values.
     */
    void raidStatus(String chip, String line, boolean live) {
        raidChip = chip;
        raidLine = line;
        raidLive = live;
        if (open == null) render(); // banner reflects status as soon as it arrives
    }

    /** Refresh the detail the user is actually inside. */
    private void refresh() {
        // ChristmasPanel gets the first chance to refresh. After it, an open Halloween or fishing
        // detail refreshes its own panel, and raid or elite refreshes the raid panel. The list or
        // an info detail refetches the event feed.
        if (ChristmasPanel.refresh(open)) return;
        if (open != null && halloween != null && Events.HALLOWEEN.equals(open.type)) halloween.refresh();
        else if (open != null && fishing != null && Events.FISHING.equals(open.type)) fishing.refresh();
        else if (open != null && raid != null && !Events.INFO.equals(open.type)) raid.refresh();
        else fetch();
    }

    /**
     * Parsing with the current time drops items ended more than 14 days ago. An empty, missing or
     * unparsable cache falls back to the built-in events.
     */
    private Events cached() {
        String saved = prefs.getString("events_json", null);
        if (saved != null) {
            try {
                Events parsed = Events.parse(saved, System.currentTimeMillis());
                if (!parsed.items.isEmpty()) return parsed;
            } catch (Exception ignored) {
                // bundled fallback
            }
        }
        return Events.builtin();
    }

    /**
     * The request runs on a named background thread and the outcome is applied on the main thread.
     * A 200 with items replaces and caches the events, and a 404 reverts to the built-ins and
     * clears the cache. Any other code, an exception or an empty list keeps the current events.
     */
    private void fetch() {
        if (loading) return;
        loading = true;
        lastFetch = System.currentTimeMillis();
        new Thread(() -> {
            Events next = null;
            String raw = null;
            boolean missing = false;
            try {
                Http.Reply page = NewsLang.getEvents(activity,
                        Config.EVENTS_URL, new String[0]);
                if (page.code == 200) {
                    next = Events.parse(page.body, System.currentTimeMillis());
                    raw = page.body;
                } else missing = page.code == 404;
            } catch (Exception ignored) {
                // keep last good events
            }
            // Copies into effectively-final locals so the main-thread lambda can capture them.
            Events parsed = next;
            String saved = raw;
            boolean absent = missing;
            main.post(() -> {
                loading = false;
                // A 200 whose items are all filtered out is treated like a failure: nothing is
                // replaced or cached.
                if (parsed != null && !parsed.items.isEmpty()) {
                    events = parsed;
                    prefs.edit().putString("events_json", saved).apply();
                } else if (absent) {
                    events = Events.builtin();
                    prefs.edit().remove("events_json").apply();
                }
                // An open detail is left alone; close() renders the new list later.
                if (open == null) render();
            });
        }, "nf-events").start();
    }

    /**
     * Rebuilds every card from scratch. One timestamp is shared so all cards judge upcoming and
     * ended against the same moment.
     */
    private void render() {
        list.removeAllViews();
        long now = System.currentTimeMillis();
        for (Events.Item item : events.items) list.addView(card(item, now));
    }

    /**
     * Layers, bottom to top: artwork, gradient shade, status chip at top left, and a title,
     * summary and meta column pinned to the bottom. -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private View card(Events.Item item, long now) {
        FrameLayout card = new FrameLayout(activity);
        card.setBackgroundResource(R.drawable.card_round);
        card.setClipToOutline(true);

        FocalImageView art = new FocalImageView(activity);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); // the card's description carries the text
        Art.show(art, item.image, "event", item.id);
        art.setFocus(0.5f, 0.45f);
        card.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity);
        shade.setBackgroundResource(R.drawable.grad_card);
        card.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        // Status chip in the top-left corner.
        String[] status = status(item, now);
        TextView badge = text(status[0], 13, 0, "display");
        badge.setTextColor(Color.parseColor(status[2]));
        badge.setBackground(Ui.brush(activity, R.drawable.dg_brush_bar, Color.parseColor(status[1])));
        badge.setLetterSpacing(0.1f);
        badge.setPadding(dp(10), dp(3), dp(18), dp(3));
        FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2);
        badgeLp.leftMargin = dp(14);
        badgeLp.topMargin = dp(14);
        card.addView(badge, badgeLp);

        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(16), 0, dp(16), dp(14));
        TextView title = text(item.title, 22, R.color.cream, "display");
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        TextView summary = text(item.summary, 13, R.color.text_soft, null);
        summary.setMaxLines(3);
        summary.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams summaryLp = new LinearLayout.LayoutParams(-1, -2);
        summaryLp.topMargin = dp(2);
        text.addView(summary, summaryLp);
        TextView meta = text(status[3], 12, R.color.gold_light, "bold");
        meta.setMaxLines(2);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-1, -2);
        metaLp.topMargin = dp(6);
        text.addView(meta, metaLp);
        card.addView(text, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        card.setForeground(activity.getDrawable(android.R.drawable.list_selector_background));
        card.setClickable(true);
        // The artwork is hidden from accessibility, so this description is what a screen reader
        // announces.
        card.setContentDescription(status[0] + ", " + item.title + ", " + status[3]);
        card.setOnClickListener(v -> open(item));
        // Ended items stay clickable but are dimmed to 60%.
        card.setAlpha(item.ended(now) ? 0.6f : 1f);

        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
        card.setMinimumHeight(dp(196));
        cardLp.bottomMargin = dp(12);
        card.setLayoutParams(cardLp);
        return card;
    }

    /**
     * Checks run in order: raid, elite, upcoming, ended, then ongoing. For example, an info item
     * starting tomorrow gets "SEGERA" with "Mulai " plus the formatted start. Without raidStatus,
     * a raid card reads "RAID" in orange. Once reported, live is red, "LIBUR" grey and any other
     * chip yellow.
     */
    private String[] status(Events.Item item, long now) {
        if (Events.RAID.equals(item.type)) {
            // The raid chip follows the status reported through raidStatus(); without one it shows "RAID".
            if (raidChip == null) return new String[]{"RAID", "#FF8A4C", "#2A0F02", item.schedule};
            // An empty reported line falls back to the item's fixed schedule text.
            String line = TextUtils.isEmpty(raidLine) ? item.schedule : raidLine;
            if (raidLive) return new String[]{raidChip, "#E3604E", "#1A0A0D", line};
            boolean shut = "LIBUR".equals(raidChip);
            return new String[]{raidChip, shut ? "#5A606B" : "#FFCF5C", shut ? "#ECECEC" : "#1A1917", line};
        }
        if (Events.ELITE.equals(item.type)) return new String[]{"AKTIF", "#8FBF6A", "#16240F", item.schedule};
        if (item.upcoming(now)) {
            return new String[]{"SEGERA", "#FFCF5C", "#1A1917", "Mulai " + when(item.start)};
        }
        if (item.ended(now)) return new String[]{"SELESAI", "#5A606B", "#ECECEC", "Berakhir " + when(item.end)};
        // An ongoing item with an end shows "Sampai" plus that time. Without an end it shows the
        // schedule text.
        String window = item.end > 0 ? "Sampai " + when(item.end) : item.schedule;
        return new String[]{"BERLANGSUNG", "#8FBF6A", "#16240F", TextUtils.isEmpty(window) ? item.schedule : window};
    }

    /**
     * Formats in Jakarta time with the Indonesian locale; epoch 0, for example, gives "1 Jan 1970,
     * 07:00 WIB".
     */
    private static String when(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy, HH:mm", new Locale("id", "ID"));
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(new Date(millis)) + " WIB";
    }

    /**
     * Every type but info is refused with a toast while no raid panel is attached, leaving state
     * unchanged. Otherwise all sub-panels are hidden first and one branch then fills the detail.
     */
    private void open(Events.Item item) {
        // Every type except info needs the connected raid session.
        boolean insideRaid = !Events.INFO.equals(item.type);
        if (insideRaid && raid == null) {
            Toast.makeText(activity, "Masuk dulu untuk melihat " + item.title + ".", Toast.LENGTH_SHORT).show();
            return;
        }
        open = item;
        detailTitle.setText(item.title);
        list.setVisibility(View.GONE);
        raidTabs.setVisibility(View.GONE);
        if (halloween != null) halloween.hide();
        if (fishing != null) fishing.hide();
        ChristmasPanel.hideAll();
        // Each event type renders into its own panel.
        if (ChristmasPanel.open(item, info, raid)) {
            // handled by ChristmasPanel
        } else if (Events.FISHING.equals(item.type)) {
            info.setVisibility(View.GONE);
            raid.closeDetail();
            fishing.show(TextUtils.isEmpty(item.body) ? item.summary : item.body);
        } else if (Events.HALLOWEEN.equals(item.type)) {
            info.setVisibility(View.GONE);
            raid.closeDetail();
            halloween.show();
        } else if (insideRaid) {
            info.setVisibility(View.GONE);
            // open the requested RAID/ELITE sub-panel
            raid.openDetail(Events.ELITE.equals(item.type));
        } else {
            if (raid != null) raid.closeDetail();
            showInfo(item);
        }
        // Fades the detail in from transparent over 180 ms.
        detail.setAlpha(0f);
        detail.setVisibility(View.VISIBLE);
        detail.animate().alpha(1f).setDuration(180).start();
        ((View) list.getParent().getParent()).scrollTo(0, 0);
    }

    /**
     * The chip's background colour doubles as the text colour of the when line. The button appears
     * only when parsing accepted an https link, and its listener is replaced on each open.
     */
    private void showInfo(Events.Item item) {
        String[] status = status(item, System.currentTimeMillis());
        Art.show(infoArt, item.image, "event", item.id);
        infoArt.setFocus(0.5f, 0.45f);
        infoWhen.setText(status[0] + "  ·  " + status[3]);
        infoWhen.setTextColor(Color.parseColor(status[1]));
        infoBody.setText(TextUtils.isEmpty(item.body) ? item.summary : item.body);
        if (item.ctaUrl != null) {
            infoCta.setText(item.ctaLabel);
            infoCta.setVisibility(View.VISIBLE);
            infoCta.setOnClickListener(v -> host.openUrl(item.ctaUrl));
        } else {
            infoCta.setVisibility(View.GONE);
        }
        info.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing open first lets raidStatus and fetch render the list again. The render here picks
     * up any status or events that arrived while the detail was open.
     */
    private void close() {
        open = null;
        if (raid != null) raid.closeDetail();
        if (halloween != null) halloween.hide();
        if (fishing != null) fishing.hide();
        detail.setVisibility(View.GONE);
        info.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        render();
    }

    private int dp(float value) {
        return Ui.dp(activity, value);
    }

    /**
     * A colour of 0 keeps the TextView's default text colour; sp is the size in scaled pixels.
     */
    private TextView text(String value, int sp, int color, String font) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        if (color != 0) view.setTextColor(Ui.col(activity, color));
        Ui.font(view, font);
        return view;
    }
}

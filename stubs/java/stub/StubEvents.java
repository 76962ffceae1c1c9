package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the launcher's game server: the event page's calls. The events feed,
 * the raid status (from a weekly schedule), the elite islands with their kills and drops, the
 * fishing shop (each account its own points and orders), Halloween and Christmas. Seeded from
 * stubs/data/events.json (the feed) and events-state.json; an account with no characters yet has
 * gathered no points, pumpkins or gifts.
 */
public final class StubEvents {
    private static final ZoneId WIB = ZoneId.of("Asia/Jakarta");

    /** When set (by a test), the events feed answers 404. */
    public static volatile boolean feedMissing;

    private static JSONObject state;
    /** Elite island id to its respawn time (epoch s; not in the future = alive). */
    private static final Map<String, Long> respawn = new ConcurrentHashMap<>();
    /** Fishing shop state by account email. */
    private static final Map<String, JSONObject> fishing = new ConcurrentHashMap<>();

    private StubEvents() {}

    static void seed() throws Exception {
        feedMissing = false;
        state = new JSONObject(StubServer.dataText("events-state.json"));
        respawn.clear();
        fishing.clear();
        JSONArray islands = state.getJSONObject("elite").getJSONArray("islands");
        for (int i = 0; i < islands.length(); i++) {
            respawn.put(islands.getJSONObject(i).getString("id"), now() + islands.getJSONObject(i).optLong("respawn_in") * 60);
        }
        StubServer.route("/download/android/events.json", c ->
                feedMissing ? null : StubServer.json(200, StubServer.dataText("events.json")));
        StubServer.route("/raid.json", c -> StubServer.json(200, raid()));
        StubServer.route("/launcher/elite", c -> signedIn(c, a -> elite()));
        StubServer.route("/launcher/elite/kills", c -> signedIn(c, StubEvents::kills));
        StubServer.route("/launcher/elite/drops", c -> signedIn(c, StubEvents::drops));
        StubServer.route("/launcher/fishing", c -> signedIn(c, StubEvents::fishing));
        StubServer.route("/launcher/fishing/buy", c -> "POST".equals(c.method) ? buy(c) : null);
        StubServer.route("/launcher/halloween", c -> signedIn(c, a -> gathered(a, "halloween", "pumpkins")));
        StubServer.route("/launcher/christmas", c -> signedIn(c, a -> gathered(a, "christmas", "gifts")));
    }

    private interface Body { Object of(JSONObject account) throws Exception; }

    /** 401 without a session, 404 for an account not active in the game, else 200 with the body. */
    private static StubServer.Reply signedIn(StubServer.Call c, Body body) throws Exception {
        JSONObject account = Accounts.of(c.token());
        if (account == null) return StubServer.error(401, "session expired");
        if (!account.optBoolean("active")) return StubServer.error(404, "not active");
        synchronized (StubEvents.class) { return StubServer.json(200, body.of(account)); }
    }

    /** Moves the raid to every day at the given WIB hour, so that one runs now (for a test). */
    public static synchronized void raidEveryDayAt(int hour) throws Exception {
        state.getJSONObject("raid").put("days", new JSONArray("[1,2,3,4,5,6,7]")).put("hour", hour);
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** The raid that runs now or the next one, from the weekly days and hour in WIB. */
    private static JSONObject raid() throws Exception {
        JSONObject r = state.getJSONObject("raid");
        JSONObject out = new JSONObject().put("boss", r.getString("boss")).put("active", false).put("next_at", 0)
                .put("top_balances", r.getJSONArray("top_balances"));
        long now = now(), length = r.getLong("minutes") * 60, max = r.getLong("hp_max");
        LocalDate today = LocalDate.now(WIB);
        for (int d = -1; d <= 7; d++) {
            LocalDate day = today.plusDays(d);
            boolean raidDay = false;
            for (int i = 0; i < r.getJSONArray("days").length(); i++) raidDay |= r.getJSONArray("days").getInt(i) == day.getDayOfWeek().getValue();
            if (!raidDay) continue;
            long start = day.atTime(r.getInt("hour"), 0).atZone(WIB).toEpochSecond();
            if (start <= now && now < start + length) {
                // The boss loses its HP as the hour runs out.
                out.put("active", true).put("ends_at", start + length).put("hp_max", max)
                        .put("hp", max * (start + length - now) / length);
            } else if (start > now) {
                return out.put("next_at", start);
            }
        }
        return out;
    }

    private static JSONObject elite() throws Exception {
        JSONArray islands = new JSONArray();
        JSONArray seeded = state.getJSONObject("elite").getJSONArray("islands");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject island = new JSONObject(seeded.getJSONObject(i).toString());
            long at = respawn.get(island.getString("id"));
            boolean alive = at <= now();
            islands.put(island.put("alive", alive).put("respawn_at", alive ? 0 : at).put("players", alive ? island.optInt("players") : 0));
        }
        return new JSONObject().put("now", now()).put("islands", islands);
    }

    /** The kills, each row marked mine when it is one of the account's characters; gems this week summed. */
    private static JSONObject kills(JSONObject account) throws Exception {
        Set<String> mine = names(account);
        JSONArray kills = new JSONArray();
        int gems = 0;
        JSONArray seeded = new JSONArray(state.getJSONObject("elite").getJSONArray("kills").toString());
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject kill = seeded.getJSONObject(i).put("at", now() - seeded.getJSONObject(i).getLong("ago") * 60);
            for (int j = 0; j < kill.getJSONArray("rows").length(); j++) {
                JSONObject row = kill.getJSONArray("rows").getJSONObject(j);
                row.put("mine", mine.contains(row.getString("name")));
                if (row.getBoolean("mine")) { kill.put("me", row); gems += row.optInt("gem"); }
            }
            kills.put(kill);
        }
        return new JSONObject().put("gem_week", gems).put("kills", kills);
    }

    private static JSONObject drops(JSONObject account) throws Exception {
        Set<String> mine = names(account);
        JSONArray recent = new JSONArray(state.getJSONObject("elite").getJSONArray("recent").toString());
        JSONArray kills = state.getJSONObject("elite").getJSONArray("kills");
        // Each hunter of a kill is one roll for its boss's reins.
        Map<String, JSONObject> perBoss = new LinkedHashMap<>();
        int rolls = 0;
        for (int i = 0; i < kills.length(); i++) {
            int n = kills.getJSONObject(i).getJSONArray("rows").length();
            JSONObject boss = boss(perBoss, kills.getJSONObject(i).getString("boss"));
            boss.put("rolls", boss.getInt("rolls") + n);
            rolls += n;
        }
        boolean won = false;
        for (int i = 0; i < recent.length(); i++) {
            JSONObject drop = recent.getJSONObject(i);
            drop.put("at", now() - drop.getLong("ago") * 60).put("mine", mine.contains(drop.getString("name")));
            won |= drop.getBoolean("mine");
            JSONObject boss = boss(perBoss, drop.getString("boss"));
            boss.put("drops", boss.getInt("drops") + 1);
        }
        return new JSONObject().put("week_drops", recent.length()).put("week_rolls", rolls).put("my_won", won)
                .put("recent", recent).put("per_boss", new JSONArray(perBoss.values()));
    }

    private static JSONObject boss(Map<String, JSONObject> perBoss, String name) throws Exception {
        if (!perBoss.containsKey(name)) perBoss.put(name, new JSONObject().put("boss", name).put("rolls", 0).put("drops", 0));
        return perBoss.get(name);
    }

    private static Set<String> names(JSONObject account) throws Exception {
        Set<String> out = new HashSet<>();
        JSONArray chars = account.getJSONArray("characters");
        for (int i = 0; i < chars.length(); i++) out.add(chars.getJSONObject(i).getString("name"));
        return out;
    }

    /** The event's state, with none of its count for an account with no characters yet. */
    private static JSONObject gathered(JSONObject account, String event, String count) throws Exception {
        JSONObject s = state.getJSONObject(event);
        return Accounts.noCharacters(account) ? new JSONObject(s.toString()).put(count, 0) : s;
    }

    /** The account's shop, made from the seed on first use; titles follow the points earned. */
    private static JSONObject fishing(JSONObject account) throws Exception {
        JSONObject shop = fishing.get(account.getString("email"));
        if (shop == null) {
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            ZonedDateTime day = LocalDate.now(WIB).atStartOfDay(WIB);
            shop = new JSONObject(state.getJSONObject("fishing").toString()).put("orders", new JSONArray())
                    .put("event_start", f.format(day.minusDays(3))).put("event_end", f.format(day.plusDays(7)))
                    .put("shop_end", f.format(day.plusDays(10)));
            if (Accounts.noCharacters(account)) shop.put("balance", 0).put("today", 0).put("lifetime", 0);
            fishing.put(account.getString("email"), shop);
        }
        JSONArray titles = shop.getJSONArray("titles");
        for (int i = 0; i < titles.length(); i++) titles.getJSONObject(i).put("progress", shop.getInt("lifetime"));
        return shop;
    }

    /** Spends the account's points on an offer and puts an order in its mailbox; refuses with a message. */
    private static StubServer.Reply buy(StubServer.Call c) throws Exception {
        JSONObject account = Accounts.of(c.token());
        if (account == null) return StubServer.error(401, "session expired");
        if (!account.optBoolean("active")) return StubServer.error(404, "not active");
        synchronized (StubEvents.class) {
            JSONObject shop = fishing(account), offer = null;
            JSONArray offers = shop.getJSONArray("offers");
            for (int i = 0; i < offers.length(); i++) if (offers.getJSONObject(i).getString("code").equals(c.f("code"))) offer = offers.getJSONObject(i);
            String refusal = offer == null ? "Barang itu tidak ada di toko."
                    : !shop.getBoolean("shop_open") ? "Toko Pancing sudah tutup."
                    : offer.getInt("limit") > 0 && offer.optInt("bought") >= offer.getInt("limit") ? "Batas tukar " + offer.getString("label") + " sudah tercapai."
                    : offer.getInt("cost") > shop.getInt("balance") ? "Poin Sisik tidak cukup: " + offer.getString("label")
                            + " butuh " + offer.getInt("cost") + ", poinmu " + shop.getInt("balance") + "."
                    : null;
            if (refusal != null) return StubServer.json(400, new JSONObject().put("message", refusal));
            shop.put("balance", shop.getInt("balance") - offer.getInt("cost"));
            offer.put("bought", offer.optInt("bought") + 1);
            shop.getJSONArray("orders").put(new JSONObject().put("code", offer.getString("code"))
                    .put("label", offer.getString("label")).put("cost", offer.getInt("cost")).put("at", now()).put("status", "mail"));
            return StubServer.json(200, new JSONObject().put("message", offer.getString("label") + " dikirim ke kotak surat game."));
        }
    }
}

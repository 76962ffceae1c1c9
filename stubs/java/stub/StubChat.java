package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the launcher's game server: the chat (/durango-chat/*, /durango-auth/me)
 * and the account's characters with friends and clan (/launcher/account). Online players and messages
 * are seeded from stubs/data/chat.json and kept in memory, the clans are Clans'; a send joins what is
 * served. An account with no characters yet (a new one) reads an empty list, no clan, and may not send.
 */
public final class StubChat {
    private static JSONArray players;
    /** Global, system and whisper lines, oldest first, each with its rising seq. */
    private static final List<JSONObject> MESSAGES = new ArrayList<>();
    private static long seq;

    private StubChat() {}

    static synchronized void seed() throws Exception {
        JSONObject d = new JSONObject(StubServer.dataText("chat.json"));
        players = d.getJSONArray("players");
        MESSAGES.clear();
        JSONArray m = d.getJSONArray("messages");
        for (int i = 0; i < m.length(); i++) {
            JSONObject o = m.getJSONObject(i);
            add(o.getString("channel"), o.getString("from"), o.optString("to"), o.getString("text"));
        }
        StubServer.route("/durango-chat/characters", StubChat::characters);
        StubServer.route("/durango-auth/me", StubChat::characters);
        StubServer.route("/durango-chat/players", c -> StubServer.json(200, new JSONObject().put("players", players)));
        StubServer.route("/durango-chat/messages", StubChat::messages);
        StubServer.route("/durango-chat/clan", StubChat::clan);
        StubServer.route("/durango-chat/send", StubChat::send);
        StubServer.route("/launcher/account", StubChat::account);
    }

    /** A global line from another player, as if sent from the game. */
    public static synchronized void post(String from, String text) throws Exception {
        add("global", from, "", text);
    }

    private static void add(String channel, String from, String to, String text) throws Exception {
        MESSAGES.add(new JSONObject().put("seq", ++seq).put("at", System.currentTimeMillis() / 1000)
                .put("channel", channel).put("from", from).put("to", to).put("text", text));
    }

    private static synchronized StubServer.Reply characters(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi tidak valid.");
        return StubServer.json(200, new JSONObject().put("email", a.getString("email")).put("characters", a.getJSONArray("characters")));
    }

    /** The newest lines first; whispers only to or from the caller's characters. */
    private static synchronized StubServer.Reply messages(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null && c.token() != null) return StubServer.error(401, "Sesi tidak valid.");
        int limit = c.q("limit").isEmpty() ? 60 : Integer.parseInt(c.q("limit"));
        JSONArray out = new JSONArray();
        for (int i = MESSAGES.size() - 1; i >= 0 && out.length() < limit; i--) {
            JSONObject m = MESSAGES.get(i);
            if (!"whisper".equals(m.getString("channel")) || a != null && (own(a, "", m.getString("from")) != null
                    || own(a, "", m.getString("to")) != null)) out.put(m);
        }
        return StubServer.json(200, new JSONObject().put("entries", out));
    }

    private static synchronized StubServer.Reply clan(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi tidak valid.");
        JSONObject me = own(a, c.q("sender_id"), null);
        if (me == null && !Accounts.noCharacters(a)) return StubServer.error(403, "Bukan karaktermu.");
        JSONObject clan = me == null ? null : Clans.of(me.getString("entity_id"));
        return StubServer.json(200, new JSONObject()
                .put("clan", clan == null ? JSONObject.NULL : new JSONObject().put("name", clan.getString("name")))
                .put("entries", clan == null ? new JSONArray() : clan.getJSONArray("entries")));
    }

    private static synchronized StubServer.Reply send(StubServer.Call c) throws Exception {
        if (!"POST".equals(c.method)) return null;
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi tidak valid.");
        if (Accounts.noCharacters(a)) return StubServer.error(403, "Akun ini belum punya karakter.");
        JSONObject me = own(a, c.f("sender_id"), c.f("sender"));
        if (me == null) return StubServer.error(403, "Karakter pengirim bukan milik akun ini.");
        String text = c.f("text").trim(), from = me.getString("name");
        if (text.isEmpty()) return StubServer.error(400, "Pesan kosong.");
        int heard;
        if ("global".equals(c.f("mode"))) {
            add("global", from, "", text);
            heard = players.length();
        } else if ("whisper".equals(c.f("mode"))) {
            JSONObject to = online(c.f("entity_id"));
            if (to == null) return StubServer.error(404, "Pemain tidak sedang online.");
            add("whisper", from, to.getString("name"), text);
            heard = 1;
        } else if ("clan".equals(c.f("mode"))) {
            JSONObject clan = Clans.of(me.getString("entity_id"));
            if (clan == null) return StubServer.error(403, from + " belum bergabung dengan clan.");
            Clans.say(clan.getString("id"), new JSONObject().put("at", System.currentTimeMillis() / 1000)
                    .put("from", from).put("text", text));
            heard = onlineMembers(clan);
        } else {
            return StubServer.error(400, "Mode tidak dikenal.");
        }
        return StubServer.json(200, new JSONObject().put("ok", true).put("heard", heard));
    }

    /** The account's characters, friends and the clan one of its characters is in. */
    private static synchronized StubServer.Reply account(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi tidak valid.");
        if (!a.optBoolean("active")) return StubServer.error(404, "Akun belum aktif.");
        JSONArray chars = a.getJSONArray("characters");
        JSONObject clan = null;
        for (int i = 0; i < chars.length() && clan == null; i++) clan = Clans.of(chars.getJSONObject(i).getString("entity_id"));
        JSONObject out = new JSONObject()
                .put("slots", new JSONObject().put("used", chars.length()).put("limit", 3))
                .put("characters", people(a, chars))
                .put("friends", people(a, a.optJSONArray("friends")))
                .put("clan", clan == null ? JSONObject.NULL
                        : new JSONObject().put("name", clan.getString("name")).put("members", people(a, clan.getJSONArray("members"))));
        return StubServer.json(200, out);
    }

    /**
     * Copies of the given people, online (and where) while among the players, mine when the account's,
     * last seen the seeded minutes ago ("seen_ago").
     */
    private static JSONArray people(JSONObject a, JSONArray list) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = new JSONObject(list.getJSONObject(i).toString());
            String id = p.getString("entity_id");
            JSONObject on = online(id);
            if (on != null && on.has("region")) p.put("region", on.getString("region"));
            if (p.has("seen_ago")) p.put("last_seen", System.currentTimeMillis() / 1000 - 60 * p.getLong("seen_ago"));
            out.put(p.put("online", on != null).put("mine", own(a, id, null) != null));
        }
        return out;
    }

    /** The account's character with this id, or (no id) this name; null when none. */
    private static JSONObject own(JSONObject a, String id, String name) throws Exception {
        JSONArray chars = a.getJSONArray("characters");
        for (int i = 0; i < chars.length(); i++) {
            JSONObject ch = chars.getJSONObject(i);
            if (id.isEmpty() ? ch.getString("name").equalsIgnoreCase(name) : ch.getString("entity_id").equals(id)) return ch;
        }
        return null;
    }

    private static JSONObject online(String id) throws Exception {
        for (int i = 0; i < players.length(); i++) if (players.getJSONObject(i).getString("entity_id").equals(id)) return players.getJSONObject(i);
        return null;
    }

    /** How many of the clan's members are online. */
    static synchronized int onlineMembers(JSONObject clan) throws Exception {
        int n = 0;
        JSONArray members = clan.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) if (online(members.getJSONObject(i).getString("entity_id")) != null) n++;
        return n;
    }
}

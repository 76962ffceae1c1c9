/*
 * Answers the launcher's clan faction, quest, damage board, arena, redeem, referral and mentor
 * routes from the panels.json data that seed() loads; seed() also clears each account's state and
 * the pair counter, so it must run before any route is served. Every route except the arena board
 * first looks up the account by its session token and answers 401 when there is none. Each
 * account's redeem, referral and mentor state is copied from the data the first time that account
 * uses it, then changed in memory. Clan changes are written both to Clans and to the local copy
 * through set(). Daily and weekly reset times fall at 00:00 WIB (UTC+7).
 */
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the launcher's game server: clan factions, quests, damage and arena
 * boards, redeem codes, referral and mentor. State in memory, seeded from stubs/data/panels.json;
 * the clans are Clans'.
 */
final class StubPanels {
    private static JSONObject data;
    /** Each account's redeem, referral and mentor state, by email, made from the data on first use. */
    private static final Map<String, JSONObject> STATE = new LinkedHashMap<>();
    private static int pairs;

    private StubPanels() {}

    static synchronized void seed() throws Exception {
        data = new JSONObject(StubServer.dataText("panels.json"));
        STATE.clear();
        pairs = 0;
        StubServer.route("/launcher/clan/faction", StubPanels::clan);
        StubServer.route("/launcher/clan/faction/buff", StubPanels::clan);
        StubServer.route("/launcher/quests", StubPanels::quests);
        StubServer.route("/launcher/damage", StubPanels::damage);
        StubServer.route("/arena.json", c -> StubServer.json(200, new JSONObject().put("leaderboard", arena())));
        StubServer.route("/launcher/redeem", StubPanels::redeem);
        StubServer.route("/launcher/referral", StubPanels::referral);
        StubServer.route("/launcher/referral/", StubPanels::referral);
        StubServer.route("/launcher/mentor", StubPanels::mentor);
        StubServer.route("/launcher/mentor/", StubPanels::mentor);
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** The next 00:00 WIB of a day (every 1) or of a Monday (every 7), in epoch seconds. */
    private static long nextReset(int every) {
        long day = (now() + 7 * 3600) / 86400;     // the WIB day; day 0 was a Thursday
        return (every == 1 ? day + 1 : day + 7 - (day + 3) % 7) * 86400 - 7 * 3600;
    }

    private static JSONObject state(JSONObject account) throws Exception {
        String email = account.getString("email");
        if (!STATE.containsKey(email)) {
            JSONObject seeded = data.getJSONObject("accounts").optJSONObject(email);
            STATE.put(email, new JSONObject((seeded != null ? seeded : data.getJSONObject("new_account")).toString()));
        }
        return STATE.get(email);
    }

    /** The account's character with the entity id, or null. */
    private static JSONObject character(JSONObject account, String id) {
        JSONArray chars = account.optJSONArray("characters");
        for (int i = 0; chars != null && i < chars.length(); i++) {
            if (chars.optJSONObject(i).optString("entity_id").equals(id)) return chars.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString(key).equals(value)) return list.optJSONObject(i);
        }
        return null;
    }

    private static StubServer.Reply ok(String message) throws Exception {
        return StubServer.json(200, new JSONObject().put("message", message));
    }

    // Clan: GET the page, POST a faction, POST /buff.

    private static synchronized StubServer.Reply clan(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi habis.");
        boolean post = "POST".equals(c.method);
        String id = post ? c.f("entity_id") : c.q("entity_id");
        JSONObject ch = character(a, id);
        if (ch == null) return StubServer.error(403, "Karakter ini bukan milik akunmu.");
        JSONObject clan = Clans.of(id);
        boolean buff = post && c.path.endsWith("/buff");
        boolean leader = clan != null && id.equals(clan.getString("leader"));
        boolean buffOn = clan != null && clan.optLong("buff_until") > now();
        if (buff) {
            String why = !leader ? "Hanya ketua clan yang menyalakan buff." : clan.isNull("faction") ? "Pilih faksi dulu."
                    : clan.optLong("next_reset_at") > now() ? "Buff hari ini sudah dipakai." : null;
            if (why != null) return StubServer.error(409, why);
            set(clan, "buff_until", now() + 60 * data.getInt("buff_minutes"));
            set(clan, "next_reset_at", nextReset(1));
        } else if (post) {
            String f = c.f("faction");
            String why = !leader ? "Hanya ketua clan yang memilih faksi."
                    : clan.getInt("level") < data.getInt("min_clan_level") ? "Level clan belum cukup."
                    : buffOn ? "Faksi tidak bisa diganti selama buff aktif."
                    : clan.optLong("next_change_at") > now() ? "Faksi masih terkunci."
                    : find(data.getJSONArray("factions"), "id", f) == null ? "Faksi tidak dikenal." : null;
            if (why != null) return StubServer.error(409, why);
            set(clan, "faction", Integer.parseInt(f));
            set(clan, "next_change_at", now() + 7 * 86400);
        }
        Object view = JSONObject.NULL;
        if (clan != null) view = new JSONObject(clan.toString()).put("is_leader", leader)
                .put("used_today", clan.optLong("next_reset_at") > now()).put("members", clan.getJSONArray("members").length());
        JSONObject page = new JSONObject().put("character", ch.getString("name")).put("clan", view)
                .put("min_clan_level", data.getInt("min_clan_level")).put("buff_minutes", data.getInt("buff_minutes"))
                .put("factions", data.getJSONArray("factions"));
        return StubServer.json(200, buff ? page.put("reached", StubChat.onlineMembers(clan)) : page);
    }

    /** Sets a field of the clan, in Clans and in this copy of it. */
    private static void set(JSONObject clan, String key, Object value) throws Exception {
        Clans.put(clan.getString("id"), key, value);
        clan.put(key, value);
    }

    // Quests and boards.

    private static synchronized StubServer.Reply quests(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi habis.");
        JSONArray chars = a.optJSONArray("characters");
        JSONObject ch = c.q("entity_id").isEmpty() && chars != null ? chars.optJSONObject(0) : character(a, c.q("entity_id"));
        if (Accounts.noCharacters(a)) return StubServer.error(404, "Akun ini belum punya karakter.");
        JSONObject q = ch == null ? null : data.getJSONObject("quests").optJSONObject(ch.getString("entity_id"));
        if (q == null) return StubServer.error(404, "Belum ada quest untuk karakter ini.");
        JSONObject out = new JSONObject(q.toString()).put("name", ch.getString("name"));
        out.getJSONObject("daily").put("reset_at", nextReset(1));
        out.getJSONObject("weekly").put("reset_at", nextReset(7));
        return StubServer.json(200, out);
    }

    /** Sums the hits of a board and period per player, ranked by total or best hit, with the best hit per dino. */
    private static synchronized StubServer.Reply damage(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi habis.");
        String board = c.q("board"), period = c.q("period"), metric = "best".equals(c.q("metric")) ? "best" : "total";
        Map<String, JSONObject> players = new LinkedHashMap<>(), dinos = new LinkedHashMap<>();
        JSONArray hits = data.getJSONArray("hits");
        for (int i = 0; i < hits.length(); i++) {
            JSONObject h = hits.getJSONObject(i);
            int week = h.getInt("week");
            if (h.optBoolean("raid") != "raid".equals(board) || "alpha".equals(board) && !h.optBoolean("alpha")
                    || "week".equals(period) && week != 0 || "last_week".equals(period) && week != 1) continue;
            String who = h.getString("who"), dino = h.getString("dino");
            long dmg = h.getLong("dmg");
            boolean me = a.has("characters") && find(a.getJSONArray("characters"), "name", who) != null;
            if (!players.containsKey(who)) players.put(who, new JSONObject().put("name", who).put("mine", me)
                    .put("level", data.getJSONObject("levels").optInt(who)));
            JSONObject p = players.get(who).put("total", players.get(who).optLong("total") + dmg);
            if (dmg > p.optLong("best")) p.put("best", dmg).put("best_dino", dino);
            if (dmg > (dinos.containsKey(dino) ? dinos.get(dino).getLong("best") : 0))
                dinos.put(dino, new JSONObject().put("dino", dino).put("player", who).put("mine", me).put("best", dmg));
        }
        List<JSONObject> rows = new ArrayList<>(players.values());
        rows.sort((x, y) -> Long.compare(y.optLong(metric), x.optLong(metric)));
        JSONObject out = new JSONObject().put("records", new JSONArray(dinos.values()));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("rank", i + 1);
            if (rows.get(i).optBoolean("mine") && !out.has("me")) out.put("me", rows.get(i));
        }
        return StubServer.json(200, out.put("rows", new JSONArray(rows)));
    }

    private static synchronized JSONArray arena() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("arena").length(); i++) rows.add(data.getJSONArray("arena").optJSONObject(i));
        rows.sort((x, y) -> Long.compare(y.optLong("points"), x.optLong("points")));
        return new JSONArray(rows);
    }

    // Redeem: a code of the account's email credits once.

    private static synchronized StubServer.Reply redeem(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi habis.");
        JSONArray done = state(a).getJSONArray("redeemed");
        if ("POST".equals(c.method)) {
            JSONObject ch = character(a, c.f("entity_id")), code = find(data.getJSONArray("codes"), "code", c.f("code"));
            String why = ch == null ? "Karakter ini bukan milik akunmu."
                    : code == null || !code.getString("email").equals(a.getString("email")) ? "Kode tidak dikenal."
                    : find(done, "code", c.f("code")) != null ? "Kode sudah dipakai." : null;
            if (why != null) return StubServer.error(400, why);
            done.put(new JSONObject().put("label", code.getString("label")).put("code", code.getString("code"))
                    .put("character", ch.getString("name")).put("redeemed_at", now()));
            return ok(code.getString("label") + " dikirim ke kotak surat " + ch.getString("name") + ".");
        }
        return StubServer.json(200, new JSONObject().put("email", a.getString("email")).put("valid_days", 30)
                .put("characters", a.optJSONArray("characters")).put("history", done));
    }

    // Referral: GET, POST /bind and /claim.

    private static synchronized StubServer.Reply referral(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi habis.");
        JSONObject r = state(a).getJSONObject("referral"), cfg = data.getJSONObject("referral");
        boolean canBind = r.isNull("referred_by")
                && r.getInt("joined_days_ago") < cfg.getJSONObject("rules").getInt("bind_window_days");
        JSONObject bal = r.getJSONObject("balance");
        if (c.path.endsWith("/bind")) {
            String owner = data.getJSONObject("referral_codes").optString(c.f("code"), null);
            String why = !canBind ? "Kode teman tidak bisa dipakai di akun ini." : owner == null ? "Kode tidak dikenal." : null;
            if (why != null) return StubServer.error(400, why);
            JSONArray steps = new JSONArray();
            for (int i = 0; i < cfg.getJSONArray("rewards").length(); i++) {
                int level = cfg.getJSONArray("rewards").getJSONObject(i).getInt("level");
                steps.put(new JSONObject().put("level", level).put("paid", false));
            }
            r.put("referred_by", owner).put("bound_status", "ok").put("my_milestones", steps);
            return ok("Kode dari " + owner + " dipakai. Hadiahmu dikirim ke kotak surat.");
        }
        if (c.path.endsWith("/claim")) {
            if (bal.optLong("tstone") + bal.optLong("gem") + bal.optLong("double_exp_days") == 0) {
                return StubServer.error(409, "Belum ada saldo.");
            }
            for (String k : new String[] { "tstone", "gem", "double_exp_days" }) {
                bal.put("total_" + k, bal.optLong("total_" + k) + bal.optLong(k)).put(k, 0);
            }
            return ok("Hadiah dikirim ke kotak surat.");
        }
        JSONObject out = new JSONObject(r.toString()).put("enabled", true).put("can_bind", canBind)
                .put("monthly_limit", cfg.getInt("monthly_limit")).put("bind_reward", cfg.get("bind_reward"))
                .put("rules", cfg.get("rules")).put("rewards", cfg.get("rewards"));
        return StubServer.json(200, canBind ? out : out.put("bind_blocked_reason", "Masa pakai kode teman sudah lewat."));
    }

    // Mentor: GET, POST /respond, /invite, /shop and /end.

    private static synchronized StubServer.Reply mentor(StubServer.Call c) throws Exception {
        JSONObject a = Accounts.of(c.token());
        if (a == null) return StubServer.error(401, "Sesi habis.");
        JSONObject m = state(a).getJSONObject("mentor"), cfg = data.getJSONObject("mentor"), rules = cfg.getJSONObject("rules");
        JSONArray all = m.getJSONArray("pairs"), asStudent = new JSONArray(), asMentor = new JSONArray();
        boolean student = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if ("student".equals(p.getString("role"))) asStudent.put(p); else asMentor.put(p);
            student |= "student".equals(p.getString("role")) && "active".equals(p.getString("status"));
        }
        boolean canInvite = m.getLong("cooldown_until") <= now() && !student
                && asMentor.length() < rules.getInt("max_students");
        JSONObject pts = m.getJSONObject("points"), pair = find(all, "id", c.f("pair"));
        String act = c.path.substring(c.path.lastIndexOf('/') + 1), why = null;
        if ("respond".equals(act) || "end".equals(act)) {
            if (pair == null || "respond".equals(act) && !"invited".equals(pair.getString("status"))) {
                return StubServer.error(404, "Pasangan tidak ditemukan.");
            }
            if ("respond".equals(act) && "1".equals(c.f("accept"))) pair.put("status", "active").put("days_paired", 0).put("guided_hours", 0);
            else {
                if (!"invited".equals(pair.getString("status"))) {
                    m.put("cooldown_until", now() + 86400 * rules.getLong("cooldown_days"));
                }
                for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i) == pair) all.remove(i);
            }
            // No message: the launcher shows its own text for each of these actions.
            return StubServer.json(200, new JSONObject().put("ok", true));
        } else if ("invite".equals(act)) {
            JSONObject ch = character(a, c.f("mentor_entity"));
            int level = data.getJSONObject("levels").optInt(c.f("student_name"));
            why = !canInvite ? "Belum bisa mengundang murid."
                    : ch == null || ch.getInt("level") < rules.getInt("mentor_min_level")
                    ? "Karakter ini belum bisa jadi mentor."
                    : level == 0 || level >= rules.getInt("student_max_level")
                    ? "Murid tidak ditemukan atau levelnya terlalu tinggi." : null;
            if (why == null) {
                all.put(new JSONObject().put("id", "n" + ++pairs).put("role", "mentor").put("status", "invited")
                        .put("mentor_name", ch.getString("name")).put("mentor_level", ch.getInt("level"))
                        .put("student_name", c.f("student_name")).put("student_level", level)
                        .put("invite_expires_at", now() + 3600 * rules.getLong("invite_hours")));
                return ok("Undangan dikirim ke " + c.f("student_name") + ".");
            }
        } else if ("shop".equals(act)) {
            JSONObject item = find(cfg.getJSONArray("shop"), "code", c.f("code"));
            why = item == null ? "Barang tidak dikenal."
                    : item.getLong("cost") > pts.getLong("balance") ? "Poin tidak cukup." : null;
            if (why == null) {
                pts.put("balance", pts.getLong("balance") - item.getLong("cost"));
                return ok(item.getString("label") + " dikirim ke kotak surat.");
            }
        }
        if (why != null) return StubServer.error(409, why);
        JSONArray chars = new JSONArray(), own = a.optJSONArray("characters");
        for (int i = 0; own != null && i < own.length(); i++) {
            JSONObject ch = own.getJSONObject(i);
            chars.put(new JSONObject().put("entity", ch.getString("entity_id")).put("name", ch.getString("name"))
                    .put("level", ch.getInt("level"))
                    .put("can_mentor", ch.getInt("level") >= rules.getInt("mentor_min_level")));
        }
        return StubServer.json(200, new JSONObject(cfg.toString()).put("enabled", true).put("can_invite", canInvite)
                .put("cooldown_until", m.getLong("cooldown_until")).put("points", pts).put("characters", chars)
                .put("as_student", asStudent).put("as_mentor", asMentor));
    }
}

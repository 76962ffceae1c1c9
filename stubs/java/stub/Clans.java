package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the launcher's game server: its clans, by id, seeded from stubs/data/clans.json,
 * the one place that says which character is in which clan. The chat (StubChat) and the clan page
 * (StubPanels) read copies and change a clan only through here.
 */
final class Clans {
    private static final Map<String, JSONObject> BY_ID = new LinkedHashMap<>();

    private Clans() {}

    static synchronized void seed() throws Exception {
        BY_ID.clear();
        JSONObject all = new JSONObject(StubServer.dataText("clans.json"));
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String id = it.next();
            BY_ID.put(id, all.getJSONObject(id).put("id", id));
        }
    }

    /** A copy of the clan the character is in (its "id" included), or null. */
    static synchronized JSONObject of(String entityId) throws Exception {
        for (JSONObject clan : BY_ID.values()) {
            JSONArray members = clan.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getString("entity_id").equals(entityId)) return new JSONObject(clan.toString());
            }
        }
        return null;
    }

    /** Sets a field of the clan. */
    static synchronized void put(String id, String key, Object value) throws Exception {
        BY_ID.get(id).put(key, value);
    }

    /** Adds a line to the clan's chat. */
    static synchronized void say(String id, JSONObject line) throws Exception {
        BY_ID.get(id).getJSONArray("entries").put(line);
    }
}

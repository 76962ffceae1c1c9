package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Part of the stand-in for the launcher's game server: its accounts, by email, seeded from stubs/data/accounts.json; a session token names one. */
public final class Accounts {
    static final Map<String, JSONObject> BY_EMAIL = new ConcurrentHashMap<>();

    private Accounts() {}

    static void seed() throws Exception {
        BY_EMAIL.clear();
        JSONArray rows = new JSONArray(StubServer.dataText("accounts.json"));
        for (int i = 0; i < rows.length(); i++) BY_EMAIL.put(rows.getJSONObject(i).getString("email"), rows.getJSONObject(i));
    }

    /** The account a session token belongs to, or null. */
    public static JSONObject of(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JSONObject a : BY_EMAIL.values()) if (token.equals(a.optString("token"))) return a;
        return null;
    }

    /** Whether the account has no characters yet, as a new one. */
    static boolean noCharacters(JSONObject a) {
        JSONArray chars = a.optJSONArray("characters");
        return chars == null || chars.length() == 0;
    }

    /** The seeded account's token, for a test or the start to sign in with. */
    public static String demoToken() { return "tok-rex-1"; }
}

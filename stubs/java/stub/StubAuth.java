package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in for the launcher's game server: registration and sign-in
 * (/durango-auth/register, /durango-auth/login) over the accounts in memory. A new account has no
 * characters or friends yet.
 */
public final class StubAuth {
    /** The code that activates a new account at once; without it the account waits for an admin. */
    static final String ACTIVATION_CODE = "DINO-2026";
    /** How long each sign-in waits before it answers, to play a slow server; 0 after seeding. */
    public static volatile long stallMs;

    private StubAuth() {}

    static void seed() {
        stallMs = 0;
        StubServer.route("/durango-auth/register", StubAuth::register);
        StubServer.route("/durango-auth/login", StubAuth::login);
    }

    private static StubServer.Reply register(StubServer.Call c) throws Exception {
        String email = c.f("email").trim(), pass = c.f("password");
        if (email.isEmpty() || pass.length() < 8) return StubServer.error(400, "Email atau password tidak valid.");
        JSONObject a = new JSONObject().put("email", email).put("password", pass)
                .put("token", "tok-" + UUID.randomUUID()).put("active", ACTIVATION_CODE.equals(c.f("activation_code")))
                .put("characters", new JSONArray()).put("friends", new JSONArray());
        if (Accounts.BY_EMAIL.putIfAbsent(email, a) != null) return StubServer.error(409, "Email sudah terdaftar.");
        return answer(a);
    }

    private static StubServer.Reply login(StubServer.Call c) throws Exception {
        Thread.sleep(stallMs);
        JSONObject a = Accounts.BY_EMAIL.get(c.f("email").trim());
        if (a == null || !a.optString("password").equals(c.f("password"))) return StubServer.error(401, "Email atau password salah.");
        return answer(a);
    }

    /** The account's token, or 403 while it waits for activation. */
    private static StubServer.Reply answer(JSONObject a) {
        if (!a.optBoolean("active")) return StubServer.json(403, new JSONObject(Map.of("activation_required", true)));
        return StubServer.json(200, new JSONObject(Map.of("token", a.optString("token"))));
    }
}

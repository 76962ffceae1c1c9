/*
 * Signs a user in or registers them, returning a session token. signIn builds a URL-encoded form,
 * posts it to the register or login endpoint, and turns transport failures into IOExceptions
 * carrying Lang messages. It then parses the JSON reply and checks, in order: pending activation,
 * a non-2xx status, and a missing token. Callers can catch PendingActivation separately because it
 * is thrown as its own IOException subtype.
 */
package com.zenmetix.durango.launcher;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** Login dan registrasi akun ke server auth. */
final class Auth {

    private Auth() {}

    /** Akun sudah ada tetapi belum diaktivasi admin. */
    static final class PendingActivation extends IOException {
        PendingActivation(String msg) { super(msg); }
    }
    

    /** Returns the session token. */
    static String signIn(boolean create, String email, String pass, String deviceId, String code)
            throws IOException {
        // A null activation code becomes an empty string, so the activation_code field is always
        // present in the body.
        String body = "email=" + enc(email) + "&password=" + enc(pass)
                + "&device_id=" + enc(deviceId)
                + "&activation_code=" + enc(code == null ? "" : code);

        Http.Reply r;
        try {
            // The path is appended to AUTH_URL directly, with no separator added here.
            r = Http.postForm(Config.AUTH_URL + (create ? "register" : "login"), body);
        } catch (SocketTimeoutException e) {
            throw new IOException(Lang.errTimeout());
        } catch (SSLException e) {
            throw new IOException(Lang.errSsl());
        } catch (IOException e) {
            throw new IOException(Lang.errConnect());
        }

        JSONObject json;
        try {
            json = new JSONObject(r.body);
        } catch (Exception e) {
            // Non-JSON body: report the HTTP code, not a parse error.
            throw new IOException(Lang.errServiceUnavailable(r.code));
        }
        // This check runs before the general non-2xx check, so a 403 that carries
        // activation_required becomes PendingActivation rather than a plain login failure.
        if (r.code == 403 && json.optBoolean("activation_required", false)) {
            throw new PendingActivation(json.optString("error", Lang.errActivationRequired()));
        }
        if (r.code < 200 || r.code >= 300) {
            throw new IOException(json.optString("error", Lang.errLoginFailed()));
        }
        String token = json.optString("token", "");
        // A literal "null" string counts as a missing token.
        if (token.trim().isEmpty() || "null".equals(token)) {
            throw new IOException(Lang.errNoToken());
        }
        return token.trim();
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}

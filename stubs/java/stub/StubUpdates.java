package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

/**
 * Part of the stand-in for the launcher's game server: the release manifest (latest.json), the files it
 * names under /download/android/ (the game APKs, with a standard (the root build), a lite and a v7a
 * variant, and the launcher APK the build makes with aapt, and an NFDP1 patch between two game builds,
 * made here) with Range support, and the problem reports (answered, not kept).
 */
public final class StubUpdates {
    /** Served files by name. */
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** The Range header of the last download answered with 206. */
    public static volatile String lastRange;
    private static JSONObject release;

    private StubUpdates() {}

    static void seed() throws Exception {
        FILES.clear();
        lastRange = null;
        release = new JSONObject(StubServer.dataText("release.json"));
        byte[] to = file(release.getString("apk"));
        JSONArray patches = release.getJSONArray("patches");
        for (int i = 0; i < patches.length(); i++) {
            JSONObject p = patches.getJSONObject(i);
            String name = "patch-" + p.getInt("from") + "-" + release.getInt("versionCode") + ".nfdp";
            FILES.put(name, patch(file(p.getString("apk")), to));
        }
        file(release.getJSONObject("launcher").getString("apk"));
        JSONObject variants = release.getJSONObject("variants");
        for (Iterator<String> it = variants.keys(); it.hasNext(); ) file(variants.getJSONObject(it.next()).getString("apk"));
        StubServer.route("/download/android/latest.json", StubUpdates::latest);
        StubServer.route("/download/android/", StubUpdates::download);
        StubServer.route("/durango-auth/crash-report", StubUpdates::report);
    }

    /** Reads one of the build's APKs (under -Dstub.files) into the served files. */
    private static byte[] file(String name) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(System.getProperty("stub.files", "target/stub"), name));
        FILES.put(name, b);
        return b;
    }

    /** latest.json from release.json, with each file's URL, size and SHA-256. */
    private static StubServer.Reply latest(StubServer.Call c) throws Exception {
        String base = "https://" + c.ex.getRequestHeaders().getFirst("Host") + "/download/android/";
        int code = release.getInt("versionCode");
        JSONObject out = new JSONObject().put("versionCode", code).put("versionName", release.getString("versionName"))
                .put("notes", release.getString("notes"));
        describe(out, base, release.getString("apk"));
        JSONArray patches = new JSONArray();
        JSONArray from = release.getJSONArray("patches");
        for (int i = 0; i < from.length(); i++) {
            JSONObject p = from.getJSONObject(i);
            JSONObject e = new JSONObject().put("from", p.getInt("from"))
                    .put("fromSha256", sha(FILES.get(p.getString("apk"))));
            patches.put(describe(e, base, "patch-" + p.getInt("from") + "-" + code + ".nfdp"));
        }
        out.put("patches", patches);
        // A variant takes the root's versionCode and notes (Release.parse); its versionName tells the flavour.
        JSONObject variants = new JSONObject(), vs = release.getJSONObject("variants");
        for (Iterator<String> it = vs.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject v = vs.getJSONObject(name);
            JSONObject e = describe(new JSONObject().put("versionName", v.getString("versionName")), base, v.getString("apk"));
            // The standard variant is the root build, so it patches from the same old builds.
            if (v.getString("apk").equals(release.getString("apk"))) e.put("patches", patches);
            variants.put(name, e);
        }
        out.put("variants", variants);
        JSONObject l = release.getJSONObject("launcher");
        out.put("launcher", describe(new JSONObject().put("versionCode", l.getInt("versionCode"))
                .put("versionName", l.getString("versionName")), base, l.getString("apk")));
        return StubServer.json(200, out);
    }

    private static JSONObject describe(JSONObject o, String base, String name) throws Exception {
        byte[] b = FILES.get(name);
        return o.put("url", base + name).put("size", b.length).put("sha256", sha(b));
    }

    /** A served file; "Range: bytes=N-" answers 206 from N, or 416 past the end. */
    private static StubServer.Reply download(StubServer.Call c) {
        byte[] b = FILES.get(c.path.substring("/download/android/".length()));
        if (b == null) return null;
        String range = c.ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-")) return new StubServer.Reply(200, b, "application/octet-stream");
        int from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= b.length) return new StubServer.Reply(416, new byte[0], "application/octet-stream");
        StubServer.Reply r = new StubServer.Reply(206, Arrays.copyOfRange(b, from, b.length), "application/octet-stream");
        r.headers.put("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
        lastRange = range;
        return r;
    }

    /** POST payload=JSON from ProblemReport. */
    private static StubServer.Reply report(StubServer.Call c) throws Exception {
        JSONObject p;
        try {
            p = new JSONObject(c.f("payload"));
        } catch (Exception e) {
            return StubServer.error(400, "payload is not JSON");
        }
        if (!"launcher".equals(p.optString("source"))) return StubServer.error(400, "unknown source");
        return StubServer.json(200, new JSONObject().put("ok", true));
    }

    /**
     * The smallest NFDP1 encoder DeltaPatcher reads: the bytes both builds share at the start and the
     * end are copied from the old build, the rest goes as one zlib literal.
     */
    private static byte[] patch(byte[] from, byte[] to) throws Exception {
        int max = Math.min(from.length, to.length), head = 0, tail = 0;
        while (head < max && from[head] == to[head]) head++;
        while (tail < max - head && from[from.length - 1 - tail] == to[to.length - 1 - tail]) tail++;
        Deflater d = new Deflater();
        d.setInput(Arrays.copyOfRange(to, head, to.length - tail));
        d.finish();
        ByteArrayOutputStream lit = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) lit.write(buf, 0, d.deflate(buf));
        d.end();
        byte[] header = new JSONObject().put("from_size", from.length).put("to_size", to.length)
                .put("to_sha256", sha(to)).toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("NFDP1\n".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(header.length);
        out.write(header);
        if (head > 0) { out.writeByte(1); out.writeLong(0); out.writeInt(head); }
        out.writeByte(2); out.writeInt(to.length - head - tail); out.writeInt(lit.size()); lit.writeTo(out);
        if (tail > 0) { out.writeByte(1); out.writeLong(from.length - tail); out.writeInt(tail); }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}

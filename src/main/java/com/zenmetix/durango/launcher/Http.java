package com.zenmetix.durango.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/** Tiny HTTPS client (HttpURLConnection). Streams responses so large APKs never sit in memory. */
final class Http {

    /** Coarse reason a fetch failed, derived from the cause chain. */
    static final int FAIL_NETWORK = 0; static final int FAIL_TIMEOUT = 1; static final int FAIL_TLS = 2;

    /** Wall-clock millis of the last HTTP exchange that actually reached our server. */
    static volatile long lastServerContactMs = 0;

    private Http() {}

    /** Records the time of contact when the URL points at our server. */
    private static void markContact(String url) {
        // Only exchanges whose URL starts with Config.SERVER_URL update the timestamp. Any other
        // URL, or a null one, leaves it unchanged.
        if (url != null && url.startsWith(Config.SERVER_URL))
            lastServerContactMs = System.currentTimeMillis();
    }

    /** Walks the cause chain and buckets the failure so callers can react. */
    static int failureKind(Throwable t) {
        // Checked from the outermost exception inward, and the first match wins. At each level the
        // timeout test comes first. SocketTimeoutException is an InterruptedIOException, so a
        // cancel in download also lands in FAIL_TIMEOUT.
        for (Throwable x = t; x != null; x = x.getCause()) {
            if (x instanceof SocketTimeoutException || x instanceof InterruptedIOException) return FAIL_TIMEOUT;
            if (x instanceof SSLException || x instanceof CertificateException) return FAIL_TLS;
        }
        // Also returned for a null throwable or an empty cause chain.
        return FAIL_NETWORK;
    }

    static final class Reply {
        /**
         * body is never null, because read returns "" when there is no stream.
         */
        final int code; final String body;
        Reply(int code, String body) { this.code = code; this.body = body; }
    }

    /** Uncached reachability probe — returns the HTTP status. */
    static int ping(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = open(url);
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        // Asks caches along the path not to answer, so the status comes from the live server.
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = c.getResponseCode();
            // Contact counts once any status arrives, including 4xx and 5xx.
            markContact(url);
            // The body is drained up to 64 KiB and read errors are ignored, because the status is
            // already known.
            try { read(code >= 400 ? c.getErrorStream() : c.getInputStream(), 65536); } catch (IOException ignored) {}
            return code;
        } finally { c.disconnect(); }
    }

    /**
     * Defaults are 10 s to connect and 20 s to read. Redirects are not followed, so a 3xx status
     * reaches the caller as is.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "ZenmeTix-Launcher/2.1.31");
        c.setRequestProperty("X-Launcher-Version", "2.1.31");
        return c;
    }

    /** GET, body read fully (capped). Optional extra headers as key,value pairs. */
    static Reply get(String url, String... headers) throws IOException {
        HttpURLConnection c = open(url);
        c.setRequestProperty("Cache-Control", "no-cache");
        // Headers come in key,value pairs, and a trailing odd key is ignored. ("A","1","B") sets
        // only A, and a pair with a null member is skipped.
        if (headers != null)
            for (int i = 0; i + 1 < headers.length; i += 2)
                if (headers[i] != null && headers[i + 1] != null) c.setRequestProperty(headers[i], headers[i + 1]);
        try {
            int code = c.getResponseCode();
            markContact(url);
            // Error bodies come from the error stream. A body over 1 MiB throws instead of
            // returning.
            String body = read(code >= 400 ? c.getErrorStream() : c.getInputStream(), 1024 * 1024);
            return new Reply(code, body);
        } finally { c.disconnect(); }
    }

    /** POST application/x-www-form-urlencoded. */
    static Reply postForm(String url, String body, String... headers) throws IOException {
        HttpURLConnection c = open(url);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (headers != null)
            for (int i = 0; i + 1 < headers.length; i += 2)
                if (headers[i] != null && headers[i + 1] != null) c.setRequestProperty(headers[i], headers[i + 1]);
        byte[] bytes = body.getBytes("UTF-8");
        // Buffered, not streamed (the JVM's client drops a streamed POST's 401 body); Content-Length
        // is the UTF-8 byte count, not the char count: "é" counts as 2.
        try {
            OutputStream os = c.getOutputStream();
            os.write(bytes);
            // The body must be fully written and closed before getResponseCode sends the request.
            os.close();
            int code = c.getResponseCode();
            markContact(url);
            String reply = read(code >= 400 ? c.getErrorStream() : c.getInputStream(), 65536);
            return new Reply(code, reply);
        } finally { c.disconnect(); }
    }

    /** Progress sink: return false to cancel the download. */
    interface Progress { boolean onProgress(long done, long total); }

    /**
     * Download {@code url} to {@code dest}, resuming a partial file via HTTP Range
     * when possible.
     *
     * @param expected expected total size in bytes (used for progress and to skip a
     *                 finished file); {@code <= 0} if unknown (Content-Length fallback).
     */
    static void download(String url, File dest, long expected, Progress progress) throws IOException {
        // A missing file counts as 0 bytes, so the download starts from scratch.
        long have = dest.exists() ? dest.length() : 0;
        // A finished file is only reused when its size matches the expected size exactly;
        // a partial file larger than expected is discarded and the download restarts.
        if (expected > 0 && have > expected) { dest.delete(); have = 0; }
        if (expected > 0 && have == expected) return; // already complete

        HttpURLConnection c = open(url);
        c.setReadTimeout(30000);
        // Requests everything from offset have onward: have=1000 gives "bytes=1000-".
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = c.getResponseCode();
            boolean append;
            if (code == 206) append = true;          // resume accepted
            else if (code == 200) { append = false; have = 0; } // server ignored Range → start over
            else if (code == 416) {
                // Stale/mismatched partial file — discard it and fail this attempt; next try starts clean.
                dest.delete();
                throw new IOException("Unduhan perlu diulang, coba lagi.");
            } else if (code == 503) {
                throw new IOException("Server unduhan sedang penuh, mencoba lagi sebentar lagi.");
            } else throw new IOException("Server merespons HTTP " + code);

            // On a 206 with have=1000 and Content-Length 4000, total is 5000. After a 200, have is
            // 0, so total equals Content-Length. It is -1 when the size is unknown.
            long total = expected > 0 ? expected : (contentLength(c) > 0 ? have + contentLength(c) : -1);

            InputStream in = c.getInputStream();
            // append=false truncates any existing partial file.
            FileOutputStream out = new FileOutputStream(dest, append);
            try {
                byte[] buf = new byte[64 * 1024];
                int n; long last = 0;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    have += n;
                    long now = System.currentTimeMillis();
                    // Progress is reported at most every 150 ms. Returning false aborts and leaves
                    // the bytes written so far on disk for a later resume.
                    if (now - last > 150) {
                        if (!progress.onProgress(have, total)) throw new InterruptedIOException("cancelled");
                        last = now;
                    }
                }
                // The final count is always reported, unthrottled.
                progress.onProgress(have, total);
            } finally { out.close(); in.close(); }
        } finally { c.disconnect(); }
    }

    private static long contentLength(HttpURLConnection c) {
        // A missing or non-numeric header yields -1.
        try { String s = c.getHeaderField("Content-Length"); return s != null ? Long.parseLong(s.trim()) : -1; }
        catch (NumberFormatException e) { return -1; }
    }

    /** Reads a stream to a capped string (UTF-8). Closes the stream. */
    static String read(InputStream in, int maxBytes) throws IOException {
        // A null stream, such as a missing error body, yields "".
        if (in == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        try {
            while ((n = in.read(tmp)) > 0) {
                // Checked before writing, so the buffer never exceeds maxBytes. Exactly maxBytes
                // is allowed.
                if (buf.size() + n > maxBytes) throw new IOException("Respons server terlalu besar.");
                buf.write(tmp, 0, n);
            }
        } finally { in.close(); }
        // Decoded as UTF-8 whatever charset the response declares.
        return buf.toString("UTF-8");
    }
}

package com.zenmetix.durango.launcher;

/** Konstanta pusat launcher. */
final class Config {
    /** Versi launcher yang dikirim di User-Agent. */
    static final String LAUNCHER_VERSION = "2.1.31";

    /**
     * Every endpoint below is built from this host, so changing it moves them all.
     */
    static final String SERVER_HOST = "app-server.example";
    static final String SERVER_URL = "https://" + SERVER_HOST;

    /** SHA-256 sertifikat penanda APK. */
    static final String SIGNING_CERT_SHA256 =
        "bdb9b2e0a97d87a791b3dad5e3725732958e68530f83656b47955e2a020cd104";

    /** Katalog launcher. */
    static final String NEWS_URL = SERVER_URL + "/download/android/news.json";
    static final String EVENTS_URL = SERVER_URL + "/download/android/events.json";
    static final String RELEASE_URL = SERVER_URL + "/download/android/latest.json";

    /** Auth Durango privat. */
    static final String AUTH_URL = SERVER_URL + "/durango-auth/";

    /**
     * The version string reaches the server through this User-Agent.
     */
    static final String USER_AGENT = "ZenmeTix-Launcher/" + LAUNCHER_VERSION;

    /** Relay TCP game. */
    static final String RELAY_HOST = "tcp-forward.example";

    /** Paket game + activity launch. */
    static final String GAME_PACKAGE = "com.nexon.durango.player";
    static final String GAME_ACTIVITY = "com.durango.connection.DirectPlayerActivity";
    static final String GAME_ALT_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

    /** Batas otomatis unduh di jaringan berbayar (40 MiB). */
    static final long AUTO_DOWNLOAD_METERED_LIMIT = 40L * 1024 * 1024;

    /**
     * Holds constants only; never instantiated.
     */
    private Config() {}
}

/*
 * Holds the launcher's UI language as one process-wide static value, Indonesian or English, and
 * returns each user-facing string from static accessors that branch on that value at call time.
 * init must run first for the saved or device-derived choice to take effect; until then the value
 * stays Indonesian. setLanguage and toggle change the value, persist it in a preferences file, and
 * push the matching locale into the process default and the given context's resources. Strings are
 * built on every call, so text already on screen keeps the old language until it is fetched again.
 */
package com.zenmetix.durango.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Minimal, dependency-free i18n for the launcher: Indonesian (default) and English.
 *
 * <p>The chosen language is persisted across launches. Read UI strings via the
 * static accessors; they consult the in-memory current language.
 */
public final class Lang {

    /**
     * Language codes kept in memory, stored in preferences and passed to new Locale; every setter
     * maps its input onto one of these two.
     */
    public static final String ID = "id";
    public static final String EN = "en";

    /**
     * Preferences file name; ModSettings reads a "variant" entry from the same file.
     */
    private static final String PREFS = "nf_launcher";
    private static final String KEY_LANG = "launcher_language";

    /**
     * Starts as Indonesian, so accessors called before init still return Indonesian text; init and
     * setLanguage only ever store one of the two constants here.
     */
    private static String current = ID;

    private Lang() {
    }

    /** Read the persisted choice (first run: Indonesian if the device is Indonesian,
     * otherwise English) and apply it to the given context. */
    public static void init(Context base) {
        // A null result means no choice has been stored yet, as on a first run or after the
        // preference is cleared.
        String saved = base.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LANG, null);
        if (saved != null) {
            // Any stored value other than "en", in any case, falls back to Indonesian: "EN" gives
            // English and "fr" gives Indonesian.
            current = EN.equalsIgnoreCase(saved) ? EN : ID;
        } else {
            // Older Java runtimes report Indonesian with the legacy code "in", so both codes are
            // accepted. The device-derived choice is not written back, so this detection repeats
            // on each launch until setLanguage stores an explicit choice.
            String device = Locale.getDefault().getLanguage();
            // Only a non-Indonesian device defaults to English on first run.
            current = ("in".equalsIgnoreCase(device) || "id".equalsIgnoreCase(device)) ? ID : EN;
        }
        // Applied even when a value was stored, so the context's resources follow the launcher
        // language rather than the device language.
        applyLocale(base, current);
    }

    /** Current language code ({@code "id"} or {@code "en"}). */
    public static String getLanguage() {
        return current;
    }

    /**
     * Comparing against EN means every state other than English reads as Indonesian in the
     * accessors below.
     */
    public static boolean isEn() {
        return EN.equals(current);
    }

    /** Set and persist the language, then apply the locale to the context. */
    public static void setLanguage(Context base, String lang) {
        // Normalised as in init, so anything other than "en" becomes Indonesian. The in-memory
        // value changes first, so accessors return the new language before the asynchronous
        // apply() write reaches disk.
        current = EN.equalsIgnoreCase(lang) ? EN : ID;
        base.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_LANG, current).apply();
        applyLocale(base, current);
    }

    /** Flip between Indonesian and English. */
    public static void toggle(Context base) {
        // Passes the opposite constant to setLanguage, so a toggle also persists the choice and
        // reapplies the locale.
        setLanguage(base, isEn() ? ID : EN);
    }

    /** Force the given locale onto a context's resources. */
    public static void applyLocale(Context ctx, String lang) {
        // Builds a language-only locale from the code, for example "en" with no country.
        Locale loc = new Locale(lang);
        // Changes the JVM-wide default, which other locale-sensitive formatting in the process
        // then uses too.
        Locale.setDefault(loc);
        Resources res = ctx.getResources();
        // Copies the current configuration so that only the locale differs from what the resources
        // already hold.
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(loc);
        // Pushes the new locale into this context's Resources; other contexts keep their own
        // configuration until this runs on them.
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    // ===================== string table =====================

    /** Toggle button label — names the language it will switch TO. */
    public static String toggleBtnLabel() {
        // Names the other language after a shared symbol prefix: English state shows "ID" and
        // Indonesian state shows "EN".
        return isEn() ? "\uD83C\uDF10 ID" : "\uD83C\uDF10 EN";
    }

    // ---- Auth screen ----
    public static String authTitle(boolean register) {
        // The register flag picks the sign-up title; otherwise the sign-in greeting is returned.
        if (register) return isEn() ? "Create Survivor Account" : "Buat akun Survivor";
        return isEn() ? "Welcome back, Survivor" : "Selamat datang kembali, Survivor";
    }

    public static String authSubtitle(boolean register) {
        if (register) {
            return isEn()
                    ? "One account for all your characters on Durango Island."
                    : "Satu akun untuk semua karakter kamu di Pulau Durango.";
        }
        return isEn()
                ? "Sign in to continue your adventure."
                : "Masuk untuk melanjutkan petualanganmu.";
    }

    public static String tabLogin() {
        return isEn() ? "LOGIN" : "MASUK";
    }

    public static String tabRegister() {
        return isEn() ? "REGISTER" : "DAFTAR";
    }

    public static String labelEmail() {
        return "EMAIL";
    }

    public static String labelPassword() {
        return "PASSWORD";
    }

    public static String labelConfirmPassword() {
        return isEn() ? "CONFIRM PASSWORD" : "ULANGI PASSWORD";
    }

    public static String labelActivationCode() {
        return isEn() ? "ACTIVATION CODE" : "KODE AKTIVASI";
    }

    public static String hintEmail() {
        return isEn() ? "name@email.com" : "nama@email.com";
    }

    public static String hintPassword() {
        // The 8-character minimum shown here is the lower bound stated in errPassLength.
        return isEn() ? "Minimum 8 characters" : "Minimal 8 karakter";
    }

    public static String hintConfirmPassword() {
        return isEn() ? "Re-type password" : "Ketik ulang password";
    }

    public static String hintActivationCode() {
        return isEn() ? "Activation code (optional)" : "Kode aktivasi (opsional)";
    }

    public static String rememberMe() {
        return isEn() ? "Stay signed in" : "Tetap masuk";
    }

    public static String forgotPassword() {
        return isEn() ? "Forgot password?" : "Lupa password?";
    }

    public static String helpDiscord() {
        return isEn() ? "Need help? Join Discord" : "Butuh bantuan? Gabung Discord";
    }

    public static String authButton(boolean register, boolean connecting) {
        // connecting is checked first, so while a request is in flight the label ignores the
        // register flag.
        if (connecting) return isEn() ? "CONNECTING…" : "MENGHUBUNGKAN…";
        if (register) return isEn() ? "CREATE ACCOUNT" : "BUAT AKUN";
        return isEn() ? "SIGN IN" : "MASUK";
    }

    /**
     * visible is the current state, so the text names the action that flips it: true gives "Hide
     * password".
     */
    public static String eyeDescription(boolean visible) {
        if (visible) return isEn() ? "Hide password" : "Sembunyikan password";
        return isEn() ? "Show password" : "Tampilkan password";
    }

    public static String errValidEmail() {
        return isEn() ? "Please enter a valid email address." : "Masukkan alamat email yang valid.";
    }

    public static String errPassLength() {
        return isEn() ? "Password must be 8–128 characters." : "Password harus 8–128 karakter.";
    }

    public static String errPassMismatch() {
        return isEn() ? "Passwords do not match." : "Konfirmasi password tidak cocok.";
    }

    public static String welcomeToast() {
        return isEn() ? "Welcome back, survivor!" : "Selamat datang kembali, survivor!";
    }

    public static String errTimeout() {
        return isEn() ? "Connection timed out. Please try again." : "Koneksi terlalu lama. Coba lagi.";
    }

    public static String errSsl() {
        return isEn()
                ? "Secure connection failed. Check your device date & time."
                : "Koneksi aman gagal. Periksa tanggal & jam HP kamu.";
    }

    public static String errConnect() {
        return isEn()
                ? "Cannot connect to server. Check your internet connection."
                : "Tidak bisa terhubung ke server. Periksa koneksi internet.";
    }

    /**
     * The HTTP status is inserted as given, so 503 yields "Login service is temporarily
     * unavailable (HTTP 503)." in English.
     */
    public static String errServiceUnavailable(int code) {
        return isEn()
                ? "Login service is temporarily unavailable (HTTP " + code + ")."
                : "Layanan login sedang tidak tersedia (HTTP " + code + ").";
    }

    public static String errActivationRequired() {
        return isEn()
                ? "Account is awaiting admin activation."
                : "Akun menunggu aktivasi dari admin.";
    }

    public static String errLoginFailed() {
        return isEn()
                ? "Login failed. Please try again."
                : "Login gagal. Coba lagi.";
    }

    public static String errNoToken() {
        return isEn()
                ? "Server did not provide a session token. Please try again."
                : "Server tidak memberikan token sesi. Coba lagi.";
    }

    // ---- Server status ----
    public static String serverChecking() {
        return isEn() ? "CHECKING…" : "MEMERIKSA…";
    }

    public static String serverOnline(long ms) {
        // Identical in both languages; ms is printed as is, so 120 gives "ONLINE · 120 ms".
        return "ONLINE · " + ms + " ms";
    }

    public static String serverOffline() {
        return isEn() ? "OFFLINE · retrying…" : "OFFLINE · mencoba lagi…";
    }

    public static String serverWeak() {
        return isEn() ? "WEAK CONNECTION · retrying…" : "KONEKSI LEMAH · mencoba lagi…";
    }

    public static String serverClock() {
        return isEn() ? "CHECK PHONE CLOCK" : "JAM HP SALAH";
    }

    public static String serverMaintenance() {
        return "MAINTENANCE";
    }

    public static String serverOnlineSlow(long ms) {
        // Adds a localised slow marker: 850 gives "ONLINE · 850 ms · slow" in English and "ONLINE
        // · 850 ms · lambat" in Indonesian.
        return "ONLINE · " + ms + " ms · " + (isEn() ? "slow" : "lambat");
    }

    // ---- Header ----
    public static String onlineSurvivors(int count) {
        // English adds the plural s whenever count is not 1: 1 gives "1 survivor online" and 3
        // gives "3 survivors online". The Indonesian branch uses the same noun for every count, 0
        // included.
        if (isEn()) return count + " survivor" + (count == 1 ? "" : "s") + " online";
        return count + " survivor online";
    }

    public static String greeting(String email) {
        // The email is appended as given; Java string concatenation turns a null into the text
        // "null".
        return (isEn() ? "Hello, " : "Halo, ") + email;
    }

    // ---- Game hero ----
    public static String gameChip(int version) {
        // A non-negative version means the game is installed, so 57 gives "GAME v57"; any negative
        // value gives the not-installed text.
        if (version >= 0) return "GAME v" + version;
        return isEn() ? "NOT INSTALLED" : "BELUM TERPASANG";
    }

    public static String installedStatus(int version, String versionName) {
        // Uses the same sign rule as gameChip. A null versionName is dropped, so version 12 with
        // no name gives "Installed v (12)" before tag32 adds any suffix.
        if (version >= 0) {
            return tag32((isEn() ? "Installed v" : "Terpasang v")
                    + (versionName == null ? "" : versionName) + " (" + version + ")");
        }
        return tag32(isEn() ? "Game is not installed" : "Game belum terpasang");
    }

    public static String statusChecking(String base) {
        // base is the preceding status line, such as the installedStatus text, with a localised
        // suffix appended.
        return base + (isEn() ? " · checking for updates…" : " · memeriksa pembaruan…");
    }

    public static String statusUpToDate(String base) {
        return base + (isEn() ? " · up to date" : " · versi terbaru");
    }

    public static String statusReadyPermission() {
        return isEn()
                ? "Ready to install. Please grant app installation permission first."
                : "Siap dipasang. Izinkan launcher memasang aplikasi terlebih dahulu.";
    }

    public static String statusLauncherUpdateReady(String version) {
        return isEn()
                ? "Launcher update v" + version + " is ready to install."
                : "Pembaruan launcher v" + version + " siap dipasang.";
    }

    public static String statusInstallWaiting() {
        return isEn()
                ? "Waiting for Android installer confirmation…"
                : "Menunggu konfirmasi penginstal Android…";
    }

    public static String statusDownloadDone(String version) {
        return isEn()
                ? "Download complete — v" + version
                : "Unduhan selesai — v" + version;
    }

    // ---- CTA labels ----
    public static String mainPlayNow() {
        return isEn() ? "PLAY NOW" : "MAIN SEKARANG";
    }

    public static String mainChecking() {
        return isEn() ? "CHECKING…" : "MEMERIKSA…";
    }

    public static String mainDownloadGame(long size) {
        // The byte count is formatted by Fmt.size and joined after a middle-dot separator in both
        // languages.
        return (isEn() ? "DOWNLOAD GAME" : "UNDUH GAME") + " · " + Fmt.size(size);
    }

    public static String mainUpdateGame(long sizeBytes) {
        // The byte count is formatted once and placed after the label.
        String size = Fmt.size(sizeBytes);
        return isEn() ? "UPDATE · " + size : "UPDATE · " + size;
    }

    public static String mainResumeDownload() {
        return isEn() ? "RESUME DOWNLOAD" : "LANJUTKAN UNDUHAN";
    }

    public static String mainDownloading(int percent) {
        // A negative percent means progress is unknown and shows an ellipsis instead: 42 gives
        // "DOWNLOADING 42%" and -1 gives "DOWNLOADING…".
        return (isEn() ? "DOWNLOADING" : "MENGUNDUH")
                + (percent >= 0 ? " " + percent + "%" : "…");
    }

    public static String mainPatching() {
        return isEn() ? "APPLYING PATCH…" : "MENERAPKAN PATCH…";
    }

    public static String mainVerifying() {
        return isEn() ? "VERIFYING FILES…" : "MEMERIKSA FILE…";
    }

    public static String mainUpdatingLauncher(int percent) {
        // Follows the same percent rule as mainDownloading.
        return (isEn() ? "UPDATING LAUNCHER" : "MEMPERBARUI LAUNCHER")
                + (percent >= 0 ? " " + percent + "%" : "…");
    }

    public static String mainAllowInstall() {
        return isEn() ? "ALLOW INSTALLATION" : "IZINKAN PEMASANGAN";
    }

    public static String mainInstallUpdate() {
        return isEn() ? "INSTALL UPDATE" : "PASANG UPDATE";
    }

    public static String mainInstallLauncher() {
        return isEn() ? "INSTALL LAUNCHER" : "PASANG LAUNCHER";
    }

    public static String mainInstalling() {
        return isEn() ? "INSTALLING…" : "MEMASANG…";
    }

    public static String mainServerUnreachable() {
        return isEn() ? "SERVER UNREACHABLE" : "SERVER TIDAK TERJANGKAU";
    }

    public static String mainUnsupportedDevice() {
        return isEn() ? "DEVICE NOT SUPPORTED" : "HP TIDAK DIDUKUNG";
    }

    public static String mainUninstallOldGame() {
        return isEn() ? "UNINSTALL OLD GAME" : "COPOT GAME LAMA";
    }

    public static String mainPlayOldVersion() {
        return isEn() ? "PLAY (OLD VERSION)" : "MAIN (VERSI LAMA)";
    }

    public static String mainGameNotInstalled() {
        return isEn() ? "GAME NOT INSTALLED" : "GAME BELUM TERPASANG";
    }

    public static String secondaryRetry() {
        return isEn() ? "Retry" : "Coba lagi";
    }

    public static String secondaryPause() {
        return isEn() ? "Pause download" : "Jeda unduhan";
    }

    public static String secondaryInstallLauncher() {
        return isEn() ? "Update launcher" : "Perbarui launcher";
    }

    // ---- Problem report ----
    public static String reportTitle() {
        return isEn() ? "Report a problem" : "Laporkan masalah";
    }

    public static String reportHint() {
        return isEn() ? "What went wrong? (optional)" : "Apa yang bermasalah? (opsional)";
    }

    public static String reportSend() {
        return isEn() ? "Send" : "Kirim";
    }

    public static String reportResult(boolean sent) {
        // sent picks the success text; false gives the try-later message.
        if (sent) return isEn() ? "Report sent. Thank you!" : "Laporan terkirim. Terima kasih!";
        return isEn() ? "The report could not be sent. Try again later." : "Laporan gagal dikirim. Coba lagi nanti.";
    }

    // ---- Quick actions ----
    public static String quickQuest() {
        return isEn() ? "Daily quests" : "Quest harian";
    }

    public static String quickRank() {
        return isEn() ? "Rankings" : "Peringkat";
    }

    // ---- News ----
    public static String newsAndEvents() {
        return isEn() ? "NEWS & EVENTS" : "BERITA & EVENT";
    }

    public static String newsViewAll() {
        return isEn() ? "View all" : "Lihat semua";
    }

    // ---- Bottom nav ----
    public static String navHome() {
        return isEn() ? "Home" : "Beranda";
    }

    public static String navNews() {
        return isEn() ? "News" : "Berita";
    }

    public static String navRaid() {
        return isEn() ? "Events" : "Event";
    }

    public static String navChat() {
        return isEn() ? "Chat" : "Chat";
    }

    public static String navAccount() {
        return isEn() ? "Account" : "Akun";
    }

    // ---- Dialogs ----
    public static String logoutTitle() {
        return isEn() ? "Sign out?" : "Keluar dari akun?";
    }

    public static String logoutMessage() {
        return isEn()
                ? "You will need to sign in again before playing. Your characters remain safe on the server."
                : "Kamu perlu masuk lagi sebelum bermain. Karakter tetap aman di server.";
    }

    public static String logoutConfirm() {
        return isEn() ? "Sign out" : "Keluar";
    }

    public static String cancel() {
        return isEn() ? "Cancel" : "Batal";
    }

    public static String launcherUpdateTitle() {
        return isEn() ? "Launcher Update" : "Pembaruan Launcher";
    }

    public static String launcherUpdateMessage(String version) {
        if (isEn()) {
            // The version is inserted as given. The parenthetical names the launcherUpdateLater
            // label of each language, "Later" or "Nanti Saja".
            return "ZenmeTix Launcher " + version + " is ready to install.\n\n"
                    + "Would you like to update now?\n"
                    + "(Choose Later if you want to stay in launcher or play immediately).";
        }
        return "ZenmeTix Launcher " + version + " telah siap dipasang.\n\n"
                + "Apakah Anda ingin memperbarui sekarang?\n"
                + "(Pilih Nanti Saja jika ingin tetap berada di launcher atau langsung bermain).";
    }

    public static String launcherUpdateConfirm() {
        return isEn() ? "Update Now" : "Perbarui Sekarang";
    }

    public static String launcherUpdateLater() {
        return isEn() ? "Later" : "Nanti Saja";
    }

    public static String uninstallOldGameTitle() {
        return isEn() ? "Uninstall Old Game" : "Copot Game Lama";
    }

    public static String uninstallOldGameMessage() {
        if (isEn()) {
            return "An older Durango installation has a conflicting certificate or version with the current ZenmeTix release.\n\n"
                    + "Would you like to uninstall the old game now? Your account and character data are 100% safe on the server.";
        }
        return "Aplikasi Durango versi lama memiliki sertifikat atau versi yang bentrok dengan versi ZenmeTix saat ini.\n\n"
                + "Apakah Anda ingin mencopot game lama sekarang? Data akun dan karakter Anda tetap 100% aman di server.";
    }

    public static String uninstallForStorageMessage() {
        if (isEn()) {
            return "Android could not install the update next to the old game (storage). "
                    + "Uninstall the old game now, then tap Retry to install the new one in internal memory.\n\n"
                    + "Your account and character data are 100% safe on the server.";
        }
        return "Android gagal memasang pembaruan di samping game lama (penyimpanan). "
                + "Copot game lama sekarang, lalu ketuk Coba lagi untuk memasang versi baru di memori internal.\n\n"
                + "Data akun dan karakter Anda tetap 100% aman di server.";
    }

    public static String uninstallOldGameConfirm() {
        return isEn() ? "Uninstall Now" : "Copot Sekarang";
    }

    // ---- Toasts ----
    public static String toastLaunchingGame() {
        return isEn() ? "Launching into Durango Island…" : "Meluncur ke Pulau Durango…";
    }

    public static String toastSignInFirst() {
        return isEn() ? "Please sign in first." : "Silakan masuk terlebih dahulu.";
    }

    public static String toastGameOpenFail() {
        return isEn() ? "Failed to launch game." : "Gagal membuka game.";
    }

    /**
     * Reads the language at call time, so a call made after toggle names the newly chosen
     * language.
     */
    public static String toastLanguageSwitched() {
        return isEn() ? "Language set to English" : "Bahasa diatur ke Bahasa Indonesia";
    }

    // ---- Suffix helper: 32-bit build flag ----
    static String tag32(String base) {
        // The 32-bit suffix is added only when Variant32.installed32() returns true; otherwise
        // base is returned unchanged. Both branches of installedStatus pass through here.
        if (Variant32.installed32()) {
            return base + (isEn() ? " · 32-bit build" : " · versi 32-bit");
        }
        return base;
    }
}

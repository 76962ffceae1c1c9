/*
 * Keeps one app-wide updater that reads a release manifest, decides whether the launcher itself or
 * the game needs a new build, and gets that build in one of three ways: reusing a verified file,
 * applying a delta patch to the installed copy, or downloading it in full. It then hands the build
 * to the system installer. Callers start work through check, startPendingDownload and
 * installReady, which queue the network, hashing, patching and install-start work on one worker
 * thread, so these jobs run one after another. Progress lives in volatile fields written by set
 * and the progress callbacks, and each change is posted to the main looper for the listener to
 * read back. Install results arrive through onInstallNeedsConfirmation and onInstallFinished,
 * which move the phase to READY, ERROR or IDLE and may start a fresh check.
 */
package com.zenmetix.durango.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Updater {

    /**
     * Shared by runCheckWith, when a 32-bit-only phone is found before any download, and by
     * onInstallFinished, when the installer rejects the archive for its ABI.
     */
    static final String NOT_64_BIT = "HP ini memakai Android 32-bit. ZenmeTix butuh HP 64-bit (arm64), "
            + "jadi game tidak bisa dipasang di sini. Kamu tetap bisa main lewat PC.";
    /**
     * Only the start of the message; storageFailureMessage appends the cause, the free space and
     * the installer's code after it.
     */
    static final String STORAGE_FAIL_PREFIX = "Android menolak pemasangan (penyimpanan)";
    static final String CONFLICT_PREFIX = "Game lama bentrok dengan versi baru";
    /**
     * Set when a download is cancelled. The phase becomes WAIT_USER so that startPendingDownload
     * accepts the resume.
     */
    static final String PAUSED = "Unduhan dijeda. Ketuk untuk melanjutkan.";

    private static Updater instance;

    /**
     * Synchronized so two threads cannot each build an instance. Keeping the application context
     * means the updater does not hold a short-lived activity.
     */
    static synchronized Updater get(Context context) {
        if (instance == null) instance = new Updater(context.getApplicationContext());
        return instance;
    }

    /**
     * A check starts in CHECKING and ends in OFFLINE, UP_TO_DATE, WAIT_USER or ERROR, or it passes
     * through DOWNLOADING, HASHING or PATCHING to READY and then INSTALLING; isBusy counts five of
     * these as busy.
     */
    enum Phase { IDLE, CHECKING, OFFLINE, WAIT_USER, DOWNLOADING, HASHING, PATCHING, READY, INSTALLING,
                 UP_TO_DATE, ERROR }
    /**
     * Which artifact is being handled: the full game archive, a delta patch or the launcher's own
     * APK; NONE while checking or idle.
     */
    enum Mode { NONE, FULL, PATCH, LAUNCHER }

    /**
     * Both callbacks are delivered on the main looper, through post and fireConfirm.
     */
    interface Listener {
        void onUpdaterChanged();
        void onConfirmInstall(Intent intent);
    }

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so a check, a download and an install start never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final SharedPreferences prefs;
    private Listener listener;

    /**
     * Written from the worker and read by the listener on the main thread; volatile makes each
     * write visible without locking, and each field is read on its own.
     */
    volatile Phase phase = Phase.IDLE;
    volatile Mode mode = Mode.NONE;
    volatile Release release;
    volatile String message;
    /**
     * Byte progress of the current phase. bytesPerSec is zeroed by set for every phase except
     * DOWNLOADING.
     */
    volatile long done, total, bytesPerSec;
    /**
     * -1 means the game is not installed; refreshInstalled forces 0 for a build made for the wrong
     * CPU, which keeps gameInstalled true but makes any target newer.
     */
    volatile int installedVersion = -1;
    volatile String installedVersionName;
    /**
     * Size of the full archive that the last check planned to download, written before the
     * mobile-data decision.
     */
    volatile long pendingDownloadSize;

    /**
     * Set once the installer has been launched for the current ready file, so that
     * returning to the foreground does not launch it again; cleared when a new file
     * becomes ready.
     */
    private volatile boolean autoInstallOffered;

    /**
     * Cleared at the start of each runCheckWith. The download callback returns its negation, and a
     * failed attempt while it is set ends as a pause.
     */
    private volatile boolean cancel;
    private volatile boolean foreground;
    /**
     * readyFile and readyPackage are set together in ready and describe the verified archive and
     * the package it must install as.
     */
    private volatile File readyFile;
    private volatile String readyPackage;
    /**
     * A confirmation intent held while the launcher is in the background or has no listener,
     * delivered later by setForeground.
     */
    private volatile Intent pendingConfirm;

    /**
     * Time of the last posted progress update, used for the 120 ms throttle in notifyListener.
     */
    private long lastNotify;

    private Updater(Context ctx) {
        this.ctx = ctx;
        // Used only by baseSha256 to cache the hash of the installed base APK.
        prefs = ctx.getSharedPreferences("nf_updater", Context.MODE_PRIVATE);
    }

    void setListener(Listener listener) { this.listener = listener; }

    void setForeground(boolean foreground) {
        this.foreground = foreground;
        if (foreground && phase == Phase.INSTALLING) {
            // The condition is checked again inside the task because the state may have changed
            // during the 6 seconds.
            main.postDelayed(() -> {
                if (this.foreground && phase == Phase.INSTALLING && pendingConfirm == null) {
                    // The installer UI was dismissed without a result: offer the retry
                    // instead of an error.
                    set(Phase.READY, mode, "Penginstal tertutup. Ketuk untuk memasang.");
                }
            }, 6000);
        }
        // A confirmation that arrived in the background is shown first and takes priority over
        // starting an install.
        if (foreground && pendingConfirm != null) {
            Intent confirm = pendingConfirm;
            pendingConfirm = null;
            fireConfirm(confirm);
        } else if (foreground && phase == Phase.READY && !autoInstallOffered
                && mode != Mode.LAUNCHER) {
            // Finish an install that was waiting, but never auto-start a launcher self-update.
            installReady();
        }
    }

    /**
     * WAIT_USER, READY and ERROR are not busy, so the user can act on them and check can start a
     * new run.
     */
    boolean isBusy() {
        Phase p = phase;
        return p == Phase.CHECKING || p == Phase.DOWNLOADING || p == Phase.HASHING
                || p == Phase.PATCHING || p == Phase.INSTALLING;
    }

    /** Chooses which manifest variant this phone should receive. */
    String wantedVariant() {
        // On a device where Variant32.wantV7a is true, v7a is chosen before any saved choice.
        // Otherwise any stored value other than lite, including a missing one, gives standard.
        if (Variant32.wantV7a(ctx)) return "v7a";
        android.content.SharedPreferences p =
                ctx.getSharedPreferences("nf_launcher", Context.MODE_PRIVATE);
        return "lite".equals(p.getString("variant", "standard")) ? "lite" : "standard";
    }

    boolean gameInstalled() { return installedVersion >= 0; }

    void check() {
        // A call while busy is dropped, not queued.
        if (isBusy()) return;
        set(Phase.CHECKING, Mode.NONE, "Memeriksa versi terbaru…");
        worker.execute(this::runCheck);
    }

    /** Continues a download that was parked for the mobile-data confirmation. */
    void startPendingDownload() {
        // Accepted only from WAIT_USER or ERROR. The whole check runs again with mobile data
        // approved, and fetchVerified passes the existing .part file to the download again.
        if (phase != Phase.WAIT_USER && phase != Phase.ERROR) return;
        set(Phase.CHECKING, Mode.NONE, "Menyiapkan unduhan…");
        worker.execute(() -> runCheckWith(true));
    }

    void cancel() { cancel = true; }

    /** Installs the previously downloaded and verified archive, or checks again if there is none. */
    void installReady() {
        // Stops a second tap while the installer is starting.
        if (phase == Phase.INSTALLING) return;
        File file = readyFile;
        String pkg = readyPackage;
        // A file that is missing or was never fetched falls back to a new check, which can reuse
        // the file or download it again.
        if (file == null || !file.exists()) {
            check();
            return;
        }
        // autoInstallOffered stays false on this path, so coming back to the foreground after
        // granting the permission tries the install again.
        if (needsUnknownSourcesPermission()) {
            set(Phase.READY, mode, "Izinkan ZenmeTix Launcher memasang aplikasi, lalu kembali ke sini.");
            return;
        }
        // Marked before launching so that setForeground does not open the installer a second time.
        autoInstallOffered = true;
        set(Phase.INSTALLING, mode, "Membuka penginstal Android…");
        worker.execute(() -> {
            try {
                // Runs on the worker; any exception while starting becomes ERROR with the
                // exception text.
                Installer.install(ctx, file, pkg);
            } catch (Exception e) {
                set(Phase.ERROR, mode, "Gagal memulai instalasi: " + e.getMessage());
            }
        });
    }

    /** Whether the device supports the arm64-v8a ABI. */
    static boolean supports64Bit() {
        // Only arm64-v8a counts, so a device whose only 64-bit ABI is another one returns false.
        for (String abi : Build.SUPPORTED_64_BIT_ABIS) if ("arm64-v8a".equals(abi)) return true;
        return false;
    }

    boolean needsUnknownSourcesPermission() {
        // Below API 26 this is false, since canRequestPackageInstalls only exists from API 26.
        return Build.VERSION.SDK_INT >= 26 && !ctx.getPackageManager().canRequestPackageInstalls();
    }

    void onInstallNeedsConfirmation(Intent confirm) {
        // Shown at once in the foreground; otherwise parked until setForeground delivers it.
        if (foreground) fireConfirm(confirm);
        else pendingConfirm = confirm;
    }

    void onInstallFinished(String packageName, int status, String statusMessage) {
        // On success the archive is deleted and a re-check runs only when the installed package
        // was not the launcher itself.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            File finished = readyFile;
            readyFile = null;
            if (finished != null) finished.delete();
            // Removes every game and patch file; launcher APKs newer than the running launcher are
            // kept.
            cleanup(-1);
            set(Phase.IDLE, Mode.NONE, null);
            if (!ctx.getPackageName().equals(packageName)) {
                check(); // verify the game update took effect
            }
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            set(Phase.READY, mode, "Instalasi dibatalkan. Ketuk tombol untuk memasang.");
        } else if (ctx.getPackageName().equals(packageName)) {
            // A launcher self-update failed.
            set(Phase.ERROR, mode, "Pembaruan launcher gagal" +
                    (statusMessage != null ? ": " + statusMessage : "."));
        } else if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                && (!supports64Bit()
                    || (statusMessage != null && statusMessage.contains("NO_MATCHING_ABIS")))) {
            // The APK contains no code for this device's ABI.
            set(Phase.ERROR, mode, NOT_64_BIT);
        } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            // A game copy here means the update collided with it; no game copy here
            // points at a leftover installation for another user or profile.
            refreshInstalled();
            String detail = statusMessage != null ? " (" + statusMessage + ")" : "";
            if (gameInstalled()) {
                set(Phase.ERROR, mode, CONFLICT_PREFIX + ". Copot game lama, " +
                        "lalu pasang lagi — akun & karakter aman di server." + detail);
            } else {
                set(Phase.ERROR, mode, "Masih ada sisa Durango lama di HP ini. Hapus juga dari " +
                        "Dual Apps / Second Space / App Clone / Secure Folder, atau di " +
                        "Pengaturan > Aplikasi pilih Durango > Copot untuk semua pengguna. " +
                        "Lalu ketuk Coba lagi." + detail);
            }
        } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            // The system refused to stage the archive; explain it in plain words.
            refreshInstalled();
            set(Phase.ERROR, mode, storageFailureMessage(statusMessage));
        } else {
            set(Phase.ERROR, mode, "Instalasi gagal" +
                    (statusMessage != null ? ": " + statusMessage : "."));
        }
    }

    // region worker

    private void runCheck() { runCheckWith(false); }

    /**
     * Runs on the worker, trying each way in order: fetch the manifest, update the launcher,
     * refuse 32-bit, test whether the game is up to date, reuse the archive, patch it, then
     * download in full. Each branch ends by calling set or ready and returning.
     */
    private void runCheckWith(boolean userApprovedMobile) {
        // Reset so that a cancel from an earlier run does not stop this one.
        cancel = false;
        PowerManager.WakeLock hold = null;
        try {
            Release manifest;
            try {
                Http.Reply reply = Http.get(Config.RELEASE_URL);
                if (reply.code != 200) throw new IOException("HTTP " + reply.code);
                manifest = Release.parse(reply.body);
            } catch (Exception e) {
                // The installed version is still refreshed, so an offline screen can show what is
                // installed.
                refreshInstalled();
                set(Phase.OFFLINE, Mode.NONE, "Tidak bisa memeriksa pembaruan. Periksa koneksi internet.");
                return;
            }
            Release target = manifest.forVariant(wantedVariant());
            NewsLang.prefetchChangelog(ctx);

            // Published before the version comparison so the listener can show the target release.
            release = target;
            refreshInstalled();

            // Keep the CPU awake while downloading and hashing with the screen off.
            PowerManager power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            hold = power.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "zenmetix:update");
            // With reference counting off, the single release in finally fully releases the lock.
            // The 30-minute timeout also ends it if a run hangs.
            hold.setReferenceCounted(false);
            hold.acquire(30 * 60 * 1000L);

            // Launcher self-update takes priority over the game.
            if (target.launcher != null && target.launcher.versionCode > ownVersionCode()) {
                File lApk = new File(dir(), "launcher-" + target.launcher.versionCode + ".apk");
                fetchVerified(target.launcher, lApk, Mode.LAUNCHER, "Memperbarui launcher");
                // Returns after the launcher; the game is only looked at on a later check.
                ready(lApk, ctx.getPackageName(), Mode.LAUNCHER, target.launcher.versionCode,
                        "Launcher v" + target.launcher.versionName + " siap dipasang.");
                return;
            }

            // A 32-bit-only phone cannot run this game at all; say so plainly instead of
            // looping on a download that will end in a confusing install error.
            if (installedVersion < 0 && !supports64Bit() && target.variantName == null) {
                set(Phase.ERROR, Mode.NONE, NOT_64_BIT);
                return;
            }

            // A variant switch (Lite <-> Standard) is a reinstall even at the same game
            // version, so the installed flavour must match what this user chose.
            boolean variantMatches = target.variantName == null
                    || Release.isLiteName(installedVersionName)
                            == "lite".equals(target.variantName);
            // Example with a target of 120: installed 121 is up to date; installed 120 with a
            // matching variant is up to date; installed 0 from an ABI mismatch goes on to
            // download.
            if (installedVersion > target.versionCode
                    || (installedVersion == target.versionCode && variantMatches)) {
                cleanup(-1);
                set(Phase.UP_TO_DATE, Mode.NONE, null);
                return;
            }

            // Gives names such as game-120-lite.apk, or game-120.apk when no variant is named.
            String suffix = target.variantName == null ? "" : "-" + target.variantName;
            File archive = new File(dir(), "game-" + target.versionCode + suffix + ".apk");
            // Keeps only the files for this target version, so a partial download of it survives.
            cleanup(target.versionCode);

            // Reuse a previously downloaded archive if it still verifies.
            if (archive.exists() && target.apk.sha256 != null
                    && archive.length() == (target.apk.size > 0 ? target.apk.size : archive.length())) {
                set(Phase.HASHING, Mode.FULL, "Memverifikasi berkas yang sudah diunduh…");
                if (target.apk.sha256.equals(Integrity.sha256(archive, this::hashProgress))) {
                    ready(archive, "com.nexon.durango.player", Mode.FULL, target.versionCode, null);
                    return;
                }
                archive.delete();
            }

            if (installedVersion >= 0) {
                File base = installedApk();
                if (target.hasPatchFrom(installedVersion) && base != null && target.apk.sha256 != null) {
                    // A null patch, meaning none fits this base, skips to the full download.
                    Release.Patch patch = target.patchFrom(installedVersion, baseSha256(base));
                    // Needs room for the patch and the rebuilt archive at the same time.
                    if (patch != null && hasSpace(patch.size + target.apk.size)) {
                        File patchFile = new File(dir(), "patch-" + patch.fromVersion + "-"
                                + target.versionCode + suffix + ".nfdp");
                        try {
                            fetchVerified(patch, patchFile, Mode.PATCH, "Mengunduh patch");
                            set(Phase.PATCHING, Mode.PATCH, "Menerapkan patch ke game…");
                            // Progress restarts at zero and is measured against the size of the
                            // output archive.
                            done = 0;
                            total = target.apk.size;
                            DeltaPatcher.apply(base, patchFile, archive, target.apk.sha256, this::patchProgress);
                            patchFile.delete();
                            ready(archive, "com.nexon.durango.player", Mode.PATCH, target.versionCode, null);
                            return;
                        } catch (InterruptedIOException e) {
                            throw e;
                        } catch (IOException e) {
                            // Corrupt/incompatible patch: fall through to a full download.
                            patchFile.delete();
                            new File(patchFile.getPath() + ".part").delete();
                            // The archive may be partly written by the patcher, so it is removed
                            // too.
                            archive.delete();
                        }
                    }
                }
            }

            // Full download. On mobile data, very large downloads wait for confirmation.
            long size = target.apk.size;
            pendingDownloadSize = size;
            // Example: on metered data, an unknown size (0 or less) or a size above the limit
            // waits; once the user has approved, the wait is skipped.
            if (!userApprovedMobile && isMetered() && (size <= 0 || size > Config.AUTO_DOWNLOAD_METERED_LIMIT)) {
                set(Phase.WAIT_USER, Mode.FULL, "Kamu memakai data seluler. Unduhan "
                        + Fmt.size(size) + " menunggu konfirmasi.");
                return;
            }
            if (!hasSpace(size)) {
                set(Phase.ERROR, Mode.FULL, "Ruang penyimpanan kurang. Butuh sekitar "
                        + Fmt.size(size + 50L * 1024 * 1024) + " kosong, terbaca sisa "
                        + Fmt.size(freeBytes()) + ".");
                return;
            }
            fetchVerified(target.apk, archive, Mode.FULL,
                    installedVersion >= 0 ? "Mengunduh pembaruan" : "Mengunduh game");
            ready(archive, "com.nexon.durango.player", Mode.FULL, target.versionCode, null);
        } catch (InterruptedIOException cancelled) {
            set(Phase.WAIT_USER, mode, PAUSED);
        } catch (Exception e) {
            set(Phase.ERROR, mode, e.getMessage() != null ? e.getMessage() : "Terjadi kesalahan.");
        } finally {
            // Runs on every exit path, including the early returns before the lock exists.
            if (hold != null && hold.isHeld()) hold.release();
        }
    }

    /**
     * Downloads one artifact to a partial file, retrying transient failures and
     * resuming the partial file, then verifies and promotes it.
     */
    private void fetchVerified(Release.Artifact artifact, File target, Mode kind, String label)
            throws IOException {
        // An already present file with a matching hash skips the download completely.
        if (target.exists() && artifact.sha256 != null) {
            set(Phase.HASHING, kind, "Memverifikasi…");
            if (artifact.sha256.equals(Integrity.sha256(target, this::hashProgress))) return;
            target.delete();
        }
        File part = new File(target.getPath() + ".part");
        set(Phase.DOWNLOADING, kind, label + "…");
        // Holds the time and the byte count of the last speed sample, in an array so the lambda
        // can update it. It starts at the length of the partial file, so a resumed download does
        // not inflate the first rate.
        long[] speed = {System.currentTimeMillis(), part.exists() ? part.length() : 0};
        IOException lastError = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                Http.download(artifact.url, part, artifact.size, (written, totalBytes) -> {
                    long now = System.currentTimeMillis();
                    if (now - speed[0] >= 1000) {
                        // Example: 3,000,000 written, 1,000,000 at the last sample, 2000 ms later,
                        // gives 1,000,000 bytes per second.
                        bytesPerSec = (written - speed[1]) * 1000 / (now - speed[0]);
                        speed[0] = now;
                        speed[1] = written;
                    }
                    done = written;
                    total = totalBytes;
                    message = label + "…";
                    notifyListener();
                    return !cancel;
                });
                // Clearing the error after a successful attempt is what lets the code after the
                // loop go on.
                lastError = null;
                break;
            } catch (IOException e) {
                // A read timeout is an InterruptedIOException too: it is retried, and the last one
                // is kept as a plain failure so it shows as an error, not as a pause.
                lastError = e instanceof InterruptedIOException ? new IOException(e.getMessage(), e) : e;
                // A cancel found after a failed attempt becomes a pause at once, with no further
                // retries.
                if (cancel) throw new InterruptedIOException("cancelled");
                message = "Koneksi terputus, mencoba lagi (" + (attempt + 1) + "/5)…";
                notifyListener();
                // The wait grows as 2, 4, 6, 8 and 10 seconds over the five attempts.
                sleep(2000L * (attempt + 1));
            }
        }
        if (lastError != null) throw lastError;

        set(Phase.HASHING, kind, "Memverifikasi berkas…");
        String got = Integrity.sha256(part, this::hashProgress);
        // With no expected hash the part file is still hashed, for progress, but it is always
        // accepted.
        if (artifact.sha256 != null && !artifact.sha256.equals(got)) {
            part.delete();
            throw new IOException("Berkas unduhan tidak valid (hash berbeda). Silakan coba lagi.");
        }
        if (target.exists()) target.delete();
        // The partial file becomes the final name only after verification, so a file at the target
        // name has already passed the hash check.
        if (!part.renameTo(target)) throw new IOException("Gagal menyimpan berkas unduhan.");
    }

    private void verifyArchive(File file, String expectPackage, int expectVersionCode)
            throws IOException {
        String problem = Integrity.checkArchive(ctx, file, expectPackage, expectVersionCode);
        if (problem != null) {
            // A rejected archive is deleted so that a later check cannot reuse it.
            file.delete();
            throw new IOException(problem);
        }
    }

    private void ready(File file, String packageName, Mode kind, int versionCode, String note)
            throws IOException {
        set(Phase.HASHING, kind, "Memeriksa tanda tangan APK…");
        // Checked before readyFile is published, so installReady only ever sees a verified
        // archive.
        verifyArchive(file, packageName, versionCode);
        readyFile = file;
        readyPackage = packageName;
        // Reset for the new file so that setForeground may offer it once.
        autoInstallOffered = false;
        set(Phase.READY, kind, note);
        // Hand a game build to the system installer right away while the launcher is
        // on screen; a launcher self-update waits for the user.
        if (foreground && kind != Mode.LAUNCHER) main.post(this::installReady);
    }

    /**
     * Builds a readable explanation for a storage failure reported by the installer,
     * with the free internal space and the installer's own message appended.
     */
    private String storageFailureMessage(String statusMessage) {
        StringBuilder out = new StringBuilder(STORAGE_FAIL_PREFIX + ". ");
        long freeInternal = -1;
        // Stays -1 if the query fails, and then the free-space sentence is left out.
        try { freeInternal = Environment.getDataDirectory().getUsableSpace(); }
        catch (Exception ignored) {}
        // The branch below chooses the advice from whether the game is installed and whether it
        // lives on external storage.
        boolean onSd = gameOnExternalStorage(ctx);

        if (gameInstalled() && onSd) {
            out.append("Game lama terpasang di kartu SD, jadi pembaruan ikut ke kartu SD " +
                    "yang penuh/bermasalah. Copot game lama lalu pasang lagi supaya masuk " +
                    "memori internal — akun & karakter aman di server.");
        } else if (gameInstalled()) {
            out.append("Pembaruan butuh ruang untuk game lama + baru sekaligus. Copot game " +
                    "lama lalu pasang lagi — akun & karakter aman di server.");
        } else {
            out.append("Kosongkan ruang (butuh sekitar 1 GB) lalu coba lagi.");
        }
        if (freeInternal >= 0) out.append(" Sisa memori internal: ")
                .append(Fmt.size(freeInternal)).append(".");
        if (statusMessage != null && !statusMessage.isEmpty()) {
            out.append(" Kode: ");
            // The installer's code is cut to its first 120 characters.
            out.append(statusMessage.length() > 120 ? statusMessage.substring(0, 120)
                    : statusMessage);
        }
        return out.toString();
    }

    /** Whether the installed game lives on external (SD-card) storage. */
    static boolean gameOnExternalStorage(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo("com.nexon.durango.player", 0);
            if ((info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
                return true;
            // A source path outside /data/ also counts as external; a game that is not installed
            // or cannot be queried gives false.
            return info.sourceDir != null && !info.sourceDir.startsWith("/data/");
        } catch (Exception e) {
            return false;
        }
    }

    // endregion

    // region helpers

    private void refreshInstalled() {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo("com.nexon.durango.player", 0);
            installedVersion = info.versionCode;
            installedVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            installedVersion = -1;
            installedVersionName = null;
        }
        // An installed build for the wrong CPU architecture never counts as up to date.
        if (Variant32.abiMismatch(ctx) && installedVersion > 0) installedVersion = 0;
    }

    /** Re-reads the installed game version. */
    void refreshInstalledNow() { refreshInstalled(); }

    /** A readable local copy of the installed game's base APK, for diff bases. */
    private File installedApk() {
        try {
            String source = ctx.getPackageManager()
                    .getApplicationInfo("com.nexon.durango.player", 0).sourceDir;
            File apk = new File(source);
            // Gives null when the APK cannot be read, and patching is then skipped.
            return apk.canRead() ? apk : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** SHA-256 of the installed base APK, cached per version, update time and size. */
    private String baseSha256(File base) throws IOException {
        long installedUpdate;
        try {
            installedUpdate = ctx.getPackageManager()
                    .getPackageInfo("com.nexon.durango.player", 0).lastUpdateTime;
        } catch (Exception e) {
            // If the package lookup fails, the file's modification time stands in for the update
            // time.
            installedUpdate = base.lastModified();
        }
        // The key changes whenever the version, the update time or the size changes, so a
        // reinstall of the same version is hashed again.
        String key = "base_sha_" + installedVersion + "_" + installedUpdate + "_" + base.length();
        String cached = prefs.getString(key, null);
        if (cached != null) return cached;
        set(Phase.HASHING, Mode.PATCH, "Memeriksa game terpasang…");
        String sha = Integrity.sha256(base, this::hashProgress);
        // clear drops every older key, so the file holds at most one cached hash.
        prefs.edit().clear().putString(key, sha).apply();
        return sha;
    }

    private int ownVersionCode() {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Returns the download directory: the external app-specific one if it is actually
     * writable and has space, otherwise a directory in internal storage.
     */
    File dir() {
        File scoped = null;
        try { scoped = ctx.getExternalFilesDir("updates"); } catch (Exception ignored) {}
        // The internal directory is used when the external one is missing, cannot be created, is
        // not writable or reports no space.
        if (usable(scoped)) return scoped;

        File internal = new File(ctx.getFilesDir(), "updates");
        if (!internal.exists()) internal.mkdirs();
        return internal;
    }

    private static boolean usable(File dir) {
        if (dir == null) return false;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            return dir.canWrite() && dir.getUsableSpace() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private long freeBytes() {
        long free = 0;
        try { free = dir().getUsableSpace(); } catch (Exception ignored) {}
        // If the download directory reports 0, the data partition's free space is used instead.
        if (free <= 0) {
            try { free = Environment.getDataDirectory().getUsableSpace(); } catch (Exception ignored) {}
        }
        return free;
    }

    /**
     * Example: needing 1 GB requires more than 1 GB plus 50 MB free. A need of 0 or less, meaning
     * an unknown size, always passes.
     */
    private boolean hasSpace(long needed) {
        // Keep a 50 MB margin on top of what is needed.
        return needed <= 0 || freeBytes() > needed + 50L * 1024 * 1024;
    }

    /** Keeps only the artifacts the launcher still needs; {@code keepVersion <= 0} removes all. */
    private void cleanup(int keepVersion) {
        File[] files = dir().listFiles();
        if (files == null) return;
        int own = ownVersionCode();
        for (File file : files) {
            String name = file.getName();
            // Example for keepVersion 120: game-120.apk, game-120.apk.part, game-120-lite.apk and
            // patch-118-120.nfdp are kept.
            boolean keep = keepVersion > 0 && (name.startsWith("game-" + keepVersion + ".apk")
                    || name.startsWith("game-" + keepVersion + "-")
                    || (name.startsWith("patch-") && name.contains("-" + keepVersion)));
            if (keep) continue;
            // Never discard a newer launcher fetch that is still awaiting installation.
            if (name.startsWith("launcher-")) {
                try {
                    // The index 9 skips the launcher- prefix, so launcher-42.apk gives 42. A name
                    // that cannot be parsed falls through to deletion.
                    int code = Integer.parseInt(name.substring(9, name.indexOf('.')));
                    if (code > own) continue;
                } catch (Exception ignored) {}
            }
            file.delete();
        }
    }

    private boolean isMetered() {
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as unmetered.
        return cm != null && cm.isActiveNetworkMetered();
    }

    private void hashProgress(long read, long totalBytes) {
        done = read;
        total = totalBytes;
        notifyListener();
    }

    private void patchProgress(long read, long totalBytes) {
        done = read;
        total = totalBytes;
        notifyListener();
    }

    /**
     * Unlike notifyListener, this always posts, so phase changes are never throttled away.
     */
    private void set(Phase newPhase, Mode newMode, String text) {
        phase = newPhase;
        mode = newMode;
        message = text;
        if (newPhase != Phase.DOWNLOADING) bytesPerSec = 0;
        post();
    }

    private void notifyListener() {
        long now = System.currentTimeMillis();
        boolean progress = phase == Phase.DOWNLOADING || phase == Phase.HASHING
                || phase == Phase.PATCHING;
        // Progress updates from a background thread are dropped if the last post was under 120 ms
        // ago. Calls on the main thread, or in other phases, always post.
        if (progress && Looper.myLooper() != Looper.getMainLooper()
                && now - lastNotify < 120) return;
        lastNotify = now;
        post();
    }

    private void post() {
        main.post(() -> {
            // The listener is read on the main thread when the task runs, so it may have changed
            // since the task was posted.
            if (listener != null) listener.onUpdaterChanged();
        });
    }

    private void fireConfirm(Intent confirm) {
        main.post(() -> {
            if (listener != null) listener.onConfirmInstall(confirm);
            else pendingConfirm = confirm;
        });
    }

    private static void sleep(long ms) {
        // An interrupt ends the wait early and the retry loop carries on.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    // endregion
}

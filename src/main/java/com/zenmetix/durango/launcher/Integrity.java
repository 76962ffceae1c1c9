package com.zenmetix.durango.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 verification + pre-install provenance checks (defense in depth). */
final class Integrity {

    interface Progress { void onProgress(long done, long total); }

    private Integrity() {}

    /** Streaming SHA-256 of a file, lowercase hex. */
    static String sha256(File f, Progress progress) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long total = f.length();
            // Progress is reported after each additional 4 MiB. There is no final call, so a file
            // under 4 MiB reports nothing.
            long done = 0, lastReported = 0;
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[256 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                    done += n;
                    if (progress != null && (done - lastReported) > 4L * 1024 * 1024) {
                        progress.onProgress(done, total);
                        lastReported = done;
                    }
                }
            } finally { in.close(); }
            return hex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Folded into IOException so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    static String hex(byte[] d) {
        StringBuilder s = new StringBuilder(d.length * 2);
        // b & 0xff prevents sign extension: byte -1 becomes 255 and prints "ff", not "ffffffff".
        for (byte b : d) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    /**
     * True if the given signer set is a single certificate matching the pinned
     * game-signing certificate.
     */
    private static boolean pinned(Signature[] sigs) {
        // Exactly one signer is required. Zero signers or several signers are rejected.
        if (sigs == null || sigs.length != 1) return false;
        try {
            byte[] der = sigs[0].toByteArray();
            // Compares the SHA-256 of the DER certificate as lowercase hex, which is the form
            // hex() produces.
            String got = hex(MessageDigest.getInstance("SHA-256").digest(der));
            return "bdb9b2e0a97d87a791b3dad5e3725732958e68530f83656b47955e2a020cd104".equals(got);
        } catch (Exception e) {
            return false;
        }
    }

    /** True if the currently-installed package is signed with the pinned certificate. */
    static boolean installedIsTrusted(Context ctx, String pkg) {
        try {
            // A package that is not installed throws and yields false.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            return pinned(info.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Provenance check on a downloaded APK before we hand it to PackageInstaller.
     * Returns null if acceptable, otherwise a human-readable error string. The
     * final trust gate is the OS itself (matching signature + versionCode), this
     * just fails fast with a clearer message in obvious cases.
     */
    static String checkArchive(Context ctx, File apk, String expectedPackage, int minVersionCode) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Null means the archive could not be parsed.
        if (info == null) return "Berkas APK rusak atau tidak bisa dibaca.";
        if (!expectedPackage.equals(info.packageName))
            return "Paket APK tidak sesuai (" + info.packageName + ").";
        // A versionCode equal to the minimum is accepted.
        if (info.versionCode < minVersionCode) return "Versi APK lebih lama dari yang diharapkan.";

        // This step runs only when signer info is present. With null or empty signatures it
        // passes, and the OS makes the decision.
        if (info.signatures != null && info.signatures.length > 0 && !pinned(info.signatures))
            return "Tanda tangan APK tidak dikenal. Pemasangan dibatalkan demi keamanan.";
        // Null means every check passed.
        return null;
    }
}

package com.zenmetix.durango.launcher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-place app updates via {@link PackageInstaller} sessions.
 */
final class Installer {

    private Installer() {}

    /** Broadcast action + extras for the commit callback. */
    static final String ACTION_RESULT = "com.zenmetix.durango.launcher.INSTALL_RESULT";
    static final String EXTRA_PACKAGE = "nf_package";

    /**
     * Streams {@code apk} into a new install session and commits it. Throws on
     * any I/O/session error after abandoning the session. The outcome
     * (including any user-confirmation dialog) is delivered asynchronously via
     * {@link InstallReceiver}.
     */
    static void install(Context ctx, File apk, String expectedPackage) throws IOException {
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session fails if the APK's package name differs from expectedPackage.
        p.setAppPackageName(expectedPackage);
        p.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Prefer a silent self-install; the system still prompts if it can't.
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        int sessionId = installer.createSession(p);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // Length is declared up front and must match the bytes streamed below.
            OutputStream out = session.openWrite("base.apk", 0, apk.length());
            InputStream in = new FileInputStream(apk);
            try {
                byte[] buf = new byte[256 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Bytes are flushed to storage before the streams close and the session commits.
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }

            Intent result = new Intent(ctx, InstallReceiver.class)
                    .setAction(ACTION_RESULT).putExtra(EXTRA_PACKAGE, expectedPackage);
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Mutable because the system fills the status extras into the result intent. From S
            // onward, mutability must be stated explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(ctx, sessionId, result, flags);
            session.commit(pi.getIntentSender());
        } catch (Throwable t) {
            // Any failure, whether in writing, building the intent or committing, abandons the
            // session before rethrowing. close runs in every case.
            session.abandon();
            throw t;
        } finally {
            session.close();
        }
    }
}

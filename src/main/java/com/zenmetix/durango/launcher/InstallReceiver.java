package com.zenmetix.durango.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Receives the result of a PackageInstaller session commit. When the system needs
 * the on-device user to confirm the install it hands us a confirmation Intent,
 * which we forward to {@link Updater} so it can launch the system installer UI.
 * A terminal status finishes (or fails) the install flow.
 */
public final class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // A missing status is treated as failure.
        int status  = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String pkg  = intent.getStringExtra(Installer.EXTRA_PACKAGE);
        Updater up  = Updater.get(context);

        // Pending user action is not terminal. A later broadcast carries the final status, so the
        // flow is not finished here.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required to start an activity from a non-Activity context, such as
                // this receiver's.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                up.onInstallNeedsConfirmation(confirm);
            }
            return;
        }

        up.onInstallFinished(pkg, status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}

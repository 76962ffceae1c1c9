package com.zenmetix.durango.launcher;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

/**
 * Notifikasi lokal: bel di ElitePanel mengikuti satu Alpha, lalu AlarmManager membangunkan
 * receiver ini saat Alpha itu muncul lagi. Status ikut dan saklar per jenis ada di prefs().
 */
public final class Notify extends BroadcastReceiver {
    private static final String PREFS = "nf_notify";
    private static final String EXTRA_KIND = "nf_kind", EXTRA_ID = "nf_id", EXTRA_NAME = "nf_name";

    /** Also holds ChatPanel's "my_chars" set. */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Off until first switched on (ElitePanel does that with the first bell). */
    static boolean enabled(Context c, String kind) {
        return prefs(c).getBoolean("on_" + kind, false);
    }

    static void setEnabled(Context c, String kind, boolean on) {
        prefs(c).edit().putBoolean("on_" + kind, on).apply();
    }

    static boolean following(Context c, String bossId) {
        return prefs(c).getBoolean("follow_" + bossId, false);
    }

    /**
     * On: schedules (or moves) the boss's alarm to respawnAtMs; a time not in the future (0 for a
     * boss that is alive) keeps the follow but schedules nothing. Off: cancels the alarm.
     */
    static void setFollowing(Context c, String bossId, String name, boolean on, long respawnAtMs) {
        prefs(c).edit().putBoolean("follow_" + bossId, on).apply();
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The data URI makes one PendingIntent per boss, so set() replaces and cancel() finds it.
        Intent intent = new Intent(c, Notify.class)
                .setData(Uri.parse("nf-notify://elite/" + Uri.encode(bossId)))
                .putExtra(EXTRA_KIND, "elite").putExtra(EXTRA_ID, bossId).putExtra(EXTRA_NAME, name);
        PendingIntent pending = PendingIntent.getBroadcast(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // AllowWhileIdle: a dozing phone still wakes for it (inexact, like set()).
        if (!on) alarms.cancel(pending);
        else if (respawnAtMs > System.currentTimeMillis())
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, respawnAtMs, pending);
    }

    /** Posts "<name> muncul lagi" unless the kind was switched off or the boss unfollowed since. */
    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(EXTRA_KIND);
        String id = intent.getStringExtra(EXTRA_ID);
        if (kind == null || id == null || !enabled(context, kind) || !following(context, id)) return;
        // A cold start by the alarm has not read the language choice yet.
        Lang.init(context);
        String name = intent.getStringExtra(EXTRA_NAME);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(kind,
                    "Alpha Elite", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, kind);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(Lang.isEn() ? name + " has respawned" : name + " muncul lagi")
                .setContentText(Lang.isEn() ? "Head to its island to hunt it." : "Ayo ke pulaunya dan buru sekarang.")
                .setAutoCancel(true);
        manager.notify(id.hashCode(), builder.build());
    }
}

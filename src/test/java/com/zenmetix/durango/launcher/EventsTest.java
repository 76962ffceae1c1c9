/*
 * Checks MainActivity's event page against StubServer, whose feed supplies the event cards. The
 * start helper optionally commits the demo token, builds the activity and opens the event page.
 * The other helpers locate views by content description and wait for the list to load before
 * clicking. Tests then follow each card type through its detail view, dialogs, alarms,
 * notifications and toasts, and change StubEvents fields to alter what the server returns.
 */
package com.zenmetix.durango.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.Accounts;
import stub.Screen;
import stub.StubEvents;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /** Starts the launcher (signed in with the demo account, or not) on the event page. */
    private static MainActivity start(boolean signedIn) throws Exception {
        StubServer.start();
        // Without a token the activity starts signed out, which raidCardAsksToSignInFirst relies
        // on.
        if (signedIn) RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString(MainActivity.KEY_TOKEN, Accounts.demoToken()).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.nav_raid).performClick();
        return a;
    }

    /** The view under root whose content description holds the text. */
    private static View find(View root, String description) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Returns null rather than throwing, so it can be polled inside Screen.until.
        return out.isEmpty() ? null : out.get(0);
    }

    /** Opens the card of the event with this title once the stand-in's list shows. */
    private static void open(MainActivity a, String title) {
        View list = a.findViewById(R.id.event_list);
        assertTrue(Screen.until(() -> find(list, title) != null, 10000));
        find(list, title).performClick();
    }

    private static boolean toast(String part) {
        // The null check keeps contains from failing before any toast has been shown.
        return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(part);
    }

    @Test public void listShowsTheStandInsEvents() throws Exception {
        MainActivity a = start(true);
        View list = a.findViewById(R.id.event_list);
        assertTrue(Screen.until(() -> Screen.shows(list, "Gabung Discord"), 10000));
        for (String t : new String[] { "Raid Alpha Spino", "Pemburu Alpha Elite", "Festival Memancing", "Kado Natal", "Malam Labu" })
            assertTrue(t, Screen.shows(list, t));
        // A built-in schedule entry is absent while the server's feed is in use; the fallback test
        // later checks the reverse.
        assertFalse(Screen.shows(list, "Raid T-Rex"));
    }

    @Test public void infoCardsLinkOpensTheBrowser() throws Exception {
        MainActivity a = start(true);
        open(a, "Gabung Discord");
        TextView cta = a.findViewById(R.id.btn_event_info_cta);
        assertEquals("GABUNG", cta.getText().toString());
        cta.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://discord.example/durango", view.getDataString());
    }

    @Test public void raidCardAsksToSignInFirst() throws Exception {
        MainActivity a = start(false);
        // Signed out, the click only shows a toast, and the detail view stays GONE.
        find(a.findViewById(R.id.event_list), "Raid T-Rex").performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Masuk dulu"));
        assertEquals(View.GONE, a.findViewById(R.id.event_detail).getVisibility());
    }

    @Test public void raidCardShowsTheStatusAndSetsTheChip() throws Exception {
        MainActivity a = start(true);
        // Schedules the raid for the current hour in the server's zone, so its status reads as
        // running whenever the test runs.
        StubEvents.raidEveryDayAt(java.time.LocalTime.now(java.time.ZoneId.of("Asia/Jakarta")).getHour());
        open(a, "Raid Alpha Spino");
        TextView chip = a.findViewById(R.id.txt_raid_chip);
        assertTrue(Screen.until(() -> a.findViewById(R.id.raid_status_card).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Spinosaurus Alpha", ((TextView) a.findViewById(R.id.txt_raid_status)).getText().toString());
        assertEquals("BERLANGSUNG", chip.getText().toString());
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.event_detail).getVisibility());
        // After going back, the list card's description begins with the chip text, which shows the
        // detail view pushed its status to the list.
        assertTrue(find(a.findViewById(R.id.event_list), "Raid Alpha Spino").getContentDescription().toString()
                .startsWith(chip.getText() + ", "));
    }

    @Test public void followingAnEliteBossPostsItsRespawn() throws Exception {
        MainActivity a = start(true);
        open(a, "Pemburu Alpha Elite");
        View box = a.findViewById(R.id.elite_list);
        assertTrue(Screen.until(() -> Screen.shows(box, "T-Rex Alpha") && Screen.shows(box, "Spino Alpha"), 10000));
        find(box, "Nyalakan notifikasi T-Rex Alpha").performClick();
        ShadowAlarmManager alarms = shadowOf(a.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Expects the alarm about 95 minutes ahead, with a 60 000 ms tolerance for time passing
        // between the click and this check. The values are cast to double to use the assertEquals
        // overload that takes a delta.
        assertEquals((double) (System.currentTimeMillis() + 95 * 60_000), (double) alarm.getTriggerAtMs(), 60_000);
        // Firing the alarm delivers its pending intent, and the notification then appears
        // asynchronously, hence the wait.
        alarms.fireAlarm(alarm);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertTrue(Screen.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification must be posted on the channel with id "elite".
        assertEquals("elite", posted.get(0).getChannelId());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TITLE).contains("T-Rex Alpha"));
    }

    /** Presses a fishing tile's button, then the confirm dialog's TUKAR. */
    private static void buy(MainActivity a, String label) {
        find(a.findViewById(R.id.fishing_box), "Tukar " + label).performClick();
        // The confirm button is searched under the dialog's own decor view, because the dialog is
        // a separate window and not under the activity's views.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "TUKAR").performClick();
    }

    @Test public void buyingAFishingItemOpensTheOrders() throws Exception {
        MainActivity a = start(true);
        open(a, "Festival Memancing");
        View box = a.findViewById(R.id.fishing_box);
        assertTrue(Screen.until(() -> Screen.shows(box, "POIN SISIK"), 10000));
        buy(a, "Kalung Kerang");
        // The count in the order button rising to one shows that the purchase went through.
        assertTrue(Screen.until(() -> Screen.shows(box, "BELI (1)"), 10000));
        assertTrue(toast("Kalung Kerang dikirim"));
        assertTrue(Screen.shows(box, "Kalung Kerang") && Screen.shows(box, "DI SURAT"));
        // After the purchase, some text in the box reads exactly 40.
        assertTrue(Screen.texts(box).contains("40"));
    }

    @Test public void aFishingItemTooDearIsRefused() throws Exception {
        MainActivity a = start(true);
        open(a, "Festival Memancing");
        View box = a.findViewById(R.id.fishing_box);
        assertTrue(Screen.until(() -> Screen.shows(box, "TUKAR"), 10000));
        // Another device of the account spends 50 of the 100 points first.
        assertEquals(200, Http.postForm(Config.SERVER_URL + "/launcher/fishing/buy", "code=rica",
                "X-Durango-Login", Accounts.demoToken()).code);
        buy(a, "Kalung Kerang");
        assertTrue(Screen.until(() -> toast("Poin Sisik tidak cukup"), 10000));
        // The refused purchase leaves the order count at zero.
        assertTrue(Screen.shows(box, "BELI (0)"));
    }

    @Test public void anEventsFeedGoneFallsBackToTheBuiltInSchedule() throws Exception {
        MainActivity a = start(true);
        View list = a.findViewById(R.id.event_list);
        assertTrue(Screen.until(() -> Screen.shows(list, "Raid Alpha Spino"), 10000));
        // Makes the server stop serving the feed, so the refresh has to fall back to the built-in
        // schedule.
        StubEvents.feedMissing = true;
        a.findViewById(R.id.btn_raid_refresh).performClick();
        assertTrue(Screen.until(() -> Screen.shows(list, "Raid T-Rex"), 10000));
        assertFalse(Screen.shows(list, "Raid Alpha Spino"));
        // No events_json entry is left in preferences after the fallback.
        assertFalse(a.getSharedPreferences(MainActivity.PREFS, 0).contains("events_json"));
    }

    @Test public void christmasCardOpensTheChristmasPanel() throws Exception {
        MainActivity a = start(true);
        open(a, "Kado Natal");
        View box = a.findViewById(R.id.fishing_box);
        assertTrue(Screen.until(() -> Screen.shows(box, "KADO NATAL"), 10000));
        assertTrue(Screen.shows(box, "Topi Santa · 5 kado"));
        // The panel reports a shortfall of 18.
        assertTrue(Screen.shows(box, "KURANG 18"));
    }
}

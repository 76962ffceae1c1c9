/*
 * Robolectric tests that drive MainActivity and the Updater singleton against StubServer and
 * Phone's imitation of Android's installer. Each test starts from a new Updater, a freshly booted
 * Phone and a stored demo sign-in token, then acts through clicks, activity pause and resume, and
 * PackageManager shadows. Between steps it polls, with Screen.until, either the updater's phase or
 * the main button's label. The cases cover a first install, the extras passed to the game,
 * patching, resuming and refusing downloads, the lite variant, an install conflict and a launcher
 * self-update.
 */
package com.zenmetix.durango.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import stub.Accounts;
import stub.Phone;
import stub.Screen;
import stub.StubServer;
import stub.StubUpdates;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        StubServer.start();
        // Clearing the static field makes Updater.get build a new Updater for this test instead of
        // returning one whose phase, mode and files come from an earlier test.
        ReflectionHelpers.setStaticField(Updater.class, "instance", null);
        // Booting before any activity exists means the ABIs, the refused install permission, the
        // APK readings and the session callback are in place when the updater starts its first
        // check.
        Phone.boot(app);
        // The token is stored before the activity is built, so MainActivity starts signed in as
        // the demo account.
        app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.KEY_TOKEN, Accounts.demoToken()).apply();
    }

    private static Updater updater() { return Updater.get(RuntimeEnvironment.getApplication()); }

    private static boolean ends(Updater.Phase phase) {
        // Polls for up to 20 seconds, idling the main looper each round; a timeout returns false,
        // so the caller's assertTrue fails instead of hanging.
        return Screen.until(() -> updater().phase == phase, 20000);
    }

    private static String label(MainActivity a) {
        return ((TextView) a.findViewById(R.id.main_label)).getText().toString();
    }

    /** A partial download of the new build, as a stopped download leaves it. */
    private File partial(byte[] bytes) throws Exception {
        // The name is the final file name of build 101's standard variant plus ".part", which is
        // the file the updater is expected to resume from.
        File part = new File(app.getExternalFilesDir("updates"), "game-101-standard.apk.part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), bytes);
        return part;
    }

    /**
     * No game is installed, so the updater reaches READY and the button asks to allow installs.
     * Clicking it opens Android's unknown-sources setting. After the permission is granted,
     * resuming the activity lets Phone's session callback install the saved build 101.
     */
    @Test public void installsTheGameThenOffersPlay() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(ends(Updater.Phase.READY));
        assertTrue(Screen.until(() -> Lang.mainAllowInstall().equals(label(a)), 20000));
        a.findViewById(R.id.btn_main).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume(); // back from Android's screen with installs allowed
        assertTrue(ends(Updater.Phase.UP_TO_DATE));
        assertEquals(101, updater().installedVersion);
        assertTrue(Screen.until(() -> Lang.mainPlayNow().equals(label(a)), 20000));
    }

    @Test public void playStartsTheGameWithTheModExtras() throws Exception {
        // Build 101 is installed first, so the check ends UP_TO_DATE without a download and the
        // main button plays.
        Phone.install(app, Phone.served("game-101.apk"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ends(Updater.Phase.UP_TO_DATE));
        a.findViewById(R.id.btn_main).performClick();
        Intent game = shadowOf(a).getNextStartedActivity();
        assertEquals(Config.GAME_PACKAGE, game.getComponent().getPackageName());
        assertEquals(Config.GAME_ACTIVITY, game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("durango_mods_from_launcher", false));
        assertTrue(game.getBooleanExtra("durango_mod_fps", false));
        // The default given here is true, so the assertion passes only if the launcher puts the
        // relay extra and sets it to false.
        assertFalse(game.getBooleanExtra("durango_relay", true));
    }

    @Test public void patchesTheInstalledBuild() throws Exception {
        // With build 100 installed, the updater is expected to choose PATCH, and the patched
        // result must equal the served build 101 byte for byte.
        Phone.install(app, Phone.served("game-100.apk"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ends(Updater.Phase.READY));
        assertEquals(Updater.Mode.PATCH, updater().mode);
        assertArrayEquals(Files.readAllBytes(Phone.served("game-101.apk").toPath()),
                Files.readAllBytes(new File(updater().dir(), "game-101-standard.apk").toPath()));
    }

    @Test public void resumesAPartialDownload() throws Exception {
        // The first 300 bytes of the real APK stand on disk, so a resumed download must ask for
        // bytes from offset 300 on and still reach READY.
        partial(Arrays.copyOf(Files.readAllBytes(Phone.served("game-101.apk").toPath()), 300));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ends(Updater.Phase.READY));
        assertEquals("bytes=300-", StubUpdates.lastRange);
    }

    @Test public void refusesADownloadWhoseShaDiffers() throws Exception {
        // Three hundred zero bytes cannot begin the real APK, so the resumed file's hash fails.
        // The updater must end in ERROR and leave neither the part nor the final file behind.
        File part = partial(new byte[300]);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ends(Updater.Phase.ERROR));
        assertTrue(updater().message, updater().message.contains("hash"));
        assertFalse(part.exists() || new File(updater().dir(), "game-101-standard.apk").exists());
    }

    @Test public void refusesAnApkSignedWithAnotherKey() throws Exception {
        KeyStore other = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            other.load(in, "changeit".toCharArray());
        }
        // The certificate under alias "stub" in the keystore named by the stub.keystore property
        // becomes the signer Android reads for the saved build 101. The updater must refuse it and
        // delete the saved APK.
        Phone.reads(app, "game-101.apk", new Signature(other.getCertificate("stub").getEncoded()));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ends(Updater.Phase.ERROR));
        assertTrue(updater().message, updater().message.startsWith("Tanda tangan APK tidak dikenal"));
        assertFalse(new File(updater().dir(), "game-101-standard.apk").exists());
    }

    @Test public void uncheckingFpsTurnsTheFpsModOff() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.row_mods).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // One click clears the FPS box, which starts checked; closing the dialog applies it, so
        // putExtras gives false even with true as the default, and the status line drops "FPS".
        d.findViewById(R.id.chk_mod_fps).performClick();
        d.findViewById(R.id.btn_mod_close).performClick();
        assertFalse(ModSettings.putExtras(app, new Intent()).getBooleanExtra("durango_mod_fps", true));
        assertFalse(((TextView) a.findViewById(R.id.txt_mods_status)).getText().toString().contains("FPS"));
    }

    @Test public void theLiteSwitchInstallsTheLiteBuild() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ends(Updater.Phase.READY));
        assertEquals("standard", updater().wantedVariant());
        // Turning lite on changes the wanted variant at once, and the updater runs a new check
        // that must reach READY again for the lite build.
        c.get().findViewById(R.id.row_lite).performClick();
        assertEquals("lite", updater().wantedVariant());
        assertTrue(ends(Updater.Phase.READY));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertTrue(ends(Updater.Phase.UP_TO_DATE));
        assertEquals("1.0.1-lite", updater().installedVersionName);
        // Phone's installer takes the build saved last when two saved builds share a versionCode,
        // so switching back reinstalls the standard 1.0.1; the test waits on that version name.
        c.get().findViewById(R.id.row_lite).performClick(); // off again: the standard build comes back
        assertTrue(Screen.until(() -> "1.0.1".equals(updater().installedVersionName), 20000));
    }

    @Test public void afterTheOldGameIsUninstalledTheButtonInstallsTheUpdate() throws Exception {
        Phone.install(app, Phone.served("game-100.apk"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(ends(Updater.Phase.READY));
        // The receiver gets what the installer sends when the installed game blocks the update,
        // and the main label must turn into the request to uninstall the old game.
        new InstallReceiver().onReceive(app, new Intent().putExtra(Installer.EXTRA_PACKAGE, Config.GAME_PACKAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertTrue(Screen.until(() -> Lang.mainUninstallOldGame().equals(label(a)), 5000));
        shadowOf(app.getPackageManager()).removePackage(Config.GAME_PACKAGE); // in Android's uninstall screen
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming rechecks the package manager: with the game gone, the label leaves the
        // uninstall request, and one click installs build 101.
        c.pause().resume();
        assertFalse(Lang.mainUninstallOldGame().equals(label(a)));
        a.findViewById(R.id.btn_main).performClick();
        assertTrue(ends(Updater.Phase.UP_TO_DATE));
        assertEquals(101, updater().installedVersion);
    }

    /** Launcher 2.1.30 runs, so latest.json's launcher 231 is an update and comes before the game. */
    private MainActivity olderLauncher(ActivityController<MainActivity> c) throws Exception {
        // Setting the launcher's own versionCode to 230 before setup makes the first check see the
        // launcher as older than the one offered.
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        self.setLongVersionCode(230);
        shadowOf(app.getPackageManager()).installPackage(self);
        // setup is called here, so callers pass a controller that has not been set up; the click
        // that follows opens the launcher-update dialog.
        MainActivity a = c.setup().get();
        assertTrue(Screen.until(() -> Lang.mainInstallLauncher().equals(label(a)), 20000));
        a.findViewById(R.id.btn_main).performClick();
        return a;
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The condition never holds, so this only idles the main looper for about 50 ms and lets
        // work posted by the click run; the false result is ignored.
        Screen.until(() -> false, 50);
    }

    @Test public void aLauncherUpdateAsksForInstallsThenInstalls() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = olderLauncher(c);
        // Installs are still refused, so answering yes first opens Android's unknown-sources
        // setting. After the grant and resume, a second click and a second yes install launcher
        // 231, and the updater returns to IDLE.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        a.findViewById(R.id.btn_main).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ends(Updater.Phase.IDLE));
        assertEquals(231, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode());
    }

    @Test public void laterPlaysTheInstalledGame() throws Exception {
        Phone.install(app, Phone.served("game-101.apk"));
        MainActivity a = olderLauncher(Robolectric.buildActivity(MainActivity.class));
        // Answering no keeps the installed game playable: the label offers the old version, the
        // secondary button offers the launcher install, and the main button starts the game.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Lang.mainPlayOldVersion(), label(a));
        assertEquals(Lang.secondaryInstallLauncher(), ((TextView) a.findViewById(R.id.btn_secondary_action)).getText().toString());
        a.findViewById(R.id.btn_main).performClick();
        assertEquals(Config.GAME_PACKAGE, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }
}

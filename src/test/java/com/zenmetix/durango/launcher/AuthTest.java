/*
 * Drives MainActivity's sign-in screen under Robolectric against StubServer, which is started
 * before each test. Each test types into the email, password and confirm fields, presses the auth
 * button, and then polls with Screen.until for the screen change, toast or message that the
 * network reply produces. Tests that need an existing session commit a token into the activity's
 * shared preferences before building the activity. The field a always holds the activity instance
 * the current test is driving.
 */
package com.zenmetix.durango.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Accounts;
import stub.Screen;
import stub.StubAuth;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * Reassigned after a sign-out recreates the activity, so the helpers always read views from
     * the live instance.
     */
    private MainActivity a;

    @Before public void start() throws Exception {
        StubServer.start();
    }

    /**
     * setup() creates, starts and resumes a fresh MainActivity, so any preferences a test relies
     * on must be committed before this call.
     */
    private void open() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The same text also goes into the confirm field, so the register tab's password match is
     * satisfied. The click sends the request, and its reply arrives later, so callers wait with
     * Screen.until.
     */
    private void submit(String email, String pass) {
        ((TextView) a.findViewById(R.id.edt_email)).setText(email);
        ((TextView) a.findViewById(R.id.edt_password)).setText(pass);
        ((TextView) a.findViewById(R.id.edt_confirm)).setText(pass);
        a.findViewById(R.id.btn_auth).performClick();
    }

    private String message() {
        return ((TextView) a.findViewById(R.id.txt_auth_msg)).getText().toString();
    }

    /**
     * True only for View.VISIBLE; both GONE and INVISIBLE count as hidden.
     */
    private boolean shows(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test public void signInReachesTheMainScreenAndIsRemembered() {
        open();
        submit("rex@example.com", "dino-pass-1");
        // The sign-in reply arrives asynchronously, so the main screen appears only later; the
        // wait is capped at 10000 ms.
        assertTrue(Screen.until(() -> shows(R.id.screen_main), 10000));
        assertEquals(Lang.welcomeToast(), ShadowToast.getTextOfLatestToast());
        // The token stored under KEY_TOKEN is what lets a later launch skip the auth screen.
        assertEquals(Accounts.demoToken(), a.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .getString(MainActivity.KEY_TOKEN, ""));
    }

    @Test public void signOutForgetsTheSessionAndStartsThePagesAfresh() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE);
        // Seeds both a session and an active character, so the test can show that signing out
        // clears both.
        prefs.edit().putString(MainActivity.KEY_TOKEN, Accounts.demoToken()).putString("active_char_id", "e-ptera").commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        // Opens a private-message target first, so the later check that bar_pm_target is hidden
        // proves the sign-out dropped that state as well.
        a.onMessage("e-trike", "Trike", 30);   // the characters page's message button
        a.findViewById(R.id.btn_logout).performClick();
        // Sign-out asks for confirmation, and only the positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the controller holds a new activity instance, meaning the activity was
        // recreated. The result is not asserted because the screen checks that follow cover it.
        Screen.until(() -> c.get() != a, 1000);
        a = c.get();
        assertTrue(shows(R.id.screen_auth) && !shows(R.id.screen_main));
        // Joining both values lets one assertion show that both keys are empty or absent.
        assertEquals("", prefs.getString(MainActivity.KEY_TOKEN, "") + prefs.getString("active_char_id", ""));
        submit("rex@example.com", "dino-pass-1");
        assertTrue(Screen.until(() -> shows(R.id.screen_main), 10000));
        a.findViewById(R.id.nav_chat).performClick();
        assertFalse(shows(R.id.bar_pm_target));
        // The sender button fills in only after the new session's characters load.
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.btn_change_sender), "Rex"), 5000));
        ((TextView) a.findViewById(R.id.edt_chat_input)).setText("Halo lagi");
        a.findViewById(R.id.btn_send_chat).performClick();
        assertTrue(Screen.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Pesan global terkirim"), 5000));
    }

    @Test public void wrongPasswordAndEmptyEmailShowTheirMessages() {
        open();
        // An empty email is rejected before any request is made, so the message can be read
        // straight away.
        submit("", "dino-pass-1");
        assertEquals(Lang.errValidEmail(), message());
        submit("rex@example.com", "wrong-pass-1");
        // Waits for the server's rejection to replace the earlier local message. The return value
        // is ignored because the next line asserts the exact text.
        Screen.until(() -> !message().equals(Lang.errValidEmail()), 10000);
        assertEquals("Email atau password salah.", message());   // the stand-in's text
        assertTrue(shows(R.id.screen_auth) && !shows(R.id.screen_main));
    }

    @Test public void registeringWithoutACodeWaitsForActivation() {
        open();
        a.findViewById(R.id.tab_register).performClick();
        submit("new@example.com", "fresh-pass-1");
        // Without an activation code, registration leaves the user on the auth screen with the
        // activation message.
        assertTrue(Screen.until(() -> message().equals(Lang.errActivationRequired()), 10000));
        assertTrue(shows(R.id.screen_auth));
    }

    @Test public void languageToggleTurnsAuthTextsAndAuthErrorsToEnglish() {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
                .edit().putString("launcher_language", Lang.ID).commit();
        open();
        assertTrue(Screen.shows(a.findViewById(R.id.screen_auth), "MASUK"));
        a.findViewById(R.id.btn_lang_auth).performClick();
        assertEquals("Language set to English", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.shows(a.findViewById(R.id.screen_auth), "Welcome back, Survivor"));
        assertTrue(Screen.shows(a.findViewById(R.id.screen_auth), "SIGN IN"));
        // This is set only after the toggle, so only the submitted sign-in stalls. The 30000 ms
        // wait below leaves room for the timeout to fire.
        StubAuth.stallMs = 25000;   // past the 20 s read timeout
        submit("rex@example.com", "dino-pass-1");
        assertTrue(Screen.until(() -> message().equals("Connection timed out. Please try again."), 30000));
    }
}

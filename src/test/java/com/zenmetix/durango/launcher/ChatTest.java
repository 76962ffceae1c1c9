/*
 * Exercises MainActivity's chat page against StubServer. Before each test, the demo token and
 * email are committed to preferences so the activity starts signed in. Tests move between pages
 * with the navigation buttons, then wait with Screen.until for views that fill once background
 * requests finish. One test replaces a server route with its own handler to capture exactly what
 * the message poll sends.
 */
package com.zenmetix.durango.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.Accounts;
import stub.Screen;
import stub.StubChat;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private MainActivity a;

    @Before public void signIn() throws Exception {
        StubServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString(MainActivity.KEY_TOKEN, Accounts.demoToken())
                .putString(MainActivity.KEY_EMAIL, "rex@example.com").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void aMessageSentFromTheChatPageShowsInTheList() {
        a.findViewById(R.id.nav_chat).performClick();
        // Waiting for the sender button to show the character name ensures the characters have
        // loaded before anything is sent.
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.btn_change_sender), "Rex"), 5000));
        send("Halo semua");
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.container_messages), "Halo semua"), 5000));
    }

    @Test public void aMessageArrivingWhileThePageIsHiddenRaisesTheBadge() throws Exception {
        a.findViewById(R.id.nav_chat).performClick();
        // Waiting for a seeded message first ensures the page's initial fetch is done, so the
        // message posted later counts as new.
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.container_messages), "raid"), 5000));
        a.findViewById(R.id.nav_home).performClick();
        // This is posted while another page is showing, so it can only reach the app through a
        // background poll.
        StubChat.post("Raptor", "Raid mulai!");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));   // the next background poll
        TextView badge = a.findViewById(R.id.nav_chat_badge);
        assertTrue(Screen.until(() -> badge.getVisibility() == View.VISIBLE, 5000));
        // A single new message gives a badge count of exactly one.
        assertEquals("1", badge.getText().toString());
    }

    @Test public void aPrivateMessageStartedFromTheCharactersPageTargetsThatCharacter() {
        a.findViewById(R.id.nav_account).performClick();
        a.findViewById(R.id.row_chars).performClick();
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.chars_people), "Trike"), 5000));
        // Row buttons are located by content description rather than by visible text.
        tap(a.findViewById(R.id.chars_people), "Kirim pesan ke Trike");
        // Starting a private message closes the subpages overlay and switches straight to the chat
        // page.
        assertEquals(View.GONE, a.findViewById(R.id.subpages).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_chat).getVisibility());
        assertEquals("Trike", ((TextView) a.findViewById(R.id.txt_pm_name)).getText().toString());
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.btn_change_sender), "Rex"), 5000));
        send("Bantu aku");
        // The sent entry's text names the target, which is how the test tells that it went out as
        // a private message.
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.container_messages), "ke Trike"), 5000));
    }

    @Test public void aChosenActiveCharacterStaysTheSenderAfterARefresh() {
        a.findViewById(R.id.row_chars).performClick();
        assertTrue(Screen.until(() -> Screen.shows(a.findViewById(R.id.chars_list), "Ptera"), 5000));
        // Tapping this row makes Ptera the active character.
        tap(a.findViewById(R.id.chars_list), "Ptera, level");
        a.findViewById(R.id.chars_back).performClick();
        a.findViewById(R.id.nav_chat).performClick();
        TextView names = a.findViewById(R.id.txt_acc_name);
        assertTrue(Screen.until(() -> names.length() > 0, 5000));
        // Clearing the name lets the wait below tell a fresh load apart from the old text.
        names.setText("");
        a.findViewById(R.id.btn_chat_refresh).performClick();
        assertTrue(Screen.until(() -> names.length() > 0, 5000));   // the characters came again
        // The sender is still Ptera after the reload, so the chosen character was kept rather than
        // reset.
        assertTrue(Screen.shows(a.findViewById(R.id.btn_change_sender), "Ptera"));
    }

    @Test public void aNewAccountsChatShowsTheMessagesAndThatItsSenderHasNoClan() throws Exception {
        // Registers a second account with an activation code through Auth directly, then stores
        // its token so the new activity starts as that account.
        String token = Auth.signIn(true, "baru@example.com", "fresh-pass-1", "", "DINO-2026");
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString(MainActivity.KEY_TOKEN, token).putString(MainActivity.KEY_EMAIL, "baru@example.com").commit();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        b.findViewById(R.id.nav_chat).performClick();
        View list = b.findViewById(R.id.container_messages);
        assertTrue(Screen.until(() -> Screen.shows(list, "Ada yang mau ikut raid?"), 5000));
        b.findViewById(R.id.tab_mode_clan).performClick();
        // For a sender without a clan, the clan tab shows this notice in place of messages.
        assertTrue(Screen.until(() -> Screen.shows(list, "baru belum bergabung dengan clan."), 5000));
    }

    @Test public void theMessagePollCarriesTheSessionInItsHeaderAndNotInTheAddress() {
        // A copy-on-write list lets the route handler add entries while the test thread reads
        // them, without extra locking.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Replaces the messages route for this test only. The handler records the token the
        // request carried together with its raw query string, and answers with an empty entries
        // array.
        StubServer.route("/durango-chat/messages", c -> {
            asked.add(c.token() + " " + c.ex.getRequestURI().getRawQuery());
            return StubServer.json(200, new JSONObject().put("entries", new JSONArray()));
        });
        a.findViewById(R.id.nav_chat).performClick();
        assertTrue(Screen.until(() -> !asked.isEmpty(), 5000));
        // A query of only limit=60 shows that the token travelled in the header and not in the
        // address.
        assertEquals(Accounts.demoToken() + " limit=60", asked.get(0));
    }

    private void send(String text) {
        ((EditText) a.findViewById(R.id.edt_chat_input)).setText(text);
        a.findViewById(R.id.btn_send_chat).performClick();
    }

    /** Clicks the view whose content description holds the text. */
    private static void tap(View in, String description) {
        // found.get(0) throws when nothing matches, which fails the test at this step.
        ArrayList<View> found = new ArrayList<>();
        in.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }
}

/*
 * Checks MainActivity's subpages (clan, quest, rank, donate and referral) against StubServer. Each
 * test commits the demo token and an active character before building the activity, because the
 * pages show data for that character. Helpers search the view tree by exact text, description or
 * type, and wait for worker threads named with an nf- prefix to finish, so that replies are posted
 * before assertions or further taps. Some tests swap server routes or drive a ReferralPanel
 * directly with chosen tokens.
 */
package com.zenmetix.durango.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import stub.Accounts;
import stub.Screen;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /** Signed in with the demo account and the given active character. */
    private static MainActivity start(String activeChar) throws Exception {
        StubServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.KEY_TOKEN, Accounts.demoToken()).putString("active_char_id", activeChar).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The first view whose text or description is exactly s, or of the given type when s is null. */
    private static View find(View v, String s, Class<?> type) {
        // The ?: operator binds looser than ||, so for a non-null s a view matches when either its
        // description or its TextView text equals s. For example, find(page, "PILIH", null)
        // returns a button labelled PILIH. For a null s, only the type is tested.
        if (s == null ? type.isInstance(v) : s.equals(String.valueOf(v.getContentDescription()))
                || v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
        // The search is depth-first over children in index order, so the first match in layout
        // order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), s, type);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Whether no thread whose name matches runs any more, so the replies it fetched are posted. */
    private static boolean noneRun(String names) {
        // Reads every live thread's name and matches it against the regex; names like
        // nf-referral-1 would match "nf-referral.*".
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().matches(names));
    }

    private static boolean toast(String s) {
        return s.equals(ShadowToast.getTextOfLatestToast());
    }

    @Test public void clanPageShowsTheActiveCharactersClanAndBackClosesIt() throws Exception {
        MainActivity a = start("e-ptera");
        a.findViewById(R.id.row_clan).performClick();
        View page = a.findViewById(R.id.page_clan);
        assertTrue(Screen.until(() -> Screen.shows(page, "Sayap Senja"), 5000));
        assertEquals("Ptera", ((TextView) a.findViewById(R.id.clan_char)).getText().toString());
        a.findViewById(R.id.clan_back).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.subpages).getVisibility());
    }

    @Test public void aLeaderChoosesAFaction() throws Exception {
        MainActivity a = start("e-rex");
        a.findViewById(R.id.btn_home_clan).performClick();
        View page = a.findViewById(R.id.page_clan);
        assertTrue(Screen.until(() -> Screen.shows(page, "Taring Besi"), 5000));
        // The first PILIH on the page opens a confirmation dialog, and the second PILIH, inside
        // that dialog, confirms the choice.
        find(page, "PILIH", null).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "PILIH", null).performClick();
        assertTrue(Screen.until(() -> Screen.shows(page, "FAKSI CLAN"), 5000));
        assertTrue(toast("Faksi clan sekarang Forum."));
    }

    @Test public void questPageShowsTheActiveCharactersQuests() throws Exception {
        MainActivity a = start("e-ptera");
        a.findViewById(R.id.btn_home_quest).performClick();
        View page = a.findViewById(R.id.page_quest);
        assertTrue(Screen.until(() -> Screen.shows(page, "belum dipilih"), 5000));
        assertEquals("Ptera", ((TextView) a.findViewById(R.id.quest_char)).getText().toString());
        a.findViewById(R.id.quest_tab_weekly).performClick();
        assertTrue(Screen.shows(page, "Terbang ke 5 pulau"));
    }

    @Test public void theRankTabSwitchesBoards() throws Exception {
        MainActivity a = start("e-rex");
        a.findViewById(R.id.btn_home_rank).performClick();
        View list = a.findViewById(R.id.rank_list);
        // The self entry carries two spaces before the marker, and it must match exactly.
        assertTrue(Screen.until(() -> Screen.shows(list, "Rex  (kamu)") && Screen.shows(list, "Nova"), 5000));
        assertTrue(!Screen.shows(list, "Taro"));
        find(a.findViewById(R.id.rank_filters), "Damage Raid", null).performClick();
        assertTrue(Screen.until(() -> Screen.shows(list, "Taro") && !Screen.shows(list, "Nova"), 5000));
        find(a.findViewById(R.id.rank_filters), "Arena Taring", null).performClick();
        // indexOf == 1 means Nova is the second text in the list's order.
        assertTrue(Screen.until(() -> Screen.texts(list).indexOf("Nova") == 1 && Screen.shows(list, "1.210 poin"), 5000));
    }

    @Test public void aDamageBoardTheServerRefusesShowsItsErrorWithoutAskingAgain() throws Exception {
        MainActivity a = start("e-rex");
        AtomicInteger asked = new AtomicInteger();
        // Every damage request is counted and refused with 404, so the test can tell whether the
        // page asks again.
        StubServer.route("/launcher/damage", c -> { asked.incrementAndGet(); return StubServer.error(404, "not found"); });
        a.findViewById(R.id.btn_home_rank).performClick();
        View list = a.findViewById(R.id.rank_list);
        // Also waits for the rank and damage threads to end, so the count read next is final.
        assertTrue(Screen.until(() -> Screen.shows(list, "Peringkat damage belum aktif") && noneRun("nf-(ranks|damage)"), 5000));
        int n = asked.get();
        // assertFalse passes only if the 1000 ms wait times out, meaning no further request
        // arrived.
        assertFalse(Screen.until(() -> asked.get() > n, 1000));
    }

    @Test public void aRedeemCodeCreditsTheActiveCharacterOnce() throws Exception {
        MainActivity a = start("e-ptera");
        a.findViewById(R.id.row_donate).performClick();
        View page = a.findViewById(R.id.page_donate);
        assertTrue(Screen.until(() -> Screen.shows(page, "rex@example.com"), 5000));
        EditText code = a.findViewById(R.id.donate_code);
        code.setText("DINO-GEM100");
        a.findViewById(R.id.donate_redeem).performClick();
        assertTrue(Screen.until(() -> Screen.shows(page, "DINO-GEM100 → Ptera"), 5000));
        assertTrue(toast("100 Warp Gem dikirim ke kotak surat Ptera."));
        code.setText("DINO-GEM100");
        // Redeeming the same code a second time is refused.
        a.findViewById(R.id.donate_redeem).performClick();
        assertTrue(Screen.until(() -> toast("Kode sudah dipakai."), 5000));
    }

    @Test public void bindingAReferralCodeShowsTheBoundStateAndAnUnknownOneItsError() throws Exception {
        MainActivity a = start("e-rex");
        a.findViewById(R.id.row_referral).performClick();
        View page = a.findViewById(R.id.page_referral);
        assertTrue(Screen.until(() -> Screen.shows(page, "NF-REX42"), 5000));
        // With a null label, find matches by type and returns the first EditText on the page.
        EditText code = (EditText) find(page, null, EditText.class);
        code.setText("NF-NOPE00");
        find(page, "PAKAI KODE", null).performClick();
        // Waits for the referral thread to end, so the next tap does not overlap a request still
        // running.
        assertTrue(Screen.until(() -> toast("Kode tidak dikenal.") && noneRun("nf-referral.*"), 5000));
        code.setText("NF-TARO77");
        find(page, "PAKAI KODE", null).performClick();
        assertTrue(Screen.until(() -> Screen.shows(page, "KAMU DIAJAK TEMAN"), 5000));
    }

    @Test public void theReferralPageShowsOnlyTheSessionItWasLastOpenedWith() throws Exception {
        MainActivity a = start("e-rex");
        String other = Auth.signIn(true, "baru@example.com", "fresh-pass-1", "", "DINO-2026");
        View page = a.findViewById(R.id.page_referral);
        // Builds a panel on the existing page view, so open can be called with chosen tokens.
        ReferralPanel panel = new ReferralPanel(a, page);
        a.openSubpage(R.id.page_referral);
        panel.open(Accounts.demoToken());
        assertTrue(Screen.until(() -> Screen.shows(page, "NF-REX42"), 5000));
        // An empty token shows the sign-in prompt and removes the earlier code.
        panel.open("");
        assertTrue(Screen.shows(page, "Masuk dulu") && !Screen.shows(page, "NF-REX42"));
        panel.open(Accounts.demoToken());
        panel.open(other);   // while the first session's fetch runs
        // The second open's data must win even though the first fetch may finish later.
        assertTrue(Screen.until(() -> Screen.shows(page, "PUNYA KODE") && noneRun("nf-referral.*"), 5000));
        assertFalse(Screen.shows(page, "NF-REX42"));
    }
}

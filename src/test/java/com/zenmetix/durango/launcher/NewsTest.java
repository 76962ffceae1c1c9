/*
 * Checks MainActivity's news page, which loads a feed chosen by the news language stored under
 * NewsLang.KEY. The newsPage helper commits the demo token and that language before building the
 * activity, then opens the page. Tests wait for list entries, change the language through the
 * account page's dialog, or mark a feed path missing in StubNews to force the fallback to the
 * original feed.
 */
package com.zenmetix.durango.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Accounts;
import stub.Screen;
import stub.StubNews;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /** Signed in with the given news language, on the news page. */
    private MainActivity newsPage(String newsLang) throws Exception {
        StubServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString(MainActivity.KEY_TOKEN, Accounts.demoToken()).putString(NewsLang.KEY, newsLang).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.nav_news).performClick();
        return a;
    }

    private static boolean listShows(MainActivity a, String text) {
        // Waits up to 10000 ms, since the list fills only after the feed request returns.
        return Screen.until(() -> Screen.shows(a.findViewById(R.id.news_list), text), 10000);
    }

    @Test public void newsPageShowsTheItemsPinnedFirst() throws Exception {
        MainActivity a = newsPage("id");
        assertTrue(listShows(a, "Festival Pelabuhan"));
        ViewGroup list = a.findViewById(R.id.news_list);
        // The feed yields four entries. The first two are pinned, which is why they lead the list.
        assertEquals(4, list.getChildCount());
        // Index 1 of a row's texts is its title.
        assertEquals("Selamat Datang di Durango", Screen.texts(list.getChildAt(0)).get(1));
        assertEquals("Catatan Patch 2.3.1", Screen.texts(list.getChildAt(1)).get(1));
        list.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.news_detail).getVisibility());
        assertTrue(Screen.shows(a.findViewById(R.id.news_detail), "BACA PANDUAN"));
    }

    @Test public void choosingEnglishReloadsFromTheEnglishFeed() throws Exception {
        MainActivity a = newsPage("id");
        assertTrue(listShows(a, "Catatan Patch 2.3.1"));
        a.findViewById(R.id.nav_account).performClick();
        a.findViewById(R.id.row_news_lang).performClick();
        // Position 2 in the language dialog is the choice that this test name links to English.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(listShows(a, "Patch Notes 2.3.1"));
        assertTrue(Screen.shows(a.findViewById(R.id.news_list), "Welcome to Durango"));
    }

    @Test public void missingEnglishFeedFallsBackToTheOriginal() throws Exception {
        MainActivity a = newsPage("en");
        assertTrue(listShows(a, "Patch Notes 2.3.1"));
        // Marks the English feed path missing, so reopening the news page has to fall back to the
        // original feed.
        StubNews.MISSING.add("/download/android/news.en.json");
        a.findViewById(R.id.nav_news).performClick();
        assertTrue(listShows(a, "Catatan Patch 2.3.1"));
    }
}

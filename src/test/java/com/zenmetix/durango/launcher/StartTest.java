/*
 * Robolectric tests of four launcher pieces: the first screen MainActivity shows when started
 * against StubServer, the image matrix FocalImageView builds to keep a focus point in view, how
 * Events.parse types its rows, and which APK links Release.parse accepts. Each test is
 * independent; only the first builds an activity and needs the server.
 */
package com.zenmetix.durango.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void startsOnTheSignInScreen() throws Exception {
        // The server is started before the activity is built so the requests setup makes have
        // somewhere to go; no sign-in token is stored here, and the test expects the auth screen
        // to show while the main screen is gone.
        StubServer.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.screen_auth).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.screen_main).getVisibility());
    }

    @Test public void focalImageKeepsItsFocusInView() {
        FocalImageView v = new FocalImageView(RuntimeEnvironment.getApplication());
        v.setImageBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        v.setFocus(0.8f, 0.5f);
        // Layout gives the view its 100x100 size; the matrix is read only after it, once the view
        // has both the bitmap and the focus.
        v.layout(0, 0, 100, 100);
        // Points are in image pixels: focus x is 0.8 * 400 = 320 and y is 0.5 * 100 = 50, and the
        // corner is the bitmap's bottom-right.
        float[] focus = { 320, 50 }, corner = { 400, 100 };
        Matrix m = v.getImageMatrix();
        m.mapPoints(focus);
        m.mapPoints(corner);
        // With the bitmap drawn at its own height, pixel 320 at view x 50 means a shift of -270,
        // so the corner lands at x 130, past the right edge as the next line checks.
        assertEquals(50, focus[0], 1);   // centred: the image reaches past both sides
        assertTrue(corner[0] >= 100 && corner[1] >= 100);
        // At focus 1.0, centring pixel 400 would put the right edge at view x 50 and leave half
        // the view empty, so the expected matrix stops that edge at 100.
        v.setFocus(1f, 0.5f);
        focus = new float[] { 400, 50 };
        v.getImageMatrix().mapPoints(focus);
        assertEquals(100, focus[0], 1);  // clamped: no empty edge
    }

    /**
     * The row with id "natal-2026" comes back typed "christmas" although its JSON type is "info",
     * a row typed "christmas" keeps it, and a row with no type gets Events.INFO.
     */
    @Test public void eventsHandAChristmasRowToChristmasPanel() throws Exception {
        Events e = Events.parse("{\"items\":[{\"id\":\"natal-2026\",\"type\":\"info\",\"title\":\"Natal\"},"
                + "{\"id\":\"x\",\"type\":\"christmas\",\"title\":\"X\"},{\"id\":\"y\",\"title\":\"Y\"}]}", 0);
        assertEquals("christmas", e.items.get(0).type);
        assertEquals("christmas", e.items.get(1).type);
        assertEquals(Events.INFO, e.items.get(2).type);
    }

    @Test public void releaseTakesLinksOnTheServerOnly() throws Exception {
        // An absolute link on Config.SERVER_HOST at port 5000 must come back as Config.SERVER_URL
        // plus the same path.
        String url = "http://" + Config.SERVER_HOST + ":5000/download/android/game.apk";
        assertEquals(Config.SERVER_URL + "/download/android/game.apk",
                Release.parse("{\"versionCode\":2,\"url\":\"" + url + "\"}").apk.url);
        for (String bad : new String[] { "https://game.example/download/android/game.apk",
                Config.SERVER_URL + ".org/game.apk" }) {
            try {
                Release.parse("{\"versionCode\":2,\"url\":\"" + bad + "\"}");
                fail(bad);
            } catch (Exception expected) {
                assertTrue(expected.getMessage().contains(bad));
            }
        }
    }
}

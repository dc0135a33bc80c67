/*
 * Checks the pop-up ads and the splash ad against the test server's state with Robolectric,
 * advancing the main looper's clock by whole seconds to drive countdowns. Each test edits the
 * served ad entries while holding the server's lock, then launches through StartupTest's helpers.
 * The tests then find the shown dialogs or the started splash activity. Assertions cover countdown
 * text, when the close button becomes usable, link opening and whether the ad closes itself.
 */
package com.pritatec.myapplication;

import static android.os.Looper.getMainLooper;
import static com.pritatec.myapplication.StartupTest.dialogShowing;
import static com.pritatec.myapplication.StartupTest.launch;
import static com.pritatec.myapplication.StartupTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import com.pritatec.myapplication.ui.window_load.SplashAdActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The server's pop-up ads (dialogs over MainActivity) and its splash ad (SplashAdActivity). */
public class AdsTest extends AppTest {

    /**
     * Runs every main-thread task that falls due within the given number of seconds, which is what
     * steps the countdowns.
     */
    private static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Finds a started view intent with no type set; the tests compare its data with the ad's
     * jump_url.
     */
    private static Intent browserOpened() {
        return started(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getType() == null);
    }

    @Test
    public void popUpAdsCountDownThenCloseOrCloseThemselves() throws Exception {
        JSONObject ad;
        synchronized (server) {
            JSONArray ads = server.state().getJSONArray("pop_ad");
            ad = ads.getJSONObject(0);
            // A copy of the first ad is added with extend1 and extend2 set to "1" and its own
            // title, so one launch shows two dialogs that can be told apart by title.
            ads.put(new JSONObject(ad.toString()).put("extend1", "1").put("extend2", "1").put("extend3", "自动关闭"));
        }
        launch();
        Dialog kept = dialogShowing(ad.getString("extend3"));
        Dialog auto = dialogShowing("自动关闭");
        Button keptClose = kept.findViewById(R.id.closeButton);
        assertTrue(keptClose.getText().toString().matches("[1-3]秒"));
        assertFalse(keptClose.isEnabled());
        kept.findViewById(R.id.popupAdImageView).performClick();
        assertEquals(ad.getString("jump_url"), browserOpened().getDataString());

        // After one second the copy is still up; after two it has closed itself, while the first
        // ad is still counting down.
        idleFor(1);
        assertTrue(auto.isShowing());
        idleFor(1);
        assertFalse(auto.isShowing());
        assertTrue(keptClose.getText().toString().matches("\\d秒"));
        assertFalse(keptClose.isEnabled());
        // After three seconds in all, the first ad shows the close text but stays open until the
        // button is clicked.
        idleFor(1);
        assertEquals("关闭", keptClose.getText().toString());
        assertTrue(kept.isShowing());
        keptClose.performClick();
        assertFalse(kept.isShowing());
    }

    @Test
    public void adsWithAnEmptyCountdownCountTheDefaultTwoSeconds() throws Exception {
        synchronized (server) {
            // Both the pop-up and the splash ad get an empty extend1, and the assertions below
            // expect a two-second countdown for each.
            server.state().getJSONArray("pop_ad").getJSONObject(0).put("extend1", "");
            server.state().getJSONObject("open_ad").put("extend1", "");
        }
        SplashAdActivity splash = splashFromStart();
        assertTrue(((Button) splash.findViewById(R.id.skipButton)).getText().toString().matches("剩余 [12]秒"));
        Button close = dialogShowing("弹窗广告").findViewById(R.id.closeButton);
        assertTrue(close.getText().toString().matches("[12]秒"));
        idleFor(2);
        assertEquals("关闭", close.getText().toString());
    }

    private SplashAdActivity splashFromStart() {
        launch();
        // The splash is not started by launch itself, so it is built from the intent MainActivity
        // started, with that intent's extras.
        Intent splash = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(SplashAdActivity.class.getName()));
        return Robolectric.buildActivity(SplashAdActivity.class, splash).setup().get();
    }

    @Test
    public void splashAdCountsDownSwallowsBackOpensLinkAndCloses() throws Exception {
        // getJSONObject returns the object held inside the state, so the later put to extend2
        // changes what the server serves.
        JSONObject ad = server.state().getJSONObject("open_ad");
        SplashAdActivity splash = splashFromStart();
        Button skip = splash.findViewById(R.id.skipButton);
        assertTrue(skip.getText().toString().matches("剩余 [1-3]秒"));
        assertFalse(skip.isEnabled());

        // A full back press, down then up, must not finish the splash while it counts down.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.adImageView).performClick();
        assertEquals(ad.getString("jump_url"), browserOpened().getDataString());

        // At two seconds the count is still running; at three the splash finishes by itself.
        idleFor(2);
        assertTrue(skip.getText().toString().matches("剩余 \\d秒"));
        assertFalse(splash.isFinishing());
        idleFor(1);
        assertTrue(splash.isFinishing());

        synchronized (server) {
            // With extend2 set to "0", the second splash only shows the close text after the
            // countdown and finishes only when it is clicked.
            ad.put("extend2", "0");
        }
        SplashAdActivity staying = splashFromStart();
        Button close = staying.findViewById(R.id.skipButton);
        idleFor(3);
        assertEquals("关闭", close.getText().toString());
        assertFalse(staying.isFinishing());
        close.performClick();
        assertTrue(staying.isFinishing());
    }
}

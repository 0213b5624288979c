/*
 * Tests prompts that depend on time since install and on preference flags: the rate prompt after
 * three days, the share prompt that follows it, and the ad source, which is fetched at most once a
 * day. startDaysAfterInstall writes install_time to the default shared preferences before it
 * builds the launcher, so the start-up checks read that stored time. click drains the
 * started-activity queue first and then returns only the intent the click started. A pause and
 * resume of the same controller serves as a fresh chance for a prompt to appear.
 */
package com.lanvafen.v8launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.lanvafen.v8launcher.data.ShareHelper;
import com.lanvafen.v8launcher.data.ad.AdConfig;
import com.switchwin.floss.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rate and share prompts and the daily ad source. */
@RunWith(RobolectricTestRunner.class)
public class PromptTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TestServer server = new TestServer();

    private ActivityController<Launcher> startDaysAfterInstall(double days) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("install_time", System.currentTimeMillis() - (long) (days * DAY)).commit();
        return Robolectric.buildActivity(Launcher.class).setup();
    }

    private void install(String pkg) {
        // The package name doubles as the label, with -1 as the category; only the presence of the
        // package matters to these prompts.
        TestServer.install(pkg, pkg, -1);
    }

    /** Clicks the view and returns the activity intent the click started. */
    private Intent click(Dialog dialog, int id) {
        // The empty body only drains the queue.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        dialog.findViewById(id).performClick();
        // Every button clicked here must also close its dialog.
        assertFalse(dialog.isShowing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void ratePromptOpensOnceAndOkOpensTheStore() {
        // No prompt at 2.9 days but one at 3.1, which puts the threshold between them.
        startDaysAfterInstall(2.9);
        assertNull(ShadowDialog.getLatestDialog());
        ActivityController<Launcher> controller = startDaysAfterInstall(3.1);
        Dialog rate = ShadowDialog.getLatestDialog();
        // With no market package installed, OK opens an http link.
        assertEquals("http", click(rate, R.id.rate_certain_layout).getData().getScheme());
        // A resume without the flag does not show the prompt again.
        controller.pause().resume();
        assertSame(rate, ShadowDialog.getLatestDialog());

        // With the market package installed and SHOW_RATE_DIALOG set to 1, the prompt shows again
        // on resume, and OK now targets the store package with a market details link.
        install(ApiUrls.MARKET_PACKAGE);
        Prefs.putInt(app, "SHOW_RATE_DIALOG", 1);
        controller.pause().resume();
        Intent store = click(ShadowDialog.getLatestDialog(), R.id.rate_certain_layout);
        assertEquals(ApiUrls.MARKET_PACKAGE, store.getPackage());
        assertEquals("market://details?id=com.switchwin.floss", store.getDataString());
    }

    @Test
    public void sharePromptFollowsTheRatePromptAndOffersTheInstalledApps() {
        install(ShareHelper.FACEBOOK);
        install(ShareHelper.TWITTER);
        // At 4.1 days the rate prompt comes first; the share prompt follows only after it is
        // cancelled.
        ActivityController<Launcher> controller = startDaysAfterInstall(4.1);
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_cancel_layout).performClick();
        assertFalse(rate.isShowing());
        // Targets are paired with ids by index; null marks the "more" button, whose intent is a
        // chooser that wraps a send intent with no package.
        String[] targets = {ShareHelper.FACEBOOK, ShareHelper.TWITTER, null};
        int[] ids = {R.id.facebook_icon_layout, R.id.twitter_icon_layout, R.id.more_share_icon_layout};
        for (int i = 0; i < ids.length; i++) {
            // The flag is set before every resume because one showing is needed for each button.
            Prefs.putInt(app, "SHOW_SHARE_DIALOG", 1);
            controller.pause().resume();
            Dialog share = ShadowDialog.getLatestDialog();
            // That layout is hidden every time the share prompt is shown.
            assertEquals(View.GONE, share.findViewById(R.id.google_plus_icon_layout).getVisibility());
            Intent sent = click(share, ids[i]);
            if (targets[i] == null) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(targets[i], sent.getPackage());
        }
        // After the last share, a resume without the flag shows no new dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        controller.pause().resume();
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adSourceIsFetchedOnceADay() {
        // The first answer turns ads on at position 2.
        server.answer("/ad/source", "{\"enabled\":true,\"position\":2}");
        ActivityController<Launcher> controller = TestServer.launch();
        TestServer.await(() -> AdConfig.isEnabled() && AdConfig.getAdPosition() == 2);
        server.answer("/ad/source", "{\"enabled\":false,\"position\":0}");
        // A resume within the same day makes no request, so ads stay on even though the answer has
        // changed.
        controller.pause().resume();
        // getAdSource holds the last fetch time as a decimal string; moving it back a day and a
        // second makes the next resume fetch again, which gives two requests in total.
        Prefs.putString(app, "getAdSource", String.valueOf(System.currentTimeMillis() - DAY - 1000));
        controller.pause().resume();
        TestServer.await(() -> !AdConfig.isEnabled());
        assertEquals(2, server.requests("GET /ad/source").size());
    }
}

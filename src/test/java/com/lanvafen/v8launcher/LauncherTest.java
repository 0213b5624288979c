/*
 * Tests what the launcher does on start-up: the default-home prompt, which shows only when a
 * chooser activity resolves for MAIN with DEFAULT, the reset broadcast, which recreates the
 * activity, and the guide screen, which is started only on the first launch. Started activities
 * are drained from the application shadow into component strings, which makes it simple to check
 * for the guide.
 */
package com.lanvafen.v8launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.switchwin.floss.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The default-home prompt, the reset broadcast and the guide screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The platform resolver activity, registered in the shadow package manager so that it can
     * resolve.
     */
    private static final ComponentName CHOOSER =
            new ComponentName("android", "com.android.internal.app.ResolverActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TestServer server = new TestServer();

    /**
     * Reading the queue also empties it, so later getNextStartedActivity calls see only newer
     * starts.
     */
    private List<String> startedActivities() {
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.add(String.valueOf(intent.getComponent()));
        }
        return started;
    }

    @Test
    public void firstRunPromptsForDefaultHomeWhenTheChooserResolves() {
        // Without this MAIN/DEFAULT filter the chooser does not resolve and no prompt appears, as
        // noPromptWithoutTheChooser checks.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(CHOOSER);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(CHOOSER, filter);
        TestServer.launch();
        // The prompt is delayed: it is absent after 1.9 s of looper time and present after a
        // further 0.2 s, so the delay falls between those two points.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("V8 Launcher"));
        // Clears earlier starts, the guide among them, so the next read returns the start made by
        // OK.
        startedActivities();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(CHOOSER, shadowOf(app).getNextStartedActivity().getComponent());

        // A second launch must not show a new prompt, so the latest dialog is still the same
        // object.
        TestServer.launch();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noPromptWithoutTheChooser() {
        TestServer.launch();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void guideShowsOnceAndResetRecreates() {
        // Same text form that String.valueOf gives for a started intent's component, so contains
        // can match it.
        String guide = new ComponentName(app, GuideTouchActivity.class).toString();
        ActivityController<Launcher> controller = TestServer.launch();
        assertTrue(startedActivities().contains(guide));
        Launcher first = controller.get();
        // Sending the reset action must leave the controller holding a new activity instance.
        first.sendBroadcast(new Intent(Launcher.resetAction));
        ShadowLooper.idleMainLooper();
        assertNotSame(first, controller.get());

        TestServer.launch();
        // The guide is already done, so a second launch does not start it again.
        assertFalse(startedActivities().contains(guide));
    }
}

/*
 * Tests the launcher's home workspace with three fake apps: a game, a social app and one with no
 * category. The recursive cells helper reads the workspace back as a comma-separated string of
 * cell titles, in page and cell order, so one string comparison checks the whole layout. Package
 * broadcasts go through the application, and the main looper is then drained so the launcher's
 * receivers have run before anything is asserted. The report test decodes the form body the
 * launcher posts to the rule's local server and switches the info answer between a non-OK and an
 * OK message.
 */
package com.lanvafen.v8launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanvafen.v8launcher.TestServer.cell;
import static com.lanvafen.v8launcher.TestServer.install;
import static com.lanvafen.v8launcher.TestServer.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.switchwin.floss.R;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home layout, package broadcasts and the reports. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Body that the report code takes as success; it is the default for both report paths and is
     * set again to let the info report succeed.
     */
    private static final String OK = "{\"message\":\"OK\"}";
    /**
     * The rule starts the server before each test and stops it afterwards; a test can override
     * either report path by calling answer again.
     */
    @Rule
    public TestServer server = new TestServer().answer("/report/device", OK).answer("/report/info", OK);

    /**
     * Runs before every test, so each one starts with the same apps: Chess and Chat carry the two
     * categories, and Notes, with an undefined category, stays a plain cell.
     */
    @Before
    public void setUp() {
        install("com.example.chess", "Chess", ApplicationInfo.CATEGORY_GAME);
        install("com.example.chat", "Chat", ApplicationInfo.CATEGORY_SOCIAL);
        install("com.example.notes", "Notes", ApplicationInfo.CATEGORY_UNDEFINED);
    }

    /** The cells in order, page by page: each title, "_" for an empty cell. */
    private static String cells(View view) {
        // Title views end the recursion, and each one adds its text and a comma, for example
        // "Games,".
        if (view.getId() == R.id.cell_title) {
            return ((TextView) view).getText() + ",";
        }
        // Only a view whose class is exactly View counts as an empty slot and gives "_,";
        // subclasses add nothing themselves, and only their children are read.
        StringBuilder out = new StringBuilder(view.getClass() == View.class ? "_," : "");
        // A plain view is not a group, so this loop ends at once for it; the depth-first walk
        // keeps titles in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(cells(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Starts at the workspace so that text elsewhere in the activity is not counted.
     */
    private static String cells(Activity activity) {
        return cells(activity.findViewById(R.id.workspace));
    }

    /**
     * The data "package:<pkg>" has the form package broadcasts use; idling the main looper
     * delivers the broadcast and runs whatever the receiver posts before the test reads the
     * layout.
     */
    private static void broadcast(String action, String pkg) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartMakesCategoryFoldersAndTheSecondKeepsThePlaces() {
        // First start: Chess and Chat are grouped into Games and Social folders placed first, so
        // Chess appears only inside its folder and never as a cell title.
        ActivityController<Launcher> first = launch();
        Launcher launcher = first.get();
        String layout = cells(launcher);
        assertTrue(layout, layout.startsWith("Games,Social,"));
        assertTrue(layout, layout.contains("Notes,") && layout.contains("Themes,") && !layout.contains("Chess"));

        // A folder click opens an alert dialog that lists its apps, and Chess is the only game.
        cell(launcher, "Games").performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("Chess", list.getAdapter().getItem(0));
        // A plain cell starts the pkg.Main activity that install registered for Notes.
        cell(launcher, "Notes").performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), started.getComponent());

        // The package is deleted before the broadcast so the launcher no longer finds it; its slot
        // turns into "_" and Themes keeps its place instead of moving left.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.notes");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        layout = cells(launcher);
        assertTrue(layout, layout.startsWith("Games,Social,_,Themes,"));
        // After the first activity is destroyed, a new launch must give the same string, gap
        // included, so the places survive a restart.
        first.pause().stop().destroy();
        assertEquals(layout, cells(launch().get()));
    }

    @Test
    public void packageBroadcastsAddAndRemoveTheApp() {
        Launcher launcher = launch().get();
        String before = cells(launcher);
        // Pad is installed only after launch, and the ADDED broadcast must put it into the first
        // empty slot: replaceFirst turns the first "_" into "Pad".
        install("com.example.Pad", "Pad", ApplicationInfo.CATEGORY_UNDEFINED);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.Pad");
        String added = cells(launcher);
        assertEquals(before.replaceFirst("_", "Pad"), added);
        // A repeated ADDED broadcast for the same package must not create a second cell.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.Pad");
        assertEquals(added, cells(launcher));
        // Removal must give back exactly the earlier string, so the freed slot becomes "_" again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.Pad");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.Pad");
        assertEquals(before, cells(launcher));
    }

    @Test
    public void reportsPostTheAppsAndSaveTheDayOnlyOnOk() throws Exception {
        // A non-OK message for the info report, so the report day must not be stored.
        server.answer("/report/info", "{\"message\":\"LATER\"}");
        ActivityController<Launcher> controller = launch();
        // Reports are posted from other threads, so the test polls the recorded requests.
        TestServer.await(() -> !server.requests("POST /report/device").isEmpty());
        String body = server.requests("POST /report/device").get(0);
        // 13 is the length of "categoryinfo=". The value runs up to the next "&" or to the end of
        // the body, and it is URL-encoded Base64 of a JSON object; the MIME decoder accepts line
        // breaks.
        String field = body.substring(body.indexOf("categoryinfo=") + 13).split("&")[0];
        JSONObject info = new JSONObject(new String(Base64.getMimeDecoder().decode(URLDecoder.decode(field, "UTF-8"))));
        // Game and social give two categories, and the uncategorised Notes app is listed under
        // other_apps.
        assertEquals(2, info.getInt("category_count"));
        assertTrue(info.toString(), info.getJSONArray("other_apps").toString().contains("\"com.example.notes\""));

        TestServer.await(() -> !server.requests("POST /report/info").isEmpty());
        // The request is recorded before the app has handled the reply, so the wait gives that
        // handling time before the test checks that nothing was saved.
        Thread.sleep(300);
        assertNull(Prefs.getString(controller.get(), "last_report_time", null));
        server.answer("/report/info", OK);
        // Pause and resume start another attempt; once the answer is OK, last_report_time must
        // become today's date in the form yyyy-MM-dd.
        controller.pause().resume();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        TestServer.await(() -> today.equals(Prefs.getString(controller.get(), "last_report_time", null)));
    }
}

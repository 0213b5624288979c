/*
 * Tests the theme store screens against the rule's server. page builds a list response, startList
 * serves it and waits for the adapter to reach the expected row count, and row builds each row by
 * calling the adapter's getView directly. Ad reports are found by searching the recorded POST
 * bodies for an action number. The other cases cover paging, pull-to-refresh, the detail download
 * that writes under files/themes, the downloaded list and the static new-theme flag.
 */
package com.lanvafen.v8launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvafen.v8launcher.data.ad.AdConfig;
import com.switchwin.floss.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The theme list, its pages, its ad row, the detail's download and the downloaded list. */
@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {
    /**
     * Banner, zip and ad image URLs point back at the rule's server; a test answers a /files/ path
     * only when it needs the bytes, and other paths get 404.
     */
    private static final String FILES = "http://localhost:8080/files/";
    @Rule
    public TestServer server = new TestServer();

    private static String page(String... names) throws Exception {
        JSONArray themes = new JSONArray();
        for (String name : names) {
            // Fills every field the list reads; "Ocean", for example, gets the id "idOcean", files
            // Ocean.png and Ocean.zip, and the fixed counts 7 and 42.
            themes.put(new JSONObject().put("theme_id", "id" + name).put("name", name).put("banner", FILES + name + ".png")
                    .put("describe", "About " + name).put("theme", FILES + name + ".zip").put("show", "1").put("size", "2MB")
                    .put("version", "1.0").put("like", 7).put("download", 42).put("breviary", new JSONArray()));
        }
        // The inner object is turned into a string before it is put, so the outer "data" holds
        // JSON text, not an object.
        return new JSONObject().put("data", new JSONObject().put("data", themes).toString()).toString();
    }

    private ListView startList(String... names) throws Exception {
        server.answer("/theme/list", page(names));
        ListView list = Robolectric.buildActivity(ThemeActivity.class).setup().get().findViewById(R.id.listview_theme);
        awaitRows(list, names.length);
        return list;
    }

    private static void awaitRows(ListView list, int count) {
        // The adapter stays null until the first response arrives.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes every call inflate a new row, with no state from recycling.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean reported(int action) {
        // Matches on the text of the whole filtered list, so any recorded report POST that
        // contains the name and action counts.
        return server.requests("POST /ad/report").toString().contains("name=Ad1&action=" + action);
    }

    @Test
    public void firstPageShowsNamesLikesAndDownloads() throws Exception {
        View row = row(startList("Ocean", "Forest"), 1);
        assertEquals("Forest", text(row, R.id.title));
        assertEquals("7", text(row, R.id.txt_theme_item_heart));
        assertEquals("42", text(row, R.id.txt_theme_item_download));
    }

    @Test
    public void noServerShowsErrorImage() {
        Activity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        TestServer.await(() -> activity.findViewById(R.id.img_connect_error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void scrollToEndAppendsAndPullReplaces() throws Exception {
        ListView list = startList("A", "B");
        server.answer("/theme/list", page("C"));
        // The list's private scroll listener is read by reflection; state 0 is the idle state, and
        // reaching it with the list at its end asks for the next page.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScrollStateChanged(list, 0);
        awaitRows(list, 3);
        assertEquals("C", text(row(list, 2), R.id.title));
        // Page 2 is requested as a GET with no body, and C is appended as the third row.
        assertTrue(server.requests.contains("GET /theme/list?page=2\n"));

        server.answer("/theme/list", page("D"));
        View refreshable = ((Activity) list.getContext()).findViewById(R.id.refreshable_view);
        // Every event shares one time; a down at y 10, two moves to y 400 and an up make a
        // 390-pixel drag downward, and the refresh replaces the list with D alone.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            refreshable.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0));
            ShadowLooper.idleMainLooper();
        }
        awaitRows(list, 1);
        assertEquals("D", text(row(list, 0), R.id.title));
    }

    @Test
    public void adRowIsReportedAndOpensItsLink() throws Exception {
        // Ads are on at position 1, so the ad row goes in at index 1: A, Ad1, B, C, four rows.
        AdConfig.save(RuntimeEnvironment.getApplication(), true, 1);
        server.answer("/ad/list", "{\"ads\":[{\"name\":\"Ad1\",\"image\":\"" + FILES + "ad.png\",\"link\":\"http://example.com/ad\"}]}");
        // The image body is not a real PNG; the request only needs an answer.
        server.answer("/files/ad.png", "png");
        server.answer("/ad/report", "{\"message\":\"OK\"}");
        server.answer("/theme/list", page("A", "B", "C"));
        Activity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview_theme);
        // The test waits for three action numbers in turn: 120 while the list loads, 18 once the
        // ad row has been built, and 8 after the click.
        TestServer.await(() -> reported(120));
        awaitRows(list, 4);
        View ad = row(list, 1);
        assertEquals("Ad1", text(ad, R.id.txt_ad_item_name));
        assertEquals("B", text(row(list, 2), R.id.title));
        TestServer.await(() -> reported(18));

        ad.performClick();
        TestServer.await(() -> reported(8));
        // The click opens the ad's link with ACTION_VIEW.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.com/ad", open.getDataString());
    }

    @Test
    public void tappedThemeOpensDetailWhoseDownloadSavesTheFile() throws Exception {
        ListView list = startList("Ocean");
        server.answer("/files/Ocean.zip", "theme-bytes");
        // The row click only records the detail intent, so the test builds ThemeDetailActivity
        // from that same intent.
        row(list, 0).performClick();
        Intent detail = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(ThemeDetailActivity.class, detail).setup().get();
        assertEquals("Ocean", text(activity.getWindow().getDecorView(), R.id.detail_name));

        Button download = activity.findViewById(R.id.detail_download);
        download.performClick();
        // The button text changes to "Downloaded" when the download is done, and the file is named
        // after the theme with a .theme suffix and holds the bytes the server sent.
        TestServer.await(() -> "Downloaded".equals(download.getText().toString()));
        File file = new File(activity.getFilesDir(), "themes/Ocean.theme");
        assertEquals("theme-bytes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadedButtonListsDownloadedThemes() throws Exception {
        // A one-byte file in the themes directory is enough for the downloaded list to show it by
        // name, without the suffix.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "themes");
        dir.mkdirs();
        Files.write(new File(dir, "Ocean.theme").toPath(), new byte[1]);
        Activity themes = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        themes.findViewById(R.id.selector_downloaded).performClick();
        Intent local = shadowOf(themes).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(ThemeLocalDownloadActivity.class, local).setup().get()
                .findViewById(R.id.listview_local_theme);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ocean", list.getAdapter().getItem(0));
    }

    @Test
    public void newThemeFlagClearsWhenThemeActivityResumes() {
        // The version is held in static state: setting "3" marks a new theme, a ThemeActivity
        // resume clears the flag, and a newer version sets it again.
        ThemeActivity.setLatestDataVersion("3");
        assertTrue(ThemeActivity.hasNewTheme());
        Robolectric.buildActivity(ThemeActivity.class).setup();
        assertFalse(ThemeActivity.hasNewTheme());
        ThemeActivity.setLatestDataVersion("4");
        assertTrue(ThemeActivity.hasNewTheme());
    }
}

/*
 * Robolectric tests that drive the launcher's badges end to end. A ContentProvider backed by
 * in-memory SQLite serves the sms, mms and call_log authorities. TestServer installs apps,
 * launches the launcher and answers HTTP requests. Assertions read the badge of the workspace cell
 * with a given title. Message and call badges come from provider rows, chat badges from
 * NotificationListenService events, and the Themes badge from the version-check answer.
 */
package com.lanvafen.v8launcher;

import static org.junit.Assert.assertEquals;
import static com.lanvafen.v8launcher.TestServer.install;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.lanvafen.v8launcher.service.NotificationListenService;
import com.switchwin.floss.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

/** Message, missed-call, notification and new-theme badges. */
@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    /**
     * Application context used to write preferences and insert rows.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public TestServer server = new TestServer();

    /** One SQLite table per authority (sms, mms, call_log), queried with the caller's selection. */
    public static class Provider extends ContentProvider {
        /**
         * Static so that every provider instance, one per authority, shares the database created
         * in setUp.
         */
        static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(uri.getAuthority(), null, selection, args, null, null, null);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert(uri.getAuthority(), null, values);
            // Notifying observers is what lets a row inserted after launch change a badge in the
            // first test.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // A new in-memory database per test, so rows never carry over between tests.
        Provider.db = SQLiteDatabase.create(null);
        for (String table : new String[]{"sms", "mms", "call_log"}) {
            // Only the type, read and new columns exist, which is all the launcher's selections
            // may filter on here.
            Provider.db.execSQL("create table " + table + " (type int, read int, new int)");
            Robolectric.setupContentProvider(Provider.class, table);
        }
        // Installs the three apps whose cells the tests read. The phone app also handles
        // ACTION_DIAL so PackageNames picks it as the dialer.
        install("com.example.sms", "Messages", -1);
        install("com.example.phone", "Phone", -1, Intent.ACTION_DIAL);
        install("com.example.chat", "Chat", -1);
        // Makes com.example.sms the default SMS app, so message counts land on the Messages cell.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
    }

    private void insert(String uri, int type, int read, int isNew) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("read", read);
        values.put("new", isNew);
        app.getContentResolver().insert(Uri.parse(uri), values);
    }

    /** The badge text on the cell titled so; "" when hidden. */
    private static String badge(Launcher launcher, String title) {
        TextView badge = TestServer.cell(launcher, title).findViewById(R.id.cell_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void unreadMessagesMissedCallsAndNotificationsBadgeTheirApps() {
        // Only the type 1 unread sms row and the unread mms inbox row count, so Messages expects
        // 2. For calls, only the type 3 row with new set to 1 counts, so Phone expects 1.
        insert("content://sms", 1, 0, 0);
        insert("content://sms", 1, 1, 0);
        insert("content://sms", 2, 0, 0);
        insert("content://mms/inbox", 1, 0, 0);
        insert("content://call_log/calls", 3, 0, 1);
        insert("content://call_log/calls", 3, 0, 0);
        insert("content://call_log/calls", 1, 0, 1);
        Launcher launcher = TestServer.launch().get();
        assertEquals("2", badge(launcher, "Messages"));
        assertEquals("1", badge(launcher, "Phone"));
        // A row added after launch must reach the badge once the main looper runs: 2 becomes 3.
        insert("content://sms", 1, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("3", badge(launcher, "Messages"));

        NotificationListenService service = Robolectric.setupService(NotificationListenService.class);
        // Two active chat notifications; key keeps the first so it can be cancelled later.
        String key = shadowOf(service).addActiveNotification("com.example.chat", 1, new Notification());
        shadowOf(service).addActiveNotification("com.example.chat", 2, new Notification());
        StatusBarNotification posted = service.getActiveNotifications()[0];
        // The count travels by broadcast, so the test waits for the badge to read 2 instead of
        // checking at once.
        service.onNotificationPosted(posted);
        TestServer.await(() -> "2".equals(badge(launcher, "Chat")));
        // Cancelling before the removal callback leaves one active notification, so the badge
        // drops to 1.
        service.cancelNotification(key);
        service.onNotificationRemoved(posted);
        TestServer.await(() -> "1".equals(badge(launcher, "Chat")));
    }

    @Test
    public void onlyANewThemeVersionBadgesThemes() throws Exception {
        // Current and latest versions are both 3 and the server also answers 3, so no badge is
        // expected.
        Prefs.putString(app, ThemeActivity.CURRENT_VERSION_KEY, "3");
        Prefs.putString(app, ThemeActivity.LATEST_VERSION_KEY, "3");
        server.answer("/theme/check", "{\"data\":{\"latestVersion\":\"3\"}}");
        Launcher launcher = TestServer.launch().get();
        // Waits for the check request, then sleeps and drains the main looper so that a late badge
        // would appear before asserting none.
        TestServer.await(() -> !server.requests("GET /theme/check").isEmpty());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("", badge(launcher, "Themes"));

        // A second launch receives latest version 4 against a current 3 and must show a Themes
        // badge of 1.
        server.answer("/theme/check", "{\"data\":{\"latestVersion\":\"4\"}}");
        Launcher second = TestServer.launch().get();
        TestServer.await(() -> "1".equals(badge(second, "Themes")));
    }
}

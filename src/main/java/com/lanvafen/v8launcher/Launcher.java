/*
 * Runs the home screen around a WorkSpace view. onCreate starts a repeating location timer, sets
 * up the workspace and loads app and folder items on a worker thread. When loading finishes, a
 * message places the items on screens, hides the boot view and registers listeners for package
 * changes, unread messages, missed calls, notification badges and reset requests. A single Handler
 * built on the main thread receives results from worker threads, the timer, CityLocator,
 * WeatherUpdater and the receivers, and dispatches each by message code. onResume refreshes badge
 * counts, and may send a daily info upload, show a one-time rate or share dialog, or reload the ad
 * source, depending on stored flags and timestamps.
 */
package com.lanvafen.v8launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.data.AdManager;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppManager;
import com.lanvafen.v8launcher.data.CityLocator;
import com.lanvafen.v8launcher.data.FolderItem;
import com.lanvafen.v8launcher.data.LauncherState;
import com.lanvafen.v8launcher.data.NotificationCounter;
import com.lanvafen.v8launcher.data.PackageNames;
import com.lanvafen.v8launcher.data.ShareHelper;
import com.lanvafen.v8launcher.data.ThemeCache;
import com.lanvafen.v8launcher.data.WeatherUpdater;
import com.lanvafen.v8launcher.service.NotificationListenService;
import com.lanvafen.v8launcher.widget.CustomDialog;
import com.lanvafen.v8launcher.widget.WidgetUpdater;
import com.lanvafen.v8launcher.widget.WorkSpace;
import com.switchwin.floss.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the buttons of the share, rate and location dialogs all go to one
 * onClick, which dispatches on the view id.
 */
public class Launcher extends Activity implements View.OnClickListener {

    private WorkSpace workspace;
    /**
     * Set to true only at the end of the load-complete runnable, after the receivers are
     * registered; PackageReceiver drops broadcasts while it is false.
     */
    private boolean appsLoaded;
    private View bootView;
    /**
     * Written by the loader thread and read by onLoadAppComplete on the main thread, both inside
     * synchronized (lock).
     */
    private ArrayList<Object> loadedItems;
    private Dialog shareDialog;
    private Dialog rateDialog;
    /**
     * Created in onCreate by startUpdateTimer and cancelled in onDestroy.
     */
    private Timer timer;
    private PackageReceiver packageReceiver;
    private SmsObserver smsObserver;
    private PhoneCallReceiver phoneCallReceiver;
    private NotificationReceiver notificationReceiver;
    private ResetReceiver resetReceiver;
    private Dialog locationDialog;
    private Dialog defaultHomeDialog;
    /**
     * Last saved city name this instance has applied; onResume calls workspace.onCityChanged only
     * when the saved city differs from it.
     */
    private String  currentCity;
    /**
     * Period of the location timer in milliseconds: 6 * 3600 * 1000 = 21,600,000, or six hours,
     * which fits in an int.
     */
    private final int updateInterval = 6 * 3600 * 1000;

    /**
     * Codes for handler.handleMessage, which switches on msg.what, so each code must stay
     * distinct.
     */
    private final int MSG_LOAD_COMPLETE = 1;

    /**
     * Passed to NotificationCounter.register in onCreate; the handler casts msg.obj of this
     * message to NotificationCounter.Badge.
     */
    private final int MSG_NOTIFICATION_UPDATE = 2;

    /**
     * Sent by NotificationReceiver on a refresh broadcast and makes the workspace redraw its
     * badges.
     */
    private final int MSG_MESSAGES_REFRESH = 3;

    /**
     * Sent by either reset receiver; the handler flags the application and recreates the activity.
     */
    private final int MSG_RESET = 4;

    /**
     * Reply code given to CityLocator.requestLocation by the timer task, the location dialog and
     * the handler itself.
     */
    private final int MSG_LOCATION = 5;

    /**
     * Reply code given to WeatherUpdater.update, which leads the handler to call
     * workspace.refreshWeather.
     */
    private final int MSG_WORKSPACE_REFRESH = 6;

    /**
     * Sent once loading finishes, so the guide screen can be started.
     */
    private final int MSG_GUIDE = 7;

    /**
     * Sent by checkNewThemes once the server reply holds a "data" object.
     */
    private final int MSG_THEME_CHECK = 8;

    /**
     * Goes through the handler rather than calling directly, so the guide check runs as its own
     * main-thread message after the load-complete runnable returns.
     */
    private void afterLoadHook() {
        handler.sendEmptyMessage(MSG_GUIDE);
    }

    /**
     * Fetches the theme endpoint on a new thread, because network calls cannot run on the main
     * thread. A null reply or a JSONException ends the thread without sending a message.
     */
    private void checkNewThemes() {
        new Thread() {
            public void run() {
                String url = ApiUrls.getThemeCheckUrl();
                Log.e(logTag, "checkNewThemes url=" + url);
                String result = HttpUtil.get(url);
                Log.e(logTag, "checkNewThemes result=" + result);
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo.has("data")) {
                            JSONObject joData = jo.getJSONObject("data");
                            if (joData != null) {
                                if (joData.has("latestVersion")) {
                                    String version = joData.getString("latestVersion");
                                    if (version != null) {
                                        ThemeActivity.setLatestDataVersion(version);
                                    }
                                }
                                // Sent whenever "data" exists, even without "latestVersion", so
                                // hasNewTheme is then judged against whatever version was stored
                                // before.
                                handler.sendEmptyMessage(MSG_THEME_CHECK);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Only on API 18 and up, which is the same guard used when NotificationReceiver is registered.
     * The refresh broadcast makes that receiver send MSG_MESSAGES_REFRESH, and the posted
     * broadcast makes it call NotificationCounter.onPosted(1, AppItem.badgePackage), so one badge
     * appears on that package.
     */
    private void notifyNotificationListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent refreshIntent = new Intent(NotificationListenService.ACTION_REFRESH);
            refreshIntent.putExtra(NotificationListenService.EXTRA_COUNT, 1);
            refreshIntent.putExtra(NotificationListenService.EXTRA_PACKAGE, AppItem.badgePackage);
            sendBroadcast(refreshIntent);

            Intent pollIntent = new Intent(NotificationListenService.ACTION_POSTED);
            pollIntent.putExtra(NotificationListenService.EXTRA_COUNT, 1);
            pollIntent.putExtra(NotificationListenService.EXTRA_PACKAGE, AppItem.badgePackage);
            sendBroadcast(pollIntent);
        }
    }

    /**
     * A delay of 0 makes the first location request run at once on the Timer thread, and then
     * every updateInterval. CityLocator reports back through handler with MSG_LOCATION.
     */
    private void startUpdateTimer() {
        timer = new Timer();
        // updateTask is one field per activity instance, and a TimerTask can be scheduled only
        // once, so this method must run at most once per instance.
        timer.scheduleAtFixedRate(updateTask, 0, updateInterval);
    }

    private void stopUpdateTimer() {
        // cancel stops any further runs of updateTask; a run already in progress is not
        // interrupted.
        timer.cancel();
        timer = null;
    }

    /**
     * Runs on the Timer's own thread, not the main thread; it only asks CityLocator for a location
     * and hands over the handler for the reply.
     */
    TimerTask updateTask = new TimerTask() {
        @Override
        public void run() {
            CityLocator.getInstance().requestLocation(handler, MSG_LOCATION);
        }
    };

    /**
     * Dismissing fires the OnDismissListener set in showLocationDialog, which clears the field.
     */
    private void dismissLocationDialog() {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    /**
     * Replaces any share dialog already showing, so the field always refers to the newest one.
     */
    private void showShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        shareDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        // show() comes before setContentView because AlertDialog installs its own layout when it
        // is first shown; content set earlier would be replaced.
        shareDialog.show();
        View pop = LayoutInflater.from(this).inflate(R.layout.pop_share_dialog, null);
        LinearLayout facebookIconLayout = pop.findViewById(R.id.facebook_icon_layout);
        LinearLayout twitterIconLayout = pop.findViewById(R.id.twitter_icon_layout);
        LinearLayout googlePlusIconLayout = pop.findViewById(R.id.google_plus_icon_layout);
        View moreShareIconLayout = pop.findViewById(R.id.more_share_icon_layout);

        // All four tiles go to this activity's onClick, which picks the share target by view id.
        moreShareIconLayout.setOnClickListener(this);
        facebookIconLayout.setOnClickListener(this);
        twitterIconLayout.setOnClickListener(this);
        googlePlusIconLayout.setOnClickListener(this);
        // Each social tile is hidden when its app package is not installed. The "more" tile is
        // never hidden, so the dialog always has at least one choice.
        if (!ShareHelper.isAppInstalled(this, "com.facebook.katana")) {
            facebookIconLayout.setVisibility(View.GONE);
        }
        if (!ShareHelper.isAppInstalled(this, "com.twitter.android")) {
            twitterIconLayout.setVisibility(View.GONE);
        }
        if (!ShareHelper.isAppInstalled(this, "com.google.android.apps.plus")) {
            googlePlusIconLayout.setVisibility(View.GONE);
        }

        Window window = shareDialog.getWindow();
        window.setContentView(pop);
    }

    private void dismissShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }

    /**
     * Covers the share, rate, location and default-home dialogs; onResume uses it so the rate and
     * share prompts do not open on top of another of these dialogs.
     */
    private boolean isAnyDialogShowing() {
        boolean isShowing = false;
        if (shareDialog != null && shareDialog.isShowing()) {
            isShowing = true;
        } else if (rateDialog != null && rateDialog.isShowing()) {
            isShowing = true;
        } else if (locationDialog != null && locationDialog.isShowing()) {
            isShowing = true;
        } else if (defaultHomeDialog != null && defaultHomeDialog.isShowing()) {
            isShowing = true;
        }
        return isShowing;
    }

    /*
    * Rate Dialog
    */
    private void showRateDialog() {
        // Dismisses an earlier rate dialog so that only one is shown and held in the field.
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        rateDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        // Shown before its content view is set, for the same AlertDialog layout reason as in
        // showShareDialog.
        rateDialog.show();
        View pop = LayoutInflater.from(this).inflate(R.layout.pop_rate_dialog, null);
        View rateCancelLayout = pop.findViewById(R.id.rate_cancel_layout);
        View rateCertainLayout = pop.findViewById(R.id.rate_certain_layout);
        // Both buttons dismiss the dialog in onClick; only the confirm button then opens a store
        // page.
        rateCancelLayout.setOnClickListener(this);
        rateCertainLayout.setOnClickListener(this);

        Window window = rateDialog.getWindow();
        window.setContentView(pop);
    }

    private void dismissRateDialog() {
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
    }

    /**
     * Must run after setContentView in onCreate, because both views are looked up in that layout.
     */
    private void initWorkspace() {
        workspace = findViewById(R.id.workspace);
        workspace.init();

        bootView = findViewById(R.id.boot_view);
        // The boot view covers the workspace until loading ends. The listener makes it clickable
        // so touches do not reach the workspace below, and onClick has no case for its id.
        bootView.setOnClickListener(this);
    }

    /**
     * Items are loaded under lock on a worker thread. The MSG_LOAD_COMPLETE that follows makes
     * onLoadAppComplete run on the main thread, where the workspace views may be changed.
     */
    private void loadAppsInBackground() {
        new Thread() {
            public void run() {
                synchronized (lock) {
                    loadedItems = AppManager.getInstance().loadItems(Launcher.this);
                }
                handler.sendEmptyMessage(MSG_LOAD_COMPLETE);
            }
        }.start();
    }

    /**
     * Places loaded items in three passes: items with a saved place go to their screen and
     * position, then the default layout is built on a first load, then items without a place are
     * appended.
     */
    private void onLoadAppComplete() {
        ArrayList<Object> lazyList = new ArrayList<Object>();
        synchronized (lock) {
            for (int i = 0; i < loadedItems.size(); ++i) {
                Object o = loadedItems.get(i);
                if (o instanceof AppItem) {
                    AppItem item = (AppItem) o;
                    Log.e(logTag, "onLoadAppComplete  load app=" + item.title);
                    // Either test marks an item as unplaced. For example, screen 2 with position 5
                    // goes straight to addApp, but screen 0 with position -1 is deferred to
                    // lazyList.
                    if (item.screen == -1 || item.position < 0) {
                        lazyList.add(o);
                    } else {
                        workspace.addApp(item);
                    }
                } else if (o instanceof FolderItem) {
                    FolderItem item = (FolderItem) o;
                    if (item.screen == -1 || item.position < 0) {
                        lazyList.add(o);
                    } else {
                        workspace.addFolder(item);
                    }
                }
            }

            // Runs after the saved items are added and before the unplaced ones are appended, so
            // appended items come after the default layout.
            if (AppManager.getInstance().isFirstLoad()) {
                workspace.createDefaultLayout();
            }

            // items without a saved place are appended after the placed ones
            for (int i = 0; i < lazyList.size(); ++i) {
                Object o = lazyList.get(i);

                if (o instanceof AppItem) {
                    workspace.appendApp((AppItem) o);
                } else if (o instanceof FolderItem) {
                    workspace.appendFolder((FolderItem) o);
                }
            }
        }

        // Posted to the handler so it runs as a later main-thread message, after every item has
        // been added to the workspace.
        handler.post(new Runnable() {
            @Override
            public void run() {
                workspace.finishLoading();
                bootView.setVisibility(View.INVISIBLE);

                // On the first run, the default-home prompt is offered 2000 ms later, and only if
                // the system chooser activity can be resolved.
                if (Prefs.isFirstRun(Launcher.this)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hasResolverActivity()) {
                                showSetDefaultHomeDialog();
                            }
                        }
                    }, 2000);
                }

                // Cleared right after the delayed prompt is scheduled, so the prompt is offered
                // only on the first completed load.
                Prefs.setFirstRun(Launcher.this, false);

                // The listeners are registered only now, because each one writes to the workspace
                // and PackageReceiver appends items to it.
                registerPackageReceiver();
                registerSmsObserver();
                registerPhoneCallReceiver();
                registerNotificationReceiver();
                registerResetReceiver();

                // Set after the receivers are registered. From here on PackageReceiver acts on
                // package broadcasts.
                appsLoaded = true;

                StartupTasks.run(Launcher.this);
                afterLoadHook();
                checkNewThemes();
            }
        });

        // Runs on the main thread before the posted runnable does, so the first-load upload thread
        // starts before the receivers are registered.
        if (AppManager.getInstance().isFirstLoad()) {
            uploadDeviceInfo();
        }
    }

    /**
     * Package broadcasts carry a "package:" data URI, so the filter needs addDataScheme("package")
     * to match them. Registered again on every call, so the caller must not register twice without
     * unregistering.
     */
    private void registerPackageReceiver() {
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        packageFilter.addDataScheme("package");
        if (packageReceiver == null) {
            packageReceiver = new PackageReceiver();
        }
        registerReceiver(packageReceiver, packageFilter);
    }

    /**
     * The field is nulled after unregistering, so a second call does nothing.
     */
    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /**
     * Compares today's yyyy-MM-dd string, in the device's default time zone, with the stored one.
     * It is true when the two differ or when no date has been stored yet.
     */
    private boolean isNewDay() {
        String lastDate = getLastReportTime();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = sdf.format(date);
        return !todayDate.equals(lastDate);
    }

    /**
     * Stores today's date synchronously with commit. It is called from the upload thread, so the
     * disk write stays off the main thread.
     */
    private void saveReportTime() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = sdf.format(date);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Editor editor = sp.edit();
        editor.putString("last_report_time", todayDate).commit();
    }

    private String getLastReportTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sp.getString("last_report_time", "");
    }

    /**
     * The date is recorded only when the reply's "message" is exactly "OK". After any failure
     * isNewDay stays true, and the next onResume tries the upload again.
     */
    private void uploadInfo() {
        new Thread() {
            public void run() {
                String url = ApiUrls.getUploadInfoUrl();
                String[] keys = new String[]{"screen", "ram", "extra", "default_home"};
                String[] values = new String[]{Prefs.getScreenSize(getApplicationContext()), Prefs.getTotalRam() + "", Prefs.getExtraInfo(Launcher.this), Prefs.getDefaultHome(Launcher.this)};
                Log.e(logTag, "uploadInfo url=" + url);
                String result = HttpUtil.post(url, keys, values);
                Log.e(logTag, "uploadInfo result=" + result);
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        if (jo.has("message")) {
                            String response = jo.getString("message");
                            if ("OK".equals(response)) {
                                saveReportTime();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Called only on a first load. Posts nine device fields, with the last one being the Base64
     * app summary from encodeAppsInfo. The reply is parsed, but nothing from it is kept.
     */
    private void uploadDeviceInfo() {
        new Thread() {
            public void run() {
                String url = ApiUrls.getDeviceInfoUrl();
                String[] keys = new String[]{
                        "deviceId", "root", "system", "version", "network", "ip", "language", "channel", "categoryinfo"
                };
                // There are only two labels: "wifi" when Prefs.isWifi is true, and "2/3/4G" in
                // every other case.
                String network = Prefs.isWifi(Launcher.this) ? "wifi" : "2/3/4G";
                String[] values = new String[]{
                        Prefs.getDeviceId(Launcher.this), String.valueOf(Prefs.isRooted()), Prefs.getSystemVersion(),
                        Prefs.getAppVersion(Launcher.this), network, Prefs.getIpAddress(), Prefs.getLanguage(Launcher.this), ApiUrls.CHANNEL, encodeAppsInfo()
                };
                String result = HttpUtil.post(url, keys, values);
                if (result != null) {
                    try {
                        JSONObject jo = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Builds a JSON object with the total app count, the category count and a package/activity
     * pair for each app from getOtherApps, then returns it Base64-encoded.
     */
    private String encodeAppsInfo() {
        String appsInfoStr = "";
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("total_app", AppManager.getInstance().getTotalAppCount());
            jsonObject.put("category_count", AppManager.getInstance().getCategoryCount());
            JSONArray others = new JSONArray();

            ArrayList<AppItem> list = AppManager.getInstance().getOtherApps();
            for (int i = 0; i < list.size(); ++i) {
                AppItem item = list.get(i);
                JSONObject app = new JSONObject();
                app.put("package", item.packageName);
                app.put("activity", item.activityName);
                others.put(app);
            }

            jsonObject.put("other_apps", others);
            appsInfoStr = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT inserts line breaks into long output, and getBytes uses the platform
        // charset, which is UTF-8 on Android.
        return Base64.encodeToString(appsInfoStr.getBytes(), Base64.DEFAULT);
    }

    /**
     * Asks the PackageManager whether the system "android" package exposes ResolverActivity. A
     * non-null match means the chooser that showSetDefaultHomeDialog launches explicitly exists on
     * this device.
     */
    private boolean hasResolverActivity() {
        PackageManager pm = getPackageManager();
        Intent resolverIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName component = new ComponentName("android", "com.android.internal.app.ResolverActivity");
        resolverIntent.setComponent(component);
        ResolveInfo info = pm.resolveActivity(resolverIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void registerSmsObserver() {
        // Unregisters first, so calling this again never leaves two registrations of the observer.
        unregisterSmsObserver();
        if (smsObserver == null) {
            // A Handler made on the main thread makes onChange run on the main thread, which the
            // workspace update in onChange needs.
            smsObserver = new SmsObserver(new Handler());
        }

        // notifyForDescendants is true, so changes to child URIs, such as a single message, also
        // fire onChange. On API 19 and up the same observer also watches the combined SMS/MMS URI.
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, smsObserver);
        }
        // The badge is the sum of unread SMS and MMS; for example, 2 unread SMS and 1 unread MMS
        // give 3.
        int count = getUnreadSmsCount() + getUnreadMmsCount();
        workspace.setMessageCount(count);
    }

    /**
     * Any exception from unregistering is logged and swallowed. The field is nulled either way, so
     * the next register creates a new observer.
     */
    private void unregisterSmsObserver() {
        try {
            if (smsObserver != null) {
                getContentResolver().unregisterContentObserver(smsObserver);
            }
        } catch (Exception e) {
            Log.e(logTag, "unListenMsg fail");
        }
        smsObserver = null;
    }

    class SmsObserver extends ContentObserver {
        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            int count = getUnreadSmsCount() + getUnreadMmsCount();
            workspace.setMessageCount(count);
        }
    }

    /**
     * type = 1 selects received (inbox) SMS and read = 0 selects unread ones. The rows are only
     * counted, and a null cursor gives 0.
     */
    private int getUnreadSmsCount() {
        Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), null,
                "type = 1 and read = 0", null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Counts unread rows in the MMS inbox; a null cursor gives 0.
     */
    private int getUnreadMmsCount() {
        Cursor cursor = getContentResolver().query(Uri.parse("content://mms/inbox"), null,
                "read = 0", null, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Listens for the missed-call action string and for phone state changes. Either one makes the
     * receiver read the call log again, and the badge is set once right away.
     */
    private void registerPhoneCallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.phone.NotificationMgr.MissedCall_intent");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (phoneCallReceiver == null) {
            phoneCallReceiver = new PhoneCallReceiver();
        }
        registerReceiver(phoneCallReceiver, filter);
        int count = getMissedCallCount();
        workspace.setPhoneCallCount(count);
    }

    private void unregisterPhoneCallReceiver() {
        if (phoneCallReceiver != null) {
            unregisterReceiver(phoneCallReceiver);
        }
        phoneCallReceiver = null;
    }

    /**
     * Counts call-log rows of missed type with new = 1, which are missed calls not yet seen. Any
     * exception, such as a SecurityException when call-log access is not granted, gives 0.
     */
    private int getMissedCallCount() {
        try {
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.TYPE}, " type=? and new=?",
                    new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"},
                    CallLog.Calls.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    class PhoneCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int count = getMissedCallCount();
            workspace.setPhoneCallCount(count);
        }
    }

    /**
     * Does nothing on API 21 and up. On older versions it opens this package's ResolverActivity
     * screen when HomeSettings reports that this launcher is not the default home.
     */
    private void startResolverIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (!HomeSettings.isDefaultHome())
            startActivity(new Intent(this, ResolverActivity.class));
    }

    /**
     * Only on API 18 and up. Besides the three listener actions, this filter also accepts
     * resetAction.
     */
    private void registerNotificationReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(NotificationListenService.ACTION_POSTED);
            filter.addAction(NotificationListenService.ACTION_REMOVED);
            filter.addAction(NotificationListenService.ACTION_REFRESH);
            filter.addAction(resetAction);
            if (notificationReceiver == null) {
                notificationReceiver = new NotificationReceiver();
            }
            registerReceiver(notificationReceiver, filter);
        }
    }

    private void unregisterNotificationReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    /**
     * Posted and removed events pass their count and package to NotificationCounter, which reports
     * badge changes back through MSG_NOTIFICATION_UPDATE. A missing count extra is read as 0.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NotificationListenService.ACTION_POSTED)) {
                int count = intent.getIntExtra(NotificationListenService.EXTRA_COUNT, 0);
                String packageName = intent.getStringExtra(NotificationListenService.EXTRA_PACKAGE);
                NotificationCounter.getInstance().onPosted(count, packageName);
            } else if (action.equals(NotificationListenService.ACTION_REMOVED)) {
                int count = intent.getIntExtra(NotificationListenService.EXTRA_COUNT, 0);
                String packageName = intent.getStringExtra(NotificationListenService.EXTRA_PACKAGE);
                NotificationCounter.getInstance().onRemoved(count, packageName);
            } else if (action.equals(NotificationListenService.ACTION_REFRESH)) {
                handler.sendEmptyMessage(MSG_MESSAGES_REFRESH);
            } else if (action.equals(resetAction)) {
                handler.sendEmptyMessage(MSG_RESET);
            }
        }
    }

    /**
     * Public and static so other components can broadcast this action to force a reset.
     */
    public static String resetAction = "com.lanvafen.launcher.launcher.action.reset";
    private void registerResetReceiver() {
        IntentFilter resetFilter = new IntentFilter();
        resetFilter.addAction(resetAction);
        if (resetReceiver == null) {
            resetReceiver = new ResetReceiver();
        }
        registerReceiver(resetReceiver, resetFilter);
    }

    private void unregisterResetReceiver() {
        if (resetReceiver != null) {
            unregisterReceiver(resetReceiver);
            resetReceiver = null;
        }
    }

    /**
     * Its filter holds only resetAction, and each match becomes MSG_RESET on the main thread.
     */
    class ResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(resetAction)) {
                handler.sendEmptyMessage(MSG_RESET);
            }
        }
    }

    /**
     * Fills the message with the app name. The OK button dismisses the dialog and starts the
     * system chooser for a HOME intent through an explicit component; startResolverIfNeeded then
     * also opens the in-app screen on versions before API 21.
     */
    public void showSetDefaultHomeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.set_default_home_dilaog, null);
        defaultHomeDialog = new CustomDialog(this, view, R.style.Theme_dialog);
        TextView title = view.findViewById(R.id.title);
        TextView msg = view.findViewById(R.id.message);
        String appName = getResources().getString(R.string.app_name);
        msg.setText(String.format(getResources().getString(R.string.set_desktop_content), appName));
        Button ok = view.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultHomeDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                ComponentName component = new ComponentName("android", "com.android.internal.app.ResolverActivity");
                intent.setComponent(component);
                startActivity(intent);
                startResolverIfNeeded();
            }
        });
        defaultHomeDialog.show();
    }

    /**
     * Handles installs, adds and removals. Other registered actions, such as changed or restarted,
     * match no branch and have no effect.
     */
    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!appsLoaded) {
                return;
            }

            String action = intent.getAction();
            // The data URI looks like "package:com.example.app". The prefix is stripped, leaving
            // "com.example.app".
            String packageName = intent.getData().toString();
            packageName = packageName.replace("package:", "");

            // A URI with nothing after the "package:" prefix ends here.
            if (packageName == null || packageName.length() == 0) {
                return;
            }

            // Each activity of the new package is appended to the workspace and added to
            // AppManager. This launcher's own package is skipped, and pages are relaid only when
            // the list is non-empty.
            if (action.equals(Intent.ACTION_PACKAGE_INSTALL)
                    || action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                List<AppItem> list = AppManager.getInstance().loadApps(Launcher.this, packageName);

                for (AppItem item : list) {
                    if (!item.packageName.equals(PackageNames.getOwnPackage())) {
                        workspace.appendApp(item);
                        AppManager.getInstance().addApp(item);
                    } else {
                        continue;
                    }
                }

                if (list.size() > 0) {
                    workspace.updatePages();
                }
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // The removal of this launcher's own package is ignored. For other packages,
                // AppManager is updated first, then the workspace removes the app icons and relays
                // the pages.
                if (packageName.equals(PackageNames.getOwnPackage())) {
                    return;
                }
                AppManager.getInstance().removePackage(packageName);
                workspace.removeApp(packageName);
                workspace.updatePages();
            }
        }
    }

    /**
     * Looks up the platform "status_bar_height" dimen. getIdentifier returns 0 when it is missing,
     * and the result then stays 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Built when the field is initialised, on the main thread, so every message and post runs on
     * the main looper. This lets the worker threads, the Timer and the receivers reach the UI in a
     * safe way.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_COMPLETE:
                    onLoadAppComplete();
                    break;

                case MSG_NOTIFICATION_UPDATE:
                    // Assumes the sender, NotificationCounter, puts a Badge in msg.obj.
                    NotificationCounter.Badge obj = (NotificationCounter.Badge) msg.obj;
                    Log.e(logTag, "MSG_NOTIFICATION_UPDATE  pkg=" + obj.packageName + ", count=" + obj.count);
                    workspace.setNotificationCount(obj.count, obj.packageName);
                    break;

                case MSG_MESSAGES_REFRESH:
                    workspace.refreshBadges();
                    break;

                case MSG_WORKSPACE_REFRESH:
                    workspace.refreshWeather();
                    break;

                case MSG_RESET:
                    // Flags the application as reset before recreate() rebuilds this activity.
                    LaucherApplication.getInstance().setReset(true);
                    recreate();
                    break;

                case MSG_LOCATION:
                    CityLocator.City savedCity = CityLocator.getInstance().getSavedCity(Launcher.this);
                    CityLocator.City locatedCity = CityLocator.getInstance().getLocatedCity(Launcher.this);
                    Log.e("Location", "Launcher Current city=" + savedCity.city + "||country=" + savedCity.country);
                    Log.e("Location", "Launcher location city=" + locatedCity.city + "||country=" + locatedCity.country);

                    // With no saved city, a located city is adopted and saved only when both its
                    // city and country are known.
                    if ((savedCity.city == null) && (locatedCity.city != null) && (locatedCity.country != null)) {
                        CityLocator.getInstance().saveCity(Launcher.this, locatedCity.city, locatedCity.country);
                        savedCity.city = locatedCity.city;
                        savedCity.country = locatedCity.country;
                    }
                    if (savedCity.city != null) {
                        currentCity = savedCity.city;
                    }

                    // Weather is refreshed on every location result, whether or not the city
                    // changed.
                    WeatherUpdater.getInstance().update(Launcher.this, handler, MSG_WORKSPACE_REFRESH);
                    // For example, saved "A" and located "B" opens the confirm dialog. Saved
                    // "Unknown" and located "B" saves B without asking and requests again, and the
                    // next result finds the two equal, so no dialog opens.
                    if ((savedCity.city != null) && !savedCity.city.equals("Unknown") && (locatedCity.city != null) && !(savedCity.city.equals(locatedCity.city))) {
                        showLocationDialog(locatedCity.city);
                    } else if ((savedCity.city != null) && savedCity.city.equals("Unknown") && (locatedCity.city != null) && !(savedCity.city.equals(locatedCity.city))) {
                        CityLocator.getInstance().saveCity(Launcher.this, locatedCity.city, locatedCity.country);
                        CityLocator.getInstance().requestLocation(handler, MSG_LOCATION);
                    }
                    // Runs after every location result until its stored flag is set.
                    checkSwitchOs9Theme();
                    break;

                case MSG_GUIDE:
                    // Starts the guide once; the stored flag is set right after starting it, so
                    // later loads skip the guide.
                    if (!Prefs.getBoolean(Launcher.this, "GuideTouch", false)) {
                        Intent guideIntent = new Intent(Launcher.this, GuideTouchActivity.class);
                        startActivity(guideIntent);
                        Prefs.putBoolean(Launcher.this, "GuideTouch", true);
                    }
                    break;

                case MSG_THEME_CHECK:
                    // Only a newer theme version sends the badge broadcasts in
                    // notifyNotificationListener.
                    if (ThemeActivity.hasNewTheme()) {
                        notifyNotificationListener();
                    }

                    break;
            }
        }
    };

    private String logTag = Launcher.class.getSimpleName();
    /**
     * Guards loadedItems between the loader thread and the main thread.
     */
    private Object lock = new Object();

    /**
     * Needs a located country. The flag is set only when the dialog is shown, so each location
     * result checks again until a country other than ApiUrls.HOME_COUNTRY and "Unknown" appears.
     */
    private void checkSwitchOs9Theme() {
        boolean hasCheck = Prefs.getBoolean(this, "has_check_switch_theme", false);
        Log.e(logTag, "checkSwitchOs9Theme hasCheck=" + hasCheck);
        if (hasCheck) {
            return;
        }

        CityLocator.City locatedCity = CityLocator.getInstance().getLocatedCity(this);
        Log.e(logTag, "checkSwitchOs9Theme locationcity=" + locatedCity);
        if (locatedCity == null || (locatedCity != null && locatedCity.country == null)) {
            return;
        }
        Log.e(logTag, "checkSwitchOs9Theme locationcity.country=" + locatedCity.country);
        if (!locatedCity.country.equals(ApiUrls.HOME_COUNTRY) && !locatedCity.country.equals("Unknown")) {
            showSwitchThemeDialog();
            Prefs.putBoolean(this, "has_check_switch_theme", true);
        }
    }

    Dialog switchThemeDialog;
    /**
     * Shows a message-only dialog. 2000 ms later it switches the theme through ThemeCache and
     * dismisses the dialog, and the field is nulled whether or not a dialog was still held.
     */
    private void showSwitchThemeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.switch_theme_message);
        switchThemeDialog = builder.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThemeCache.getInstance().switchTheme();
                if (switchThemeDialog != null) {
                    switchThemeDialog.dismiss();
                }
                switchThemeDialog = null;
            }
        }, 2000);
    }

    /**
     * Replaces any location dialog already showing, and fills the prompt with the located city
     * name.
     */
    public void showLocationDialog(String city) {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }

        String locationPrompt = String.format(getResources().getString(R.string.location_prompt), city);
        locationDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
        locationDialog.show();
        View pop = LayoutInflater.from(this).inflate(R.layout.pop_location_dialog, null);
        View locCancelLayout = pop.findViewById(R.id.loc_cancel_layout);
        View locCertainLayout = pop.findViewById(R.id.loc_certain_layout);
        locCancelLayout.setOnClickListener(this);
        locCertainLayout.setOnClickListener(this);
        TextView contentText = pop.findViewById(R.id.loc_dialog_content);
        contentText.setText(locationPrompt);

        Window window = locationDialog.getWindow();
        window.setContentView(pop);

        locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The identity check keeps the late dismiss of a replaced dialog from clearing the
                // field that now holds the newer one.
                if (locationDialog == dialog) {
                    locationDialog = null;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes the launcher; it only returns the workspace
        // to its home view.
        workspace.showHome();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each share tile opens its target through ShareHelper and then closes the share dialog.
        if (id == R.id.facebook_icon_layout) {
            ShareHelper.share(this, ShareHelper.FACEBOOK, "Welcome!",
                    "share OS9Launcher", null);
            dismissShareDialog();
        } else if (id == R.id.twitter_icon_layout) {
            ShareHelper.share(this, ShareHelper.TWITTER, "welcome!",
                    "share OS9Launcher", null);
            dismissShareDialog();
        } else if (id == R.id.google_plus_icon_layout) {
            ShareHelper.share(this, ShareHelper.GOOGLE_PLUS, "welcome!",
                    "share OS9Launcher", null);
            dismissShareDialog();
        } else if (id == R.id.more_share_icon_layout) {
            ShareHelper.share(this, "hello", "share OS9Launcher", null);
            dismissShareDialog();
        } else if (id == R.id.rate_cancel_layout) {
            dismissRateDialog();
        } else if (id == R.id.rate_certain_layout) {
            dismissRateDialog();
            // If the market app is installed, the details URI is opened in that app only, through
            // setPackage. Otherwise a web page is opened in any browser. NEW_TASK starts it in its
            // own task.
            if (AppManager.getInstance().isPackageInstalled(ApiUrls.MARKET_PACKAGE)) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage(ApiUrls.MARKET_PACKAGE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
            } else {
                Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.lanvafen.halolauncher");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (id == R.id.loc_cancel_layout) {
            dismissLocationDialog();
        } else if (id == R.id.loc_certain_layout) {
            dismissLocationDialog();
            // Saving the located city and then requesting again means the next MSG_LOCATION finds
            // saved and located equal, so the dialog does not come back.
            CityLocator.City locatedCity = CityLocator.getInstance().getLocatedCity(this);
            CityLocator.getInstance().saveCity(this, locatedCity.city, locatedCity.country);
            CityLocator.getInstance().requestLocation(handler, MSG_LOCATION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        HttpUtil.init();

        // Registered before loading starts, so badge updates flow to the handler from the
        // beginning.
        NotificationCounter.getInstance().register(this, handler, MSG_NOTIFICATION_UPDATE);

        // With delay 0 the first location request goes out now. Its reply is handled on the main
        // thread after onCreate returns, when workspace is already set.
        startUpdateTimer();
        initWorkspace();
        loadAppsInBackground();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and up the status bar is translucent, so its height is passed to the
            // workspace and ScreenUtil for them to offset content.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int height = getStatusBarHeight();
            workspace.setStatusBarHeight(height);

            ScreenUtil.setStatusBarHeight(height);
        }

        // Marks the launcher active in the shared LauncherState.
        LauncherState.getInstance().setActive(true);
        PackageNames.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each unregister checks for null, so this is harmless when loading never finished and
        // nothing was registered.
        unregisterPackageReceiver();
        unregisterSmsObserver();
        unregisterPhoneCallReceiver();
        unregisterNotificationReceiver();
        unregisterResetReceiver();
        stopUpdateTimer();
        workspace.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Every new intent delivered to this running instance returns the workspace to its home
        // view.
        workspace.showHome();
    }

    @Override
    public void onPause() {
        super.onPause();
        SessionTracker.onPause(this);
        workspace.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityTracker.getInstance().setCurrent(this);
        SessionTracker.onResume(this);
        // Counts are read again on every resume, alongside the observers, so the badges match the
        // current providers.
        int count = getMissedCallCount();
        workspace.setPhoneCallCount(count);
        count = getUnreadSmsCount() + getUnreadMmsCount();
        workspace.setMessageCount(count);
        workspace.onResume();
        workspace.refresh();

        // At most one upload per calendar day that succeeds, as tracked by isNewDay and
        // saveReportTime.
        if (isNewDay()) {
            uploadInfo();
        }

        WidgetUpdater.update();

        // The rate prompt needs more than 259,200,000 ms (72 hours) since install and a flag still
        // at its default of 1. The flag is set to -1 before showing, so the prompt appears at most
        // once.
        if (!isAnyDialogShowing()) {
            long time = System.currentTimeMillis();
            long installTime = Prefs.getInstallTime(this);
            if ((time - installTime) > 259200000
                    && Prefs.getInt(this, "SHOW_RATE_DIALOG", 1) == 1) {
                Prefs.putInt(this, "SHOW_RATE_DIALOG", -1);
                Prefs.putBoolean(this, "SHOW_RATE_SETTING", true);
                showRateDialog();
            }
        }

        // Checked again after the rate step. If the rate dialog opened on this resume, the share
        // prompt (after 345,600,000 ms, or 96 hours) waits for a later resume.
        if (!isAnyDialogShowing()) {
            long time = System.currentTimeMillis();
            long installTime = Prefs.getInstallTime(this);
            if ((time - installTime) > 345600000
                    && Prefs.getInt(this, "SHOW_SHARE_DIALOG", 1) == 1) {
                Prefs.putInt(this, "SHOW_SHARE_DIALOG", -1);
                showShareDialog();
            }
        }
        CityLocator.City savedCity = CityLocator.getInstance().getSavedCity(this);
        if (savedCity != null) {
            // Only a saved city different from currentCity triggers onCityChanged; for example, a
            // change from A to B fires once, and later resumes with B do nothing.
            if ((savedCity.city != null) && !(savedCity.city.equals(currentCity))) {
                currentCity = savedCity.city;
                workspace.onCityChanged();
            }
        }

        // The ad source is marked not ready on every resume. It is reloaded when more than
        // 86,400,000 ms (24 hours) have passed since the stored time, which is kept as a
        // millisecond string. The default "0" means the first resume always loads it.
        AdManager.getInstance().setReady(false);
        long time = System.currentTimeMillis();
        long adTime = Long.parseLong(Prefs.getString(this, "getAdSource", "0"));
        if ((time - adTime) > 86400000) {
            AdManager.getInstance().loadAdSource(this);
            Prefs.putString(this, "getAdSource", System.currentTimeMillis() + "");
        }
    }
}

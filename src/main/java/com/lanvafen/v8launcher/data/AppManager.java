/*
 * loadItems merges the installed launcher activities with the JSON layout saved in preferences
 * into a list of AppItem and FolderItem entries. addApp, removePackage and saveLayout change that
 * list and rewrite the whole JSON. addApp and removePackage therefore need loadItems to have run
 * first, or they save a layout holding only their own change. The category methods regroup the
 * apps of the last load into new folders on each call.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.lanvafen.v8launcher.LaucherApplication;
import com.lanvafen.v8launcher.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/** The launchable apps merged with the saved home layout, kept as JSON in preferences. */
public class AppManager {
    private static final String KEY = "home_layout";
    /**
     * Indexed by category plus one: index 0 serves undefined (-1) and out-of-range categories, and
     * index 1 serves category 0.
     */
    private static final String[] CATEGORIES = {"Other", "Games", "Audio", "Video", "Images", "Social", "News", "Maps", "Productivity"};
    private static final AppManager INSTANCE = new AppManager();
    private final ArrayList<AppItem> apps = new ArrayList<>();
    /**
     * The layout in display order; save casts any entry that is not an AppItem to FolderItem.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    private boolean firstLoad;

    public static AppManager getInstance() {
        return INSTANCE;
    }

    public synchronized ArrayList<Object> loadItems(Context context) {
        apps.clear();
        apps.addAll(loadApps(context, null));
        items.clear();
        // Apps not yet placed, keyed by package/activity. Each saved entry removes its apps, so an
        // app shows at most once and uninstalled ones drop out.
        LinkedHashMap<String, AppItem> left = new LinkedHashMap<>();
        for (AppItem a : apps) {
            left.put(a.key(), a);
        }
        String json = Prefs.getString(context, KEY, null);
        firstLoad = json == null;
        try {
            JSONArray arr = new JSONArray(firstLoad ? "[]" : json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject j = arr.getJSONObject(i);
                JSONArray names = j.optJSONArray("apps");
                FolderItem f = new FolderItem();
                f.title = j.optString("title");
                // getInt throws on a missing screen or position; the catch then stops reading, and
                // the apps not yet reached are appended unplaced.
                f.screen = j.getInt("screen");
                f.position = j.getInt("position");
                for (int k = 0; names != null && k < names.length(); k++) {
                    AppItem a = left.remove(names.getString(k));
                    if (a != null) {
                        f.apps.add(a);
                    }
                }
                // An entry without an apps array names one app by its key, and folder entries
                // never yield one here.
                AppItem a = names == null ? left.remove(j.getString("name")) : null;
                if (a != null) {
                    a.screen = f.screen;
                    a.position = f.position;
                    items.add(a);
                } else if (!f.apps.isEmpty()) {
                    items.add(f);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Apps the layout never mentions, such as new installs, go last with screen and position
        // -1, in package manager order.
        items.addAll(left.values());
        // A copy, so callers can reorder it without changing items.
        return new ArrayList<>(items);
    }

    public boolean isFirstLoad() {
        return firstLoad;
    }

    public List<AppItem> loadApps(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        // A null pkg leaves the query unrestricted, so every launcher activity is returned.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ArrayList<AppItem> list = new ArrayList<>();
        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            AppItem a = new AppItem();
            a.title = ri.loadLabel(pm).toString();
            a.packageName = ri.activityInfo.packageName;
            a.activityName = ri.activityInfo.name;
            a.icon = ri.loadIcon(pm);
            // category needs API 26; older devices get -1, which is filed under Other.
            a.category = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ri.activityInfo.applicationInfo.category : -1;
            list.add(a);
        }
        return list;
    }

    public synchronized void addApp(AppItem item) {
        // Skips an activity already shown loose or in a folder, yet still saves.
        if (!holds(items, item)) {
            items.add(item);
        }
        save();
    }

    public synchronized void removePackage(String pkg) {
        for (Iterator<Object> it = items.iterator(); it.hasNext(); ) {
            if (strip(it.next(), pkg)) {
                it.remove();
            }
        }
        save();
    }

    public synchronized void saveLayout(List<Object> layout) {
        items.clear();
        items.addAll(layout);
        save();
    }

    private void save() {
        JSONArray arr = new JSONArray();
        try {
            for (Object o : items) {
                JSONObject j = new JSONObject();
                if (o instanceof AppItem) {
                    AppItem a = (AppItem) o;
                    // E.g. {"name":"p/p.Main","screen":0,"position":3}.
                    j.put("name", a.key()).put("screen", a.screen).put("position", a.position);
                } else {
                    FolderItem f = (FolderItem) o;
                    JSONArray names = new JSONArray();
                    for (AppItem a : f.apps) {
                        names.put(a.key());
                    }
                    j.put("title", f.title).put("apps", names).put("screen", f.screen).put("position", f.position);
                }
                arr.put(j);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Written through the application instance, so LaucherApplication.onCreate must have run.
        Prefs.putString(LaucherApplication.getInstance(), KEY, arr.toString());
    }

    /** Whether list shows the item's activity, loose or in a folder. */
    public static boolean holds(List<?> list, AppItem item) {
        for (Object o : list) {
            // Recurses into a folder's apps; a non-AppItem entry is cast to FolderItem.
            if (o instanceof AppItem ? ((AppItem) o).key().equals(item.key()) : holds(((FolderItem) o).apps, item)) {
                return true;
            }
        }
        return false;
    }

    /** Takes pkg's apps out of a folder; true when o is pkg's app or an emptied folder. */
    public static boolean strip(Object o, String pkg) {
        if (o instanceof AppItem) {
            return ((AppItem) o).packageName.equals(pkg);
        }
        // Removes matches in place: a folder holding apps of p and q, stripped of p, keeps q's
        // apps and returns false.
        ArrayList<AppItem> list = ((FolderItem) o).apps;
        for (Iterator<AppItem> it = list.iterator(); it.hasNext(); ) {
            if (it.next().packageName.equals(pkg)) {
                it.remove();
            }
        }
        return list.isEmpty();
    }

    public boolean isPackageInstalled(String pkg) {
        try {
            LaucherApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Counts the activities from the last loadItems, not the layout entries.
     */
    public synchronized int getTotalAppCount() {
        return apps.size();
    }

    public synchronized int getCategoryCount() {
        // tailMap(0) drops key -1, so undefined apps are not counted as a category.
        return byCategory().tailMap(0).size();
    }

    public synchronized ArrayList<FolderItem> getCategoryFolders() {
        return new ArrayList<>(byCategory().tailMap(0).values());
    }

    public synchronized ArrayList<AppItem> getOtherApps() {
        FolderItem f = byCategory().get(ApplicationInfo.CATEGORY_UNDEFINED);
        return f == null ? new ArrayList<>() : f.apps;
    }

    /** Apps grouped by category in folders titled in English; key -1 holds the undefined ones. */
    private TreeMap<Integer, FolderItem> byCategory() {
        TreeMap<Integer, FolderItem> map = new TreeMap<>();
        for (AppItem a : apps) {
            FolderItem f = map.get(a.category);
            if (f == null) {
                f = new FolderItem();
                // E.g. category 0 takes index 1, "Games", and -1 takes index 0, "Other". A
                // category of 8 or more also gets "Other" but keeps its own folder.
                f.title = CATEGORIES[a.category + 1 < CATEGORIES.length ? a.category + 1 : 0];
                map.put(a.category, f);
            }
            f.apps.add(a);
        }
        return map;
    }
}

/*
 * Models the home screen as a list of 20-cell pages, each an Object array holding an AppItem, a
 * FolderItem or null. Every redraw rebuilds all page views from that model. Loading code places
 * saved items with addApp or addFolder, which fall back to the first free cell. finishLoading then
 * redraws, shows page 0 and saves, and later edits go through updatePages. Badge counts are kept
 * per package and summed for folders. Touch dispatch runs a fling detector first, so horizontal
 * flings flip pages instead of clicking cells.
 */
package com.lanvafen.v8launcher.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvafen.v8launcher.ThemeActivity;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppManager;
import com.lanvafen.v8launcher.data.CityLocator;
import com.lanvafen.v8launcher.data.FolderItem;
import com.lanvafen.v8launcher.data.PackageNames;
import com.lanvafen.v8launcher.data.ThemeCache;
import com.lanvafen.v8launcher.data.WeatherUpdater;
import com.switchwin.floss.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** The home screen: a header with date, city and weather over pages of a 4x5 grid of apps and folders. */
public class WorkSpace extends LinearLayout {
    /**
     * Cell index p sits at row p / 4 and column p % 4, giving 5 rows; for example, cell 13 is row
     * 3, column 1.
     */
    private static final int COLUMNS = 4, CELLS = 20;
    /**
     * Each entry holds exactly CELLS slots. Only place grows the list, and it keeps every item's
     * screen and position in step with its slot.
     */
    private final ArrayList<Object[]> pages = new ArrayList<>();
    /**
     * Latest notification count per package name; no entry means no badge.
     */
    private final HashMap<String, Integer> counts = new HashMap<>();
    private ViewFlipper flipper;
    private TextView city, weather;
    private GestureDetector detector;
    /**
     * The last folder dialog shown, kept so onDestroy can dismiss it.
     */
    private Dialog dialog;

    public WorkSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run after inflation and before any redraw or touch, since flipper and detector start
     * out null.
     */
    public void init() {
        flipper = findViewById(R.id.pages);
        city = findViewById(R.id.header_city);
        weather = findViewById(R.id.header_weather);
        WidgetUpdater.register(findViewById(R.id.header_date));
        detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // A leftward fling (negative vx) moves to the next page, a rightward one to the
                // previous.
                int page = flipper.getDisplayedChild() + (vx < 0 ? 1 : -1);
                // Mostly vertical flings, and flings past the first or last page, are not handled,
                // so the touch reaches the cells as usual.
                if (Math.abs(vx) < Math.abs(vy) || page < 0 || page >= pages.size()) {
                    return false;
                }
                flipper.setDisplayedChild(page);
                return true;
            }
        });
    }

    /** A fling turns the page and is cancelled for the cells. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (detector.onTouchEvent(e)) {
            e.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(e);
        // Always true, so the detector keeps seeing the whole gesture even when no child takes it.
        return true;
    }

    public void addApp(AppItem item) {
        add(item, item.screen, item.position);
    }

    public void addFolder(FolderItem item) {
        add(item, item.screen, item.position);
    }

    /** Puts the app in the first free cell unless it is already shown, loose or in a folder. */
    public void appendApp(AppItem item) {
        if (!AppManager.holds(items(), item)) {
            append(item);
        }
    }

    public void appendFolder(FolderItem item) {
        append(item);
    }

    /**
     * Appends the category folders in AppManager's order to the first free cells, spilling onto
     * new pages after 20. Nothing is drawn or saved until finishLoading.
     */
    public void createDefaultLayout() {
        for (FolderItem f : AppManager.getInstance().getCategoryFolders()) {
            append(f);
        }
    }

    /**
     * Order matters: redraw builds the page views before showHome can select page 0. save then
     * persists the coordinates that place has already written into the items.
     */
    public void finishLoading() {
        redraw();
        showHome();
        save();
    }

    /** Drops empty pages, renumbers the items, redraws and saves. */
    public void updatePages() {
        // Copying first lets the loop rebuild pages in place. Example: pages A, empty, B become A,
        // B, with B's items moved from screen 2 to screen 1 at the same cell indexes.
        ArrayList<Object[]> old = new ArrayList<>(pages);
        pages.clear();
        for (Object[] page : old) {
            // A page survives when fewer than all 20 cells are null, that is, when it holds at
            // least one item.
            if (Collections.frequency(Arrays.asList(page), null) < CELLS) {
                // s is the index the kept page will get. place grows the list to it and writes
                // screen s into each item, and null cells just stay null.
                int s = pages.size();
                for (int p = 0; p < CELLS; p++) {
                    place(page[p], s, p);
                }
            }
        }
        redraw();
        save();
    }

    /**
     * AppManager.strip decides when a cell should be emptied for this package. Nothing is redrawn
     * or saved here; updatePages does both.
     */
    public void removeApp(String pkg) {
        for (Object[] page : pages) {
            for (int p = 0; p < CELLS; p++) {
                if (page[p] != null && AppManager.strip(page[p], pkg)) {
                    page[p] = null;
                }
            }
        }
    }

    public void showHome() {
        flipper.setDisplayedChild(0);
    }

    /**
     * Uses the status bar height as top padding so content starts below the bar.
     */
    public void setStatusBarHeight(int height) {
        setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
    }

    public void setMessageCount(int count) {
        setNotificationCount(count, PackageNames.getSmsPackage());
    }

    public void setPhoneCallCount(int count) {
        setNotificationCount(count, PackageNames.getDialerPackage());
    }

    /** Redraws only when the package's count changed. */
    public void setNotificationCount(int count, String pkg) {
        // put returns the previous count, so a repeated value skips the redraw. The first count
        // for a package always redraws, even 0.
        if (!Integer.valueOf(count).equals(counts.put(pkg, count))) {
            redraw();
        }
    }

    public void refreshBadges() {
        redraw();
    }

    /** Applies the current theme's background and drops the Themes badge once no theme is new. */
    public void refresh() {
        if (!ThemeActivity.hasNewTheme()) {
            counts.remove(AppItem.badgePackage);
        }
        // One color for os9 and another for any other stored theme value.
        setBackgroundColor("os9".equals(ThemeCache.getInstance().getCurrentTheme()) ? 0xff1e3a5f : 0xff2e5d3a);
        redraw();
    }

    public void refreshWeather() {
        // Reads cached values only; fetching is left to WeatherUpdater.update.
        city.setText(CityLocator.getInstance().getSavedCity(getContext()).city);
        weather.setText(WeatherUpdater.getInstance().getWeather());
    }

    public void onCityChanged() {
        refreshWeather();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
        // Dismissing here keeps a folder dialog from outliving the screen.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void add(Object item, int screen, int position) {
        // Saved coordinates win when that cell is free or lies on a page not yet created. An
        // occupied cell, or a position of CELLS or more, sends the item to the first free cell.
        // Example: screen 3 on an empty model creates pages 0 to 3.
        if (position < CELLS && (screen >= pages.size() || pages.get(screen)[position] == null)) {
            place(item, screen, position);
        } else {
            append(item);
        }
    }

    private void append(Object item) {
        // Scans pages in order and cells 0 to 19. The extra round where s equals pages.size()
        // takes cell 0 of a new page when every page is full. Example: with one full page, the
        // item lands on screen 1, position 0.
        for (int s = 0; s <= pages.size(); s++) {
            for (int p = 0; p < CELLS; p++) {
                if (s == pages.size() || pages.get(s)[p] == null) {
                    place(item, s, p);
                    return;
                }
            }
        }
    }

    /**
     * Grows the page list with empty pages up to screen, stores the item and writes its
     * coordinates back so save persists where it ended up. A null item just clears the cell.
     */
    private void place(Object item, int screen, int position) {
        while (pages.size() <= screen) {
            pages.add(new Object[CELLS]);
        }
        pages.get(screen)[position] = item;
        if (item instanceof AppItem) {
            ((AppItem) item).screen = screen;
            ((AppItem) item).position = position;
        } else if (item != null) {
            ((FolderItem) item).screen = screen;
            ((FolderItem) item).position = position;
        }
    }

    /**
     * Page order, then cell order; this is the order saveLayout receives and holds checks.
     */
    private ArrayList<Object> items() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object[] page : pages) {
            for (Object o : page) {
                if (o != null) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    private void save() {
        AppManager.getInstance().saveLayout(items());
    }

    private void redraw() {
        // Remembers the shown page so rebuilding all views does not jump back to page 0.
        int shown = flipper.getDisplayedChild();
        flipper.removeAllViews();
        for (Object[] cells : pages) {
            LinearLayout page = new LinearLayout(getContext());
            page.setOrientation(VERTICAL);
            for (int p = 0; p < CELLS; p++) {
                // A new row starts every COLUMNS cells and takes an equal share of the page height
                // (height 0, weight 1).
                if (p % COLUMNS == 0) {
                    page.addView(new LinearLayout(getContext()), new LayoutParams(-1, 0, 1));
                }
                LinearLayout row = (LinearLayout) page.getChildAt(p / COLUMNS);
                // Width 0 with weight 1 splits each row evenly among four cells. Empty cells are
                // blank views that keep the grid aligned.
                row.addView(cell(cells[p], row), new LayoutParams(0, -1, 1));
            }
            flipper.addView(page);
        }
        flipper.setDisplayedChild(shown);
    }

    private View cell(final Object item, LinearLayout row) {
        if (item == null) {
            return new View(getContext());
        }
        // Inflated with row as parent only for layout params; redraw attaches it.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.workspace_cell, row, false);
        String title;
        Drawable icon = null;
        int count = 0;
        if (item instanceof AppItem) {
            AppItem a = (AppItem) item;
            title = a.title;
            icon = a.icon;
            count = count(a);
        } else {
            FolderItem f = (FolderItem) item;
            title = f.title;
            for (AppItem a : f.apps) {
                // A folder shows the first non-null icon among its apps and the sum of their
                // counts. For example, apps counting 2 and 1 badge the folder with 3.
                icon = icon == null ? a.icon : icon;
                count += count(a);
            }
        }
        ((ImageView) v.findViewById(R.id.cell_icon)).setImageDrawable(icon);
        ((TextView) v.findViewById(R.id.cell_title)).setText(title);
        TextView badge = v.findViewById(R.id.cell_badge);
        badge.setText(String.valueOf(count));
        // Zero hides the badge instead of showing 0.
        badge.setVisibility(count > 0 ? VISIBLE : GONE);
        // The listener captures the model item itself, so the click opens whatever was in this
        // cell when it was drawn.
        v.setOnClickListener(x -> open(item));
        return v;
    }

    /**
     * Apps without a recorded count get 0.
     */
    private int count(AppItem a) {
        Integer n = counts.get(a.packageName);
        return n == null ? 0 : n;
    }

    private void open(Object item) {
        if (item instanceof AppItem) {
            start((AppItem) item);
            return;
        }
        final FolderItem f = (FolderItem) item;
        String[] titles = new String[f.apps.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = f.apps.get(i).title;
        }
        // Stored for onDestroy. Choosing a title starts the app at the same index in the folder's
        // list.
        dialog = new AlertDialog.Builder(getContext()).setTitle(f.title)
                .setItems(titles, (d, which) -> start(f.apps.get(which))).show();
    }

    private void start(AppItem a) {
        // Starts the exact stored activity as a launcher entry in its own task.
        getContext().startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(a.packageName, a.activityName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

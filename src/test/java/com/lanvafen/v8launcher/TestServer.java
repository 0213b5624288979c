/*
 * A JUnit rule that runs a JDK HttpServer on localhost:8080 for each test. It answers from a map
 * of path to body and records every request as the method, the URI, a newline and the body.
 * Handlers run on server threads while tests read from the main thread, so the map is concurrent
 * and the log is a synchronized list. The static helpers drive Robolectric: await idles the main
 * looper while it polls, launch waits for loading, install fakes a launchable package, and cell
 * finds a workspace cell by its title.
 */
package com.lanvafen.v8launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.switchwin.floss.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The tests' server on server_url's port, as a rule: answers set per path, every request recorded.
 * Also the steps that several tests share.
 */
public class TestServer extends ExternalResource {
    /**
     * Public so tests can match whole entries, such as "GET /theme/list?page=2\n" for a GET with
     * no body.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // A backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @Override
    protected void after() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * A later call for the same path replaces the answer; returning this allows chaining in field
     * initializers.
     */
    public TestServer answer(String path, String body) {
        answers.put(path, body);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is read in full before the reply, and a GET records an empty string.
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + body);
        // The lookup uses the path only and ignores the query, so "/weather?city=Beijing" matches
        // "/weather".
        String answer = answers.get(exchange.getRequestURI().getPath());
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        // An unknown path gets 404 with length -1, which means no body; a known path gets 200 with
        // its exact length.
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The recorded requests that start with the given method and path. */
    public List<String> requests(String methodAndPath) {
        List<String> found = new ArrayList<String>();
        // Iterating a synchronized list needs its lock, because handler threads may add entries at
        // the same time.
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(methodAndPath)) {
                    found.add(request);
                }
            }
        }
        // A new list is returned, so callers can check it while requests keep arriving.
        return found;
    }

    /** Runs the main looper's due tasks until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            // Runs tasks that background threads have posted to the main looper, and the sleep
            // lets those threads make progress.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the home screen and waits until it has loaded. */
    public static ActivityController<Launcher> launch() {
        // setup takes the activity through create, start and resume to visible.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        View boot = controller.get().findViewById(R.id.boot_view);
        // The boot view stops being visible once the home screen has loaded.
        await(() -> boot.getVisibility() != View.VISIBLE);
        return controller;
    }

    /** Installs a package with a launchable activity pkg.Main that also handles the given actions. */
    public static void install(String pkg, String label, int category, String... actions) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = category;
        pm.installPackage(info);
        // The activity is always named pkg + ".Main"; HomeTest expects exactly this component.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // Each extra action gets a DEFAULT filter so that implicit intents for it resolve to this
        // activity.
        for (String action : actions) {
            filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** The workspace cell titled so. */
    public static View cell(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<View>();
        activity.findViewById(R.id.workspace).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // The match is the title text; its grandparent is the clickable cell. get(0) throws when
        // no cell has the title.
        return (View) found.get(0).getParent().getParent();
    }
}

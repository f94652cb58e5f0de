package com.zenralix.parallel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenralix.mdremote.service.PluginInstallTest;
import com.zenralix.parallel.AppConfigLoader;
import com.zenralix.parallel.ConfigStore;
import com.zenralix.parallel.DAApp;
import com.zenralix.parallel.PackageClient;
import com.zenralix.parallel.R;
import com.zenralix.parallel.install.AppInstallManager;
import com.zenralix.parallel.install.AppInstallService;
import com.zenralix.parallel.receiver.ShortcutReceiver;
import com.zenralix.parallel.start.AppStart;
import com.zenralix.parallel.start.MainLooperWait;
import com.zenralix.parallel.ui.search.SearchView;
import com.zenralix.parallel.start.RealPidProcess;
import com.zenralix.parallel.utility.ConfigPreferences;
import com.zenralix.parallel.utility.PermissionUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Home, the clone picker it opens and its search, with the app's engine running beside them as
 * AppStart starts it. An app is installed on the device (an APK built at test time).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class)
public class HomeScreensTest {
    private static final String PACKAGE = "com.example.home";
    private static final String LABEL = "Clone Sample";
    private static final String SECOND = "com.example.second";
    private static final String SECOND_LABEL = "Second Sample";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void anAppAddedInThePickerIsClonedAndListedOnHome() throws Exception {
        final Application app = start();
        final int user = DAApp.getInstance().getMdServerFlag();
        // The engine keeps its clones on disk: one left by an earlier run goes first.
        if (held(app, user)) {
            AppInstallManager.getInstance().uninstall(PACKAGE, user);
        }
        try {
            cloneInThePickerAndFindOnHome(app, user);
        } finally {
            AppInstallManager.getInstance().uninstall(PACKAGE, user);
        }
    }

    private void cloneInThePickerAndFindOnHome(final Application app, final int user) throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        // The add button comes up once the first load is shown.
        final View fab = home.get().findViewById(R.id.fab);
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fab.hasOnClickListeners();
            }
        });

        fab.performClick();
        home.pause().stop();
        final Activity picker = AppStart.follow(app).get(0);
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(picker.findViewById(R.id.recyclerView), LABEL) != null;
            }
        });

        picker.findViewById(R.id.btn_add).performClick();
        assertTrue(picker.isFinishing());
        // The install table's provider starts the install service, as the system would run it.
        runInstallService(app);
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return held(app, user);
            }
        });

        home.restart().resume();
        final View grid = home.get().findViewById(R.id.recycler_view);
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(grid, LABEL) != null;
            }
        });
    }

    @Test
    public void aFirstRowTileDraggedOntoTheRemoveZoneRemovesTheClone() throws Exception {
        final Application app = start();
        final int user = DAApp.getInstance().getMdServerFlag();
        if (held(app, user)) {
            AppInstallManager.getInstance().uninstall(PACKAGE, user);
        }
        try {
            AppInstallManager.getInstance().addInstallRecord(user, PACKAGE, (String) null);
            runInstallService(app);
            MainLooperWait.await(() -> held(app, user));
            final Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
            final View grid = home.findViewById(R.id.recycler_view);
            final View fab = home.findViewById(R.id.fab);
            MainLooperWait.await(() -> find(grid, LABEL) != null && fab.isShown());
            View tile = tile(grid, LABEL);
            Rect tileRect = screenRect(tile);
            long t = SystemClock.uptimeMillis();
            home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tileRect.centerX(), tileRect.centerY(), 0));
            // The long press picks the tile up and the drop zones slide in at the bottom, clear of
            // the first row under the finger, which has not moved.
            drawFor(home, 1000);
            Rect zone = screenRect(home.findViewById(R.id.remove_zone));
            assertTrue(zone.top >= tileRect.bottom);
            for (int step = 0; step <= 10; step++) {
                home.dispatchTouchEvent(MotionEvent.obtain(t, t + step, MotionEvent.ACTION_MOVE, tileRect.centerX() + (zone.centerX() - tileRect.centerX()) * step / 10f,
                        tileRect.centerY() + (zone.centerY() - tileRect.centerY()) * step / 10f, 0));
                drawFor(home, 32);
            }
            home.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, zone.centerX(), zone.centerY(), 0));
            MainLooperWait.await(() -> {
                drawFor(home, 16);
                return !held(app, user) && find(grid, LABEL) == null;
            });
        } finally {
            AppInstallManager.getInstance().uninstall(PACKAGE, user);
        }
    }

    @Test
    public void homeStartedAgainTwiceKeepsBrowserAndBothClonesAndATileStillOpensItsClone() throws Exception {
        final Application app = start();
        final int user = DAApp.getInstance().getMdServerFlag();
        onDevice(app, SECOND, SECOND_LABEL, tmp.newFolder());
        try {
            for (String pkg : new String[]{PACKAGE, SECOND}) {
                if (!held(app, user, pkg)) {
                    AppInstallManager.getInstance().addInstallRecord(user, pkg, (String) null);
                }
            }
            runInstallService(app);
            MainLooperWait.await(() -> held(app, user) && held(app, user, SECOND));
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
            final View grid = home.get().findViewById(R.id.recycler_view);
            final Callable<Boolean> allTiles = () -> find(grid, app.getString(R.string.card_title_browser)) != null
                    && find(grid, LABEL) != null && find(grid, SECOND_LABEL) != null;
            MainLooperWait.await(allTiles);
            // A clone or Settings opening over Home and closing stops and starts it again.
            for (int shown = 0; shown < 2; shown++) {
                home.pause().stop().restart().resume();
                drawFor(home.get(), 500);
                assertTrue(allTiles.call());
            }
            View tile = tile(grid, SECOND_LABEL);
            while (shadowOf(app).getNextStartedActivity() != null) {
            }
            tile.performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(MiddlewareActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(SECOND, opened.getStringExtra(MiddlewareActivity.class.getName() + ".package"));
        } finally {
            AppInstallManager.getInstance().uninstall(PACKAGE, user);
            AppInstallManager.getInstance().uninstall(SECOND, user);
        }
    }

    /** Home's grid cell whose title is label. */
    private static View tile(View grid, String label) {
        View tile = find(grid, label);
        while (tile.getParent() != grid) {
            tile = (View) tile.getParent();
        }
        return tile;
    }

    private static Rect screenRect(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Runs the main looper for ms, drawing the screen, as a device draws each frame. */
    private static void drawFor(Activity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        for (long done = 0; done < ms; done += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    public void aShortcutBroadcastPinsALauncherShortcutThatLaunchesTheClone() throws Exception {
        Application app = start();
        // DAApp registers it so in the :mdserver process, whose part of the start this JVM does not run.
        IntentFilter filter = new IntentFilter("com.zenralix.parallel.ACTION_CREATE_APP_SHORTCUT");
        filter.addAction("com.zenralix.parallel.ACTION_CREATE_SHORTCUT_FOLDER");
        filter.addAction("android.intent.action.SCREEN_OFF");
        app.registerReceiver(new ShortcutReceiver(), filter);
        Intent create = new Intent("com.zenralix.parallel.ACTION_CREATE_APP_SHORTCUT");
        create.putExtra("EXTRA_SINGLE_PACKAGE_NAME", PACKAGE);
        create.putExtra("EXTRA_LAUNCH_UID", DAApp.getInstance().getMdServerFlag());
        app.sendBroadcast(create);
        shadowOf(Looper.getMainLooper()).idle();

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(LABEL + "+", pinned.get(0).getShortLabel().toString());
        Intent launch = pinned.get(0).getIntent();
        assertEquals("com.zenralix.parallel.ACTION_LAUNCH_PACKAGE", launch.getAction());
        assertEquals(LaunchDelegateActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(PACKAGE, launch.getStringExtra("EXTRA_LAUNCH_PACKAGE"));
        assertEquals(DAApp.getInstance().getMdServerFlag(), launch.getIntExtra("EXTRA_LAUNCH_UID", -1));
    }

    @Test
    public void aSearchThatFindsNoAppShowsTheEmptyStateAndASecondSearchItsResult() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/affRecommendApps", answer("{\"pages\":[{\"pageId\":3,\"page\":[{\"title\":\"Top\",\"cols\":[]}]}],"
                + "\"info\":{\"searchHint\":\"Search apps\"}}"));
        server.createContext("/searchApps", exchange -> answer("{\"pageId\":3,\"tid\":\"t1\",\"page\":"
                + (new String(AppConfigLoader.decode(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8).contains("found")
                ? "[{\"appName\":\"Found App\",\"pkgName\":\"com.example.found\"}]" : "[]") + "}").handle(exchange));
        server.start();
        ConfigPreferences.getInstance().putString(ConfigStore.KEY_SERVER_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        Application app = start();
        // The incognito install page, as the proxy screen opens it; its search bar opens the search.
        CloneAndIncognitoInstallActivity.startAtPage(app, true, null, 1, "fromProxyPage");
        final Activity picker = AppStart.follow(app).get(0);
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(picker.findViewById(R.id.view_pager), "Search apps") != null;
            }
        });
        find(picker.findViewById(R.id.view_pager), "Search apps").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ((SearchView) picker.findViewById(R.id.search_view)).setQuery("nothing", true);
        final TextView empty = picker.findViewById(R.id.no_result_view);
        MainLooperWait.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.isShown();
            }
        });
        assertEquals(app.getText(R.string.search_no_result).toString(), empty.getText().toString());

        // Each search opens a new search page, which shows its own result.
        ((SearchView) picker.findViewById(R.id.search_view)).setQuery("found", true);
        MainLooperWait.await(() -> find(picker.findViewById(R.id.search_list), "Found App") != null);
        assertFalse(picker.findViewById(R.id.no_result_view).isShown());
    }

    /** The app's main process as a returning user meets it, with the app installed on the device. */
    private Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.allPermissions);
        // No Google Play services on this device: binding its advertising id service fails.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ConfigPreferences.getInstance().putBoolean("has_show_guide_page", true);
        onDevice(app, PACKAGE, LABEL, tmp.getRoot());
        AppStart.startEngineProcess(app);
        return app;
    }

    /** The app installed on the device, its APK built in dir. */
    private static void onDevice(Application app, String packageName, String label, File dir) throws Exception {
        PluginInstallTest.buildApk(dir, packageName);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = new File(dir, "clone.apk").getPath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static void runInstallService(Application app) {
        ServiceController<AppInstallService> service = Robolectric.buildService(AppInstallService.class).create();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (AppInstallService.class.getName().equals(next.getComponent().getClassName())) {
                service.withIntent(next).startCommand(0, 1);
            }
        }
    }

    private static boolean held(Application app, int user) {
        return held(app, user, PACKAGE);
    }

    private static boolean held(Application app, int user, String packageName) {
        return Arrays.asList(PackageClient.getInstance(app).getUserPackages(user)).contains(packageName);
    }

    private static HttpHandler answer(final String json) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] out = AppConfigLoader.encode(json.getBytes(StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        };
    }

    /** The view on screen under view whose text is text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

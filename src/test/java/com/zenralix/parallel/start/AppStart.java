package com.zenralix.parallel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenralix.mdremote.service.UserGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as a device's host does, in the process named by -Dprocess (the main process
 * com.vapp.aide.intl unless set): the JVM runs under that name (src/test/host/bin/java) and
 * Process.myPid() is its own pid (RealPidProcess), so the Application that Robolectric creates from
 * the manifest reads its name from /proc and runs that process's branch. In the main process the
 * launcher activity starts next, then each activity that the one on top starts; the screen on top
 * is then reported (the text of its visible views) and drawn to target/start/&lt;process&gt;.png.
 * Any other process has no activity: the services its Application started are reported.
 * <pre>mvn -B test -Dtest=AppStart [-Dprocess=com.vapp.aide.intl:mdserver]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealPidProcess.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String process = System.getenv("DA_PROCESS");
        System.out.println("[start] process " + process + ": " + app.getClass().getName() + " created");
        if (!app.getPackageName().equals(process)) {
            // DAApp puts its ad delegate in front of the instrumentation after it has started its
            // services, so they stand in the books of the instrumentation behind it.
            Object delegate = ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation");
            Object books = Shadow.extract(ReflectionHelpers.getField(delegate, "base"));
            Intent service;
            while ((service = ReflectionHelpers.callInstanceMethod(books, "getNextStartedService")) != null) {
                System.out.println("[start] service started: " + service.getComponent().getClassName());
            }
            return;
        }
        List<Activity> started = launch(app);
        Activity top = started.get(started.size() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Activity activity : started) {
            System.out.println("[start] activity " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        }
        View decor = top.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        visibleTexts(decor, texts);
        System.out.println("[start] screen " + top.getClass().getName() + " shows: " + texts);
        File png = new File("target/start/" + process.replace(':', '_') + ".png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + png.getAbsolutePath());
    }

    /**
     * Starts the package's launcher activity and then follows the activities started after it.
     */
    public static List<Activity> launch(Application app) throws ClassNotFoundException {
        startEngineProcess(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> started = new ArrayList<>();
        started.add(start(launcher));
        started.addAll(follow(app));
        return started;
    }

    /**
     * The :mdserver process's part of the start, which a device runs in that process when the app
     * first calls its provider: DAApp's engine thread opens the provider once a clone user exists.
     * Here it shares this JVM, so its provider answers the main process in place.
     */
    public static void startEngineProcess(final Application app) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserGate.ensureUserId(app);
            }
        }).start();
    }

    /**
     * Starts, in order, each activity that has been asked for since the last look, as the system
     * would put it on top; an activity that finished in its start is destroyed.
     */
    public static List<Activity> follow(Application app) throws ClassNotFoundException {
        List<Activity> started = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
            // Another app's screen (a browser, the store) is not this app's to start.
            if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
                started.add(start(next.setClassName(app, target.activityInfo.name)));
            } else {
                System.out.println("[start] left to another app: " + next);
            }
        }
        return started;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        return controller.get();
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

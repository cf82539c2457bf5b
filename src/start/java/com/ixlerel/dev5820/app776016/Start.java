/*
 * main runs the single test through JUnitCore. The test binds AudioService through a Robolectric
 * shadow, opens the launcher, clicks its first row and opens the activity that click started. Each
 * activity is opened through open, which drains the started-service queue so the playlist
 * managers' answers reach the screen before its contents are printed and drawn by save.
 */
package com.ixlerel.dev5820.app776016;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android does: the manifest's launcher activity, the services
 * its screens start and bind, and a click on the launcher's first entry. Prints what the launcher
 * and that player screen show, and saves each screen as a PNG under target/.
 * Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so the Maven step fails otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run bound services itself; this makes every bindService call for
        // AudioService receive the binder of a service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = open(launch);
        // Expects the launcher's content view to hold its ListView as the first child; any other
        // layout makes this cast fail.
        ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        ListAdapter entries = list.getAdapter();
        System.out.println(launcher.getTitle());
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItem(i));
        }
        save(launcher, "target/launcher.png");

        // Clicks the first row as a tap would. The activity it starts is only recorded by the
        // shadow, so it is taken from getNextStartedActivity and opened by hand.
        list.performItemClick(list.getChildAt(0), 0, entries.getItemId(0));
        Activity player = open(shadowOf(launcher).getNextStartedActivity());
        System.out.println();
        System.out.println(player.getTitle());
        RecyclerView tracks = player.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) tracks.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("  " + adapter.getItem(i).title);
        }
        save(player, "target/player.png");
    }

    /** Creates and shows the activity the intent names, then runs the services it starts. */
    private static Activity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before being read.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        runStartedServices();
        return activity;
    }

    /** Android runs each started service; the playlist managers answer on their worker threads. */
    private static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Loops until the queue is empty, so services started by an earlier service in the same
        // pass are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            service.onStartCommand(intent, 0, 1);
            // Waits up to 50 × 20 ms = 1 s per service, idling the main looper so the results and
            // broadcasts its worker thread posts are delivered. The wait stops early once another
            // service start is queued.
            for (int i = 0; i < 50 && shadowOf(app).peekNextStartedService() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // A last idle delivers whatever the final service posted after its wait ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the image shows the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + path + ")");
    }
}

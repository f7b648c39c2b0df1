/*
 * Binds AudioService and AudioCacheService, then builds the Activity named by the "screen"
 * property. It then polls: each pass hands pending started-service intents to their services and
 * drains the main looper, until the list has stayed the same for a while or the deadline passes.
 * Afterwards it prints the toolbar title, the laid-out rows, the visible controls and the track
 * texts, and draws the decor view into a PNG. The bound and started maps, keyed by service class
 * name, decide which instance gets each intent, and startId is shared by both.
 */
package com.mivorio.dev841869.app995612;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens one player screen, named by -Dscreen=<class name>, in Robolectric (the app's
 * host) with the stand-in server on port 8080, prints what the screen shows and writes a
 * screenshot to target/<screen>.png. The host plays the system's part: it runs the services that
 * the screen starts and binds. Its name keeps it out of the test run; README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the connections made in bind(); run() gives intents for these class names to these
     * very instances.
     */
    private final Map<String, Service> bound = new HashMap<>();
    /**
     * Holds services that were started but not bound; each is created on its first intent and
     * reused for every later one.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * One counter for every start delivered through either map, so each start gets a new,
     * increasing id.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audioplayer_1611630612_e517fa38aa");
        // Uses the fixed port itself rather than StandInRule's routing, so the screen's entries
        // reach it directly.
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        // Set before the binds, whose connection casts the returned binder to ServiceBinder and so
        // needs the services' own binders. It is cleared in finally so it does not outlast this
        // run.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            // Bound before the screen is built, so that intents the screen starts to these
            // services reach the bound instance.
            bind(AudioService.class);
            bind(AudioCacheService.class);
            // The name is resolved in this class's package. A class that is not an Activity fails
            // at asSubclass, and setup() takes the activity through to resumed and visible.
            Activity screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
                    .asSubclass(Activity.class)).setup().get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Until the list holds the playlist and stays the same a while (a feed is fetched first)
            long end = System.currentTimeMillis() + 15000;
            int shown = -1;
            // For example, counts -1, 0, 3, 3, 3… reset still until a positive count repeats. It
            // takes 20 equal readings in a row, at least about 500 ms at 25 ms each, while the 15
            // s deadline ends the loop even if the count never settles.
            for (int still = 0; still < 20 && System.currentTimeMillis() < end; Thread.sleep(25)) {
                run();
                int now = (list.getAdapter() != null) ? list.getAdapter().getItemCount() : -1;
                // With shown = 3, a reading of 3 adds one, while 4, 0 or -1 (no adapter yet)
                // resets the count to 0.
                still = (now == shown && now > 0) ? still + 1 : 0;
                shown = now;
            }
            // Runs whether the loop ended because the list settled or because time ran out.
            print(screen, list);
            shoot(screen, new File("target", name + ".png"));
        } finally {
            System.clearProperty("robolectric.bindRealServices");
            server.stop();
        }
    }

    private void print(Activity screen, RecyclerView list) {
        System.out.println("Screen: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Only rows that exist as child views are printed, which may be fewer than the adapter's
        // item count.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, R.id.title) + " | " + text(row, R.id.subtitle));
        }
        StringBuilder controls = new StringBuilder("Controls:");
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.stop, R.id.indicator_shuffle,
                R.id.indicator_repeat}) {
            View control = screen.findViewById(id);
            // Controls that are missing, INVISIBLE or GONE are left out, and each shown one is
            // printed by its resource entry name.
            if (control != null && control.getVisibility() == View.VISIBLE) {
                controls.append(' ').append(screen.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(controls);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        System.out.println("Track: '" + text(screen.getWindow().getDecorView(), R.id.track_title) + "' "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total) + ", seek bar at " + seekBar.getProgress());
    }

    private static String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A missing view prints as empty text instead of failing the whole report.
        return (view != null) ? String.valueOf(view.getText()) : "";
    }

    private static void shoot(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        // The bitmap uses the decor view's laid-out size, so the screenshot matches what was
        // measured after setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }

    /** Binds a service as the screens do, so that the intents started to it reach the same instance. */
    private void bind(Class<? extends Service> type) {
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Keyed by class name, which is the same form as
                // intent.getComponent().getClassName() in run(). The instance comes from the
                // binder's serviceReference.
                bound.put(name.getClassName(), ((ServiceBinder<?>) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** Hands the intents started to their services (which work on their own threads), then runs the main looper. */
    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        Intent intent;
        // Each call removes one start from the shadow's queue, so the loop ends once every start
        // recorded so far has been handed on.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (bound.containsKey(name)) {
                // bindService's own intents are listed among the starts too: they have no action
                if (intent.getAction() != null) {
                    // Called directly on the bound object rather than through a controller, so the
                    // same instance the screen is bound to handles the intent, with flags 0.
                    bound.get(name).onStartCommand(intent, 0, ++startId);
                }
            } else {
                if (!started.containsKey(name)) {
                    // The controller is created once per class name, and create() runs the
                    // service's onCreate before its first start.
                    started.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                }
                // Later intents for the same class reuse that controller and so reach the same
                // service object.
                started.get(name).withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Runs what is posted to the main thread, such as results the services send back from
        // their own threads, so the next poll sees them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

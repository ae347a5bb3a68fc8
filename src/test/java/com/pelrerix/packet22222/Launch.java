/*
 * Shared helpers drive MainActivity under Robolectric, and MainActivityTest reuses them. start
 * resets Picasso and creates the worlds folder before building the activity. waitFor polls a
 * condition while advancing the main looper, and screen and tap find the visible page among
 * SCREENS and click its button. The run test grants storage, waits for loading, then prints the
 * title, text and page at each step, lists the worlds folder and names the activity opened last.
 */
package com.pelrerix.packet22222;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: Robolectric hosts the real MainActivity, against the server of stubs/serve, and taps walk its screens.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Ids of the three pages in the order the buttons walk them; screen returns a position in this
     * array.
     */
    static final int[] SCREENS = {R.id.qweqweqweqweqweqwe6, R.id.qweqweqweqweqweqwe7, R.id.qweqweqweqweqweqwe8};

    /**
     * Folder on the emulated external storage that receives the world; start creates it, and a
     * test deletes it to make the install fail.
     */
    static File worlds() {
        return new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
    }

    /**
     * Must run before each activity is built: nulling the private static field lets the next use
     * of Picasso build a new instance for this run.
     */
    static MainActivity start() throws Exception {
        // Picasso keeps one instance per JVM, whose threads end with each Robolectric run.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        worlds().mkdirs(); // the game makes this folder on a device
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Polls at most 200 times: each round sleeps 50 ms of real time for background threads, then
     * advances the main looper 50 ms so posted callbacks run. After about 10 s it returns without
     * failing, leaving the caller's assertion to report.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Loaded means the view qweqweqweqweqweqwe9 is GONE; tap also uses this to see that the
     * overlay has hidden again.
     */
    static boolean loaded(Activity activity) {
        return activity.findViewById(R.id.qweqweqweqweqweqwe9).getVisibility() == View.GONE;
    }

    /**
     * Returns the index of the first VISIBLE page; if none is visible, the loop runs past the
     * array and throws ArrayIndexOutOfBoundsException.
     */
    static int screen(Activity activity) {
        int shown = 0;
        while (activity.findViewById(SCREENS[shown]).getVisibility() != View.VISIBLE) shown++;
        return shown;
    }

    // Taps the button of the screen that shows, then waits for the overlay or the next activity.
    static void tap(Activity activity) throws InterruptedException {
        ViewGroup screen = activity.findViewById(SCREENS[screen(activity)]);
        // The page's button is taken to be its last child.
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        // Done when the activity is loaded again or has started another activity, as the final
        // install does.
        waitFor(() -> loaded(activity) || shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        // Answers request code 1 with a granted write permission; MainActivityTest checks that a
        // denial finishes the activity instead.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).getNextStartedActivity(); // the storage prompt
        waitFor(() -> loaded(activity));
        // Four rounds for three pages: round 0 prints the first page without tapping, and rounds 1
        // to 3 tap once each, so the last tap, on the third page, starts the next activity.
        for (int step = 0; step <= SCREENS.length; step++) {
            if (step > 0) tap(activity);
            System.out.println("Title \"" + activity.getTitle() + "\", text \""
                    + ((TextView) activity.findViewById(R.id.T111111111111111111)).getText()
                    + "\", screen " + (screen(activity) + 1) + " of 3 shows");
        }
        try (Stream<Path> files = Files.walk(worlds().toPath())) {
            // skip(1) drops the root folder itself, which Files.walk yields first.
            files.skip(1).forEach(file -> System.out.println("In the worlds folder: " + worlds().toPath().relativize(file)));
        }
        // The storage prompt was already taken off the queue, so this is the activity started by
        // the final tap.
        System.out.println("Opened " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

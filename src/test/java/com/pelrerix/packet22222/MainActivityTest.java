/*
 * Runs MainActivity end to end under Robolectric through the helpers in Launch. The tests cover
 * the loaded title, text, picture and banner, and the answers to the storage request. They walk
 * the three pages through a failed and then a successful install, run the static unzip on a
 * crafted archive, and check the fallbacks when the settings page can't be fetched. Every test
 * except the unzip one starts a fresh activity. The world installs into Launch.worlds, which one
 * test deletes and recreates.
 */
package com.pelrerix.packet22222;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The real MainActivity against the server of stubs/serve.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh directory for each test, removed afterwards; only the unzip test uses it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    private void startAndLoad() throws Exception {
        activity = Launch.start();
        // Waits for the picture as well as the loaded state, so tests can assert on the drawable
        // right away.
        Launch.waitFor(() -> Launch.loaded(activity) && image(R.id.i111111111111111111).getDrawable() != null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private ImageView image(int id) {
        return (ImageView) view(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String read(File file) throws Exception {
        // Decodes with the platform default charset; the files compared here hold plain ASCII
        // text.
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void startShowsTheServersTitleTextPictureAndBannerAndAsksForStorage() throws Exception {
        startAndLoad();
        // The banner must be the first child of L00000000000000 once loading is done.
        assertTrue(Launch.loaded(activity) && ((ViewGroup) view(R.id.L00000000000000)).getChildAt(0) instanceof AdView);
        // The expected title and text are what the local server delivers.
        assertEquals("Sky Islands", activity.getTitle());
        assertEquals("A survival world of floating islands.", text(R.id.T111111111111111111));
        assertNotNull(image(R.id.i111111111111111111).getDrawable());
        // Under Robolectric, the storage request shows up as a started activity with the
        // permission-request action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storageGrantedKeepsOpenAndDeniedFinishes() throws Exception {
        startAndLoad();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(activity.isFinishing());
        // The same request code answered with a denial finishes the activity.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsWalkTheScreensAndInstallTheWorld() throws Exception {
        startAndLoad();
        // Drops the permission prompt, so that a later getNextStartedActivity returns the activity
        // started by the install.
        shadowOf(activity).getNextStartedActivity(); // the storage prompt
        Launch.tap(activity);
        assertEquals(1, Launch.screen(activity));
        Launch.tap(activity);
        assertEquals(2, Launch.screen(activity));
        // The third page repeats the first page's text and the very same drawable instance.
        assertEquals(text(R.id.T111111111111111111), text(R.id.T333333333333333333));
        assertSame(image(R.id.i111111111111111111).getDrawable(), image(R.id.i333333333333333333).getDrawable());

        File worlds = Launch.worlds();
        // Without the worlds folder, the install tap ends in Error! with the overlay hidden and
        // the third page still shown, so the same button can be tapped again once the folder is
        // recreated.
        worlds.delete();
        Launch.tap(activity);
        assertEquals("Error!", activity.getTitle());
        assertTrue(Launch.loaded(activity));
        worlds.mkdirs();
        Launch.tap(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A successful install leaves the downloaded archive i9.zip next to the extracted
        // SkyIslands world.
        assertTrue(new File(worlds, "i9.zip").isFile());
        assertTrue(new File(worlds, "SkyIslands/level.dat").isFile());
        assertEquals("Sky Islands\n", read(new File(worlds, "SkyIslands/levelname.txt")));
        // Builds FinishActivity from the intent the install started, then reads the first child of
        // its content view.
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class, next).setup().get();
        View message = ((ViewGroup) finish.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(finish.getString(R.string.finish), ((TextView) message).getText().toString());
    }

    @Test
    public void unzipExtractsWithinItsFolderOnly() throws Exception {
        File zip = folder.newFile("world.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Three entries: a directory, a name that climbs out of the target with ../, and a
            // file inside w. Each file holds its own name as content, and directory entries get no
            // bytes.
            for (String name : new String[]{"w/", "../outside.txt", "w/a.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(), 0, name.endsWith("/") ? 0 : name.length());
            }
        }
        String target = folder.newFolder("out") + "/";
        // unzip still returns true although the climbing entry is not written to the temporary
        // folder's root.
        assertTrue(MainActivity.unzip(zip.getPath(), target));
        assertEquals("w/a.txt", read(new File(target, "w/a.txt")));
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
        // An archive path that does not exist yields false rather than an exception.
        assertFalse(MainActivity.unzip(target + "missing.zip", target));
    }

    @Test
    public void unreachableOrIncompleteSettingsPageLeavesTheButtonsWorking() throws Exception {
        // Sends HTTP through a proxy on localhost port 1 with no host exempt, so the settings
        // fetch fails and the title becomes Error!. The finally block clears the properties so
        // that later tests reach the server again.
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        try {
            activity = Launch.start();
            Launch.waitFor(() -> "Error!".equals(activity.getTitle()));
        } finally {
            System.clearProperty("http.nonProxyHosts");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals("Error!", activity.getTitle());
        // An inner-class instance bound to this activity; onPostExecute with null plays a settings
        // page that produced no result and must not throw.
        MainActivity.RemoteConfigTask incomplete = activity.new RemoteConfigTask();
        incomplete.onPostExecute(null);
        // After these failures, calling both button handlers directly with a null view still
        // reaches the third page, index 2.
        activity.BT11111(null);
        activity.BT22222(null);
        assertEquals(2, Launch.screen(activity));
    }
}

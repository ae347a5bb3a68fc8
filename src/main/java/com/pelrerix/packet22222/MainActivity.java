/*
 * Runs a three-screen flow (menu, download, result) that reads a remote config page, shows banner
 * and interstitial ads, then downloads a zip archive from the configured server into a worlds
 * folder on external storage and extracts it there. On create, RemoteConfigTask fetches the page
 * in the background and, only when all three expected elements are present, sets the header text
 * and calls setUpAds. The BT methods are click handlers that swap which layout is visible and show
 * the interstitial if setUpAds has created it. BT33333 starts DownloadFile, which saves the
 * archive, calls unzip, and on success opens FinishActivity. loadingLayout is shared state:
 * handlers show it, while ad callbacks or a failed download hide it.
 */
package com.pelrerix.packet22222;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainActivity extends AppCompatActivity {

    private TextView titleView;
    private ImageView imageView;
    private ProgressDialog progressDialog;
    private LinearLayout menuLayout;
    private LinearLayout downloadLayout;
    private LinearLayout resultLayout;
    private LinearLayout loadingLayout;

    /**
     * Appended to the external storage root, so it needs both leading and trailing slashes. The
     * archive is saved at root + worldsPath + worldsFileName and extracted into root + worldsPath.
     */
    private String worldsPath = "/games/com.mojang/minecraftWorlds/";
    private String worldsFileName = "i9.zip";
    private InterstitialAd mInterstitialAd;
    /**
     * True only until the first interstitial loads, so onAdLoaded shows an ad on its own once.
     * Later reloads stay hidden until a button handler calls show.
     */
    private Boolean showAd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        titleView = (TextView) findViewById(R.id.T111111111111111111);
        imageView = (ImageView) findViewById(R.id.i111111111111111111);

        menuLayout = (LinearLayout) findViewById(R.id.qweqweqweqweqweqwe6);
        downloadLayout = (LinearLayout) findViewById(R.id.qweqweqweqweqweqwe7);
        resultLayout = (LinearLayout) findViewById(R.id.qweqweqweqweqweqwe8);
        loadingLayout = (LinearLayout) findViewById(R.id.qweqweqweqweqweqwe9);

        // The loading overlay is hidden only by an ad listener callback or by a failed download.
        menuLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);

        new RemoteConfigTask().execute();
        Picasso.with(this).load("http://" + getString(R.string.app_server) + "/" + getString(R.string.app_id) + ".png").into(imageView);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Request code 1 is the value that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a denial and closes the activity, because the download writes to external
                // storage.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    finish();

                }
                return;
            }
        }
    }

    /**
     * Called from RemoteConfigTask.onPostExecute on the UI thread. Each call adds another banner
     * view to the ad layout.
     */
    public void setUpAds(String bannerId, String interstitialId){
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.L00000000000000);
        AdView admobBannerAdView = new AdView(this);
        admobBannerAdView.setAdUnitId(bannerId);
        admobBannerAdView.setAdSize(AdSize.BANNER);
        adLayout.addView(admobBannerAdView);
        admobBannerAdView.loadAd(new AdRequest.Builder().build());

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(interstitialId);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Every callback hides the loading overlay, so it clears whether the ad loads, fails,
        // opens or closes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (showAd){
                    mInterstitialAd.show();
                    showAd = false;
                }
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdOpened() {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
                loadingLayout.setVisibility(View.GONE);
                // Reloads right after closing, so the next button press has a fresh interstitial
                // to show.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }
    /**
     * Moves from the menu to the download screen. The null check covers the case where the config
     * lacked ad IDs and setUpAds never ran.
     */
    public void BT11111(View view) {
        loadingLayout.setVisibility(View.VISIBLE);
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        menuLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Moves to the result screen and copies the header text and image into its views. Inside this
     * method imageView names the local view, so this.imageView is needed to reach the field.
     */
    public void BT22222(View view) {
        loadingLayout.setVisibility(View.VISIBLE);
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        downloadLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        TextView textView = (TextView) findViewById(R.id.T333333333333333333);
        ImageView imageView = (ImageView) findViewById(R.id.i333333333333333333);
        textView.setText(titleView.getText());
        imageView.setImageDrawable(this.imageView.getDrawable());
    }

    /**
     * The loading overlay stays up behind the progress dialog. Only a failed download hides it,
     * because success leaves for FinishActivity.
     */
    public void BT33333(View view) {
        loadingLayout.setVisibility(View.VISIBLE);
        new DownloadFile().execute("http://" + getString(R.string.app_server) + "/" + getString(R.string.app_id) + ".zip");
    }

    public void startFinishActivity() {
        startActivity(new Intent(this, FinishActivity.class));
    }

    class RemoteConfigTask extends AsyncTask<Void, Void, Void> {

        /**
         * These fields are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs on the UI thread after the background work ends.
         */
        String title;
        Element titleTextElement;
        Element bannerIdElement;
        Element interstitialIdElement;

        @Override
        protected Void doInBackground(Void... params) {
            // setTitle touches the UI, so it is posted to the UI thread from this background
            // method.
            runOnUiThread(() -> setTitle(getString(R.string.load1)));

            Document doc = null;
            try {
                // Jsoup parses the text file as HTML. The page title and the elements with ids AD,
                // AD1 and TEXT supply the title, the banner unit ID, the interstitial unit ID and
                // the header text.
                doc = Jsoup.connect("http://" + getString(R.string.app_server) + "/" + getString(R.string.app_id) + "/en.txt").get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (doc != null) {
                title = doc.title();
                bannerIdElement = doc.getElementById("AD");
                interstitialIdElement = doc.getElementById("AD1");
                titleTextElement = doc.getElementById("TEXT");
            } else {
                // After an IOException the element fields stay null, so onPostExecute sets this
                // title and then stops.
                title = "Error!";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            setTitle(title);
            // All three elements are required. If any is missing, neither the header text nor the
            // ads are set up.
            if (titleTextElement == null || bannerIdElement == null || interstitialIdElement == null) return;
            titleView.setText(titleTextElement.text());
            setUpAds(bannerIdElement.text(), interstitialIdElement.text());
        }
    }

    class DownloadFile extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.load2));
            progressDialog.setIndeterminate(false);

            // The dialog cannot be dismissed, so it blocks input until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();


                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);


                // FileOutputStream does not create parent directories. If the worlds folder is
                // missing this throws, and the task returns null.
                OutputStream output = new FileOutputStream(root + worldsPath + worldsFileName);

                byte data[] = new byte[1024];

                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // stream.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();

                output.close();
                input.close();
                // Returns the URL only when unzip reports success. Any exception or a failed unzip
                // falls through to null, which onPostExecute treats as an error.
                if (unzip(root + worldsPath + worldsFileName, root + worldsPath)) return f_url[0];
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Dismissed in both outcomes before the result is checked.
            progressDialog.dismiss();
            if (file_url == null) {
                setTitle("Error!");
                loadingLayout.setVisibility(View.GONE);
                return;
            }
            startFinishActivity();
        }
    }

    // Extracts the archive's entries into the given directory.
    public static boolean unzip(String archivePath, String outputDirectory) {
        boolean unzipped = false;
        try {
            // Returns true only if the whole archive is read without an IOException. Entries
            // written before a failure remain on disk.
            ZipInputStream zipinputstream = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(archivePath)));
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            int count;

            while ((entry = zipinputstream.getNextEntry()) != null) {
                String filename = entry.getName();
                // Paths are built by plain concatenation, so outputDirectory must end with a
                // separator. For example, base "/sdcard/w/" with entry "../x" resolves to
                // "/sdcard/x", which fails the check and is skipped.
                if (!isWithinDirectory(outputDirectory, new File(outputDirectory + filename))) {
                    zipinputstream.closeEntry();
                    continue;
                }
                if (entry.isDirectory()) {
                    // mkdirs also creates any missing parent directories of a directory entry.
                    new File(outputDirectory + filename).mkdirs();
                    continue;
                }

                // A file entry needs its parent directory to exist already. If no directory entry
                // came first, this throws and unzip returns false.
                FileOutputStream fileoutputstream = new FileOutputStream(
                        outputDirectory + filename);
                while ((count = zipinputstream.read(buffer)) != -1) {
                    fileoutputstream.write(buffer, 0, count);
                }
                fileoutputstream.close();
                zipinputstream.closeEntry();
            }
            zipinputstream.close();
            unzipped = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return unzipped;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. Appending the
     * separator keeps base "/sdcard/w" from matching "/sdcard/w2". A target equal to the base,
     * such as entry "./", is accepted.
     */
    private static boolean isWithinDirectory(String directory, File target) throws IOException {
        String basePath = new File(directory).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

}

/*
 * Shows one image file from the active bundle's installation directory full screen, so that the
 * user can zoom into it. The relative path in the "image_path" extra is joined to the bundle
 * directory and must pass two checks: its canonical form has to stay inside that directory, and
 * the file has to exist. SVG files are wrapped in a small HTML page and shown in a zoomable
 * WebView that replaces the layout. Any other file is decoded to a Bitmap and set on the layout's
 * gesture image view. When the extra is missing, a check fails or reading throws, the error is
 * logged and the activity finishes.
 */
package com.valvifen.android.lap.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvifen.android.lap.R;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.provider.BundleProvider;
import com.valvifen.android.lap.view.gestureimageview.GestureImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * This activity is designed to display an image using the GestureImageView, or a WebView for
 * SVG images, this allows us to zoom into higher resolution images
 */
public class ImageViewerActivity extends Activity {
    private final static String LOG_TAG = "ImageViewerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView below adds content to the
        // window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lap_activity_image_viewer);
        // Only phones are locked to portrait, as decided by the lap_is_tablet resource; tablets
        // may rotate.
        if (!getResources().getBoolean(R.bool.lap_is_tablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null && activityIntent.hasExtra("image_path")) {
            LapBundle currentBundle = BundleProvider.getActiveLapBundle(this);
            final File currentBundleDir = new File(currentBundle.getInstallationPath());
            // The extra is joined by plain string formatting, so a value such as "../x.png"
            // resolves outside the bundle; the containment check below rejects that.
            String imagePath = String.format("%s/%s",
                    currentBundleDir.getPath(), activityIntent.getStringExtra("image_path"));
            File image = new File(imagePath);

            if (!isInsideDirectory(currentBundleDir, image)) {
                Log.e(LOG_TAG, "Image path is outside the bundle directory");
                finish();
                return;
            }

            if (!image.exists()) {
                Log.e(LOG_TAG, "Image does not exist");
                finish();
                return;
            }

            FileInputStream fileInputStream = null;
            try {

                // The extension test ignores case, so "Photo.SVG" also goes to the WebView.
                if (imagePath.toLowerCase(Locale.getDefault()).endsWith(".svg")) {
                    WebView webView = new WebView(this);
                    webView.clearCache(true);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    String frameTemplate = "<html><head><style>" +
                            "body{width: 100%; height: 100%;padding:0;margin:0;}" +
                            "img{width:100%; height:100%; bottom: 0; left: 0; margin: auto; overflow: auto; position: fixed; right: 0; top: 0;}" +
                            "</style></head>" +
                            "<body>" +
                            "<img src=\"file://" + TextUtils.htmlEncode(imagePath) + "\">" +
                            "</body></html>" ;

                    webView.loadDataWithBaseURL("", frameTemplate, "text/html", "utf-8", null);
                    // Links opened from the page load in this same WebView instead of leaving the
                    // activity.
                    webView.setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);                   // Stay within this webview and load url
                            return true;
                        }
                    });
                    // This replaces the inflated layout, so the gesture image view is not used for
                    // SVGs.
                    setContentView(webView);
                } else {
                    // A missing or unreadable file throws FileNotFoundException, an IOException,
                    // which logs and finishes the activity.
                    fileInputStream = new FileInputStream(image);
                    Bitmap myBitmap = BitmapFactory.decodeStream(fileInputStream);
                    GestureImageView myImage = findViewById(R.id.lap_gesture_image_view);
                    myImage.setImageBitmap(myBitmap);
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, Log.getStackTraceString(e));
                finish();
            }finally {
                // Only the bitmap branch opens a stream, and any error from closing it is ignored.
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "ImageViewerActivity requires a image_path extra");
            finish();
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symlinks are resolved first; if resolving fails
     * the file is treated as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String basePath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops sibling prefixes from matching: with base "/b/bundle",
            // "/b/bundle2/x.png" fails against "/b/bundle/" while "/b/bundle/img/x.png" passes.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return false;
        }
    }
}

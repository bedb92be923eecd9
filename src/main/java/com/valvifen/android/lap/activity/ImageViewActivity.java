/*
 * Shows one image file from the active bundle's installation folder in a full-screen window. The
 * file is named by the "src" intent extra, which is joined to the installation path. The result
 * must pass isInsideDirectory and exist before it is read, and any failure logs and finishes the
 * activity. SVG files are loaded into a WebView that is built in code and replaces the layout.
 * Other files are decoded to a Bitmap and shown in the layout's GestureImageView.
 */
package com.valvifen.android.lap.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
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
 * Activity to display images
 */
public class ImageViewActivity extends Activity {

    private static final String LOG_TAG = "ImageViewActivity";

    /**
     * {@inheritDoc}
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.lap_activity_imageview);
        
        Intent baseIntent = getIntent();
        if (baseIntent != null && baseIntent.hasExtra("src")) {
            LapBundle bundle = BundleProvider.getActiveLapBundle(this);
                                    
            File pageLoc = new File(bundle.getInstallationPath());
            
            // The extra is joined as given, so an installation path "/b" and src "img/a.png" give
            // "/b/img/a.png". A src with ".." segments is still joined here and is caught only by
            // the check below.
            String filename = String.format("%s/%s", pageLoc.getPath(), 
            		baseIntent.getStringExtra("src"));
            
            File imgFile = new File(filename);
            
            if (!isInsideDirectory(pageLoc, imgFile)) {
                Log.e(LOG_TAG, "Image is outside the bundle folder");
                finish();
                return;
            }
            
            // finish() only schedules the close and does not return, so the method returns
            // right after it for a missing file.
            if (!imgFile.exists()) {
                Log.e(LOG_TAG, "Image does not exist");
                finish();
                return;
            }
            
            FileInputStream fileInputStream = null;
            try {
				// The extension is lowercased first, so ".SVG" also takes the WebView path.
				if (filename.toLowerCase(Locale.getDefault()).endsWith(".svg")) {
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
	                
	                String html;
					// Before KitKat the image width is set to the screen width in pixels, and
					// fix() pads the top by half the parent height minus half the image height.
					// For example, a parent of 800 and an image of 300 give 250px. Later releases
					// centre the image in CSS with a fixed position, all four offsets at 0 and
					// margin auto.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						// Center the image vertically with a script on load
						Display display = getWindowManager().getDefaultDisplay(); 
						Point size = new Point();
						display.getSize(size);
						int deviceWidth = size.x;
						int deviceHeight = size.y;
						html = "<html><head><script>function fix() { var pad = (document.getElementById('parent').clientHeight / 2) - (document.getElementById('image').clientHeight / 2); document.getElementById('image').style.paddingTop = pad + \"px\";} </script><meta name=\"viewport\" content=\"width=device-width; user-scalable=yes; initial-scale=1.0; minimum-scale=1.0; maximum-scale=6.0; target-densityDpi=device-dpi;\"><style>body{padding:0;margin:0;}.parent {overflow:hidden;display:inline-block;vertical-align:middle;text-align:center;height:100%;width:100%;}img{width:"+ deviceWidth +"px;vertical-align: middle;display: inline-block;max-height: 100%;max-width: 100%;margin:0 auto;}</style></head><span style=\"color:White;\">hidden</span><body onLoad=\"fix();\"><div id=\"parent\" class=\"parent\"><img id=\"image\" src=\"file://" + TextUtils.htmlEncode(filename) + "\"></div></body></html>";
					} else {
						html = "<html><head><style>body{width: 100%; height: 100%;padding:0;margin:0;}img{width:100%; height:100%; bottom: 0; left: 0; margin: auto; overflow: auto; position: fixed; right: 0; top: 0;}</style></head><body><img src=\"file://" + TextUtils.htmlEncode(filename) + "\"></body></html>";
					}
	
	                webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
	
	                webView.setWebViewClient(new WebViewClient() {
	                    @Override
	                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                        view.loadUrl(url);
	                        return true;
	                    }
	                });
	                // This replaces the inflated layout, so the GestureImageView is not shown for
	                // SVG files.
	                setContentView(webView);
				} else {
		            // Set 'src' of gesture image view.
		            fileInputStream = new FileInputStream(imgFile);
		            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream);
		            GestureImageView imageView = (GestureImageView) findViewById(
		                    R.id.lap_gesture_imageview);
		            imageView.setImageBitmap(bitmap);
				}
            } catch (IOException e) {
				// Opening the stream is the checked step that can throw here, for example a file
				// that is removed after the exists() check.
				Log.e(LOG_TAG, Log.getStackTraceString(e));
                finish();
			} finally {
        		// Close errors are ignored because the bitmap has already been decoded by then.
        		if (fileInputStream != null) {
    				try {
    					fileInputStream.close();
    				} catch (IOException e1) { }        			
        		}            				
			}
            
        } else {
            Log.e(LOG_TAG, "ImageViewActivity requires a src extra");
            finish();
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator stops "/a/b" from matching "/a/bc/x.png". The folder itself gives false, because
     * its canonical path lacks the separator. A resolution failure also gives false, so the caller
     * rejects the file.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return false;
        }
    }

}

/*
 * Hosts the viewer: each life-cycle callback, the options menu and the back key are passed on to a
 * PSPDFActivityImpl created in onCreate. On set-up the impl is called after the framework; on
 * tear-down it is called before. The impl calls back through ActivityListener to set the title and
 * show or hide the action bar. The DocumentListener methods are defaults for subclasses: they
 * allow saving and handle no clicks.
 */
package com.pspdfkit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.configuration.activity.PSPDFActivityConfiguration;
import com.pspdfkit.document.PSPDFDocument;
import com.pspdfkit.listeners.ActivityListener;

import java.util.ArrayList;

/**
 * The viewer's screen. Its body is {@link PSPDFActivityImpl}, which gets the life cycle, the
 * options menu and the back key; this activity sets its title and action bar when asked.
 */
public class PSPDFActivity extends FragmentActivity implements ActivityListener {

    /**
     * Intent keys shared with the impl, which reads the paths and the configuration under these
     * names.
     */
    public static final String PARAM_DOCUMENT_PATHS = PSPDFActivityImpl.PARAM_DOCUMENT_PATHS;
    public static final String PARAM_CONFIGURATION = PSPDFActivityImpl.PARAM_CONFIGURATION;

    private PSPDFActivityImpl impl;

    /** Opens the document in the configuration's activity (this one unless it names another). */
    public static void showDocument(Context context, Uri documentUri, PSPDFActivityConfiguration configuration) {
        final Intent intent = new Intent(context, PSPDFActivity.class);
        // A configured activity class replaces PSPDFActivity as the intent's target.
        if (configuration.getActivityClass() != null) {
            intent.setClassName(context, configuration.getActivityClass());
        }
        if (configuration.getActivityExtras() != null) {
            // Extras are added before the document paths and the configuration, so these two
            // overwrite any extra that uses the same key.
            intent.putExtras(configuration.getActivityExtras());
        }
        final ArrayList<Uri> documentPaths = new ArrayList<>();
        documentPaths.add(documentUri);
        intent.putParcelableArrayListExtra(PARAM_DOCUMENT_PATHS, documentPaths);
        intent.putExtra(PARAM_CONFIGURATION, configuration);
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The impl is created only after super.onCreate, and it is null before that.
        impl = new PSPDFActivityImpl(this);
        impl.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    protected void onPause() {
        // Pause and destroy reach the impl before the framework tears down, the reverse of create
        // and resume.
        impl.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The impl writes its state after the framework has written the activity's own state.
        impl.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        impl.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        impl.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The result of super is ignored; the impl decides whether the menu is shown.
        return impl.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The impl gets the item first; only an item it leaves unhandled goes to the default
        // handling.
        return impl.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity closes only if the impl does not consume the back key.
        if (!impl.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public PSPDFActivityImpl getImpl() {
        return impl;
    }

    // ActivityListener

    /** The configured title, or else the name of the document's file. */
    @Override
    public void onSetActivityTitle(PSPDFActivityConfiguration configuration, PSPDFDocument document) {
        // The configured title takes precedence. With neither a title nor a document Uri, the
        // current title stays.
        if (configuration.getActivityTitle() != null) {
            setTitle(configuration.getActivityTitle());
        } else if (document != null && document.getUri() != null) {
            // For example, a Uri ending in ".../docs/report.pdf" gives the title "report.pdf".
            setTitle(document.getUri().getLastPathSegment());
        }
    }

    @Override
    public void onToggleActionbarVisibility(boolean visible) {
        // Uses the platform action bar, which is null in themes without one; the call then does
        // nothing.
        if (getActionBar() != null) {
            if (visible) {
                getActionBar().show();
            } else {
                getActionBar().hide();
            }
        }
    }

    // DocumentListener

    @Override
    public void onDocumentLoaded(PSPDFDocument document) {
    }

    @Override
    public void onDocumentLoadFailed(Throwable exception) {
    }

    @Override
    public boolean onDocumentSave(PSPDFDocument document) {
        // Allows every save.
        return true;
    }

    @Override
    public void onDocumentSaved(PSPDFDocument document) {
    }

    @Override
    public void onDocumentSaveFailed(Throwable exception) {
    }

    @Override
    public boolean onPageClick(PSPDFDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation annotationAtPoint) {
        // Leaves page clicks unhandled, so default handling elsewhere can act on them.
        return false;
    }

    @Override
    public boolean onDocumentClick() {
        return false;
    }

    @Override
    public void onPageChanged(PSPDFDocument document, int page) {
    }

    @Override
    public void onDocumentZoomed(PSPDFDocument document, int pageIndex, float scale) {
    }
}

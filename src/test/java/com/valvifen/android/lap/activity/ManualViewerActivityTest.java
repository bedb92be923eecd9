/*
 * Drives ManualViewerActivity through Robolectric with a sample manual installed before each test,
 * and checks what the screen shows and which intents, dialogs, toasts and broadcasts its actions
 * produce. Each helper performs one user step (follow a link, click a button or a list row, open
 * the menu) and then calls SampleManual.drain, so queued work has run before the assertions.
 * next() takes the next started intent and hands any intent aimed at this screen back to the same
 * controller. Some tests start a local server on a free port and point the app's API URL at it.
 */
package com.valvifen.android.lap.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galrebex.manual.activity.BundlePickerActivity;
import com.sun.net.httpserver.HttpServer;
import com.valvifen.android.lap.R;
import com.valvifen.android.lap.adapter.SearchAdapter;
import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.testing.SampleManual;
import com.valvifen.android.lap.utils.PrefUtils;
import com.valvifen.android.lap.view.CheckableImageButton;
import com.valvifen.android.lap.view.FullDrawerLayout;
import com.valvifen.android.lap.view.gestureimageview.GestureImageView;
import com.valvifen.android.lap.webview.WebViewInterface;
import manualserver.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the manual screen on the installed sample manual "aster-en". A page shows when its
 * file URL is loaded; a link is followed by handing it to the screen's web view client.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualViewerActivityTest {

    /**
     * All fields are set anew by installSampleManual before every test; page URLs are built from
     * bundle's installation path.
     */
    private Context context;
    private LapBundle bundle;
    private ActivityController<ManualViewerActivity> controller;
    private ManualViewerActivity activity;
    private WebView webView;

    /**
     * The order matters. The page-load callbacks are switched on right after create and before
     * start and resume, so the first page's load reaches the web view client. The initial URL is
     * pushed into the history only after draining, once the page has been loaded.
     */
    @Before
    public void installSampleManual() throws Exception {
        context = RuntimeEnvironment.getApplication();
        bundle = SampleManual.install(context, "aster-en");
        // Only create runs here; start, postCreate and resume follow once the web view is set up.
        controller = Robolectric.buildActivity(ManualViewerActivity.class).create();
        activity = controller.get();
        webView = activity.findViewById(R.id.lap_web_view);
        // Pages "load": the web view tells its client they started and finished.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume();
        SampleManual.drain();
        // The web view's history is filled by hand: the start page goes in here, and follow adds
        // each page it loads, so back and forward have entries to walk.
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
    }

    private String page(String topic) {
        return "file://" + bundle.getInstallationPath() + "/html/" + topic;
    }

    /** Hands a link of the page to the web view client; a link it does not take is loaded. */
    private void follow(String url) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A true result means the client handled the link itself, as with the native and mailto
        // links below; only otherwise is the URL loaded and added to the history.
        if (!client.shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
            shadowOf(webView).pushEntryToHistory(url);
        }
        SampleManual.drain();
    }

    /** The next screen started; one for this screen arrives as a new intent, as singleTop does. */
    private Intent next() throws Exception {
        // Taking the next started intent removes it from Robolectric's queue; the assertNotNull
        // fails the test when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // An intent aimed at ManualViewerActivity is delivered to the running controller through
        // newIntent and then drained, so its page load or dialog takes effect; intents for any
        // other screen are only returned.
        if (intent.getComponent() != null
                && ManualViewerActivity.class.getName().equals(intent.getComponent().getClassName())) {
            controller.newIntent(intent);
            SampleManual.drain();
        }
        return intent;
    }

    private void click(int buttonId) throws Exception {
        activity.findViewById(buttonId).performClick();
        SampleManual.drain();
    }

    private CheckableImageButton button(int buttonId) {
        return activity.findViewById(buttonId);
    }

    /**
     * Selecting the home item opens the drawer menu; the main menu list is looked up after
     * draining, once it exists.
     */
    private ListView openMenu() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        SampleManual.drain();
        return activity.findViewById(R.id.lap_main_menu_list_view);
    }

    /**
     * Each row is built fresh through the adapter's getView. Menu rows carry lap_menu_title and
     * topic-list rows lap_topic_title, and the title is taken from whichever is present; a row
     * with neither view throws.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.lap_menu_title);
            titles.add((title != null ? title : (TextView) row.findViewById(R.id.lap_topic_title)).getText().toString());
        }
        return titles;
    }

    /** Clicks the last row with the title: a bookmark or note row rather than the menu row. */
    private static void click(ListView list, String title) throws Exception {
        // lastIndexOf picks the later row when a title appears twice, as "Safety" does once it is
        // bookmarked; the title doubles as the failure message.
        int position = titles(list).lastIndexOf(title);
        assertTrue(title, position >= 0);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        SampleManual.drain();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Registers a local receiver for the given actions and returns the list it appends to, so the
     * list fills as broadcasts arrive. The receiver stays registered for the rest of the test.
     */
    private List<Intent> broadcasts(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    @Test
    public void opensTheInitialTopicWithItsTitleAndBarsAndAFullScreenTopicHidesThem() throws Exception {
        // On start the screen loads start.html and takes its title from that topic.
        assertEquals(page("start.html"), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Getting started", activity.getActionBarTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lap_nav_bar_layout).getVisibility());

        // tour.html is expected to be a full-screen topic: after it loads, the toolbar's parent is
        // the full-screen container.
        follow(page("tour.html"));
        // Both bars hide: the page runs under a see-through toolbar without a title
        assertEquals(View.GONE, activity.findViewById(R.id.lap_nav_bar_container_layout).getVisibility());
        View toolbar = activity.findViewById(R.id.lap_action_bar_toolbar);
        assertEquals(R.id.lap_full_screen_container_layout, ((View) toolbar.getParent()).getId());
        assertEquals(null, activity.getActionBarTitle());
    }

    @Test
    public void mainMenuListsTheMenuTableAndEmptyBookmarksAndNotesAndRunsItsActions() throws Exception {
        ListView menu = openMenu();
        // Rows from the menu table come first; then the bookmarks and notes sections, each with
        // its placeholder row because nothing has been saved yet.
        assertEquals(List.of("Owner's manual", "Getting started", "Safety", "Driving", "Quick guide", "Index A-Z",
                "Search", "Printed manual (PDF)", "Support", "About this manual", "Charging video", "Legal notice",
                "My manuals", "Bookmarks", "No bookmarks yet", "Notes", "No notes yet"), titles(menu));
        // Rows in the manual's colour on its gui background
        View row = menu.getAdapter().getView(2, null, menu);
        // getDefaultColor returns ARGB, so the expected value carries an opaque alpha byte.
        assertEquals(0xFF1F2933, ((TextView) row.findViewById(R.id.lap_menu_title)).getTextColors().getDefaultColor());
        assertTrue(row.getBackground() instanceof BitmapDrawable);

        click(menu, "Safety");
        // next() hands the topic intent back to this screen through newIntent, which loads the
        // topic's page.
        next();
        assertEquals(page("safety.html"), shadowOf(webView).getLastLoadedUrl());
        click(menu, "Printed manual (PDF)");
        // The PDF row does not load a page; it starts an intent whose "file" extra names the file
        // entry to open.
        Intent pdf = next();
        assertEquals("com.valvifen.android.lap.intent.ACTION_LOAD_PDF", pdf.getAction());
        assertEquals("printed_manual", pdf.getStringExtra("file"));
        click(menu, "Legal notice");
        assertEquals("This manual describes the equipment available at the time of printing. Your car may differ.",
                shadowOf(dialog()).getMessage().toString());
        click(menu, "Search");
        // The Search row opens the drawer on the end side rather than starting a screen.
        assertTrue(((FullDrawerLayout) activity.findViewById(R.id.lap_drawer_layout)).isDrawerOpen(GravityCompat.END));
        click(menu, "Charging video");
        // The video row opens a dialog whose layout background is drawn in an opaque colour.
        assertEquals(0xFF1E3A5F, ((ColorDrawable) ShadowDialog.getLatestDialog().findViewById(R.id.web_modal_layout).getBackground()).getColor());
        click(menu, "My manuals");
        assertEquals(BundlePickerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void subMenuShowsInfoAndVersionRowsAndItsActionsAndGoesBack() throws Exception {
        click(openMenu(), "About this manual");
        ListView sub = activity.findViewById(R.id.lap_sub_menu_list_view);
        // The expected version line ends with today's date in UTC in ISO form, year-month-day.
        String date = LocalDate.now(ZoneOffset.UTC).toString();
        assertEquals("Manual 7 (1.4.7), app 1.2.1.2, downloaded " + date, titles(sub).get(2));
        View info = sub.getAdapter().getView(1, null, sub).findViewById(R.id.lap_menu_info_image_view);
        assertEquals(View.VISIBLE, info.getVisibility());

        click(sub, "Change language");
        // Both wizard rows start WizardActivity: "Change language" carries the bundle's
        // configuration string, and "Change car" sets change_config.
        Intent wizard = next();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("change_language", false));
        assertEquals(bundle.getConfiguration(), wizard.getStringExtra("configurations"));
        click(sub, "Change car");
        assertTrue(next().getBooleanExtra("change_config", false));

        // Port 0 lets the system pick a free port; the stub catalogue server answers the update
        // check. The loop drains up to 50 times until the not-found dialog shows, and the server
        // is stopped before the assertion whatever its outcome.
        HttpServer server = Main.start(0, new File("stubs/server/catalogue"));
        PrefUtils.setApiUrl(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        click(sub, "Check for updates");
        for (int i = 0; i < 50 && !activity.isDialogShowing("UpdateNotFoundDialog"); i++) {
            SampleManual.drain();
        }
        server.stop(0);
        assertTrue(activity.isDialogShowing("UpdateNotFoundDialog"));

        // The header's back button hides the sub-menu fragment and shows the main menu fragment
        // again.
        activity.findViewById(R.id.lap_sub_menu_header_back_btn).performClick();
        SampleManual.drain();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SubMenuFragment").isHidden());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("MainMenuFragment").isHidden());

        // The back key goes back to the main menu too, and no further
        click(activity.findViewById(R.id.lap_main_menu_list_view), "About this manual");
        // The key event is built as a tracked back-key release. It returns from the sub menu to
        // the main menu, and does not close the screen.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        SampleManual.drain();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("MainMenuFragment").isHidden());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void topicListShowsItsTableAndOpensAChosenTopic() throws Exception {
        click(openMenu(), "Quick guide");
        ListView list = activity.findViewById(R.id.lap_topic_list_list_view);
        // The Quick guide row lists its own table's topics, in the order shown.
        assertEquals(List.of("Getting started", "Safety", "Welcome tour"), titles(list));
        click(list, "Welcome tour");
        next();
        assertEquals(page("tour.html"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void indexListsAllTopicsUnderTheirInitialsAfterAnotherList() throws Exception {
        ListView menu = openMenu();
        click(menu, "Quick guide");
        // Opening another list first and going back checks that the index then replaces that
        // list's rows with every topic.
        activity.findViewById(R.id.lap_topic_list_header_back_btn).performClick();
        SampleManual.drain();
        click(menu, "Index A-Z");
        ListView list = activity.findViewById(R.id.lap_topic_list_list_view);
        assertEquals(List.of("Driving", "Getting started", "Safety", "Welcome tour"), titles(list));
        // The index adapter implements SectionIndexer: one section per first letter, and the first
        // row carries its section header "D".
        SectionIndexer index = (SectionIndexer) list.getAdapter();
        assertEquals(List.of("D", "G", "S", "W"), List.of(index.getSections()));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("D", ((TextView) first.findViewById(R.id.lap_index_list_section_title)).getText().toString());
        click(list, "Safety");
        next();
        assertEquals(page("safety.html"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void searchListsMatchingTopicsWithTypeIconsAndOpensOne() throws Exception {
        activity.openSearchDrawer();
        EditText field = activity.findViewById(R.id.lap_search_edit_text);
        RecyclerView results = activity.findViewById(R.id.lap_search_recycler_view);
        // The text change triggers the query, and draining lets the results reach the adapter.
        field.setText("ing");
        SampleManual.drain();
        RecyclerView.Adapter adapter = results.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // One holder is created and bound by hand for position 0, so the first result's title and
        // type icon can be read without a layout pass.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(results, 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("Driving", ((TextView) holder.itemView.findViewById(R.id.lap_search_title_text_view)).getText().toString());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.lap_search_type_image_view).getVisibility());

        holder.itemView.performClick();
        next();
        assertEquals(page("driving.html"), shadowOf(webView).getLastLoadedUrl());

        // A filter that runs once the screen is gone still queries
        controller.pause().stop().destroy();
        try (Cursor late = ((SearchAdapter) adapter).runQueryOnBackgroundThread("ing")) {
            assertEquals(2, late.getCount());
        }
    }

    @Test
    public void searchNeedsMoreThanTwoCharactersAndHidesAMissingTypeIcon() throws Exception {
        follow("native://search");
        EditText field = activity.findViewById(R.id.lap_search_edit_text);
        RecyclerView results = activity.findViewById(R.id.lap_search_recycler_view);
        field.setText("sa");
        SampleManual.drain();
        // Two characters give no results, three give one match, and going back to two characters
        // empties the list again.
        assertEquals(0, results.getAdapter().getItemCount());
        field.setText("saf");
        SampleManual.drain();
        assertEquals(1, results.getAdapter().getItemCount());
        // "warning" topics have no type icon in the manual's gui folder; the missing alternative row
        // background falls back to the menu item background
        RecyclerView.ViewHolder holder = results.getAdapter().createViewHolder(results, 0);
        results.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.lap_search_type_image_view).getVisibility());
        assertTrue(holder.itemView.getBackground() instanceof BitmapDrawable);
        field.setText("sa");
        SampleManual.drain();
        assertEquals(0, results.getAdapter().getItemCount());
    }

    @Test
    public void backAndForwardWalkThePageHistory() throws Exception {
        // With only the start page in the history, back is disabled; one followed page enables it.
        assertFalse(button(R.id.lap_back_btn).isEnabled());
        follow(page("safety.html"));
        assertTrue(button(R.id.lap_back_btn).isEnabled());
        click(R.id.lap_back_btn);
        // Back and forward change the web view's current URL between the two pushed history
        // entries.
        assertEquals(page("start.html"), webView.getUrl());
        click(R.id.lap_forward_btn);
        assertEquals(page("safety.html"), webView.getUrl());
    }

    @Test
    public void bookmarkingATopicChecksTheButtonAndListsItInTheMenu() throws Exception {
        follow(page("safety.html"));
        // The bookmark button toggles: checked with an "added" toast, then unchecked with a
        // "removed" toast, and the menu's bookmark section follows.
        click(R.id.lap_bookmark_btn);
        assertTrue(button(R.id.lap_bookmark_btn).isChecked());
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        ListView menu = openMenu();
        List<String> titles = titles(menu);
        // The slice runs from the Bookmarks heading to the Notes heading inclusive, so it shows
        // exactly the bookmark rows between them.
        assertEquals(List.of("Bookmarks", "Safety", "Notes"), titles.subList(titles.indexOf("Bookmarks"), titles.indexOf("Notes") + 1));

        follow(page("start.html"));
        // From the start page, "Safety" resolves to the bookmark row, the later of the two, and
        // opening it loads safety.html.
        click(menu, "Safety");
        next();
        assertEquals(page("safety.html"), webView.getUrl());

        click(R.id.lap_bookmark_btn);
        assertFalse(button(R.id.lap_bookmark_btn).isChecked());
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        // The menu list opened earlier is still the one on screen and reflects the removal without
        // being reopened.
        assertTrue(titles(menu).contains("No bookmarks yet"));
    }

    @Test
    public void aNoteIsAddedEditedAndClearedAndOpensFromTheMenu() throws Exception {
        click(R.id.lap_note_btn);
        ((EditText) dialog().findViewById(R.id.lap_note_edittext)).setText("Check the tyres");
        // Pressing the dialog's positive button saves the typed text as the current topic's note.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SampleManual.drain();
        assertEquals("Note added", ShadowToast.getTextOfLatestToast());
        assertTrue(button(R.id.lap_note_btn).isChecked());

        // The menu's note row shows the note; it opens its topic with the note dialog
        ListView menu = openMenu();
        // Leaving the note's topic first shows that the menu's note row navigates back to
        // start.html and opens the note dialog there, filled with the saved text.
        follow(page("safety.html"));
        click(menu, "Check the tyres");
        next();
        assertEquals(page("start.html"), webView.getUrl());
        assertTrue(dialog().isShowing());
        EditText text = dialog().findViewById(R.id.lap_note_edittext);
        assertEquals("Check the tyres", text.getText().toString());
        text.setText("Check the tyres monthly");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SampleManual.drain();
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());

        // An empty note removes it
        click(R.id.lap_note_btn);
        ((EditText) dialog().findViewById(R.id.lap_note_edittext)).setText("");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SampleManual.drain();
        assertFalse(button(R.id.lap_note_btn).isChecked());
        assertTrue(titles(menu).contains("No notes yet"));
    }

    @Test
    public void tableOfContentsOpensThePageAtTheChosenAnchor() throws Exception {
        // The TOC button is disabled on the start page and enabled on safety.html; picking item 1
        // of its three rows loads the page at its anchor.
        assertFalse(button(R.id.lap_toc_btn).isEnabled());
        follow(page("safety.html"));
        assertTrue(button(R.id.lap_toc_btn).isEnabled());
        click(R.id.lap_toc_btn);
        assertEquals(3, dialog().getListView().getAdapter().getCount());
        shadowOf(dialog()).clickOnItem(1);
        SampleManual.drain();
        assertEquals(page("safety.html#airbags"), shadowOf(webView).getLastLoadedUrl());

        // An open list outlives the screen's recreation, as on rotation
        click(R.id.lap_toc_btn);
        // Recreating the activity must leave the reopened contents dialog showing.
        controller.recreate();
        SampleManual.drain();
        assertTrue(dialog().isShowing());
    }

    @Test
    public void feedbackAsksItsQuestionAndOnNoOffersTheAnswers() throws Exception {
        click(R.id.lap_feedback_btn);
        assertEquals("Did this page help you?", shadowOf(dialog()).getMessage().toString());
        // Answering no replaces the question with a list of three answers; picking one ends with a
        // thank-you toast.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SampleManual.drain();
        ListView answers = dialog().getListView();
        assertEquals(3, answers.getAdapter().getCount());
        answers.performItemClick(null, 1, answers.getItemIdAtPosition(1));
        SampleManual.drain();
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImageLinkOpensTheImageViewerThatZoomsAndFlings() throws Exception {
        // The image modal link starts ImageViewerActivity, which is set up fully from the returned
        // intent.
        follow("native://modal?type=image&src=html/images/diagram.png");
        Intent image = next();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, image).setup().get();
        GestureImageView view = viewer.findViewById(R.id.lap_gesture_image_view);
        assertNotNull(view.getDrawable());
        float[] fitted = new float[9];
        view.getImageMatrix().getValues(fitted);
        // A double tap zooms in, a fling then moves the zoomed image
        long t = SystemClock.uptimeMillis();
        // Four events make a double tap. Each call passes the old t as down time and then adds 50
        // for the event time, so the events fall 50, 100, 150 and 200 ms after the start.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 50, action, 100, 100, 0));
        }
        // A second of looper time lets the zoom animation finish before the matrix is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] zoomed = new float[9];
        view.getImageMatrix().getValues(zoomed);
        // Matrix index 0 is the x scale: a double tap doubles the fitted scale, within 0.01.
        assertEquals(2 * fitted[0], zoomed[0], 0.01f);
        // A quick drag of 100 px in 20 ms counts as a fling; index 2, the x translation, must
        // move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float[] flung = new float[9];
        view.getImageMatrix().getValues(flung);
        assertTrue(flung[2] != zoomed[2]);
    }

    @Test
    public void aWebModalShowsInItsColourAndRetriesWhenOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the modal shows its connectivity layout; the saved network info
        // is restored before the retry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        follow("native://modal?type=external&src=https%3A%2F%2Fexample.com%2Fairbags&color=1E3A5F");
        Dialog modal = ShadowDialog.getLatestDialog();
        // The link's color parameter holds RGB hex, and the layout background is expected as that
        // colour with an opaque alpha byte.
        assertEquals(0xFF1E3A5F, ((ColorDrawable) modal.findViewById(R.id.web_modal_layout).getBackground()).getColor());
        assertEquals(View.VISIBLE, modal.findViewById(R.id.connectivity_layout).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        modal.findViewById(R.id.connectivity_dialog_button).performClick();
        assertEquals(View.GONE, modal.findViewById(R.id.connectivity_layout).getVisibility());
        // Retrying while online hides the connectivity layout and loads the percent-decoded src
        // parameter.
        assertEquals("https://example.com/airbags", shadowOf((WebView) modal.findViewById(R.id.webview)).getLastLoadedUrl());

        // A modal link without a type and a native link without a host open nothing
        follow("native://modal?src=airbags.png");
        // "native:search" has no "//", so its URI has no host. Neither this link nor the modal
        // link without a type starts any screen.
        follow("native:search");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void externalLinksOpenTheBrowserAndMailLinksTheMailComposer() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/aster"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // A ResolveInfo is registered for the VIEW intent so that a lookup for it finds an
        // activity; the external link then starts a VIEW intent for the decoded url parameter.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, browser);
        follow("native://external?url=https%3A%2F%2Fexample.com%2Faster");
        Intent opened = next();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/aster", opened.getDataString());

        // A mailto link becomes a SEND intent: the address goes into the EXTRA_EMAIL array and the
        // decoded subject into EXTRA_SUBJECT.
        follow("mailto:manuals@example.com?subject=Aster%20manual");
        Intent mail = next();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("manuals@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Aster manual", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aVideoFillsTheScreenUntilBack() throws Exception {
        View video = new View(activity);
        // The chrome client receives a plain view with a no-op callback, as a page's full-screen
        // video would supply.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        ViewGroup container = activity.findViewById(R.id.lap_video_container_layout);
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.GONE, activity.findViewById(R.id.lap_web_view_container_layout).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // The back key removes the video view and shows the action bar again.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, container.getChildCount());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void thePagesJavaScriptInterfaceReachesTheScreen() throws Exception {
        // The receiver is registered before the page's calls, so every broadcast they cause is
        // recorded.
        List<Intent> sent = broadcasts("com.valvifen.android.lap.ACTION_CANCEL_NOTIFICATIONS",
                "com.valvifen.android.lap.ACTION_RESCHEDULE_NOTIFICATIONS", "com.valvifen.android.lap.ACTION_FA_ACTION_EVENT");
        // The screen registers its interface under the JavaScript name "Android"; the test calls
        // it directly, as the page's script would.
        WebViewInterface page = (WebViewInterface) shadowOf(webView).getJavascriptInterface("Android");
        page.postMessage("{\"action\":\"setFullScreenModeActive\",\"value\":true}");
        page.postMessage("{\"action\":\"completeLearning\"}");
        page.postMessage("{\"action\":\"scheduleNotification\",\"value\":{\"id\":\"7\",\"title\":\"Lights\"}}");
        page.videoClicked("file:///sdcard/clip.mp4");
        SampleManual.drain();

        assertEquals(View.GONE, activity.findViewById(R.id.lap_action_bar_toolbar).getVisibility());
        assertFalse(((FullDrawerLayout) activity.findViewById(R.id.lap_drawer_layout)).swipeEnabled);
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent) {
            // Event broadcasts carry an event_name extra, so they are listed by that name; the
            // others are listed by their action.
            actions.add(intent.hasExtra("event_name") ? intent.getStringExtra("event_name") : intent.getAction());
        }
        assertEquals(List.of("com.valvifen.android.lap.ACTION_CANCEL_NOTIFICATIONS", "learning_complete",
                "com.valvifen.android.lap.ACTION_RESCHEDULE_NOTIFICATIONS", "learning_session_complete"), actions);
        // The broadcast at index 3, the one named learning_session_complete, carries the scheduled
        // notification's title in its key_bundle extra.
        assertEquals("Lights", sent.get(3).getBundleExtra("key_bundle").getString("title"));
        Intent video = next();
        assertEquals("video/*", video.getType());
    }

    @Test
    public void theVolumeKeyCodeOpensTheDeveloperFormWhoseSettingsTheNextRequestsUse() throws Exception {
        // Twelve volume key presses, U for up and D for down, in this exact order, are what starts
        // CustomInstallActivity.
        for (char key : "UUDDUUDDUDUD".toCharArray()) {
            int code = key == 'U' ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        Intent form = next();
        assertEquals(CustomInstallActivity.class.getName(), form.getComponent().getClassName());

        // Port 0 gives a free port. The raw socket only reads the request's first line and sends
        // no response; try-with-resources closes both the request and the server.
        try (ServerSocket server = new ServerSocket(0)) {
            CustomInstallActivity custom = Robolectric.buildActivity(CustomInstallActivity.class, form).setup().get();
            ((CheckBox) custom.findViewById(R.id.lap_custom_install_enabled_checkbox)).setChecked(true);
            ((EditText) custom.findViewById(R.id.lap_api_url_edit_text)).setText("http://127.0.0.1:" + server.getLocalPort() + "/dev");
            ((EditText) custom.findViewById(R.id.lap_user_id_edit_text)).setText("tester");
            // OK with the box checked saves the form's fields and finishes the form; the user id
            // can be read back from PrefUtils.
            custom.findViewById(R.id.lap_ok_button).performClick();
            assertTrue(custom.isFinishing());
            assertEquals("tester", PrefUtils.getCustomInstallApiUserId(context));

            // The next update check must use the saved API URL: its request line is a POST to that
            // URL's path with "/checkforupdate" added, and accept waits at most 5 seconds for it.
            activity.checkForBundleUpdateAsync(false);
            server.setSoTimeout(5000);
            try (Socket request = server.accept()) {
                assertEquals("POST /dev/checkforupdate HTTP/1.1",
                        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine());
            }
        }
    }
}

/*
 * Drives the viewer screen on the sample PDF through its jobs: outline, search, the licence info
 * query, links, video links, the page number overlay and bar toggling, the thumbnail bar, and the
 * absence of editing without a licence. Each test gets a fresh ViewerScreen from the @Before
 * method, built from the intent the app's helper produces with the thumbnail bar hidden. Menu
 * items are looked up in the shadowed options menu, and interaction goes through ViewerScreen's
 * taps, event-bus page commands and main-looper idling. Page numbers read through screen.page()
 * are zero-based, so the third page is 2.
 */
package com.pspdfkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.events.Commands;
import com.pspdfkit.framework.text.SearchResult;
import com.pspdfkit.framework.utilities.ThreadUtils;
import com.pspdfkit.framework.views.page.PageLayout;
import com.pspdfkit.media.MediaVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rx.Subscription;

/** The viewer's jobs, from its screen on the sample PDF with the configuration the app builds. */
@RunWith(RobolectricTestRunner.class)
public class PSPDFActivityJobsTest {

    /**
     * Replaced in the thumbnail bar test, so the helpers menuItem and showPage must read this
     * field rather than keep a copy.
     */
    private ViewerScreen screen;

    @Before
    public void openSamplePdf() throws Exception {
        screen = new ViewerScreen(ViewerScreen.appIntent());
    }

    /**
     * Returns null when the configuration left the item out of the options menu, which the editing
     * test relies on.
     */
    private MenuItem menuItem(int id) {
        return shadowOf(screen.activity).getOptionsMenu().findItem(id);
    }

    @Test
    public void outlineListsTheEntriesAndAChoiceGoesToItsPage() throws Exception {
        // Selecting the outline option makes the outline view visible; it is found by type
        // anywhere under the decor view.
        screen.activity.onOptionsItemSelected(menuItem(ActivityMenuManager.MENU_OPTION_OUTLINE));
        final PSPDFOutlineView outline = ViewerScreen.find(screen.activity.getWindow().getDecorView(), PSPDFOutlineView.class);
        assertEquals(View.VISIBLE, outline.getVisibility());
        assertEquals(3, outline.getCount());
        // Row 2 is the third outline entry; its label shows the one-based page number 3, while the
        // screen reports the zero-based index 2 after the click.
        final View row = outline.getAdapter().getView(2, null, outline);
        assertEquals("Maintenance", ((TextView) row.findViewById(R.id.pspdf__outline_text)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.pspdf__outline_page_number)).getText().toString());

        outline.performItemClick(row, 2, outline.getItemIdAtPosition(2));
        // After the click and idling, the viewer has moved to index 2 and the outline has hidden
        // itself.
        ViewerScreen.idle();
        assertEquals(2, screen.page());
        assertEquals(View.GONE, outline.getVisibility());
    }

    /**
     * Shared by the search and info-query tests: opens the inline search view from the menu and
     * returns the first EditText found inside it.
     */
    private EditText openSearch() {
        screen.activity.onOptionsItemSelected(menuItem(ActivityMenuManager.MENU_OPTION_SEARCH));
        final PSPDFSearchViewInline search = ViewerScreen.find(screen.activity.getWindow().getDecorView(), PSPDFSearchViewInline.class);
        assertEquals(View.VISIBLE, search.getVisibility());
        return ViewerScreen.find(search, EditText.class);
    }

    @Test
    public void searchListsMatchesWithSnippetsAndAChosenOneGoesToItsPageWithTheMatchesHighlighted() throws Exception {
        // A task that fails on the search's pool leaves the pool running
        final Subscription failed = ThreadUtils.schedulers.renderPool.getScheduler(3).createWorker().schedule(() -> {
            // The scheduled task throws at once; its subscription is checked after the searches to
            // show that the failure ended it.
            throw new IllegalStateException("a failing task");
        });
        final EditText field = openSearch();
        // The results list is not inside the field, so it is searched for under the field's
        // parent.
        final ListView results = ViewerScreen.find((View) field.getParent(), ListView.class);
        // A leading space doesn't keep the first word of page 3 from matching, as on page 1
        field.setText(" maintenance");
        // await idles until the lambda returns non-null; here it needs exactly two results, the
        // second on page index 2.
        screen.await(() -> results.getCount() == 2 && ((SearchResult) results.getAdapter().getItem(1)).pageNumber == 2 ? results : null);
        // A new query replaces the results; for this word the first of the two results must be on
        // index 2.
        field.setText("tyre");
        screen.await(() -> results.getCount() == 2 && ((SearchResult) results.getAdapter().getItem(0)).pageNumber == 2 ? results : null);
        // and, done, it has left its worker
        assertTrue(failed.isUnsubscribed());
        final View row = results.getAdapter().getView(0, null, results);
        // The row's page label is one-based, so index 2 reads "Page 3"; the snippet is cut with an
        // ellipsis, and its first background span covers exactly the matched word.
        assertEquals("Page 3", ((TextView) row.findViewById(R.id.pspdf__search_item_page)).getText().toString());
        final Spanned snippet = (Spanned) ((TextView) row.findViewById(R.id.pspdf__search_item_snippet)).getText();
        assertEquals("Maintenance Check the tyre pressure once a month. Service the ca…", snippet.toString());
        final BackgroundColorSpan highlight = snippet.getSpans(0, snippet.length(), BackgroundColorSpan.class)[0];
        assertEquals("tyre", snippet.subSequence(snippet.getSpanStart(highlight), snippet.getSpanEnd(highlight)).toString());

        // Clicking the first result moves the viewer to its page, index 2.
        results.performItemClick(row, 0, results.getItemIdAtPosition(0));
        ViewerScreen.idle();
        assertEquals(2, screen.page());
        // The page maps each match to its place in the page view, where it draws it.
        final PageLayout page = screen.documentView.getPageLayout(2);
        // For the first two results, the first adjusted rectangle must have positive width and sit
        // inside the page layout's size.
        for (int i = 0; i < 2; i++) {
            final RectF rect = ((SearchResult) results.getAdapter().getItem(i)).adjustedRects.get(0);
            assertTrue(rect.width() > 0 && rect.left >= 0 && rect.right <= page.getWidth() && rect.bottom <= page.getHeight());
        }
    }

    @Test
    public void theInfoQueryShowsWhatTheLicenceReports() throws Exception {
        // Typing the query alone triggers it; idling lets the dialog show, and its message must
        // carry the licence status text.
        openSearch().setText("pspdf:info");
        ViewerScreen.idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("No licence is present"));
    }

    /**
     * Moves to the zero-based page through the document view's event bus, then idles so the next
     * tap lands on that page.
     */
    private void showPage(int page) {
        screen.documentView.getEventBus().post(new Commands.ShowPage(page, true));
        ViewerScreen.idle();
    }

    @Test
    public void linksGoToTheirPageRunNamedPageActionsAndOpenWebAddresses() throws Exception {
        // From the first page, a tap at this PDF point follows a link to page index 2.
        screen.tap(100, 483);
        assertEquals(2, screen.page());

        // Page 2: next, previous, first and last page, then a web address.
        final int[][] namedLinks = {{424, 2}, {379, 0}, {334, 0}, {289, 2}};
        // Each pair is a link's PDF y and the page index expected after tapping it from index 1:
        // next gives 2, previous 0, first 0 and last 2; showPage resets to index 1 before each tap
        // because every link moves away from it.
        for (int[] link : namedLinks) {
            showPage(1);
            screen.tap(60, link[0]);
            assertEquals(link[1], screen.page());
        }
        showPage(1);
        screen.tap(60, 483);
        // The web link does not change page; it starts a view intent for its address, read from
        // the shadow's started activities.
        final Intent web = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/", web.getDataString());

        // A link taken off its page can be put back
        final AnnotationProvider annotations = screen.activity.getImpl().getViews().getFragment().getDocument().getAnnotationProvider();
        // The first annotation on page 0 is taken as the link; removing and re-adding the same
        // object must leave it in the page's list again.
        final Annotation link = annotations.getAnnotations(0).get(0);
        annotations.removeAnnotationFromPage(link);
        annotations.addAnnotationToPage(link);
        assertTrue(annotations.getAnnotations(0).contains(link));
    }

    @Test
    public void videoLinksOpenTheYouTubePlayerAndTheMediaDialog() throws Exception {
        showPage(2);
        // On index 2 this tap starts the video player screen; Robolectric only records started
        // activities, so the intent is built into an activity by hand.
        screen.tap(60, 444);
        final Intent youTube = shadowOf(screen.activity).getNextStartedActivity();
        final PSPDFYouTubeActivity player = Robolectric.buildActivity(PSPDFYouTubeActivity.class, youTube).setup().get();
        // [autoplay:true,offset:5]: loaded, from 5 s.
        assertEquals("tyre01", player.playerView.videoId);
        assertEquals(5000, player.playerView.startMillis);
        assertTrue(player.playerView.playing);
        // The progress bar is gone once the player has loaded and is playing.
        assertEquals(View.GONE, player.playerProgressBar.getVisibility());

        // The second video link on the same page starts the media dialog, whose video view is
        // given the clip as a content URI.
        screen.tap(60, 399);
        final Intent media = shadowOf(screen.activity).getNextStartedActivity();
        final PSPDFMediaDialog dialog = Robolectric.buildActivity(PSPDFMediaDialog.class, media).setup().get();
        final MediaVideoView video = ViewerScreen.find(dialog.getWindow().getDecorView(), MediaVideoView.class);
        assertEquals("content://com.pspdfkit.media/service-clip.mp4", shadowOf(video).getVideoPath());
    }

    @Test
    public void aPageChangeShowsThePageNumberAndATapTogglesTheBars() throws Exception {
        final TextView pageNumber = screen.activity.getImpl().getViews().getPageNumberOverlayView();
        showPage(1);
        // The overlay shows the one-based page over the page count, so index 1 of 3 pages reads "2
        // / 3".
        assertEquals("2 / 3", pageNumber.getText().toString());

        // A tap beside the text and links.
        screen.tap(300, 100);
        // The first tap hides the action bar and the second brings it back; each tap is a down and
        // an up followed by a 500 ms idle, long enough for a single tap to be confirmed.
        assertFalse(screen.activity.getActionBar().isShowing());
        screen.tap(300, 100);
        assertTrue(screen.activity.getActionBar().isShowing());
    }

    @Test
    public void theThumbnailBarShowsWhereTheConfigurationKeepsItAndATouchGoesToThePage() throws Exception {
        // With the default appIntent the bar is hidden, so no view exists; the screen is then
        // rebuilt with appIntent(false), replacing the field.
        assertNull(screen.activity.getImpl().getViews().getThumbnailBarView());
        screen = new ViewerScreen(ViewerScreen.appIntent(false));
        final PSPDFThumbnailBar bar = screen.activity.getImpl().getViews().getThumbnailBarView();
        // A thumbnail per page and the selected-page frame.
        screen.await(() -> bar.getChildCount() == 4 ? bar : null);
        final View third = bar.getChildAt(2);
        final long time = SystemClock.uptimeMillis();
        // Index 2 is the third thumbnail; a down event at its horizontal centre, one pixel below
        // its top and in the bar's coordinates, is enough to pick that page without an up event.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, (third.getLeft() + third.getRight()) / 2f, third.getTop() + 1, 0));
        ViewerScreen.idle();
        assertEquals(2, screen.page());
    }

    @Test
    public void withEditingOffAndNoLicenceTheEditingToolsAndTextSelectionStayHidden() throws Exception {
        // With annotations disabled by the helper and no licence, the edit menu item is absent and
        // the fragment has no annotation state manager.
        assertNull(menuItem(ActivityMenuManager.MENU_OPTION_EDIT_ANNOTATIONS));
        assertNull(screen.activity.getImpl().getViews().getFragment().getAnnotationStateManager());

        // A finger held on the title's text.
        final PageLayout page = screen.documentView.getPageLayout(0);
        final float[] point = {100, 545};
        // The PDF point on page 0 is mapped into the page layout's space and then offset by the
        // layout's position; unlike ViewerScreen.tap, no scroll offset is subtracted.
        page.transformMatrix(null).mapPoints(point);
        final long time = SystemClock.uptimeMillis();
        screen.documentView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0] + page.getLeft(), point[1] + page.getTop(), 0));
        // Only a down event is sent, so the finger stays held; two 500 ms idles, 1 s in total, let
        // a long press pass before the test checks that no text selection or editing mode began.
        ViewerScreen.idle();
        ViewerScreen.idle();
        assertNull(screen.activity.getImpl().getViews().getFragment().getTextSelection());
        assertFalse(screen.documentView.isInEditingMode());
    }
}

package com.pspdfkit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pspdfkit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The viewer's jobs, from its screen on the sample PDF with the configuration the app builds. */
@RunWith(RobolectricTestRunner.class)
public class PSPDFActivityJobsTest {

    private ViewerScreen screen;

    @Before
    public void openSamplePdf() throws Exception {
        screen = new ViewerScreen(ViewerScreen.appIntent());
    }

    private MenuItem menuItem(int id) {
        return shadowOf(screen.activity).getOptionsMenu().findItem(id);
    }

    @Test
    public void outlineListsTheEntriesAndAChoiceGoesToItsPage() throws Exception {
        screen.activity.onOptionsItemSelected(menuItem(ActivityMenuManager.MENU_OPTION_OUTLINE));
        final PSPDFOutlineView outline = ViewerScreen.find(screen.activity.getWindow().getDecorView(), PSPDFOutlineView.class);
        assertEquals(View.VISIBLE, outline.getVisibility());
        assertEquals(3, outline.getCount());
        final View row = outline.getAdapter().getView(2, null, outline);
        assertEquals("Maintenance", ((TextView) row.findViewById(R.id.pspdf__outline_text)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.pspdf__outline_page_number)).getText().toString());

        outline.performItemClick(row, 2, outline.getItemIdAtPosition(2));
        ViewerScreen.idle();
        assertEquals(2, screen.page());
        assertEquals(View.GONE, outline.getVisibility());
    }
}

/*
 * Checks the category image grid, from the menu screen through to the full-screen image pager.
 * Before any fetch the grid shows the bundled Constants.IMAGES list. A pull down fetches the
 * category from the stub server and stores it in the Provider's BeautyImage table, and a later
 * start of the grid reads those stored rows back. Pulling up at the end of the grid loads older
 * items, and tapping an item opens ImagePagerActivity at that item's position.
 */
package com.cybetor.beauty;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lanviren.cloudscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageGridActivityTest {

    /** Category menu -> grid: bundled list, a pull fetches and stores the category, the next start reads it, pull up, tap. */
    @Test
    public void categoryGridFetchesStoresAndOpensPager() throws Exception {
        StubServer.start();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The beauty_sex button opens the grid with its category in the intent; the same intent
        // reopens the grid later in the test.
        menu.findViewById(R.id.beauty_sex).performClick();
        Intent open = shadowOf(menu).getNextStartedActivity();

        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
        final GridView view = (GridView) grid.findViewById(R.id.gridview);
        assertEquals(Constants.IMAGES.length, view.getAdapter().getCount());
        Ui.drag(grid.findViewById(R.id.pull_refresh_grid), 600);
        Ui.waitFor(() -> view.getAdapter().getCount() == 20);
        assertEquals(20, view.getAdapter().getCount());
        // Selects the stored rows of category 1, highest seq first.
        Cursor c = grid.getContentResolver().query(Provider.BeautyImage.CONTENT_URI, null, "ctg=?", new String[]{"1"}, "seq desc");
        assertEquals(20, c.getCount());
        c.moveToFirst();
        assertEquals("http://images.example:5000/img/3.png", c.getString(c.getColumnIndex("url")));
        // With 20 rows stored, the highest seq is 25, and the desc order puts that row first.
        assertEquals(25, c.getInt(c.getColumnIndex("seq")));
        c.close();

        // the next start shows the stored rows; pulling up at the end adds the five older ones
        grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
        final GridView again = (GridView) grid.findViewById(R.id.gridview);
        assertEquals(20, again.getAdapter().getCount());
        // Scrolling to the last item makes the upward drag count as a pull from the end rather
        // than from the top.
        again.setSelection(19);
        Ui.waitFor(() -> again.getLastVisiblePosition() == 19);
        Ui.drag(grid.findViewById(R.id.pull_refresh_grid), -600);
        Ui.waitFor(() -> again.getAdapter().getCount() == 25);
        assertEquals(25, again.getAdapter().getCount());

        // The position argument, 3, is what the intent carries; the clicked view is child 0 and
        // does not set the position.
        again.performItemClick(again.getChildAt(0), 3, 3);
        Intent pager = shadowOf(grid).getNextStartedActivity();
        assertEquals(3, pager.getIntExtra(Constants.Extra.IMAGE_POSITION, 0));
        ImagePagerActivity images = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
        ViewPager viewPager = (ViewPager) images.findViewById(R.id.pager);
        // The pager receives all 25 items and opens on the tapped position.
        assertEquals(25, viewPager.getAdapter().getCount());
        assertEquals(3, viewPager.getCurrentItem());
    }

    /** A pull that finds nothing newer, locally or on the server, keeps the grid and ends the refresh. */
    @Test
    public void pullWithNothingNewKeepsGrid() throws Exception {
        StubServer.start();
        // Opens the grid for category 2 directly, without going through the menu.
        Intent open = new Intent().putExtra("catagory", 2);
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, open).setup().get();
        final GridView view = (GridView) grid.findViewById(R.id.gridview);
        final PullToRefreshGridView pull = (PullToRefreshGridView) grid.findViewById(R.id.pull_refresh_grid);
        Ui.drag(pull, 600);
        // The first pull brings eight items for this category.
        Ui.waitFor(() -> view.getAdapter().getCount() == 8);
        Ui.drag(pull, 600);
        // Nothing newer arrives on the second pull, so the test waits for the refresh indicator to
        // stop rather than for the count to change.
        Ui.waitFor(() -> !pull.isRefreshing());
        assertEquals(8, view.getAdapter().getCount());
        assertFalse(pull.isRefreshing());
    }
}

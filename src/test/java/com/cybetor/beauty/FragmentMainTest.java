/*
 * Exercises FragmentMain against the stub server, reaching its search, product and feed fragments
 * by index in the support fragment manager. Whether a fragment is visible or hidden shows which
 * panel is on screen. The flows covered are feed loading and pull-to-refresh, search hints from
 * the server that fill the search box, a search with hits and one with none, switching to the
 * product tab, recreating the activity, and closing search with back.
 */
package com.cybetor.beauty;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanviren.cloudscan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainTest {

    /** Feed, pull-to-refresh, search hints from the server, a hint into the box, search, not found, product tab. */
    @Test
    public void feedSearchAndTabs() throws Exception {
        StubServer.start();
        final FragmentMain main = Robolectric.buildActivity(FragmentMain.class).setup().get();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // The tests depend on this order (0 search, 1 product, 2 feed); adding a fragment ahead of
        // these would shift every index.
        final Fragment feed = fragments.get(2), product = fragments.get(1), search = fragments.get(0);
        final GridView grid = (GridView) feed.getView().findViewById(R.id.gridview);
        Ui.waitFor(() -> grid.getAdapter().getCount() == 6);
        assertEquals(6, grid.getAdapter().getCount());
        // A 600-pixel downward drag from the middle starts pull-to-refresh, and the stub answers
        // with two more items, taking the count from 6 to 8.
        Ui.drag(feed.getView().findViewById(R.id.pull_refresh_grid), 600);
        Ui.waitFor(() -> grid.getAdapter().getCount() == 8);
        assertEquals(8, grid.getAdapter().getCount());

        feed.getView().findViewById(R.id.tvsearch).performClick();
        Ui.waitFor(() -> search.isVisible());
        final GridView hints = (GridView) search.getView().findViewById(R.id.search_hint);
        // The server sends thirteen hints; the one at index 4 is checked by its text.
        Ui.waitFor(() -> hints.getChildCount() == 13);
        assertEquals("车模", ((TextView) hints.getChildAt(4)).getText().toString());
        final EditText box = (EditText) search.getView().findViewById(R.id.etSearch);
        hints.performItemClick(hints.getChildAt(4), 4, 0);
        Ui.waitFor(() -> box.length() > 0);
        // The clicked hint goes into the box with a leading space, so the box reads " 车模" rather
        // than the bare word.
        assertEquals(" 车模", box.getText().toString());
        search.getView().findViewById(R.id.btnSearch).performClick();
        // A search switches back to the feed, replaces its items with the two hits and shows the
        // search text in the feed's search label.
        Ui.waitFor(() -> feed.isVisible() && grid.getAdapter().getCount() == 2);
        assertTrue(feed.isVisible());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(" 车模", ((TextView) feed.getView().findViewById(R.id.tvsearch)).getText().toString());

        feed.getView().findViewById(R.id.tvsearch).performClick();
        Ui.waitFor(() -> search.isVisible());
        // The stub server has no results for this term, so the screen shows the not-found toast
        // instead of changing the feed.
        box.setText("火星");
        search.getView().findViewById(R.id.btnSearch).performClick();
        // The toast only comes after the request returns, so the test waits for any toast before
        // reading its text.
        Ui.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.beauty_not_found), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.product_tab).performClick();
        Ui.waitFor(() -> product.isVisible());
        assertTrue(product.isVisible());
        // Switching tabs hides the feed fragment rather than removing it.
        assertTrue(feed.isHidden());
    }

    /** Recreated, as on rotation, the activity holds its three fragments once each. */
    @Test
    public void recreatedHoldsEachFragmentOnce() throws Exception {
        StubServer.start();
        // recreate() tears down and rebuilds the activity as a configuration change does; the
        // restored fragment manager must not gain a second set, so the count stays at 3.
        FragmentMain main = Robolectric.buildActivity(FragmentMain.class).setup().recreate().get();
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
    }

    /** A hint already in the box is not added again; back closes search, and a later search still runs. */
    @Test
    public void hintOnceAndBackClosesSearch() throws Exception {
        StubServer.start();
        FragmentMain main = Robolectric.buildActivity(FragmentMain.class).setup().get();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        final Fragment feed = fragments.get(2), search = fragments.get(0);
        feed.getView().findViewById(R.id.tvsearch).performClick();
        final GridView hints = (GridView) search.getView().findViewById(R.id.search_hint);
        Ui.waitFor(() -> search.isVisible() && hints.getChildCount() == 13);
        final EditText box = (EditText) search.getView().findViewById(R.id.etSearch);
        hints.performItemClick(hints.getChildAt(0), 0, 0);
        // The second click on the same hint checks that it is not appended again; the box still
        // reads " 学生".
        hints.performItemClick(hints.getChildAt(0), 0, 0);
        Ui.waitFor(() -> box.length() > 0);
        assertEquals(" 学生", box.getText().toString());

        // Back while search is open hides search and shows the feed instead of finishing the
        // activity.
        main.onBackPressed();
        Ui.waitFor(() -> feed.isVisible());
        assertTrue(search.isHidden());
        assertFalse(main.isFinishing());

        feed.getView().findViewById(R.id.tvsearch).performClick();
        Ui.waitFor(() -> search.isVisible());
        // The search runs again without any retyping, and the feed ends with the two hits.
        search.getView().findViewById(R.id.btnSearch).performClick();
        final GridView grid = (GridView) feed.getView().findViewById(R.id.gridview);
        Ui.waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(2, grid.getAdapter().getCount());
    }
}

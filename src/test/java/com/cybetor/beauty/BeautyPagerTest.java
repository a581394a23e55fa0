/*
 * Drives the beauty feed into the profile pager under Robolectric, with the stub server answering
 * every request. The first test follows a tap on the feed grid through the pager's info, tags and
 * image pages, and on to the web view that the contact label opens. The second test queues each
 * AsyncTask in a list instead of running it, so the test decides when replies arrive. That lets it
 * check that pages rebuilt while a load is still out do not fetch the same page again.
 */
package com.cybetor.beauty;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanviren.cloudscan.R;
import com.lanviren.cloudscan.virusscan.BaiduActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeautyPagerTest {

    /** A feed image opens the profile's pager with its info and pages of images; the contact label opens the web view. */
    @Test
    public void feedImageOpensProfileAndContact() throws Exception {
        StubServer.start();
        FragmentMain main = Robolectric.buildActivity(FragmentMain.class).setup().get();
        // Fragment index 2 is the feed. FragmentMainTest relies on the same order: 0 search, 1
        // product, 2 feed.
        Fragment feed = main.getSupportFragmentManager().getFragments().get(2);
        final GridView grid = (GridView) feed.getView().findViewById(R.id.gridview);
        // Six laid-out children mean the first feed page has loaded; clicking earlier would find
        // no child at position 0.
        Ui.waitFor(() -> grid.getChildCount() == 6);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Robolectric records the started intent but does not launch it, so the test builds the
        // pager from this intent itself.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BeautyPager.class.getName(), open.getComponent().getClassName());

        BeautyPager pager = Robolectric.buildActivity(BeautyPager.class, open).setup().get();
        final TextView info = (TextView) pager.findViewById(R.id.beauty_info);
        final ViewPager images = (ViewPager) pager.findViewById(R.id.pager);
        // The profile text and the image pages arrive separately in the background, so the wait
        // covers both before any assertion.
        Ui.waitFor(() -> info.length() > 0 && images.getAdapter().getCount() == 6);
        assertEquals("林晓, 22岁, 舞蹈学院学生", info.getText().toString());
        assertEquals("学生,舞蹈", ((TextView) pager.findViewById(R.id.beauty_tag)).getText().toString());
        assertEquals(6, images.getAdapter().getCount());

        pager.findViewById(R.id.beauty_contact).performClick();
        Intent contact = shadowOf(pager).getNextStartedActivity();
        // The test hands the contact intent to BaiduActivity; the shadow WebView remembers the URL
        // it was asked to load.
        BaiduActivity web = Robolectric.buildActivity(BaiduActivity.class, contact).setup().get();
        assertEquals("http://beauty.example/people/lin",
                shadowOf((WebView) web.findViewById(R.id.baidu)).getLastLoadedUrl());
    }

    /** Pages built near the end while a load is out ask for no page twice, so no image comes twice. */
    @Test
    public void pagesBuiltDuringALoadAskForNoPageTwice() throws Exception {
        StubServer.start();
        List<Runnable> requests = new ArrayList<Runnable>();
        // From here each AsyncTask goes into requests instead of running, so a reply arrives only
        // when answer drains the list.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        Intent open = new Intent().putExtra("com.cybetor.beautyshow.profile", "beauty.example/people/lin");
        BeautyPager pager = Robolectric.buildActivity(BeautyPager.class, open).setup().get();
        ViewPager images = (ViewPager) pager.findViewById(R.id.pager);
        // After the first batch of replies the adapter holds 4 pages. Moving to index 3, the last
        // page, makes the pager build pages near the end, and that is what sends the next load.
        answer(requests);
        assertEquals(4, images.getAdapter().getCount());
        images.setCurrentItem(3, false);
        // Idling lets the pager build the pages around item 3, which is when any further request
        // gets queued.
        shadowOf(Looper.getMainLooper()).idle();
        answer(requests);
        // Six pages means the second load was applied once; a duplicate request would have
        // appended its images a second time.
        assertEquals(6, images.getAdapter().getCount());
    }

    /** Runs the requests sent so far, then hands their replies to the screen. */
    private static void answer(List<Runnable> requests) {
        // The loop checks for emptiness again after each run, so a request queued by a running
        // request is also drained, in arrival order.
        while (!requests.isEmpty()) {
            requests.remove(0).run();
        }
        // AsyncTask results are posted to the main looper, so idling it applies the replies to the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Builds HandleActivity and checks that the view nat holds exactly one child, a text view reading
 * "Ad 64918".
 */
package com.lanviren.cloudscan;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HandleActivityTest {
    @Test
    public void showsThePlaceholderAdInNat() {
        HandleActivity activity = Robolectric.buildActivity(HandleActivity.class).setup().get();
        ViewGroup nat = activity.findViewById(R.id.nat);
        assertEquals(1, nat.getChildCount());
        assertEquals("Ad 64918", ((TextView) nat.getChildAt(0)).getText().toString());
    }
}

/*
 * Checks that the grid layout manager keeps its preferred column count until the view is first
 * laid out, and that afterwards only a large screen configuration gets more columns, even though
 * both views are three times the screen width.
 */
package com.dorvania.ZikosAppsDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Applies the resource qualifiers before the activity is built so that its resources use them,
     * then returns the span count read after a real layout pass.
     */
    private int spanCount(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // Three times the screen width, so a normal screen keeping two columns shows that width
        // alone does not raise the count.
        int width = 3 * ScreenUtils.getScreenWidth(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // not laid out yet: the preferred count
        assertEquals(2, ((GridLayoutManager) view.getLayoutManager()).getSpanCount());
        // Running the queued main-looper work performs the layout; the width check confirms the
        // layout params took effect before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, view.getWidth());
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    public void aLargeScreenGetsMoreColumnsAfterLayoutAndANormalOneThePreferredCount() {
        assertTrue(spanCount("large") > 2);
        assertEquals(2, spanCount("normal"));
    }
}

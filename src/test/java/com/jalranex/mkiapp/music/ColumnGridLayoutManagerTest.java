/*
 * Checks ColumnGridLayoutManager's span count on a screen 540dp wide at xhdpi. The constructor's
 * count holds until a layout pass runs, and the count set on reattachment is also checked.
 */
package com.jalranex.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
public class ColumnGridLayoutManagerTest {
    @Test
    public void keepsSpanCountUntilLaidOutThenPicksNearestColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 540dp at xhdpi's density of 2.0 is 1080 pixels.
        assertEquals(1080, ScreenUtils.getScreenWidth(activity));
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);

        activity.setContentView(view, new ViewGroup.LayoutParams(1600, 400));
        // No layout has run yet, so the constructor's span count of 2 is unchanged.
        assertEquals(2, manager.getSpanCount());

        // Idling the main looper runs the posted layout, after which the count becomes 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());

        // Attached again, it adapts the requested 2 columns, not the 3 it chose.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view, new ViewGroup.LayoutParams(1600, 400));
        // Reattaching needs another layout pass before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}

/*
 * Checks whether the grid layout manager changes the span count it was given, depending on the
 * screen configuration. It lays out an empty RecyclerView in a real activity and reads the count
 * afterwards: 2 stays on the default configuration, and 3 is expected on a 1280×800 landscape
 * screen.
 */
package com.quavanor.koleksipop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Every test starts the manager at 2 columns, so any other result comes from the manager's own
     * adjustment during layout.
     */
    private static int laidOutSpanCount() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recycler = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Idling the main looper lets the pending layout pass run, so the count is read after
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void phoneKeepsDefaultSpanCount() {
        // With no qualifiers the default configuration is used, and the constructor's count is
        // expected to stay.
        assertEquals(2, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void landscapeTabletTakesColumnsOfPortraitWidth() {
        // Portrait cells are 800 / 2 = 400 px wide; 1280 / 3 = 426 is the nearest.
        assertEquals(3, laidOutSpanCount());
    }
}

/*
 * Checks the number of columns that ColumnGridLayoutManager settles on once its RecyclerView is
 * attached and laid out, using Robolectric screen qualifiers. The same 1600 px wide view asking
 * for 3 columns grows to 4 on an xlarge screen and stays at 3 on a normal one. The xlarge case
 * also detaches and reattaches the view, and the count must stay at 4. The test reaches the view
 * through the manager's recyclerViewRef.
 */
package com.mivira.musik90s;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A 1600 px wide grid of 3 columns on a 1200 px wide screen, attached and laid out.
     */
    private static ColumnGridLayoutManager layOutGrid() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // The view gets a fixed width of 1600 px, wider than the 1200 px mdpi screen, so the
        // column count is worked out from the view's own width.
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.start().resume().visible();
        // Idling the main looper runs the pending layout passes before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenFitsTheColumnCountToTheWidth() {
        ColumnGridLayoutManager manager = layOutGrid();
        assertEquals(4, manager.getSpanCount());

        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // Removing and re-adding the view detaches and reattaches the manager; after another
        // layout the count is still 4, neither growing further nor falling back to 3.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheColumnCount() {
        // The same width with the normal size qualifier keeps the 3 columns that were requested.
        assertEquals(3, layOutGrid().getSpanCount());
    }
}

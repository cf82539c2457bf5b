package com.ixlerel.dev5820.app776016;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class ColumnGridLayoutManagerTest {

    /** The theme's grid is 320dp wide, so each of 2 base columns aims at 160 px. */
    @Test
    public void laidOutGridTakesTheColumnCountClosestToTheThemesColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        ColumnGridLayoutManager wide = addGrid(root, 1000);
        ColumnGridLayoutManager narrow = addGrid(root, 300);
        activity.setContentView(root);
        // Running the main looper lets the posted layout pass happen before the span counts are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // 1000 px: 5 columns of 200 px and 7 of 142 px are farther from 160 than 6 of 166 px.
        assertEquals(6, wide.getSpanCount());
        // 300 px: 2 columns of 150 px come closest; a grid never drops below its base count.
        assertEquals(2, narrow.getSpanCount());

        // Detached and attached again, the wide grid works its count out from the base of 2 again.
        View recycler = root.getChildAt(0);
        root.removeView(recycler);
        root.addView(recycler, 0);
        // Reattaching only requests a new layout, so the looper must run again before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, wide.getSpanCount());
    }

    /**
     * Each grid starts from a base of 2 columns and is a fixed 100 px high, so only its width
     * decides the span count.
     */
    private static ColumnGridLayoutManager addGrid(LinearLayout root, int widthPx) {
        RecyclerView recycler = new RecyclerView(root.getContext());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(root.getContext(), 2);
        recycler.setLayoutManager(manager);
        root.addView(recycler, new LinearLayout.LayoutParams(widthPx, 100));
        return manager;
    }
}

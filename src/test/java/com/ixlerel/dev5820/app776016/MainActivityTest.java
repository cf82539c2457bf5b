/*
 * Launches the main activity, checks that its list offers four screens with the
 * Audioplayer_1591466730_b07a40a5d9 title in the third row, and checks that clicking that row
 * starts that activity.
 */
package com.ixlerel.dev5820.app776016;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsThePlayerScreensAndOpensThePickedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is read as the first child of the content frame, so this test expects the
        // activity to set a ListView directly as its content.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(4, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audioplayer_1591466730_b07a40a5d9_activity_title), list.getAdapter().getItem(2));

        // The clicked view is null; the position and the id are both 2, the row whose title was
        // just checked.
        list.performItemClick(null, 2, 2);

        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1591466730_b07a40a5d9.class.getName(), opened.getComponent().getClassName());
    }
}

/*
 * Checks, on a 1920 by 1080 dp landscape screen, how many columns the grid manager reports. The
 * count given to its constructor holds until the view has been laid out, and then a count worked
 * out from the width takes over. After the view is attached again, portrait reports the
 * constructor's 3 and landscape keeps the count it had.
 */
package com.music.psalms5;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The mdpi qualifier makes one dp equal one pixel, so the 1920 dp screen width comes back from
 * getWidth as 1920.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView view = new RecyclerView(activity);
    /**
     * 3 is the count reported before any layout has given the view a width, and again in portrait.
     */
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);

    /** Shows the grid in the activity's window; its width is known after the first layout. */
    private void show() {
        view.setLayoutManager(manager);
        // The tests show the width is still 0 right after this call; the layout pass only runs
        // once the main looper is idled.
        activity.setContentView(view);
    }

    /** Takes the grid out of its window and puts it back, as a list shown again. */
    private void attachAgain() {
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and adding the view detaches it from the window and attaches it again, and the
        // RecyclerView passes both steps to its layout manager.
        parent.removeView(view);
        parent.addView(view);
    }

    @Test
    public void countWaitsForTheFirstLayout() {
        show();
        assertEquals(0, view.getWidth());
        assertEquals(3, manager.getSpanCount());

        // Idling runs the pending layout, which gives the view the full 1920 pixel width and moves
        // the count from 3 to 5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1920, view.getWidth());
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void landscapePicksTheNearestColumnWidthAndPortraitKeepsTheCount() {
        show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());

        // Only the configuration changes here and no layout is run; the count that follows is the
        // one seen after attaching again.
        RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-port");
        attachAgain();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void attachingAgainKeepsTheCount() {
        show();
        shadowOf(Looper.getMainLooper()).idle();
        // Attaching again with the same configuration leaves the 5 columns found at layout.
        attachAgain();
        assertEquals(5, manager.getSpanCount());
    }
}

package com.music.psalms5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts the span count to keep the span 
 * width approximately equal to the total screen width divided by the 
 * span count defined for the smallest screen dimension.
 * This means column width adjusts to screen width (landscape/portrait)
 * but for those calculations it is assumed that there are spanCount columns. 
 * For example, if the span is too large so that the columns are slightly too
 * wide, it will instead make a whole extra column fit.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps the manager from holding the RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
        new WeakReference<RecyclerView>(null);
    
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutListener 
        implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself so it runs only once per registration. Before
                // JELLY_BEAN the removal method has the older name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager())
                .setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;

        RecyclerView recyclerView = recyclerViewRef.get();

        // With no attached view the given count is returned unchanged.
        if (recyclerView != null) {
            // RecyclerView width can be zero while loading for the first time
            if (recyclerView.getWidth() == 0) {
                // register a listener and recompute span count later
                recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            }
            else {
                int widthPx = 0;
                int extraColumns = 0;
                int prevDifference = Integer.MAX_VALUE;
                int minDifference = Integer.MAX_VALUE;
                int newSpanCount = spanCount;
                Context context = recyclerView.getContext();
                if (DisplayUtils.isLandscape(context)) {
                    // Column width is now for portrait mode. When in landscape,
                    // want to divide the same column width into the span count
                    // to find a new, approximate, span count for landscape.
                    widthPx = recyclerView.getWidth();
                    // Goal width = smallest screen dimension / spanCount. Example: with smallest
                    // 1080 and spanCount 3 the goal is 360 px. On a 1920 px wide view, 3 columns
                    // gives 640 (diff 280), 4 gives 480 (diff 120), 5 gives 384 (diff 24) and 6
                    // gives 320 (diff 40). The difference rose, so the loop stops and result is 5.
                    int goalColumnWidthPx = DisplayUtils.getSmallestScreenDimension(context)/spanCount;
                    // This tries spanCount through spanCount+8 and stops once the difference
                    // grows. Column width only shrinks as the count rises, so after a rise the
                    // difference cannot improve.
                    while (extraColumns < 9) {
                        newSpanCount = spanCount + extraColumns;

                        int newColumnWidthPx = widthPx/newSpanCount;

                        int difference = goalColumnWidthPx - newColumnWidthPx;
                        if (difference < 0) {
                            difference = -difference;
                        }

                        if (difference < minDifference) {
                            minDifference = difference;
                            result = newSpanCount;
                        }
                        else if (difference > prevDifference) {
                            break;
                        }
                        prevDifference = difference;

                        extraColumns++;
                    }
                }
                else {
                    // In portrait the requested span count is kept as is.
                    widthPx = recyclerView.getWidth();
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
    }
}

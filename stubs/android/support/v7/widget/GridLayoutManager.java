/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry here serves:
 * it keeps the span count, set from the constructor through setSpanCount as the real one does.
 * It lays out no items.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // The library rejects counts below 1, but this stub keeps any count.
        this.spanCount = spanCount;
    }
}

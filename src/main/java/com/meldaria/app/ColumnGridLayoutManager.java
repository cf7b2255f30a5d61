package com.meldaria.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager, dessen Spaltenzahl sich nach der Breite der RecyclerView richtet
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the desired count as passed to setSpanCount. The computed count is set on the grid
     * alone, so each attach starts again from the desired count.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /*
     * Sets the span count and remembers it as the desired count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Save a weak reference to the recycler view and set a span count computed from the
     * desired one.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The recycler view reference must be stored first, because computeSpanCount returns its
        // argument unchanged when there is none.
        super.setSpanCount(this.computeSpanCount(spanCount));
    }

    /*
     * Remove the recycler view reference.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Computes a span count, starting from the desired count, whose column width comes closest
     * to the screen width divided by the desired count. If the recycler view has not been laid
     * out yet, the computation is repeated after the next layout.
     */
    protected final int computeSpanCount(int spanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return spanCount;
        // Width is 0 until the first layout. The count is then left as is and recomputed by
        // SpanCountUpdater once layout has run.
        if (recyclerView.getWidth() == 0) {

            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        final boolean adaptRowCountToAspectRatioProportions =
                DisplayUtils.isAdaptiveGrid(context);
        if (adaptRowCountToAspectRatioProportions) {
            final int columnRange = 9;
            // spanCount must be positive. Example: screen width 1000 and spanCount 2 give a target
            // of 500. A recycler width of 1600 gives 800 (diff 300), then 533 (diff 33), then 400
            // (diff 100, rising), so the result is 3.
            final int minTileWidth =
                    DisplayUtils.getScreenWidth(context) / spanCount;
            int retVal = spanCount;
            int diff = Integer.MAX_VALUE;
            int oldDiff = Integer.MAX_VALUE;
            // Tries at most 9 counts, all at least the desired one, so the result is never below
            // spanCount.
            for(int col = spanCount; col < spanCount + columnRange; col++) {
                int itemWidth = recyclerView.getWidth() / col;
                int newDiff = Math.abs(itemWidth - minTileWidth);
                if(newDiff < diff) {
                    diff = newDiff;
                    retVal = col;
                } else if (newDiff > oldDiff) {
                    break; // Magnitude of difference is increasing, no longer a local minimum.
                }
                oldDiff = newDiff;
            }
            return retVal;
        } else {
            return spanCount;
        }
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. The listener is removed before
            // setSpanCount so the relayout it triggers doesn't run it again.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}

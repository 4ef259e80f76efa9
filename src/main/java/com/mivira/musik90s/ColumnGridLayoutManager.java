/*
 * Adapts a grid's column count to the width of the RecyclerView it is attached to. setSpanCount
 * records a base count, and on attach, or after the first layout if the view has no width yet,
 * calculateSpanCount derives the count the grid actually uses. The derived count goes straight to
 * the superclass, so the stored base stays unchanged across recalculations.
 */
package com.mivira.musik90s;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Set only while attached to a window and cleared on detach; while empty, calculateSpanCount
     * returns the base count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Base count from setSpanCount; the grid's applied count may be larger.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The result bypasses setSpanCount, so a later recalculation starts from the base count.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Picks the column count whose column width is closest to the
     * screen width divided by the given span count.
     */
    protected final int calculateSpanCount(int spanCount) {
        int result = spanCount;
        RecyclerView view = this.recyclerViewRef.get();
        if (view == null) {
            return result;
        }
        // A width of zero means the view has not been laid out yet, so the count is worked out
        // again once a layout pass has run.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountRefresher(view));
            return result;
        }
        Context context = view.getContext();
        // On screens that are not large, the base count is kept.
        if (DisplayUtils.isLargeScreen(context)) {
            int recyclerWidth = view.getWidth();
            int averageColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int bestDeviation = Integer.MAX_VALUE;
            result = spanCount;
            int previousDeviation = Integer.MAX_VALUE;
            // Tries the base count up to base plus eight, stopping once deviation rises. For
            // example, screen 1200, base 4 and view 1800 give a target of 300: 4 columns give 150,
            // 5 give 60, 6 give 0, and 7 give 43, which is rising, so the result is 6.
            for (int i = 0; i < 9; i++) {
                int numberOfColumns = spanCount + i;
                int deviation = Math.abs(recyclerWidth / numberOfColumns - averageColumnWidth);
                if (deviation < bestDeviation) {
                    result = numberOfColumns;
                    bestDeviation = deviation;
                } else if (deviation > previousDeviation) {
                    break;
                }
                previousDeviation = deviation;
            }
        }
        return result;
    }

    /**
     * Removes itself on its first call, so it recomputes only once per registration.
     */
    protected final class SpanCountRefresher implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountRefresher(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below API 16 only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}

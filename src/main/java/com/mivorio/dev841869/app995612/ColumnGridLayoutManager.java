/*
 * Keeps a grid's column count matched to the width of the RecyclerView it is attached to. On each
 * attach it recomputes from the count it was created with, not from the current one; if the view
 * has no width yet, a one-shot global layout listener repeats the computation after layout. The
 * count changes only when DisplayUtils.isTablet is true; otherwise the requested count stays.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span last passed to setSpanCount.
     */
    protected int spanCount;
    /** The span count the grid was made with; each attach recomputes from it. */
    private final int requestedSpanCount;
    /**
     * Weak so this manager does not keep a detached view alive; cleared on detach, after which
     * calculateSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        requestedSpanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs only once; API levels below 16 have
            // only the older method name.
            if (Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(requestedSpanCount));
        }
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount; // unchanged
        }
        int width = recyclerView.getWidth();
        int newSpanCount = spanCount;
        // A zero width means layout has not run, so the count stays as requested until the
        // listener recomputes it.
        if (width == 0) {
            // width not yet initialized, so update it once it's available
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isTablet(context)) { // tablet
                width = recyclerView.getWidth();
                // Example: a view 1200 px wide, reference width 800 and requested count 2 give a
                // target column of 400; count 2 gives 600 (diff 200), 3 gives 400 (diff 0), 4
                // gives 300 (diff 100, above the previous 0), so the loop stops and 3 is used.
                // spanCount must be at least 1 for these divisions.
                int contentBasedWidth = DisplayUtils.getGridReferenceWidth(context) / spanCount;
                int previousDiff = Integer.MAX_VALUE;
                int minDiff = Integer.MAX_VALUE;
                newSpanCount = spanCount;
                // try up to 9 span counts from the given one, stopping once the column width moves away
                for (int i = 0; i < 9; i++) {
                    int aSpanCount = spanCount + i;
                    int diff = Math.abs((width / aSpanCount) - contentBasedWidth);
                    if (diff < minDiff) {
                        minDiff = diff;
                        newSpanCount = aSpanCount;
                    } else if (diff > previousDiff) {
                        break;
                    }
                    previousDiff = diff;
                }
            } else {
                width = recyclerView.getWidth();
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // adapt the span count now that the view is known
        setSpanCount(calculateSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}

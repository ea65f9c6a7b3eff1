/*
 * A grid layout manager that, on tablets, raises the column count so that each cell is close to
 * the width it would have if the starting count were spread over the full screen. The count is
 * recomputed when the manager is attached to a RecyclerView. If the view has no width yet, a
 * one-time layout listener recomputes it once layout is done. The view is held through a weak
 * reference, which is cleared on detach.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Updated on every setSpanCount, so a later recompute starts from the last computed count
     * rather than the one given to the constructor.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    /**
     * Tries at most nine counts, from the starting count upward, and stops at the first rise in
     * error. For example, with a 1200-wide screen, a starting count of 3 (ideal cell 400) and a
     * 2000-wide view: 3 gives a delta of 266, 4 gives 100, 5 gives 0, and 6 gives 67, which is
     * higher than before, so 5 is returned. Phones and views that are not attached keep the
     * starting count.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        final RecyclerView view = recyclerRef.get();
        if (view == null) {
            return defaultSpanCount;
        } else {
            if (view.getWidth() == 0) {
                // A width of 0 means the view has not been laid out yet, so the starting count is
                // used until the listener recomputes it after layout.
                view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
                return defaultSpanCount;
            } else {
                final Context context = view.getContext();
                if (ScreenUtils.isTablet(context)) {
                    int minDeltaWidth = Integer.MAX_VALUE;
                    final int maxSpanDelta = 9;
                    int previousDeltaWidth = Integer.MAX_VALUE;
                    int optimalSpanCount = defaultSpanCount;
                    final int viewWidth = view.getWidth();
                    final int idealCellWidth = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
                    for (int spanCount = defaultSpanCount; spanCount < defaultSpanCount + maxSpanDelta; spanCount++) {
                        final int deltaWidth = Math.abs((viewWidth / spanCount) - idealCellWidth);
                        if (deltaWidth < minDeltaWidth) {
                            minDeltaWidth = deltaWidth;
                            optimalSpanCount = spanCount;
                        } else if (deltaWidth > previousDeltaWidth) {
                            return optimalSpanCount;
                        }
                        previousDeltaWidth = deltaWidth;
                    }
                    return optimalSpanCount;
                } else {
                    return defaultSpanCount;
                }
            }
        }
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the name used before API 16. Removing the listener
            // first makes it run only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Casts the view's current layout manager, so it must be a GridLayoutManager when
            // layout runs. The count is computed from the outer manager's spanCount.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}

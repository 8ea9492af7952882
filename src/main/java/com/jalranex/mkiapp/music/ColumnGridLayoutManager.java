package com.jalranex.mkiapp.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that adapts the number of
 * columns according to the recyclerview width
 * and the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // We use a WeakReference in order to make sure that
    // we will not cause a memory leak.
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * The requested span count, set through the setSpanCount override. The adapted count goes to
     * GridLayoutManager alone, so adapting again starts from the requested count.
     */
    protected int spanCount;

    /**
     * A one-shot listener: on the first layout it removes itself, then recomputes the span count
     * once the width is known.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // removeOnGlobalLayoutListener only exists from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return spanCount;
        }

        // Width is 0 before the first layout pass.
        if (view.getWidth() == 0) {
            // View dimensions will only be set shortly after the layout stage or so.
            // But we're called at the start, so work around this.
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return spanCount;
        }

        Context context = view.getContext();
        if (ScreenUtils.shouldAdaptColumns(context)) {
            // The span count must be positive here, because the screen width is divided by it.
            int minDifference = Integer.MAX_VALUE,
                    lastDifference = Integer.MAX_VALUE,
                    newSpanCount = spanCount,
                    // Target column width: the screen width split into the requested columns.
                    columnWidth = ScreenUtils.getScreenWidth(context) / spanCount,
                    actualColumnWidth,
                    difference;

            // Try up to nine more columns and keep the count whose width is closest to the target.
            for (int i = 0; i < 9; ++i, lastDifference = difference) {
                actualColumnWidth = view.getWidth() / (spanCount + i);
                difference = Math.abs(actualColumnWidth - columnWidth);

                // Column width only shrinks as columns are added, so the search stops once the gap
                // starts growing. For example, screen 1080, span 2 (target 540), view 1600: 800
                // gives 260, 533 gives 7, 400 gives 140, so 3 columns are used.
                if (difference < minDifference) {
                    minDifference = difference;
                    newSpanCount = spanCount + i;
                }
                else if (difference > lastDifference) {
                    break;
                }
            }

            spanCount = newSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        int newSpanCount = this.computeSpanCount(this.spanCount);
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns the count it is given unchanged.
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}

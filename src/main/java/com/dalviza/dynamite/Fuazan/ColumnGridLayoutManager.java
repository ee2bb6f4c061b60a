package com.dalviza.dynamite.Fuazan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adapts its span count to the width of the
 * {@link RecyclerView} it is attached to.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Mirrors the span count last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor; every recomputation starts from it.
     */
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }

    /**
     * Computes the span count that makes the columns of the attached
     * {@link RecyclerView} as close as possible to the screen width divided
     * by the given span count.
     *
     * @param defaultColumnSpanCount - the span count to start from and to fall
     *                               back to when no other can be computed.
     * @return the column span.
     */
    protected final int computeSpanCount(int defaultColumnSpanCount) {
        int spanCount = defaultColumnSpanCount, minDeltaInPixels = Integer.MAX_VALUE;
        int prevDeltaInPixels = Integer.MAX_VALUE, deltaInPixels = minDeltaInPixels;
        RecyclerView rv = recyclerView.get();

        if (rv == null) {
            return spanCount;
        }
        // Width 0 means no layout yet. The default is returned now and recomputed once the
        // listener fires.
        if (rv.getWidth() == 0) {
            // The RecyclerView's measurements have not been laid out yet, so try again later.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));

            return spanCount;
        } else {
            Context context = rv.getContext();

            // Only large screens are adapted; elsewhere the default span count is returned
            // unchanged.
            if (DisplayUtils.isLargeScreen(context)) {
                final int maxColumnsToTry = 9, columnWidthInPixels =
                        rv.getWidth();
                // Uses the local spanCount, which equals defaultColumnSpanCount. Example: with a
                // 1200 px screen and a default of 2, the target is 600. In an 1800 px view, 2
                // columns give a delta of 300, 3 give 0 and 4 give 150. The loop stops at 4
                // because the delta rose, and 3 is chosen.
                int targetColumnWidthInPixels =
                        DisplayUtils.getScreenWidthInPixels(context) / spanCount;

                // Tries at most nine counts, from the default to the default plus 8, and stops at
                // the first rise in delta.
                for (int i = 0; i < maxColumnsToTry; i++) {
                    int columnSpanCount = defaultColumnSpanCount + i;
                    int columnWidthMinusTargetColumnWidthInPixels = Math.abs(
                            columnWidthInPixels / columnSpanCount - targetColumnWidthInPixels);

                    if (columnWidthMinusTargetColumnWidthInPixels < minDeltaInPixels) {
                        deltaInPixels = minDeltaInPixels =
                                columnWidthMinusTargetColumnWidthInPixels;
                        spanCount = columnSpanCount;
                    } else if (columnWidthMinusTargetColumnWidthInPixels > prevDeltaInPixels) {
                        break;
                    } else {
                        deltaInPixels = columnWidthMinusTargetColumnWidthInPixels;
                    }
                    prevDeltaInPixels = deltaInPixels;
                }
            }

            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerView = new WeakReference<>(view);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Holds a strong reference to the view until the listener fires once.
            RecyclerView rv = recyclerView;

            // At this point the view is measured or laid out and can report width or height.
            // Retry the layout computation.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) rv.getLayoutManager()).
                    setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}

package com.dorvania.ZikosAppsDev;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        // recompute the span count once the view has been laid out
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so each deferred computation fires only once.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Computes how many columns there could be if using preferred column count
     */
    protected final int computeSpanCount(int preferredColumnCount) {

        // A weak reference, so the manager does not keep a detached RecyclerView alive. It is null
        // outside the attach/detach window, and the preferred count is then returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return preferredColumnCount;
        // the width is not known before the first layout pass
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return preferredColumnCount;
        }
        Context context = recyclerView.getContext();

        int actualColumnCount = preferredColumnCount;
        if (ScreenUtils.isLargeScreen(context)) {
            int viewWidth = recyclerView.getWidth();
            // pixels per column when the screen width is shared by
            // `preferredColumnCount` columns
            int preferredTrackWidth = ScreenUtils.getScreenWidth(context)/preferredColumnCount;

            int prevColumnCount = preferredColumnCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            // try from preferredColumnCount up to preferredColumnCount+8 and stop
            // as soon as the difference starts growing again
            for (int i = 0; i < 9; i++) {
                int columnCount = preferredColumnCount + i;
                int diff = Math.abs(viewWidth / columnCount - preferredTrackWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    prevColumnCount = columnCount;
                } else if (diff > lastDiff) {
                    actualColumnCount = prevColumnCount;
                    break;
                }
                lastDiff = diff;
                actualColumnCount = prevColumnCount;
            }
        }

        return actualColumnCount;
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    // need to maintain an internal reference to the grid span

    protected int columnCount;

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);
        // A span count set from outside is kept as the preferred count that later recomputations
        // on attach or layout start from.
        this.columnCount = columnCount;
    }

}

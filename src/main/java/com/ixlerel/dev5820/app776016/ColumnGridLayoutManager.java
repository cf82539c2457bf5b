/*
 * Adapts a GridLayoutManager so each column stays close to the theme's grid width divided by the
 * requested span count, adding columns on wide screens. The requested count is kept apart from the
 * count actually applied, so it can be recomputed whenever the manager is attached. If the
 * RecyclerView has no width yet, a one-shot global layout listener redoes the computation once
 * layout gives it one.
 */
package com.ixlerel.dev5820.app776016;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * The caller's requested base count, never the computed one.
	 */
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Example: grid width 600 with a base of 2 gives a target of 300 per column. At view width
	 * 1000, 2 columns give 500 (off by 200) and 3 give 333 (off by 33). 4 give 250 (off by 50),
	 * which is worse than the previous step, so it returns 3. Without flexible columns, or with no
	 * attached view, the base count is returned unchanged.
	 */
	final protected int computeSpanCount(int spanCount) {
		RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null)
			return spanCount;
		if (recyclerView.getWidth() == 0) {
			// not laid out yet, recompute once the width is known
			ViewTreeObserver.OnGlobalLayoutListener listener = new ColumnLayoutListener(recyclerView);
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
			return spanCount;
		}
		final Context context = recyclerView.getContext();
		if (ThemeUtils.hasFlexibleColumns(context)) {
			final int width = recyclerView.getWidth();
			final int gridWidth = ThemeUtils.getGridWidth(context);
			final int avgw = gridWidth / spanCount;
			// try up to 9 extra columns, stop once the column width drifts away from the target
			int prevDelta = Integer.MAX_VALUE, mindelta = Integer.MAX_VALUE, bestSpanCount = spanCount;
			for (int i = 0; i < 9; i++) {
				int nc = spanCount + i;
				int w = width / nc;
				int delta = Math.abs(w - avgw);
				if (delta < mindelta) {
					mindelta = delta;
					bestSpanCount = nc;
				} else if (delta > prevDelta) {
					return bestSpanCount;
				}
				prevDelta = delta;
			}
			return bestSpanCount;
		} else {
			return spanCount;
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		// Goes through super so the computed count does not overwrite the stored base count.
		super.setSpanCount(computeSpanCount(spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		// With the reference cleared, computeSpanCount returns the base count until the manager is
		// attached again.
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps the base count for later recomputation; computed counts are set through
		// super.setSpanCount, so they never replace it.
		this.spanCount = spanCount;
	}
	
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;
		
		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
	    @SuppressWarnings("deprecation")
		@Override
	    public final void onGlobalLayout() {
	    	final View view = recyclerView;
	        // The listener removes itself first, so it runs once. Before Jelly Bean the removal
	        // method had a different name.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        else
	            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        
	        // If the width is still 0, computeSpanCount registers a fresh listener and keeps
	        // waiting.
	        ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
	    }
	}
}

/*
 * Gives every grid cell the same inset on all four sides, converting the spacing from dp to pixels
 * once at construction.
 */
package com.quavefen.jenniesolosongs;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Spaces grid cells apart: half the spacing on each side of every cell, so neighbours are a whole
 * spacing apart.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        // For example, 8dp at density 2.0 is 16px, which gives 8px per side; an odd total is
        // rounded, so 9px gives 5.
        halfSpacing = Math.round(px / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Outer cells get only half the spacing at the grid's edges, unless the RecyclerView's own
        // padding adds the rest.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}

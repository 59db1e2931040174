/*
 * Adds the same spacing on all four sides of each RecyclerView item, reading the spacing once, in
 * pixels, from a dimension resource.
 */
package com.garrerex.androidworkweb.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 给 RecyclerView 的每一项四周加上同样大小的空隙。
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
    private final int itemOffset;

    public ItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        itemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Neighbouring items each add their own offset, so the gap between two items is twice the
        // value while the outer edge gets it once.
        outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
    }
}

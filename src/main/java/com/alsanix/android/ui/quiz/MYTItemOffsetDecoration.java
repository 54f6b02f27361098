/*
 * The dimension resource is converted to pixels once, in the constructor. getItemOffsets then
 * gives every item that value on all four sides. For example, with 8px items sit 8px from the
 * list's edge and 16px from each other.
 */
package com.alsanix.android.ui.quiz;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same offset on every side of each item, so neighbouring items are two offsets apart.
 */
public class MYTItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int mItemOffset;

    public MYTItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        mItemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}

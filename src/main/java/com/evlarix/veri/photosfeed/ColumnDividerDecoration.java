/*
 * Draws two fixed vertical divider strips over a RecyclerView, at x positions leftX and rightX,
 * each dividerWidth pixels wide and reaching the list's bottom; item layout is not changed.
 */
package com.evlarix.veri.photosfeed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ColumnDividerDecoration extends RecyclerView.ItemDecoration {

    int dividerWidth;
    Drawable divider;
    int leftX;
    int rightX;

    public ColumnDividerDecoration(int height, int size, int leftX, int rightX, Drawable divider) {
        super();
        this.divider = divider;
        this.leftX = leftX;
        this.rightX = rightX;
        this.dividerWidth = size;
    }

    /**
     * Leaves outRect as given, so no space is reserved and the strips paint over item content.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn for zero or one items.
        if (state.getItemCount() > 1) {
            int top = 0;
            // Child 0 is the first attached view, not necessarily adapter item 0; in a 1080px-wide
            // list, a child wider than 540px moves both strips' top edge to that child's bottom.
            View firstChild = parent.getChildAt(0);
            // a full-width first item pushes the dividers below it
            if (firstChild.getWidth() > parent.getWidth() / 2) {
                top = firstChild.getBottom();
            }

            divider.setBounds(leftX, top, leftX + dividerWidth, parent.getHeight());
            divider.draw(c);

            divider.setBounds(rightX, top, rightX + dividerWidth, parent.getHeight());
            divider.draw(c);
        }
    }
}

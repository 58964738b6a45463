/*
 * Reserves one pixel under each row through getItemOffsets and paints a rectangle into that gap in
 * onDraw, so the row itself does not cover the line.
 */
package com.lanravex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1px divider after every row but the last of a vertical list, starting leftMargin px from
 * the left edge.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    static final int DIVIDER_COLOR = 0x1F000000;

    final float leftMargin;
    final Paint paint = new Paint();

    public ListDividerDecoration(Context context, int orientation, float leftMargin) {
        this.leftMargin = leftMargin;
        paint.setColor(DIVIDER_COLOR);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row, the last one included, gets the 1 px bottom offset, even though no line is
        // drawn under the last.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // getChildCount counts only attached views, so the skipped child is the last one laid out.
        // That is not necessarily the adapter's final item.
        int childCount = parent.getChildCount();
        // No line after the last row.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            float left = parent.getPaddingLeft() + leftMargin;
            float right = parent.getWidth() - parent.getPaddingRight();
            // Adding bottomMargin and translationY makes the line follow the row's laid-out bottom
            // edge and move with the row whenever it is translated.
            float top = child.getBottom() + params.bottomMargin + child.getTranslationY();
            c.drawRect(left, top, right, top + 1, paint);
        }
    }
}

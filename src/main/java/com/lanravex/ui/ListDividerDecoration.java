package com.lanravex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1px divider after every row but the last. In a vertical list the line starts leftMargin
 * px from the left edge.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    static final int DIVIDER_COLOR = 0x1F000000;

    final int orientation;
    final float leftMargin;
    final Paint paint = new Paint();

    public ListDividerDecoration(Context context, int orientation, float leftMargin) {
        this.orientation = orientation;
        this.leftMargin = leftMargin;
        paint.setColor(DIVIDER_COLOR);
        paint.setStyle(Paint.Style.FILL);
    }

    boolean isVertical() {
        return orientation == android.support.v7.widget.LinearLayoutManager.VERTICAL;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isVertical()) {
            outRect.set(0, 0, 0, 1);
        } else {
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        // No line after the last row.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (isVertical()) {
                float left = parent.getPaddingLeft() + leftMargin;
                float right = parent.getWidth() - parent.getPaddingRight();
                float top = child.getBottom() + params.bottomMargin + child.getTranslationY();
                c.drawRect(left, top, right, top + 1, paint);
            } else {
                float top = parent.getPaddingTop();
                float bottom = parent.getHeight() - parent.getPaddingBottom();
                float left = child.getRight() + params.rightMargin + child.getTranslationX();
                c.drawRect(left, top, left + 1, bottom, paint);
            }
        }
    }
}

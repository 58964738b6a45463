/*
 * Draws a row of dots that follows a ViewPager: setViewPager reads the current item and registers
 * a listener that stores each newly selected position and redraws. onMeasure and onDraw both take
 * the dot count from the pager's adapter, so no dots appear until a pager with an adapter is
 * attached.
 */
package com.lanravex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of the pager's adapter; the current page's dot is filled, the others outlined.
 */
public class CirclePageIndicator extends View {

    static final int DOT_COLOR = 0xFF1E5AA8;

    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float radius;

    ViewPager viewPager;
    int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // A 4 dp radius in pixels; at density 2.0 it is 8 px.
        radius = 4 * density;

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(DOT_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline is 1 dp wide.
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(DOT_COLOR);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // The wanted width depends on the page count, which is zero until a pager is set, so the
        // view must be measured again.
        requestLayout();
        invalidate();
    }

    int getPageCount() {
        if (viewPager == null) return 0;
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot is two radii wide with a two-radius gap between dots, plus 2 px. With 3 pages,
        // radius 8 and no padding: 48 + 32 + 2 = 82 px. Math.max keeps the gap term at zero when
        // there are no pages.
        int wantedWidth = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * 2 * radius + Math.max(count - 1, 0) * radius * 2 + 2);
        int wantedHeight = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) return;

        // Dots are 2 radii wide with 2 radii between them, centred in the view.
        float spacing = 4 * radius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // startX centres the row. With width 82, 3 dots and radius 8, spacing is 32 and startX =
        // (82 - 64) / 2 = 9, giving centres at 9, 41 and 73.
        float startX = getPaddingLeft() + (contentWidth - (count - 1) * spacing) / 2;
        float cy = getPaddingTop() + contentHeight / 2;

        for (int i = 0; i < count; i++) {
            float cx = startX + i * spacing;
            // If currentPage is outside 0..count-1, every dot is drawn outlined.
            canvas.drawCircle(cx, cy, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }
}

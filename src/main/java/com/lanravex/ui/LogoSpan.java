package com.lanravex.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

/**
 * Draws a drawable in place of the text it covers, as tall as the text size, with its bottom on the
 * baseline.
 */
public class LogoSpan extends ReplacementSpan {

    final Drawable drawable;

    public LogoSpan(Context context, int drawableRes) {
        drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
    }

    int height(Paint paint) {
        return Math.round(paint.getTextSize());
    }

    int width(int height) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // A drawable without a size (e.g. a colour) is drawn square.
        if (w <= 0 || h <= 0) return height;
        return Math.round(w * (float) height / h);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The line keeps the text's own metrics.
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return width(height(paint));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        int h = height(paint);
        drawable.setBounds(0, 0, width(h), h);
        canvas.save();
        canvas.translate(x, y - h);
        drawable.draw(canvas);
        canvas.restore();
    }
}

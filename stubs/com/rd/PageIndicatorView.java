// Stand-in for the PageIndicatorView library (com.rd.PageIndicatorView), written from this app's
// callers: a row of dots, one per page (count, default 3, or app:piv_count in XML), with the
// selected page's dot drawn opaque and the others faded. Java, so callers may use count and setCount.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius = 3f * getResources().getDisplayMetrics().density;
    private int selectedPage = 0;
    private int count;

    public PageIndicatorView(Context context) { this(context, null); }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        count = attrs == null ? 3 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "piv_count", 3);
    }

    public int getCount() { return count; }

    public void setCount(int value) {
        count = Math.max(0, value);
        setSelected(selectedPage);
        requestLayout();
    }

    public void setSelected(int position) {
        selectedPage = Math.max(0, Math.min(position, count - 1));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (count * 4 * radius) + getPaddingLeft() + getPaddingRight();
        int h = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = (getWidth() - count * 4 * radius) / 2 + 2 * radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selectedPage ? Color.WHITE : Color.argb(110, 255, 255, 255));
            canvas.drawCircle(start + i * 4 * radius, getHeight() / 2f, radius, paint);
        }
    }
}

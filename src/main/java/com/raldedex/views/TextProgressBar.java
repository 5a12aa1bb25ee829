/*
 * Extends ProgressBarAnim with a centered text drawn after the bar, so the text sits on top.
 * setText and onDraw share the object's lock, and startAnimation hands its range to
 * setProgressAnim.
 */
package com.raldedex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * A progress bar that writes a short text, such as "40%", over its middle.
 */
public class TextProgressBar extends ProgressBarAnim {

    private String text = "";
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProgressBar(Context context) {
        super(context);
        init();
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 14 times the density gives the size in pixels, e.g. 21 px at density 1.5.
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public synchronized void setText(String text) {
        this.text = text;
        // Forces a redraw so the new text shows.
        invalidate();
    }

    public void startAnimation(int from, int to) {
        setProgressAnim(from, to);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centers the text vertically; ascent is negative. For height 40, ascent -13 and descent
        // 3, the baseline is 20 + 5 = 25.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Center alignment makes the x value the middle of the text.
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }
}

/*
 * Draws a horizontal progress bar. The left part, proportional to a percentage, is filled with a
 * drawable, and the rest is filled with a paint. setPercentage stores the value and requests a
 * redraw only when it changes.
 */
package com.tellador.radio.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tellador.radio.R;

public class SeekBar extends View
{
    private Drawable background;
    private Paint paint;
    private int percentage = 0;

    public SeekBar(Context context)
    {
        super(context);
        initView();
    }

    public SeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        // Needed so that onDraw runs for this plain View.
        setWillNotDraw(false);
        background = ContextCompat.getDrawable(getContext(), R.drawable.transparent_rect);
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
    }

    public void setPercentage(int p)
    {
        // Equal values are skipped to avoid redrawing. No clamping is done, so callers keep p
        // within 0 to 100.
        if(percentage != p)
        {
            percentage = p;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Example: a width of 200 and a percentage of 30 give 60 px of drawable, and the paint
        // then covers 61 to 200.
        int progressWidth = (int) (getMeasuredWidth() * (percentage/100f));

        background.setBounds(0, 0, progressWidth, getMeasuredHeight());
        background.draw(canvas);

        canvas.drawRect(progressWidth + 1, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }
}

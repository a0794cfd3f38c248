/*
 * An ImageView whose height is forced to equal the width its parent offers, which makes the view
 * square.
 */
package com.tellador.radio.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SquareImageView extends ImageView
{
    public SquareImageView(Context context)
    {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        // heightSpec is ignored entirely, so a width spec of 300 measures the view at 300 by 300.
        int w = View.MeasureSpec.getSize(widthSpec);
        setMeasuredDimension(w, w);
    }
}

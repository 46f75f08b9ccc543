package com.cyvaren.android.extendtions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture inside the largest circle that fits within its padding.
 * Everything the ImageView draws (any drawable, scale type or Picasso load) is drawn as usual into
 * a layer, and the part outside the circle is then cut away.
 */
public class RoundedImageView extends ImageView
{
    private final Path mOutsideCircle = new Path();
    private final Paint mCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // An inverse fill covers everything but the circle, and DST_OUT clears what it covers.
        mOutsideCircle.setFillType(Path.FillType.INVERSE_WINDING);
        mCutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0)
        {
            return;
        }
        mOutsideCircle.reset();
        mOutsideCircle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.min(width, height) / 2f, Path.Direction.CW);

        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawPath(mOutsideCircle, mCutPaint);
        canvas.restoreToCount(layer);
    }
}

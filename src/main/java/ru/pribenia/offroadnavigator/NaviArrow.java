/*
 * A custom view that draws one navigation arrow bitmap, tinted a single color, centred in its
 * measured area and turned by the public angle d. Nothing shows until Init succeeds with a size of
 * at least 1. After an error in Init or onDraw, ArrowSize is 0 and drawing stops.
 */
package ru.pribenia.offroadnavigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

public class NaviArrow extends View {
    Bitmap B, Bs;
    Matrix m;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int centerX, centerY, height, width;
    public float d;
    public int ArrowSize;

    ColorMatrix cm;
    ColorFilter filter;


    public NaviArrow(Context context) {
        this(context, null);
    }
    public NaviArrow(Context context, AttributeSet attrib) {
        super(context, attrib);
    }

    /**
     * size is an integer scale factor: above 1 each side of the bitmap is multiplied by it, so 3
     * gives three times the width and height, while 1 keeps the decoded size. The tint matrix
     * ignores source red, green and blue and writes color's channels as constant offsets, with 0.8
     * of the source alpha. The arrow shape is therefore filled flat in that color at 80 percent
     * opacity.
     */
    public void Init(int size, int color)
    {
        if (size<1) return;

        try {
            ArrowSize=size;
            if (ArrowSize>1){
                B = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_white_36dp);
                int i = B.getWidth() * ArrowSize;
                int j = B.getHeight() * ArrowSize;
                Bs = Bitmap.createScaledBitmap(B, i, j, false);
                // Only Bs is drawn, so the decoded original is released once the scaled copy
                // exists.
                B.recycle();
            }
            else Bs = BitmapFactory.decodeResource(getResources(), R.drawable.ic_navigation_white_36dp);

            float[] matrix_tint = new float[]
                    {
                            0, 0, 0, 0, Color.red(color),
                            0, 0, 0, 0, Color.green(color),
                            0, 0, 0, 0, Color.blue(color),
                            0, 0, 0, 0.8f, 0
                    };

            paint.setStyle (Paint.Style.FILL_AND_STROKE);
            cm = new ColorMatrix (matrix_tint);
            filter = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(filter);
            m = new Matrix();
        } catch (Exception e) {
            ArrowSize=0;
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
    if (ArrowSize<1) return;
        if (getVisibility()!=View.INVISIBLE){
            try {
                // Centres the bitmap, then rotates it by 360 - d degrees about its centre. Canvas
                // rotation is clockwise, so the arrow turns d degrees counterclockwise; d = 90
                // rotates it 270 clockwise.
                int left = width / 2 - Bs.getWidth() / 2;
                int top = height / 2 - Bs.getHeight() / 2;
                m.setTranslate(left, top);
                centerX = left + Bs.getWidth() / 2;
                centerY = top + Bs.getHeight() / 2;
                m.postRotate(360 - d, centerX, centerY);
                // A dot of radius 10 at the centre, drawn with the same tinted paint as the arrow.
                c.drawCircle(centerX, centerY, 10, paint);
                c.drawBitmap(Bs, m, paint);
            } catch (Exception e) {
                ArrowSize=0;
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size each spec offers, whatever its mode, so the view fills the space its
        // parent allows.
        height = View.MeasureSpec.getSize(heightMeasureSpec);
        width =  View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

}

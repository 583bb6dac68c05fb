/*
 * Custom View drawing a semicircular gauge: each draw pass strokes a full 180-degree dark arc as
 * the track, then a blue arc over it whose sweep in degrees is the value given to setAverageWalk.
 * The Context passed to every constructor is kept to resolve the two colours. setAverageWalk only
 * stores the value and does not itself request a redraw.
 */
package com.allafen.donation.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.allafen.app.R;

public class CurvedView extends View {
    private Context context;
    private int averageWalk = 0;

    public CurvedView(Context context) {
        super(context);
        this.context = context;
    }

    public CurvedView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CurvedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawArc(canvas);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void drawArc(Canvas canvas){
        int mWidth = getWidth();
        int mHeight = getHeight();
        int startAngle = 180;
        int sweepAngle = 180;

        Paint progressPaint=new Paint();
        progressPaint.setColor(ContextCompat.getColor(context, R.color.primary_blue));
        progressPaint.setStrokeWidth(30);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.SQUARE);
        progressPaint.setStyle(Paint.Style.STROKE);


        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.primary_dark_blue));
        // Two pixels wider than the progress stroke, so a thin dark rim shows on both sides of the
        // blue arc.
        paint.setStrokeWidth(32);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStyle(Paint.Style.STROKE);

        int mMargin = mHeight /4;
        int mTop = 50;

        RectF rect = new RectF();
        // With width 800 and height 400, mMargin is 100, so the oval spans x 190 to 610 and y 50
        // to 600, and the arc's top edge sits at y 50.
        rect.set(mMargin + 90, mTop, (mWidth - mMargin) - 90, (mWidth + mHeight)/2 ) ;

        // A start of 180 is 9 o'clock; a sweep of 180 runs clockwise over the top to 3 o'clock.
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
        // Drawn second so it covers the track; averageWalk is read as degrees, so 90 fills half
        // the gauge and values above 180 run past 3 o'clock.
        canvas.drawArc(rect, startAngle, averageWalk, false, progressPaint);


    }

    public void setAverageWalk(int averageWalk) {
        this.averageWalk = averageWalk;
    }
}

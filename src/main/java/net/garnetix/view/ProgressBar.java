/*
 * Draws a circular progress ring: a full rim circle, optional thin contour circles just inside and
 * outside the rim, and a bar arc whose sweep equals progress in degrees. Widths, colours, contour
 * size and delay come from the ProgressBar styleable attributes when the view is built. onMeasure
 * forces a square size, onSizeChanged works out the circle rectangles from the final size, and
 * onDraw reuses them. setProgress stores the new sweep and schedules a redraw.
 */
package net.garnetix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.garnetix.Garnetix;
import net.garnetix.R;

public class ProgressBar extends View {

    private final Paint barPaint = new Paint();
    private final Paint rimPaint = new Paint();
    private final Paint contourPaint = new Paint();

    private RectF circleBounds = new RectF();
    private RectF circleOuterContour = new RectF();
    private RectF circleInnerContour = new RectF();

    private int barWidth;
    private int rimWidth;
    private float contourSize;

    private int delayMillis = 400;
    /**
     * Sweep angle in degrees, drawn clockwise from the top; 90 fills a quarter, and values of 360
     * or more draw a full circle.
     */
    private int progress = 0;

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context.obtainStyledAttributes(
                attrs,
                R.styleable.ProgressBar));
    }

    private void initView(TypedArray arr){
        barWidth = (int) arr.getDimension(R.styleable.ProgressBar_barWidth, 20);
        rimWidth = (int) arr.getDimension(R.styleable.ProgressBar_rimWidth, 20);
        delayMillis = arr.getInteger(R.styleable.ProgressBar_delayMillis, delayMillis);
        // A negative delay from the attributes is clamped to zero.
        if (delayMillis < 0) {
            delayMillis = 0;
        }

        contourSize = arr.getDimension(R.styleable.ProgressBar_contourSize, 0);

        setupPaints(arr);

        // recycle returns the TypedArray, so setupPaints must read its colours before this call.
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = getMeasuredWidth();
        int desiredHeight = getMeasuredHeight();

        int widthSize = desiredWidth - getPaddingLeft() - getPaddingRight();
        int heightSize = desiredHeight - getPaddingTop() - getPaddingBottom();

        int chosenSize;

        // Keeps the smaller content side. For a 300x200 view with 10 px padding on every side, the
        // content is 280x180, so it measures 200x200.
        if(widthSize > heightSize) {
            chosenSize = heightSize;
        } else {
            chosenSize = widthSize;
        }

        setMeasuredDimension(chosenSize + getPaddingLeft() + getPaddingRight(),
                chosenSize +  getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
//The view has changed size. This is where we should setup things like the drawing bounds.
        super.onSizeChanged(w, h, oldw, oldh);
        // The circle rectangles depend on the final size, so they are rebuilt on every size
        // change.
        setupBounds();
        invalidate();
    }

    private void setupPaints(TypedArray arr) {
        int barColor = arr.getColor(R.styleable.ProgressBar_barColor, Garnetix.getClr(R.color.white));
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        int rimColor = arr.getColor(R.styleable.ProgressBar_rimColor, Garnetix.getClr(R.color.body_text_1));
        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        int contourColor = arr.getColor(R.styleable.ProgressBar_contourColor, Garnetix.getClr(R.color.transparent));
        contourPaint.setColor(contourColor);
        contourPaint.setAntiAlias(true);
        contourPaint.setStyle(Paint.Style.STROKE);
        contourPaint.setStrokeWidth(contourSize);
    }

    private void setupBounds() {
        int width = getWidth();
        int height = getHeight();
        // Inset by barWidth on each side so the stroke, which is centred on the oval's edge, is
        // not cut off at the view bounds.
        circleBounds = new RectF(
                barWidth,
                barWidth,
                width - barWidth,
                height - barWidth
        );

        // Moved inward by half the rim width plus half the contour width, so the inner contour
        // stroke sits just inside the rim stroke. The outer contour mirrors it outward.
        circleInnerContour = new RectF(
                circleBounds.left + rimWidth / 2.0f + contourSize / 2.0f,
                circleBounds.top + rimWidth / 2.0f + contourSize / 2.0f,
                circleBounds.right - rimWidth / 2.0f - contourSize / 2.0f,
                circleBounds.bottom - rimWidth / 2.0f - contourSize / 2.0f);

        circleOuterContour = new RectF(
                circleBounds.left - rimWidth / 2.0f - contourSize / 2.0f,
                circleBounds.top - rimWidth / 2.0f - contourSize / 2.0f,
                circleBounds.right + rimWidth / 2.0f + contourSize / 2.0f,
                circleBounds.bottom + rimWidth / 2.0f + contourSize / 2.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A 360-degree sweep draws a closed circle, so the start angle does not change the result.
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
        canvas.drawArc(circleOuterContour, 360, 360, false, contourPaint);
        canvas.drawArc(circleInnerContour, 360, 360, false, contourPaint);

        // Starting at -90 puts the bar's origin at the top of the ring.
        canvas.drawArc(circleBounds, -90, progress, false, barPaint);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate only schedules a redraw, so setProgress can be called from a thread other
        // than the UI thread.
        postInvalidate();
    }

}

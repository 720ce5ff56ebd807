// Stand-in for the Crystal Range Seekbar library (com.crystal:crystalrangeseekbar), which no
// package registry serves. Only the members the app calls are written: a horizontal bar with one
// thumb that reports values between min and max while it is dragged.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends View {

    private static final int BAR_COLOR = Color.parseColor("#C0C0C0");
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#F57C00");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private float mMinValue = 0f;
    private float mMaxValue = 100f;
    /** Thumb position as a share of the bar, 0 at the minimum and 1 at the maximum. */
    private float mPosition = 0f;

    private OnSeekbarChangeListener mListener;

    public CrystalSeekbar(Context context) {
        this(context, null);
    }

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs are passed only to View, so the seekbar's own attributes set in layout XML, such
     * as its minimum, maximum and colours, have no effect in this stub, unlike the library, which
     * reads them.
     */
    public CrystalSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    public CrystalSeekbar setMinValue(float minValue) {
        mMinValue = minValue;
        invalidate();
        return this;
    }

    public CrystalSeekbar setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
        return this;
    }

    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        mListener = listener;
    }

    /** The value under the thumb. */
    private float currentValue() {
        return mMinValue + (mMaxValue - mMinValue) * mPosition;
    }

    private float thumbRadius() {
        return 12 * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = (int) (2 * thumbRadius() + getPaddingTop() + getPaddingBottom());
        int desiredWidth = (int) (200 * mDensity);
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = left + (right - left) * mPosition;

        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4 * mDensity);
        mPaint.setColor(BAR_COLOR);
        canvas.drawLine(left, centerY, right, centerY, mPaint);
        mPaint.setColor(HIGHLIGHT_COLOR);
        canvas.drawLine(left, centerY, thumbX, centerY, mPaint);
        canvas.drawCircle(thumbX, centerY, radius, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(event.getX());
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void moveThumb(float x) {
        float radius = thumbRadius();
        float left = getPaddingLeft() + radius;
        float right = getWidth() - getPaddingRight() - radius;
        float position = right > left ? (x - left) / (right - left) : 0f;
        mPosition = Math.max(0f, Math.min(1f, position));
        invalidate();
        if (mListener != null) {
            mListener.valueChanged(currentValue());
        }
    }
}

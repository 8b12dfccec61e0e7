package de.valvodex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.valvodex.app.R;

/**
 * Seek bar with one or more thumbs on a scale from scaleMin to scaleMax, snapped to the scale
 * step. Thumb 0 is the first from the start. With limitThumbRange a thumb can't pass its
 * neighbours. Orientation 0 is horizontal, 1 vertical (top to bottom).
 */
public class RangeSeekBar extends View {

    public interface Listener {
        void onStartTrackingTouch(RangeSeekBar seekBar, int thumb, float value);

        void onValueChanging(RangeSeekBar seekBar, int thumb, float value);

        void onStopTrackingTouch(RangeSeekBar seekBar, int thumb, float value);

        void onValueChanged(RangeSeekBar seekBar, int thumb, float value);
    }

    private float scaleMin = 0f, scaleMax = 100f, scaleStep = 1f;
    private float[] values = {0f, 100f};
    private boolean limitThumbRange = true;
    private int orientation = 0;
    private Listener listener = null;
    private int activeThumb = -1;

    private final float thumbRadius;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activeThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        activeThumbPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLimitThumbRange(boolean limit) {
        this.limitThumbRange = limit;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    /**
     * New thumbs spread evenly over the scale: one sits at scaleMin, two at both ends.
     */
    public void setThumbCount(int count) {
        values = new float[count];
        for (int i = 0; i < count; i++) {
            values[i] = count == 1 ? scaleMin : scaleMin + (scaleMax - scaleMin) * i / (count - 1);
        }
        invalidate();
    }

    /**
     * Sets the value as given; the listener is not called.
     */
    public void setThumbValue(int thumb, float value) {
        values[thumb] = value;
        invalidate();
    }

    public void setScaleRangeMin(float min) {
        scaleMin = min;
        invalidate();
    }

    public void setScaleRangeMax(float max) {
        scaleMax = max;
        invalidate();
    }

    /**
     * 0 or less leaves the values unsnapped.
     */
    public void setScaleStep(float step) {
        scaleStep = step;
    }

    private float trackStart() {
        return (orientation == 0 ? getPaddingLeft() : getPaddingTop()) + thumbRadius;
    }

    private float trackEnd() {
        return orientation == 0
                ? getWidth() - getPaddingRight() - thumbRadius
                : getHeight() - getPaddingBottom() - thumbRadius;
    }

    private float positionOf(float value) {
        float range = scaleMax - scaleMin;
        float fraction = range == 0 ? 0 : (value - scaleMin) / range;
        return trackStart() + fraction * (trackEnd() - trackStart());
    }

    /**
     * The value at a touch position, snapped to the step and kept on the scale and, with
     * limitThumbRange, between the thumb's neighbours.
     */
    private float valueAt(int thumb, float position) {
        float length = trackEnd() - trackStart();
        float fraction = length <= 0 ? 0 : (position - trackStart()) / length;
        float value = scaleMin + fraction * (scaleMax - scaleMin);
        if (scaleStep > 0) {
            value = scaleMin + Math.round((value - scaleMin) / scaleStep) * scaleStep;
        }
        value = Math.max(scaleMin, Math.min(scaleMax, value));
        if (limitThumbRange) {
            if (thumb > 0) value = Math.max(values[thumb - 1], value);
            if (thumb < values.length - 1) value = Math.min(values[thumb + 1], value);
        }
        return value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thickness = (int) (2 * thumbRadius);
        if (orientation == 0) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    resolveSize(thickness + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(thickness + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float across = orientation == 0
                ? getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f
                : getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        drawLine(canvas, trackStart(), trackEnd(), across, trackPaint);
        if (values.length > 1) {
            drawLine(canvas, positionOf(values[0]), positionOf(values[values.length - 1]), across, rangePaint);
        }
        for (int i = 0; i < values.length; i++) {
            float along = positionOf(values[i]);
            Paint paint = i == activeThumb ? activeThumbPaint : thumbPaint;
            if (orientation == 0) {
                canvas.drawCircle(along, across, thumbRadius, paint);
            } else {
                canvas.drawCircle(across, along, thumbRadius, paint);
            }
        }
    }

    private void drawLine(Canvas canvas, float from, float to, float across, Paint paint) {
        if (orientation == 0) {
            canvas.drawLine(from, across, to, across, paint);
        } else {
            canvas.drawLine(across, from, across, to, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || values.length == 0) return false;
        float position = orientation == 0 ? event.getX() : event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest thumb is taken. Of thumbs on the same spot, a touch after them takes
                // the later one and a touch before them the earlier one, so they can be pulled
                // apart again.
                activeThumb = 0;
                for (int i = 1; i < values.length; i++) {
                    float distance = Math.abs(positionOf(values[i]) - position);
                    float best = Math.abs(positionOf(values[activeThumb]) - position);
                    if (distance < best || (distance == best && position >= positionOf(values[i]))) {
                        activeThumb = i;
                    }
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, activeThumb, values[activeThumb]);
                moveActiveThumb(position);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activeThumb < 0) return false;
                moveActiveThumb(position);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeThumb < 0) return false;
                int thumb = activeThumb;
                activeThumb = -1;
                invalidate();
                if (listener != null) {
                    listener.onStopTrackingTouch(this, thumb, values[thumb]);
                    listener.onValueChanged(this, thumb, values[thumb]);
                }
                return true;
        }
        return false;
    }

    private void moveActiveThumb(float position) {
        float value = valueAt(activeThumb, position);
        if (value != values[activeThumb]) {
            values[activeThumb] = value;
            if (listener != null) listener.onValueChanging(this, activeThumb, value);
        }
        invalidate();
    }
}

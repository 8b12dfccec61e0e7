/*
 * Wraps an inflated range slider layout with two text fields that mirror its lower and upper
 * thumbs, and keeps the chosen bounds in the public minValue and maxValue. Touch changes arrive
 * through the RangeSeekBar listener installed in the constructor. Each one updates the text and
 * fields, then notifies the optional RangeChangeListener. setValueMin and setValueMax move the
 * thumbs from code without notifying it. setScaleRange must run before either setter or any text
 * update, since the comparisons unbox scaleMin and scaleMax; setScaleStep decides whether values
 * print with decimals.
 */
package de.valvodex.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.valvodex.app.R;

public class RangeSeekBarView {

    /**
     * Both stay null until a thumb moves or a setter runs, so a listener can receive null for a
     * bound that was never touched.
     */
    public Float minValue = null;
    public Float maxValue = null;
    private View view;
    private RangeSeekBar seekBar;
    private TextView fromText;
    private TextView untilText;
    private TextView fromUnitText;
    private TextView untilUnitText;
    private Float scaleMin, scaleMax;
    private boolean decimal;
    private RangeChangeListener listener;

    public interface RangeChangeListener {
        public void onRangeChanged(Float minValue, Float maxValue);
    }

    public void setListener(RangeChangeListener listener) {
        this.listener = listener;
    }
    public RangeSeekBarView(Context context) {

        decimal = false;
        listener = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.rangeseekbar, null);

        seekBar = view.findViewById(R.id.rangeSeekBar);
        fromText = view.findViewById(R.id.tvRangeFrom);
        untilText = view.findViewById(R.id.tvRangeUntil);
        fromUnitText = view.findViewById(R.id.tvRangeFromUnit);
        untilUnitText = view.findViewById(R.id.tvRangeUntilUnit);

        seekBar.setListener(new RangeSeekBar.Listener() {

            @Override
            public void onStartTrackingTouch(RangeSeekBar seekBar, int thumb, float value) {

            }

            @Override
            public void onValueChanging(RangeSeekBar seekBar, int thumb, float value) {
                // thumb 0 is the lower, thumb 1 the upper bound
                if (thumb == 0) {
                    setMinText(value);
                    minValue = value;
                } else if (thumb == 1) {
                    setMaxText(value);
                    maxValue = value;
                }
                // The listener is called from both onValueChanging and onValueChanged, and always
                // gets both current bounds, not only the one that moved.
                if (listener != null) listener.onRangeChanged(minValue, maxValue);
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar seekBar, int thumb, float value) {

            }

            @Override
            public void onValueChanged(RangeSeekBar seekBar, int thumb, float value) {
                if (thumb == 0) {
                    setMinText(value);
                    minValue = value;
                } else if (thumb == 1) {
                    setMaxText(value);
                    maxValue = value;
                }
                if (listener != null) listener.onRangeChanged(minValue, maxValue);
            }
        });

        seekBar.setLimitThumbRange(true);
        seekBar.setOrientation(0);
    }

    public View getView() {
        return view;
    }

    public void setValueMin(Float val) {
        Log.w("RangeSeekBarView", "setValueMin: " + val + " | min: " + scaleMin);
        // A value outside the scale falls back to scaleMin; with a 0 to 100 scale, 150 becomes 0.
        // The check comes before setThumbValue, so this method never hands the thumb an
        // out-of-scale value.
        if ((val < scaleMin) || (val > scaleMax)) val = scaleMin;
        seekBar.setThumbValue(0, val);
        minValue = val;
        setMinText(val);
    }

    public void setValueMax(Float val) {
        Log.w("RangeSeekBarView", "setValueMax: " + val + " | max: " + scaleMax);
        // Out-of-scale values fall back to scaleMax instead, so with a 0 to 100 scale, -5 becomes
        // 100.
        if ((val > scaleMax) || (val < scaleMin)) val = scaleMax;
        seekBar.setThumbValue(1, val);
        maxValue = val;
        setMaxText(val);
    }

    private void setMinText(Float val) {
        Log.w("RangeSeekBarView", "setMinText: " + val);
        // The label shows "--" when the lower bound sits at or below the scale minimum, while
        // minValue still keeps the number. Otherwise whole-number steps truncate, so 12.0 prints
        // as 12, and decimal steps print the float as is, such as 2.5.
        if ((val == null) || (val <= scaleMin) || (val > scaleMax)) {
            fromText.setText("--");
        } else {
            if (decimal)
                fromText.setText("" + val);
            else
                fromText.setText("" + val.intValue());
        }
    }

    private void setMaxText(Float val) {
        Log.w("RangeSeekBarView", "setMaxText: " + val);
        // Same rules as setMinText, except "--" appears at or above scaleMax.
        if ((val == null) || (val >= scaleMax) || (val < scaleMin)) {
            untilText.setText("--");
        } else {
            if (decimal)
                untilText.setText("" + val);
            else
                untilText.setText("" + val.intValue());
        }
    }

    public void setUnit(String unit) {
        fromUnitText.setText(unit);
        untilUnitText.setText(unit);
    }

    public void resetThumbs() {
        // Two thumbs: index 0 feeds the lower bound and index 1 the upper one in the listener.
        seekBar.setThumbCount(2);
    }

    public void setScaleRange(Float min, Float max) {
        scaleMin = min;
        scaleMax = max;
        seekBar.setScaleRangeMin(min);
        seekBar.setScaleRangeMax(max);
    }

    public void setScaleStep(Float val) {
        seekBar.setScaleStep(val);

        // A step with a fractional part, such as 0.5, switches the labels to decimal output; a
        // step of 5 keeps whole numbers.
        decimal = (val % 1) != 0;
    }
}

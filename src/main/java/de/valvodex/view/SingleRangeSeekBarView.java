/*
 * Reuses the range slider layout as a one-thumb value picker, binding only the upper text and unit
 * fields. Drag events from the RangeSeekBar listener update the label and the public value, then
 * call the optional ValueChangeListener. setValue moves the thumb from code without notifying it.
 * resetThumbs sets the thumb count to one, and setScaleStep chooses between whole and decimal
 * labels.
 */
package de.valvodex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.valvodex.app.R;

public class SingleRangeSeekBarView {

    public interface ValueChangeListener {
        public void onValueChanged(Float value);
    }

    /**
     * Null until the first drag event or setValue call.
     */
    public Float value = null;
    private View view;
    private RangeSeekBar seekBar;
    private TextView untilText;
    private TextView untilUnitText;
    private boolean decimal;
    private ValueChangeListener listener;

    public void setListener(ValueChangeListener listener) {
        this.listener = listener;
    }
    public SingleRangeSeekBarView(Context context) {

        decimal = false;
        listener = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.rangeseekbar, null);

        seekBar = view.findViewById(R.id.rangeSeekBar);
        untilText = view.findViewById(R.id.tvRangeUntil);
        untilUnitText = view.findViewById(R.id.tvRangeUntilUnit);

        seekBar.setListener(new RangeSeekBar.Listener() {

            @Override
            public void onStartTrackingTouch(RangeSeekBar seekBar, int thumb, float value) {

            }

            @Override
            public void onValueChanging(RangeSeekBar seekBar, int thumb, float val) {
                // The thumb index is ignored, since this view works with a single thumb.
                updateText(val);
                value = val;
                if (listener != null) listener.onValueChanged(value);
            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar seekBar, int thumb, float value) {

            }

            @Override
            public void onValueChanged(RangeSeekBar seekBar, int thumb, float val) {
                updateText(val);
                value = val;
                if (listener != null) listener.onValueChanged(value);
            }
        });

        seekBar.setLimitThumbRange(true);
        seekBar.setOrientation(0);
    }

    public View getView() {
        return view;
    }

    /**
     * There is no bounds check here: the value goes straight to thumb 0, and updateText also
     * stores it in value.
     */
    public void setValue(Float val) {
        seekBar.setThumbValue(0, val);
        updateText(val);
    }

    private void updateText(float val) {
        // Whole-number mode truncates toward zero, so 3.7 shows 3 and -3.7 shows -3.
        if (decimal)
            untilText.setText("" + val);
        else
            untilText.setText("" + (int) val);
        value = val;
    }
    public void setUnit(String unit) {
        untilUnitText.setText(unit);
    }

    public void resetThumbs() {
        seekBar.setThumbCount(1);
    }

    public void setScaleRange(Float min, Float max) {
        // The bounds go only to the slider and are not kept here, so setValue cannot clamp against
        // them.
        seekBar.setScaleRangeMin(min);
        seekBar.setScaleRangeMax(max);
    }

    public void setScaleStep(Float val) {
        seekBar.setScaleStep(val);

        decimal = (val % 1) != 0;
    }
}

/*
 * Holds one form field's key, type, label and input views, plus the value or values currently
 * chosen.
 */
package app.chat2;

import android.view.View;

import java.util.List;

public class EditItem {
    public String key;

    public String type;

    public View label;
    public View input;

    public String[] selectedValues;
    public String   selectedValue;

    public List<String> options;

    public Float maxValue;
    public Float minValue;
}

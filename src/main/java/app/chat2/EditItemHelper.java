/*
 * Builds Android input widgets for form fields described by JSON objects and wraps each in an
 * EditItem. createField reads the object's "type" and hands it to one builder for "set", "enum",
 * "int", "range", "varchar" or "text". Each builder creates the input view and a title label,
 * seeds them from "value" and "params", and attaches listeners. For the option and numeric types,
 * those listeners write the user's current choice back into the returned EditItem, so a caller
 * reads the choice from the item rather than from the view; for the two text types the item holds
 * only the EditText. Both option builders prepend a blank entry to the object's own "keys" and
 * "txts" arrays through insertOption.
 */
package app.chat2;

import android.content.Context;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.valvodex.view.MultiSelectSpinner;
import de.valvodex.view.RangeSeekBarView;
import de.valvodex.view.SingleRangeSeekBarView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditItemHelper {

    /**
     * Passed to createField's builders and used directly by createSetField and by the keyboard
     * helpers to reach the input method service.
     */
    private Context context;

    public EditItemHelper(Context context, View view) {
        this.context = context;
    }

    /**
     * Drops every -1 slot and keeps the rest in order, e.g. [2, -1, 0] counts 2 kept entries and
     * returns [2, 0]; an empty or all -1 array gives an empty one.
     */
    private int[] removeMissing(int[] selectedNew) {
        int keptCount = 0;
        for (int i = 0; i < selectedNew.length; i++)
            if (selectedNew[i] != -1) keptCount++;
        int[] selectedShort = new int[keptCount];
        int offset = 0;
        for (int i = 0; i < selectedNew.length; i++) {
            // offset counts the -1 slots seen so far, so each kept value moves left by that many;
            // at i = 2 in the example above, offset is 1 and 0 lands in slot 1.
            if (selectedNew[i] != -1) selectedShort[i - offset] = selectedNew[i];
            else offset++;
        }
        return selectedShort;
    }

    /**
     * Builds a single-value slider. Without "params", or without "min" or "max" in it, the scale
     * runs 0 to 100. Step, min and max are read with getString and parsed with Float.valueOf, so a
     * non-numeric string throws NumberFormatException, which createField turns into a null result.
     */
    private EditItem createIntField(Context cContext, final JSONObject object) throws JSONException {
        final SingleRangeSeekBarView seekbar = new SingleRangeSeekBarView(cContext);
        float min = 0f, max = 100f;
        if (!object.isNull("params")) {
            JSONObject params = object.getJSONObject("params");
            if (!params.isNull("step"))
                seekbar.setScaleStep(Float.valueOf(params.getString("step")));
            if (!params.isNull("min"))
                min = Float.valueOf(params.getString("min"));
            if (!params.isNull("max"))
                max = Float.valueOf(params.getString("max"));
            if (!params.isNull("unit"))
                seekbar.setUnit(params.getString("unit"));
        }
        seekbar.setScaleRange(min, max);
        seekbar.resetThumbs();
        if (!object.isNull("value"))
            seekbar.setValue(Long.valueOf(object.getLong("value")).floatValue());

        TextView label = new TextView(cContext);
        label.setText(object.getString("title"));
        final EditItem item = new EditItem();
        item.key = object.getString("key");
        item.type = "int";
        // For "int" fields minValue carries the single chosen value, read back from the slider
        // after setValue; maxValue is never set.
        item.minValue = seekbar.value;
        item.input = seekbar.getView();
        item.label = label;

        seekbar.setListener(new SingleRangeSeekBarView.ValueChangeListener() {
            @Override
            public void onValueChanged(Float newValue) {
                item.minValue = newValue;
            }
        });

        return item;
    }

    /**
     * Builds a two-thumb slider whose scale is one unit wider than the "min" and "max" params on
     * each side, so a thumb parked on an outer edge means that side has no limit and is stored as
     * null. Without params the scale is 0 to 100 and is not widened, so a thumb at 0 or 100 also
     * counts as no limit.
     */
    private EditItem createRangeField(final Context cContext, JSONObject object) throws JSONException {
        final RangeSeekBarView seekbar = new RangeSeekBarView(cContext);
        float min = 0f, max = 100f;
        if (!object.isNull("params")) {
            JSONObject params = object.getJSONObject("params");
            if (!params.isNull("step"))
                seekbar.setScaleStep(Float.valueOf(params.getString("step")));
            if (!params.isNull("min"))
                min = Float.valueOf(params.getString("min")) - 1;
            if (!params.isNull("max"))
                max = Float.valueOf(params.getString("max")) + 1;
            if (!params.isNull("unit"))
                seekbar.setUnit(params.getString("unit"));
        }
        seekbar.setScaleRange(min, max);
        seekbar.resetThumbs();

        final EditItem item = new EditItem();
        if (!object.isNull("value")) {
            JSONObject values = object.getJSONObject("value");
            // A missing bound starts at the widened edge, no bound; e.g. on 17..81, a missing
            // "from" gives 17 and a missing "until" gives 81.
            Float vmin = min; Float vmax = max;
            if (!values.isNull("from"))
                vmin = Float.valueOf(values.getString("from"));
            seekbar.setValueMin(vmin);
            // Initial values go through the same null mapping as in the listener below.
            item.minValue = seekbar.minValue <= min ? null : seekbar.minValue;
            if (!values.isNull("until"))
                vmax = Float.valueOf(values.getString("until"));
            seekbar.setValueMax(vmax);
            item.maxValue = seekbar.maxValue >= max ? null : seekbar.maxValue;
        } else {
            // Without "value" both bounds stay null until the user moves a thumb.
            Log.e("EditItemHelper", "NO VALUE!!!!");
        }
        Log.w("EditItemHelper", "Setup MinMix: "+item.minValue+" - "+item.maxValue);
        TextView label = new TextView(cContext);
        label.setText(object.getString("title"));
        item.key = object.getString("key");
        item.type = "range";
        item.input = seekbar.getView();
        item.label = label;
        // The listener needs effectively final copies because min and max are reassigned above.
        final float mi = min;
        final float ma = max;

        seekbar.setListener(new RangeSeekBarView.RangeChangeListener() {
            @Override
            public void onRangeChanged(Float newMin, Float newMax) {
                Log.w("EditItemHelper", "onDataChanged: MinMax: "+newMin+" - "+newMax);
                // On a -1 to 51 scale, newMin 12 stays 12, while -1 or anything lower becomes
                // null; newMax works the same against 51.
                if (newMin == null || newMin <= mi) item.minValue = null; else item.minValue = newMin;
                if (newMax == null || newMax >= ma) item.maxValue = null; else item.maxValue = newMax;
            }
        });

        return item;
    }

    /**
     * Builds a single-choice Spinner with a leading placeholder option whose key is the empty
     * string. Spinner positions index both the displayed texts and the settings list, so
     * selectedValue is the key at the picked position.
     */
    private EditItem createEnumField(Context cContext, final JSONObject object) throws JSONException {
        List<String> options = new ArrayList<String>();
        final List<String> settings = new ArrayList<String>();
        final JSONArray keys = object.getJSONArray("keys");
        final JSONArray opts = object.getJSONArray("txts");
        JSONArray selected = null; if (!object.isNull("value")) selected = object.getJSONArray("value");

        // Changes the arrays inside object itself, so each field object must be built only once,
        // or it gains another leading entry.
        insertOption(0, "", keys); insertOption(0, "--- egal --", opts);
        int selectedI = -1;
        // Runs over the arrays after the insert, so position 0 is the placeholder and every later
        // position lines up with the spinner.
        for (int i=0; i<keys.length(); i++) {
            String text = opts.getString(i);
            options.add(text);
            settings.add(keys.getString(i));
            if (selected != null) {
                for (int j = 0; j < selected.length(); j++) {
                    // selectedI ends as the highest key position matched by any entry of "value";
                    // with keys "", "a", "b" and value ["b", "a"], it becomes 2 and only "b" is
                    // shown.
                    if (selected.getString(j).equals(keys.getString(i)))
                        selectedI = i;
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(cContext, android.R.layout.simple_spinner_dropdown_item, options);
        Spinner spinner = new Spinner(cContext);
        spinner.setAdapter(adapter);
        // With no match the spinner keeps its default first position, the placeholder.
        if (selectedI != -1) spinner.setSelection(selectedI);
        Log.i("EditItemHelper", ""+selectedI);

        TextView label = new TextView(cContext);
        label.setText(object.getString("title"));
        final EditItem item = new EditItem();
        item.key = object.getString("key");
        item.options = settings;
        item.type = "enum";
        item.input = spinner;
        item.label = label;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                Log.i("EditItemHelper", "ItemSelected: "+pos);
                // Picking the placeholder stores the empty-string key, not null.
                item.selectedValue = item.options.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                item.selectedValue = null;
            }
        });

        return item;
    }

    /**
     * Builds a multi-select field. Positions handed to and received from MultiSelectSpinner are
     * one lower than positions in settings, because settings starts with the inserted placeholder;
     * every conversion subtracts or adds that 1.
     */
    private EditItem createSetField(final JSONObject object) throws JSONException {
        List<String> options = new ArrayList<String>();
        final List<String> settings = new ArrayList<String>();
        final JSONArray keys = object.getJSONArray("keys");
        final JSONArray opts = object.getJSONArray("txts");
        JSONArray selectedOld = null; if (!object.isNull("value")) selectedOld = object.getJSONArray("value");

        // One slot per stored value, in the stored order; -1 marks a value not yet matched to any
        // key.
        int[] selected = new int[selectedOld != null ? selectedOld.length() : 0];
        Arrays.fill(selected, -1);

        insertOption(0, "", keys); insertOption(0, "--- keine Auswahl --", opts);
        for (int i=0; i<keys.length(); i++) {
            String key = keys.getString(i);
            options.add(opts.getString(i));
            settings.add(key);
            if (selectedOld != null) {
                int value = -1;
                for (int j = 0; j < selectedOld.length(); j++) {
                    if (selectedOld.getString(j).equals(key))
                        value = j;
                }
                // Example: keys "", "a", "b", "c" and value ["c", "x", "a"] give [2, -1, 0]; "x"
                // matches nothing, and a stored "" maps to -1 as well, so both are dropped by
                // removeMissing.
                if (value != -1) selected[value] = i-1; // -1 to remove first dummy value
            }
        }
        // 8dp of padding on every side, converted to pixels for this context.
        int pad = SyncScheduler.dpToPx(context, 8);

        CheckableListAdapter adapter = new CheckableListAdapter(context, android.R.layout.simple_spinner_dropdown_item, options);
        final MultiSelectSpinner multiSelect = new MultiSelectSpinner(context);
        multiSelect.setTitle(object.getString("title"));
        multiSelect.setPadding(pad,pad,pad,pad);
        multiSelect.setAdapter(adapter);
        multiSelect.setLayoutMode(ViewGroup.LAYOUT_MODE_CLIP_BOUNDS);
        multiSelect.setPrompt("keine Auswahl");
        int[] selectedNew = removeMissing(selected);
        multiSelect.setSelection(selectedNew);

        TextView label = new TextView(context);
        label.setText(object.getString("title"));
        final EditItem item = new EditItem();
        item.key = object.getString("key");
        item.options = settings;
        item.type = "set";
        item.input = multiSelect;
        item.label = label;
        // One slot per selected value, as the listener sizes it.
        item.selectedValues = new String[selectedNew.length];
        for (int i=0; i<selectedNew.length; i++)
            item.selectedValues[i] = settings.get(selectedNew[i]+1); // remove first dummy value

        multiSelect.setOnDataChangedListener(new MultiSelectSpinner.SelectionListener() {
            @Override
            public void onSelectionConfirmed(List<Integer> newSelection) {
                Log.w("EditItemHelper", "changed: " + newSelection.toString());
                // Each confirmed selection replaces the whole array rather than editing it.
                item.selectedValues = new String[newSelection.size()];
                for (int i = 0; i < newSelection.size(); i++) {
                    item.selectedValues[i] = settings.get(newSelection.get(i) + 1); // remove first dummy value
                    Log.w("EditItemHelper", "changed " + i + ": " + item.selectedValues[i]);
                }
            }
        });

        return item;
    }

    /**
     * Builds a multi-line text field with at least 5 lines, text starting at the top, and an
     * optional length cap from params "max". The item keeps only the EditText, so the current text
     * must be read from item.input.
     */
    private EditItem createTextAreaField(Context cContext, JSONObject object) throws JSONException {
        EditText textInput = new EditText(cContext);

        if (!object.isNull("params")) {
            JSONObject params = object.getJSONObject("params");
            if (!params.isNull("max"))
                textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(params.getInt("max"))});
        }
        textInput.setMinLines(5);
        textInput.setGravity(Gravity.TOP);

        if (!object.isNull("value"))
            textInput.setText(object.getString("value"));

        // A tap focuses the field and raises the soft keyboard; losing focus hides it again.
        textInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(v);
            }
        });
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        TextView label = new TextView(cContext);
        label.setText(object.getString("title"));
        EditItem item = new EditItem();
        item.key = object.getString("key");
        item.type = "text";
        item.input = textInput;
        item.label = label;
        return item;
    }

    /**
     * Builds a text field like createTextAreaField but without the 5-line minimum. The Done action
     * key and focusability are set only when params has "max".
     */
    private EditItem createVarcharField(final Context cContext, JSONObject object) throws JSONException {
        EditText textInput = new EditText(cContext);

        if (!object.isNull("params")) {
            JSONObject params = object.getJSONObject("params");
            if (!params.isNull("max")) {
                textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(params.getInt("max"))});
                textInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                textInput.setFocusable(true);
                textInput.setFocusableInTouchMode(true);
            }
        }
        if (!object.isNull("value"))
            textInput.setText(object.getString("value"));

        textInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(v);
            }
        });
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });
        TextView label = new TextView(cContext);
        label.setText(object.getString("title"));
        EditItem item = new EditItem();
        item.key = object.getString("key");
        item.type = "varchar";
        item.input = textInput;
        item.label = label;
        return item;
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard of the window that holds v.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Raises the keyboard only if v actually gained focus; otherwise the keyboard is hidden.
     * toggleSoftInput with SHOW_FORCED keeps it up until it is explicitly hidden.
     */
    private void showKeyboard(View v) {
        if (v.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            hideKeyboard(v);
        }
    }

    /**
     * Inserts value at pos by moving each later element one place right, starting from the end;
     * put at an index equal to the length appends. Example: ["a", "b"] at pos 0 goes to ["a", "b",
     * "b"], then ["a", "a", "b"], then ["", "a", "b"]. A JSONException is swallowed, leaving the
     * array as far as the shift got.
     */
    public void insertOption(int pos, String value, JSONArray keys) {
        try {
            for (int i = keys.length(); i > pos; i--) {
                keys.put(i, keys.get(i - 1));
            }
            keys.put(pos, value);
        } catch (JSONException e) {
            // ignored
        }
    }

    /**
     * Returns null for an unknown or missing "type" and for any exception thrown while building,
     * so callers must check the result.
     */
    public EditItem createField(JSONObject object) {
        try {
            if (object.getString("type").equals("set")) {
                return createSetField(object);
            } else if (object.getString("type").equals("enum")) {
                return createEnumField(context, object);
            } else if (object.getString("type").equals("int")) {
                return createIntField(context, object);
            } else if (object.getString("type").equals("range")) {
                return createRangeField(context, object);
            } else if (object.getString("type").equals("varchar")) {
                return createVarcharField(context, object);
            } else if (object.getString("type").equals("text")) {
                return createTextAreaField(context, object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("EditItemHelper", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

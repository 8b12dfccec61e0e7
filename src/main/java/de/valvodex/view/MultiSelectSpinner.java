/*
 * Multi-choice spinner whose closed view shows one line of text: the names of the ticked entries,
 * or a fixed placeholder when none are ticked. setItems (directly or through setAdapter) stores
 * the labels and sizes the checked flags, and it must run before any getter or setSelection, which
 * read checked. performClick opens an AlertDialog over items[1..] instead of the dropdown. Each
 * tick comes back through onClick, which updates checked and rewrites the adapter's single entry.
 * The SelectionListener hears about the result only when the dialog's Ok button is pressed.
 */
package de.valvodex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Multi-choice spinner. items[0] is the text shown while the spinner is closed, and checked holds
 * one flag per entry the dialog offers, so checked[i] belongs to items[i + 1].
 */
public class MultiSelectSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Full label list including the placeholder at index 0; null until setItems runs.
     */
    String[] items = null;
    /**
     * Holds exactly one string, the text shown while the spinner is closed; each mutator clears it
     * and adds the new text.
     */
    ArrayAdapter<String> adapter;
    /**
     * One flag per dialog entry, sized items.length - 1 by setItems.
     */
    boolean[] checked = null;
    String title = null;
    private SelectionListener dataChangedListener = null;

    public MultiSelectSpinner(Context context) {
        super(context);

        adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);

        // Handed to super directly, because the overridden setAdapter below would copy the
        // adapter's labels instead of installing it.
        super.setAdapter(adapter);
    }

    public MultiSelectSpinner(Context context, AttributeSet attribs) {
        super(context, attribs);

        adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        super.setAdapter(adapter);
    }

    /**
     * Joins the ticked names with ", " in dialog order; e.g. items {"Farben","Rot","Grün","Blau"}
     * with checked {true,false,true} gives "Rot, Blau". With nothing ticked it returns the
     * placeholder text, not items[0].
     */
    private String buildSelectionText() {
        StringBuilder spinnerBuffer = new StringBuilder();
        boolean someSelected = false;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] == true) {
                if (someSelected == true) {
                    spinnerBuffer.append(", ");
                }
                // The i + 1 shift skips the placeholder so flag i matches its dialog entry.
                spinnerBuffer.append(items[i + 1]);
                someSelected = true;
            }
        }
        if (someSelected == false) {
            spinnerBuffer.append("-- keine Auswahl --");
        }
        return spinnerBuffer.toString();
    }

    /**
     * Indices refer to positions in the dialog, so index 0 is items[1].
     */
    public List<Integer> getSelectedIndicies() {
        List<Integer> selection = new LinkedList<Integer>();
        for (int i = 0; i < checked.length; ++i) {
            if (checked[i]) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * Builds the same text as buildSelectionText for the same flags.
     */
    public String getSelectedItemsAsString() {
        StringBuilder sb = new StringBuilder();
        boolean someSelected = false;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] == true) {
                if (someSelected == true) {
                    sb.append(", ");
                }
                sb.append(items[i + 1]);
                someSelected = true;
            }
        }

        if (someSelected == false) {
            sb.append("-- keine Auswahl --");
        }
        return sb.toString();
    }

    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        for (int i = 0; i < checked.length; ++i) {
            if (checked[i]) {
                // Labels come back in dialog order, so duplicated labels may appear twice.
                selection.add(items[i + 1]);
            }
        }
        return selection;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Only the upper bound is checked here; a negative which still fails, with
        // ArrayIndexOutOfBoundsException from the array write.
        if (checked == null || which >= checked.length) {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }
        checked[which] = isChecked;
        // Rewriting the single entry on every tick keeps the closed spinner's text in step while
        // the dialog is still open.
        adapter.clear();
        adapter.add(buildSelectionText());
    }

    @Override
    public boolean performClick() {
        // Returns true without calling super, so the built-in dropdown never opens.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (this.title != null) {
            builder.setTitle(this.title);
        }
        List<String> list = new ArrayList<String>(Arrays.asList(items));
        // the first item is the spinner's placeholder and is not offered in the dialog
        list.remove(0);
        // The checked array gives the initial states, and each tick is stored at once by onClick.
        // Closing without Ok therefore keeps the ticks but calls no listener.
        builder.setMultiChoiceItems(list.toArray(new String[list.size()]), checked, this);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dataChangedListener != null) {
                            dataChangedListener
                                    .onSelectionConfirmed(getSelectedIndicies());
                        }
                    }
                });
        builder.show();
        return true;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // Only each entry's toString is copied, then setItems treats entry 0 as the placeholder.
        // The passed adapter itself is not kept.
        List<String> list = new ArrayList<String>();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            list.add(adapter.getItem(i).toString());
        }

        // setItems clears and fills this.adapter, so it must exist before that call.
        if (this.adapter == null) {
            this.adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item);
        }

        this.setItems(list);
    }

    /**
     * Resets every flag and shows items[0]. An empty list makes new boolean[-1] throw
     * NegativeArraySizeException.
     */
    public void setItems(List<String> items) {
        this.items = items.toArray(new String[items.size()]);
        checked = new boolean[this.items.length - 1];
        adapter.clear();
        adapter.add(this.items[0]);
        Arrays.fill(checked, false);
    }

    public void setItems(String[] items) {
        this.items = items;
        checked = new boolean[items.length - 1];
        adapter.clear();
        adapter.add(this.items[0]);
        Arrays.fill(checked, false);
    }

    public void setOnDataChangedListener(SelectionListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    /**
     * The index is a dialog position, not a spinner row. All flags are cleared before the bounds
     * check, so an invalid index leaves nothing ticked and the text unchanged when it throws.
     */
    @Override
    public void setSelection(int index) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        if (index < 0 || index >= checked.length) {
            throw new IllegalArgumentException("Index " + index
                    + " is out of bounds.");
        } else {
            checked[index] = true;
            adapter.clear();
            adapter.add(buildSelectionText());
        }
    }

    /**
     * Matches by equals against items[1..]. Unknown strings are ignored, and every entry with an
     * equal label is ticked; e.g. "Blau" in {"Farben","Rot","Blau"} sets checked[1].
     */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        for (String sel : selection) {
            for (int j = 1; j < items.length; ++j) {
                if (items[j].equals(sel)) {
                    checked[j - 1] = true;
                }
            }
        }
        adapter.clear();
        adapter.add(buildSelectionText());
    }

    public void setSelection(int[] selectedIndicies) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        for (int index : selectedIndicies) {
            // An invalid index throws mid-loop, after earlier valid indices were already ticked,
            // and the text is not rebuilt.
            if (index < 0 || index >= checked.length) {
                throw new IllegalArgumentException("Index " + index
                        + " is out of bounds.");
            } else {
                checked[index] = true;
            }
        }
        adapter.clear();
        adapter.add(buildSelectionText());
    }

    /**
     * Ticks matches on top of the existing flags without clearing them, and it leaves the spinner
     * text as it was.
     */
    public void setSelection(String[] selection) {
        for (String cell : selection) {
            for (int j = 1; j < items.length; ++j) {
                if (items[j].equals(cell)) {
                    checked[j - 1] = true;
                }
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Receives dialog indices, the same form as getSelectedIndicies, once Ok is pressed.
     */
    public interface SelectionListener {
        public void onSelectionConfirmed(List<Integer> selection);
    }
}

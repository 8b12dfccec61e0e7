/*
 * A LinearLayoutManager that lays out items four screen heights beyond the visible area, so a
 * smooth scroll over a long distance finds its views already laid out. The size is computed once
 * from the display height in the XML-inflation constructor.
 */
package de.valvodex.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SmoothLinearLayoutManager extends LinearLayoutManager {

    private Context context;
    private int maxScrollPx = 0;
    public SmoothLinearLayoutManager(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes){
        super(context,attributeSet,defStyleAttr,defStyleRes);
        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For example, a display 2000 px tall gives 8000 px of extra layout space.
        maxScrollPx = displayMetrics.heightPixels*4;
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // Returns the same fixed size whatever the state.
        return maxScrollPx; //Extra space preloaded sides for smoothScroll
    }

}

/*
 * Lays out RecyclerView items as LinearLayoutManager does, but catches an
 * IndexOutOfBoundsException thrown during a layout pass, logs it and returns normally.
 */
package de.valvodex.workaround;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Such an exception ends this pass early, while any other exception type still
            // propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("WrapContentLinearLayoutManager", "meet a IOOBE in RecyclerView");
        }
    }
}

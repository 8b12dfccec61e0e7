/*
 * Moves a dragged card to follow the finger: x is rawX plus the drag offset, rotation is x/40 and
 * y is |x|/10, so x=400 gives 10 degrees and 40 px down.
 */
package app.net;

import android.view.View;

class DragMoveRunnable implements Runnable {

    final View view;
    final TouchDragListener touchListener;
    final float rawX;

    DragMoveRunnable(final TouchDragListener touchListener, View view, float rawX) {
        this.touchListener = touchListener;
        this.view = view;
        this.rawX = rawX;
    }

    @Override
    public void run() {
        view.setX(rawX + touchListener.dragOffset);
        float x = rawX + touchListener.dragOffset;
        // The card tilts toward the drag side and dips as it moves away either way.
        view.setRotation(x / 40);
        if(x<0) x = -x;
        view.setY(x/10);
    }
}

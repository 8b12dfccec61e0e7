/*
 * Puts a released card back at the x and y recorded on ACTION_DOWN and clears the tilt added while
 * dragging.
 */
package app.net;

import android.view.View;

class ResetPositionRunnable implements Runnable {

    final View view;
    final TouchDragListener touchListener;

    ResetPositionRunnable(final TouchDragListener touchListener, View view) {
        this.touchListener = touchListener;
        this.view = view;
    }


    @Override
    public void run() {
        view.setX(touchListener.downX);
        view.setY(touchListener.downY);
        view.setRotation(0);
    }
}

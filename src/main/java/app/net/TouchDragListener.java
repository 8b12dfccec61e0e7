/*
 * Turns a touch drag on a card into card movement and a swipe decision. ACTION_DOWN records the
 * card position and the offset between card and finger; ACTION_MOVE posts DragMoveRunnable and
 * release posts ResetPositionRunnable, which share that state. On release, a card x beyond ±350
 * sends what 1 (left) or 0 (right) to swipeHandler.
 */
package app.net;

import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class TouchDragListener implements View.OnTouchListener {
    final SwipeManager swipeManager;
    float dragOffset;
    float downX;
    float downY;

    TouchDragListener(final SwipeManager swipeManager) {
        this.swipeManager = swipeManager;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Log.w("WdmkManager", "onTouch...");

        // Raw screen x, so the offset stays right while the card itself moves.
        float offsetX = event.getRawX();
        event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = view.getX();
                downY = view.getY();
                // Example: card at x 40, finger at 100 gives offset -60; releasing at 500 gives
                // card x 440, past 350, so what 0.
                dragOffset = downX - offsetX;
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // An offset of zero means no recorded press, so release does nothing then.
                if (dragOffset != 0) {
                    offsetX = offsetX + dragOffset;
                    if (offsetX > 350 || offsetX < -350) {
                        Log.w("WdmkManager", "MotionEvent View: " + view.getId());
                        Message swipeMsg = swipeManager.swipeHandler.obtainMessage();
                        swipeMsg.what = offsetX < 0 ? 1 : 0;
                        swipeManager.swipeHandler.dispatchMessage(swipeMsg);
                    }
                    dragOffset = 0;
                    swipeManager.activity.runOnUiThread(new ResetPositionRunnable(this, view));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                swipeManager.activity.runOnUiThread(new DragMoveRunnable(this, view, offsetX));
                break;
        }

        // Consuming the event keeps MOVE and UP coming to this listener.
        return true;
    }
}

/*
 * Lets a listener intercept link taps in a TextView. On finger-up it maps the touch to a character
 * offset and, if a URLSpan covers that offset, offers the span's URL to the listener. A true
 * return consumes the tap; false hands it to LinkMovementMethod for the default link action. Every
 * other touch action goes straight to the superclass.
 */
package app.chat2;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class UrlClickMovementMethod extends LinkMovementMethod {

    private UrlClickListener listener;

    public UrlClickMovementMethod(UrlClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are relative to the view; removing padding and adding scroll
            // converts them into the layout's own space, which getLineForVertical and
            // getOffsetForHorizontal expect.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] urlSpans = buffer.getSpans(off, off, URLSpan.class);
            if (urlSpans.length != 0) {
                // Only the first span at the offset is used, and the listener must be non-null by
                // the time a link is tapped.
                String url = urlSpans[0].getURL();

                // <-- Hand the URL back to the listener for specific processing.

                result = this.listener.onUrlClick(url);
                if (!result) {
                    result = super.onTouchEvent(widget, buffer, event);

                }

            } else {
                result = super.onTouchEvent(widget, buffer, event);
            }


        } else {
            result = super.onTouchEvent(widget, buffer, event);
        }


        return result;

    }

    public interface UrlClickListener {
        boolean onUrlClick(String url);
    }
}

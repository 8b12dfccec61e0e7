/*
 * Serves as an image slot that draws nothing until its inner drawable is assigned, then passes
 * every draw call to that drawable on the same canvas.
 */
package app.net;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// the drawable that you need to set, you could set the initial drawing
// with the loading image if you need to
public class PlaceholderDrawable extends BitmapDrawable {

    protected Drawable drawable;

    @Override
    public void draw(Canvas canvas) {
        if(drawable != null) {
            drawable.draw(canvas);
        }
    }

}

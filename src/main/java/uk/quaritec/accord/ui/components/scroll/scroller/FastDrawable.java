/*
 * Holds a paint, a bounds rectangle and a corner radius as public mutable fields, with no
 * behaviour of its own.
 */
package uk.quaritec.accord.ui.components.scroll.scroller;

import android.graphics.Paint;
import android.graphics.RectF;

public final class FastDrawable {

    public final Paint paint = new Paint();
    public final RectF bounds = new RectF();
    public float cornerRadius;

}

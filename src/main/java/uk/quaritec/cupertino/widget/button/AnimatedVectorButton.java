/*
 * Draws one centered icon in a clickable, focusable shrinkable view, and plays it on touch release
 * when it is an animated vector. The constructor reads the icon and an optional size from styled
 * attributes. setDrawable stores the drawable, registers this view as its callback and reruns
 * onSizeChanged, which scales and centers the drawable's bounds. onDraw paints the icon through
 * two differently tinted layers.
 */
package uk.quaritec.cupertino.widget.button;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import uk.quaritec.cupertino.R$styleable;
import uk.quaritec.cupertino.widget.ExtensionsKt;
import uk.quaritec.cupertino.widget.base.ShrinkableView;
import uk.quaritec.cupertino.widget.utils.AnimationUtils;

public final class AnimatedVectorButton extends ShrinkableView {

    public final Paint overlayPaint;
    public Drawable drawable;
    public boolean isAnimatedDrawable;
    public final int iconSize;

    public AnimatedVectorButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        setClickable(true);
        setFocusable(true);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R$styleable.AnimatedVectorButton);

        final Drawable drawable = styledAttrs.getDrawable(0);
        if (drawable != null) {
            setDrawable(drawable);
        }

        // Zero when the attribute is absent, which makes onSizeChanged fall back to the drawable's
        // intrinsic size.
        iconSize = styledAttrs.getDimensionPixelSize(1, 0);

        // The typed array must be recycled once all values are read, and nothing reads it after
        // this line.
        styledAttrs.recycle();

        overlayPaint = new Paint();
        overlayPaint.setXfermode(AnimationUtils.overlayXfermode);
    }


    // The icon is drawn twice: once blended as an overlay layer, then as a plain shade layer.
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Drawable drawable = this.drawable;
        // Everything drawn until restoreToCount lands in an offscreen layer that is composited
        // back using overlayPaint's transfer mode.
        int count = canvas.saveLayer(null, overlayPaint);
        if (drawable != null) {
            Resources resources = getResources();
            // Both passes share one drawable, so each pass has to set its own tint before drawing.
            drawable.setTint(ExtensionsKt.getOverlayLayerColor(resources, 3));
        }
        if (drawable != null) {
            drawable.draw(canvas);
        }

        canvas.restoreToCount(count);
        count = canvas.saveLayer(null, null);

        if (drawable != null) {
            Resources resources = getResources();
            drawable.setTint(ExtensionsKt.getShadeLayerColor(resources, 3));
        }
        if (drawable != null) {
            drawable.draw(canvas);
        }
        canvas.restoreToCount(count);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Drawable drawable = this.drawable;
        if (drawable != null) {
            final int dwidth = drawable.getIntrinsicWidth();
            final int dheight = drawable.getIntrinsicHeight();

            final int drawableIconSize = iconSize;

            if (drawableIconSize > 0) {
                // Fit the longer side to iconSize, keeping the aspect ratio.
                final int width;
                final int height;

                if (dwidth >= dheight) {
                    width = drawableIconSize;
                    // Example: a 48x24 drawable with iconSize 36 gives width 36 and height
                    // (int)(24 * 0.75) = 18, and in a 100x80 view the bounds become (32, 31, 68,
                    // 49).
                    height = (int) ((float) dheight * ((float) drawableIconSize / dwidth));
                } else {
                    height = drawableIconSize;
                    width = (int) ((float) dwidth * ((float) drawableIconSize / dheight));
                }

                // Halving each side with integer division drops a pixel from odd sizes, so a width
                // of 35 yields bounds 34 wide.
                drawable.setBounds(w / 2 - width / 2, h / 2 - height / 2, w / 2 + width / 2, h / 2 + height / 2);
            } else {
                drawable.setBounds(w / 2 - dwidth / 2, h / 2 - dheight / 2, w / 2 + dwidth / 2, h / 2 + dheight / 2);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // isAnimatedDrawable is set together with drawable in setDrawable, and the cast below
            // depends on that pairing.
            if (isAnimatedDrawable) {
                ((AnimatedVectorDrawable) this.drawable).start();
            }
        }
        return super.onTouchEvent(event);
    }

    public final void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        this.isAnimatedDrawable = drawable instanceof AnimatedVectorDrawable;
        // The drawable's invalidations reach this view only as its callback, and a drawable set
        // after layout gets its bounds here rather than from the next size change.
        if (drawable != null) {
            drawable.setCallback(this);
        }
        // Passing the current size as both the new and the old size reuses the bounds logic
        // without a real layout change.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming this view's own drawable lets its invalidation and scheduling requests through,
        // which an animated vector needs in order to play.
        return who == drawable || super.verifyDrawable(who);
    }


}

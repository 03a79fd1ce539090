/*
 * Draws a blurred copy of another view behind this layout's children, clipped to a rounded
 * rectangle, then adds overlay colours and a border stroke. On each dispatchDraw the background
 * view is recorded into sourceRenderNode, shifted by the difference in screen positions so the
 * area behind the card lines up with it. That node is then drawn through blurRenderNode, which
 * carries the blur effect and a rounded outline. onSizeChanged keeps rect, the view outline and
 * the blur node's position and outline in step with the size, and the setters rebuild state from
 * new values before invalidating.
 */
package uk.quaritec.accord.ui.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import uk.quaritec.accord.preview.R;

public final class FrostedCardLayout extends FrameLayout {
    /**
     * Optional second overlay colour drawn with COLOR_DODGE; null skips that pass.
     */
    public Integer overlayDarkColor;
    /**
     * Painted into the source recording under the background view, and skipped when fully
     * transparent.
     */
    public int baseFillColor;
    public int overlayLightColor;
    /**
     * Shared by every overlay pass, so its blend mode and colour are set again before each draw.
     */
    public final Paint overlayPaint;
    public final RectF rect = new RectF();
    public final Paint strokePaint;
    /**
     * Reused each frame by getLocationOnScreen to hold the screen x and y.
     */
    public final int[] backgroundLocation = new int[2];
    public final int[] selfLocation = new int[2];
    /**
     * Records the base fill plus the background view, unblurred.
     */
    public final RenderNode sourceRenderNode;
    /**
     * Draws sourceRenderNode through the blur effect, clipped to its rounded outline.
     */
    public final RenderNode blurRenderNode;
    public View backgroundView;
    /**
     * Multiplier for overlay colour alphas; setOverlayAlpha keeps it at 0 or above, and
     * applyOverlayAlpha clamps the result to 255.
     */
    public float overlayAlpha;
    public float cornerRadius;
    public float blurRadius;

    public FrostedCardLayout(@NonNull Context context,
                             @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        Context attrContext = context;

        RenderNode sourceNode = new RenderNode("FrostedCardLayoutSource");
        this.sourceRenderNode = sourceNode;

        RenderNode blurNode = new RenderNode("FrostedCardLayoutBlur");
        blurNode.setClipToOutline(true);
        this.blurRenderNode = blurNode;

        // Base fill and light overlay both start as the same dialog_card colour.
        int strokeColor = attrContext.getColor(R.color.dialog_border);
        baseFillColor = attrContext.getColor(R.color.dialog_card);
        overlayLightColor = attrContext.getColor(R.color.dialog_card);

        Paint ov = new Paint(Paint.ANTI_ALIAS_FLAG);
        ov.setBlendMode(BlendMode.COLOR_DODGE);
        overlayPaint = ov;

        Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
        sp.setStyle(Paint.Style.STROKE);
        // A 1dp stroke in pixels, for example 2.75 px at density 2.75.
        sp.setStrokeWidth(1f * attrContext.getResources().getDisplayMetrics().density);
        sp.setColor(strokeColor);
        strokePaint = sp;

        overlayAlpha = 1f;
        // 16dp in pixels, for example 48 px at density 3.
        cornerRadius = 16f * attrContext.getResources()
                .getDisplayMetrics().density;
        blurRadius = 50f * attrContext.getResources()
                .getDisplayMetrics().density;

        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setClipToOutline(true);
        setOutlineProvider(new FrostedCardOutlineProvider(this));

        // MIRROR reflects edge pixels past the bounds, so the blur near the card edges samples
        // content rather than transparency.
        float radius = blurRadius;
        RenderEffect effect = RenderEffect.createBlurEffect(
                radius, radius, Shader.TileMode.MIRROR
        );
        blurRenderNode.setRenderEffect(effect);
    }


    /**
     * Scales the colour's alpha by overlayAlpha and keeps its RGB. Alpha 200 with overlayAlpha 0.5
     * gives 100; with overlayAlpha 2 it gives 400, clamped to 255.
     */
    @ColorInt
    public final int applyOverlayAlpha(@ColorInt int color) {
        int originalAlpha = Color.alpha(color);
        int newAlpha = RangesKt.coerceIn(MathKt.roundToInt(originalAlpha * overlayAlpha), 0, 255);
        return (newAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Draws the blur first, then the overlays and stroke, and the children last so they sit on
     * top.
     */
    @Override
    public final void dispatchDraw(@NonNull Canvas canvas) {
        View target = backgroundView;

        // The blur pass is skipped when there is no background view or either view has zero size.
        // The overlays below still draw.
        if (target != null && getWidth() != 0 && getHeight() != 0 && target.getWidth() != 0 && target.getHeight() != 0) {
            target.getLocationOnScreen(backgroundLocation);
            getLocationOnScreen(selfLocation);

            // Offsets that place the background in this view's space. A background at screen (0,0)
            // and a card at (40,300) give dx=-40 and dy=-300, so drawing shifts the area behind
            // the card to the card's origin.
            int dx = backgroundLocation[0] - selfLocation[0];
            int dy = backgroundLocation[1] - selfLocation[1];

            int localWidth = getWidth();
            int localHeight = getHeight();
            RenderNode sourceNode = sourceRenderNode;
            sourceNode.setPosition(0, 0, localWidth, localHeight);

            Canvas sourceCanvas = sourceNode.beginRecording(getWidth(), getHeight());

            if (Color.alpha(baseFillColor) != 0) {
                sourceCanvas.drawColor(baseFillColor);
            }

            int saveCount = sourceCanvas.save();
            sourceCanvas.translate((float) dx, (float) dy);
            // finally restores the canvas even if the background view's draw throws.
            try {
                target.draw(sourceCanvas);
            } finally {
                sourceCanvas.restoreToCount(saveCount);
            }

            sourceNode.endRecording();

            int blurWidth = getWidth();
            int blurHeight = getHeight();
            RenderNode blurNode = blurRenderNode;
            // Repositioned every frame as well as in onSizeChanged.
            blurNode.setPosition(0, 0, blurWidth, blurHeight);
            Canvas blurCanvas = blurNode.beginRecording(getWidth(), getHeight());

            // The blur effect applies when this node is drawn, so the source recording itself
            // stays sharp.
            blurCanvas.drawRenderNode(sourceNode);
            blurNode.endRecording();

            canvas.drawRenderNode(blurNode);
        }

        if (getWidth() != 0 && getHeight() != 0) {
            Integer darkColor = overlayDarkColor;
            // Night mode decides the order of the two overlay passes.
            boolean isDarkMode = (getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

            RectF cardRect = rect;

            // In dark mode the dodge pass goes first with the plain light overlay on top of it; in
            // light mode the order is reversed.
            if (isDarkMode) {
                if (darkColor != null) {
                    overlayPaint.setBlendMode(BlendMode.COLOR_DODGE);
                    overlayPaint.setColor(applyOverlayAlpha(darkColor));
                    canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, overlayPaint);
                }

                // A null blend mode returns the paint to normal source-over drawing.
                overlayPaint.setBlendMode(null);
                overlayPaint.setColor(applyOverlayAlpha(overlayLightColor));
                canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, overlayPaint);
            } else {
                overlayPaint.setBlendMode(null);
                overlayPaint.setColor(applyOverlayAlpha(overlayLightColor));
                canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, overlayPaint);

                if (darkColor != null) {
                    overlayPaint.setBlendMode(BlendMode.COLOR_DODGE);
                    overlayPaint.setColor(applyOverlayAlpha(darkColor));
                    canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, overlayPaint);
                }
            }

            // The border uses the same rect and radius as the overlays, drawn above them.
            canvas.drawRoundRect(cardRect, cornerRadius, cornerRadius, strokePaint);
        }

        super.dispatchDraw(canvas);
    }

    @Nullable
    public final View getBackgroundView() {
        return backgroundView;
    }

    public final float getBlurRadius() {
        return blurRadius;
    }

    public final float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Updates everything that depends on size: rect for the overlays and stroke, the view outline,
     * and the blur node's position and outline.
     */
    @Override
    public final void onSizeChanged(int w,
                                    int h,
                                    int oldw,
                                    int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0f, 0f, (float) w, (float) h);
        // Has the outline provider recompute the view's clip shape.
        invalidateOutline();

        int blurWidth = getWidth();
        int blurHeight = getHeight();
        RenderNode blurNode = blurRenderNode;
        blurNode.setPosition(0, 0, blurWidth, blurHeight);

        int outlineWidth = getWidth();
        int outlineHeight = getHeight();
        float radius = cornerRadius;
        Outline outline = new Outline();
        // The blur node's outline clips the blur to the same rounded shape; setCornerRadius
        // updates it as well.
        outline.setRoundRect(0, 0, outlineWidth, outlineHeight, radius);
        blurNode.setOutline(outline);
    }

    /**
     * Passing null turns off the blur pass; invalidate redraws with the new source.
     */
    public final void setBackgroundView(@Nullable View view) {
        this.backgroundView = view;
        invalidate();
    }

    /**
     * Builds a new blur effect and replaces the old one on the node, so the next draw uses the new
     * radius.
     */
    public final void setBlurRadius(float radius) {
        this.blurRadius = radius;
        RenderEffect effect = RenderEffect.createBlurEffect(
                radius, radius, Shader.TileMode.MIRROR
        );
        blurRenderNode.setRenderEffect(effect);
        invalidate();
    }

    public final void setCornerRadius(float radius) {
        this.cornerRadius = radius;
        // The view clip and the blur node's outline take the new radius the way a resize sets them.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public final void setOverlayAlpha(float alpha) {
        // Negative values become 0 here, while values above 1 pass through.
        if (alpha < 0f) {
            alpha = 0f;
        }

        this.overlayAlpha = alpha;
        invalidate();
    }
}

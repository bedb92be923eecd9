/*
 * Draws link annotations as a rounded, filled rectangle with an outline, and switches them between
 * a normal and a highlighted look. The four paints are static and shared by every renderer. The
 * first draw of any instance sets their style, blend mode and colors from the render configuration
 * it receives, and later draws reuse them unchanged. Each instance only picks which pair to draw
 * with: isResizable selects the highlight pair, while isFocusable and isEditable go back to the
 * normal pair. Tapping posts the link's action to the event bus.
 */
package com.pspdfkit.framework.annotations.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;

import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.events.Commands;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.framework.annotations.AnnotationHolder;

public final class LinkAnnotationRenderer extends AnnotationHolder {
    private static Paint backgroundPaint = new Paint();
    private static Paint borderPaint = new Paint();
    private static Paint highlightBackgroundPaint = new Paint();
    private static Paint highlightBorderPaint = new Paint();
    private static Paint cachedPaint = null;
    /**
     * Set once and never cleared, so the colors from the first configuration stay in effect for
     * all renderers while the class stays loaded.
     */
    private static boolean paintsInitialized;
    /**
     * This instance's choice between the shared normal and highlight paints. It starts as the
     * normal pair.
     */
    private Paint currentBackgroundPaint = backgroundPaint;
    private Paint currentBorderPaint = borderPaint;
    /**
     * True while the highlight pair is selected. isEditable reads it to decide whether there is
     * anything to reset.
     */
    boolean highlighted = false;

    public LinkAnnotationRenderer(LinkAnnotation linkAnnotation) {
        super(linkAnnotation);
    }

    @Override
    public final void draw(Context context, AnnotationRenderConfiguration annotationRenderConfiguration, Canvas canvas) {
        super.draw(context, annotationRenderConfiguration, canvas);
        // The paints are shared by all link renderers and configured on the first draw.
        if (!paintsInitialized) {
            paintsInitialized = true;
            LinkAnnotationRenderer.cachedPaint = null;
            // One blend mode object is shared by all four paints: SRC_ATOP below API level Jelly
            // Bean, and DARKEN from Jelly Bean on.
            PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? PorterDuff.Mode.SRC_ATOP : PorterDuff.Mode.DARKEN);
            LinkAnnotationRenderer.backgroundPaint.setStyle(Paint.Style.FILL);
            LinkAnnotationRenderer.backgroundPaint.setXfermode(porterDuffXfermode);
            LinkAnnotationRenderer.backgroundPaint.setColor(annotationRenderConfiguration.getLinkAnnotationBackgroundColor());
            LinkAnnotationRenderer.borderPaint.setStyle(Paint.Style.STROKE);
            LinkAnnotationRenderer.borderPaint.setXfermode(porterDuffXfermode);
            LinkAnnotationRenderer.borderPaint.setColor(annotationRenderConfiguration.getLinkAnnotationBorderColor());
            LinkAnnotationRenderer.highlightBackgroundPaint.setStyle(Paint.Style.FILL);
            LinkAnnotationRenderer.highlightBackgroundPaint.setXfermode(porterDuffXfermode);
            LinkAnnotationRenderer.highlightBackgroundPaint.setColor(annotationRenderConfiguration.getLinkAnnotationHighlightBackgroundColor());
            LinkAnnotationRenderer.highlightBorderPaint.setStyle(Paint.Style.STROKE);
            LinkAnnotationRenderer.highlightBorderPaint.setXfermode(porterDuffXfermode);
            LinkAnnotationRenderer.highlightBorderPaint.setColor(annotationRenderConfiguration.getLinkAnnotationHighlightBorderColor());
            // This resets only the instance doing the first draw. Other instances already point at
            // the same normal paints through their field initializers.
            this.currentBackgroundPaint = LinkAnnotationRenderer.backgroundPaint;
            this.currentBorderPaint = LinkAnnotationRenderer.borderPaint;
        }
        // The corner radius is 2 dp converted to pixels, so a density of 3.0 gives 6 px.
        float cornerRadius = 2.0f * context.getResources().getDisplayMetrics().density;
        // The fill is drawn before the stroke so the outline stays visible on top of the
        // background.
        canvas.drawRoundRect(this.pageRect.getScreenRect(), cornerRadius, cornerRadius, this.currentBackgroundPaint);
        canvas.drawRoundRect(this.pageRect.getScreenRect(), cornerRadius, cornerRadius, this.currentBorderPaint);
    }

    @Override
    public final boolean onEvent(EventBus eventBus) {
        // The cast holds because the constructor only accepts a LinkAnnotation.
        Action action = ((LinkAnnotation) this.annotation).getAction();
        if (action == null) {
            // The event counts as handled even when the link has no action.
            return true;
        }
        eventBus.post(new Commands.ExecuteAction(action));
        return true;
    }

    @Override
    public final boolean isResizable() {
        // The highlight pair takes effect on the next draw, since nothing here triggers a redraw.
        this.highlighted = true;
        this.currentBackgroundPaint = LinkAnnotationRenderer.highlightBackgroundPaint;
        this.currentBorderPaint = LinkAnnotationRenderer.highlightBorderPaint;
        return true;
    }

    @Override
    public final boolean isFocusable() {
        this.highlighted = false;
        this.currentBackgroundPaint = LinkAnnotationRenderer.backgroundPaint;
        this.currentBorderPaint = LinkAnnotationRenderer.borderPaint;
        return true;
    }

    @Override
    public final boolean isEditable() {
        // Returns true only when a highlight was actually cleared, so a second call with no
        // isResizable in between returns false.
        if (this.highlighted) {
            this.highlighted = false;
            this.currentBackgroundPaint = LinkAnnotationRenderer.backgroundPaint;
            this.currentBorderPaint = LinkAnnotationRenderer.borderPaint;
            return true;
        }
        return false;
    }
}

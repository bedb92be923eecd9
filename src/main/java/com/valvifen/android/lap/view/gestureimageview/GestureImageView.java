/*
 * Shows the image through one matrix that starts scaled to fit and centred, then changes as
 * touches arrive. Pinches and double taps go to onZoom, drags go to onMove, and flings and
 * double-tap zooms run as Animation objects that one runnable advances once per frame. Every
 * change to the matrix ends in applyMatrix, which shifts the image to keep it centred or flush
 * with the view's edges before showing it. The scale field tracks the matrix's zoom, so onZoom can
 * clamp it between the fitted scale and four times that.
 */
package com.valvifen.android.lap.view.gestureimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view and lets the user pinch or double-tap to zoom, drag
 * to move and fling. The image never moves away from the view's edges and never shrinks below the
 * fitted size.
 */
public class GestureImageView extends ImageView
    implements FlingAnimationListener, MoveAnimationListener, ZoomAnimationListener {

  /**
   * Relative to minScale, the fitted scale, not to the image's own pixels.
   */
  private static final float MAX_ZOOM = 4f;
  private static final float DOUBLE_TAP_ZOOM = 2f;
  private static final long ZOOM_DURATION_MS = 200;

  private final Matrix matrix = new Matrix();
  private final RectF rect = new RectF();
  private float minScale = 1f;
  private float scale = 1f;

  /**
   * The runnable reads this field each frame, so assigning a new animation replaces the old one,
   * and clearing it stops the run at the next frame.
   */
  private Animation animation;
  /**
   * Lets each update receive the milliseconds since the previous frame instead of a fixed step.
   */
  private long lastFrameTime;

  private final Runnable animationRunnable = new Runnable() {
    @Override
    public void run() {
      long now = SystemClock.uptimeMillis();
      // The runnable re-posts itself while update returns true; when the animation is null or
      // reports false, the field is cleared and the chain ends.
      if (animation != null && animation.update(GestureImageView.this, now - lastFrameTime)) {
        lastFrameTime = now;
        postOnAnimation(this);
      } else {
        animation = null;
      }
    }
  };

  private final ScaleGestureDetector scaleDetector;
  private final GestureDetector gestureDetector;

  public GestureImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Without the MATRIX scale type, ImageView would ignore the matrix that applyMatrix sets.
    setScaleType(ScaleType.MATRIX);
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        onZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // A touch stops a fling; a double tap's zoom, started just before this, goes on
        if (animation instanceof FlingAnimation) {
          animation = null;
        }
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scroll distances are the previous position minus the current one, so negating them moves
        // the image with the finger.
        onMove(-distanceX, -distanceY);
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        FlingAnimation fling = new FlingAnimation();
        fling.setVelocityX(velocityX);
        fling.setVelocityY(velocityY);
        fling.setListener(GestureImageView.this);
        animate(fling);
        return true;
      }

      // With minScale 0.5 and scale 1.5 the factor is 0.5 / 1.5 = 1/3, which returns to 0.5; at
      // the fitted size the factor is 2, which onZoom still clamps.
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // Zooms in one step from the fitted size, otherwise back to the fitted size
        animateZoom(scale > minScale ? minScale / scale : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
        return true;
      }
    });
  }

  /**
   * Runs the animation once a frame until its update returns false.
   */
  private void animate(Animation animation) {
    this.animation = animation;
    lastFrameTime = SystemClock.uptimeMillis();
    postOnAnimation(animationRunnable);
  }

  /**
   * Zooms by the factor around the point in steps over ZOOM_DURATION_MS.
   */
  private void animateZoom(final float factor, final float centerX, final float centerY) {
    animate(new Animation() {
      private long elapsed;
      private float applied = 1f;

      @Override
      public boolean update(GestureImageView view, long time) {
        elapsed = Math.min(elapsed + time, ZOOM_DURATION_MS);
        // The factor is spread exponentially over time so that equal time slices give equal zoom
        // ratios; for factor 4 at half the duration the target is 4^0.5 = 2. Dividing by what was
        // already applied gives only this frame's increment, and capping elapsed makes the last
        // frame land on the full factor.
        float target = (float) Math.pow(factor, (double) elapsed / ZOOM_DURATION_MS);
        onZoom(target / applied, centerX, centerY);
        applied = target;
        if (elapsed < ZOOM_DURATION_MS) {
          return true;
        }
        onComplete();
        return false;
      }
    });
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitImage();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    fitImage();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The scale detector sees every event, but the gesture detector is skipped during a pinch so
    // the fingers' movement isn't also taken as a scroll or fling.
    scaleDetector.onTouchEvent(event);
    if (!scaleDetector.isInProgress()) {
      gestureDetector.onTouchEvent(event);
    }
    return true;
  }

  @Override
  public void onZoom(float factor, float centerX, float centerY) {
    // Clamps to the range from minScale to four times minScale and applies only the ratio of new
    // to old scale around the focus. With minScale 0.5, scale 1.8 and factor 1.5, the product 2.7
    // is capped at 2.0, so the matrix scales by 2.0 / 1.8.
    float newScale = Math.max(minScale, Math.min(scale * factor, minScale * MAX_ZOOM));
    matrix.postScale(newScale / scale, newScale / scale, centerX, centerY);
    scale = newScale;
    applyMatrix();
  }

  @Override
  public void onComplete() {
    applyMatrix();
  }

  @Override
  public void onMove(float dx, float dy) {
    matrix.postTranslate(dx, dy);
    applyMatrix();
  }

  private void fitImage() {
    Drawable drawable = getDrawable();
    // Until layout gives a width and the drawable has a positive size there is nothing to divide
    // by; onSizeChanged calls this again once the view has been laid out.
    if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      return;
    }
    // The smaller ratio fits the whole image. A 1000×500 image in a 400×400 view gives min(0.4,
    // 0.8) = 0.4, which leaves a 400×200 image with bands above and below it.
    minScale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
        (float) getHeight() / drawable.getIntrinsicHeight());
    scale = minScale;
    // setScale discards any earlier zoom or pan, so a new drawable or a new size starts again from
    // the fitted view.
    matrix.setScale(scale, scale);
    applyMatrix();
  }

  private RectF getImageRect() {
    Drawable drawable = getDrawable();
    // Maps the drawable's intrinsic bounds through the matrix to find where the image sits on
    // screen; the shared rect is overwritten on each call.
    rect.set(0, 0, drawable == null ? 0 : drawable.getIntrinsicWidth(), drawable == null ? 0 : drawable.getIntrinsicHeight());
    matrix.mapRect(rect);
    return rect;
  }

  /**
   * Centres the image on an axis where it is smaller than the view, otherwise keeps its edges at
   * or beyond the view's edges, then shows it.
   */
  private void applyMatrix() {
    RectF imageRect = getImageRect();
    // An image no wider than the view is moved so its left edge sits at half the spare width. A
    // wider image is shifted only if a gap has opened: in a 400-wide view, an image spanning 50 to
    // 850 gives dx = min(0, -50) + max(0, 400 - 850) = -50.
    float dx = imageRect.width() <= getWidth() ? (getWidth() - imageRect.width()) / 2 - imageRect.left
        : Math.min(0, -imageRect.left) + Math.max(0, getWidth() - imageRect.right);
    // The same rule for the vertical axis, using top, bottom and the view's height.
    float dy = imageRect.height() <= getHeight() ? (getHeight() - imageRect.height()) / 2 - imageRect.top
        : Math.min(0, -imageRect.top) + Math.max(0, getHeight() - imageRect.bottom);
    matrix.postTranslate(dx, dy);
    setImageMatrix(matrix);
  }
}

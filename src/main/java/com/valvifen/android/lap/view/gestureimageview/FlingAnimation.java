/*
 * Moves a view by a decaying fling: each update turns the velocities into a displacement for the
 * listener, then damps both velocities by the factor.
 */
package com.valvifen.android.lap.view.gestureimageview;

public class FlingAnimation implements Animation {

  private float velocityX;
  private float velocityY;
  private float factor = 0.90f;
  private float threshold = 10;

  private FlingAnimationListener listener;

  @Override
  public boolean update(final GestureImageView view, long time) {
    float secondsElapsed = time / 1000f;
    float dx = velocityX * secondsElapsed;
    float dy = velocityY * secondsElapsed;
    // Damping is applied once per call, whatever the elapsed time; with velocityX 1000 and time
    // 16, dx is 16 and velocityX becomes 900.
    velocityX *= factor;
    velocityY *= factor;

    if (listener != null) {
      listener.onMove(dx, dy);
    }

    // The fling continues only while both axes exceed the threshold, so it stops as soon as either
    // speed falls to 10 or below.
    return Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;
  }

  public void setVelocityX(float velocityX) {
    this.velocityX = velocityX;
  }

  public void setVelocityY(float velocityY) {
    this.velocityY = velocityY;
  }

  public void setFactor(float factor) {
    this.factor = factor;
  }

  public void setListener(FlingAnimationListener listener) {
    this.listener = listener;
  }
}

package com.valvifen.android.lap.view.gestureimageview;

/**
 * All callbacks default to no-ops, so subclasses override only what they need.
 */
public abstract class GestureImageViewListener {

  /**
   * Triggers when any part of this view is touched.
   *
   * @param x The x coordinate of the touch.
   * @param y The y coordinate of the touch.
   */
  public void onTouch(float x, float y) {
  }

  /**
   * Triggers when the drawable of this view is touched, even if the view is scrolled or scaled.
   *
   * @param x The x coordinate of the touch.
   * @param y The y coordinate of the touch.
   */
  public void onTouchDrawable(float x, float y) {
  }

  /**
   * Triggers when the drawable of the view is not touched (even if view is scrolled or scaled).
   *
   * @param x The x coordinate of the touch.
   * @param y The y coordinate of the touch.
   */
  public void onTouchOutsideDrawable(float x, float y) {
  }

  /**
   * Triggers when the drawable of this view scales.
   *
   * @param scale The new scale factor of the drawable.
   */
  public void onScale(float scale) {
  }

  /**
   * Triggers when the drawable of this view moves.
   *
   * @param x The new x position of the drawable.
   * @param y The new y position of the drawable.
   */
  public void onPosition(float x, float y) {
  }

}

package com.valvifen.android.lap.view.gestureimageview;

/**
 * Interface used to animate an object.
 *
 */
public interface Animation {

  /**
   * Update the animation
   *
   * @param view The view on which the animation should take place.
   * @param time The time that has expired since last update in milliseconds.
   * @return boolean Whether a new frame should be rendered or not.
   */
  boolean update(GestureImageView view, long time);
}

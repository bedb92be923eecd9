/*
 * Receives each fling step's displacement, which is velocity times elapsed seconds, from
 * FlingAnimation.
 */
package com.valvifen.android.lap.view.gestureimageview;

public interface FlingAnimationListener {
  void onMove(float x, float y);
}

/*
 * Callback with one method that receives horizontal and vertical float offsets.
 */
package com.valvifen.android.lap.view.gestureimageview;

public interface MoveAnimationListener {

	public void onMove(float dx, float dy);
}

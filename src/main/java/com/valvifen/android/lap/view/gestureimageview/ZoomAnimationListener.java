/*
 * Callback that receives a scale with its centre coordinates, plus a completion call.
 */
package com.valvifen.android.lap.view.gestureimageview;

public interface ZoomAnimationListener {

	public void onZoom(float scale, float scaleCenterWidth, float scaleCenterHeight);
	public void onComplete();
}

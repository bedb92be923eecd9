package com.galrebex.manual.model;

/**
 * A point on a card's header image, as fractions (0 to 1) of the image's width and height.
 */
public class OnboardingCardHotspot {

    private final float mX;
    private final float mY;

    public OnboardingCardHotspot(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}

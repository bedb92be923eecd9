package com.pspdfkit.framework.utilities;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * Class for performing transformations using matrices.
 */
public final class MatrixUtils {

    /**
     * Maps a point with the given matrix and writes the result to the out point.
     *
     * NOTE:
     * This is thread-safe.
     */
    public static void mapPointTo(@NonNull final PointF pointIn, @NonNull final PointF pointOut, @NonNull Matrix matrix) {
        // The input is copied into the output first, so pointIn is left unchanged. The same object
        // may be passed as both arguments.
        pointOut.set(pointIn);
        transformPoint(pointOut, matrix);
    }

    /**
     * Maps a point in-place with the given matrix.
     *
     * NOTE:
     * This is thread-safe.
     */
    public static void mapPoint(@NonNull final PointF pointInOut, @NonNull Matrix matrix) {
        transformPoint(pointInOut, matrix);
    }

    /**
     * Maps a point in-place with the inverse of the given matrix.
     *
     * NOTE:
     * This is thread-safe.
     */
    public static void mapPointInverse(@NonNull final PointF pointInOut, @NonNull Matrix matrix) {
        // If the matrix cannot be inverted, invert returns false and the new identity matrix is
        // used, so the point stays unchanged.
        final Matrix inverse = new Matrix();
        matrix.invert(inverse);
        transformPoint(pointInOut, inverse);
    }

    /**
     * Used internally for temporary float calculations.
     *
     * WARNING:
     * This array is shared, so every access needs to be synchronized on it.
     */
    private static final float[] scratchPoints = new float[2];

    /**
     * Transform a point with given point and matrix.
     *
     * NOTE:
     * This is thread-safe.
     */
    private static void transformPoint(@NonNull final PointF pointInOut, @NonNull Matrix matrix) {
        // All callers share scratchPoints, so the lock must cover the whole write, map and read
        // sequence.
        synchronized (scratchPoints) {
            scratchPoints[0] = pointInOut.x;
            scratchPoints[1] = pointInOut.y;
            matrix.mapPoints(scratchPoints);
            pointInOut.x = scratchPoints[0];
            pointInOut.y = scratchPoints[1];
        }
    }



    /**
     * Scales the given scalar with the internal scaling factor of the given matrix.
     *
     * @param scalar The scalar to scale.
     * @param matrix The matrix that contains the scaling factor.
     * @return The scaled scalar.
     */
    public static float mapScalar(float scalar, @NonNull Matrix matrix) {
        return scaleByMatrix(scalar, matrix);
    }

    /**
     * Scales the given scalar by the inverse of the internal scaling factor of the given matrix.
     *
     * @param scalar The scalar to scale.
     * @param matrix The matrix that contains the scaling factor.
     * @return The scaled scalar.
     */
    public static float mapScalarInverse(float scalar, @NonNull Matrix matrix) {
        final Matrix inverse = new Matrix();
        // A non-invertible matrix leaves the identity matrix in place, so the scalar is returned
        // unscaled.
        matrix.invert(inverse);
        return scaleByMatrix(scalar, inverse);
    }

    /**
     * Scales the given scalar by the matrix scalar component (matrix[0]). This can yield unwanted results.
     *
     * @param scalar         The scalar to scale.
     * @param transformation Source of scaling factor.
     * @return The scaled scalar.
     */
    private static float scaleByMatrix(float scalar, Matrix transformation) {
        // Only the X scale entry is used. Rotation, skew or a different Y scale are ignored; for
        // example, a 90 degree rotation gives m[0] = 0 and the result is 0.
        final float[] m = new float[9];
        transformation.getValues(m);
        return scalar * m[0];
    }

    /**
     * This is a special method for mapping a rectangle from PDF into screen coordinates by
     * applying the inverse of the supplied matrix and flipping the y part of top and bottom of the rectangle.
     *
     * This is necessary because the coordinate system in PDFs originates in the bottom left corner,
     * while in Android the origin is in the top left.
     *
     * @param pdfScreenRect               The rectangle in PDF screen coords.
     * @param screenToScreenTransformation The screen to screen transformation matrix.
     */
    public static void mapRectInverseFlipped(@NonNull RectF pdfScreenRect, @NonNull Matrix screenToScreenTransformation) {
        final Matrix inverse = new Matrix();
        screenToScreenTransformation.invert(inverse);
        // This maps through the inverse with the same non-invertible fallback to identity as
        // mapPointInverse.
        inverse.mapRect(pdfScreenRect);

        // Flip the rect vertically.
        float temp = pdfScreenRect.bottom;
        // After the swap, top is greater than or equal to bottom, which matches PDF's upward Y
        // axis. RectF.sort() or height() will treat the rect as inverted.
        pdfScreenRect.bottom = pdfScreenRect.top;
        pdfScreenRect.top = temp;
    }

    /**
     * This is a special method for mapping a rectangle from PDF into screen coordinates by
     * applying the inverse of the supplied matrix and flipping the y part of top and bottom of the rectangle.
     *
     * This is necessary because the coordinate system in PDFs originates in the bottom left corner,
     * while in Android the origin is in the top left.
     *
     * @param pdfScreenRectIn             The rectangle in PDF screen coords.
     * @param pdfScreenRectOut            The out param.
     * @param screenToScreenTransformation The screen to screen transformation matrix.
     */
    public static void mapRectInverseFlippedTo(@NonNull RectF pdfScreenRectIn, @NonNull RectF pdfScreenRectOut, @NonNull Matrix screenToScreenTransformation) {
        pdfScreenRectOut.set(pdfScreenRectIn);
        mapRectInverseFlipped(pdfScreenRectOut, screenToScreenTransformation);
    }

    /** This is a special method for mapping a rectangle from PDF into Screen coordinates. */
    public static void mapRect(@NonNull RectF pdfScreenRect, @NonNull Matrix screenToScreenTransformation) {
        // Unlike mapRectInverseFlipped, this applies the matrix directly and does not flip.
        screenToScreenTransformation.mapRect(pdfScreenRect);
    }

    /**
     * This is a special method for mapping a rectangle from PDF into screen coordinates.
     *
     * @param pdfScreenRectIn             The rectangle in PDF screen coords.
     * @param pdfScreenRectOut            Out argument.
     * @param screenToScreenTransformation The screen to screen transformation matrix.
     */
    public static void mapRectTo(@NonNull RectF pdfScreenRectIn, @NonNull RectF pdfScreenRectOut, @NonNull Matrix screenToScreenTransformation) {
        pdfScreenRectOut.set(pdfScreenRectIn);
        screenToScreenTransformation.mapRect(pdfScreenRectOut);
    }

    /**
     * Creates the matrix used for scaling a reference rectangle into a target rectangle.
     *
     * @param target        The target rectangle.
     * @param reference     The reference rectangle.
     * @return The mapping matrix for scaling one rectangle to another.
     */
    public static Matrix createFitMatrix(RectF target, RectF reference) {
        // A reference rect with zero width or height gives an infinite or NaN scale.
        final float xs = target.width() / reference.width();
        final float ys = target.height() / reference.height();
        final float xt = target.left - reference.left * xs;
        // The translation is anchored at left and bottom. For example, target (0,0,200,100) and
        // reference (10,0,110,50) give xs=2, ys=2, xt=-20 and yt=0.
        final float yt = target.bottom - reference.bottom * ys;

        final Matrix matrix = new Matrix();
        matrix.setScale(xs, ys);
        // This applies the scale first and then the translation, which is why the offsets above
        // are computed from the scaled reference edges.
        matrix.postTranslate(xt, yt);
        return matrix;
    }

}

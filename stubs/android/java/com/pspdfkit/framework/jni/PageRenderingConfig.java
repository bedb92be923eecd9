/*
 * Stand-in for the native engine's page rendering options (the C++ core is not available). The
 * plain page painter of this stand-in uses the two colour options; the annotation and other
 * options are taken as given and have no effect, since it draws no annotations.
 */
package com.pspdfkit.framework.jni;

import java.util.ArrayList;

public final class PageRenderingConfig {

    final boolean toGrayscale;
    final boolean invertColors;

    public PageRenderingConfig(boolean renderAnnotations, ArrayList<Integer> annotationObjectNumbers, ArrayList<AnnotationType> annotationTypes,
                               boolean toGrayscale, boolean invertColors, boolean option6, boolean option7, byte option8, boolean option9) {
        this.toGrayscale = toGrayscale;
        this.invertColors = invertColors;
    }
}

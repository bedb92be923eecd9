/*
 * Immutable value describing one annotation change: the page, the annotation's index on that page,
 * and a mode choosing whether the change flattens.
 */
package com.pspdfkit.framework.jni;

/**
 * Internal data model type.
 */
public final class AnnotationChange {
  /**
   * The fields are final and set only by the constructor, so an instance never changes after it is
   * built.
   */
  final int mPage;
  final int mIndexOnPage;
  final AnnotationChangeMode mMode;

  /**
   * Internal constructor used by the JNI layer.
   */
  public AnnotationChange(int mPage,
                          int mIndexOnPage,
                          AnnotationChangeMode mMode) {
    this.mPage = mPage;
    this.mIndexOnPage = mIndexOnPage;
    this.mMode = mMode;
  }

  public final int getPage() {
    return mPage;
  }

  public final int getIndexOnPage() {
    return mIndexOnPage;
  }

  public final AnnotationChangeMode getMode() {
    return mMode;
  }

  @Override
  public final String toString() {
    // Renders all three fields for logging, for example
    // AnnotationChange{mPage=2,mIndexOnPage=0,mMode=FLATTEN}.
    return "AnnotationChange{" +
        "mPage=" + mPage + "," +
        "mIndexOnPage=" + mIndexOnPage + "," +
        "mMode=" + mMode +
        "}";
  }
}

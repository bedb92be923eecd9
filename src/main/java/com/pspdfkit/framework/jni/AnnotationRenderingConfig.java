package com.pspdfkit.framework.jni;

/**
 * Internal data model type.
 */
public final class AnnotationRenderingConfig {
  /**
   * Single immutable flag. Annotation.draw takes it, and getDefaultConfig returns it.
   */
  final boolean mUseClearTypeAa;

  /**
   * Internal constructor used by the JNI layer.
   */
  public AnnotationRenderingConfig(boolean mUseClearTypeAa) {
    this.mUseClearTypeAa = mUseClearTypeAa;
  }

  public final boolean getUseClearTypeAa() {
    return mUseClearTypeAa;
  }

  @Override
  public final String toString() {
    return "AnnotationRenderingConfig{" +
        "mUseClearTypeAa=" + mUseClearTypeAa +
        "}";
  }
}

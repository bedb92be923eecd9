package com.pspdfkit.framework.jni;

/**
 * Internal data model type.
 */
public enum AnnotationChangeMode {
  /**
   * The two modes an AnnotationChange can carry through getMode.
   */
  NO_FLATTEN,
  FLATTEN,
  ;
}

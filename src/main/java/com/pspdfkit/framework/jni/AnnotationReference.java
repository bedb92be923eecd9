/*
 * Immutable value pairing a field name with an int object number, for reading and logging.
 */
package com.pspdfkit.framework.jni;

/**
 * Internal data model type.
 */
public final class AnnotationReference {
  /**
   * Both fields are final and assigned once in the constructor.
   */
  final String mFieldName;
  final int mObjectNumber;

  /**
   * Internal constructor used by the JNI layer.
   */
  public AnnotationReference(String mFieldName,
                             int mObjectNumber) {
    this.mFieldName = mFieldName;
    this.mObjectNumber = mObjectNumber;
  }

  public final String getFieldName() {
    return mFieldName;
  }

  public final int getObjectNumber() {
    return mObjectNumber;
  }

  @Override
  public final String toString() {
    return "AnnotationReference{" +
        "mFieldName=" + mFieldName + "," +
        "mObjectNumber=" + mObjectNumber +
        "}";
  }
}

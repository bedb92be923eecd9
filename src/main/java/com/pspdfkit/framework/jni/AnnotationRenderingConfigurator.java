/*
 * Exposes a default annotation rendering config through a static native call, plus the usual
 * native-handle proxy with one-shot release.
 */
package com.pspdfkit.framework.jni;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal data model type.
 * <p>
 * Annotation rendering configurator interface.
 */
public abstract class AnnotationRenderingConfigurator {
  /**
   * A static method called on the class. It needs no proxy instance, and its result can be passed
   * to Annotation.draw.
   */
  public native static AnnotationRenderingConfig getDefaultConfig();

  /**
   * This proxy adds no methods, only the handle lifecycle.
   */
  public static final class CppProxy extends AnnotationRenderingConfigurator
  {
    private final long nativeRef;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    private native void nativeDestroy(long nativeRef);
    public void destroy()
    {
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    protected void finalize() throws Throwable
    {
      destroy();
      super.finalize();
    }
  }
}

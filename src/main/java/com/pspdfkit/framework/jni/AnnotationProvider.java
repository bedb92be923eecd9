/*
 * Declares a single source of annotations, plus a JNI proxy that implements it. Its query, add,
 * remove and save methods match those on AnnotationManager, without lookup by index. CppProxy
 * forwards every call with its native handle and releases that handle at most once.
 */
package com.pspdfkit.framework.jni;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal data model type.
 * <p>
 * Annotation provider interface controlling access to the stored PDF annotations.
 */
public abstract class AnnotationProvider {
  /**
   * Both page queries take the page number as a long. The type filter is passed whole to native
   * code.
   */
  public abstract ArrayList<Annotation> getAnnotationsForPage(long pageNum);
  public abstract ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, ArrayList<AnnotationType> types);
  /**
   * Lists cross into native code in a single call. No element is checked in Java.
   */
  public abstract void addAnnotations(ArrayList<Annotation> annotations);
  public abstract void removeAnnotations(ArrayList<Annotation> annotations);
  /**
   * Persisting is separate from add and remove.
   */
  public abstract void saveAnnotations();

  /**
   * Concrete AnnotationProvider backed by a native handle. A zero handle is refused in the
   * constructor.
   */
  public static final class CppProxy extends AnnotationProvider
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
      // The atomic getAndSet means repeated or concurrent destroy calls, and the later finalize,
      // trigger at most one nativeDestroy.
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    protected void finalize() throws Throwable
    {
      destroy();
      super.finalize();
    }

    @Override
    public ArrayList<Annotation> getAnnotationsForPage(long pageNum)
    {
      return native_getAnnotationsForPage(this.nativeRef, pageNum);
    }
    private native ArrayList<Annotation> native_getAnnotationsForPage(long _nativeRef, long pageNum);

    @Override
    public ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, ArrayList<AnnotationType> types)
    {
      return native_getAnnotationsWithTypesForPage(this.nativeRef, pageNum, types);
    }
    private native ArrayList<Annotation> native_getAnnotationsWithTypesForPage(long _nativeRef, long pageNum, ArrayList<AnnotationType> types);

    @Override
    public void addAnnotations(ArrayList<Annotation> annotations)
    {
      native_addAnnotations(this.nativeRef, annotations);
    }
    private native void native_addAnnotations(long _nativeRef, ArrayList<Annotation> annotations);

    @Override
    public void removeAnnotations(ArrayList<Annotation> annotations)
    {
      native_removeAnnotations(this.nativeRef, annotations);
    }
    private native void native_removeAnnotations(long _nativeRef, ArrayList<Annotation> annotations);

    @Override
    public void saveAnnotations()
    {
      native_saveAnnotations(this.nativeRef);
    }
    private native void native_saveAnnotations(long _nativeRef);
  }
}

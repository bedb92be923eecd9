/*
 * Declares the top-level annotation store for a document, plus a JNI proxy that implements it. The
 * manager exposes its providers and mirrors their page queries, add, remove and save operations,
 * and adds direct lookup by page and index. CppProxy holds one native handle, forwards every call
 * with that handle prepended, and releases the handle at most once through destroy or
 * finalization.
 */
package com.pspdfkit.framework.jni;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal data model type.
 * <p>
 * Annotation manager interface controlling access to the stored PDF annotations.
 */
public abstract class AnnotationManager {
  /**
   * Returns the providers as proxies to their own native objects, each with its own handle and
   * lifecycle.
   */
  public abstract ArrayList<AnnotationProvider> getAnnotationsProviders();
  public abstract ArrayList<Annotation> getAnnotationsForPage(long pageNum);
  /**
   * Filters by annotation type in one native call. The caller supplies the types as an ArrayList.
   */
  public abstract ArrayList<Annotation> getAnnotationsWithTypesForPage(long pageNum, ArrayList<AnnotationType> types);
  /**
   * Here the page is a long while the index is an int. AnnotationChange carries both values as
   * int, so a cast is needed when passing one to the other.
   */
  public abstract Annotation getAnnotation(long page, int indexOnPage);
  /**
   * Adding and removing take whole lists, so a batch is one native call rather than one call per
   * annotation.
   */
  public abstract void addAnnotations(ArrayList<Annotation> annotations);
  public abstract void removeAnnotations(ArrayList<Annotation> annotations);
  /**
   * Takes no arguments. Persisting is a separate call from add and remove.
   */
  public abstract void saveAnnotations();

  /**
   * Concrete AnnotationManager backed by a native handle. Construction rejects zero, and release
   * is guarded by an atomic flag.
   */
  public static final class CppProxy extends AnnotationManager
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
      // getAndSet lets only the first destroy or finalize release the handle.
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    protected void finalize() throws Throwable
    {
      destroy();
      super.finalize();
    }

    @Override
    public ArrayList<AnnotationProvider> getAnnotationsProviders()
    {
      return native_getAnnotationsProviders(this.nativeRef);
    }
    private native ArrayList<AnnotationProvider> native_getAnnotationsProviders(long _nativeRef);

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
    public Annotation getAnnotation(long page, int indexOnPage)
    {
      return native_getAnnotation(this.nativeRef, page, indexOnPage);
    }
    private native Annotation native_getAnnotation(long _nativeRef, long page, int indexOnPage);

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

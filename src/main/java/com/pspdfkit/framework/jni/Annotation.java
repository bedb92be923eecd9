/*
 * Declares the interface of a PDF annotation held in native memory, plus a JNI proxy that
 * implements it. The interface covers identity (type, page and object number), a dirty flag,
 * styling and text properties with paired getters and setters, geometry, drawing into a
 * caller-supplied context, and typed extension accessors. CppProxy holds one native handle and
 * forwards each call with that handle prepended, keeping no Java-side state except a release flag.
 * Nullability differs by property: some properties use boxed types in both directions, while
 * others read a boxed value but accept only a primitive when set. castToBaseAnnot is the one
 * static entry point and works without a proxy instance.
 */
package com.pspdfkit.framework.jni;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal data model type.
 */
public abstract class Annotation {
  public abstract AnnotationType getType();
  /**
   * The page number is a long, whereas draw takes an int pageIndex. Passing one to the other needs
   * an explicit narrowing cast.
   */
  public abstract long getPageNum();
  public abstract int getObjNum();
  /**
   * The dirty state lives in native code. The setters here forward straight to native code and set
   * no Java-side flag.
   */
  public abstract boolean isDirty();
  public abstract void prepareForSave();
  /**
   * Color is a boxed Integer in both directions. The getter's type allows a null result and
   * setColor accepts null, so unbox only after a null check.
   */
  public abstract Integer getColor();
  public abstract void setColor(Integer color);
  public abstract float getAlpha();
  public abstract void setAlpha(float alpha);
  public abstract String getContents();
  public abstract void setContents(String contents);
  public abstract String getRichtext();
  public abstract void setRichtext(String richtext);
  public abstract String getName();
  public abstract void setName(String name);
  public abstract String getCreator();
  public abstract void setCreator(String creator);
  public abstract String getSubject();
  public abstract void setSubject(String subject);
  public abstract Date getCreated();
  public abstract void setCreated(Date created);
  public abstract Date getModified();
  public abstract void setModified(Date modified);
  public abstract float getLineWidth();
  public abstract void setLineWidth(float lineWidth);
  /**
   * getBoundingBox and getBoundingBoxInPage are separate native queries. Only the first has a
   * matching setter.
   */
  public abstract RectF getBoundingBox();
  public abstract void setBoundingBox(RectF boundingBox);
  public abstract RectF getBoundingBoxInPage();
  /**
   * Rects are taken and returned as the concrete ArrayList type, not List. A caller holding
   * another List implementation must copy it into an ArrayList before calling setRects.
   */
  public abstract ArrayList<RectF> getRects();
  public abstract void setRects(ArrayList<RectF> rects);
  public abstract String getFontName();
  public abstract void setFontName(String fontName);
  /**
   * getFontSize returns a boxed Float but setFontSize takes a primitive float. A font size can
   * therefore be read as null but never set to null through this setter.
   */
  public abstract Float getFontSize();
  public abstract void setFontSize(float fontSize);
  /**
   * The font color and font stroke color setters take a primitive int, while their getters return
   * Integer. Unlike setColor, these setters cannot pass null.
   */
  public abstract void setFontColor(int fontColor);
  public abstract Integer getFontColor();
  public abstract void setFontStrokeColor(int fontStrokeColor);
  public abstract Integer getFontStrokeColor();
  /**
   * Renders into a context given as a raw long handle, together with the page index, rotation,
   * target size and config. No argument is checked in Java before the native call. A config can
   * come from AnnotationRenderingConfigurator.getDefaultConfig.
   */
  public abstract void draw(long context, int pageIndex, int pageRotation, int desiredWidth, int desiredHeight, AnnotationRenderingConfig config);
  /**
   * The extension accessors forward only the handle. Which extension the native side returns for a
   * given annotation type is decided there.
   */
  public abstract FreeTextAnnotationExt extFreeText();
  public abstract LinkAnnotationExt extLink();
  public abstract NoteAnnotationExt extNote();
  public abstract HighlightAnnotationExt extHighlight();
  public abstract UnderlineAnnotationExt extUnderline();
  public abstract SquigglyAnnotationExt extSquiggly();
  public abstract StrikeOutAnnotationExt extStrikeOut();
  public abstract InkAnnotationExt extInk();
  /**
   * A static native conversion from a free-text extension back to an Annotation, the reverse of
   * extFreeText by type. It is called on the class, so it uses no proxy handle.
   */
  public native static Annotation castToBaseAnnot(FreeTextAnnotationExt annotation);

  /**
   * Concrete Annotation backed by a native object. It has the same lifecycle as the other proxies:
   * a non-zero handle, a one-shot release, and finalization as a backstop.
   */
  public static final class CppProxy extends Annotation
  {
    /**
     * The native handle, fixed at construction. The destroyed flag is the only other state.
     */
    private final long nativeRef;
    /**
     * Makes release idempotent across threads: only the first getAndSet returns false.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
      // Rejects a zero handle. The constructor is private, so only this class can call it.
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    private native void nativeDestroy(long nativeRef);
    public void destroy()
    {
      // The first caller gets false and performs the release. Any later call, including the one
      // from finalize, gets true.
      boolean destroyed = this.destroyed.getAndSet(true);
      // nativeRef is not cleared afterwards and stays final.
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    protected void finalize() throws Throwable
    {
      // Runs destroy before the superclass finalizer, so an annotation that was never destroyed
      // explicitly still releases its native object when collected.
      destroy();
      super.finalize();
    }

    @Override
    public AnnotationType getType()
    {
      return native_getType(this.nativeRef);
    }
    private native AnnotationType native_getType(long _nativeRef);

    @Override
    public long getPageNum()
    {
      // Every getter in this proxy has this shape: pass nativeRef to the native twin and return
      // the value unchanged.
      return native_getPageNum(this.nativeRef);
    }
    private native long native_getPageNum(long _nativeRef);

    @Override
    public int getObjNum()
    {
      return native_getObjNum(this.nativeRef);
    }
    private native int native_getObjNum(long _nativeRef);

    @Override
    public boolean isDirty()
    {
      return native_isDirty(this.nativeRef);
    }
    private native boolean native_isDirty(long _nativeRef);

    @Override
    public void prepareForSave()
    {
      // Takes no arguments and returns nothing. Any effect of this call is visible only through
      // later native queries such as isDirty.
      native_prepareForSave(this.nativeRef);
    }
    private native void native_prepareForSave(long _nativeRef);

    @Override
    public Integer getColor()
    {
      return native_getColor(this.nativeRef);
    }
    private native Integer native_getColor(long _nativeRef);

    @Override
    public void setColor(Integer color)
    {
      // A null color reaches native code as the boxed object itself. Java applies no check or
      // default.
      native_setColor(this.nativeRef, color);
    }
    private native void native_setColor(long _nativeRef, Integer color);

    @Override
    public float getAlpha()
    {
      return native_getAlpha(this.nativeRef);
    }
    private native float native_getAlpha(long _nativeRef);

    @Override
    public void setAlpha(float alpha)
    {
      native_setAlpha(this.nativeRef, alpha);
    }
    private native void native_setAlpha(long _nativeRef, float alpha);

    @Override
    public String getContents()
    {
      return native_getContents(this.nativeRef);
    }
    private native String native_getContents(long _nativeRef);

    @Override
    public void setContents(String contents)
    {
      native_setContents(this.nativeRef, contents);
    }
    private native void native_setContents(long _nativeRef, String contents);

    @Override
    public String getRichtext()
    {
      return native_getRichtext(this.nativeRef);
    }
    private native String native_getRichtext(long _nativeRef);

    @Override
    public void setRichtext(String richtext)
    {
      native_setRichtext(this.nativeRef, richtext);
    }
    private native void native_setRichtext(long _nativeRef, String richtext);

    @Override
    public String getName()
    {
      return native_getName(this.nativeRef);
    }
    private native String native_getName(long _nativeRef);

    @Override
    public void setName(String name)
    {
      native_setName(this.nativeRef, name);
    }
    private native void native_setName(long _nativeRef, String name);

    @Override
    public String getCreator()
    {
      return native_getCreator(this.nativeRef);
    }
    private native String native_getCreator(long _nativeRef);

    @Override
    public void setCreator(String creator)
    {
      native_setCreator(this.nativeRef, creator);
    }
    private native void native_setCreator(long _nativeRef, String creator);

    @Override
    public String getSubject()
    {
      return native_getSubject(this.nativeRef);
    }
    private native String native_getSubject(long _nativeRef);

    @Override
    public void setSubject(String subject)
    {
      native_setSubject(this.nativeRef, subject);
    }
    private native void native_setSubject(long _nativeRef, String subject);

    @Override
    public Date getCreated()
    {
      return native_getCreated(this.nativeRef);
    }
    private native Date native_getCreated(long _nativeRef);

    @Override
    public void setCreated(Date created)
    {
      native_setCreated(this.nativeRef, created);
    }
    private native void native_setCreated(long _nativeRef, Date created);

    @Override
    public Date getModified()
    {
      return native_getModified(this.nativeRef);
    }
    private native Date native_getModified(long _nativeRef);

    @Override
    public void setModified(Date modified)
    {
      native_setModified(this.nativeRef, modified);
    }
    private native void native_setModified(long _nativeRef, Date modified);

    @Override
    public float getLineWidth()
    {
      return native_getLineWidth(this.nativeRef);
    }
    private native float native_getLineWidth(long _nativeRef);

    @Override
    public void setLineWidth(float lineWidth)
    {
      native_setLineWidth(this.nativeRef, lineWidth);
    }
    private native void native_setLineWidth(long _nativeRef, float lineWidth);

    @Override
    public RectF getBoundingBox()
    {
      return native_getBoundingBox(this.nativeRef);
    }
    private native RectF native_getBoundingBox(long _nativeRef);

    @Override
    public void setBoundingBox(RectF boundingBox)
    {
      native_setBoundingBox(this.nativeRef, boundingBox);
    }
    private native void native_setBoundingBox(long _nativeRef, RectF boundingBox);

    @Override
    public RectF getBoundingBoxInPage()
    {
      return native_getBoundingBoxInPage(this.nativeRef);
    }
    private native RectF native_getBoundingBoxInPage(long _nativeRef);

    @Override
    public ArrayList<RectF> getRects()
    {
      return native_getRects(this.nativeRef);
    }
    private native ArrayList<RectF> native_getRects(long _nativeRef);

    @Override
    public void setRects(ArrayList<RectF> rects)
    {
      native_setRects(this.nativeRef, rects);
    }
    private native void native_setRects(long _nativeRef, ArrayList<RectF> rects);

    @Override
    public String getFontName()
    {
      return native_getFontName(this.nativeRef);
    }
    private native String native_getFontName(long _nativeRef);

    @Override
    public void setFontName(String fontName)
    {
      native_setFontName(this.nativeRef, fontName);
    }
    private native void native_setFontName(long _nativeRef, String fontName);

    @Override
    public Float getFontSize()
    {
      return native_getFontSize(this.nativeRef);
    }
    private native Float native_getFontSize(long _nativeRef);

    @Override
    public void setFontSize(float fontSize)
    {
      native_setFontSize(this.nativeRef, fontSize);
    }
    private native void native_setFontSize(long _nativeRef, float fontSize);

    @Override
    public void setFontColor(int fontColor)
    {
      // The int is passed straight through, so no boxing happens on this path.
      native_setFontColor(this.nativeRef, fontColor);
    }
    private native void native_setFontColor(long _nativeRef, int fontColor);

    @Override
    public Integer getFontColor()
    {
      return native_getFontColor(this.nativeRef);
    }
    private native Integer native_getFontColor(long _nativeRef);

    @Override
    public void setFontStrokeColor(int fontStrokeColor)
    {
      native_setFontStrokeColor(this.nativeRef, fontStrokeColor);
    }
    private native void native_setFontStrokeColor(long _nativeRef, int fontStrokeColor);

    @Override
    public Integer getFontStrokeColor()
    {
      return native_getFontStrokeColor(this.nativeRef);
    }
    private native Integer native_getFontStrokeColor(long _nativeRef);

    @Override
    public void draw(long context, int pageIndex, int pageRotation, int desiredWidth, int desiredHeight, AnnotationRenderingConfig config)
    {
      // nativeRef is prepended, and the six caller arguments keep their order unchanged.
      native_draw(this.nativeRef, context, pageIndex, pageRotation, desiredWidth, desiredHeight, config);
    }
    private native void native_draw(long _nativeRef, long context, int pageIndex, int pageRotation, int desiredWidth, int desiredHeight, AnnotationRenderingConfig config);

    @Override
    public FreeTextAnnotationExt extFreeText()
    {
      // Each extension accessor follows this pattern, differing only in the native method and
      // return type.
      return native_extFreeText(this.nativeRef);
    }
    private native FreeTextAnnotationExt native_extFreeText(long _nativeRef);

    @Override
    public LinkAnnotationExt extLink()
    {
      return native_extLink(this.nativeRef);
    }
    private native LinkAnnotationExt native_extLink(long _nativeRef);

    @Override
    public NoteAnnotationExt extNote()
    {
      return native_extNote(this.nativeRef);
    }
    private native NoteAnnotationExt native_extNote(long _nativeRef);

    @Override
    public HighlightAnnotationExt extHighlight()
    {
      return native_extHighlight(this.nativeRef);
    }
    private native HighlightAnnotationExt native_extHighlight(long _nativeRef);

    @Override
    public UnderlineAnnotationExt extUnderline()
    {
      return native_extUnderline(this.nativeRef);
    }
    private native UnderlineAnnotationExt native_extUnderline(long _nativeRef);

    @Override
    public SquigglyAnnotationExt extSquiggly()
    {
      return native_extSquiggly(this.nativeRef);
    }
    private native SquigglyAnnotationExt native_extSquiggly(long _nativeRef);

    @Override
    public StrikeOutAnnotationExt extStrikeOut()
    {
      return native_extStrikeOut(this.nativeRef);
    }
    private native StrikeOutAnnotationExt native_extStrikeOut(long _nativeRef);

    @Override
    public InkAnnotationExt extInk()
    {
      return native_extInk(this.nativeRef);
    }
    private native InkAnnotationExt native_extInk(long _nativeRef);
  }
}

/*
 * Declares the read-only interface of a document action that lives in native memory, plus a proxy
 * that implements it by forwarding every call over JNI. A caller reads getType for the kind, walks
 * getSubActions for chained actions, and calls an ext accessor for type-specific details. CppProxy
 * wraps one native handle. Each override passes that handle to a private native method named after
 * it, and destroy or finalization releases the handle at most once. The proxy keeps no Java-side
 * copy of any data, so every getter call crosses into native code again.
 */
package com.pspdfkit.framework.jni;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal data model type.
 */
public abstract class Action {
  /**
   * Read the kind before calling an ext accessor. Each accessor returns a different extension
   * type, and nothing in this class checks that the one called matches the kind.
   */
  public abstract ActionType getType();
  /**
   * Child actions come back as Action objects, so a caller can recurse over them with these same
   * methods. Each call goes to native code again, because the proxy caches no list.
   */
  public abstract ArrayList<Action> getSubActions();
  /**
   * Each ext accessor forwards only the handle. Which extension object comes back for a given kind
   * is decided on the native side.
   */
  public abstract GoToActionExt extGoTo();
  public abstract GoToRemoteActionExt extGoToRemote();
  public abstract GoToEmbeddedActionExt extGoToEmbedded();
  public abstract LaunchActionExt extLaunch();
  public abstract ThreadActionExt extThread();
  public abstract URIActionExt extURI();
  public abstract SoundActionExt extSound();
  public abstract MovieActionExt extMovie();
  public abstract HideActionExt extHide();
  public abstract NamedActionExt extNamed();
  public abstract SubmitFormActionExt extSubmitForm();
  public abstract ResetFormActionExt extResetForm();
  public abstract ImportDataActionExt extImportData();
  public abstract JavaScriptActionExt extJavaScript();
  public abstract SetOCGStateActionExt extSetOCGState();
  public abstract RenditionActionExt extRendition();
  public abstract TransActionExt extTrans();
  public abstract GoTo3DViewActionExt extGoTo3DView();
  public abstract RichMediaExecuteActionExt extRichMediaExecute();

  /**
   * Concrete Action backed by a native object. The Java side holds only a handle and a release
   * flag, and every method is a thin forwarder.
   */
  public static final class CppProxy extends Action
  {
    /**
     * Opaque native handle. It is fixed at construction and passed as the first argument to every
     * native call of this proxy.
     */
    private final long nativeRef;
    /**
     * Guards release. getAndSet checks and sets in one atomic step, so two threads, or an explicit
     * destroy followed by finalization, cannot both reach nativeDestroy.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    private CppProxy(long nativeRef)
    {
      // A zero handle is rejected so that a proxy never forwards it to native code. The
      // constructor is private, so no Java code outside this class can create a proxy.
      if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
      this.nativeRef = nativeRef;
    }

    private native void nativeDestroy(long nativeRef);
    /**
     * Calling destroy a second time does nothing: getAndSet then returns true and nativeDestroy is
     * skipped.
     */
    public void destroy()
    {
      boolean destroyed = this.destroyed.getAndSet(true);
      if (!destroyed) nativeDestroy(this.nativeRef);
    }
    /**
     * Releases the handle when the proxy is collected without an explicit destroy. If destroy
     * already ran, this call finds the flag set and only chains to the superclass.
     */
    protected void finalize() throws Throwable
    {
      destroy();
      super.finalize();
    }

    @Override
    public ActionType getType()
    {
      // Every override has this shape: pass nativeRef plus any arguments to the matching private
      // native method, and return its result unchanged.
      return native_getType(this.nativeRef);
    }
    private native ActionType native_getType(long _nativeRef);

    @Override
    public ArrayList<Action> getSubActions()
    {
      return native_getSubActions(this.nativeRef);
    }
    private native ArrayList<Action> native_getSubActions(long _nativeRef);

    @Override
    public GoToActionExt extGoTo()
    {
      return native_extGoTo(this.nativeRef);
    }
    private native GoToActionExt native_extGoTo(long _nativeRef);

    @Override
    public GoToRemoteActionExt extGoToRemote()
    {
      return native_extGoToRemote(this.nativeRef);
    }
    private native GoToRemoteActionExt native_extGoToRemote(long _nativeRef);

    @Override
    public GoToEmbeddedActionExt extGoToEmbedded()
    {
      return native_extGoToEmbedded(this.nativeRef);
    }
    private native GoToEmbeddedActionExt native_extGoToEmbedded(long _nativeRef);

    @Override
    public LaunchActionExt extLaunch()
    {
      return native_extLaunch(this.nativeRef);
    }
    private native LaunchActionExt native_extLaunch(long _nativeRef);

    @Override
    public ThreadActionExt extThread()
    {
      return native_extThread(this.nativeRef);
    }
    private native ThreadActionExt native_extThread(long _nativeRef);

    @Override
    public URIActionExt extURI()
    {
      return native_extURI(this.nativeRef);
    }
    private native URIActionExt native_extURI(long _nativeRef);

    @Override
    public SoundActionExt extSound()
    {
      return native_extSound(this.nativeRef);
    }
    private native SoundActionExt native_extSound(long _nativeRef);

    @Override
    public MovieActionExt extMovie()
    {
      return native_extMovie(this.nativeRef);
    }
    private native MovieActionExt native_extMovie(long _nativeRef);

    @Override
    public HideActionExt extHide()
    {
      return native_extHide(this.nativeRef);
    }
    private native HideActionExt native_extHide(long _nativeRef);

    @Override
    public NamedActionExt extNamed()
    {
      return native_extNamed(this.nativeRef);
    }
    private native NamedActionExt native_extNamed(long _nativeRef);

    @Override
    public SubmitFormActionExt extSubmitForm()
    {
      return native_extSubmitForm(this.nativeRef);
    }
    private native SubmitFormActionExt native_extSubmitForm(long _nativeRef);

    @Override
    public ResetFormActionExt extResetForm()
    {
      return native_extResetForm(this.nativeRef);
    }
    private native ResetFormActionExt native_extResetForm(long _nativeRef);

    @Override
    public ImportDataActionExt extImportData()
    {
      return native_extImportData(this.nativeRef);
    }
    private native ImportDataActionExt native_extImportData(long _nativeRef);

    @Override
    public JavaScriptActionExt extJavaScript()
    {
      return native_extJavaScript(this.nativeRef);
    }
    private native JavaScriptActionExt native_extJavaScript(long _nativeRef);

    @Override
    public SetOCGStateActionExt extSetOCGState()
    {
      return native_extSetOCGState(this.nativeRef);
    }
    private native SetOCGStateActionExt native_extSetOCGState(long _nativeRef);

    @Override
    public RenditionActionExt extRendition()
    {
      return native_extRendition(this.nativeRef);
    }
    private native RenditionActionExt native_extRendition(long _nativeRef);

    @Override
    public TransActionExt extTrans()
    {
      return native_extTrans(this.nativeRef);
    }
    private native TransActionExt native_extTrans(long _nativeRef);

    @Override
    public GoTo3DViewActionExt extGoTo3DView()
    {
      return native_extGoTo3DView(this.nativeRef);
    }
    private native GoTo3DViewActionExt native_extGoTo3DView(long _nativeRef);

    @Override
    public RichMediaExecuteActionExt extRichMediaExecute()
    {
      return native_extRichMediaExecute(this.nativeRef);
    }
    private native RichMediaExecuteActionExt native_extRichMediaExecute(long _nativeRef);
  }
}

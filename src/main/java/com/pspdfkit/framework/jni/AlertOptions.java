package com.pspdfkit.framework.jni;

/**
 * Alert dialog options.
 */
public enum AlertOptions {
  /**
   * Only displayed in development builds.
   */
  ONLY_ON_DEVELOPMENT,

  /**
   * Not dismissable by user.
   */
  NOT_DISMISSABLE,
  /**
   * The semicolon closes the constant list, and members may follow it.
   */
  ;
}

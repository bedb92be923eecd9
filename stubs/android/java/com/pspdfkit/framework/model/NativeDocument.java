/*
 * Stand-in for the native engine's document handle (the C++ core is not available). The
 * document itself is read by DocumentModel, which extends this.
 */
package com.pspdfkit.framework.model;

public abstract class NativeDocument {
}

/*
 * Kinds of PDF annotation that annotation classes return from getType, plus a NONE member.
 */
package com.pspdfkit.annotations;

/**
 * The kinds of PDF annotations.
 */
public enum AnnotationType {
    NONE,
    NOTE,
    HIGHLIGHT,
    STRIKEOUT,
    UNDERLINE,
    SQUIGGLY,
    FREETEXT,
    INK,
    LINK,
    CARET,
    CIRCLE,
    FILE,
    LINE,
    POLYGON,
    POLYLINE,
    RICHMEDIA,
    SCREEN,
    SOUND,
    SQUARE,
    STAMP,
    WIDGET
}

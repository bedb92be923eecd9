/*
 * Writes Java-side property values onto a native annotation through a static table that maps
 * integer property keys to setter objects. AnnotationProperties.applyTo calls apply once per dirty
 * key. A setter's boolean result tells that caller whether the change can alter the annotation's
 * bounds. If any result is true, the caller reads the bounding box back from the native annotation
 * into key 9. Each setter casts the stored value to the type its native call takes, so a value of
 * the wrong type fails with ClassCastException.
 */
package com.pspdfkit.framework.annotations;

import android.graphics.RectF;
import android.util.SparseArray;

import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.jni.Converters;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AnnotationPropertySetters {

    /**
     * A key with no registered setter is skipped and returns false, so it never triggers a
     * bounding box refresh.
     */
    public static boolean apply(Annotation annotation, int property, Object value) {
        PropertySetter setter = setters.get(property);
        if (setter == null) {
            return false;
        } else {
            return setter.apply(annotation, value);
        }
    }

    /**
     * Return true when applying the value may change the annotation's bounding box.
     */
    public interface PropertySetter {
        boolean apply(Annotation annotation, Object value);
    }

    /**
     * Filled once in the static initializer and only read afterwards.
     */
    static SparseArray<PropertySetter> setters;

    static {
        setters = new SparseArray<PropertySetter>();
        // Keys 2 through 8 set text and date fields and return false, so no bounds refresh follows
        // them.
        setters.put(2, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setName((String) v);
                return false;
            }
        });
        setters.put(3, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setContents((String) v);
                return false;
            }
        });
        setters.put(4, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setSubject((String) v);
                return false;
            }
        });
        setters.put(5, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setRichtext((String) v);
                return false;
            }
        });
        setters.put(6, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setCreator((String) v);
                return false;
            }
        });
        setters.put(7, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setCreated((Date) v);
                return false;
            }
        });
        setters.put(8, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setModified((Date) v);
                return false;
            }
        });
        // Key 9 is the bounding box itself. It returns true so the caller stores the box as the
        // native side reports it after the change.
        setters.put(9, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setBoundingBox((RectF) v);
                return true;
            }
        });
        // Color and alpha return false, leaving the stored bounds untouched.
        setters.put(10, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setColor((Integer) v);
                return false;
            }
        });
        setters.put(11, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setAlpha((Float) v);
                return false;
            }
        });

        // Note
        setters.put(4000, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.extNote().setIconName((String) v);
                return false;
            }
        });

        // Highlight
        setters.put(5000, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                // The entries at 5000, 6000, 7000 and 8000 replace their rectangle lists and
                // return true, since new rects change the area the annotation covers.
                annotation.extHighlight().setRects((ArrayList<RectF>) v);
                return true;
            }
        });
        // Squiggly
        setters.put(6000, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.extSquiggly().setRects((ArrayList<RectF>) v);
                return true;
            }
        });
        // StrikeOut
        setters.put(7000, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.extStrikeOut().setRects((ArrayList<RectF>) v);
                return true;
            }
        });
        // Underline
        setters.put(8000, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.extUnderline().setRects((ArrayList<RectF>) v);
                return true;
            }
        });

        // FreeText
        setters.put(1001, new PropertySetter() {
            // Font name and size return true so the bounds are re-read. Font color and stroke
            // color at 1003 and 1004 return false.
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setFontName((String) v);
                return true;
            }
        });
        setters.put(1002, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setFontSize((Float) v);
                return true;
            }
        });
        setters.put(1003, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setFontColor((Integer) v);
                return false;
            }
        });
        setters.put(1004, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                annotation.setFontStrokeColor((Integer) v);
                return false;
            }
        });
        setters.put(1005, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                // Returns true so the bounds are re-read after the new contents are set.
                annotation.extFreeText().setContents((String) v);
                return true;
            }
        });

        // Ink
        setters.put(2001, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                // Accepts any List of Lists and brings it into the ArrayList-of-ArrayList form
                // that setLines receives. Any value that is not a List is rejected with
                // IllegalArgumentException.
                if (v instanceof List) {
                    List inkLines = Converters.listToArrayList((List<?>)v);
                    assert inkLines != null;
                    for (int x = 0; x < inkLines.size(); x++) {
                        Object l = inkLines.get(x);
                        // An inner line already given as an ArrayList is kept as is. Any other
                        // inner line is replaced in place by the result of listToArrayList. For
                        // example, an outer list holding one ArrayList and one LinkedList ends
                        // with both entries as ArrayLists. An inner element that is not a List
                        // fails the cast.
                        if (l instanceof ArrayList) {
                            continue;
                        }
                        inkLines.set(x, Converters.listToArrayList((List<?>)l));
                    }
                    annotation.extInk().setLines((ArrayList)inkLines);
                    return true;
                } else {
                    throw new IllegalArgumentException("Ink lines must be a list of lists!");
                }
            }
        });
        setters.put(2002, new PropertySetter() {
            @Override
            public boolean apply(Annotation annotation, Object v) {
                // Returns true so the caller re-reads the bounds after the width changes.
                annotation.extInk().setLineWidth((Float) v);
                return true;
            }
        });
    }
}

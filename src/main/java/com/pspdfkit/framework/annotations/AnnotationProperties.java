package com.pspdfkit.framework.annotations;

import android.graphics.RectF;

import androidx.collection.SparseArrayCompat;

import com.pspdfkit.datastructures.ImmutableDate;
import com.pspdfkit.exceptions.PSPDFInvalidLicenseException;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.jni.Annotation;
import com.pspdfkit.framework.utilities.KeyList;

import java.util.Date;

/**
 * An annotation property dictionary.
 *
 * The properties on this dictionary do not imply that the annotation actually **has** the property.
 *
 * @see Annotation
 */
public final class AnnotationProperties implements Cloneable {
    // The underlying annotation property store.
    private final SparseArrayCompat<Object> properties;
    // A KeyList for flagging properties as dirty, so they can be written later on.
    private final KeyList<Integer> dirtyKeys;
    // Whether the property dictionary was modified or not.
    private boolean dirty;

    public AnnotationProperties() {
        properties = new SparseArrayCompat<Object>();
        dirtyKeys = new KeyList<Integer>();
        dirty = false;
    }

    /**
     * Used only by clone with already copied stores.
     */
    private AnnotationProperties(SparseArrayCompat<Object> properties, KeyList<Integer> dirtyKeys, boolean dirty) {
        this.properties = properties;
        this.dirtyKeys = dirtyKeys;
        this.dirty = dirty;
    }

    // Property setters
    public final void setProperty(int property, Integer value) {
        // All state is guarded by the properties lock, including dirtyKeys and dirty.
        synchronized (properties) {
            properties.put(property, value);
            dirtyKeys.add(property);
            dirty = true;
        }
    }

    public final void setProperty(int property, String value) {
        synchronized (properties) {
            properties.put(property, value);
            dirtyKeys.add(property);
            dirty = true;
        }
    }

    // Key 9 holds the bounding box.
    public final void setProperty(RectF value) {
        synchronized (properties) {
            properties.put(9, value);
            dirtyKeys.add(9);
            dirty = true;
        }
    }

    public final void setProperty(int property, Date value) {
        synchronized (properties) {
            // Converts Date to ImmutableDate when needed.
            properties.put(property, value == null ? null : new ImmutableDate(value));
            dirtyKeys.add(property);
            dirty = true;
        }
    }

    public final void setProperty(int property, boolean value) {
        synchronized (properties) {
            properties.put(property, value);
            dirtyKeys.add(property);
            dirty = true;
        }
    }

    /**
     * A null value removes the key but still marks it dirty, so applyTo passes null to its setter.
     */
    public final void setProperty(int property, Object value) {
        synchronized (properties) {
            if (value == null) {
                properties.remove(property);
            } else {
                properties.put(property, value);
            }
            dirtyKeys.add(property);
            dirty = true;
        }
    }


    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // Called only so Cloneable is honoured; its result is thrown away.
        super.clone();
        return new AnnotationProperties(properties.clone(),
                (KeyList<Integer>) dirtyKeys.clone(), dirty);
    }

    @Override
    public final String toString() {
        return "AnnotationPropertyDictionary{" + properties.toString() + "}";
    }

    // Getters
    public final <T> T getProperty(int property, Class<T> clazz) {
        synchronized (properties) {
            final Object value = properties.get(property);

            // A missing key and a stored null both give null, so callers cannot tell them apart.
            if (value == null) {
                return null;
            }

            // A wrong type throws rather than returning null.
            if (!clazz.isInstance(value)) {
                throw new IllegalArgumentException("Property with key " + property + " is not a " + clazz.getName());
            }

            return clazz.cast(value);
        }
    }

    public final String getString(int property) {
        return getProperty(property, String.class);
    }

    public final float getFloat(int property) {
        Float value = getProperty(property, Float.class);
        return value == null ? 0f : value;
    }

    public final int getInt(int property, int defaultValue) {
        Integer value = getProperty(property, Integer.class);
        return value == null ? defaultValue : value;
    }

    public final Date getDate(int property) {
        // Date.class matches the ImmutableDate that setProperty stores, provided ImmutableDate is
        // a Date.
        return getProperty(property, Date.class);
    }

    public final boolean getBoolean(int property) {
        Boolean value = getProperty(property, Boolean.class);
        return value == null ? false : value;
    }

    /**
     * Whether any properties are waiting to be written.
     */
    public final boolean hasProperties() {
        synchronized (properties) {
            return dirtyKeys.size() > 0;
        }
    }

    // Whether the property dictionary was modified.
    public final boolean isDirty() {
        synchronized (properties) {
            return dirty;
        }
    }

    // Resets the dirty state of the property dictionary.
    public final void clear() {
        synchronized (properties) {
            dirtyKeys.clear();
            dirty = false;
        }
    }

    // Apply all properties to native annotation.
    public final void applyTo(Annotation annot) {
        synchronized (properties) {

            // The license check runs only when something is to be written; with no dirty keys
            // nothing throws.
            if (dirtyKeys.size() > 0) {

                final boolean allowed = SharedResources.getConfig().isAnnotationEditingLicensed();
                if (!allowed) {
                    throw new PSPDFInvalidLicenseException("Your license does not allow annotation editing.");
                }

            }

            boolean shouldUpdateBBox = false;

            for (Integer key : dirtyKeys) {
                // Keys with no setter are skipped and return false.
                shouldUpdateBBox |= AnnotationPropertySetters.apply(annot, key, properties.get(key));
            }

            // A setter changed geometry, so the native box is read back into key 9 without marking
            // it dirty again.
            if (shouldUpdateBBox) {
                properties.put(9,
                        annot.getBoundingBoxInPage());
            }

            // Cleared only after every setter succeeded; if one throws, the keys stay for a retry.
            dirtyKeys.clear();
        }
    }


    // Compares the given object to this and checks if '.equals' matches.
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnnotationProperties that = (AnnotationProperties) o;

        // Check if both dictionaries contain the same number of keys first,
        // because else we don't need to iterate the keys.
        if (properties.size() != that.properties.size()) {
            return false;
        }

        // Check if all keys and their values match.
        for (int i = 0; i < properties.size(); i++) {
            int key = properties.keyAt(i);

            // The reference check first covers both being null.
            if (properties.get(key) != that.properties.get(key)) {

                if (properties.get(key) == null && that.properties.get(key) != null) {
                    return false;

                } else if (!properties.get(key).equals(that.properties.get(key))) {
                    return false;
                }
            }
        }

        return true;
    }


    // Returns the hashcode of this object.
    @Override
    public final int hashCode() {
        int result = 0;

        // Order-dependent mix of keys and values, consistent with equals because SparseArrayCompat
        // keeps keys sorted.
        for (int i = 0; i < properties.size(); i++) {
            result = 37 * result + properties.keyAt(i);
            result = 37 * result + (properties.valueAt(i) == null ? 0 : properties.valueAt(i)
                    .hashCode());
        }
        return result;
    }
}

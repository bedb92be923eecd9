package com.pspdfkit.framework.utilities;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.configuration.PSPDFConfiguration;
import com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;

/**
 * Utility methods for various collection related operations.
 */
public final class CollectionUtils {

    /**
     * Resolved once by name, so the class works whether or not AppCompat is on the classpath; a
     * null here makes the matching check always return false.
     */
    private static final Class appCompatActivityClass = loadClassOrNull("androidx.appcompat.app.AppCompatActivity");
    private static final Class actionBarActivityClass = loadClassOrNull("androidx.appcompat.app.ActionBarActivity");
    /**
     * Shared across all callers and built from whatever context first needs it; the check-then-set
     * below is not synchronized.
     */
    private static AnnotationEditingConfiguration cachedEditingConfiguration;

    /**
     * Returns the first item in the {@link List} or {@code null} if the list is empty.
     */
    @Nullable
    public static <T> T firstOrNull(@Nullable List<T> list) {
        if (list == null) {
            return null;
        }
        if (list.size() <= 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Returns the element at a given index in the {@link List} or {@code null} if it is not present.
     * This method will also return {@code null} if the list is {@code null}.
     */
    @Nullable
    public static <T> T getOrNull(@Nullable List<T> list, int index) {
        if (list == null) {
            return null;
        }
        // Only the upper bound is checked, so a negative index still reaches list.get and throws.
        if (list.size() <= index) {
            return null;
        }
        return list.get(index);
    }

    /**
     * Downcasts a {@link List} instance to an {@link ArrayList}, if that is possible, otherwise copies it into a new one.
     *
     * @return The downcast instance or {@code null} when {@code list} was {@code null}.
     */
    @Nullable
    public static <T> ArrayList<T> toArrayList(@Nullable List<T> list) {
        if (list == null) {
            return null;
        }

        if (list instanceof ArrayList) {
            // The caller gets the same instance, so changes to the result also change the
            // argument.
            return (ArrayList<T>) list;
        }

        // We have to collect the data into a new array list.
        return new ArrayList<T>(list);
    }

    /**
     * Wraps an object into an {@link ArrayList}.
     *
     * @param object The object to wrap.
     * @return A new {@link ArrayList} with the object as only element or {@code null} when the {@code object} parameter
     * was {@code null}.
     */
    @Nullable
    public static <T> ArrayList<T> singletonArrayList(@Nullable T object) {
        if (object == null) {
            return null;
        }

        final ArrayList<T> newArrayList = new ArrayList<>(1);
        newArrayList.add(object);
        return newArrayList;
    }

    /**
     * A simple key-value pair.
     */
    public static final class KeyValuePair<K, V> {
        public final K key;
        public final V value;

        private KeyValuePair(K key, V value) {
            this.key = key;
            this.value = value;
        }

        public static <K, V> KeyValuePair<K, V> of(K key, V value) {
            return new KeyValuePair<K, V>(key, value);
        }
    }

    /**
     * Creates an unmodifiable map from the given pairs.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> createMap(KeyValuePair<K, V>... keyValuePairs) {
        Map<K, V> map = new HashMap<>(12);
        // Reads every pair; a repeated key keeps the later value.
        for (int i = 0; i < keyValuePairs.length; i++) {
            KeyValuePair<K, V> pair = keyValuePairs[i];
            map.put(pair.key, pair.value);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * A replacement for {@link java.util.Collections#binarySearch(List, Object, java.util.Comparator)} that uses
     * indexed properties for the comparison.
     */
    public static <T> int binarySearch(List<T> list, int key, IndexedComparator<T> c) {
        if (list.isEmpty()) {
            return -1;
        }
        // Bisection is used only on indexable lists; for others a linear scan avoids repeated O(n)
        // get calls.
        if (list instanceof RandomAccess) {
            int low = 0;
            int high = list.size() -1;
            // Starts positive and holds the result of the last comparison made.
            int cmp = 1;

            while (low <= high) {
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                int mid = (low + high) >>> 1;
                T midVal = list.get(mid);
                cmp = c.compare(midVal, key);

                if (cmp < 0) {
                    low = mid + 1;
                } else if (cmp == 0) {
                    return mid;
                } else {
                    high = mid - 1;
                }
            }
            // Not-found results are -(insertion point + 1): for size 3 with every element below
            // key, low ends at 3, giving -4.
            return -low - 1;
        } else {
            ListIterator<T> it = list.listIterator();
            while (it.hasNext()) {
                int cmp = c.compare(it.next(), key);
                if (cmp == 0) {
                    return it.previousIndex();
                } else if (cmp > 0) {
                    // Reports the first greater element's index i as -(i + 1), so a result of -1
                    // means the key sorts before element 0.
                    return -it.previousIndex() - 1;
                }
            }
            return -(list.size() + 1);
        }
    }

    /**
     * Compares an element against an int key; a negative, zero or positive result means the
     * element sorts before, equal to or after the key.
     */
    public static interface IndexedComparator<T> {
        int compare(T o1, int idx);
    }

    /**
     * We extract the default global annotation configuration from the configuration and fall back to a default one
     * if there's none set.
     */
    @NonNull
    public static AnnotationEditingConfiguration getEditingConfiguration(@NonNull Context context, @NonNull PSPDFConfiguration configuration) {
        AnnotationEditingConfiguration editingConfiguration = configuration.getAnnotationEditingConfiguration();
        if (editingConfiguration == null) {
            // Fall back to a cached default configuration.
            if (cachedEditingConfiguration == null) {
                cachedEditingConfiguration = new AnnotationEditingConfiguration.Builder(context).build();
            }

            editingConfiguration = cachedEditingConfiguration;
        }

        return editingConfiguration;
    }

    public static boolean isAppCompatActivity(@NonNull Activity activity) {
        return appCompatActivityClass != null && appCompatActivityClass.isInstance(activity);
    }

    public static boolean isActionBarActivity(@NonNull Activity activity) {
        return actionBarActivityClass != null && actionBarActivityClass.isInstance(activity);
    }

    /**
     * A missing class gives null instead of an error, so class loading never fails here.
     */
    private static Class loadClassOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ignored) {}
        return null;
    }
}

/*
 * Process-wide singleton around one SharedPreferences file that holds the annotation creator name,
 * the last colour per annotation type and the last annotation type. Writes use apply, so they
 * return before the value reaches disk. Colour and type keys are read here only, so some other
 * code must write them under the same key names.
 */
package com.pspdfkit.framework.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.pspdfkit.annotations.AnnotationType;

/**
 * Remembers the annotation tool choices (last type, colours) and the creator name between runs.
 */
public final class AnnotationPreferences {

    /**
     * Created on first use and kept for the life of the process.
     */
    private static AnnotationPreferences instance;

    public final SharedPreferences sharedPreferences;

    private AnnotationPreferences(Context context) {
        // The file is opened through the application context, so the context passed on a later
        // call changes nothing.
        sharedPreferences = context.getApplicationContext().getSharedPreferences("annotation_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads asking at the same time cannot create two instances.
     */
    public static synchronized AnnotationPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AnnotationPreferences(context);
        }
        return instance;
    }

    public static AnnotationPreferences get(Context context) {
        return getInstance(context);
    }

    public boolean hasCreatorName() {
        // Tells a stored name apart from one that is absent, which getCreatorName cannot do
        // because it falls back to the default.
        return sharedPreferences.contains("annotation_creator");
    }

    public String getCreatorName(String defaultName) {
        return sharedPreferences.getString("annotation_creator", defaultName);
    }

    public void setCreatorName(String creatorName) {
        sharedPreferences.edit().putString("annotation_creator", creatorName).apply();
    }

    /**
     * The colour last picked for the type, as stored by the annotation tools.
     */
    public int getLastColor(AnnotationType type, int defaultColor) {
        // The key holds the enum constant name, so renaming an AnnotationType constant orphans the
        // colour stored under its old name.
        return sharedPreferences.getInt("edt_last_annot_color_" + type.name(), defaultColor);
    }

    public int getColor(AnnotationType type, int defaultColor) {
        return getLastColor(type, defaultColor);
    }

    public AnnotationType getLastAnnotationType(AnnotationType defaultType) {
        // The stored int is used as an index into values(), so it must be a valid ordinal;
        // reordering the enum constants changes which type a stored value means.
        return AnnotationType.values()[sharedPreferences.getInt("edt_last_annot", defaultType.ordinal())];
    }
}

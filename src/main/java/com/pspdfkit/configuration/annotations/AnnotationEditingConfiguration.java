package com.pspdfkit.configuration.annotations;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.annotations.AnnotationType;

import java.util.Collections;
import java.util.List;

/**
 * Whether annotations may be created and edited in the viewer. Editing also needs the licence
 * feature, which LicenseFeatureCache checks on top of this.
 */
public class AnnotationEditingConfiguration implements Parcelable {

    private final boolean annotationEditingEnabled;

    AnnotationEditingConfiguration(boolean annotationEditingEnabled) {
        this.annotationEditingEnabled = annotationEditingEnabled;
    }

    public boolean isAnnotationEditingEnabled() {
        return annotationEditingEnabled;
    }

    /**
     * Empty: every annotation type may be edited when editing is enabled.
     */
    public List<AnnotationType> getEditableAnnotationTypes() {
        return Collections.emptyList();
    }

    /**
     * No preset creator name, so the one the user entered is used.
     */
    public String getDefaultCreatorName() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AnnotationEditingConfiguration && ((AnnotationEditingConfiguration) o).annotationEditingEnabled == annotationEditingEnabled;
    }

    @Override
    public int hashCode() {
        return annotationEditingEnabled ? 1231 : 1237;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(annotationEditingEnabled ? 1 : 0);
    }

    public static final Parcelable.Creator<AnnotationEditingConfiguration> CREATOR = new Parcelable.Creator<AnnotationEditingConfiguration>() {
        @Override
        public AnnotationEditingConfiguration createFromParcel(Parcel in) {
            return new AnnotationEditingConfiguration(in.readInt() != 0);
        }

        @Override
        public AnnotationEditingConfiguration[] newArray(int size) {
            return new AnnotationEditingConfiguration[size];
        }
    };

    /**
     * Starts with editing enabled.
     */
    public static class Builder {

        private boolean annotationEditingEnabled = true;

        public Builder(Context context) {
        }

        public Builder disableAnnotationEditing() {
            annotationEditingEnabled = false;
            return this;
        }

        public AnnotationEditingConfiguration build() {
            return new AnnotationEditingConfiguration(annotationEditingEnabled);
        }
    }
}

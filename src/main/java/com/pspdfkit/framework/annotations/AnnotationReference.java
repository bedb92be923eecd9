/*
 * Identifies an annotation by object number and page number so it can be parceled and found again.
 * An instance built from an annotation holds it directly. An instance restored from a Parcel
 * carries only the two numbers and loads the annotation through the document's annotation provider
 * on first request, keeping it for later calls.
 */
package com.pspdfkit.framework.annotations;

import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.utils.Optional;

import rx.Observable;
import rx.functions.Action1;

public final class AnnotationReference implements Parcelable {

    public int objectNumber;
    public int pageNumber;
    private Annotation annotation;

    public AnnotationReference(Annotation annotation) {
        this.annotation = annotation;
        this.objectNumber = annotation.getObjectNumber();
        this.pageNumber = annotation.getPageNumber();
    }

    /**
     * Emits the held annotation at once when present. Otherwise it queries the provider, and
     * doOnNext stores the result on each subscription.
     */
    public final Observable<Optional<Annotation>> getAnnotation(DocumentModel documentModel) {
        if (annotation != null) {
            return Observable.just(Optional.of(annotation));
        } else {
            return documentModel.getAnnotationProvider().getAnnotationAsync(pageNumber, objectNumber)
                    .doOnNext(new Action1<Optional<Annotation>>() {
                        @Override
                        public void call(Optional<Annotation> annotOpt) {
                            annotation = annotOpt.get();
                        }
                    });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the same order the Parcel constructor reads them. The annotation itself is
        // not written.
        dest.writeInt(this.objectNumber);
        dest.writeInt(this.pageNumber);
    }

    /**
     * Leaves annotation null, so getAnnotation has to look it up.
     */
    protected AnnotationReference(Parcel in) {
        this.objectNumber = in.readInt();
        this.pageNumber = in.readInt();
    }

    public static final Creator<AnnotationReference> CREATOR = new Creator<AnnotationReference>() {
        @Override
        public AnnotationReference createFromParcel(Parcel source) {
            return new AnnotationReference(source);
        }

        @Override
        public AnnotationReference[] newArray(int size) {
            return new AnnotationReference[size];
        }
    };
}

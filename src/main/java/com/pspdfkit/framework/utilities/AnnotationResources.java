package com.pspdfkit.framework.utilities;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pspdfkit.R;
import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationType;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.SharedResources;
import com.pspdfkit.framework.bitmaps.BitmapCache;
import com.pspdfkit.framework.bitmaps.RemoveFromCacheTask;
import com.pspdfkit.framework.model.DocumentModel;
import com.pspdfkit.framework.utilities.rx.ErrorLoggingSubscriber;

import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * A helper class that contains methods for dealing with annotation-specific resources.
 */
public final class AnnotationResources {

    /** A map of icon resource names to their drawable resource IDs. */
    private static final Map<String, Integer> noteIcons = CollectionUtils.createMap(
            CollectionUtils.KeyValuePair.of("Comment", R.drawable.pspdf__note_icon_comment),
            CollectionUtils.KeyValuePair.of("RightPointer", R.drawable.pspdf__note_icon_right_pointer),
            CollectionUtils.KeyValuePair.of("RightArrow", R.drawable.pspdf__note_icon_right_arrow),
            CollectionUtils.KeyValuePair.of("Check", R.drawable.pspdf__note_icon_check),
            CollectionUtils.KeyValuePair.of("Circle", R.drawable.pspdf__note_icon_circle),
            CollectionUtils.KeyValuePair.of("Cross", R.drawable.pspdf__note_icon_cross),
            CollectionUtils.KeyValuePair.of("Insert", R.drawable.pspdf__note_icon_insert),
            CollectionUtils.KeyValuePair.of("NewParagraph", R.drawable.pspdf__note_icon_new_paragraph),
            CollectionUtils.KeyValuePair.of("Note", R.drawable.pspdf__note_icon_note),
            CollectionUtils.KeyValuePair.of("Paragraph", R.drawable.pspdf__note_icon_paragraph),
            CollectionUtils.KeyValuePair.of("Help", R.drawable.pspdf__note_icon_help),
            CollectionUtils.KeyValuePair.of("Star", R.drawable.pspdf__note_icon_star)
    );

    /**
     * Gets the icon resource for a given icon resource name.
     *
     * @param iconName the icon resource name.
     * @return the drawable resource ID.
     */
    @DrawableRes
    public static int getNoteIconResource(@NonNull String iconName) {
        // An unknown icon name falls back to the "Note" icon, so the result is never null for
        // names missing from the map.
        Integer resource = noteIcons.get(iconName);
        return resource == null ? noteIcons.get("Note") : resource;
    }

    /**
     * Gets an annotation icon for a given annotation.
     *
     * @param annotation the annotation to retrieve the icon for.
     * @return the annotation's icon or {@code null} if none is set.
     */
    @Nullable
    public static Integer getAnnotationIcon(@NonNull Annotation annotation) {
        final AnnotationType type = annotation.getType();
        switch (type) {
            case CARET:
                return R.drawable.pspdf__ic_caret;

            case CIRCLE:
                return R.drawable.pspdf__ic_circle;

            case FILE:
                return R.drawable.pspdf__ic_file;

            case HIGHLIGHT:
                return R.drawable.pspdf__ic_highlight;

            case INK:
                return R.drawable.pspdf__ic_stylus;

            case LINE:
                return R.drawable.pspdf__ic_line;

            case LINK:
                return R.drawable.pspdf__ic_link;

            case NOTE:
                // The cast relies on every NOTE type annotation being a NoteAnnotation.
                return getNoteIconResource(((NoteAnnotation) annotation).getIconName());

            case POLYGON:
                return R.drawable.pspdf__ic_polygon;

            case POLYLINE:
                return R.drawable.pspdf__ic_polyline;

            // Rich media and screen annotations share one icon.
            case RICHMEDIA:
            case SCREEN:
                return R.drawable.pspdf__ic_richmedia;

            case SOUND:
                return R.drawable.pspdf__ic_sound;

            case SQUARE:
                return R.drawable.pspdf__ic_square;

            case SQUIGGLY:
                return R.drawable.pspdf__ic_squiggly;

            case STAMP:
                return R.drawable.pspdf__ic_stamp;

            case STRIKEOUT:
                return R.drawable.pspdf__ic_strikeout;

            case UNDERLINE:
                return R.drawable.pspdf__ic_underline;

            case WIDGET:
                return R.drawable.pspdf__ic_widget;

            case FREETEXT:
                return R.drawable.pspdf__ic_freetext;

            default:
                // Annotation types that are not listed here have no icon, and the caller must
                // handle null.
                return null;
        }
    }

    /**
     * Gets a matching color for the given {@code annotationType}.
     *
     * @param context        The context used to retrieve color resources.
     * @param annotationType The type of annotation for which we want to get a color.
     * @return The matched color.
     */
    @ColorInt
    public static int getAnnotationColor(@NonNull Context context, @NonNull AnnotationType annotationType) {
        switch (annotationType) {
            case HIGHLIGHT:
                return ContextCompat.getColor(context, R.color.pspdf__color_default_highlight);
            case STRIKEOUT:
                return ContextCompat.getColor(context, R.color.pspdf__color_default_strikeout);
            case UNDERLINE:
                return ContextCompat.getColor(context, R.color.pspdf__color_default_underline);
            case FREETEXT:
                return ContextCompat.getColor(context, R.color.pspdf__color_default_freetext);
            case SQUIGGLY:
                return ContextCompat.getColor(context, R.color.pspdf__color_default_squiggle);
            case INK:
                return ContextCompat.getColor(context, R.color.pspdf__color_default_ink);

            default:
                // Types without a color of their own get the highlight color.
                return ContextCompat.getColor(context, R.color.pspdf__color_default_highlight);
        }
    }

    /**
     * Gets the localized label of the given {@code annotation}.
     *
     * @param context    The context used to get the localized resources.
     * @param annotation The annotation to get a label for.
     * @return The localized label.
     */
    @NonNull
    public static String getAnnotationLabel(@NonNull Context context, @NonNull Annotation annotation) {
        final AnnotationType annotationType = annotation.getType();

        switch (annotationType) {
            case CARET:
                // Caret, file and widget labels fall back to an empty string, not a localized type
                // name.
                return annotation.getName() != null ? annotation.getName() : "";

            case CIRCLE:
                return context.getString(R.string.pspdf__annotation_type_circle);

            case FILE:
                return annotation.getName() != null ? annotation.getName() : "";

            case HIGHLIGHT:
                return context.getString(R.string.pspdf__annotation_type_highlight);

            case INK:
                return context.getString(R.string.pspdf__annotation_type_ink);

            case LINE:
                return context.getString(R.string.pspdf__annotation_type_line);

            case LINK:
                return annotation.getName() != null ? annotation.getName() : context
                        .getString(R.string.pspdf__annotation_type_link);

            case NOTE:
                // For notes and free text, the user's contents take precedence over the type name.
                return annotation.getContents() != null ? annotation
                        .getContents() : context.getString(R.string.pspdf__annotation_type_note);

            case POLYGON:
                return context.getString(R.string.pspdf__annotation_type_polygon);

            case POLYLINE:
                return context.getString(R.string.pspdf__annotation_type_polyline);

            case RICHMEDIA:
                return context.getString(R.string.pspdf__annotation_type_rich_media);

            case SCREEN:
                return context.getString(R.string.pspdf__annotation_type_screen);

            case SOUND:
                return context.getString(R.string.pspdf__annotation_type_sound);

            case SQUARE:
                return context.getString(R.string.pspdf__annotation_type_square);

            case SQUIGGLY:
                return context.getString(R.string.pspdf__annotation_type_squiggly);

            case STAMP:
                return context.getString(R.string.pspdf__annotation_type_stamp);

            case STRIKEOUT:
                return context.getString(R.string.pspdf__annotation_type_strikeout);

            case UNDERLINE:
                return context.getString(R.string.pspdf__annotation_type_underline);

            case WIDGET:
                return annotation.getName() != null ? annotation.getName() : "";

            case FREETEXT:
                return annotation.getContents() != null ? annotation
                        .getContents() : context.getString(R.string.pspdf__annotation_type_freetext);

            default:
                return annotation.getName() != null ? annotation.getName() : "";
        }
    }

    /**
     * Posts an annotation update event depending on the type of the annotation.
     *
     * @param context       The context used to get graphic resources.
     * @param documentModel The document model that contains the annotation.
     * @param eventBus      The event bus to use for posting events.
     * @param annotation    The updated annotation.
     */
    public static void postAnnotationUpdate(@NonNull Context context, @NonNull DocumentModel documentModel, final @NonNull EventBus eventBus, final @NonNull Annotation annotation) {
        // For annotations other than notes the page is removed from the bitmap cache before
        // the update event is posted.
        if (annotation.getType() == AnnotationType.NOTE) {
            // Notes skip the cache eviction, and the event is posted right away on the calling
            // thread.
            eventBus.post(new Events.OnAnnotationUpdated(annotation.getPageNumber(), annotation));
        } else {
            final BitmapCache bitmapCache = SharedResources.getBitmapPool(context);
            String documentUid = documentModel.documentUid;
            int annotationPageNumber = annotation.getPageNumber();

            // The cached page bitmap is removed on a computation thread. The update event is
            // posted only after the removal completes, so listeners do not re-render from a stale
            // bitmap.
            Observable.defer(new RemoveFromCacheTask(bitmapCache, documentUid, annotationPageNumber))
                      .subscribeOn(Schedulers.computation())
                      .subscribe(new ErrorLoggingSubscriber<Void>() {
                          @Override
                          public void onCompleted() {
                              // The event is posted from the computation thread, not the main
                              // thread. If the removal errors, onCompleted does not run and no
                              // event is posted.
                              eventBus.post(new Events.OnAnnotationUpdated(annotation.getPageNumber(), annotation));
                          }
                      });
        }
    }

}

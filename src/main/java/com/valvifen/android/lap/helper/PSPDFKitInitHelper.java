/*
 * Drives the PSPDFKit viewer only through reflection, naming its classes as strings, so nothing
 * here depends on it at compile time and each helper throws if a class or method is absent.
 * getBuilder creates the activity-configuration builder that the other helpers invoke methods on.
 * getActivityConfiguration then builds it into the object that showDocument passes when opening a
 * file. Every exception, reflective or thrown by the library, propagates to the caller.
 */
package com.valvifen.android.lap.helper;

import android.content.Context;
import android.net.Uri;

import com.valvifen.android.lap.utils.PrefUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PSPDFKitInitHelper {

    private PSPDFKitInitHelper() {
        // private constructor for static class
    }

    private static final String sPSPDFKitClass = "com.pspdfkit.PSPDFKit";
    private static final String sBuilderClass = "com.pspdfkit.configuration.activity.PSPDFActivityConfiguration$Builder";
    private static final String sAnnotationEditingBuilderClass = "com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration$Builder";
    private static final String sAnnotationEditingConfigurationClass = "com.pspdfkit.configuration.annotations.AnnotationEditingConfiguration";
    private static final String sScrollDirectionEnum = "com.pspdfkit.configuration.page.PageScrollDirection";
    private static final String sActivityConfigurationClass = "com.pspdfkit.configuration.activity.PSPDFActivityConfiguration";
    private static final String sActivityClass = "com.pspdfkit.ui.PSPDFActivity";

    /**
     * Invoked with a null receiver because the method is static; the boxed result is unboxed to a
     * primitive boolean.
     */
    public static boolean isOpenableUri(Context context, Uri uri) throws Exception {
        Class<?> pspdfKitClass = Class.forName(sPSPDFKitClass);
        Method isOpenableUri = pspdfKitClass.getMethod("isOpenableUri", Context.class, Uri.class);
        return (boolean)isOpenableUri.invoke(null, context, uri);
    }

    public static Object getBuilder(Context context) throws Exception {
        Class<?> builderClass = Class.forName(sBuilderClass);
        Constructor<?> con = builderClass.getConstructor(Context.class, String.class);
        // The builder constructor takes a Context and the license key stored in preferences.
        return con.newInstance(context, PrefUtils.getPSPDFKitLicenseKey(context));
    }

    /**
     * Builds a separate annotation-editing configuration with editing disabled and attaches it to
     * the activity builder.
     */
    public static void disableAnnotations(Object pdfActivityBuilder, Context context) throws Exception {
        Class<?> annotationEditingConfiguration = Class.forName(sAnnotationEditingConfigurationClass);
        Class<?> annotationEditingBuilderClass = Class.forName(sAnnotationEditingBuilderClass);
        Constructor<?> cons = annotationEditingBuilderClass.getConstructor(Context.class);
        Object builder = cons.newInstance(context);

        Method disableAnnotationEditing = builder.getClass().getMethod("disableAnnotationEditing");
        disableAnnotationEditing.invoke(builder);

        Method build = builder.getClass().getMethod("build");
        Object annotationEditingObject = build.invoke(builder);

        // getMethod matches exact parameter types, so the configuration class loaded by name is
        // passed rather than the built object's runtime class.
        Method setAnnotationEditing = pdfActivityBuilder.getClass().
                getMethod("annotationEditingConfiguration", annotationEditingConfiguration);
        setAnnotationEditing.invoke(pdfActivityBuilder, annotationEditingObject);
    }

    public static void setScrollDirection(Object pdfActivityBuilder, String direction) throws Exception {
        Class<?> pageScrollDirectionClass = Class.forName(sScrollDirectionEnum);
        Method method = pdfActivityBuilder.getClass().getMethod("scrollDirection", pageScrollDirectionClass);
        // direction must equal an enum constant name exactly, including case; otherwise
        // Enum.valueOf throws IllegalArgumentException.
        method.invoke(pdfActivityBuilder, Enum.valueOf((Class<Enum>) pageScrollDirectionClass, direction));
    }

    public static void enableOutline(Object pdfActivityBuilder) throws Exception  {
        // Any return value is discarded, so this and the next two helpers rely on the call
        // changing the builder object itself.
        Method method = pdfActivityBuilder.getClass().getMethod("enableOutline");
        method.invoke(pdfActivityBuilder);
    }

    public static void enableSearch(Object pdfActivityBuilder) throws Exception {
        Method method = pdfActivityBuilder.getClass().getMethod("enableSearch");
        method.invoke(pdfActivityBuilder);
    }

    public static void hideThumbnailBar(Object pdfActivityBuilder) throws Exception {
        Method method = pdfActivityBuilder.getClass().getMethod("hideThumbnailBar");
        method.invoke(pdfActivityBuilder);
    }

    public static void setTitle(Object pdfActivityBuilder, String title) throws Exception {
        Method method = pdfActivityBuilder.getClass().getMethod("title", String.class);
        method.invoke(pdfActivityBuilder, title);
    }

    public static Object getActivityConfiguration(Object pdfActivityBuilder) throws Exception {
        Method build = pdfActivityBuilder.
                getClass().
                getMethod("build");
        // Produces the configuration object that showDocument expects as its last argument.
        return build.invoke(pdfActivityBuilder);
    }

    public static void showDocument(Context context, Uri fileUri, Object pdfActivityConfiguration) throws Exception {
        Class<?> pdfActivityConfigurationClass = Class.forName(sActivityConfigurationClass);
        Class<?> pdfActivityClass = Class.forName(sActivityClass);
        Method show = pdfActivityClass
                .getMethod("showDocument", Context.class,
                        Uri.class, pdfActivityConfigurationClass);
        // Method.invoke ignores the receiver for a static method, so passing the class object
        // works the same as null.
        show.invoke(pdfActivityClass, context, fileUri, pdfActivityConfiguration);
    }
}

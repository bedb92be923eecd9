package com.pspdfkit.document;

import android.os.Parcelable;

import java.util.HashMap;

import auto.parcel.AutoParcel;

/**
 * PDF document metadata.
 */
@AutoParcel
public abstract class PSPDFDocumentMetadata implements Parcelable {

    /**
     * Title, from Document Info dictionary
     */
    public abstract String getTitle();

    /**
     * Author, from Document Info dictionary
     */
    public abstract String getAuthor();

    /**
     * Subject, from Document Info dictionary
     */
    public abstract String getSubject();

    /**
     * Keywords, from Document Info dictionary
     */
    public abstract String getKeywords();

    /**
     * If the document was converted to PDF from another format, the name of the conforming product that created the original document
     * from which it was converted, from Document Info dictionary
     *
     */
    public abstract String getCreator();

    /**
     * The name of the conforming product that produced the PDF document
     */
    public abstract String getProducer();

    /**
     * The date and time the document was created, from Document Info dictionary
     */
    public abstract String getCreationDate();

    /**
     * The date and time the document was most recently modified, from Document Info dictionary
     */
    public abstract String getModificationDate();

    /**
     * Keys are the Document Info dictionary names; note the modification date is read from
     * "ModDate", not "ModificationDate". Any key absent from the map yields a null field, and a
     * null map throws NullPointerException.
     */
    public static PSPDFDocumentMetadata create(HashMap<String, String> metadata) {
        return new AutoParcel_PSPDFDocumentMetadata(
                metadata.get("Title"),
                metadata.get("Author"),
                metadata.get("Subject"),
                metadata.get("Keywords"),
                metadata.get("Creator"),
                metadata.get("Producer"),
                metadata.get("CreationDate"),
                metadata.get("ModDate"));
    }
}

/*
 * Immutable holder of eight document metadata strings, any of which may be null, that can be
 * passed between components as a Parcel. writeToParcel writes the fields with writeValue in a
 * fixed order. The private Parcel constructor, reached through CREATOR, reads them back in that
 * same order, so both lists must change together. equals and hashCode cover all eight fields and
 * treat null as a value, and equals accepts any PSPDFDocumentMetadata by going through its
 * getters.
 */
package com.pspdfkit.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable which contains metadata associated with a document.
 */
final class AutoParcel_PSPDFDocumentMetadata extends PSPDFDocumentMetadata {
	
	/**
	 * Android looks up this static field to rebuild instances from a Parcel; newArray only
	 * allocates, leaving every slot null.
	 */
	public final static Parcelable.Creator<AutoParcel_PSPDFDocumentMetadata> CREATOR = new Parcelable.Creator<AutoParcel_PSPDFDocumentMetadata>() {
		@Override public final AutoParcel_PSPDFDocumentMetadata createFromParcel( Parcel in ) {
			return new AutoParcel_PSPDFDocumentMetadata(in);
		}
		
		@Override public final AutoParcel_PSPDFDocumentMetadata[] newArray( int size ) {
			return new AutoParcel_PSPDFDocumentMetadata[size];
		}
	};
	
	private final static ClassLoader classLoader = AutoParcel_PSPDFDocumentMetadata.class.getClassLoader();
	
	private final String title;
	private final String author;
	private final String subject;
	private final String keywords;
	private final String creator;
	private final String producer;
	private final String creationDate;
	private final String modificationDate;
	
	private AutoParcel_PSPDFDocumentMetadata( Parcel in ) {
		// The String casts hold because only Strings or nulls are ever written, and a null written
		// by writeValue comes back from readValue as null.
		this((String)in.readValue(classLoader), (String)in.readValue(classLoader), (String)in.readValue(classLoader), (String)in.readValue(classLoader), (String)in.readValue(classLoader), (String)in.readValue(classLoader), (String)in.readValue(classLoader), (String)in.readValue(classLoader));
	}
	
	AutoParcel_PSPDFDocumentMetadata( String title,
		String author,
		String subject,
		String keywords,
		String creator,
		String producer,
		String creationDate,
		String modificationDate ) {
		this.title = title;
		this.author = author;
		this.subject = subject;
		this.keywords = keywords;
		this.creator = creator;
		this.producer = producer;
		this.creationDate = creationDate;
		this.modificationDate = modificationDate;
	}
	
	@Override public final String getTitle() {
		return title;
	}
	
	@Override public final String getAuthor() {
		return author;
	}
	
	@Override public final String getSubject() {
		return subject;
	}
	
	@Override public final String getKeywords() {
		return keywords;
	}
	
	@Override public final String getCreator() {
		return creator;
	}
	
	@Override public final String getProducer() {
		return producer;
	}
	
	@Override public final String getCreationDate() {
		return creationDate;
	}
	
	@Override public final String getModificationDate() {
		return modificationDate;
	}
	
	/**
	 * String concatenation prints a null field as the word null.
	 */
	@Override public final String toString() {
		return
			"PSPDFDocumentMetadata{"
				+ "title=" + title + ", "
				+ "author=" + author + ", "
				+ "subject=" + subject + ", "
				+ "keywords=" + keywords + ", "
				+ "creator=" + creator + ", "
				+ "producer=" + producer + ", "
				+ "creationDate=" + creationDate + ", "
				+ "modificationDate=" + modificationDate
				+ "}";
	}
	
	@Override public final boolean equals( Object o ) {
		if (o == this) {
			return true;
		}
		if (o instanceof PSPDFDocumentMetadata) {
			PSPDFDocumentMetadata that = (PSPDFDocumentMetadata) o;
			// Each field pair counts as equal when both are null or when equals holds; one null
			// and one non-null makes the whole result false.
			return ((this.title == null) ? (that.getTitle() == null) : this.title.equals(that.getTitle()))
				&& ((this.author == null) ? (that.getAuthor() == null) : this.author.equals(that.getAuthor()))
				&& ((this.subject == null) ? (that.getSubject() == null) : this.subject.equals(that.getSubject()))
				&& ((this.keywords == null) ? (that.getKeywords() == null) : this.keywords.equals(that.getKeywords()))
				&& ((this.creator == null) ? (that.getCreator() == null) : this.creator.equals(that.getCreator()))
				&& ((this.producer == null) ? (that.getProducer() == null) : this.producer.equals(that.getProducer()))
				&& ((this.creationDate == null) ? (that.getCreationDate() == null) : this.creationDate.equals(that.getCreationDate()))
				&& ((this.modificationDate == null) ? (that.getModificationDate() == null) : this.modificationDate.equals(that.getModificationDate()));
		}
		return false;
	}
	
	@Override public final int hashCode() {
		// Starts at 1, then for each field multiplies by 1000003 and XORs in the field's hash,
		// with a null field adding 0. For example, a null title leaves h = 1000003 after the first
		// two steps, and later products wrap around on int overflow without error.
		int h = 1;
		h *= 1000003;
		h ^= ((this.title == null) ? 0 : this.title.hashCode());
		h *= 1000003;
		h ^= ((this.author == null) ? 0 : this.author.hashCode());
		h *= 1000003;
		h ^= ((this.subject == null) ? 0 : this.subject.hashCode());
		h *= 1000003;
		h ^= ((this.keywords == null) ? 0 : this.keywords.hashCode());
		h *= 1000003;
		h ^= ((this.creator == null) ? 0 : this.creator.hashCode());
		h *= 1000003;
		h ^= ((this.producer == null) ? 0 : this.producer.hashCode());
		h *= 1000003;
		h ^= ((this.creationDate == null) ? 0 : this.creationDate.hashCode());
		h *= 1000003;
		h ^= ((this.modificationDate == null) ? 0 : this.modificationDate.hashCode());
		return h;
	}
	
	/**
	 * Returns 0 because only strings are written, with no file descriptors.
	 */
	@Override public final int describeContents() {
		return 0;
	}
	
	/**
	 * flags is not used; writeValue records a type tag with each value, which is what lets
	 * readValue return null fields as null.
	 */
	@Override public final void writeToParcel( Parcel dest, int flags ) {
		dest.writeValue(this.title);
		dest.writeValue(this.author);
		dest.writeValue(this.subject);
		dest.writeValue(this.keywords);
		dest.writeValue(this.creator);
		dest.writeValue(this.producer);
		dest.writeValue(this.creationDate);
		dest.writeValue(this.modificationDate);
	}
}

/*
 * Serves PDF bytes held in a byte array through the DataProvider interface, copying requested
 * ranges into a reusable buffer. Parceling does not copy the bytes. writeToParcel puts the array
 * in a static cache keyed by the content hash and writes only that key. The Parcel constructor
 * then takes the array back out and removes the entry, so each write supports one restore within
 * the same process.
 */
package com.pspdfkit.document.providers;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.pspdfkit.framework.utilities.Hasher;
import com.pspdfkit.framework.utilities.PDFLog;

/**
 * Data provider using memory as a source for PDF data
 */
public class MemoryDataProvider implements Parcelable, DataProvider {
    private byte[] data;
    private String uid;
    private byte[] buffer;
    /**
     * Shared by all instances. An entry lives from writeToParcel until the matching restore
     * removes it.
     */
    private static ArrayMap<String, byte[]> cache = new ArrayMap<>();

    public MemoryDataProvider(byte[] data) {
        this.uid = null;
        this.buffer = new byte[8192];
        if (data == null) {
            throw new IllegalArgumentException("PDF data must not be null!");
        } else {
            this.data = data;
        }
    }

    protected MemoryDataProvider(Parcel in) {
        this.uid = null;
        this.buffer = new byte[8192];

        String uid = in.readString();

        // After process death the static cache is empty, so the provider falls back to an empty
        // array and reports size 0.
        if (cache.containsKey(uid)) {
            this.data = cache.get(uid);
            cache.remove(uid);
        } else {
            PDFLog.log(Log.ERROR, "PSPDFKit", "Could not restore PDF activity - memory PDF data is not valid after process death.");
            this.data = new byte[0];
        }
    }

    /**
     * Returns the shared buffer, which may be longer than readSize: only the first readSize bytes
     * are valid, and the next read overwrites them. For example, a 10000-byte read replaces the
     * 8192-byte buffer with a 10000-byte one, and later smaller reads keep using it.
     */
    public byte[] read(long readSize, long readOffset) {
        if(readSize > this.buffer.length) {
            this.buffer = new byte[(int)readSize];
        }

        // Throws IndexOutOfBoundsException when readOffset plus readSize goes past the end of
        // data.
        System.arraycopy(this.data, (int)readOffset, this.buffer, 0, (int)readSize);
        return this.buffer;
    }

    public long getSize() {
        return (long)this.data.length;
    }

    public String getUid() {
        if(this.uid == null) {
            // The hash is computed on first use and reused by later calls.
            this.uid = Hasher.hash(this.data);
        }
        return this.uid;
    }

    public void release() {
        this.data = new byte[0];
    }

    public String getTitle() {
        return null;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        String uid = getUid();
        cache.put(uid, data);
        dest.writeString(uid);
    }

    public static final Creator<MemoryDataProvider> CREATOR = new Creator<MemoryDataProvider>() {
        public MemoryDataProvider createFromParcel(Parcel in) {
            return new MemoryDataProvider(in);
        }

        public MemoryDataProvider[] newArray(int size) {
            return new MemoryDataProvider[size];
        }
    };
}

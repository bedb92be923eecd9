/*
 * Extracts a bundle's zip archive into a target directory and reports per-entry progress and a
 * final success or failure to an optional listener. unzipBundle first reads the entry count from
 * the archive's end record via getNumFilesInZip. It then streams each entry to disk, rejecting any
 * whose path resolves outside the target, and deletes the archive once reading stops. Next it
 * applies an optional delete.json list inside the target and, in single-bundle mode, clears the
 * target's siblings using deleteRecursive. One catchedException flag, carried through these
 * stages, decides which callback fires at the end.
 */
package com.valvifen.android.lap.helper;

import android.content.Context;
import android.util.Log;

import com.valvifen.android.lap.model.LapBundle;
import com.valvifen.android.lap.utils.PrefUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleUnzipHelper {

    private static final String LOG_TAG = "BundleUnzipHelper";

    /**
     * Callbacks run synchronously on the thread that called unzipBundle; progress may report a
     * total of 0 when the entry count could not be read.
     */
    public interface BundleUnzipListener {
        void onUnzipBundleSuccess(LapBundle bundle, String bundlePath);
        void onUnzipBundleFailure(LapBundle bundle);
        void onUnzipBundleProgress(LapBundle bundle, int total, int current);
    }

    private BundleUnzipListener mBundleUnzipListener;
    private Context mContext;

    public BundleUnzipHelper(Context context) {
        mContext = context;
    }

    public void setBundleUnzipListener(BundleUnzipListener listener) {
        mBundleUnzipListener = listener;
    }

    /**
     * A missing archive reports failure and returns at once, before the target is created or
     * delete.json is looked at; on success the listener receives bundlePath exactly as passed in.
     */
    public void unzipBundle(final LapBundle bundle, String zipFile, String bundlePath) {
        int _progress = 0;
        File archive = new File(zipFile);
        File targetDir = new File(bundlePath);
        FileInputStream _fis = null;
        ZipInputStream _zipInputStream = null;
        ZipEntry _zipEntry;
        boolean catchedException = false;

        try {
            if (!archive.exists()) {
                // Archive not found.
                if (mBundleUnzipListener != null) {
                    mBundleUnzipListener.onUnzipBundleFailure(bundle);
                }
                return;
            } else {

                if (!targetDir.exists())
                    targetDir.mkdirs();

                _fis = new FileInputStream(archive);
                _zipInputStream = new ZipInputStream(new BufferedInputStream(_fis));

                // The count comes from a separate random-access read of the same file and is only
                // used for progress reporting.
                int totalEntries = getNumFilesInZip(archive);

                while ((_zipEntry = _zipInputStream.getNextEntry()) != null) {
                    File file = new File(targetDir, _zipEntry.getName());

                    // Refuse entries that would be written outside the target directory
                    if (!file.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        // Throwing here jumps to the outer catch, so one bad entry ends extraction
                        // and marks the whole unzip as failed; the appended separator keeps a
                        // sibling such as /data/bundle2 from passing as inside /data/bundle.
                        throw new IOException("Zip entry outside target directory: " + _zipEntry.getName());
                    }

                    if (_zipEntry.isDirectory()) {
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {
                        FileOutputStream fout = null;
                        // The same 1024-byte size is used both for reads and as the output buffer
                        // size.
                        int unconfirmedLength = 1024;
                        byte[] buffer = new byte[unconfirmedLength];

                        try {
                            fout = new FileOutputStream(file);
                        } catch (FileNotFoundException e) {
                            // The first attempt will always fail when e.g. extracting into a
                            // directory structure (files having the same name as parent
                            // dirs) - once the directory structure has been created the file
                            // can be created.
                            file.getParentFile().mkdirs();
                            fout = null;
                        }

                        if (fout == null) {
                            // If this second attempt still fails, its exception reaches the outer
                            // catch and the unzip is marked failed.
                            fout = new FileOutputStream(file);
                        }

                        BufferedOutputStream out = new BufferedOutputStream(fout, buffer.length);
                        int bytesRead;

                        try {
                            // read returns -1 at the end of the current entry, not of the archive,
                            // so each file gets only its own bytes.
                            while ((bytesRead = _zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                                out.write(buffer, 0, bytesRead);
                            }
                            out.flush();
                            out.close();
                        } finally {
                            // Runs even when copying throws, so the file handle is released before
                            // the exception propagates.
                            fout.close();
                        }
                    }

                    _zipInputStream.closeEntry();

                    // Directory entries count too, matching the end record's count, which includes
                    // every entry.
                    _progress++;

                    if (mBundleUnzipListener != null) {
                        mBundleUnzipListener.onUnzipBundleProgress(bundle, totalEntries, _progress);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops extraction partway, so entries already written stay on disk;
            // delete.json handling still runs afterwards, while old bundles are kept.
            catchedException = true;
            Log.e(LOG_TAG, Log.getStackTraceString(e));
        } finally {
            try {
                if (_fis != null) {
                    _fis.close();
                }

                if (_zipInputStream != null) {
                    _zipInputStream.close();
                }

                // The archive is removed whether extraction succeeded or not, so it cannot be
                // reused for a retry.
                archive.delete();
            } catch (IOException e) {
                // A close failure also counts as a failed unzip.
                catchedException = true;
                Log.d(LOG_TAG, Log.getStackTraceString(e));
            }
        }

        // Parse delete.json files and delete specified files
        File deleteFile = new File(targetDir, "delete.json");

          if (deleteFile.exists()) {

            StringBuilder _builder = new StringBuilder();
            BufferedReader _reader = null;

            try {
              _reader  = new BufferedReader(new FileReader(deleteFile));

              String line;
              // Lines are joined without separators, which JSON parsing tolerates because line
              // breaks between tokens carry no meaning.
              while ((line = _reader.readLine()) != null) {
                _builder.append(line);
              }
            } catch (IOException ioe) {
              // After a read error the text may be empty or partial; parsing it below then throws
              // JSONException, which marks the unzip as failed.
              Log.e(LOG_TAG, "Unable to read delete.json file", ioe);
            } finally {
              if (_reader != null) {
                try {
                  _reader.close();
                } catch (Exception e) {
                  Log.e(LOG_TAG, "Could not close BufferedReader", e);
                }
              }
            }

            try {
              JSONObject _json = new JSONObject(_builder.toString());
              // Expects a shape such as {"files":["old.txt","img"]}; a missing or non-array
              // "files" key throws JSONException.
              JSONArray _array = _json.getJSONArray("files");

              String targetPath = targetDir.getCanonicalPath() + File.separator;
              for (int i = 0; i < _array.length(); i++) {
                File file = new File(targetDir, _array.getString(i));
                // Unlike extraction, an escaping path here is skipped rather than failing the
                // unzip.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                  Log.e(LOG_TAG, "Skipping delete.json entry outside bundle directory: " + _array.getString(i));
                  continue;
                }
                if (file.exists()) {
                  if (file.isDirectory()) {
                    // deleteRecursive empties the directory but leaves it in place, so the
                    // directory itself is deleted right after.
                    deleteRecursive(file, false, 1);
                    file.delete();
                  } else {
                    file.delete();
                  }
                }
              }

              // Reached only when every entry was handled without an exception, so on a parse
              // error delete.json stays in the target.
              deleteFile.delete();
            } catch (JSONException e) {
              Log.e(LOG_TAG, Log.getStackTraceString(e));
              catchedException = true;
            } catch (IOException ioe) {
              Log.e(LOG_TAG, "Unable to resolve delete.json entries", ioe);
              catchedException = true;
            }
          }

          // In single-bundle mode every sibling of the target directory is removed, but only when
          // extraction succeeded. listFiles returns null if the parent cannot be listed,
          // which would throw outside this catch.
          if (!PrefUtils.getIsMultiBundleInstall(mContext) && !catchedException) {
            try {
              File parentDir = targetDir.getParentFile();
              File[] files = parentDir.listFiles();
              // Canonical paths are compared so differently written paths to the target still
              // match; with parent /bundles holding a and b and target b, only a is removed.
              for (File file : files) {
                if (!file.getCanonicalPath().equals(targetDir.getCanonicalPath())) {
                  if (file.isDirectory()) {
                    deleteRecursive(file, false, 1);
                  }
                  // Removes a plain file or a directory just emptied by deleteRecursive.
                  file.delete();
                }
              }
            } catch (IOException ioe) {
              Log.e(LOG_TAG, "Unable to delete remaining bundles", ioe);
              catchedException = true;
            }
          }

          if (!catchedException) {
            if (mBundleUnzipListener != null) {
              mBundleUnzipListener.onUnzipBundleSuccess(bundle, bundlePath);
            }
          } else {
            if (mBundleUnzipListener != null) {
              mBundleUnzipListener.onUnzipBundleFailure(bundle);
            }
          }
    }

  /**
   * Deletes all files and subdirectories under a give file/directory
   * @param fileOrDirectory The file or directory to delete
   * @param keepDirs Set to true to keep an "images" directory at the first level
   * @param currentDepth The current depth (start should be 1)
   */
    private void deleteRecursive(File fileOrDirectory, boolean keepDirs, int currentDepth) {
      // Deletes only the contents; the directory passed in stays, so callers delete it themselves.
      // Callers pass only directories, because listFiles on a plain file returns null.
      // currentDepth matters only for the images check at the first level.
      for (File child : fileOrDirectory.listFiles()) {
        if (child.isDirectory()) {
          if (currentDepth == 1 && keepDirs && child.getName().equalsIgnoreCase("images")) {
            continue;
          } else {
            deleteRecursive(child, false, currentDepth + 1);
            child.delete();
          }
        }
        else
          child.delete();
      }
    }

    /**
     * Reads the entry count from the zip end record instead of walking the entries; every failure
     * path returns 0.
     */
    private int getNumFilesInZip(File _zipFile) {
        // 22 bytes is the fixed size of the end record when its trailing comment is empty.
        final int ENDHDR = 22;
        final String filePath = _zipFile.getPath();
        int numFiles = 0;
        RandomAccessFile _rfile = null;
        long endhdr = 0;
        boolean found = false;

        try {
            _rfile = new RandomAccessFile(filePath, "r");
            long len = _rfile.length();

            // Example: a 100-byte file starts the search at offset 78; a 10-byte file gives -12
            // and returns 0.
            if ((endhdr = len - ENDHDR) < 0) {
                Log.e(LOG_TAG, "File too short to be a zip file: " + _rfile.length());
                return 0;
            }

            // The scan looks back at most 0x10000 bytes from the last possible record start, which
            // covers the largest comment a 16-bit length field allows.
            long minHdr = (endhdr >= 0x10000) ? endhdr - 0x10000 : 0;
            do {
                _rfile.seek(endhdr);

                // Zip fields are little-endian while readInt is big-endian, so the bytes are
                // reversed before comparing.
                int signature = Integer.reverseBytes(_rfile.readInt());
                if (signature == 0x06054b50) {
                    found = true;
                    break;
                }

                // Moves back one byte per try, so a trailing comment of n bytes takes n + 1 reads.
                endhdr--;
            } while (endhdr >= minHdr);

            // if we reach here to find the signature of END header
            if (found) {
                byte[] endBuf = new byte[18];
                // readInt left the file pointer 4 bytes past the signature, so these 18 bytes are
                // the rest of the 22-byte record.
                _rfile.readFully(endBuf);
                // Bytes 4 and 5 here are the 16-bit total entry count. Both bytes are masked so
                // the count stays unsigned.
                numFiles = ((endBuf[5] & 0xff) << 8) | (endBuf[4] & 0xff);
            } else {
                Log.d(LOG_TAG, "EOCD not found; not a zip file?");
                return 0;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            return 0;
        } finally {
            if (_rfile != null) {
                try {
                    _rfile.close();
                } catch (IOException e) {
                }
            }
        }

        // The 16-bit field caps the result at 65535.
        return numFiles;
    }
}

/*
 * Stores one object of type E in a named file with Java serialization, reads it back, and deletes
 * such a file by name. Reading and writing use streams from a FileHelper built from the context.
 * Deletion resolves the file against the helper's cache path. Caught I/O and class-lookup failures
 * are logged and become false, null or a no-op rather than being thrown.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dranotix.presencesdk.datastore.file.FileHelper;
import com.dranotix.presencesdk.datastore.file.FileHelperImpl;
import com.dranotix.presencesdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Nothing here requires E to be Serializable, so a value that cannot be serialized only fails when
 * it is written.
 */
class TmxLoginSdkDataStore<E> {
    private final FileHelper fileHelper;
    private Context mContext;
    private static final String TAG = TmxLoginSdkDataStore.class.getSimpleName();

    TmxLoginSdkDataStore(Context context) {
        this.mContext = context;
        this.fileHelper = new FileHelperImpl(context);
    }

    /**
     * Returns false for a null object or name, and for any IOException from opening, serializing
     * or closing; a non-Serializable value raises NotSerializableException, which is an
     * IOException, so it also yields false instead of throwing.
     */
    @SuppressWarnings("unchecked")
    public boolean storeLatestDataToLocalFile(final E dataList,
            String fileName) {

        if (dataList == null || fileName == null) {
            return false;
        }

        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        boolean closed = true;
        try {
            Log.d(TAG, "serialized filename to write: " + fileName);

            fos = fileHelper.getFileOutputStream(fileName);
            os = new ObjectOutputStream(fos);
            os.writeObject(dataList);
            Log.d(TAG, "wrote serialized filename : " + fileName);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + fileName);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IOException : " + fileName);
            return false;
        } finally {
            // A failure while closing is logged and makes the method return false.
            try {
                // The object stream is closed before the file stream so that its buffered bytes
                // are flushed into the file first.
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {
                Log.e(TAG, "IOException closing file : " + fileName, e);
                closed = false;
            }
        }

        // True means writeObject and closing the streams finished without an exception.
        return closed;
    }

    /**
     * Returns null for a null name, a missing or unreadable file, or a stored class that cannot be
     * loaded; a file holding a serialized null also gives null, so callers cannot tell these cases
     * apart.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public E getLatestKnownDataFromLocalFile(
            String fileName) {
        if (fileName == null) {
            return null;
        }

        E storedLists = null;
        FileInputStream fis = null;
        ObjectInputStream is = null;

        try {
            Log.d(TAG, "serialized filename to read: " + fileName);
            fis = fileHelper.getFileInputStream(fileName);
            is = new ObjectInputStream(fis);
            // The cast to E is erased and checks nothing here; if the file holds another type, the
            // ClassCastException appears where the caller uses the result.
            storedLists = (E) is.readObject();
            Log.d(TAG, "read serialized filename : " + fileName);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getLatestKnownDataFromLocalFile: File not found "
                    + fileName);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getLatestKnownDataFromLocalFile: Class not found"
                    + fileName);
        } catch (IOException e) {
            Log.e(TAG, "getLatestKnownDataFromLocalFile: Can't open file"
                    + fileName);
        } finally {
            Log.d(TAG, "FileName : " + fileName);
            try {
                if (is != null) {
                    is.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getLatestKnownDataFromLocalFile: Can't close file"
                        + fileName);
            }
        }

        return storedLists;
    }

    void removeDataAtFile(String fileName) {
        if (fileName == null) {
            return;
        }

        // A missing file or a failed delete is only logged, and the caller gets no result either
        // way.
        String path = fileHelper.getPDSKCachePath();
        File file = new File(path, fileName);
        if (file.exists()) {
            boolean success = file.delete();
            if (!success) {
                Log.d(TAG, "failed to delete file: " + fileName);
            }
        } else {
            Log.d(TAG,"Did not delete file since it does not exist: " + fileName);
        }
    }
}

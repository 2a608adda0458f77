/*
 * Saves and loads a single Java-serialized object of type E in the app's private files directory,
 * keyed by file name. Storing overwrites the named file and reports success as a boolean. Reading
 * returns the deserialized object, or null on a missing file or any read failure. Removing deletes
 * the file if it exists. All three use the Context given at construction and the same files
 * directory, so a name written by one method is found by the others.
 */
package com.dranotix.presencesdk.login;

import android.content.Context;
import android.support.annotation.Nullable;

import com.dranotix.presencesdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class TmxLoginSdkDataStore<E> {

    Context mContext;

    private static final String TAG = TmxLoginSdkDataStore.class.getSimpleName();

    TmxLoginSdkDataStore(Context context) {
        mContext = context;
    }

    /**
     * Stores an object of type E to local file, will be replaced the last saved file with same name.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean storeLatestDataToLocalFile(E dataList, String fileName) {
        // Null data or a null name fails at once without touching the file system.
        if (dataList == null || fileName == null) {
            return false;
        }

        FileOutputStream fos = null;
        ObjectOutputStream os = null;

        try {
            Log.d(TAG, "serialized filename to write: " + fileName);
            // MODE_PRIVATE truncates any existing file of this name, so the old contents are gone
            // even if writing the object then fails.
            fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            // The object must be Serializable at runtime. Otherwise writeObject throws
            // NotSerializableException, an IOException, and false is returned.
            os.writeObject(dataList);
            // Closed here too, so a failure flushing the buffered bytes returns false.
            os.close();
            Log.d(TAG, "wrote serialized filename : " + fileName);
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "File not found: " + fileName);
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            // The object stream is closed first so that its buffered bytes are flushed into the
            // file stream. Close failures here are only logged.
            try {
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get an list of object of type E from local file.
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public E getLatestKnownDataFromLocalFile(String fileName) {

        if (fileName == null) {
            return null;
        }

        E storedLists = null;

        FileInputStream fis = null;
        ObjectInputStream is = null;

        try {
            Log.d(TAG, "serialized filename to read: " + fileName);
            fis = mContext.openFileInput(fileName);
            is = new ObjectInputStream(fis);
            // The cast is unchecked, so a stored object of another type only shows up as a
            // ClassCastException where the caller uses it as E.
            storedLists = (E) is.readObject();
            Log.d(TAG, "read serialized filename : " + fileName);
        } catch (FileNotFoundException e) {
            // Each failure is logged and leaves storedLists null. Callers therefore see null for a
            // missing file, an unknown class or unreadable data alike.
            Log.e(TAG, "getLatestKnownDataFromLocalFile: File not found " + fileName, e);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getLatestKnownDataFromLocalFile: Class not found" + fileName, e);
        } catch (IOException e) {
            Log.e(TAG, "getLatestKnownDataFromLocalFile: Can't open file" + fileName, e);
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
                Log.e(TAG, "getLatestKnownDataFromLocalFile: Can't close file" + fileName, e);
            }
        }

        return storedLists;
    }

    void removeDataAtFile(String fileName) {

        if (fileName == null) {
            return;
        }

        // Resolves the same directory that openFileOutput and openFileInput use.
        File file = new File(mContext.getFilesDir(), fileName);
        if (file.exists()) {
            // A failed delete is only logged, since the method returns nothing.
            boolean success = file.delete();
            if (!success) {
                Log.d(TAG, "failed to delete file: " + fileName);
            }
        } else {
            Log.d(TAG, "Did not delete file since it does not exist: " + fileName);
        }
    }
}

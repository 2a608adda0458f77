/*
 * Persists a whole List of elements as one Java-serialized object in the app's private files
 * directory and reads it back, checking that the stored elements match the class given at
 * construction. Each write or read opens a file stream by name through the Context, wraps it in an
 * object stream, and closes both in a finally block; failures are logged and reported as false or
 * null rather than thrown. storeLatestDataToLocalFile is synchronized on the instance, so writes
 * through one instance run one at a time, while reads are not synchronized. The delete methods act
 * on a path or on the entire files directory.
 */
package com.dranotix.presencesdk.datastore;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dranotix.presencesdk.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Stores a list of Elements in memory app for future use
 *
 * @param <E> element to store
 */
public class TmxListDataStorage<E> {

    private static final String TAG = TmxListDataStorage.class.getSimpleName();
    private Context mContext;
    /**
     * For a read to return a stored list, its first element must have exactly this class;
     * subclasses do not match, since the check uses equals on getClass().
     */
    private Class<?> elementClass;

    public TmxListDataStorage(Context context, Class<?> elementClass) {
        this.mContext = context;
        this.elementClass = elementClass;
    }

    /**
     * Store latest list of elements to local in memory app file
     *
     * @param dataList - list of elements to store
     * @return boolean success/failure status of store
     */
    public synchronized boolean storeLatestDataToLocalFile(@NonNull List<E> dataList, @NonNull String fileName) {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            Log.d(TAG, "serialized filename to write: " + fileName);
            // MODE_PRIVATE replaces any existing file of this name, so each call keeps only the
            // latest list.
            fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            // The whole list is written as one object, so the List implementation and every
            // element must be serializable or NotSerializableException is raised.
            os.writeObject(dataList);
            Log.d(TAG, "wrote serialized filename : " + fileName);
            return true;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + fileName, e);
            return false;

        } catch (InvalidClassException e) {
            Log.e(TAG, "Serializing class is wrong: " + fileName, e);
            return false;

        } catch (NotSerializableException e) {
            Log.e(TAG, "Cache file cannot be serialized:" + fileName, e);
            return false;

        } catch (IOException e) {
            Log.e(TAG, "Can't open file: " + fileName, e);
            return false;

        } finally {
            try {
                // The object stream is closed before the file stream it wraps so its buffered
                // bytes are flushed first; a close failure is only logged and leaves the returned
                // value unchanged.
                if (os != null) {
                    os.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Can't close file: " + fileName, e);
            }
        }
    }

    /**
     * Gets latest known list of elements from local in memory app file
     *
     * @return List<> if any elements, null if none found
     */
    @Nullable
    public List<E> getLatestKnownDataFromLocalFile(@NonNull String fileName) {
        FileInputStream fis = null;
        ObjectInputStream is = null;
        List<E> storedLists;
        try {
            Log.d(TAG, "serialized filename to read: " + fileName);
            fis = mContext.openFileInput(fileName);
            is = new ObjectInputStream(fis);
            // The cast is unchecked because of erasure, so a file holding another type is not
            // rejected here; the element class check below covers that for non-empty lists.
            storedLists = (List<E>) is.readObject();
            Log.d(TAG, "read serialized filename : " + fileName);

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + fileName, e);
            return null;

        } catch (Exception e) {
            Log.e(TAG, "Exception reading file: " + fileName, e);
            return null;

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Can't close file: " + fileName, e);
            }
        }
        try {

            // Only the first element is checked: with elementClass String, a stored list ["a",
            // "b"] is returned, while a list starting with an Integer gives null. A null or empty
            // list falls through to the final null.
            if (storedLists != null && !storedLists.isEmpty()) {
                Object el = storedLists.get(0);
                if (el.getClass().equals(elementClass)) {
                    return storedLists;
                } else {
                    Log.e(TAG, "Element Class is invalid! "+fileName);
                    return null;
                }
            }

        } catch (Exception e) {
            // Catches failures from the check above, such as a null first element making
            // getClass() throw.
            Log.e(TAG, "Other Exception: " + fileName, e);
            return null;
        }
        return null;
    }

    /**
     * Takes a full path, not a name relative to the app files directory; the result of delete is
     * ignored.
     */
    public void deleteFile(String filePath) {
        File file = new File(filePath);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Removes everything in the app's files directory, including files written by other storages,
     * and then the directory itself.
     */
    public void deleteAllFiles() {
        File appDirectory = mContext.getFilesDir().getAbsoluteFile();
        deleteRecursive(appDirectory);
    }

    /**
     * Depth-first: children are deleted before their directory, since a directory must be empty to
     * be deleted.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }
}

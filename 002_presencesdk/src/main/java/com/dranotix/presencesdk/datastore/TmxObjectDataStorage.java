/*
 * Persists a single object of any serializable type as a Java-serialized file in the app's private
 * files directory and reads it back by file name. Both directions open a file stream through the
 * Context, wrap it in an object stream, and close both in a finally block; every failure is logged
 * and turned into false or null, so callers cannot tell a missing file from a corrupted one. No
 * check of the stored type is made and writes are not synchronized. The delete methods work on a
 * directory and name pair or on the whole files directory.
 */
package com.dranotix.presencesdk.datastore;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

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
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * Stores any Element in memory app for future use
 *
 * @param <E> element to store
 */
public class TmxObjectDataStorage<E> {

    private static final String TAG = TmxObjectDataStorage.class.getSimpleName();
    /**
     * Supplies openFileOutput, openFileInput and getFilesDir; the file names given to store and
     * read are relative to its private files directory.
     */
    private Context mContext;

    public TmxObjectDataStorage(Context context) {
        this.mContext = context;
    }

    /**
     * Store latest data element to local in memory app file
     *
     * @param dataObject - element to store
     * @param fileName - file to store object in
     * @return boolean success/failure status of store
     */
    public boolean storeLatestDataToLocalFile(@NonNull E dataObject, @NonNull String fileName) {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            Log.d(TAG, "serialized filename to write: " + fileName);
            // MODE_PRIVATE truncates an existing file of the same name, so only the newest object
            // is kept.
            fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(dataObject);
            Log.d(TAG, "wrote serialized filename : " + fileName);
            return true;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + fileName, e);
            return false;

        } catch (InvalidClassException e) {
            Log.e(TAG, "Cache file has wrong class structure: " + fileName, e);
            return false;

        } catch (NotSerializableException e) {
            Log.e(TAG, "Cache file cannot be serialized:" + fileName, e);
            return false;

        } catch (IOException e) {
            Log.e(TAG, "Can't open file: " + fileName, e);
            return false;

        } finally {
            try {
                // Closing the object stream first flushes its buffer into the file stream; close
                // errors are logged while the return value stays as set in try or catch.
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
     * Gets latest known data element from local in memory app file
     *
     * @return E object or general type
     */
    @Nullable
    public E getLatestKnownDataFromLocalFile(@NonNull String fileName) {
        FileInputStream fis = null;
        ObjectInputStream is = null;
        E storedLists;
        try {
            Log.d(TAG, "serialized filename to read: " + fileName);
            fis = mContext.openFileInput(fileName);
            is = new ObjectInputStream(fis);
            // This cast is unchecked because E is erased, so a file holding another type still
            // returns here and a ClassCastException can appear only later, where the caller uses
            // the result as E.
            storedLists = (E) is.readObject();
            Log.d(TAG, "read serialized filename : " + fileName);
            return storedLists;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + fileName, e);
            return null;
        } catch (InvalidClassException e) {
            Log.e(TAG, "Cache file has wrong class structure: " + fileName, e);
            return null;

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found" + fileName, e);
            return null;

        } catch (StreamCorruptedException e) {
            Log.e(TAG, "Stream is corrupted" + fileName, e);
            return null;

        } catch (OptionalDataException e) {
            Log.e(TAG, "primitive class found instead of object in cached object: " + fileName, e);
            return null;

        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error filling cache class: " + fileName, e);
            return null;

        } catch (IOException e) {
            Log.e(TAG, "Can't open file: " + fileName, e);
            return null;

        } catch (Exception e) {
            Log.e(TAG, "Other Exception: " + fileName, e);
            return null;

        } finally {
            // Runs on every path, including the successful return, so each read logs the file name
            // a second time.
            Log.d(TAG, "FileName : " + fileName);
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
    }

    public void deleteFile(String path, String fileName) {
        // Nothing is deleted when either part is null or empty; otherwise fileName is resolved
        // inside path, e.g. path "dir" and name "cache.bin" give dir/cache.bin.
        if(!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileName)) {
            File file = new File(path, fileName);
            try {
                // A false result from delete, such as for a missing file, is not checked; only a
                // SecurityException is logged.
                file.delete();
            } catch(SecurityException ex) {
                Log.e(TAG, "Failed to delete file: " + file.getAbsolutePath());
            }
        } else {
            Log.e(TAG, "Path or file name is empty or null.");
        }
    }

    /**
     * Wipes the whole app files directory, so files stored by other instances or by the list
     * storage are removed too, along with the directory itself.
     */
    public void deleteAllFiles() {
        File appDirectory = mContext.getFilesDir().getAbsoluteFile();
        deleteRecursive(appDirectory);
    }

    /**
     * Recurses depth-first so each directory is emptied before its own delete call.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }
}

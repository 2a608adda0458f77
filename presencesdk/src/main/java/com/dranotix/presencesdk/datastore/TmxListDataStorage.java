/*
 * Persists a List<E> to a named file with Java object serialization and reads it back, returning
 * false or null instead of throwing when something fails. Reads and writes get their streams from
 * the FileHelper built in the constructor, while the delete methods resolve names against that
 * helper's cache path. A read list is accepted only when its first element's runtime class equals
 * the class given at construction, so a file written for another element type reads back as null.
 */
package com.dranotix.presencesdk.datastore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranotix.presencesdk.datastore.file.FileHelper;
import com.dranotix.presencesdk.datastore.file.FileHelperImpl;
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
 * Stores lists of elements as serialized files and reads them back,
 * accepting a stored list only if its first element is of the expected class.
 *
 * @param <E> the element type of the stored lists
 */
public class TmxListDataStorage<E> {

    private static final String TAG = TmxListDataStorage.class.getSimpleName();
    private Context mContext;
    private final FileHelper fileHelper;
    /**
     * Exact runtime class the first element of a read list must have; it is compared with equals,
     * so an instance of a subclass does not match.
     */
    private Class<?> elementClass;

    public TmxListDataStorage(Context context, Class<?> elementClazz) {
        mContext = context;
        elementClass = elementClazz;
        fileHelper = new FileHelperImpl(mContext);
    }

    /**
     * Writes the whole list as one serialized object and returns true only when writeObject
     * finished; every IOException subtype is logged and gives false. The method is synchronized,
     * so two stores through the same instance do not interleave.
     */
    public synchronized boolean storeLatestDataToLocalFile(@NonNull final List<E> dataList, @NonNull String fileName) {
        ObjectOutputStream os = null;
        FileOutputStream fos = null;

        try {
            Log.d(TAG, "serialized filename to write: " + fileName);
            fos = fileHelper.getFileOutputStream(fileName);
            os = new ObjectOutputStream(fos);
            os.writeObject(dataList);

            Log.d(TAG, "wrote serialized filename : " + fileName);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "File not found: " + fileName);
            return false;
        } catch (InvalidClassException ex) {
            Log.e(TAG, "Serializing class is wrong: " + fileName);
            return false;
        } catch (NotSerializableException ex) {
            Log.e(TAG, "Cache file cannot be serialized:" + fileName);
            return false;
        } catch (IOException ioe) {
            Log.e(TAG, "Can't open file: " + fileName);
            return false;
        } finally {
            try {
                if(os != null) os.close();
                if(fos != null) fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Can't close file: " + fileName);
            }
        }

        return true;
    }

    @Nullable
    public List<E> getLatestKnownDataFromLocalFile(@NonNull String fileName) {
        ObjectInputStream is = null;
        FileInputStream fis = null;

        List<E> storedLists = null;
        Log.d(TAG, "serialized filename to read: " + fileName);
        try {
            fis = fileHelper.getFileInputStream(fileName);
            is = new ObjectInputStream(fis);
            // Unchecked cast: generics are erased, so nothing here verifies the element type; that
            // is done below through the first element.
            storedLists = (List<E>) is.readObject();

            Log.d(TAG, "read serialized filename : " + fileName);
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "File not found: " + fileName);
            return null;
        } catch (Exception ioe) {
            Log.e(TAG, "Exception reading file: " + fileName);
            return null;
        } finally {
            try {
                if(is != null) is.close();
                if(fis != null) fis.close();
            } catch (IOException e) {
                Log.e(TAG, "Can't close file: " + fileName);
            }
        }

        try {
            // An empty list is treated like a missing file. Only index 0 is inspected, so a list
            // [A, B] read by storage built for A passes whatever class B has.
            if(storedLists == null || storedLists.isEmpty()) return null;
            E el = storedLists.get(0);
            if(! (el.getClass().equals(elementClass))) {
                Log.e(TAG, "Element Class is invalid! " + fileName);
                return null;
            }
        }catch (Exception ex) {
            Log.e(TAG, "Other Exception: " + fileName);
            return null;
        }

        return storedLists;
    }

    /**
     * The name is resolved inside the helper's cache directory; the result of delete is not
     * checked, so a failed delete goes unreported.
     */
    public void deleteFile(String fileName) {
        String appDirectoryPath = fileHelper.getPDSKCachePath();
        File file = new File(appDirectoryPath, fileName);
        if (file.exists())
            file.delete();
    }

    /**
     * Removes the cache directory itself along with everything beneath it, not just its contents.
     */
    public void deleteAllFiles() {
        String appDirectoryPath = fileHelper.getPDSKCachePath();
        File appDirPathObject = new File(appDirectoryPath);
        deleteRecursive(appDirPathObject);
    }

    /**
     * Depth-first, because File.delete only removes a directory once it is empty, so children must
     * go before their parent.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}

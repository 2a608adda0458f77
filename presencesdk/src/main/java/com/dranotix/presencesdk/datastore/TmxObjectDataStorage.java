/*
 * Serializes a single object of type E to a named file and deserializes it back, logging and
 * returning false or null on failure instead of throwing. Streams come from a FileHelper built
 * around the supplied Context, and deletes resolve names against the helper's cache path. Unlike
 * the list storage, a read does no type check beyond the unchecked cast, so a stored object of the
 * wrong type is only noticed where the caller uses the result.
 */
package com.dranotix.presencesdk.datastore;

import android.content.Context;
import android.text.TextUtils;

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
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * Holds one value per file; E must be serializable at runtime, otherwise writeObject throws
 * NotSerializableException and the store returns false.
 */
public class TmxObjectDataStorage<E>
{
    private static final String TAG = TmxObjectDataStorage.class.getSimpleName();
    private Context mContext;
    private final FileHelper fileHelper;

    public TmxObjectDataStorage(Context context)
    {
        mContext = context;
        fileHelper = new FileHelperImpl(mContext);
    }
    /**
     * Returns true once writeObject finishes; every failure path logs the exception and returns
     * false. The specific exceptions come before IOException because each is its subclass, and
     * Java requires the narrower catch first.
     */
    public boolean storeLatestDataToLocalFile(@NonNull final E data, @NonNull String fileName)
    {
        ObjectOutputStream os = null;
        FileOutputStream fos = null;
        try
        {
            Log.d(TAG, "serialized filename to write: " + fileName);
            fos = fileHelper.getFileOutputStream(fileName);
            os = new ObjectOutputStream(fos);
            os.writeObject(data);

            Log.d(TAG, "wrote serialized filename : " + fileName);
        }
        catch (FileNotFoundException ex)
        {
            Log.e(TAG, "File not found: " + fileName, ex);
            return false;
        }
        catch (InvalidClassException ex)
        {
            Log.e(TAG, "Cache file has wrong class structure: " + fileName, ex);
            return false;
        }
        catch (NotSerializableException ex)
        {
            Log.e(TAG, "Cache file cannot be serialized:" + fileName, ex);
            return false;
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "Can't open file: " + fileName, ioe);
            return false;
        } finally
        {
            try
            {
                if(os != null) os.close();
                if(fos != null) fos.close();
            } catch (IOException e)
            {
                Log.e(TAG, "Can't close file: " + fileName, e);
            }
        }

        return true;
    }

    @Nullable
    public E getLatestKnownDataFromLocalFile(@NonNull String fileName)
    {
        ObjectInputStream is = null;
        FileInputStream fis = null;
        E storedData = null;
        try
        {
            Log.d(TAG, "serialized filename to read: " + fileName);

            fis = fileHelper.getFileInputStream(fileName);
            is = new ObjectInputStream(fis);
            // The erased E is not verified here, so an object of another type passes this line and
            // fails with ClassCastException where the caller assigns or uses it.
            storedData = (E) is.readObject();

            Log.d(TAG, "read serialized filename : " + fileName);
        } catch (FileNotFoundException fnfe)
        {
            Log.e(TAG, "File not found: " + fileName, fnfe);
            return null;
        } catch (InvalidClassException ice)
        {
            Log.e(TAG, "Cache file has wrong class structure: " + fileName, ice);
            return null;
        } catch (ClassNotFoundException cnfe)
        {
            Log.e(TAG, "Class not found" + fileName, cnfe);
            return null;
        } catch (StreamCorruptedException sce)
        {
            Log.e(TAG, "Stream is corrupted" + fileName, sce);
            return null;
        } catch (OptionalDataException ode)
        {
            Log.e(TAG, "primitive class found instead of object in cached object: " + fileName, ode);
            return null;
        } catch (IllegalArgumentException iae)
        {
            Log.e(TAG, "Error filling cache class: " + fileName, iae);
            return null;
        } catch (IOException ioe)
        {
            Log.e(TAG, "Can't open file: " + fileName, ioe);
            return null;
        } catch (Exception ex)
        {
            Log.e(TAG, "Other Exception: " + fileName, ex);
            return null;
        } finally
        {
            Log.d(TAG, "FileName : " + fileName);
            try
            {
                if(is != null) is.close();
                if(fis != null) fis.close();
            } catch (IOException ioe)
            {
                Log.e(TAG, "Can't close file: " + fileName, ioe);
            }
        }

        return storedData;
    }

    /**
     * Both arguments must be non-empty, but the file is then resolved against the helper's cache
     * path; internalStorageDirectoryPath only gates the call and does not locate the file.
     */
    public void deleteFile(String internalStorageDirectoryPath, String fileName)
    {
        if(TextUtils.isEmpty(internalStorageDirectoryPath) || TextUtils.isEmpty(fileName))
        {
            Log.e(TAG, "Path or file name is empty or null.");
            return;
        }

        final String appDirectoryPath = fileHelper.getPDSKCachePath();
        final File file = new File(appDirectoryPath, fileName);
        try
        {
            file.delete();
        }
        catch (SecurityException ex)
        {
            Log.e(TAG, "Failed to delete file: " + file.getAbsolutePath());
        }

    }

    /**
     * Deletes the cache directory and everything in it.
     */
    public void deleteAllFiles()
    {
        String appDirectoryPath = fileHelper.getPDSKCachePath();
        File appDirPathObject = new File(appDirectoryPath);
        deleteRecursive(appDirPathObject);
    }

    private void deleteRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        // Only successful deletions are logged, and only by name; failures pass without a message.
        if(fileOrDirectory.delete())
        {
            Log.d(TAG, String.format("Deleting file: %s", fileOrDirectory.getName()));
        }
    }

}

package com.pelnenix.blingboard.caching;

import android.content.Context;

import com.pelnenix.blingboard.utils.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes files in the app's private files directory. All four read and write methods
 * lock itemLock, so within the process they never run at the same time as each other.
 */
public class CachingHelper {

    // synchronization on object lock item
    private final static Object itemLock = new Object();

    /**
     * Write data to cache directory with filename
     *
     * @param c        Context
     * @param data     string of data to store
     * @param filename filename to save
     */
    public synchronized static void write(Context c, String data, String filename)
            throws IOException {

        // Any failure here is logged and not rethrown, so callers never see the declared
        // IOException.
        synchronized (itemLock) {
            try {

                FileOutputStream fo = c.openFileOutput(filename, Context.MODE_PRIVATE);
                // FileWriter encodes with the platform default charset, and read decodes the same
                // way through InputStreamReader.
                BufferedWriter bf = new BufferedWriter(new FileWriter(fo.getFD()));
                try {
                    bf.write(data);
                    bf.flush();
                } finally {
                    bf.close();
                }

            } catch (FileNotFoundException ex) {
                Logger.getInstance(c).Log(ex);
            } catch (Exception ex) {
                Logger.getInstance(c).Log(ex);
            }
        }
    }

    /**
     * Read data from cache stored in a cache directory with filename
     *
     * @param c        Context
     * @param filename filename to read
     * @return string representing stored data
     */
    public synchronized static String read(Context c, String filename)
            throws IOException {

        synchronized (itemLock) {
            try {

                FileInputStream is = c.openFileInput(filename);
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                // Read to the end character by character, so line breaks come back as written.
                try {
                    int ch;
                    while ((ch = br.read()) != -1) {
                        sb.append((char) ch);
                    }
                } finally {
                    br.close();
                }

                return sb.toString();

            } catch (FileNotFoundException ex) {
                Logger.getInstance(c).Log(ex);
            } catch (Exception ex) {
                Logger.getInstance(c).Log(ex);
            }
        }

        // Reached when the file is missing or cannot be read, and callers then get an empty
        // string.
        return "";
    }

    /**
     * Delete cache file from application directory
     *
     * @param c        Context
     * @param filename filename to delete
     */
    public static void deleteCacheFile(Context c, String filename) {
        c.deleteFile(filename);
    }

    /**
     * Write an object serialized directly to a file in the filesystem, wrap
     * this write with a protection domain
     *
     * @param c              Context
     * @param objectToWrite  object to serialize
     * @param fileNameToSave file name to write to
     * @throws IOException exception in case it can not write an object to a file
     */
    public static void writeObject(Context c, Object objectToWrite, String fileNameToSave)
            throws IOException {
        // Write errors are logged here and not rethrown, despite the throws clause.
        synchronized (itemLock) {

            try {
                FileOutputStream fileStream = c.openFileOutput(fileNameToSave, Context.MODE_PRIVATE);
                ObjectOutputStream output = new ObjectOutputStream(fileStream);

                try {
                    output.writeObject(objectToWrite);
                } finally {
                    output.close();
                }
            } catch (IOException ex) {
                Logger.getInstance(c).Log(ex);
            }
        }
    }

    /**
     * Read an object serialized directly from a file in the filesystem, wrap
     * this read with a protection domain
     *
     * @param c              Context
     * @param fileNameToRead file name to read from
     * @return deserialized object
     * @throws IOException exception in case it can not read an object from a
     *                     file
     */
    public static Object readObject(Context c, String fileNameToRead) throws IOException {

        synchronized (itemLock) {

            Object fileObject = null;

            try {
                File cacheFile = new File(c.getFilesDir(), fileNameToRead);
                // A missing file returns null without logging. Read errors and unknown classes are
                // logged and also give null, so null does not tell these cases apart.
                if (!cacheFile.exists()) {
                    return null;
                }

                FileInputStream fileStream = c.openFileInput(fileNameToRead);

                try {
                    // Reads the stream header, so an empty or cut file throws here.
                    ObjectInputStream input = new ObjectInputStream(fileStream);
                    fileObject = input.readObject();
                } finally {
                    fileStream.close();
                }
                return fileObject;

            } catch (ClassNotFoundException ex) {
                Logger.getInstance(c).Log(ex);
            } catch (IOException ex) {
                Logger.getInstance(c).Log(ex);
            }

            return null;
        }
    }

    /**
     * Check whether file already exist
     *
     * @param c        Context
     * @param filename name of the file
     * @return true if file exist or not
     */
    public static boolean isCacheFileExist(Context c, String filename) {
        try {

            // This is the same directory that openFileOutput and openFileInput use, so it matches
            // files written by this class.
            File cacheFile = new File(c.getFilesDir(), filename);

            if (cacheFile.exists()) {
                return true;
            }

        } catch (Exception ex) {
            Logger.getInstance(c).Log(ex);
        }
        return false;
    }

}

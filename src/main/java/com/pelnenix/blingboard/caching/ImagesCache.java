package com.pelnenix.blingboard.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.utils.Logger;

/**
 * Chooses between the external and internal image stores, checking storage state again on every
 * call.
 */
public class ImagesCache {

    /**
     * Check device external storage availability
     *
     * @param c Context
     * @return true if external storage is available
     */
    private static boolean externalStorageAvailable(Context c) {

        boolean mExternalStorageAvailable = false;

        try {
            String state = Environment.getExternalStorageState();

            // Read-only media counts as unavailable, so saving and reading both fall back to
            // internal storage. An error while querying the state also counts as unavailable.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = false;
            } else {
                // Any other state: external storage is not usable
                mExternalStorageAvailable = false;
            }
        } catch (Exception e) {
            Logger.getInstance(c).Log(e);
        }

        return mExternalStorageAvailable;
    }

    /**
     * Save image to local cache directory
     *
     * @param c           Context
     * @param image       Bitmap image to store
     * @param folderName  folder name to store image
     * @param filenameCached file name to save image to cache
     */
    public static void saveImageToCache(Context c, Bitmap image, String folderName, String filenameCached) {

        // Because availability is checked per call, an image saved while external storage was
        // mounted is looked up internally once it is unmounted, and may not be found there.
        if (externalStorageAvailable(c)) {
            ImagesCacheExternal.saveImageToCache(c, image, folderName, filenameCached);
        } else {
            ImagesCacheInternal.saveImageToCache(c, image, folderName, filenameCached);
        }

    }

    /**
     * Checking if image exist already
     *
     * @param c             Context
     * @param folderName    folder to check whether file exist or not
     * @param filenameCached filename to check
     * @return true if the image file exists in the cache
     */
    public static boolean isImageFileExist(Context c, String folderName, String filenameCached) {

        if (externalStorageAvailable(c)) {
            return ImagesCacheExternal.isImageFileExist(c, folderName, filenameCached);
        } else {
            return ImagesCacheInternal.isImageFileExist(c, folderName, filenameCached);
        }

    }

    /**
     * Get image from local cache directory
     *
     * @param c             Context
     * @param folderName    folder name to store image from cache
     * @param filenameCached filename to get from cache
     * @return Bitmap image
     */
    public static Bitmap getImageFromCache(Context c, String folderName, String filenameCached) {

        if (externalStorageAvailable(c)) {
            return ImagesCacheExternal.getImageFromCache(c, folderName, filenameCached);
        } else {
            return ImagesCacheInternal.getImageFromCache(c, folderName, filenameCached);
        }

    }

    /**
     * Checking if cache size exceeds
     *
     * @param c          Context
     * @param folderName folder name to check
     */
    public static void checkForCacheClear(Context c, String folderName) {

        // The argument is replaced, so only the FacebookCache folder is ever checked, whatever the
        // caller passes.
        folderName = BlingBoardAppSettings.CACHE_IMAGE_FOLDER_NAME_FACEBOOK_POSTS;  // only the Facebook image cache is checked

        if (externalStorageAvailable(c)) {
            long folderSize = ImagesCacheExternal.getFolderSize(c, folderName);
            // Past CACHE_IMAGE_FOLDER_MAX_SIZE_FOR_CLEAR (2048000 bytes) the whole folder is deleted
            // rather than trimmed. The check uses the same store that saveImageToCache would pick at
            // this moment.
            if (folderSize > BlingBoardAppSettings.CACHE_IMAGE_FOLDER_MAX_SIZE_FOR_CLEAR) {
                ImagesCacheExternal.deleteFolder(c, folderName);
            }
        } else {
            long folderSize = ImagesCacheInternal.getFolderSize(c, folderName);
            if (folderSize > BlingBoardAppSettings.CACHE_IMAGE_FOLDER_MAX_SIZE_FOR_CLEAR) {
                ImagesCacheInternal.deleteFolder(c, folderName);
            }
        }

    }
}

package com.pelnenix.blingboard.caching;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Internal-storage variant. Save, exist-check and load ignore folderName, so every image shares
 * one flat namespace in getFilesDir().
 */
public class ImagesCacheInternal {

	/**
	 * Save image to internal cache. Image is compressed to JPEG
	 * 
	 * @param context - Current Context
	 * @param bitmap - Image to cache
	 * @param folderName - Folder in app cache where image will be saved
	 * @param fileName - Full file name
	 */
	public static void saveImageToCache(Context context, Bitmap bitmap, String folderName, String fileName) {

		// An image that could not be downloaded is null and is skipped, so the caller's batch or
		// post goes on without it.
		if (bitmap == null)
			return;

		FileOutputStream out = null;

		try {
			// MODE_PRIVATE replaces any existing file of the same name, and only this app can read
			// it.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		catch (FileNotFoundException e) {
	        Logger.getInstance(context).Log(e);
		}
		finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Check is image in cache
	 * @param context - Current Context
	 * @param folderName - Folder in app cache where image is saved
	 * @param fileName - Full file name with extension
	 * @return true if file exist and size is greater then 0
	 */
	public static boolean isImageFileExist(Context context, String folderName, String fileName) {
		boolean fileExists = false;
		try {
			// getFilesDir() is the directory openFileOutput writes to, so this check matches the
			// save path.
			File file = new File(context.getFilesDir(), fileName);
			if(file.exists()) {
				fileExists = file.length() > 0;
			} 
		} catch (Exception ex) {
	        Logger.getInstance(context).Log(ex, "isImageFileExist");
		}
	    return fileExists;
	}
	
	/**
	 * Load cached image
	 * 
	 * @param context - Current Context
	 * @param folderName - Cache folder where image is saved
	 * @param fileName - Image file name
	 * @return Cached image or null if file not exist
	 */
	public static Bitmap getImageFromCache(Context context, String folderName, String fileName) {

		FileInputStream fis = null;
		Bitmap image = null;
		try {
			File file = new File(context.getFilesDir(), fileName);
			if(file.exists()) {
				fis = context.openFileInput(fileName);
				image = BitmapFactory.decodeStream(fis);
			} else {
				// The file is missing, so null is returned; finally still runs with fis null.
				return null;
			}
		}
		catch (FileNotFoundException e) {
	        Logger.getInstance(context).Log(e, "getImageFromCache");
			return null;
		}
		finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return image;
	}
	
	/**
	 * Get size of files in directory
	 * 
	 * @param context
	 * @param directoryName
	 */
	public static long getFolderSize(Context context, String directoryName){
		File directory = new File(context.getFilesDir(), directoryName);
		// -1 is returned when the directory is missing or is not a directory.
		long length = -1;
		if(directory.exists() && directory.isDirectory()){
			length = 0;
		for (File file : directory.listFiles()) {
			// Only direct files are counted; nested folders are skipped.
			if (file.isFile()){
		        length += file.length();
			}
		}
		}
		return length;
	}

	/**
	 * Delete writable files inside a Facebook cache directory
	 * 
	 * @param context
	 * @param directoryName - directory name for delete
	 */
	public static void deleteFolder(Context context, String directoryName){
		File directory = new File(context.getFilesDir(), directoryName);
		// Acts only on directories whose name contains "FacebookCache"; only writable plain files
		// are deleted.
		if ((directory.getName().contains(BlingBoardAppSettings.CACHE_IMAGE_FOLDER_NAME_FACEBOOK_POSTS) && directory.exists()) && directory.isDirectory()){
		for(File toBeRemoved:directory.listFiles()) {
		      if(toBeRemoved.isFile() && toBeRemoved.canWrite()) {
		    	  toBeRemoved.delete();
		      }
		}
		}
	}
}

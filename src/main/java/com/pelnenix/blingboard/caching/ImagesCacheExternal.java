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
 * Static helpers that keep images under getExternalFilesDir(null)/folderName/fileName. Save,
 * exist-check and load all build that same path, so the same folderName and fileName must be
 * passed to each.
 */
public class ImagesCacheExternal {

	/**
	 * Save image to external cache. Image is compressed to JPEG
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

		// Puts .nomedia markers in place first, so media scanners skip the cached images.
		createNOMEDIAFile(context, folderName);

		String filePath = context.getExternalFilesDir(null) + "/" + folderName + "/";
		File folder = new File(filePath);
		// The result of mkdirs is not checked. If the folder cannot be made, the stream below
		// throws FileNotFoundException, which is logged.
		folder.mkdirs();

		File imageFile = new File(folder, fileName);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(imageFile);
			// JPEG at quality 90, so any transparency in the bitmap is lost.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		catch (FileNotFoundException e) {
	        
			Logger.getInstance(context).Log(e, "ImagesCacheExternal:saveImageToCache");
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
			String filePath = context.getExternalFilesDir(null) + "/" + folderName + "/" + fileName;
			File file = new File(filePath);
			if (file.exists()) {
				// A zero-length file counts as missing, so an empty file is not reported as
				// cached.
				fileExists = file.length() > 0;
			}
		} catch (Exception ex) {
	        Logger.getInstance(context).Log(ex, "ImagesCacheExternal:isImageFileExist");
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
			String filePath = context.getExternalFilesDir(null) + "/" + folderName + "/" + fileName;
			File file = new File(filePath);
			// Returns null when the file is absent or when decodeStream cannot decode it.
			if (file.exists()) {
				fis = new FileInputStream(file);
				image = BitmapFactory.decodeStream(fis);
			}
		}
		catch (FileNotFoundException e) {
	        Logger.getInstance(context).Log(e, "ImagesCacheExternal:getImageFromCache");
		}
		finally {
			if(fis != null){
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
	 * Create .nomedia files in BB app folder
	 * 
	 * @param context
	 * @param folderName
	 */
	private static void createNOMEDIAFile(Context context, String folderName){
		try{
			String filePath = context.getExternalFilesDir(null) + "/" + folderName + "/.nomedia";
			File nomedia = new File(filePath);
			
			// One marker goes at the root of the external files dir and another inside the
			// subfolder.
			File file = new File(context.getExternalFilesDir(null), ".nomedia");
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					Logger.getInstance(context).Log(e);
				}
			}

			if(!nomedia.exists()){
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					Logger.getInstance(context).Log(e);
				}
			}
		}
		catch(Exception ex){}
	}
	
	/**
	 * Get size of files in directory
	 * 
	 * @param context
	 * @param directoryName
	 */
	public static long getFolderSize(Context context, String directoryName){
		String filePath = context.getExternalFilesDir(null) + "/" + directoryName;
		File directory = new File(filePath);
		// -1 is returned when the path is missing or is not a directory.
		long length = -1;
		if(directory.exists() && directory.isDirectory()){
			length = 0;
			for (File file : directory.listFiles()) {
				// Only direct files are counted; subfolders are not descended into.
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
		String filePath = context.getExternalFilesDir(null) + "/" + directoryName;
		File directory = new File(filePath);
		// Only a directory whose name contains "FacebookCache" is cleared, so other folder names
		// do nothing.
		if ((directory.getName().contains(BlingBoardAppSettings.CACHE_IMAGE_FOLDER_NAME_FACEBOOK_POSTS) && directory.exists()) && directory.isDirectory()){
		for(File toBeRemoved:directory.listFiles()) {
		      // Only plain writable files are removed; subfolders and the directory itself remain.
		      if(toBeRemoved.isFile() && toBeRemoved.canWrite()) {
		    	  toBeRemoved.delete();
		      }
		}
		}
	}
}

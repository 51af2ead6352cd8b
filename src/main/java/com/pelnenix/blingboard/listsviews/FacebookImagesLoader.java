package com.pelnenix.blingboard.listsviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.caching.ImagesCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loading Facebook post attachment images.
 */
public class FacebookImagesLoader 
{
	Context context;
    MemoryCache memoryCache = new MemoryCache();
    /**
     * Weak keys let discarded views be garbage collected. The map is synchronized because worker
     * threads read it while the UI thread writes it. Only the last URL put for a view counts.
     */
    private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executorService;
    final int stub_id = R.drawable.attachment_picture;
     
    public FacebookImagesLoader(Context context)
    {
        this.context = context;
        // At most five downloads run at once. Further requests wait in the executor's queue.
        executorService=Executors.newFixedThreadPool(5);
    }
    
    /**
     * Getting image by url.
     * If the image is not in memory cache, showing the placeholder from the view's tag and queueing the image loading.
     * @param url
     * @param imageView
     */
    public void DisplayImage(String url, ImageView imageView)
    {
        // Recording the URL first makes it this view's current request, so any earlier pending
        // load for the same view is dropped by imageViewReused.
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if(bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
        else
        {
        	queuePhoto(url, imageView);
        	
        	// Get image id from tag.
        	int imageResourceID = Integer.parseInt(imageView.getTag().toString()); 
            imageView.setImageResource(imageResourceID);
        }
    }
    
    /**
     * Adds the runnable images loader (ImagesLoaderRunnable) to the running threads (executorService).
     * @param url
     * @param imageView
     */
    private void queuePhoto(String url, ImageView imageView)
    {
        ImagesQueue imagesQueue = new ImagesQueue(url, imageView);
        executorService.submit(new ImagesLoaderRunnable(imagesQueue));
    }
    
    /**
     * Get bitmap by url. 
     * If not in file cache (ImagesCache), getting bitmap from network and saving it to file cache.
     * @param url
     * @return
     */
    private Bitmap getBitmap(String url) 
    {
    	// The cache file name is the URL hash, so two URLs with equal hashCode share one file.
    	String filename = String.valueOf(url.hashCode());
    	Bitmap bitmap = ImagesCache.getImageFromCache(context, "FacebookCache", filename);
        if(bitmap == null)
        {
	        try {
	            URL imageUrl = new URL(url);
	            HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
	            conn.setConnectTimeout(30000);
	            conn.setReadTimeout(30000);
	            conn.setInstanceFollowRedirects(true);
	            try (InputStream is = conn.getInputStream()) {
	            	bitmap = BitmapFactory.decodeStream(is);
	            } finally {
	            	conn.disconnect();
	            }
	            ImagesCache.saveImageToCache(context, bitmap, "FacebookCache", filename);
	            return bitmap;
	        } 
	        catch (Exception ex)
	        {
	            // Any failure, including a 30 s connect or read timeout, yields null, and the view
	            // keeps or gets its tag placeholder.
	            ex.printStackTrace();
	            return null;
	        }
        }
        else
        {
        	return bitmap;
        }
    }
    
    /**
     * Checks if the imageView was reused for another image before loading of this image finished.
     * @param imagesQueue
     * @return
     */
    boolean imageViewReused(ImagesQueue imagesQueue)          
    {
        String tag = imageViews.get(imagesQueue.imageView);
        if(tag == null || !tag.equals(imagesQueue.url))
        {
            return true;
        }
        else
        {
        	return false;
        }
    }
     
    /**
     * Only the memory cache is cleared. Files saved under "FacebookCache" remain.
     */
    public void clearCache()
    {
        memoryCache.clear();
    }
    
    /**
     * A runnable network image loader.
     * Creates a bitmap object by getting the image from url. 
     * In case the current imageView is being reused, stopping the loading of current image.
     * @see FacebookImagesLoader
     */
    class ImagesLoaderRunnable implements Runnable 
    {
        ImagesQueue imagesQueue;
        
        ImagesLoaderRunnable(ImagesQueue imagesQueue)
        {
        	this.imagesQueue = imagesQueue;
        }
        
        @Override
        public void run() 
        {
            // Checked before the network call to skip superseded requests, then again after the
            // slow fetch, and once more on the UI thread, since the view can be rebound at each
            // stage.
            if(imageViewReused(imagesQueue))
            {
                return;
            }
            
            Bitmap bmp = getBitmap(imagesQueue.url);
            
            // Save bitmap in memory cache.
            memoryCache.put(imagesQueue.url, bmp);
             
            if(imageViewReused(imagesQueue))
            {
                return;
            }
            
            UIImageViewerRunnable runnableUIHandler = new UIImageViewerRunnable(bmp, imagesQueue);
            // Getting UI activity.
            Activity activity = (Activity)imagesQueue.imageView.getContext();
            // Runs the UI handler
            activity.runOnUiThread(runnableUIHandler);
        }
    }
    
    /**
     * A runnable UI image handler.
     * Checks if the current imageView is being reused. if not, updating the imageView with the given image (bitmap).
     * @see FacebookImagesLoader
     */
    class UIImageViewerRunnable implements Runnable 
    {
        Bitmap bitmap;
        ImagesQueue imagesQueue;
        public UIImageViewerRunnable(Bitmap bitmap, ImagesQueue imagesQueue)
        {
            this.bitmap = bitmap;
            this.imagesQueue = imagesQueue;
        }
        
        @Override
        public void run()
        {
            if(imageViewReused(imagesQueue))
            {
                return;
            }
            
            if (bitmap != null)
            {
                imagesQueue.imageView.setImageBitmap(bitmap);
            }
            else
            {
            	// Get image id from tag.
            	int imageResourceID = Integer.parseInt(imagesQueue.imageView.getTag().toString()); 	
                imagesQueue.imageView.setImageResource(imageResourceID);
            }
        }
    }
    
    /**
     * A private image container that holds the url of image & the imageView to update with the image.
     */
    private class ImagesQueue
    {
    	public String url;
        public ImageView imageView;
        
        public ImagesQueue(String url, ImageView imageView)
        {
             this.url = url;
             this.imageView = imageView;
        }
    }
}

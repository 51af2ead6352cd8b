package com.pelnenix.blingboard.facebook;

import android.content.Context;

import com.pelnenix.blingboard.NotificationsManager;

/**
 * The class used to receive the Facebook posts.
 */
public class FacebookReceiver {
	
	/**
	 * Constructor for the facebook receiver.
	 */
    public FacebookReceiver(Context context)
    {
    	// The handler gets the context directly here rather than through a Dispatcher.
    	sourceContext = context;
    	facebookHandler = new StreamHandler();
    	facebookHandler.setContext(sourceContext);

		notificationsManager = NotificationsManager.getInstance(sourceContext);
    }

//Variables and objects
	/** The object containing all the Facebook handling logic. */
	private StreamHandler facebookHandler;
	
	/** The source context. */
	Context sourceContext = null;
	
	// Manager object
	NotificationsManager notificationsManager = null;
	
	/**
	 * Gets the facebook posts once.
	 */
	public void getFacebookPostsOnce()
	{
		// Each call runs one fetch through the stream handler.
		facebookHandler.go();
	}
}

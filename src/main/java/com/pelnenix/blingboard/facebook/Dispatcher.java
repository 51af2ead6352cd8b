package com.pelnenix.blingboard.facebook;

import android.app.Activity;

import com.pelnenix.blingboard.utils.Logger;

import java.util.HashMap;

/**
 * Holds the activity the handlers work for and runs a handler by the name it was added under.
 */
public class Dispatcher {
	
	private Activity activity;
	private HashMap<String, Class<? extends Handler>> handlers = new HashMap<String, Class<? extends Handler>>();
	
	public Dispatcher(Activity activity) {
		this.activity = activity;
	}
	
	public Activity getActivity() {
		return this.activity;
	}
	
	public void addHandler(String name, Class<? extends Handler> handlerClass) {
		this.handlers.put(name, handlerClass);
	}
	
	/**
	 * Creates the handler added under this name, hands it this dispatcher and runs it.
	 */
	public void runHandler(String name) {
		Class<? extends Handler> handlerClass = this.handlers.get(name);
		if (handlerClass == null)
		{
			Logger.getInstance(activity).Log("Dispatcher: no handler named " + name);
			return;
		}
		try {
			Handler handler = handlerClass.newInstance();
			handler.setDispatcher(this);
			handler.go();
		} catch (InstantiationException ex) {
			Logger.getInstance(activity).Log(ex, "runHandler");
		} catch (IllegalAccessException ex) {
			Logger.getInstance(activity).Log(ex, "runHandler");
		}
	}
}

/*
 * Base for named actions: a subclass implements go() and reaches the activity through a
 * dispatcher, which must be set before getActivity is called.
 */
package com.pelnenix.blingboard.facebook;

import android.app.Activity;

public abstract class Handler {
	protected Dispatcher dispatcher; 
	
	public void setDispatcher(Dispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	public Dispatcher getDispatcher() {
		return this.dispatcher;
	}
	
	public Activity getActivity() {
		return this.dispatcher.getActivity();
	}
	
	public abstract void go(); 
}

package com.pelnenix.blingboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.blingboard.services.WorkerService;

/**
 * Starts the worker service so that it registers all alarm managers.
 */
public class BlingBoardStartupReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Start our service
		Intent serviceIntent = new Intent(context, WorkerService.class);
		// The action is the enum constant's toString(), so the service must compare the incoming
		// action against that same name.
		serviceIntent.setAction(WorkerService.WorkerServiceActions.RegisterAllAlaramManagers.toString());
		context.startService(serviceIntent);
	}
}

/*
 * Handles the app's widget broadcasts by starting BlingBoardWidgetService, passing the "started
 * from widget on update" extra each time. onUpdate also forwards the widget ids, and a widget
 * resize broadcast starts the service the same way.
 */
package com.pelnenix.blingboard;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.Logger;

public class BlingBoardWidget4x1 extends AppWidgetProvider
{
   
	public void onReceive(Context context, Intent intent)
	{
		// The resize action is not a standard update, so it starts the service here. The super
		// call still runs afterwards so that normal widget actions reach onUpdate.
		if(intent.getAction().equals("com.sec.android.widgetapp.APPWIDGET_RESIZE"))
		{
			Intent serviceIntent = new Intent(context, BlingBoardWidgetService.class);
			serviceIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
			context.startService(serviceIntent);
		}
		
        super.onReceive(context, intent);
	}
    
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	try
    	{
	        Intent intent = new Intent(context, BlingBoardWidgetService.class);
	        // The ids tell the service which widget instances to update. Any failure while
	        // starting the service is logged under the "onUpdate" tag.
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
	        intent.putExtra("KEY_INTENT_WIDGET_SERVICE_IS_STARTED_FROM_WIDGET_ON_UPDATE", true);
	        context.startService(intent);
    	}
    	catch(Exception ex)
    	{
    		Logger.getInstance(context).Log(ex, "onUpdate");
    	}
    	
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}

package com.pelnenix.blingboard.missedcalls;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.dataetities.MissedCallDetailItem;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.ContactsHelper;
import com.pelnenix.blingboard.utils.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Watches the call log. On each change it collects missed calls still flagged as new, merges them
 * into the stored list and asks the widget service to update.
 */
public class MissedCallsContentObserver extends ContentObserver {

	Context context;
	private NotificationsManager notificationsManager = null;
	
	/**
	 * setContext must be called before the first change arrives, because onChange uses the context
	 * throughout.
	 */
	public MissedCallsContentObserver() {
		super(null);
	}
	
	public void setContext(Context sourceContext) {
		context = sourceContext;
	}

	@Override
	public void onChange(boolean selfChange) {
		Cursor cursor;
		ArrayList<MissedCallDetailItem> missedCallsDetails;
		int missedCallsCount;
		MissedCallDetailItem missedCallItem;
		String name;
		String number;
		
		try
		{
			// Fetched on first change rather than in the constructor, because the context is only
			// set afterwards.
			if (notificationsManager==null) {
				notificationsManager = NotificationsManager.getInstance(context);
			}
	
			//get missed calls information
			missedCallsCount = 0;
			missedCallsDetails = null;

		   	String[] strFields = { 
		   			android.provider.CallLog.Calls.CACHED_NAME, 
		   			android.provider.CallLog.Calls.NUMBER, 
		   			android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, 
		   			android.provider.CallLog.Calls.DATE, 
		   			android.provider.CallLog.Calls.TYPE,
		   			android.provider.CallLog.Calls._ID, 
	    	};
		   	String strOrder = android.provider.CallLog.Calls.DATE + " DESC";

		   	// Only missed calls still marked NEW = 1, newest first. These rows return on every
		   	// change until they are marked read.
		   	cursor = context.getContentResolver().query(
					   			android.provider.CallLog.Calls.CONTENT_URI, 
					   			strFields,  
					   			android.provider.CallLog.Calls.TYPE + " = ? AND " +
					   			android.provider.CallLog.Calls.NEW + " = ?",						   			
					   			new String[] { Integer.toString(android.provider.CallLog.Calls.MISSED_TYPE), "1" }, 
					   			strOrder);

		   	//is there some information about missed calls?
		   	if (cursor.moveToFirst()) {

		   		do {
		   			boolean isCallTypeMissed = (cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE))==android.provider.CallLog.Calls.MISSED_TYPE);
		   			if (isCallTypeMissed) {
		   				
		   				missedCallItem = new MissedCallDetailItem();
	
		   				missedCallsCount++;

		   				name = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME));
		   				number = cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
		   				long callLogRecordID = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls._ID));
		   				
		   				long contactId = ContactsHelper.getContactIdFromNumber(context, number);
		   				
		   				missedCallItem.CallLogRecordID = callLogRecordID; 
		   				missedCallItem.ContactId = contactId;
		   				missedCallItem.FromFullName = name;
		   				missedCallItem.FromNumber = number;
		   				missedCallItem.ReceivedDate = new Date(cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE)));
		   				
		   				if (missedCallsDetails==null) {
		   					missedCallsDetails = new ArrayList<MissedCallDetailItem>();
		   				}
		   				missedCallsDetails.add(missedCallItem);
		   			}		   				
		   		} while (cursor.moveToNext());
		   	}
		   	cursor.close();

		   	// The widget is only updated when at least one new missed call was found.
		   	if (missedCallsCount>0) {

			   	//set list of missed calls details
				if (missedCallsDetails!=null) {

					//store missed calls into the repository, appending them to the already stored ones
					ArrayList<MissedCallDetailItem> currentMissedCallDetailsItems = notificationsManager.getMissedCallsDetailsItems();
					
					if (currentMissedCallDetailsItems==null || currentMissedCallDetailsItems.size()==0) {
						
						//no previous data exists - store the new missed calls data
						notificationsManager.setMissedCallsDetailsItems(missedCallsDetails);
					}
					else {
						
						//there is already some data, just add to it new entries, but check if they already exist (to avoid duplicates)
						// Walked oldest first, so that inserting each at index 0 keeps the newest-first
						// order.
						for (int i=missedCallsDetails.size()-1;i>=0;i--) {
							MissedCallDetailItem item = missedCallsDetails.get(i);
							// Matching on the call log _ID keeps rows that come back on a later
							// change from being added twice.
							if (!isCallLogRecordExist(item, currentMissedCallDetailsItems)) {
								currentMissedCallDetailsItems.add(0, item);
							}
						}
						
						//trim the array (do not store too many missed call items)
						if (currentMissedCallDetailsItems.size()>20) {
							// Drops from the tail, which holds the oldest stored entries. For
							// example, 18 stored plus 5 new gives 23, so the last 3 are removed.
							while (currentMissedCallDetailsItems.size()>20) {
								currentMissedCallDetailsItems.remove(currentMissedCallDetailsItems.size() - 1);
							}
						}
						
						//store what was appended
						notificationsManager.setMissedCallsDetailsItems(currentMissedCallDetailsItems);
					}
				}
				
				//start widget service to force an update
				Intent forceUpIntent = new Intent(context, BlingBoardWidgetService.class);
				forceUpIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE", BlingBoardAppSettings.MessageSource.MissedCalls);
				forceUpIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE", BlingBoardAppSettings.WidgetServiceStartingSource.Service);
				context.startService(forceUpIntent);
		   	}
		}
		catch (Exception ex) {
			Logger.getInstance(context).Log(ex);
		}
	}
	
	//do check if call log record already exists in the provided array
	private boolean isCallLogRecordExist(MissedCallDetailItem item, ArrayList<MissedCallDetailItem> sourceItems) {
		// Linear scan, compared by CallLogRecordID only.
		for (int i=0;i<sourceItems.size();i++) {
			if (item.CallLogRecordID==sourceItems.get(i).CallLogRecordID) {
				return true;
			}
		}
		return false;
	}
}

/*
 * Turns an incoming SMS broadcast into one SMSDetailItem, adds it to the front of the message list
 * held by NotificationsManager, and starts BlingBoardWidgetService tagged with an SMS source.
 * onReceive decodes every PDU in the broadcast, looks up the sender in contacts through
 * ContactsHelper, trims the shared list to 20 entries and only then starts the service, so the
 * service starts after the updated list has been handed back.
 */
package com.pelnenix.blingboard.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.pelnenix.blingboard.BlingBoardAppSettings;
import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.services.BlingBoardWidgetService;
import com.pelnenix.blingboard.utils.ContactsHelper;
import com.pelnenix.blingboard.utils.Logger;

import java.util.ArrayList;
import java.util.Date;

public class SMSReceiver extends BroadcastReceiver 
{
	private static final String SMS_RECEIVED =  "android.provider.Telephony.SMS_RECEIVED";
	ArrayList<SMSDetailItem> smsDetailsItems;
	private NotificationsManager notificationsManager = null;


	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Both fields are filled on first use and then kept for later broadcasts handled by this
		// same receiver object.
		if(smsDetailsItems == null)
			smsDetailsItems = new ArrayList<SMSDetailItem>();
		
		if(this.notificationsManager == null)
			this.notificationsManager = NotificationsManager.getInstance(context);
		
		try {
			if (intent.getAction().equals(SMS_RECEIVED)) 
			{
				Bundle bundle = intent.getExtras();

				if (bundle != null)
				{
					
					String smsFromNumber = "";
					String smsMessageBody = "";

					SMSDetailItem smsDetail = new SMSDetailItem();


					// The "pdus" extra holds one raw byte array per message part, and each is
					// decoded with SmsMessage.createFromPdu.
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] msgs = new SmsMessage[pdus.length];
					// A long SMS arrives in several parts; their bodies are joined into one item.
					for (int i = 0; i < msgs.length; i++)
					{
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

						// Sender, date and contact data are rewritten on every pass, so the item
						// keeps the values of the last part.
						smsFromNumber = msgs[i].getOriginatingAddress();
						Date smsReceivedDate = new Date(msgs[i].getTimestampMillis());
						
						
						long personId = ContactsHelper.getContactIdFromNumber(context, smsFromNumber);
						String fromDisplayName = ContactsHelper.getContactNameByNumber(context, smsFromNumber);
	
						smsDetail.ContactId = personId;
						smsDetail.FromFullName = fromDisplayName;
						smsDetail.FromNumber = smsFromNumber;
						smsDetail.ReceivedDate = smsReceivedDate;

						smsMessageBody += msgs[i].getMessageBody().toString();
					}
					
					smsDetail.SMSMessageBody = smsMessageBody;

					smsDetailsItems.add(0, smsDetail);
					ArrayList<SMSDetailItem> currentSMSDetailsItems = notificationsManager.getSmsDetailsItems();
					if(currentSMSDetailsItems == null) 
						currentSMSDetailsItems = new ArrayList<SMSDetailItem>();
					
					// Newest first: inserting at index 0 and trimming from the end drops the
					// oldest, e.g. with 20 held a new item makes 21 and index 20 is removed.
					currentSMSDetailsItems.add(0, smsDetail);
					while(currentSMSDetailsItems.size() > 20)
						currentSMSDetailsItems.remove(currentSMSDetailsItems.size() - 1);
					
					notificationsManager.setSmsDetailsItems(currentSMSDetailsItems);
					

					startService(context);
					
				}
			}
		} catch (Exception ex) {
			// Any failure, including a missing "pdus" extra, is logged and the broadcast is
			// dropped without starting the service.
			Logger.getInstance(context).Log(ex);
		}

	}
	
	/**
	 * Starts the widget service with extras naming SMS as the message source and Service as the
	 * starting source.
	 */
	protected void startService(Context context) {
		Intent forceUpIntent = new Intent(context, BlingBoardWidgetService.class);
		
		forceUpIntent.putExtra("KEY_INTENT_MESSAGE_SOURCE", BlingBoardAppSettings.MessageSource.SMS);
		forceUpIntent.putExtra("KEY_INTENT_WIDGET_SERVICE_STARTING_SOURCE",  BlingBoardAppSettings.WidgetServiceStartingSource.Service);
		context.startService(forceUpIntent);
	}
	
}

package com.pelnenix.blingboard.listsviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.dataetities.SMSDetailItem;
import com.pelnenix.blingboard.utils.ContactsHelper;
import com.pelnenix.blingboard.utils.General;

import java.util.ArrayList;

/**
 * Adapter for the sms list. Rows come from listviewitem_sms and are reused through ViewHolder; the
 * QuickContactBadge handles its own taps.
 */
public class SMSItemsAdapter extends BaseAdapter
{
	ArrayList<SMSDetailItem> items;
	
	//public
	public Activity context;
	public LayoutInflater inflater;
	public NotificationsManager notificationsManager;
	
	
	//constructor - get sms items to be displayed + initialize parameters
	public SMSItemsAdapter(Activity activity) {

		//get the singleton instance of the notifications manager
    	notificationsManager = NotificationsManager.getInstance(activity);
    	
    	//get the sms items from the manager
    	items = notificationsManager.getSmsDetailsItems();

    	//save the activity from which this adapter was created
    	context = activity;

    	//initialize the layout inflater of the activity
    	this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	//get the sms items from the manager again (if the underlying data has changed - won't refresh on its own 
    public void refreshItems()
    {
    	// Only swaps the list reference; the list view redraws once notifyDataSetChanged is
    	// called.
    	items = notificationsManager.getSmsDetailsItems();
    }

	
	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never reached while items is null.
		return (items != null ? items.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (items != null ? items.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No null check is needed here, because the list view only asks for positions below
		// getCount.
		SMSDetailItem smsItem = items.get(position);
		ViewHolder vh;
		
        if (convertView==null)
        {
        	//create a new holder - holds all view elements for the current item
        	vh = new ViewHolder();
        	
        	//inflate the layout of the row
        	convertView = inflater.inflate(R.layout.listviewitem_sms, null);

        	//get all the view element fields and save them in the holder
        	vh.qcSMSContact = (QuickContactBadge)convertView.findViewById(R.id.listViews_qcSMSContact);
        	vh.imgSMSContact = (ImageView)convertView.findViewById(R.id.listViews_imgSMSContact);
        	vh.txtSMSFromName = (TextView)convertView.findViewById(R.id.listViews_txtSMSFromName);
        	vh.txtSMSMessageBody = (TextView)convertView.findViewById(R.id.listViews_txtSMSMessageBody);
        	vh.txtSMSDate = (TextView)convertView.findViewById(R.id.listViews_txtSMSDate);
        	        	
        	//set the tag for future retrieval
        	convertView.setTag(vh);
        }
        else //use the holder from the current view
        {
        	vh = (ViewHolder)convertView.getTag();
        }
        
        //set quick contact
        vh.qcSMSContact.setMode(ContactsContract.QuickContact.MODE_SMALL);
        // The badge looks the contact up by the raw number right away. Below, the name line falls
        // back to the number only when FromFullName is null, not when it is empty.
        vh.qcSMSContact.assignContactFromPhone(smsItem.FromNumber, false);
        
        //set the details
        vh.txtSMSFromName.setText(smsItem.FromFullName == null ? smsItem.FromNumber : smsItem.FromFullName);
        vh.txtSMSMessageBody.setText(smsItem.SMSMessageBody);
        
    	vh.txtSMSDate.setText(General.getDateStringForDisplay(this.context, smsItem.ReceivedDate));

    	
    	Bitmap image = null;
    	Uri contactUri = ContactsHelper.getContactUri(smsItem.ContactId);
    	if (contactUri != null)
    	{
    		image = ContactsHelper.getContactPhoto(context, contactUri);
    	}
    	
    	
    	// Both image views are set in either branch, so a recycled row never keeps the previous
    	// contact's photo.
    	if (image != null){
    		
    		//set the profile image for the contact
    		vh.imgSMSContact.setImageBitmap(image);
    		vh.qcSMSContact.setImageBitmap(image);
		}
		else //no photo for that contact
		{    	
    		//set the default image
    		vh.imgSMSContact.setImageResource(R.drawable.avatar_no_pic);
    		vh.qcSMSContact.setImageResource(R.drawable.avatar_no_pic);
		}
		
        
		return convertView;
	}

	public static class ViewHolder
    {
    	QuickContactBadge qcSMSContact;
    	ImageView imgSMSContact;
    	TextView txtSMSFromName;
    	TextView txtSMSMessageBody;
    	TextView txtSMSDate;
    }

}

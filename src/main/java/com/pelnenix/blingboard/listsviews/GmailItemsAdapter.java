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
import com.pelnenix.blingboard.dataetities.GmailFeedItem;
import com.pelnenix.blingboard.utils.ContactsHelper;
import com.pelnenix.blingboard.utils.General;

import java.util.ArrayList;

/**
 * Adapter for the gmail inbox list. Rows are inflated from listviewitem_gmailinbox and reused
 * through ViewHolder; there are no click listeners here, and the QuickContactBadge handles its own
 * taps.
 */
public class GmailItemsAdapter extends BaseAdapter
{
	
	ArrayList<GmailFeedItem> items;
	
	public Activity context;
	public LayoutInflater inflater;
	public NotificationsManager notificationsManager;

	
	//constructor - get gmail items to be displayed + initialize parameters
	public GmailItemsAdapter(Activity activity) {
		 
		//get the singleton instance of the notifications manager
    	notificationsManager = NotificationsManager.getInstance(activity);
    	
    	//get the gmail items from the manager
    	items = notificationsManager.getGmailFeedItems();

    	//save the activity from which this adapter was created
    	context = activity;

    	//initialize the layout inflater of the activity
    	this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	//get the gmail items from the manager again (if the underlying data has changed - won't refresh on its own 
    public void refreshItems()
    {
    	// Only swaps the list reference; the list view redraws once notifyDataSetChanged is
    	// called.
    	items = notificationsManager.getGmailFeedItems();
    }
	
	
	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a row while items is null.
		return (items!=null ? items.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		
		//get the item from the list at the given position
		return (items!=null ? items.get(position) : null);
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
		GmailFeedItem item = items.get(position);
		ViewHolder vh;
		
        if (convertView==null)
        {
        	//create a new holder - holds all view elements for the current item
        	vh = new ViewHolder();
        	
        	//inflate the layout of the row
        	convertView = inflater.inflate(R.layout.listviewitem_gmailinbox, null);

        	//get all the view element fields and save them in the holder
        	vh.imgGmailContact = (ImageView)convertView.findViewById(R.id.listViews_imgGmailContact);
        	vh.qcGmailContact = (QuickContactBadge)convertView.findViewById(R.id.listViews_qcGmailContact);
        	vh.txtGmailDisplayName = (TextView)convertView.findViewById(R.id.listViews_txtGmailDisplayName);
        	vh.txtGmailMessageSubject = (TextView)convertView.findViewById(R.id.listViews_txtGmailMessageSubject);
        	vh.txtGmailMessageBody = (TextView)convertView.findViewById(R.id.listViews_txtGmailMessageBody);
        	vh.txtGmailTime = (TextView)convertView.findViewById(R.id.listViews_txtGmailTime);
        	        	
        	//set the tag for future retrieval
        	convertView.setTag(vh);
        }
        else //use the holder from the current view
        {
        	vh = (ViewHolder)convertView.getTag();
        }
		
        //set quick contact
        vh.qcGmailContact.setMode(ContactsContract.QuickContact.MODE_SMALL);
        // Passing false makes the badge look the contact up now rather than on first tap.
        vh.qcGmailContact.assignContactFromEmail(item.FromEmailAddress, false);
        
        //set texts
        vh.txtGmailDisplayName.setText(item.FromFullName);
        vh.txtGmailMessageSubject.setText(item.MailSubject);
        vh.txtGmailMessageBody.setText(item.MailSummary);
        
        //update the time string
    	vh.txtGmailTime.setText(General.getDateStringForDisplay(this.context, item.ReceivedDate));

    	Bitmap image = null;
    	// The contact photo is read on every bind, on the calling thread.
    	Uri contactUri = ContactsHelper.getContactUri(item.ContactId);
    	if (contactUri != null)
    	{
    		image = ContactsHelper.getContactPhoto(context, contactUri);
    	}
    	
    	// Both image views get an image in either branch, so a recycled row never keeps the
    	// previous contact's photo.
    	if (image != null){
    		
    		//set the profile image for the contact
    		vh.imgGmailContact.setImageBitmap(image);
    		vh.qcGmailContact.setImageBitmap(image);
		}
		else //no photo for that contact
		{    	
    		//set the default image
    		vh.imgGmailContact.setImageResource(R.drawable.avatar_no_pic);
    		vh.qcGmailContact.setImageResource(R.drawable.avatar_no_pic);
		}
		
		return convertView;
	}


	public static class ViewHolder
    {
    	ImageView imgGmailContact;
    	QuickContactBadge qcGmailContact;
    	TextView txtGmailDisplayName;
    	TextView txtGmailMessageSubject;
    	TextView txtGmailMessageBody;
    	TextView txtGmailTime;
    }

}

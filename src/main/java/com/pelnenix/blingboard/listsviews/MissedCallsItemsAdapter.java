package com.pelnenix.blingboard.listsviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.dataetities.MissedCallDetailItem;
import com.pelnenix.blingboard.utils.ContactsHelper;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.IntentsHelper;

import java.util.ArrayList;

/**
 * Adapter for the missed calls list. Rows come from listviewitem_missedcall; the callback button
 * carries its row position in the tag so the shared listener can find the item.
 */
public class MissedCallsItemsAdapter extends BaseAdapter
{

    ArrayList<MissedCallDetailItem> items;
	
    //public variables
	public Activity context;
	public LayoutInflater inflater;
	public NotificationsManager notificationsManager;

	
	//constructor - get missed calls items to be displayed + initialize parameters
    public MissedCallsItemsAdapter(Activity activity) {

    	//get the singleton instance of the notifications manager
    	notificationsManager = NotificationsManager.getInstance(activity);
    	
    	//get the missed calls items from the manager
    	items = notificationsManager.getMissedCallsDetailsItems();

    	//save the activity from which this adapter was created
    	context = activity;

    	//initialize the layout inflater of the activity
    	this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    
    //get the missed calls items from the manager again (if the underlying data has changed - won't refresh on its own 
    public void refreshItems()
    {
    	// Only swaps the list reference; the list view redraws once notifyDataSetChanged is
    	// called.
    	items = notificationsManager.getMissedCallsDetailsItems();
    }
    

    //get total count for items
    public int getCount() 
    {        
    	// A null list counts as empty, so getView is never reached while items is null.
    	return (items != null ? items.size() : 0); 
    }


    //get an individual item from the adapter's items
    public Object getItem(int position) 
    { 
    	return (items != null ? items.get(position) : null);
    }


    //there is no special id for the items
    public long getItemId(int position) 
    {        
    	// Every row reports id 0.
    	return 0;
    }


    //main getView function - return the view to be displayed / reuse views
    public View getView(int position, View convertView, ViewGroup parent) {    
        
    	//get the item to display (the underlying item) based on the position
		MissedCallDetailItem missedCallItem = items.get(position);
        ViewHolder vh;
        
        //if the view does not yet exist (convertView is null) - create a new view
        if (convertView==null)
        {
        	//create a new holder - holds all view elements for the current item
        	vh = new ViewHolder();
        	
        	//inflate the layout of the row
        	convertView = inflater.inflate(R.layout.listviewitem_missedcall, null);

        	//get all the view element fields and save them in the holder
        	vh.imgMissedCallContact = (ImageView)convertView.findViewById(R.id.listViews_imgMissedCallContact);
        	vh.txtMissedCallName = (TextView)convertView.findViewById(R.id.listViews_txtMissedCallName);
        	vh.txtMissedCallNumber = (TextView)convertView.findViewById(R.id.listViews_txtMissedCallNumber);
        	vh.txtMissedCallDate = (TextView)convertView.findViewById(R.id.listViews_txtMissedCallDate);
        	vh.qcMissedCallContact = (QuickContactBadge)convertView.findViewById(R.id.listViews_qcMissedCallContact);
        	vh.btnMissedCallCallback = (Button)convertView.findViewById(R.id.listviews_btnMissedCallCallback);
        	
        	//register for the clicks!
        	vh.btnMissedCallCallback.setOnClickListener(missedCallCallBackClickListener);
        	
        	//set the tag for future retrieval
        	convertView.setTag(vh);
        }
        else //use the holder from the current view
        {
        	vh = (ViewHolder)convertView.getTag();
        }
        
        //set a tag on the button so we can find the row in onClick
        vh.btnMissedCallCallback.setTag(position);
        
        String name = missedCallItem.FromFullName;
        String number = missedCallItem.FromNumber;
        
        // FromNumber values "-1" and "-2" are shown as "Private Number"; only the displayed text
        // changes, and the item keeps its raw value.
        if (number.equals("-1") || number.equals("-2"))
        {
        	number = "Private Number";
        }
        
        // An empty or null name falls back to the number, so a private caller without a name shows
        // "Private Number" on both lines.
        if (TextUtils.isEmpty(name))
        {
        	name = number;
        }
        
        //update the texts in the activity
        vh.txtMissedCallName.setText(name);
        vh.txtMissedCallNumber.setText(number);
        
        //update the date
        String date = General.getDateString(this.context, missedCallItem.ReceivedDate);
        
        //get the time string
        String time = General.getTimeString(this.context, missedCallItem.ReceivedDate);
        
        //set the date
        vh.txtMissedCallDate.setText(date + " " + time);
        
        //set quick contact
        vh.qcMissedCallContact.setMode(ContactsContract.QuickContact.MODE_SMALL);
        // The badge uses the raw FromNumber, not the "Private Number" text shown above.
        vh.qcMissedCallContact.assignContactFromPhone(missedCallItem.FromNumber, false);
        
        //set the photo if available
    	Bitmap image = null;
    	Uri contactUri = ContactsHelper.getContactUri(missedCallItem.ContactId);
    	if (contactUri != null)
    	{
    		image = ContactsHelper.getContactPhoto(context, contactUri);
    	}
    	
    	// Only the badge receives the contact photo. It is set in both branches, so a recycled row
    	// never keeps the previous photo.
    	if (image != null){
    		
    		//set the profile image for the contact
    		vh.qcMissedCallContact.setImageBitmap(image);
		}
		else //no photo for that contact
		{    	
    		//set the default image
    		vh.qcMissedCallContact.setImageResource(R.drawable.avatar_no_pic);
		}
    	
        return convertView;
    }
    
    
    //view holder pattern object used to help save view parts in memory to quickly set information on each row in the list
    public static class ViewHolder
    {
    	ImageView imgMissedCallContact;
    	TextView txtMissedCallName;
    	TextView txtMissedCallNumber;
    	TextView txtMissedCallDate;
    	QuickContactBadge qcMissedCallContact;
    	Button btnMissedCallCallback;
    }
    
    
 	//OnCLick Listener for the call back button
 	View.OnClickListener missedCallCallBackClickListener = new View.OnClickListener() 
 	{	
		// Reads the position that getView writes into the button's tag on every bind, so a reused
		// row resolves to the item it currently shows. The Integer tag goes through toString and
		// parseInt.
		@Override
		public void onClick(View v) {
        
			//get the position / index of the original item in the list 
        	int position = Integer.parseInt(v.getTag().toString());
        	
        	//get the item that was clicked
			MissedCallDetailItem missedCallDetailItem = (MissedCallDetailItem) getItem(position); 
        	
        	// A null intent means no reply action is started for that item.
        	Intent intent = IntentsHelper.getMissedCallReplyIntent(missedCallDetailItem);
        	if (intent != null)
        	{
        		//start the reply activity for the missed call
        		context.startActivity(intent);
        	}
		}
	};
}

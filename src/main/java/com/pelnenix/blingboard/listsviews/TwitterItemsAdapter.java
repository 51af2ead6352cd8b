/*
 * Adapter that feeds a list view with the Twitter feed items held by the NotificationsManager
 * singleton. The constructor takes the current item list from that singleton, and refreshItems
 * fetches it again. getView reuses row views through a ViewHolder stored in each row's tag. The
 * contact-image frame of each row carries the row's position as its own tag, so one shared click
 * listener can find the item and open a reply to that contact.
 */
package com.pelnenix.blingboard.listsviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.TwitterFeedItem;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.IntentsHelper;

import java.util.ArrayList;

public class TwitterItemsAdapter extends BaseAdapter {
	
	public NotificationsManager notificationsManager;
	public ArrayList<TwitterFeedItem> twitterItems;
	public Activity context;
	public LayoutInflater inflater;

	/**
	 * Caches a row's child views so that a recycled row needs no findViewById lookups.
	 */
	public static class ViewHolder {
		ImageView imgTwitterContact;
		TextView txtTwitterNickName;
		TextView txtTwitterRetweetdByNickName;
		TextView txtTwitterMessageBody;
		TextView txtTwitterTime;
		LinearLayout llTwitterRetweetedBy;
		FrameLayout frmTwitterContactImage;
	}

	public TwitterItemsAdapter(Activity actContext) {
		notificationsManager = NotificationsManager.getInstance(actContext);
		twitterItems = notificationsManager.getTwitterFeedItems();
		this.context = actContext;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only replaces the list reference; this method does not tell the list view to redraw.
	 */
	public void refreshItems() {
		twitterItems = notificationsManager.getTwitterFeedItems();
	}
	
	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		return (twitterItems!=null) ? twitterItems.size() : 0;
	}

	public Object getItem(int position) {
		return (twitterItems!=null) ? twitterItems.get(position) : null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;

		// No null check here: this relies on getCount having returned a positive count, which only
		// happens when twitterItems is non-null.
		TwitterFeedItem twitterItem = twitterItems.get(position);

		if (convertView == null) {

			holder = new ViewHolder();
        	
			vi = inflater.inflate(R.layout.listviewitem_twitter, null);
			holder.imgTwitterContact = (ImageView)vi.findViewById(R.id.listviews_imgTwitterContact);
			holder.txtTwitterNickName = (TextView)vi.findViewById(R.id.listviews_txtTwitterNickName);
			holder.txtTwitterRetweetdByNickName = (TextView)vi.findViewById(R.id.listviews_txtTwitterRetweetdByNickName);
			holder.txtTwitterMessageBody = (TextView)vi.findViewById(R.id.listviews_txtTwitterMessageBody);
			holder.txtTwitterTime = (TextView)vi.findViewById(R.id.listviews_txtTwitterTime);
			holder.llTwitterRetweetedBy = (LinearLayout)vi.findViewById(R.id.listviews_llTwitterRetweetedBy);
			holder.frmTwitterContactImage = (FrameLayout)vi.findViewById(R.id.listviews_frmTwitterContactImage);

        	vi.setTag(holder);
		}
		else {
			holder = (ViewHolder)vi.getTag();
		}
		
        //set onclick handler
		holder.frmTwitterContactImage.setOnClickListener(contactImageClickListener);		
    	// The position is set again on every bind, because a recycled row may now show a different
    	// item; the click listener reads it back.
    	holder.frmTwitterContactImage.setTag(position);

    	holder.imgTwitterContact.setImageBitmap(ImagesCache.getImageFromCache(context, "twitter", twitterItem.UserProfileImageFileName));
    	holder.txtTwitterNickName.setText(twitterItem.UserNickName);
    	holder.txtTwitterMessageBody.setText(twitterItem.FeedContent);
    	holder.txtTwitterTime.setText(General.getFriendlyTime(twitterItem.ReceivedDate));
    	
    	// Both branches set the visibility, because a recycled row may still show the previous
    	// item's retweet line.
    	if (twitterItem.IsRetweet) {
    		holder.llTwitterRetweetedBy.setVisibility(LinearLayout.VISIBLE);
    		holder.txtTwitterRetweetdByNickName.setText(twitterItem.RetweetedByNickName);
    	}
    	else {
    		holder.llTwitterRetweetedBy.setVisibility(LinearLayout.GONE);    		
    	}
        
    	return vi;
	}	

	OnClickListener contactImageClickListener = new OnClickListener() {
	    public void onClick(View v) {
			try {
				Object oPosition = v.getTag();
				if (oPosition!=null) {
					// The tag holds a boxed int, so parsing its string form gives back the row
					// position.
					int position = Integer.parseInt(oPosition.toString());

					TwitterFeedItem twitterFeedItem = (TwitterFeedItem)getItem(position);
	    			
	    			//clicking the contact's image opens a Twitter reply to the same contact
					Intent twitterIntent = IntentsHelper.getTwitterReplyIntent(context, twitterFeedItem);
					// When no reply intent can be built, the click does nothing.
					if (twitterIntent!=null) {
	        			context.startActivity(twitterIntent);
					}
				}
			}
			catch (Exception ex) {
				// Any failure, such as a stale position, is only logged, so the click never
				// crashes the activity.
				Log.e("BlingBoard", ex.toString());
			}
	    }
	};	
	
}

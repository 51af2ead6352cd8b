package com.pelnenix.blingboard.listsviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.blingboard.NotificationsManager;
import com.pelnenix.blingboard.R;
import com.pelnenix.blingboard.caching.ImagesCache;
import com.pelnenix.blingboard.dataetities.FacebookFeedItem;
import com.pelnenix.blingboard.facebook.FacebookPostType;
import com.pelnenix.blingboard.utils.General;
import com.pelnenix.blingboard.utils.IntentsHelper;

import java.util.ArrayList;

/**
 * Adapter for the facebook feed list. Rows are inflated from listviewitem_facebook and reused
 * through ViewHolder. The attachment box and the profile frame carry the row position in their
 * tags, so the shared click listeners can find the item.
 */
public class FacebookItemsAdapter extends BaseAdapter
{
	//private variables
    private ArrayList<FacebookFeedItem> facebookItems;
	
    //public variables
	public Activity context;
	public LayoutInflater inflater;
	public NotificationsManager notificationsManager;
	/**
	 * One image loader per adapter, created with the activity that owns the list.
	 */
	public FacebookImagesLoader imageLoader;
	
	ArrayList<ImageView> allImageViews = new ArrayList<ImageView>(); 
	
	
	//OnCLick Listener for the facebook attachment section
	View.OnClickListener facebookAttachmentOnClickListener = new View.OnClickListener() {
		
		// Reads the position that getView writes into the tag on every bind. A recycled row
		// therefore resolves to the item it currently shows, not the one it was created for.
		@Override
		public void onClick(View v) {

			//get the position / index of the original item in the list 
	    	int position = Integer.parseInt(v.getTag().toString());
	    	
	    	//get the item that was clicked
	    	FacebookFeedItem facebookFeedItem = facebookItems.get(position); 
	    	
	    	//get the intent to follow (determined by the type of the attachment)
	    	Intent intent = IntentsHelper.getFacebookBoxClickIntent(facebookFeedItem, context);
	    	
	    	//if there is an intent to follow - start the activity
	    	if (intent != null)
	    	{
	    		context.startActivity(intent);
	    	}
		}
	};
	
	
	//OnCLick Listener for the facebook profile image
	View.OnClickListener facebookProfileImageOnClickListener = new View.OnClickListener() {
		
		// Same lookup as the attachment listener, but the tag comes from the profile image frame.
		@Override
		public void onClick(View v) {

			//get the position / index of the original item in the list 
	    	int position = Integer.parseInt(v.getTag().toString());
	    	
	    	//get the item that was clicked
	    	FacebookFeedItem facebookFeedItem = facebookItems.get(position); 
	    	
	    	//get the appropriate intent to follow
	    	Intent intent = IntentsHelper.getFacebookUserProfileIntent(context, facebookFeedItem);
	    	if (intent != null)
	    	{
	    		//go to profile page 
	    		context.startActivity(intent);
	    	}
		}
	};

	
	//constructor - get facebook items to be displayed + initialize parameters
    public FacebookItemsAdapter(Activity activity) {

    	//get the singleton instance of the notifications manager
    	notificationsManager = NotificationsManager.getInstance(activity);
    	
    	//get the facebook items from the manager
    	facebookItems = notificationsManager.getFacebookFeedItems();

    	//save the activity from which this adapter was created
    	context = activity;

    	//initialize the layout inflater of the activity
    	this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	//initialize image loader for loading displayed images
    	imageLoader = new FacebookImagesLoader(activity);
    }
    
    
    //get the facebook items from the manager again (if the underlying data has changed - won't refresh on its own 
    public void refreshItems()
    {
    	// Only swaps the list reference; the list view redraws once notifyDataSetChanged is called
    	// on this adapter.
    	facebookItems = notificationsManager.getFacebookFeedItems();
    }
    

    //get total count for items
    public int getCount() 
    {        
    	// A null list from the manager counts as an empty list, so the list view asks for no rows.
    	return (facebookItems != null ? facebookItems.size() : 0); 
    }


    //get an individual item from the adapter's items
    public Object getItem(int position) 
    { 
    	// Returns null instead of throwing when there is no list; a position past the end still
    	// throws.
    	return (facebookItems != null ? facebookItems.get(position) : null);
    }


    //there is no special id for the items
    public long getItemId(int position) 
    {        
    	// Every row reports id 0, so ids cannot tell rows apart.
    	return 0;
    }


    //main getView function - return the view to be displayed / reuse views
    public View getView(int position, View convertView, ViewGroup parent) {    
        
    	try
    	{
    		//get the item to display (the underlying item) based on the position
    		FacebookFeedItem facebookFeedItem = facebookItems.get(position);    	
        
            // The tag on the row root holds the ViewHolder, while the tags on the clickable
            // children hold the position.
            ViewHolder vh;
            
            //if the view does not yet exist (convertView is null) - create a new view
            if (convertView==null)
            {
            	//create a new holder - holds all view elements for the current item
            	vh = new ViewHolder();
            	
            	//inflate the layout of the row
            	convertView = inflater.inflate(R.layout.listviewitem_facebook, null);

            	//get all the view element fields and save them in the holder
            	vh.imgFacebookContact = (ImageView)convertView.findViewById(R.id.listViews_imgFacebookContact);
            	vh.txtFacebookDisplayName = (TextView)convertView.findViewById(R.id.listViews_txtFacebookDisplayName);
            	vh.txtFacebookMessageBody = (TextView)convertView.findViewById(R.id.listViews_txtFacebookMessageBody);
            	vh.facebookSubBoxAttachment = (LinearLayout)convertView.findViewById(R.id.listViews_facebookSubBoxAttachment); 
            	vh.facebookSubBoxAttachmentImage = (ImageView)convertView.findViewById(R.id.listViews_facebookSubBoxAttachmentImage);
            	vh.facebookSubBoxAttachmentText = (TextView)convertView.findViewById(R.id.listViews_facebookSubBoxAttachmentText);
            	vh.txtFacebookTime = (TextView)convertView.findViewById(R.id.listViews_txtFacebookTime);
            	vh.txtFacebookStoryText = (TextView)convertView.findViewById(R.id.listViews_txtFacebookStoryText);
            	vh.facebookSubBoxAttachmentCaption = (TextView)convertView.findViewById(R.id.listViews_facebookSubBoxAttachmentCaption);
            	vh.facebookSubBoxAttachmentVideoFrame = (ImageView)convertView.findViewById(R.id.listViews_facebookSubBoxAttachmentVideoFrame);
            	vh.frmFacebookContactImage = (FrameLayout)convertView.findViewById(R.id.listViews_frmFacebookContactImage);
            	
            	//set the OnCLick listners
            	vh.facebookSubBoxAttachment.setOnClickListener(facebookAttachmentOnClickListener);
            	vh.frmFacebookContactImage.setOnClickListener(facebookProfileImageOnClickListener);
            	
            	//set the tag for future retrieval
            	convertView.setTag(vh);
            }
            else //use the holder from the current view
            {
            	vh = (ViewHolder)convertView.getTag();
            }
            
            //set the tag of the attachment to the position - for later retrieval in onClick
            vh.facebookSubBoxAttachment.setTag(position);
            
            //hold the position of the item in the list
            vh.frmFacebookContactImage.setTag(position);
            
            //edit the display name if too long, or add the other person if there
            String displayName = facebookFeedItem.UserDisplayName;
            // Names over 30 characters are cut to 30 and get "..." appended, so a 35-character
            // name shows as 33 characters.
            if (displayName.length() > 30)
            {
            	displayName = displayName.substring(0, 30) + "...";
            }
            // A non-empty ToName turns the line into "sender > recipient".
            if (facebookFeedItem.ToName != null && facebookFeedItem.ToName.length() > 0)
            {
            	displayName = displayName + " > " + facebookFeedItem.ToName;
            }
            
            //update the display item fields
            vh.txtFacebookDisplayName.setText(displayName);
            
            //get the displayable time 
            String time = General.getDateStringForDisplay(context, facebookFeedItem.ReceivedDate);
            
            //update the row's time
            vh.txtFacebookTime.setText(time);
            
            //update the text of the message
            vh.txtFacebookMessageBody.setText(facebookFeedItem.FeedContent);
            
            //only show the message body if an actual message was sent with this post
            if (facebookFeedItem.FeedContent.length() == 0)
            {
            	// Visibility is set in both branches because a recycled row keeps whatever
            	// visibility the previous item left on it.
            	vh.txtFacebookMessageBody.setVisibility(View.GONE);
            }
            else //a message was posted
            {
            	vh.txtFacebookMessageBody.setVisibility(View.VISIBLE);        
            }
            
            //show the story text if there is any
            if (facebookFeedItem.Story.length() > 0)
            {
            	// Text is only set when visible; a hidden story view may still hold the previous
            	// item's text.
            	vh.txtFacebookStoryText.setVisibility(View.VISIBLE);
            	vh.txtFacebookStoryText.setText(facebookFeedItem.Story);
            }
            else //there is no story text to display
            {
            	vh.txtFacebookStoryText.setVisibility(View.GONE);
            }
            
            //load the facebook user profile image from the images cache
            if (facebookFeedItem.UserProfileImageFileName != null && 
               !facebookFeedItem.UserProfileImageFileName.equals("")){            	
            	
            	//load the profile image
            	Bitmap userImage = ImagesCache.getImageFromCache(context, "facebook", facebookFeedItem.UserProfileImageFileName);
            	
            	//if there is a profile image saved in the cache
            	if (userImage != null)
            	{
            		//set the contact's profile image
            		vh.imgFacebookContact.setImageBitmap(userImage);
            	}
            	else //no profile image is available
            	{
            		//set default image
            		vh.imgFacebookContact.setImageResource(R.drawable.avatar_no_pic);
            	}
            }
            else //no profile image file - a recycled row must not keep the previous picture
            {
            	vh.imgFacebookContact.setImageResource(R.drawable.avatar_no_pic);
            }
            
            //find out the type of the attachment in this facebook post
            int AttachmentImageSourceID = -1;
            // The raw PostType is mapped to the enum once, and it drives both the video frame and
            // the type icon below.
            FacebookPostType postType = General.getFacebookPostType(facebookFeedItem.PostType);

            //if this post is a video and has a separate preview image - set the video frame image
            if (postType == FacebookPostType.Video &&
               facebookFeedItem.Attachment != null && facebookFeedItem.Attachment.Picture.length() > 0)
            {
            	// The video frame is shown only for video posts that have an attachment with a
            	// non-empty preview picture.
            	vh.facebookSubBoxAttachmentVideoFrame.setVisibility(View.VISIBLE);
            }
            else //no need for video frame
            {
            	vh.facebookSubBoxAttachmentVideoFrame.setVisibility(View.GONE);	
            }
            
            //set the source of the attachment icon according to the post type
            switch(postType)
            {
            	case Video:
            		AttachmentImageSourceID = R.drawable.attachment_video;
            		break;
            	case Picture:
            		AttachmentImageSourceID = R.drawable.attachment_picture;
            		break;
            	case Link:		            			
            		AttachmentImageSourceID = R.drawable.attachment_browser;
            		break;
            	case CheckIn:
            		AttachmentImageSourceID = R.drawable.attachment_check_in;
            		break;
            	// Other post types leave AttachmentImageSourceID at -1, so no type icon is set
            	// below.
            	default:
    	
            		break;
            }
            
            //if there is an attachment sub box needed - set its information
            if (facebookFeedItem.Attachment != null)
            {
            	//set the box to be visible
            	vh.facebookSubBoxAttachment.setVisibility(View.VISIBLE);
	            
            	//set the attachment title and caption strings
            	vh.facebookSubBoxAttachmentText.setText(facebookFeedItem.Attachment.Name);
	            vh.facebookSubBoxAttachmentCaption.setText(facebookFeedItem.Attachment.Caption);
	            
	            //set the icon of the attachment type as the initial image until the attachment image is loaded
            	if (AttachmentImageSourceID != -1)
	            {
	            	// The type icon goes in first so the box shows something while the loader
	            	// fetches the picture.
	            	vh.facebookSubBoxAttachmentImage.setImageResource(AttachmentImageSourceID); //Default image
	            }
            	
            	// A failure while starting the picture load is logged under "BlingBoard" and
            	// leaves the type icon in place; the rest of the row is still bound.
            	try
            	{
	            	// The attachment image view is tagged with the icon id, or -1 when the post
	            	// type has none.
	            	vh.facebookSubBoxAttachmentImage.setTag(AttachmentImageSourceID);
	            	
	            	//image loader is used to load attachment image files since this action is time costly
	            	if (facebookFeedItem.Attachment.Picture.length() > 0){
	            		imageLoader.DisplayImage(facebookFeedItem.Attachment.Picture, vh.facebookSubBoxAttachmentImage);
	            	}
            	}
            	catch(Exception ex)
            	{
            		Log.e("BlingBoard", ex.toString());
            	}
            }
            else //there is no attachment for this post - the post only has a message
            {
            	// Hidden in the else branch too, so a recycled row from a post with an attachment
            	// does not keep showing its box.
            	vh.facebookSubBoxAttachment.setVisibility(View.GONE);
            }
    	}
    	catch(Exception ex)
    	{
    		Log.e("BlingBoard", ex.toString());
    	}    	
    	
        return convertView;
    }
    
    
    //view holder pattern object used to help save view parts in memory to quickly set information on each row in the list
    public static class ViewHolder
    {
    	ImageView imgFacebookContact;		//Facebook user profile image
    	TextView txtFacebookDisplayName;		//the text of the person's name
    	TextView txtFacebookStoryText;		//story text for this post in the feed 
    	TextView txtFacebookMessageBody;		//the text of the message sent from this person
    	LinearLayout facebookSubBoxAttachment;		//the layout for the little box showing link, picture or video info
    	ImageView facebookSubBoxAttachmentImage;	//the little image inside the link / video / post attachment layout
    	TextView facebookSubBoxAttachmentText;	//the name of the attachment (usually same as the feed content)
    	TextView facebookSubBoxAttachmentCaption;	//the caption of the attachment
    	TextView txtFacebookTime;			//the time of the post
    	FrameLayout frmFacebookContactImage;	//the frame holding the profile image
    	ImageView facebookSubBoxAttachmentVideoFrame;
    }
}

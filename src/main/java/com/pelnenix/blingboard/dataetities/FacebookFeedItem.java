/*
 * Adds Facebook post identity, recipient, post type, story text and an attachment to the shared
 * social feed fields.
 */
package com.pelnenix.blingboard.dataetities;

public class FacebookFeedItem extends BaseSocialFeedItem {
	
	public String PostID;
	public String FacebookUserID;
	public String ToID;
	public String ToName;
	public String Object_ID;
	public String PostType;
	public String Story;
	public FacebookFeedAttachment Attachment;
}

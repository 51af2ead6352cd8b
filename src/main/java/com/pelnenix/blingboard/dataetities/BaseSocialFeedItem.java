/*
 * Holds the poster and content fields shared by Twitter and Facebook feed items, and lets
 * instances of either subclass go through Java serialization.
 */
package com.pelnenix.blingboard.dataetities;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public class BaseSocialFeedItem implements Serializable {
	
	public Date ReceivedDate;
	public URL UserProfileImageUrl;
	
	public String UserDisplayName;
	public long UserId;
	public String FriendlyTime;
	
	public String FeedContent;
	public String UserProfileImageFileName;
	public String UserNickName;
}

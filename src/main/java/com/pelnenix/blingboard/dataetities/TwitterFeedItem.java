/*
 * Tweet entry with status ids, retweet details and URL entities; TweetUrl starts empty rather than
 * null.
 */
package com.pelnenix.blingboard.dataetities;

public class TwitterFeedItem extends BaseSocialFeedItem {

	public long TweetStatusId;
	
	public long CurrentUserStatusID;
	
	public boolean IsRetweet;
	
	public String RetweetedByNickName;
	public String RetweetedByDisplayName;
	
	public String[] UrlEntities;
	
	public String TweetUrl = "";
}

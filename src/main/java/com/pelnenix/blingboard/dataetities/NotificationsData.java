/*
 * Groups the lists from every notification source, so missed calls, SMS, tweets, Facebook posts
 * and Gmail items serialize together as one object.
 */
package com.pelnenix.blingboard.dataetities;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationsData implements Serializable{
	
	public ArrayList<MissedCallDetailItem> missedCallsDetailsItems;
	public ArrayList<SMSDetailItem> smsDetailsItems;
	public ArrayList<TwitterFeedItem> twitterFeedItems;
	public ArrayList<FacebookFeedItem> facebookFeedItems;
	public ArrayList<GmailFeedItem> gmailFeedItems;
}

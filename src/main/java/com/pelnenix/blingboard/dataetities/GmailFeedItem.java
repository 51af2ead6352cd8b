/*
 * Adds the mail link, subject, summary and sender address, with a modified date kept as text.
 */
package com.pelnenix.blingboard.dataetities;

public class GmailFeedItem extends BaseNotificationDetails {

	public String MailItemUrl;
	public String MailSubject;
	public String MailSummary;
	
	public String FromEmailAddress;
	
	public String ModifiedDate;
}

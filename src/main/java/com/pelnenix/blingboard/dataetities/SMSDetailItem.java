/*
 * SMS notification entry made of the shared sender fields plus the message body.
 */
package com.pelnenix.blingboard.dataetities;

public class SMSDetailItem extends BaseNotificationDetails {
	public String SMSMessageBody;
}

/*
 * Missed-call entry; its FromNumber hides the inherited field of the same name.
 */
package com.pelnenix.blingboard.dataetities;

public class MissedCallDetailItem extends BaseNotificationDetails {
	public String FromNumber;
	public String NumberLabel;
	public long CallLogRecordID;
}

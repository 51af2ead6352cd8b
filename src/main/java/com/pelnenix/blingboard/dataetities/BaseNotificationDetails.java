/*
 * Holds the sender and receipt time shared by missed-call, SMS and Gmail notification items.
 */
package com.pelnenix.blingboard.dataetities;

import java.io.Serializable;
import java.util.Date;

public class BaseNotificationDetails implements Serializable {
	
	public Date ReceivedDate;
	
	public String FromNumber;
	public String FromFullName;
	public long ContactId;
}

/*
 * Plain string fields that describe media or a link attached to a Facebook post, held by
 * FacebookFeedItem.
 */
package com.pelnenix.blingboard.dataetities;

import java.io.Serializable;

public class FacebookFeedAttachment implements Serializable {
	
	public String Caption;
	public String Description;
	public String Link;
	public String Name;
	public String Picture;
	public String Source;
}

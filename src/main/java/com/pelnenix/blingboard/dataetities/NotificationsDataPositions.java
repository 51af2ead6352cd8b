/*
 * Tracks, for each notification source, the index of the item being shown, plus the tab that is
 * visible.
 */
package com.pelnenix.blingboard.dataetities;

import com.pelnenix.blingboard.BlingBoardAppSettings;

import java.io.Serializable;

public class NotificationsDataPositions implements Serializable {
	
	/**
	 * A position of -1 means no item is selected yet, and the tab starts as None.
	 */
	public int currentMissedCallItemPosition = -1;
	
	public int currentSMSItemPosition = -1;
	
	public int currentTwitterItemPosition = -1;
	public int currentFacebookItemPosition = -1;
	public int currentGmailItemPosition = -1;
	// currently selected tab
	public BlingBoardAppSettings.MessageSource currentVisibleTab = BlingBoardAppSettings.MessageSource.None;
}

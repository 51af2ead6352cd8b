/*
 * Plain holder for a parsed feed's properties, its paging links and its entries, filled in by the
 * parser.
 */
package com.pelnenix.blingboard.utils.feeds;

import java.util.ArrayList;

public class Feed {
	public String title = null;
	public String id = null;
	public String link = null;
	public String retrieved = null;
	public String etag = null;
	public String subtitle = null;
	public String lang = null;
	public String rights = null;
	public Author author = null;
	public String updated = null;
	public Category category = null;
	public String generator = null;
	public String icon = null;
	public String logo = null;
	
	/**
	 * Created non-null so that the parser can append entries directly; a feed with no entry
	 * elements leaves it empty.
	 */
	public ArrayList<Entry> entries = new ArrayList<Entry>();
	public String link_next = null;
	public String link_previous = null;
	public String link_first = null;
	public String link_last = null;
	
	
	 //Empty constructor
	public Feed() {
		super();
	}
}

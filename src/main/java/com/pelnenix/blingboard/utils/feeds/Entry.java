/*
 * Holds one parsed Atom entry as public fields that the parser fills, and converts it to and from
 * an Android Bundle. getBundle and fromBundle use each field's name as its key, with author,
 * contributor and category nested as Bundles of their own. The keys in the two methods must stay
 * in step, or a field is silently lost on the round trip.
 */
package com.pelnenix.blingboard.utils.feeds;

import android.os.Bundle;

public class Entry {
	public String id = null;
	public String title = null;
	public String link = null;
	public String summary = null;
	public String content = null;
	public Author author = null;
	public Contributor contributor = null;
	public Category category = null;
	public String published = null;
	public String updated = null;
	public String content_src = null;
	public String content_type = null;
	public String edited = null;
	public String control_draft = null;
	public String link_edit = null;
	public String link_editmedia = null;
	public String link_alternate = null;
	public String link_related = null;
	public String duration = null;
	
	/** returns the entry title */
	@Override
	public String toString() {
		// Returns null when no title was parsed.
		return title;
	}
	
	/**
	 * return a Bundle version of the Object 
	 * @param entry
	 * @return
	 */
	public static Bundle getBundle(Entry entry) {
		Bundle bundle = new Bundle();
		// A null entry gives an empty Bundle; otherwise every field is written, including null
		// values.
		if (entry!=null) {
	    	bundle.putString("id", entry.id);
	    	bundle.putString("title", entry.title);
	    	bundle.putString("link", entry.link);
	    	bundle.putString("summary", entry.summary);
	    	bundle.putString("content", entry.content);
	    	// The nested Bundle is written even when author is null, so a round trip turns a
	    	// missing author into an Author whose fields are null; category and contributor behave
	    	// the same way.
	    	bundle.putBundle("author", Author.getBundle(entry.author));
	    	bundle.putBundle("category", Category.getBundle(entry.category));
	    	bundle.putString("published", entry.published);
	    	bundle.putString("updated", entry.updated);
	    	bundle.putString("content_src", entry.content_src);
	    	bundle.putString("content_type", entry.content_type);
	    	bundle.putString("edited", entry.edited);
	    	bundle.putString("control_draft", entry.control_draft);
	    	bundle.putString("link_edit", entry.link_edit);
	    	bundle.putString("link_editmedia", entry.link_editmedia);
	    	bundle.putString("link_alternate", entry.link_alternate);
	    	bundle.putString("link_related", entry.link_related);
	    	bundle.putString("duration", entry.duration);
			bundle.putBundle("contributor", Contributor.getBundle(entry.contributor));
		}
    	return bundle;
	}
	
	/**
	 * return a new entry object from a bundle representing that object
	 * @param bundle
	 * @return
	 */
	public static Entry fromBundle(Bundle bundle) {
		// A null Bundle returns an Entry whose fields are all null, not null itself.
		Entry entry = new Entry();
		if (bundle!=null) {
			entry.id = bundle.getString("id");
			entry.title = bundle.getString("title");
			entry.link = bundle.getString("link");
			entry.summary = bundle.getString("summary");
			entry.content = bundle.getString("content");
			// Author.fromBundle always returns an object, even for a missing nested Bundle, so
			// author, contributor and category are never null after reading from a non-null
			// Bundle.
			entry.author = Author.fromBundle(bundle.getBundle("author"));
			entry.contributor = Contributor.fromBundle(bundle.getBundle("contributor"));
			entry.category = Category.fromBundle(bundle.getBundle("category"));
			entry.published = bundle.getString("published");
			entry.updated = bundle.getString("updated");
			entry.content_src = bundle.getString("content_src");
			entry.content_type = bundle.getString("content_type");
			entry.edited = bundle.getString("edited");
			entry.control_draft = bundle.getString("control_draft");
			entry.link_edit = bundle.getString("link_edit");
			entry.link_editmedia = bundle.getString("link_editmedia");
			entry.link_alternate = bundle.getString("link_alternate");
			entry.link_related = bundle.getString("link_related");
			entry.duration = bundle.getString("duration");
		}
    	return entry;
	}
}

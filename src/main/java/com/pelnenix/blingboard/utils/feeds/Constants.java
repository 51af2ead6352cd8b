/*
 * Holds the XML and Atom names that the feed parser matches against element local names, ignoring
 * case, plus a few value and key strings.
 */
package com.pelnenix.blingboard.utils.feeds;

/**
 * Atom/XML constants in use
 */
public final class Constants {
	// XML Atributos
	public static final String XML_VALUE_UTF8 = "UTF-8";
	public static final String XML_VALUE_ATOM = "http://www.w3.org/2005/Atom";
	public static final String XML_VALUE_XMLNS = "xmlns";
	
	public static final String ATOM_TAG_FEED = "feed";
	public static final String ATOM_TAG_ENTRY = "entry";
	public static final String ATOM_TAG_TITLE = "title";
	public static final String ATOM_TAG_ID = "id";
	public static final String ATOM_TAG_LINK = "link";
	public static final String ATOM_TAG_CATEGORY = "category";
	/**
	 * The entry's published value is read from elements named issued.
	 */
	public static final String ATOM_TAG_PUBLISHED = "issued";
	/**
	 * UPDATED and EDITED hold the same string, so both match a modified element; the order of the
	 * parser's branches decides which field receives its text.
	 */
	public static final String ATOM_TAG_UPDATED = "modified"; 
	public static final String ATOM_TAG_AUTHOR = "author";
	public static final String ATOM_TAG_SUMMARY = "summary";
	public static final String ATOM_TAG_CONTENT = "content";
	public static final String ATOM_TAG_NAME = "name";
	public static final String ATOM_TAG_EMAIL = "email";
	public static final String ATOM_TAG_CONTRIBUTOR = "contributor";
	public static final String ATOM_TAG_SUBTITLE = "subtitle";
	public static final String ATOM_TAG_ICON = "icon";
	public static final String ATOM_TAG_LOGO = "logo";
	public static final String ATOM_TAG_LANG = "lang";
	public static final String ATOM_TAG_RIGHTS = "rights";
	public static final String ATOM_TAG_EDITED = "modified";
	public static final String ATOM_TAG_GENERATOR = "generator";
	/**
	 * SCHEME and TERM are used as attribute names on category elements, not as tag names.
	 */
	public static final String ATOM_TAG_SCHEME = "scheme";
	public static final String ATOM_TAG_TERM = "term";
	public static final String ATOM_TAG_LINKALTERNATE = "link_alternate";
	public static final String ATOM_TAG_LINKEDIT = "link_edit";
	public static final String ATOM_TAG_LINKEDITMEDIA = "link_editmedia";
	public static final String ATOM_TAG_CONTROL = "control";
	public static final String ATOM_TAG_DRAFT = "draft";
	public static final String ATOM_ATTRIBUTE_CONTENTSRC = "content_src";
	public static final String ATOM_ATTRIBUTE_CONTENTTYPE = "content_type";
}

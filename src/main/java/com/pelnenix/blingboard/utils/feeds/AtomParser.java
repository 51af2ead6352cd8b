/*
 * Parses an Atom XML stream into a Feed object graph using SAX. parseFeed resets the handler
 * fields and runs the parser with this object as the handler. SAX then calls startElement,
 * characters and endElement in document order. startElement creates Feed, Entry, Author,
 * Contributor and Category objects and reads attributes. characters collects element text, and
 * endElement copies that text, trimmed, into whichever object is open. iHierarchicalLevel decides
 * which object a tag belongs to, and because all these fields are shared across callbacks, one
 * instance must not parse two streams at the same time.
 */
package com.pelnenix.blingboard.utils.feeds;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Atom <feed> parser for Android, based on SAX.
 */

public class AtomParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private Feed feed = null;
	/**
	 * Characters collected since the last end tag handled inside the feed; endElement clears it
	 * after each such tag.
	 */
	private String text = null;
	/**
	 * Entry now open: set when an entry element starts and nulled when it ends. Entry-level values
	 * are written to it.
	 */
	private Entry entry = null;
	/**
	 * Author now open, for the feed or for an entry. Name and email end tags write into it only
	 * while it is non-null, and its own end tag sets it back to null.
	 */
	private Author author = null;
	/**
	 * Plays the same role as author, for an entry contributor.
	 */
	private Contributor contributor = null;
	/**
	 * The level rises only on the specific start tags handled below and falls only on their
	 * matching end tags, so unrecognised nested elements leave it unchanged and their children are
	 * handled at the parent's level.
	 */
	private int iHierarchicalLevel = 0; // 0=root, 1=feed, 2=entry or feed author, 3=entry author/contributor/control 

	// ===========================================================
	// Constructors
	// ===========================================================

	public AtomParser() {
	}

	// ===========================================================
	// Methods
	// ===========================================================
	public Feed parseFeed(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		// Resetting these fields lets one instance be reused. If feed were not cleared, a document
		// without a feed root would return the previous result.
		text = "";
		iHierarchicalLevel = 0;
		feed = null;
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // When no factory is obtained the method returns null, the same result as a document whose
        // root is not a feed element.
        if (spf!=null) {
        	// Without namespace processing SAX gives empty local names, which match no tag below.
        	spf.setNamespaceAware(true);
        	// do not resolve external entities
        	try {
        		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	} catch (Exception e) {}
        	SAXParser sp = spf.newSAXParser();
        	// Parsing runs synchronously, so when parse returns every callback below has run and
        	// feed is complete, or still null if the root was not feed. Malformed XML surfaces as
        	// SAXException to the caller.
        	sp.parse(in, this);
        	return feed;
        }
		return null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Only a feed root starts the model. Any other root leaves feed null and the level at 0,
		// so endElement records nothing for the whole document.
		if (iHierarchicalLevel==0) {
			// Empiezo new Feed
			if (localName.equalsIgnoreCase(Constants.ATOM_TAG_FEED)) {
				feed = new Feed();
				iHierarchicalLevel++;
			}
		} else if (iHierarchicalLevel==1) {
			// Empiezo new entry
			if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ENTRY)) {
				entry = new Entry();
				// The entry is added to the feed as soon as it starts, so it is already in the
				// list before its children are read.
				feed.entries.add(entry);
				iHierarchicalLevel++;
			// Propiedades de feed: category
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CATEGORY)) {
				
			// Propiedades de feed: author
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_AUTHOR)) {
				// A feed author moves the level to 2, where its name and email end tags are
				// matched and copied into this author.
				author = new Author();
				feed.author = author;
				iHierarchicalLevel++;
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_TITLE)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ID)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LINK)) {
				// Only links that have a rel attribute are kept. A rel other than the five handled
				// is ignored, and a missing href stores null for that rel.
				String link = attributes.getValue("href");
				String rel = attributes.getValue("rel");
				if(rel != null)
				{
					if (rel.equalsIgnoreCase("self"))
						feed.link = link;
					else if (rel.equalsIgnoreCase("next"))
						feed.link_next = link;
					else if (rel.equalsIgnoreCase("previous"))
						feed.link_previous = link;
					else if (rel.equalsIgnoreCase("first"))
						feed.link_first = link;
					else if (rel.equalsIgnoreCase("last"))
						feed.link_last = link;
				}

			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_SUBTITLE)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LANG)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_RIGHTS)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EDITED)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_GENERATOR)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ICON)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LOGO)) {
				
			}
		} else if (iHierarchicalLevel==2) {
			// Propiedades de entry: category
			if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CATEGORY)) {
				// Each category element builds a new Category from its attributes and replaces
				// entry.category, so an entry keeps only its last category.
				Category category = new Category();
				String scheme = attributes.getValue(Constants.ATOM_TAG_SCHEME);
				String label = attributes.getValue("label");
				String term = attributes.getValue(Constants.ATOM_TAG_TERM);
				
				category.label = label;
				category.scheme = scheme;
				category.term = term; 
				
				entry.category = category;
				
			// Propiedades de entry: author
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_AUTHOR)) {
				// An entry author moves the level to 3, where its name and email end tags are
				// read.
				author = new Author();
				entry.author = author;
				iHierarchicalLevel++;
			// Propiedades de entry: contributor
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CONTRIBUTOR)) {
				contributor = new Contributor();
				entry.contributor = contributor;
				iHierarchicalLevel++;
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_TITLE)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ID)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LINK)) {
				String rel = attributes.getValue("rel");
				String link = attributes.getValue("href");
				if (rel!=null) {
					if (rel.equalsIgnoreCase("edit"))
						entry.link_edit = link;
					else if (rel.equalsIgnoreCase("edit-media"))
						entry.link_editmedia = link;
					else if (rel.equalsIgnoreCase("alternate"))
						entry.link_alternate = link;
					else if (rel.equalsIgnoreCase("related"))
						entry.link_related = link;
				}
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EDITED)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_SUMMARY)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CONTENT)) {
				// src and type are attributes and are kept only when present; the element's text
				// becomes entry.content when the element ends.
				String contentsrc = attributes.getValue("src");
				if (contentsrc!=null) {
					entry.content_src = contentsrc;
				}
				String contenttype = attributes.getValue("type");
				if (contenttype!=null) {
					entry.content_type = contenttype;
				}
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_PUBLISHED)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_NAME)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EMAIL)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CONTROL)) {
				// control raises the level so that its draft child is read at level 3.
				iHierarchicalLevel++;
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_UPDATED)) {
				
			}
		} else if (iHierarchicalLevel==3) {
			// author name and email are stored when their elements end
			if (localName.equalsIgnoreCase(Constants.ATOM_TAG_NAME)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EMAIL)) {
				
			} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_DRAFT)) {
				
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Nothing is recorded until a feed root has been seen, and text is cleared only inside
		// this block.
		if (feed!=null) {
			if (iHierarchicalLevel==0) {
				;
			} else if (iHierarchicalLevel==1) {
				// category
				if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CATEGORY)) {
					
				// author
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_AUTHOR)) {
					author = null;
					// Closing the feed author returns to level 1, so later tags are treated as
					// feed properties again.
					iHierarchicalLevel--;
				// Propiedades de feed: title
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_TITLE)) {
					// text holds everything read since the previous end tag, whitespace included.
					// For an id element followed by a newline, two spaces and a title element
					// containing T, text here is the newline, the two spaces and T, and trim
					// reduces it to T.
					feed.title = text.trim();
				// Propiedades de feed: id
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ID)) {
					feed.id = text.trim();
				// Propiedades de feed: link
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LINK)) {
					
				// subtitle
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_SUBTITLE)) {
					feed.subtitle = text.trim();
				// lang
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LANG)) {
					feed.lang = text.trim();
				// rights
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_RIGHTS)) {
					feed.rights = text.trim();
				// modified (Date)
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EDITED)) {
					feed.updated = text.trim();
				// generator
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_GENERATOR)) {
					feed.generator = text.trim();
				// icon
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ICON)) {
					feed.icon = text.trim();
				// logo
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LOGO)) {
					feed.logo = text.trim();
				// close feed
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_FEED)) {
					// Back at level 0 after the feed closes, so any later end tag matches nothing.
					iHierarchicalLevel--;
				}			
				
			} else if (iHierarchicalLevel==2) {
				// close entry
				if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ENTRY)) {
					// Clearing entry marks that no entry is open; the entry object itself stays in
					// feed.entries.
					entry = null;
					iHierarchicalLevel--;
				// Propiedades de entry: category
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CATEGORY)) {
					
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_AUTHOR)) {
					// Reached when a feed author closes, because a feed author's children are read
					// at level 2; an entry author closes at level 3 instead.
					author = null;
					iHierarchicalLevel--;
				// Propiedades de entry: contributor
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CONTRIBUTOR)) {
					contributor = null;
					iHierarchicalLevel--;
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_TITLE)) {
					entry.title = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_ID)) {
					entry.id = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_LINK)) {
					
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EDITED)) {
					entry.updated = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_SUMMARY)) {
					entry.summary = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CONTENT)) {
					entry.content = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_PUBLISHED)) {
					entry.published = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_UPDATED)) {
					entry.edited = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_NAME)) {
					// At this level these name and email tags are children of a feed author.
					if (author!=null)
						author.name = text.trim();
					if (contributor!=null)
						contributor.name = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EMAIL)) {
					if (author!=null)
						author.email = text.trim();
					if (contributor!=null)
						contributor.email = text.trim();
				} 
			} else if (iHierarchicalLevel==3) {
				if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CATEGORY)) {
					
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_AUTHOR)) {
					author = null;
					iHierarchicalLevel--;
				// Propiedades de entry: contributor
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CONTRIBUTOR)) {
					contributor = null;
					iHierarchicalLevel--;
				// Cierra control
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_CONTROL)) {
					// Closing control returns to level 2; its draft child was already stored when
					// it ended.
					iHierarchicalLevel--;
				// keep author name and contributor
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_NAME)) {
					// Both checks can be true only if an author and a contributor are open at
					// once; normally only the one being read is non-null.
					if (author!=null)
						author.name = text.trim();
					if (contributor!=null)
						contributor.name = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_EMAIL)) {
					if (author!=null)
						author.email = text.trim();
					if (contributor!=null)
						contributor.email = text.trim();
				} else if (localName.equalsIgnoreCase(Constants.ATOM_TAG_DRAFT)) {
					// The draft text is stored trimmed, as a string, with no conversion to a
					// boolean.
					entry.control_draft = text.trim();
				} 
			}
			// Clearing after each end tag limits every value to the text read since the previous
			// end tag; without it, values would run together.
			text = "";
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// assigned.
		text = text + new String(ch, start, length);
	}
	
}

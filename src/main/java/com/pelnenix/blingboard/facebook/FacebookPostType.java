package com.pelnenix.blingboard.facebook;

/**
 * Enum declaring all possible post types which can be returned from Facebook.
 */
public enum FacebookPostType {
	/**
	 * Declaration order fixes ordinal() and the order of values().
	 */
	Video, Picture, Link, Status, General, CheckIn, Unknown
}

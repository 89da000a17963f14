package com.melnefen.newad.core.model;

/**
 * One ad of the feed. id is a decimal number as a string.
 */
public class AdItem {

	public String id;
	public String title;
	public String content;
	public String iconUrl;
	public int style;
	public boolean preload;
	/**
	 * Same values as AdStorage's status column: 1 for to be shown, STATUS_SHOWN once shown.
	 */
	public int status;
}

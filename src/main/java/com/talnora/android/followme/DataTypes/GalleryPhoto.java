package com.talnora.android.followme.DataTypes;

/**
 * One photo of the show's picture gallery ({server}/{abbr}/pictures/json "images" entry).
 */
public class GalleryPhoto {
	public String id;
	public String rawId;
	public String service;
	public String caption;
	public String thumbnail;
	public String fullImage;
	public String originalUrl;
	public int width;
	public int height;
}

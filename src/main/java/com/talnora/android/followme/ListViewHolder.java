/*
 * Holds a list row's child views so a row's tag can return them on reuse; LibraryListAdapter fills
 * listTitle, listCaption, listImage and arrow.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListViewHolder {
	
	/**
	 * Same role for section header rows: a background image and a title.
	 */
	public static class ListHeaderViewHolder{
		ImageView headerBackground;
		TextView headerView;
		
	}	
	
	LinearLayout associatedObjectButton;
	TextView associatedObjectButtonTitle;
	
	TextView listTitle;
	TextView listCaption;
	TextView listDate;
	ImageView listImage;
	ImageView listImage2;
	ImageView arrow;
	ImageView adornmentNotes;
	ImageView adornmentPdf;
	ImageView adornmentEvent;
	ImageView adornmentEvernote;
	ImageView adornmentVideo;
	ImageView adornmentTimestamp;
	ProgressBar progressBar;
	Object data;
	
	
}

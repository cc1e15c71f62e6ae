/*
 * Feeds a list view from a QueryResults cursor, showing column 1 as each row's title and returning
 * column 0 as the row id. Each call moves the shared cursor to the requested position before
 * reading, so its position is whatever the last call left. New rows take their layout from
 * ListUtils and, when an icon path was given, load the disclosure icon once through the shared
 * ImageLoader.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuQueryAdapter extends BaseAdapter {
	Context context;
	QueryResults cursor;
	String disclosureIconPath;
	ImageLoader imageLoader;
	DisplayImageOptions displayImageOptions;
	
	public MenuQueryAdapter(Context context, QueryResults cursor, String disclosureIconPath) {
		super();
		this.context = context;
		this.cursor = cursor;
		this.disclosureIconPath = disclosureIconPath;
		this.imageLoader = ImageLoader.getInstance();
		this.displayImageOptions = ListUtils.getListDisplayImageOptions();
	}
	
	public int getCount() { return cursor.getCount();}
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		return cursor.getString(1); 
	}
	public long getItemId(int position) {
		cursor.moveToPosition(position);
		return cursor.getLong(0); 
	}
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = ListUtils.getMenuLayout(context);
            
            if(disclosureIconPath != null){
	            ImageView disclosureIcon = (ImageView) v.findViewById(R.id.arrow);
	            imageLoader.displayImage(disclosureIconPath, disclosureIcon, displayImageOptions);
            }
        } else v = convertView;

		cursor.moveToPosition(position);
		
        TextView text = (TextView)v.findViewById(R.id.list_complex_title);
	    text.setText(cursor.getString(1));
        
        return v;
    }
}

/*
 * Builds list rows and drop-down rows with ArrayAdapter's own inflation and binding. It then
 * passes each view through format, which applies the theme's text size limits.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter whose item and drop-down texts follow the theme's list font size limits.
 */
public class FormattedListArrayAdapter<T> extends ArrayAdapter<T> {

	public FormattedListArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return format(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return format(super.getDropDownView(position, convertView, parent));
	}

	/**
	 * A row whose root view is not a TextView, such as a layout that wraps the text, is returned
	 * with no limits applied.
	 */
	private View format(View view) {
		if (view instanceof TextView) {
			ListUtils.enforceTextSizeLimits(getContext(), (TextView) view);
		}
		return view;
	}
}

package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;

/**
 * Binds the columns "from" of each result row to the text views "to" of the row layout, in the
 * way of SimpleCursorAdapter, with the theme's list font size limits applied. The item id is the
 * "_id" column when the results have one.
 */
public class FormattedListCursorAdapter extends BaseAdapter {
	private final Context ctx;
	private final int layout;
	/**
	 * The adapter never closes results. When they are null, the list shows no rows.
	 */
	private final QueryResults results;
	private final String[] from;
	private final int[] to;

	public FormattedListCursorAdapter(Context context, int layout, QueryResults results, String[] from, int[] to) {
		this.ctx = context;
		this.layout = layout;
		this.results = results;
		this.from = from;
		this.to = to;
	}

	public int getCount() {
		return results != null ? results.getCount() : 0;
	}

	public Object getItem(int position) {
		results.moveToPosition(position);
		// Returns the shared results moved to this row, not a copy. The next move changes what it
		// points at.
		return results;
	}

	public long getItemId(int position) {
		int idColumn = results.getColumnIndex("_id");
		if (idColumn >= 0 && results.moveToPosition(position)) {
			return results.getLong(idColumn);
		}
		// Without an _id column, or for a position past the end, the position serves as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(ctx).inflate(layout, parent, false);
		results.moveToPosition(position);
		// from and to are paired by index. Entries beyond the shorter array are ignored.
		for (int i = 0; i < from.length && i < to.length; i++) {
			TextView text = (TextView) row.findViewById(to[i]);
			int column = results.getColumnIndex(from[i]);
			if (text != null && column >= 0) {
				String value = results.getString(column);
				// A NULL value shows as empty text, which also clears a recycled row's earlier
				// value.
				text.setText(value != null ? value : "");
				ListUtils.enforceTextSizeLimits(ctx, text);
			}
		}
		return row;
	}
}

/*
 * Binds a JSON array of tweet rows to list rows that show the avatar, user name, text and relative
 * time. The fields of each row are read from the element's "value" object. The row background
 * comes from the "row" object of the default list metrics. Tapping the avatar opens a detail
 * fragment for the user's profile page.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterAdapter extends BaseAdapter {

	private LayoutInflater inflater;
    JSONArray rows;
    Context ctx;
    ImageLoader imageLoader;
    JSONObject listMetrics;
    JSONObject rowParams;    
	/**
	 * Parses server times written as date, time and a numeric zone offset, for example "...
	 * 12:30:00 +0000".
	 */
	SimpleDateFormat serverFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss Z");
        	
	public TwitterAdapter(Context context, JSONArray rows, ImageLoader imageLoader) {
		inflater = LayoutInflater.from(context);
		this.ctx = context;
		this.rows = rows;
		this.imageLoader = imageLoader;
		this.listMetrics = SyncEngine.getListMetrics(context, "default");
		// rowParams is null when the default list metrics have no "row" object.
		this.rowParams = listMetrics.optJSONObject("row");
	}
	
	@Override
	public int getCount() {
		return this.rows.length();
	}

	@Override
	public Object getItem(int position) {
		return this.rows.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ListViewHolder holder;

		// New rows get a holder storing their four views, kept in the view tag so recycled rows
		// skip the lookups. Color.parseColor throws on a string it cannot parse, so the theme must
		// supply a valid background color.
		if (convertView == null) {
			holder = new ListViewHolder();
			convertView = inflater.inflate(R.layout.twitter_row, null);
			
			convertView.setBackgroundColor(Color.parseColor(
					rowParams.optString("background-color")));
			
			holder.listImage = (ImageView)convertView.findViewById(R.id.user_picture);
			holder.listTitle = (TextView)convertView.findViewById(R.id.user);
			holder.listCaption = (TextView)convertView.findViewById(R.id.tweet);
			holder.listDate = (TextView) convertView.findViewById(R.id.tweet_date);
			
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		// Every element must be an object with a "value" object; otherwise currentRow is null.
		JSONObject currentRow = rows.optJSONObject(position).optJSONObject("value");

		imageLoader.displayImage(currentRow.optString("from_user_profile_image"), holder.listImage);
		// The row's JSON is stored on the image, so the listener reads whichever row the recycled
		// view currently shows.
		holder.listImage.setTag(currentRow);
		holder.listImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				JSONObject tag = (JSONObject)v.getTag();
				String username = tag.optString("from_user");
				TimedFragment f = new TwitterDetailFragment();
				Bundle extras = new Bundle();
				extras.putString("title", SyncEngine.localizeString(ctx, "Twitter") + " - " + username);
				extras.putString("url", "http://twitter.com/" + username);
				f.setArguments(extras);
				// Navigation happens only when the context is a PanesActivity.
				if (ctx != null && ctx instanceof PanesActivity) {
					((PanesActivity) ctx).addFragment(f);
				}
			}
		});
		holder.listTitle.setText(currentRow.optString("from_user"));
		holder.listCaption.setText(currentRow.optString("text"));
		
        // The time is shown relative to now. If parsing fails, the error is printed and a recycled
        // row keeps its previous date text.
        try {
            holder.listDate.setText(DateUtils.getRelativeTimeSpanString(serverFormat.parse(currentRow.optString("date")).getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        } 
		
		// Size limits are applied after the text is set, so they act on the current content.
		ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
		ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
		
		return convertView;
	}

}

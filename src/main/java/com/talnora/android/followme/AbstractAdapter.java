/*
 * Backs a list view with rows built from maps that hold a server id and a title, showing each as a
 * title with a bookmark star and a disclosure arrow. The constructor reads list metrics and theme
 * resource paths once, and getView reuses them for every row. getView either inflates a new row
 * and caches its child views in a holder stored as the view's tag, or pulls that holder back from
 * a recycled row. The star image follows the bookmark state in UserDatabase, and tapping it
 * toggles that state and redraws the star through setUpButtons.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AbstractAdapter extends BaseAdapter {
	/**
	 * Static, so every adapter instance shares it, and each new adapter replaces the context the
	 * others use.
	 */
	static Context ctx;
	List <Map<String, String>> items;
	public static final String ITEM_SERVERID = "serverId";
	public static final String ITEM_TITLE = "title";
	LayoutInflater mLayoutInflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	String bookmarkIconPath;
	String bookmarkIconActivePath;
	String disclosureIconPath;
	int listItemMaxTitleLines;
	JSONObject listMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;
	int buttonSize, disclosureSize;

	public AbstractAdapter(Context context, List<Map<String, String>> items) {
		ctx = context;
		mLayoutInflater = LayoutInflater.from(ctx);
		this.items = items;
		listMetrics = SyncEngine.getListMetrics(ctx, "default");
		tableMetrics = listMetrics.optJSONObject("table");
		rowMetrics = listMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		bookmarkIconPath  = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-star");
		bookmarkIconActivePath  = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-selected-star");
		disclosureIconPath = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-disclosure");
		// The theme value is parsed as an integer, so a non-numeric value makes parseInt throw
		// NumberFormatException during construction.
		listItemMaxTitleLines = Integer.parseInt(SyncEngine.getThemeResourceUrl(ctx, "list-item-max-title-lines-abstracts"));
		
		buttonSize = Utils.dpToPx(ctx, 30);	
		// Falls back to 16 dp when the table metrics have no "disclosure-icon-size" entry.
		disclosureSize = Utils.dpToPx(ctx, tableMetrics.optInt("disclosure-icon-size", 16));	

	}

	/**
	 * Reads the stored bookmark state each call, so calling it again after a toggle refreshes the
	 * star.
	 */
	public void setUpButtons(ImageView bookmarkButton, String abstractId) {
	
		if (UserDatabase.isAbstractBookmarked(ctx, abstractId)) {
			imageLoader.displayImage(bookmarkIconActivePath, bookmarkButton, imageDisplayOptions);
		} else {
			imageLoader.displayImage(bookmarkIconPath, bookmarkButton, imageDisplayOptions);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		Map<String, String> map = items.get(position);
		final String abstractId = map.get(ITEM_SERVERID);
		final String name = map.get(ITEM_TITLE);

		View view = convertView;
		ListViewHolder holder;
		// Sizing and the arrow image are applied only to newly inflated rows; recycled rows keep
		// them and only need their text and star refreshed.
		if (view == null) {
			view = ListUtils.getListLayout(ctx);
			holder = new ListViewHolder();

			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
			holder.listImage = (ImageView) view.findViewById(com.facebook.android.R.id.button);
			holder.adornmentPdf = (ImageView) view.findViewById(R.id.adornmentPdf);
			holder.adornmentVideo = (ImageView) view.findViewById(R.id.adornmentVideo);
			holder.arrow = (ImageView) view.findViewById(R.id.arrow);
			
			holder.listImage.setVisibility(View.VISIBLE);
			imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions); 


			// The cast requires the button's parent to be a LinearLayout, otherwise
			// ClassCastException is thrown.
			LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)holder.listImage.getLayoutParams();
			buttonParams.width = buttonSize;
			buttonParams.height = buttonSize;
			holder.listImage.setLayoutParams(buttonParams);

			LinearLayout.LayoutParams disclosureParams = (LinearLayout.LayoutParams)holder.arrow.getLayoutParams();
			disclosureParams.width = disclosureSize;
			disclosureParams.height = disclosureSize;
			holder.arrow.setLayoutParams(disclosureParams);
			
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		TextView abstractName = holder.listTitle;
		final ImageView button = holder.listImage;
		final View parent = (View) button.getParent();
		if (parent != null) {
		    // Widen the bookmark button's touch area horizontally
		    parent.post( new Runnable() {
		        @Override
				public void run() {
		            // Runs after layout so the hit rect has real bounds; for example, a button
		            // spanning 100 to 130 px gets a touch area from 93 to 137 px.
		            Rect r = new Rect();
		            button.getHitRect(r);
		            r.right += 7;
		            r.left -= 7;
		            parent.setTouchDelegate( new TouchDelegate( r , button));
		        }
		    });
		}

		ListUtils.setMaxLinesParams(view, holder.listTitle, listItemMaxTitleLines);
		abstractName.setText(name);
		abstractName.setEllipsize(TextUtils.TruncateAt.END);
		
		setUpButtons(button, abstractId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The database toggle must come before setUpButtons so the star is redrawn from
				// the new state rather than the old one.
				FMPanesActivity.onAbstractBookmarkToggled(ctx, abstractId, null);
				UserDatabase.toggleAbstractBookmark(ctx, name, abstractId);
				setUpButtons(button, abstractId);
			}
		});

		return view;
	}

}

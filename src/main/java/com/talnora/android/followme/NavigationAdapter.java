/*
 * Builds the list cells for a navigation menu whose items are string resource ids. Each cell's
 * caption is the localized text of its string. A fixed switch maps known ids to an icon drawable,
 * and an id with no case keeps whatever image the inflated layout has.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

public class NavigationAdapter extends  ArrayAdapter<Integer>{

	private Context context;
	public NavigationAdapter(Context context, Integer[] values) {
		// R.id.caption is passed where ArrayAdapter expects a resource id. Because getView is
		// overridden, the base class never builds views from it.
		super(context, R.id.caption,values);

		// The context is kept for the text-size check at the end of getView.
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// convertView is ignored; a new cell is always inflated.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View button = inflater.inflate(R.layout.navigation_button, null);
		TextView caption = (TextView)button.findViewById(R.id.caption);
		// getItem returns a string resource id. Its text is looked up and then passed to
		// SyncEngine.localizeString, so R.string.schedule shows the localized form of its string.
		caption.setText(SyncEngine.localizeString(getContext(), getContext().getString(getItem(position))));
		ImageView img = (ImageView)button.findViewById(com.evernote.androidsdk.R.id.image);

		// R.string.friends and R.string.exhibitors both use the attendees drawable.
		switch (getItem(position)){
			case R.string.show_dailies:
				img.setImageResource(R.drawable.show_dailies);
				break;
			case R.string.show_documents:
				img.setImageResource(R.drawable.show_docs);
				break;
			case R.string.entertainment:
				img.setImageResource(R.drawable.entertainment);
				break;
			case R.string.videos:
				img.setImageResource(R.drawable.videos);
				break;
			case R.string.photos:
				img.setImageResource(R.drawable.images);
				break;
			case R.string.speakers:
				img.setImageResource(R.drawable.speakers);
				break;
			case R.string.alerts:
				img.setImageResource(R.drawable.alerts);
				break;
			case R.string.maps:
				img.setImageResource(R.drawable.maps);
				break;
			case R.string.downloads:
				img.setImageResource(R.drawable.downloads);
				break;
			case R.string.library:
				img.setImageResource(R.drawable.books);
				break;
			case R.string.events:
				img.setImageResource(R.drawable.events);
				break;
			case R.string.press_center:
				img.setImageResource(R.drawable.broadcast);
				break;
			case R.string.friends:
				img.setImageResource(R.drawable.attendees);
				break;
			case R.string.exhibitors:
				img.setImageResource(R.drawable.attendees);
				break;
			case R.string.localbusinesses:
				img.setImageResource(R.drawable.highrise);
				break;
			case R.string.twitter:
				img.setImageResource(R.drawable.twitter);
				break;
			case R.string.news:
				img.setImageResource(R.drawable.rss);
				break;
			case R.string.schedule:
				img.setImageResource(R.drawable.schedule);
				break;
		}

		button.requestLayout();
		// The size limits are applied to the caption after its final text has been set.
		ListUtils.enforceTextSizeLimits(context, caption);
		return button;
	}
}

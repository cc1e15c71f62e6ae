/*
 * Shows live coupon ads, sorted by vendor name, as a list of banner images and opens a destination
 * when one is tapped. onActivityCreated calls init, which starts a background task. That task
 * reads the ads table into the shared ads field. Its UI-thread completion wraps that list in an
 * adapter and registers the click listener. onItemClick looks up the same list by position to
 * build the URI it launches, so the listener is only attached once the list exists.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.AdEngine.Ad;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpecialOffersFragment extends TimedFragment implements OnItemClickListener {
	public static final String TAG = "SpecialOffersFragment";

	List<Ad> ads;
	
	public SpecialOffersFragment() {
		super();
		fragmentTag = TAG;
	}
	
	/**
	 * Returns null when no live coupon row exists, so no fragment is created for an empty offers
	 * screen.
	 */
	public static TimedFragment handleSpecialOffersAction(Context ctx, HashMap<String,String> parameters) {
		String query = "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1";
		if (AdEngine.queryHasResults(ctx, query, null)) {
			return new SpecialOffersFragment();
		}
		else {
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitors_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Special Offers");
		
		init();
	};

	private class InitializeSpecialOffersTask extends AsyncTask<Void, Void, List<Ad>> {		
		@Override
		protected void onPreExecute() {
			((EditText) findViewById(R.id.searchText)).setVisibility(View.GONE);
			setActionBarTitle(SyncEngine.localizeString(activity, "Special Offers"));
		}

 		@Override
 		protected List<Ad> doInBackground(Void... params) {
			String query = null;
			// The field is assigned, not just a local, because onItemClick later reads it by list
			// position.
			ads = new ArrayList<Ad>();
			Cursor result = null; 		
			try {
				query = "SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, action FROM ads WHERE type = 'coupon' AND live <> 0 ORDER BY upper(vendor)";
				result = AdEngine.getDatabase(activity).rawQuery(query, null);
				while (result.moveToNext()) {
					Ad ad = new Ad();
					// Columns are read in the SELECT's order through a running index, so the
					// column list and these reads must change together.
					int i = 0;
					ad.rowid = result.getLong(i++);
					ad.bannerImageURL = result.getString(i++);
					ad.vendor = result.getString(i++);
					ad.landingPageURL = result.getString(i++);
					ad.exhibitorId = result.getString(i++);
					ad.serverId = result.getString(i++);
					ad.action = result.getString(i++);
					ads.add(ad);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				if (result != null) {
					result.close();
				}
			}
			return ads;
 		}
 		
 		@Override
 		public void onPostExecute(List<Ad> ads) {
 			// Sets the click listener only after the adapter exists, so a tap cannot look up an
 			// index before the list is filled.
 			OffersAdapter adapter = new OffersAdapter(ads);
 			ListView lv = (ListView)findViewById(android.R.id.list);
 			lv.setAdapter(adapter);
 			updateEmptyTextView(adapter);
 			lv.setOnItemClickListener(SpecialOffersFragment.this);
 		}
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Ad ad = ads.get(position);
		if (ad != null) {
			long numCreatives = AdEngine.creativesCount(activity, ad);
			String launchUri = null;
			
			// A landing page or at least one creative sends the tap to the in-app offer screen by
			// server id; otherwise the action string, then the exhibitor id, decides the target.
			if ((ad.landingPageURL != null && ad.landingPageURL.length() > 0) 
					|| numCreatives > 0) {
				launchUri = SyncEngine.urlscheme(activity) + "://offer?offer=" + ad.serverId;
			}
			else {
				if (ad.action != null && ad.action.length() > 0) {
					// An action with its own scheme is used as is, unless its host is an installed
					// show and it carries a url parameter. In that case that url is opened
					// directly.
					if (ad.action.contains("://")) {
						Uri u = Uri.parse(ad.action);
						//see what the action was
						if (ShellUtils.isShowInstalled(activity, u.getHost())) {
							//check for a url parameter, if its there then use it as the ad url
							String url = u.getQueryParameter("url");
							if (url != null) {
								PanesURILauncher.launchUri(activity, Uri.parse(url), this);
								return;
							}
						}
						//this is some kind of custom deeplink
						launchUri = ad.action;
					}
					else {
						// A bare action such as "map" becomes "<app scheme>://map".
						launchUri = SyncEngine.urlscheme(activity) + "://" + ad.action;
					}
				}
				else if (ad.exhibitorId != null && ad.exhibitorId.length() > 0) {
					launchUri = SyncEngine.urlscheme(activity) + "://exhibitor?exhibitor=" + ad.exhibitorId + "&ad=" + ad.serverId;
				}
				else {
					// An ad with no landing page, creatives, action or exhibitor does nothing when
					// tapped.
					return;
				}
			}
			
			launchUri = removePosition(launchUri);	
			PanesURILauncher.launchUri(activity, Uri.parse(launchUri), this);
		}
	}

	private void init () {
		new InitializeSpecialOffersTask().execute();
	}

	/**
	 * Some layouts may have no empty-state view, so the lookup is checked before the visibility is
	 * changed.
	 */
	private void updateEmptyTextView(ListAdapter list) {
		if (findViewById(android.R.id.empty) != null) {
			if (list == null || list.getCount() == 0) {
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			}    
			else {
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
		}
	}
	private String removePosition(String launchUri) {
		if(launchUri.endsWith("?position=right")) {
			launchUri = launchUri.replace("?position=right","");
		}
		if(launchUri.endsWith("?position=left")) {
			launchUri = launchUri.replace("?position=left","");
		}
		return launchUri;
	}
	
	private class OffersAdapter extends BaseAdapter {

		List<Ad> ads;
		
		public OffersAdapter (List<Ad> ads) {
			this.ads = ads;
		}

		public int getCount() {
			return ads.size();
		}

		public Object getItem(int i) {
			return ads.get(i);
		}

		public long getItemId(int i) {
			return ads.get(i).rowid;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ListViewHolder holder;

			// Reused rows keep their ImageView in the tag, so inflation and lookup happen only for
			// new rows.
			if (view == null) {
				LayoutInflater vi = LayoutInflater.from(activity);
				view = vi.inflate(R.layout.special_offer_list_row, null);
				holder = new ListViewHolder();
				holder.listImage = (ImageView)view.findViewById(R.id.imageView1);
				holder.listImage.setAdjustViewBounds(true); // set image to respect aspect ratio
				view.setTag(holder);
			}
			else {
				holder = (ListViewHolder) view.getTag();
			}

			Ad ad = ads.get(position);
			Bitmap bmp = ImageCaching.imageForURL(view.getContext(), ad.bannerImageURL, true);
			bmp.setDensity(72);
			holder.listImage.setImageBitmap(bmp);

			return view;
		}
	}
}

/*
 * Shows the list of locations that have at least one exhibitor booth, plus an "all exhibitors"
 * row, and opens an ExhibitorsListFragment for the chosen entry. onActivityCreated starts
 * InitializeExhibitorLocationsTask. Its background step loads the menu metrics, the image loader
 * settings, the disclosure icon URL and the places from the database into fields, and builds an
 * ExhibitorLocationsAdapter over the places. Its post-execute step attaches that adapter and
 * styles the header views. The first visible row is saved in onPause and restored the next time
 * the list is filled.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONObject;

public class ExhibitorLocationsFragment extends TimedFragment implements 
	AdapterView.OnItemClickListener, View.OnClickListener {
	
	public static final String TAG = "ExhibitorLocationsFragment";
	/**
	 * First visible list row, saved in onPause and restored once by the task; 0 means there is
	 * nothing to restore.
	 */
	int scrollPosition = 0;
	

	/**
	 * Filled by the background task; rowMetrics is the "row" object of the default menu metrics
	 * and is used for row separators and the disclosure icon.
	 */
	JSONObject menuMetrics;
	JSONObject rowMetrics;
	
	/**
	 * Theme resource URL of the arrow icon, shared by every list row and by the all-exhibitors
	 * button.
	 */
	String disclosureIconPath;
	
	/**
	 * Assigned in doInBackground before the adapter is created, so getView can use them once the
	 * list draws.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions; 
	
	public ExhibitorLocationsFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.exhibitor_locations);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Exhibitor Locations");
		
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Save scroll position
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// onPostExecute reads this back when the fragment is shown again.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	
	private void init() {
		new InitializeExhibitorLocationsTask().execute();
	}

	/**
	 * The id comes from getItemId, which is the places rowid read by the query, so the exhibitor
	 * list receives the tapped location as "locationId".
	 */
	public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
		TimedFragment f = new ExhibitorsListFragment();
		Bundle args = new Bundle();
		args.putLong("locationId", id);
		f.setArguments(args);
		launchFragment(f);
	}
	
	public void onClick(View v) {
		// With no arguments the exhibitor list is opened without a location filter.
		launchFragment(new ExhibitorsListFragment());
	}
	
	protected void launchFragment(TimedFragment f) {
		// Does nothing when the fragment has no activity or the activity is not a
		// FragmentLauncher.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity)activity).addFragment(this, f);
		}
	}
	
	/**
	 * Serves one row per Place, in the order the query returned them, using the place name as text
	 * and its rowid as item id.
	 */
	public class ExhibitorLocationsAdapter extends BaseAdapter {
		
		ArrayList<Place> locations;
		
		Context ctx;
		
		public ExhibitorLocationsAdapter(Context ctx, ArrayList<Place> locations) {
			this.locations = locations;
			this.ctx = ctx;
		}
		
		public int getCount() {
			return locations.size();
		}

		public Object getItem(int position) {
			return locations.get(position);
		}

		public long getItemId(int position) {
			return locations.get(position).id;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
	        
	        ListViewHolder holder;
	        // A row is built only when there is no recycled view; the holder keeps its child views
	        // so later calls skip the lookups.
	        if (v == null) {
		        
	        	v = ListUtils.getMenuLayout(ctx);
	            
	            holder = new ListViewHolder();
	            
	            holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
	    		
	    		holder.arrow = (ImageView) v.findViewById(R.id.arrow);
	    		// The icon is loaded only for new rows because every row shows the same icon, and
	    		// recycled rows keep it.
	    		imageLoader.displayImage(disclosureIconPath, holder.arrow, imageDisplayOptions);
	
	            v.setTag(holder);
	            
	        } else {
	            holder = (ListViewHolder) v.getTag();
	        }

	        // Set on every call because a recycled row may still show another place's name.
	        holder.listTitle.setText(locations.get(position).name);
	        
	        return v;
		}

	}
	
	private class InitializeExhibitorLocationsTask extends AsyncTask<Void, Void, ListAdapter> {

		String browseText;
		String allText;
		
		
		boolean launcherSelection = false;
		
		@Override
		protected ListAdapter doInBackground(Void... args) {
			
			Bundle extras = getArguments();
			// The "launcher" key switches the screen to a plain location picker: the title changes
			// and onPostExecute hides the all-exhibitors row and the header.
			launcherSelection = extras != null && extras.containsKey("launcher");
			
			if (launcherSelection) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Locations", "Locations", "Maps"));
			} else {
				setActionBarTitle(SyncEngine.localizeString(activity, "Exhibitors", "Exhibitors", "Exhibitors"));
			}
			
			allText = SyncEngine.localizeString(activity, "All %%Exhibitors%%");
			
			browseText = SyncEngine.localizeString(activity, "Browse by %%Location%%");
			
			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
	        
	        rowMetrics = menuMetrics.optJSONObject("row");
	        
			/*
			 * UNIVERSAL IMAGE LOADER SETUP
			 */
			
			imageLoader = ImageLoader.getInstance();
			
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();				
			
			//Standard path to theme resource information
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, 
					rowMetrics.optString("disclosure-icon-variable"));
			
			ArrayList<Place> locations = new ArrayList<Place>();
        	
            // Picks each place joined to a booth that has a non-null exhibitor; DISTINCT stops a
            // place with many booths from appearing more than once, and upper() makes the name
            // order case-insensitive.
            QueryResults locationCursor = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT places.rowid as _id, places.name as name, places.serverId as serverId FROM places INNER JOIN booths ON places.rowid = booths.placeId INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL ORDER BY upper(name)", null);
            
            while (locationCursor.moveToNext()) {
    			Place place = new Place();
    			
    			place.name = locationCursor.getString(1);
    			// Column 0 is the rowid aliased as _id and column 1 is the name, matching the
    			// SELECT order.
    			place.id = locationCursor.getLong(0);
    			
    			locations.add(place);
			}
			
            return new ExhibitorLocationsAdapter(activity, locations);	
		}

		@Override
		public void onPostExecute(ListAdapter locationsListAdapter) {
			
			Bundle extras = getArguments();
			
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(locationsListAdapter);
			lv.setOnItemClickListener(ExhibitorLocationsFragment.this);
			
			// Restore previous scroll position
			if (scrollPosition > 0) {
				// Offset 0 puts the saved row flush with the top of the list, e.g. a saved value
				// of 5 shows the sixth place first.
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
	        
	        ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));
			
			LinearLayout allExhibitors = (LinearLayout) findViewById(R.id.allButton);
			
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			
			// In launcher mode both header views are hidden, so no click listener or layout is
			// applied to them.
			if (launcherSelection) {
				allExhibitors.setVisibility(View.GONE);
		        
		        groupsHeader.setVisibility(View.GONE);
			} else {
				allExhibitors.setOnClickListener(ExhibitorLocationsFragment.this);
				
		        LinearLayout.LayoutParams menuLayoutPrams;
				 if (allExhibitors.getLayoutParams() != null) {
				 	menuLayoutPrams = (LinearLayout.LayoutParams) allExhibitors.getLayoutParams();
				 } else {
				 	menuLayoutPrams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				 }
				 ListUtils.applyMenuLayout(activity, allExhibitors, menuLayoutPrams);
				
				LinearLayout.LayoutParams layoutParams;
				if (groupsHeader.getLayoutParams() != null) {
					layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
				} else {
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				}
				ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
				
				TextView browse = (TextView) groupsHeader.findViewById(R.id.list_header_title);
				browse.setText(browseText);
				
				int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
				// The header gets the same margin above and below, e.g. a value of 8 gives 8 on
				// each side and none left or right.
				layoutParams.setMargins(0, verticalPadding, 0, verticalPadding);
			
				groupsHeader.setLayoutParams(layoutParams);
			}


			
			// The all-exhibitors row's text and icon are set in both modes, even when the row is
			// hidden.
			TextView title = (TextView) allExhibitors.findViewById(R.id.list_complex_title);
			title.setText(allText);

			ImageView disclosureIcon = (ImageView) allExhibitors.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
		}
	}
	

	
}

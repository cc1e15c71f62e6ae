/*
 * Lists the venue places that hold the user's bookmarked exhibitors. Each row shows how many of a
 * place's booths still need a visit. Every onResume starts a background task that first builds a
 * quoted id list of bookmarked exhibitors from the user database, then one for visited ones. It
 * counts booths per place in the event database for each list and merges the visited counts into
 * the bookmarked rows. The resulting placeList is shared with the adapter, whose row 0 is a fixed
 * instruction header, so data rows are offset by one. Tapping a place opens HitListToVisitFragment
 * for it; handleHitListAction is the static way in from elsewhere.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HitListPlacesFragment extends TimedFragment {
	public static final String TAG = "HitListPlacesFragment";
	/**
	 * Each map holds "numBooths", "placeName" and "placeServerId", plus "numVisited" when the
	 * place has visited exhibitors; it is replaced whole by each refresh.
	 */
	public ArrayList<HashMap<String, String>> placeList;
	String placeId;

	public HitListPlacesFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitors_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Hit List Places");
		View searchText = findViewById(R.id.searchText);
		searchText.setVisibility(View.GONE);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up bookmarks and visits changed on other screens.
		init();
	}

	private class InitHitListPlaces extends AsyncTask<Void, Void, ListAdapter> {

		@Override
		protected ListAdapter doInBackground(Void... params) {

			setActionBarTitle(SyncEngine.localizeString(activity, "hitListPlaces", "Hit List Places"));

			// Counts booths per place that hold at least one bookmarked exhibitor; the joins go
			// from places to booths to booth-exhibitor links to exhibitors.
			String allTaggedQuery = String.format(
					"SELECT count(booths.rowid), places.name, places.serverId " +
							"FROM places " +
							"INNER JOIN booths ON booths.placeId = places.rowid " +
							"INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid " +
							"WHERE exhibitors.serverId IN (%s) " +
							"GROUP BY places.name " +
							"ORDER BY places.sortText COLLATE NOCASE"
							, bookmarkedExhibitorServerIds()
			);

			QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery(allTaggedQuery, null);
			ArrayList<HashMap<String,String>> tempPlaceList = new ArrayList<HashMap<String,String>>();
			while(cursor.moveToNext()) {
				HashMap<String, String> placeInfo = new HashMap<String, String>();
				placeInfo.put("numBooths", cursor.getString(0));
				placeInfo.put("placeName", cursor.getString(1));
				placeInfo.put("placeServerId", cursor.getString(2));
				tempPlaceList.add(placeInfo);
			}

			String visitedTaggedQuery = String.format(
					"SELECT count(booths.rowid), places.name, places.serverId " +
							"FROM places " +
							"INNER JOIN booths ON booths.placeId = places.rowid " +
							"INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid " +
							"WHERE exhibitors.serverId IN (%s) " +
							"GROUP BY places.name " +
							"ORDER BY places.sortText COLLATE NOCASE"
							, visitedExhibitorServerIds()
			);

			// The visited query has the same shape, so its count column gives the visited booths
			// per place.
			cursor = FMDatabase.getDatabase(activity).rawQuery(visitedTaggedQuery, null);
			while(cursor.moveToNext()) {
				String placeServerId = cursor.getString(2);
				for(HashMap<String,String> placeInfo : tempPlaceList) {
					// Places with no visited exhibitors never get "numVisited"; getView treats
					// that as zero visited.
					if(placeServerId.equals(placeInfo.get("placeServerId"))) {
						placeInfo.put("numVisited", cursor.getString(0));
					}
				}
			}
			// Assigned in one step after both queries, so the adapter never sees a half-built
			// list.
			placeList = tempPlaceList;
			return new HitListAdapter();
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			ListView lv = (ListView)findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
					HitListToVisitFragment hitlistToVisitFragment = new HitListToVisitFragment();
					Bundle args = new Bundle();
					// The header occupies position 0 and is disabled, so position 1 maps to
					// placeList index 0.
					args.putString("placeId", placeList.get(position-1).get("placeServerId"));
					hitlistToVisitFragment.setArguments(args);
					addFragment(hitlistToVisitFragment);
				}
			});
			// Shows the first-use help for this screen once the list is on screen.
			helpManager.trigger("ch_tmpl_quicklist_initial");
		}

		public String bookmarkedExhibitorServerIds() {
			Set<String> serverIds = new HashSet<String>();
			Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
			while(c.moveToNext()) {
				// quotes are doubled so the id stays a single SQL literal
				String serverId = c.getString(0);
				// A null id becomes the literal text 'null' rather than SQL NULL.
				serverIds.add("\'" + (serverId == null ? null : serverId.replace("'", "''")) +  "\'");
			}
			c.close();
			// A Set's toString is "[a, b]", so stripping the brackets leaves "'a', 'b'", ready for
			// an IN (...) clause. A HashSet also drops duplicate ids.
			return serverIds.toString().replaceAll("\\[", "").replaceAll("]", "");
		}

		public String visitedExhibitorServerIds() {
			Set<String> serverIds = new HashSet<String>();
			// Only visits to exhibitors that are still bookmarked count, and deleted visit rows
			// are skipped.
			Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT userExhibitorVisits.exhibitorServerId " +
					"FROM userExhibitorVisits " +
					"INNER JOIN userExhibitorTags " +
					"ON userExhibitorVisits.exhibitorServerId = userExhibitorTags.exhibitorServerId " +
					"WHERE userExhibitorVisits.exhibitorServerId IN ( " + bookmarkedExhibitorServerIds() + ") AND " +
					"(userExhibitorVisits.isDeleted = 0 or userExhibitorVisits.isDeleted is null)", null);
			while(c.moveToNext()) {
				String serverId = c.getString(0);
				serverIds.add("\'" + (serverId == null ? null : serverId.replace("'", "''")) +  "\'");
			}
			c.close();
			return serverIds.toString().replaceAll("\\[", "").replaceAll("]", "");
		}
	}

	private void init() {
		new InitHitListPlaces().execute();
	}

	private class HitListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row for the instruction header at position 0.
			return placeList.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return placeList.get(i-1);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public boolean isEnabled(int i) {
			if(i==0) {
				return false;
			}
			return true;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if(view == null) {
				view = ListUtils.getListLayout(activity);
			}
			TextView title = (TextView)view.findViewById(R.id.list_complex_title);
			TextView caption = (TextView)view.findViewById(R.id.list_complex_caption);
			if(i>0) {
				HashMap<String,String> placeInfo = placeList.get(i-1);
				int numberToVisit;
				try {
					// Example: numBooths "5" and numVisited "2" give 3. When numVisited is absent,
					// parsing null throws and the fallback counts every booth as still to visit.
					numberToVisit = Integer.parseInt(placeInfo.get("numBooths")) - Integer.parseInt(placeInfo.get("numVisited"));
				} catch(Exception e) {
					numberToVisit = Integer.parseInt(placeInfo.get("numBooths"));
				}
				title.setText(placeList.get(i-1).get("placeName"));
				title.setGravity(Gravity.NO_GRAVITY);
				caption.setVisibility(View.VISIBLE);
				// %%Booths%% is left inside the text for localizeString to fill in.
				caption.setText(SyncEngine.localizeString(activity,numberToVisit + " Out Of " + placeInfo.get("numBooths") + " %%Booths%% To Visit"));
			} else {
				title.setText(SyncEngine.localizeString(activity, "hitListInstructions", "Your bookmarked exhibitors can be viewed in an easy-to-follow order. Select a map below to begin."));
				title.setSingleLine(false);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setMaxLines(Integer.MAX_VALUE);
				title.setEllipsize(null);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(14);
				// Recycled views are not reset here, so styling that only header rows set stays on
				// them.
				view.setBackgroundColor(Color.LTGRAY);
				caption.setVisibility(View.GONE);
				ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
				arrow.setVisibility(View.GONE);
			}
			return view;
		}
	}

	public static void handleHitListAction(final Activity activity, HashMap<String, String> parameters, Fragment currentFragment) {
		// Any bookmark not marked deleted is enough to open the hit list.
		if (UserDatabase.queryHasResults(activity, "SELECT rowid FROM userExhibitorTags WHERE isDeleted <> 1 OR isDeleted IS NULL", null)) {
			Fragment f;
			// A "placeId" parameter skips the places list and opens that place's to-visit list
			// directly.
			if (parameters.containsKey("placeId")) {
				f = new HitListToVisitFragment();
				Bundle args = new Bundle();
				args.putString("placeId", parameters.get("placeId"));
				f.setArguments(args);
			} else {
				f = new HitListPlacesFragment();
			}
			// Nothing opens when the activity is not a FragmentLauncher.
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(currentFragment, f);
			}
		} else {
			// With no bookmarks the user gets an explanation instead, and the event is logged.
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Hit List"));
			builder.setMessage(SyncEngine.localizeString(activity, "hitListNoExhibitorsInstructions", "The Hit List allows you to find your bookmarked exhibitors in an easy-to-follow order. You must have bookmarked exhibitors in order to use this feature."));
			builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null);
			builder.show();
			UserDatabase.logAction(activity, "Hit List No Exhibitors");
		}
	}
}

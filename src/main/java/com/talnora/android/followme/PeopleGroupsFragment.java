/*
 * Shows a people menu made of a button that opens PeopleListFragment with no arguments, and a list
 * of group names that each open PeopleListFragment with that group's name.
 * InitializePeopleGroupsTask loads theme and menu metrics through initResources and queries the
 * group names in the background. Its onPostExecute then styles the button, the group header and
 * the list on the UI thread and attaches a MenuQueryAdapter. The list's first visible position is
 * saved in onPause and restored after the next load.
 */
package com.talnora.android.followme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class PeopleGroupsFragment extends TimedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "PeopleGroupsFragment";
	/**
	 * Passed as the context to each localizeString call in this class.
	 */
	private static final String CAPTION_CONTEXT = "People";

	Map<String, ThemeVariable> variables; //holds the theme variables for use throughout   
	JSONObject	menuMetrics;  //menu overall options for example "row height" and "table background"
	JSONObject	rowMetrics; //options specifically for a table row
	private DisplayImageOptions imageDisplayOptions;
    private ImageLoader imageLoader;
	
	String disclosureIconPath;
	/**
	 * Index of the first visible row, saved in onPause and applied once after the adapter is set,
	 * then reset. A value of 0 means there is nothing to restore.
	 */
	int scrollPosition = 0;
	
	public PeopleGroupsFragment(){
		super();
		// Sets the inherited fragmentTag to this class's TAG.
		fragmentTag = TAG;
	}

	@Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
        // Delegates to the parent's four-argument overload with the people_groups layout.
        return onCreateView(inflater, container, savedInstanceState, R.layout.people_groups);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("People Groups");
		init();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		// Remembered so that the list rebuilt by the next init can scroll back to the same row.
		scrollPosition = lv.getFirstVisiblePosition();
	}
	

	private void init() {
		new InitializePeopleGroupsTask().execute();
	}
	
	/**
	 * Runs inside the background task and has to finish before onPostExecute, which reads
	 * menuMetrics, rowMetrics, imageLoader and disclosureIconPath.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
    	
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default"); //all menu metrics
		rowMetrics = menuMetrics.optJSONObject("row"); //just row options

		imageLoader = ImageLoader.getInstance();
	    imageDisplayOptions = ListUtils.getListDisplayImageOptions();

	    // The row metrics name a theme variable for the disclosure icon. It is resolved to one
	    // URL, which serves both the button's arrow and the list adapter.
	    disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable")); 
	}
	
	@Override
	public void onClick(View v) {
		// btnAllPeople is the only view given this listener, so this click always opens the people
		// list without a groupName argument.
		addFragment(new PeopleListFragment());
	}
	
    @Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
    	// The adapter's ids are peopleGroups rowIds selected as _id, so the id maps straight back
    	// to its row; for example, id 7 queries rowId 7.
    	QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", new String[]{Long.toString(id)});
    	
    	cursor.moveToFirst();
    	
    	PeopleListFragment peopleListFragment = new PeopleListFragment();
    	
    	Bundle args = new Bundle();
    	args.putString("groupName", cursor.getString(0));
    	peopleListFragment.setArguments(args);
    	
		addFragment(peopleListFragment);
	}
	
	private class InitializePeopleGroupsTask extends AsyncTask<Void, Void, QueryResults> {
		String btnAllPeopleText, browseByGroupText;		
		
		@Override
		protected QueryResults doInBackground(Void... nothing) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Persons", "Persons", CAPTION_CONTEXT));
			initResources();
			
			btnAllPeopleText = SyncEngine.localizeString(activity, "All %%Persons%%", "All %%Persons%%", CAPTION_CONTEXT);
			browseByGroupText = SyncEngine.localizeString(activity, "Browse by %%Group%%", "Browse by %%Group%%", CAPTION_CONTEXT);
			
			// The join to people keeps only groups with at least one person whose hide is not 1,
			// and it drops empty and null names. GROUP BY folds repeated names into one row, and
			// the _id kept is one of the grouped rows, which still carries that groupName.
			QueryResults cursor = FMDatabase.getDatabase(activity).rawQuery("SELECT pg.rowId as _id, pg.groupName FROM peopleGroups pg " +
					"INNER JOIN people p ON pg.personId = p.rowId WHERE p.hide <> 1 AND groupName IS NOT '' AND groupName IS NOT NULL GROUP BY pg.groupName", null);
			
			return cursor;
		}
		
		@Override
		public void onPostExecute(QueryResults cursor){
			LinearLayout.LayoutParams menuLayoutPrams; 
			LinearLayout btnAllPeople = (LinearLayout) findViewById(R.id.btnAllPeople);
			
			// Reuses the view's existing layout params when present, otherwise starting from
			// match-parent width and wrap-content height.
			if(btnAllPeople.getLayoutParams() != null)
				menuLayoutPrams = (LinearLayout.LayoutParams)btnAllPeople.getLayoutParams(); //widthXheight
			else
				menuLayoutPrams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ListUtils.applyMenuLayout(activity, btnAllPeople, menuLayoutPrams);
			
			btnAllPeople.setOnClickListener(PeopleGroupsFragment.this);
			
			TextView title = (TextView) btnAllPeople.findViewById(R.id.list_complex_title);
			title.setText(btnAllPeopleText);
			ImageView disclosureIcon = (ImageView) btnAllPeople.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);
			
			RelativeLayout groupsHeader = (RelativeLayout) PeopleGroupsFragment.this.findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams layoutParams; 
			
			if(groupsHeader.getLayoutParams() != null)
				layoutParams = (LinearLayout.LayoutParams)groupsHeader.getLayoutParams(); //widthXheight
			else
				layoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			
			TextView browse = (TextView) groupsHeader.findViewById(R.id.list_header_title);
			browse.setText(browseByGroupText);
			//should be evenly vertically padded
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			// Top and bottom margins both use the menu's vertical margin, while left and right
			// come from item-container padding; for example, padding 10 and 12 with vertical 8
			// gives margins 10, 8, 12, 8.
			JSONObject padding = menuMetrics.optJSONObject("item-container").optJSONObject("padding");
			layoutParams.setMargins(padding.optInt("left"), verticalPadding, padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);

			// The same table metrics are applied to the static options area and, below, to the
			// list.
			ListUtils.applyMenuMetrics(activity, findViewById(R.id.staticListOptions), menuMetrics.optJSONObject("table"));

			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setOnItemClickListener(PeopleGroupsFragment.this);
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			ListUtils.applyMenuMetrics(activity, lv, menuMetrics.optJSONObject("table"));
			MenuQueryAdapter menuQueryAdapter = new MenuQueryAdapter(activity, cursor, disclosureIconPath);
			lv.setAdapter(menuQueryAdapter);
			
			// Restores the position only once after the adapter is set, then clears it so a later
			// reload starts at the top.
			if(scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
		}
	}
	
}

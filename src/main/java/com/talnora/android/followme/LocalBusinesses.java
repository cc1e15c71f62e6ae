/*
 * Shows a searchable list of local places read from the localPlaces table, optionally limited to
 * one type or subtype passed in the launching intent. Each edit of the search box reruns
 * setupLocalPlaceList. That method asks getLocalPlacesCursor for a query chosen by the type and
 * subtype extras and by whether the table holds typed and subtyped rows; the same choice sets the
 * useTypes and useSubtypes flags. Rows are wrapped as SortableLocalPlace and sorted by collation
 * keys built from those flags. They are then grouped into headed sections when types are in use,
 * or shown as one flat list otherwise.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.agsconclave.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalBusinesses extends TimedSearchableListActivity implements AdapterView.OnItemClickListener{

	private static final String CAPTION_CONTEXT = "LocalPlaces";
	
	/**
	 * Set by getLocalPlacesCursor and read by setupLocalPlaceList and SortableLocalPlace.compareTo
	 * to decide which columns exist, how rows sort and whether sections are built. Neither is ever
	 * reset to false, so a true value from an earlier query stays for the activity's lifetime.
	 */
	boolean useTypes;
	boolean useSubtypes;
	EditText etSearchText;

	/**
	 * subtype wins when both keys are present, and a map with neither key opens the unfiltered
	 * list; the returned intent is never null.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;	
		
		if(parameters.containsKey("subtype")) {
			i = new Intent(ctx, LocalBusinesses.class);
			i.putExtra("subtype", parameters.get("subtype"));					
		} else if(parameters.containsKey("type")) {
			i = new Intent(ctx, LocalBusinesses.class);
			i.putExtra("type", parameters.get("type"));					
		}
		else
		{
			i = new Intent(ctx, LocalBusinesses.class);
		}
		
		return i;	
	}
	
	/**
	 * Maps a list position to the place's rowid. With sections, positions count header rows too,
	 * so the first place sits at 1 rather than 0.
	 */
	private HashMap<Integer, Long> rowIdMap;
	private String type;
	private String subtype;
	public static final String ITEM_TITLE = "title";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setTimedAction("Local Places");
		defaultBar.setTitle(SyncEngine.localizeString(this, "Local Places", "Local Places", CAPTION_CONTEXT));
		setSearchBoxHint(SyncEngine.localizeString(this, "Local Places", "Local Places", CAPTION_CONTEXT));
		
		type = null;
		subtype = null;
		
		if(getIntent().getExtras() != null) {
			if(getIntent().getExtras().containsKey("type")) {
				type = getIntent().getExtras().getString("type");
				defaultBar.setTitle(type);
				setSearchBoxHint(type);
			}
		}

		// When both extras are present this block runs second, so the subtype's title and hint
		// replace the type's, and the queries then filter on subtype only.
		if(getIntent().getExtras() != null) {
			if(getIntent().getExtras().containsKey("subtype")) {
				subtype = getIntent().getExtras().getString("subtype");
				defaultBar.setTitle(subtype);
				setSearchBoxHint(subtype);
			}
		}
		
		etSearchText = (EditText)findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search", "Search", CAPTION_CONTEXT));
		// Every edit rebuilds the whole list with a fresh query.
		etSearchText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable e) {
				filterList();
			}
			
		});

		setupLocalPlaceList(null);
		
		// If the box already holds text at this point, the unfiltered list just built is replaced
		// by a filtered one.
		final String existingText = etSearchText.getText().toString();
		if(existingText != null && existingText.length() > 0) {
			filterList();
		}
		
		getListView().setOnItemClickListener(this);
		
	}

	@Override
	public void filterList() {
		// An emptied box passes "" rather than null, so the query still applies name LIKE '%%',
		// which matches every non-null name.
		final String searchText = etSearchText.getText().toString();
		setupLocalPlaceList(searchText);	
	}
	
    /**
     * Make a list item from a title.
     */
    public Map<String, String> createItem(String title) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        return item;
    }
	
	/**
	 * Category of the place last put into a section; setupLocalPlaceList writes it before and
	 * during its grouping loop.
	 */
	String previousCategory;
	/**
	 * A null previousCategory matches only a null category. The caller seeds previousCategory with
	 * the first item's category before it loops.
	 */
	private boolean isPlaceInNewCategory(String category) {
		
		if(previousCategory == null) {
			return category != null;
		} else {
			if(previousCategory.equals(category) == false) {
				return true;
			}
		}
		
		return false;
		
	}

	/**
	 * Columns come back in the order _id, name, type, subtype, and setupLocalPlaceList reads them
	 * by those indexes. type and subtype are selected only when the matching flag is set. The
	 * filter is matched as a substring, so % and _ typed by the user act as LIKE wildcards.
	 */
	private QueryResults getLocalPlacesCursor(String filter) {
		
		QueryResults localPl = null;	
		ShowDatabase db = FMDatabase.getDatabase(this);

		if(subtype != null) {
			
			final String testQuery = "SELECT DISTINCT " +
				" type," +
				" subtype" +
				" FROM localPlaces" +
				" WHERE type IS NOT NULL AND type != ''" +
				" AND subtype IS NOT NULL AND subtype != ''" +
				" LIMIT 1";
			
			// The probe checks the whole table, not only this subtype, for a row with both a
			// non-empty type and subtype. When none exists, the query below omits the subtype
			// column and only useTypes is set.
			if(FMDatabase.queryHasResults(this, testQuery, null)) {
				
				if(filter != null) {
					localPl = db.rawQuery(
							"SELECT DISTINCT " +
							" rowid as _id" +
							", name" +
							", type" +
							", subtype" +
							" FROM localPlaces" +
							" WHERE subtype = ?" +
							" AND name LIKE ?" +
							" ORDER BY type || ' - ' || subtype",
							new String[]{subtype, "%" + filter + "%"
					});
				} else {
					localPl = db.rawQuery(
							"SELECT DISTINCT " +
							" rowid as _id" +
							", name" +
							", type" +
							", subtype" +
							" FROM localPlaces" +
							" WHERE subtype = ?" +
							" ORDER BY type || ' - ' || subtype",
							new String[]{subtype
					});
				}
				
				useTypes = true;
				useSubtypes = true;
					
			}
			else {		
				
				if(filter != null) {
					localPl = db.rawQuery(
							"SELECT DISTINCT" +
							" rowid as _id" +
							", name" +
							", type" +
							" FROM localPlaces" +
							" WHERE subtype = ?" +
							" AND name LIKE ?" +
							" ORDER BY type, upper(name)",
						new String[]{subtype, "%" + filter + "%"
					});
				} else {		
					localPl = db.rawQuery(
							"SELECT DISTINCT" +
							" rowid as _id" +
							", name" +
							", type" +
							" FROM localPlaces" +
							" WHERE subtype = ?" +
							" ORDER BY type, upper(name)",
						new String[]{subtype
					});
				}
				
				useTypes = true;
			}
		}
		else if(type != null) {
			
			final String testQuery1 = "SELECT DISTINCT " +
				"type," +
				" subtype" +
				" FROM localPlaces" +
				" WHERE type IS NOT NULL AND type != ''" +
				" AND subtype IS NOT NULL AND subtype != ''" +
				" LIMIT 1";
			if(FMDatabase.queryHasResults(this, testQuery1, null)) {
				
				if(filter != null) {
					localPl = db.rawQuery(
							"SELECT DISTINCT " +
							" rowid as _id" +
							", name" +
							", type" +
							", subtype" +
							" FROM localPlaces" +
							" WHERE type = ?" +
							" AND name LIKE ?" +
							" ORDER BY type || ' - ' || subtype",
						new String[]{type, "%" + filter + "%"
					});
				} else {				
					localPl = db.rawQuery(
							"SELECT DISTINCT " +
							" rowid as _id" +
							", name" +
							", type" +
							", subtype" +
							" FROM localPlaces" +
							" WHERE type = ?\t" +
							" ORDER BY type || ' - ' || subtype",
						new String[]{type
					});
				}
				
				useTypes = true;
				useSubtypes = true;
			}
			else {		
				
				final String testQuery = "SELECT" +
					" type" +
					" FROM localPlaces" +
					" WHERE type IS NOT NULL AND type != ''" +
					" LIMIT 1";
				
				if(FMDatabase.queryHasResults(this, testQuery, null)) {
					
					if(filter != null) {
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								", type" +
								" FROM localPlaces" +
								" WHERE type = ?" +
								" AND name LIKE ?" +
								" ORDER BY type, upper(name)",
							new String[]{type, "%" + filter + "%"
						});
					} else {		
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								", type" +
								" FROM localPlaces" +
								" WHERE type = ?" +
								" ORDER BY type, upper(name)",
							new String[]{type
						});
					}
					
					useTypes = true;
					
				} else {
					
					// With no typed rows anywhere, the type extra is not applied: every place is
					// listed by name and both flags are left unchanged.
					if(filter != null) {
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								" FROM localPlaces" +
								" WHERE name LIKE ?" +
								" ORDER BY upper(name)",
							new String[]{"%" + filter + "%"}
						);
					} else {		
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								" FROM localPlaces" +
								" ORDER BY upper(name)",
							null
						);
					}
						
				}
			}
		}
		else {
			
			final String testQuery1 = "SELECT" + 
				" type," +
				" subtype" +
				" FROM localPlaces" +
				" WHERE type IS NOT NULL AND type != ''" +
				" AND subtype IS NOT NULL AND subtype != ''" +
				" LIMIT 1";
			
			if(FMDatabase.queryHasResults(this, testQuery1, null)) {
				
				if(filter != null) {
					localPl = db.rawQuery(
							"SELECT DISTINCT " +
							" rowid as _id" +
							", name" +
							", type" +
							", subtype" +
							" FROM localPlaces" +
							" WHERE name LIKE ?" +
							" ORDER BY type || ' - ' || subtype",
						new String[]{"%" + filter + "%"}
					);
				} else {		
					localPl = db.rawQuery(
						"SELECT DISTINCT " +
						" rowid as _id" +
						", name" +
						", type" +
						", subtype" +
						" FROM localPlaces" +
						" ORDER BY type || ' - ' || subtype",
						null
					);
				}
				
				useTypes = true;
				useSubtypes = true;
			} else {			
			
				final String testQuery2 = "SELECT DISTINCT " +
					" type" +
					" FROM localPlaces" +
					" WHERE type IS NOT NULL AND type != ''" +
					" LIMIT 1";
				
				if(FMDatabase.queryHasResults(this, testQuery2, null)) {
					
					if(filter != null) {
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								", type" +
								" FROM localPlaces" +
								" WHERE name LIKE ?" +
								" ORDER BY type, upper(name)",
							new String[]{"%" + filter + "%"}
						);
					} else {
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								", type" +
								" FROM localPlaces" +
								" ORDER BY type, upper(name)",
								null
						);
					}
					
					useTypes = true;
					
				} else {		

					if(filter != null) {
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								" FROM localPlaces" +
								" WHERE name LIKE ?" +
								" ORDER BY upper(name)",
								new String[]{"%" + filter + "%"}
						);						
					} else {		
						localPl = db.rawQuery(
								"SELECT DISTINCT " +
								" rowid as _id" +
								", name" +
								" FROM localPlaces" +
								" ORDER BY upper(name)",
								null
						);
					}
					
				}
			}
		}
		
		return localPl;
	}
	
	/**
	 * Rebuilds the adapter from scratch on each call, so every search replaces the previous list
	 * and rowIdMap.
	 */
	private void setupLocalPlaceList(String filter) {

		ListAdapter lp = null;
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

		resetPreviousSection();
		
		QueryResults localPl = getLocalPlacesCursor(filter);
		
		ArrayList<SortableLocalPlace> sortedLocalPlaces = new ArrayList<SortableLocalPlace>();
		
		while (localPl.moveToNext()) {
			
			SortableLocalPlace s = new SortableLocalPlace(this);
			s.rowid = localPl.getString(0);
			
			s.name = localPl.getString(1);
			s.sortText = s.name;
			
			// sortText ends as the most specific value present: name, then type, then subtype.
			// With both flags it is always type + " - " + subtype, which gives "Food - null" for a
			// row without a subtype.
			if(useTypes && localPl.isNull(2) == false) {
				s.type  = localPl.getString(2);
				s.sortText = s.type;
			}
			
			if(useSubtypes && localPl.isNull(3) == false) {
				s.subtype  = localPl.getString(3);
				s.sortText = s.subtype;
			}
			
			if(useTypes && useSubtypes) {
				s.sortText = s.type + " - " + s.subtype;
			}
			
			sortedLocalPlaces.add(s);
		}

		// Ordering comes from SortableLocalPlace.compareTo, which keeps places of one category
		// adjacent; the grouping below depends on that.
		Collections.sort(sortedLocalPlaces);

		rowIdMap = new HashMap<Integer, Long>();

		// Position 0 is the first section's header. For categories A with two places and B with
		// one, the map holds 1 and 2 for A, and 4 for B, because 3 is B's header.
		if(useTypes && useSubtypes) {

			lp = new SeparatedListAdapter(this);
			
			if(sortedLocalPlaces.isEmpty() == false) {
				
				SortableLocalPlace f = sortedLocalPlaces.get(0);
				String category;
				if(f.subtype == null) {
					category = f.type;
				} else {
					category = f.type + " - " + f.subtype;
				}
				tempList.add(createItem(f.name));
				previousCategory = category;
				
				// The rowid text is parsed back into a number here.
				rowIdMap.put(new Integer(1), new Long(f.rowid));
				
				int position = 2;
				for(int i = 1; i < sortedLocalPlaces.size(); i++) {
					f = sortedLocalPlaces.get(i);
					// A place without a subtype is grouped under its type alone.
					if(f.subtype == null) {
						category = f.type;
					} else {
						category = f.type + " - " + f.subtype;
					}
					// On a category change, the places gathered so far close as a section under
					// the previous category, and position skips one slot for the new header.
					if(isPlaceInNewCategory(category)) {
						((SeparatedListAdapter) lp).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
						tempList = new LinkedList<Map<String,String>>();
						position++;
					}
					
					previousCategory = category;					
					tempList.add(createItem(f.name));
					rowIdMap.put(new Integer(position), new Long(f.rowid));
					position++;
				}
				((SeparatedListAdapter) lp).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
			}
					
		} else if(useTypes && !useSubtypes) {
			lp = new SeparatedListAdapter(this);
			if(sortedLocalPlaces.isEmpty() == false) {
				SortableLocalPlace f = sortedLocalPlaces.get(0);
				String category = f.type;
				tempList.add(createItem(f.name));
				previousCategory = category;
				
				rowIdMap.put(new Integer(1), new Long(f.rowid));
				
				int position = 2;
				for(int i = 1; i < sortedLocalPlaces.size(); i++) {
					f = sortedLocalPlaces.get(i);
					category = f.type;
					
					if(isPlaceInNewCategory(category)) {
						((SeparatedListAdapter) lp).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));
						tempList = new LinkedList<Map<String,String>>();
						position++;
					}
					
					previousCategory = category;					
					tempList.add(createItem(f.name));
					rowIdMap.put(new Integer(position), new Long(f.rowid));
					position++;
				}
				((SeparatedListAdapter) lp).addSection(previousCategory, new LocalBusinessAdapter(this, tempList));				
			}
		} else {
			
			// Without types there are no headers, so positions start at 0. An empty result leaves
			// lp null, and setListAdapter(null) empties the list.
			if(sortedLocalPlaces.isEmpty() == false) {			
				for(int i = 0; i < sortedLocalPlaces.size(); i++) {
					SortableLocalPlace f = sortedLocalPlaces.get(i);
					tempList.add(createItem(f.name));
					rowIdMap.put(new Integer(i), new Long(f.rowid));
				}
				lp = new LocalBusinessAdapter(this, tempList);
			}
		}

		setListAdapter(lp);

	}
	
	/**
	 * Tapping a row only clears focus from the list; nothing is opened.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		parent.clearFocus();
	}
	
	/**
	 * Flat adapter over the title maps made by createItem; it serves both as the whole list and as
	 * each section's content.
	 */
	public class LocalBusinessAdapter extends BaseAdapter {

		Context ctx;
		List<Map<String, String>> items;

		public LocalBusinessAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		/**
		 * Ids are positions within this adapter, not database rowids.
		 */
		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View view, ViewGroup parent) {

			ListViewHolder holder;
			
			// A new row gets a holder caching its title view, and recycled rows reuse the holder
			// from their tag.
			if(view == null) {
				
				view = ListUtils.getListLayout(ctx);
				
				holder = new ListViewHolder();
				holder.listTitle = (TextView)view.findViewById(R.id.list_complex_title);
				
				view.setTag(holder);
				
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			if(items != null) {
		        Map<String, String> map = items.get(position);
		        holder.listTitle.setText(map.get(ITEM_TITLE));
			}
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
	        
	        return view;

		}

	}
	
	private class SortableLocalPlace extends SortableListData {

		/**
		 * Kept as text until setupLocalPlaceList parses it into a Long for rowIdMap.
		 */
		String rowid;
		String type;
		String subtype;
		
		public SortableLocalPlace(Context ctx) {
			super(ctx);
		}
		
		/**
		 * Builds collation keys lazily from the same fields that the list uses for grouping. When
		 * the other object has no key, its key is built from its own fields, so the parent
		 * comparison always has both keys set.
		 */
		public int compareTo(SortableListData another) {
			if(useTypes && useSubtypes) {
				if(key == null) { 
					key = collator.getCollationKey(type + " - " + subtype);
				}
				if(another.key == null) { 
					another.key = collator.getCollationKey(((SortableLocalPlace) another).type + " - " + ((SortableLocalPlace) another).subtype);
				}
			} else if(useTypes && !useSubtypes) {
				if(key == null) { 
					key = collator.getCollationKey(type);
				}
				if(another.key == null) { 
					another.key = collator.getCollationKey(((SortableLocalPlace) another).type);
				}
			} else {
				if(key == null) {
					key = collator.getCollationKey(name);
				}
				if(another.key == null) { 
					another.key = collator.getCollationKey(another.name);
				}
			}
			
			// Keys are cached on each object, but every list rebuild makes new objects, so keys
			// always follow the current flags.
			return super.compareTo(another);
			
		}
		
	}
	
}

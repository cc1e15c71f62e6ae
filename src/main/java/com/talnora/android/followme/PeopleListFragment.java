/*
 * Shows a searchable, alphabetically sectioned list of people from the local people table,
 * narrowed by an optional group-name argument, an optional custom attendee-list argument, a
 * bookmark-only toggle and the search text. InitializePeopleListTask runs first: it loads theme
 * metrics, icon paths, image loader and sizes that every row later uses, then builds the first
 * unfiltered adapter. After that, SearchPeopleTask rebuilds the list on each edit or filter
 * toggle, and SyncPeopleTask rebuilds it after a server sync on refresh or a friendUpdated
 * broadcast. All three call setupPeopleList on a background thread, which queries through
 * getPeopleCursor and groups rows into SeparatedListAdapter sections of PeopleAdapter. The shared
 * lists bookmarkedIds and friendServerIds decide each row's star icon, friend badge and which
 * detail screen a click opens.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeopleListFragment extends TimedSearchableListFragment implements
		AdapterView.OnItemClickListener {

	public static final String TAG = "PeopleListFragment";
	private static final String CAPTION_CONTEXT = "People";
	/**
	 * Row button size in dp; converted to pixels into buttonSize during initialization.
	 */
	private static final int imageSize = 30;
    ImageView bookmarkFilter = null;
    /**
     * When true, getPeopleCursor limits rows to serverIds found in bookmarkedIds.
     */
    boolean filterFavorites = false;
    DisplayImageOptions attendeeOptions;
    /**
     * Re-read from the arguments on every rebuild; when non-null the query joins peopleGroups on
     * this name.
     */
    String groupName = null;
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_PHOTOURL = "photoUrl";

	SearchPeopleTask searchTask;
	DisplayImageOptions options;
	/**
	 * Parsed theme metrics: the table and row objects may be null when the default metrics lack
	 * those keys, so later uses check for null.
	 */
	JSONObject listMetrics, tableMetrics, rowMetrics;
	String defaultImagePath, disclosureIconPath, bookmarkIconPath, bookmarkIconActivePath, friendAdornmentPath;
	/**
	 * Holds friend serverIds, which rows compare against a person's attendeeId rather than the
	 * person's serverId.
	 */
	List<String> friendServerIds;
	/**
	 * Set only when the customAttendeeList argument is a non-empty JSON array string; it then
	 * restricts the query by attendee_id.
	 */
	List<String> customAttendeeList;
	ImageLoader imageLoader;
	DisplayImageOptions imageDisplayOptions;
    int buttonSize;
    /**
     * Reloaded from the user database on every rebuild and in updateUI, and changed in place by
     * bookmark clicks so rows redraw without a new query.
     */
    List<String> bookmarkedIds;
    int adornmentSize;
    /**
     * True when at least one person has a photo URL; decides whether rows show an image at all.
     */
    boolean displayPeoplePhotos;

	public PeopleListFragment() {
		super();
		this.fragmentTag = TAG;
	}

	/**
	 * One receiver serves both actions: personUpdated only redraws visible rows with fresh
	 * bookmarks, while friendUpdated starts a full sync that also reloads friend ids.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("personUpdated")) {
				updateUI();
			} else if (intent.getAction().equals("friendUpdated")) {
                syncPeople();
            }
		}
	};

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction(CAPTION_CONTEXT);

		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver,
				new IntentFilter("personUpdated"));
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				mMessageReceiver,
				new IntentFilter("friendUpdated"));

        this.searchHelp.setVisibility(View.VISIBLE);
        this.searchHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                helpManager.forceTrigger("ch_tmpl_search_local");
            }
        });
        this.init();
    }

	private void init() {
		new InitializePeopleListTask().execute();
	}

    public void onRefresh() {
        syncPeople();
    }

    /**
     * Saves the first visible row so onResume can scroll back to it.
     */
    public void onPause() {
        super.onPause();

        ListView lv = (ListView) this.parentView.findViewById(android.R.id.list);
        this.scrollPosition = lv.getFirstVisiblePosition();
    }

    public void onResume() {
        super.onResume();

        // Position 0 is already the top, so only a later position is restored.
        if (this.scrollPosition > 0) {
            ListView lv = (ListView) this.parentView.findViewById(android.R.id.list);
            lv.setSelectionFromTop(this.scrollPosition, 0);
        }
    }

	public void onDestroy() {
		super.onDestroy();

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(
                mMessageReceiver);

	}

	/**
	 * Reloads bookmarks and calls invalidateViews so getView re-runs for visible rows against the
	 * existing adapter without a new database query; the scroll position is kept.
	 */
	public void updateUI() {
        bookmarkedIds = this.getBookmarkedPersonIds();
        ListView lv = (ListView) this.parentView.findViewById(android.R.id.list);
        this.scrollPosition = lv.getFirstVisiblePosition();
        lv.invalidateViews();
        if (this.scrollPosition > 0) {
            lv.setSelectionFromTop(scrollPosition, 0);
        }



	}
	
	/**
	 * Re-queries with the current search text and filter state without syncing.
	 */
	public void updateList() {
		new SearchPeopleTask().execute();
	}

    /**
     * Adds a star button to the action bar; its image is swapped by toggleBookmarkFilter to show
     * whether the filter is on.
     */
    protected void populateActionBarMenuItems(List<View> menuItems) {
        this.bookmarkFilter = new ImageView(this.activity);
        this.bookmarkFilter.setClickable(true);
        this.bookmarkFilter.setImageResource(R.drawable.favorite_selected);
        this.bookmarkFilter.setMaxHeight(Utils.dpToPx(this.activity, 40));
        this.bookmarkFilter.setMaxWidth(Utils.dpToPx(this.activity, 40));
        this.bookmarkFilter.setScaleType(ImageView.ScaleType.FIT_XY);

        this.bookmarkFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleBookmarkFilter();
            }
        });

        menuItems.add(this.bookmarkFilter);
    }

	/**
	 * Re-runs the local query; onPreExecute reads the search box on the UI thread because
	 * doInBackground may not touch views.
	 */
	private class SearchPeopleTask extends AsyncTask<Void, Void, ListAdapter> {

		String searchText;

        @Override
        public void onPreExecute() {
            this.searchText = etSearchText.getText().toString();

            // Whitespace-only text such as "   " becomes null, so getPeopleCursor adds no search
            // clause and all rows match.
            if (this.searchText != null) {
                if (this.searchText.trim().length() < 1) {
                    this.searchText = null;
                }
            }

            // Remembered here and re-applied after the adapter is swapped in onPostExecute, since
            // setAdapter resets scrolling.
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            scrollPosition = lv.getFirstVisiblePosition();
        }

		@Override
		protected ListAdapter doInBackground(Void... arg0) {

			return setupPeopleList(this.searchText);

		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            lv.setSelectionFromTop(scrollPosition, 0);

		}

	}
	
	/**
	 * Syncs people with the server, reloads friend ids, then rebuilds the list while the refresh
	 * spinner, progress and cancel views are shown.
	 */
	private class SyncPeopleTask extends AsyncTask<Void, Void, ListAdapter> {
		
		String searchText = null;
		
		@Override
		public void onPreExecute() {
            if (swipeView != null) {
                swipeView.setRefreshing(true);
            }

            this.searchText = etSearchText.getText().toString();

            if (this.searchText != null) {
                if (this.searchText.trim().length() < 1) {
                    this.searchText = null;
                }
            }

            searchProgress.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchHelp.setVisibility(View.GONE);
		}
		
		@Override
		protected ListAdapter doInBackground(Void... arg0) {
            // Sync runs before the friend ids and list are read, so the rebuilt list reflects the
            // synced data.
            SyncEngine.syncPeople(activity);
            friendServerIds = getFriendIdMap();
			return setupPeopleList(this.searchText);
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
            // parentView is checked because the view may be gone by the time the sync finishes.
            if (parentView != null) {
                ListView lv = (ListView) parentView.findViewById(android.R.id.list);
                lv.setAdapter(adapter);
            }

            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }

            searchProgress.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            searchHelp.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads theme metrics, icon URLs and image settings on the UI thread, then builds the first
	 * list in the background and styles the list view once it returns.
	 */
	private class InitializePeopleListTask extends AsyncTask<Void, Void, ListAdapter> {

        String searchText;
        String people;

        @Override
        public void onPreExecute() {
            listMetrics = SyncEngine.getListMetrics(activity, "default");
            tableMetrics = listMetrics.optJSONObject("table");
            rowMetrics = listMetrics.optJSONObject("row");
            defaultImagePath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
            disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
            friendAdornmentPath = SyncEngine.getThemeResourceUrl(activity, "ff-privacy-friends-image");

            bookmarkIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-star");
            bookmarkIconActivePath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-selected-star");

            options = ListUtils.getListDisplayImageOptions();
            imageLoader = ImageLoader.getInstance();
            // The shared image loader is given a default configuration before any row or icon
            // image is displayed.
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            imageDisplayOptions = ListUtils.getListDisplayImageOptions();

            // Photo options built with nopicture2 as both drawables, used for person photos in
            // rows.
            attendeeOptions = ListUtils.getListDisplayImageOptions(R.drawable.nopicture2, R.drawable.nopicture2);
            // For example, 30 dp becomes 60 px on a screen with density 2.
            buttonSize = Utils.dpToPx(activity, PeopleListFragment.imageSize);
            adornmentSize = Utils.dpToPx(activity, 16);

            initSearchUI(listMetrics);
            // Pull-to-refresh is enabled here; onRefresh then triggers syncPeople.
            PeopleListFragment.super.swipeView.setEnabled(true);


        }

		@Override
		protected ListAdapter doInBackground(Void... arg0) {
            // LIMIT 1 stops at the first row with a photo URL; one such person turns photos on for
            // every row.
            displayPeoplePhotos = FMDatabase.queryHasResults(activity, "SELECT rowId FROM people WHERE photourl IS NOT NULL LIMIT 1", null);

            // The list title is the groupName argument when present, otherwise a localized label
            // for people.
            people = null;
            Bundle extras = PeopleListFragment.this.getArguments();
            if (extras != null) {
                if (extras.containsKey("groupName")) {
                    people = extras.getString("groupName");
                } else {
                    people = null;
                }
            }
            if (people == null) {
                people = SyncEngine.localizeString(activity, "Persons", "Persons", "People");
            }


            // For example, a localized Search word and a group named Speakers give the hint
            // "Search Speakers".
            searchText = SyncEngine.localizeString(activity, "Search", "Search", "People") + " " + people;

            friendServerIds = getFriendIdMap();

            // The first build uses no search constraint, so all visible people for the group and
            // arguments are listed.
            return setupPeopleList(null);

		}

		@Override
		public void onPostExecute(ListAdapter adapter) {

            // The task may finish after the fragment has been detached, so no views are touched
            // unless it is still added.
            if (isAdded()) {
                setActionBarTitle(people);
                setSearchBoxHint(searchText);

                TextView searchLayoutTitle = (TextView) searchLayout.findViewById(R.id.search_layout_title);
                if (searchLayoutTitle != null) {
                    searchLayoutTitle.setText(SyncEngine.localizeString(activity, "Searching") + " " + people);
                }

                if (adapter != null) {

                    etSearchText.setHint(this.searchText);

                    // Every edit of the search text calls filterList, which replaces any running
                    // search with a new one.
                    etSearchText.addTextChangedListener(new TextWatcher() {

                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }


                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        public void afterTextChanged(Editable s) {
                            filterList();

                        }
                    });

                    ListView lv = (ListView) parentView.findViewById(android.R.id.list);

                    if (tableMetrics != null) {
                        // Top and bottom padding from the table metrics become list margins;
                        // optInt yields 0 when a side is missing.
                        JSONObject padding = tableMetrics.optJSONObject("padding");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (padding != null) {
                            layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
                        }
                        lv.setLayoutParams(layoutParams);
                        if (tableMetrics.has("background-color")) {
                            // Color.parseColor throws IllegalArgumentException for a value it
                            // cannot parse, such as a missing hash before the hex digits.
                            lv.setBackgroundColor(Color.parseColor(tableMetrics.optString("background-color")));
                        }
                    }

                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(PeopleListFragment.this);
                    lv.setSelectionFromTop(scrollPosition, 0);

                    // Separator thickness is given in dp and converted to pixels for the divider
                    // height.
                    if (rowMetrics != null && rowMetrics.has("separator")) {
                        JSONObject separator = rowMetrics.optJSONObject("separator");
                        ColorDrawable color = new ColorDrawable(Color.parseColor(separator.optString("color")));
                        lv.setDivider(color);
                        lv.setDividerHeight(Utils.dpToPx(activity, separator.optInt("thickness")));
                    }

                    ImageView disclosure = (ImageView) parentView.findViewById(R.id.search_layout).findViewById(R.id.arrow);
                    imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);

                    // The feature flag defaults to false, so the no-publish help is shown unless
                    // the flag is set.
                    if(SyncEngine.isFeatureEnabled(activity, "friendsAllowPublish", false)) {
                        helpManager.trigger("ch_tmpl_people_list");
                    } else {
                        helpManager.trigger("ch_tmpl_people_list_no_publish");
                    }

                    // Signals that the list is ready, after the adapter, listeners and styling are
                    // in place.
                    initializationComplete();

                }
            }

		}

	}

	/**
	 * Reads all friend serverIds from the user database; on any failure the error is reported and
	 * the ids read so far are returned, and the cursor is closed in every case.
	 */
	protected List<String> getFriendIdMap() {
		List<String> ids = new ArrayList<String>();
		
		Cursor friends = null;
		try {
			friends = UserDatabase.getDatabase(activity).rawQuery("SELECT serverId FROM friends", null);
			while(friends.moveToNext()) {
				ids.add(friends.getString(0));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
            FMApplication.handleSilentException(ex);
		} finally {
			if (friends != null) {
				friends.close();
			}
		}
		
		return ids;
	}
	
	/**
	 * Adapter for one alphabetical section; its row positions are local to that section, and
	 * getItemId returns the position as the id.
	 */
	public class PeopleAdapter extends BaseAdapter {
		
		List<Person> items;
		Context ctx;
		
		public PeopleAdapter(Context ctx, List<Person> items) {
			this.ctx = ctx;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int i) {
			return items.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses recycled row views through a PersonHolder tag: sizes, photo visibility,
		 * disclosure and friend icons are set once when a row is created, while name, star, click
		 * handler, photo and badge are rebound for each position.
		 */
		public View getView(int position, View view, ViewGroup group) {
			PersonHolder holder;
			int pos = position;
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				holder = new PersonHolder();
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.bookmark = (ImageView) view.findViewById(R.id.button);
                holder.listImage = (ImageView) view.findViewById(R.id.fixedSizeImage);
                holder.adornment = (ImageView) view.findViewById(R.id.adornmentNotes);

                // The star and friend badge are resized to the pixel sizes computed during
                // initialization; this relies on both views having LinearLayout parameters.
                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)holder.bookmark.getLayoutParams();
                buttonParams.width = buttonSize;
                buttonParams.height = buttonSize;
                holder.bookmark.setLayoutParams(buttonParams);

                LinearLayout.LayoutParams noteParams = (LinearLayout.LayoutParams)holder.adornment.getLayoutParams();
                noteParams.width = adornmentSize;
                noteParams.height = adornmentSize;
                holder.adornment.setLayoutParams(noteParams);

                if (displayPeoplePhotos) {
                    holder.listImage.setImageResource(R.drawable.nopicture2);
                    holder.listImage.setVisibility(View.VISIBLE);
                    holder.listImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.listImage.setVisibility(View.GONE);
                }
                holder.bookmark.setVisibility(View.VISIBLE);
                ImageView disclosure = (ImageView) view.findViewById(R.id.arrow);
                imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
                imageLoader.displayImage(friendAdornmentPath, holder.adornment, imageDisplayOptions);

				view.setTag(holder);
			} else {
				holder = (PersonHolder) view.getTag();
			}
			
			holder.person = items.get(position);
			holder.listTitle.setText(holder.person.name);

			// The star icon is chosen by serverId membership in the shared bookmarkedIds list.
			if(bookmarkedIds.contains(holder.person.serverId)) {
				imageLoader.displayImage(bookmarkIconActivePath, holder.bookmark, imageDisplayOptions);
			} else {
				imageLoader.displayImage(bookmarkIconPath, holder.bookmark, imageDisplayOptions);
			}

            // A new listener is set on each bind so a recycled row acts on the person now shown;
            // pos is copied from position for use inside the anonymous class.
            holder.bookmark.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Person person = items.get(pos);
                    // The database toggle is written first; the icon and local list are then
                    // flipped based on the state before the click, so both stay in step with the
                    // database.
                    UserDatabase.togglePersonBookmark(activity, person.serverId);

                    if(bookmarkedIds.contains(person.serverId)) {
                        imageLoader.displayImage(bookmarkIconPath, (ImageView)v, imageDisplayOptions);
                        TimedFragment.speakText("Person Unbookmarked");
                        bookmarkedIds.remove(person.serverId);
                    } else {
                        imageLoader.displayImage(bookmarkIconActivePath, (ImageView)v, imageDisplayOptions);
                        TimedFragment.speakText("Person Bookmarked");
                        bookmarkedIds.add(person.serverId);
                    }
                    // Lets the hosting activity react to the bookmark change for this person.
                    FMPanesActivity.onPersonBookmarkToggled(ctx, person.serverId);
                }
            });

            if (displayPeoplePhotos) {
                if (holder.person.photoUrl != null && holder.person.photoUrl.length() > 0) {
                    imageLoader.displayImage(holder.person.photoUrl, holder.listImage, attendeeOptions);
                } else {
                    imageLoader.displayImage("", holder.listImage, attendeeOptions);
                }
            }

			// The friend badge is shown when the person's attendeeId is among the friend
			// serverIds.
			if (friendServerIds.contains(holder.person.attendeeId)) {
                holder.adornment.setVisibility(View.VISIBLE);
			} else {
                holder.adornment.setVisibility(View.GONE);
			}
			
			return view;
		}
		
	}
	

	/**
	 * One person row; name and sortText come from SortableListData, whose ordering
	 * Collections.sort uses.
	 */
	private class Person extends SortableListData {
		String rowid, title, photoUrl, attendeeId, serverId;

		public Person(Context ctx) {
			super(ctx);
		}
	}

	/**
	 * Cached views of one row plus the person bound to it, read back by onItemClick through the
	 * row tag.
	 */
	public class PersonHolder {
		public TextView listTitle;
		public ImageView bookmark, listImage, adornment;
		public Person person;
	}

	/**
	 * Runs on a background thread in all three tasks: reloads bookmarks, reads the group and
	 * attendee arguments, queries the people table and returns a sectioned adapter.
	 */
	private ListAdapter setupPeopleList(String constraint) {
		
		resetPreviousSection();
		QueryResults peopleCursor;
		
		Bundle extras = this.getArguments();

        bookmarkedIds = this.getBookmarkedPersonIds();
		
		if (extras != null) {
            if (extras.containsKey("groupName")) {
                groupName = extras.getString("groupName");
                // The group name also serves as the timed id when a group is shown.
                this.setTimedId(groupName);
            } else {
                groupName = null;
            }

			try {
				// The argument holds a JSON array string; for example ["a1","a2"] yields the list
				// a1, a2, with each element stored through toString.
				String attendeeListString = extras.getString("customAttendeeList");
				if (attendeeListString != null && !attendeeListString.isEmpty()) {
					this.customAttendeeList = new ArrayList<String>();
					JSONArray attendeeArray = new JSONArray(attendeeListString);
					for(int i=0; i < attendeeArray.length(); i++) {
						this.customAttendeeList.add(attendeeArray.get(i).toString());
					}
				}
			} catch(Exception jsonException) {
				// An unreadable attendee list is ignored
			}
		}
		
		// The query reads filterFavorites, bookmarkedIds, customAttendeeList and groupName, so
		// they must be set before this call.
		peopleCursor = this.getPeopleCursor(constraint);
		
		return setupListAdapter(peopleCursor);
	}
	
	/**
	 * Builds the people query clause by clause and adds each bound value to paramList in the same
	 * order as its placeholders, since positional parameters depend on that order.
	 */
	private QueryResults getPeopleCursor(String constraint) {

        List<String> paramList = new ArrayList<String>();

		QueryBuilder query = new QueryBuilder("SELECT people.rowId as _id, people.name, sortText as alpha, photoUrl," +
				" people.attendee_id, people.serverId");
		query.addFrom("people");
		// Hidden people are always excluded.
		query.appendAnd("hide = 0");

		if (this.filterFavorites) {
            // One placeholder per bookmarked id; for example three bookmarks give three
            // placeholders and three parameters.
            query.appendAnd("people.serverId IN (" + Utils.createQueryPlaceholders(this.bookmarkedIds.size()) + ")");
            paramList.addAll(this.bookmarkedIds);
        }

		if (customAttendeeList != null) {
			query.appendAnd("people.attendee_id IN (" + Utils.createQueryPlaceholders(customAttendeeList.size()) + ")");
            paramList.addAll(customAttendeeList);
		}

        if (this.groupName != null) {
            // Adding peopleGroups to the FROM list with the rowId condition joins each person to
            // their group rows.
            query.addFrom("peopleGroups");
            query.appendAnd("people.rowId = peopleGroups.personID");
            query.appendAnd("peopleGroups.groupName = ?");
            paramList.add(groupName);
        }

		BooleanSearch search = new BooleanSearch();
        search.setSearchString(constraint);

        String[] queryParams = search.getQueryParams();

        // Each getQuery call yields a clause with its own placeholders, so the same search
        // parameters are appended four times, once each for name, title, company and bio, in the
        // order the clauses appear.
        if ((constraint != null) && (queryParams.length > 0)) {
            String nameQuery = "(" + search.getQuery("people.name") + ")";
            QueryBuilder.addParams(paramList, queryParams);
            String titleQuery = " OR (" + search.getQuery("people.title") + ")";
            QueryBuilder.addParams(paramList, queryParams);
            String companyQuery = " OR (" + search.getQuery("people.company") + ")";
            QueryBuilder.addParams(paramList, queryParams);
            String bioQuery = " OR (" + search.getQuery("people.bio") + ")";
            QueryBuilder.addParams(paramList, queryParams);

            // A person matches when any of the four columns matches the search, ANDed with the
            // filters above.
            query.appendAnd("(" + nameQuery + titleQuery + companyQuery + bioQuery + ")");
        }

        int paramCount = paramList.size();

		return FMDatabase.getDatabase(activity).rawQuery(query.getQuery(), paramList.toArray(new String[paramCount]));
	}
	
	/**
	 * Reads each row by column index in SELECT order (id, name, sort text, photo URL, attendee id,
	 * serverId), sorts the people and splits them into sections whenever the section changes.
	 */
	private SeparatedListAdapter setupListAdapter(QueryResults peopleResults) {
		
		resetPreviousSection();
		Person person;
		List<Person> personsList = new ArrayList<Person>();
		
		while (peopleResults.moveToNext()) {
			person = new Person(activity);
			person.rowid = peopleResults.getString(0);
			person.name = peopleResults.getString(1);
			person.sortText = peopleResults.getString(2);
			person.photoUrl = peopleResults.getString(3);
			person.attendeeId = peopleResults.getString(4);
			person.serverId = peopleResults.getString(5);
			personsList.add(person);
		}

		// Sorting must come before sectioning, because a new section is started each time the next
		// person's section differs from the previous one.
		Collections.sort(personsList);
		SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
		List<Person> tempList = new ArrayList<Person>();
		int mapPosition = 1;
		if (!personsList.isEmpty()) {
			for (Person per : personsList) {
				currentSection = per.getSection();
				// On a section change the people gathered so far are added as one section and a
				// new list begins; for rows in sections A, A, B the two A rows become one section.
				if (isListItemInNewSection()) {
					adapter.addSection(getSectionTitle(), new PeopleAdapter(
							activity, tempList));
					tempList = new ArrayList<Person>();
					mapPosition++;
				}
				previousSection = currentSection;
				tempList.add(per);
				mapPosition++;
			}
			// The last gathered section is added after the loop; an empty result leaves the
			// adapter with no sections.
			adapter.addSection(getSectionTitle(), new PeopleAdapter(activity, tempList));
		}
		return adapter;
	}
	
	/**
	 * Starts a sync only when a connection is found and the connectivity check has not already
	 * handled the result itself.
	 */
	public void syncPeople() {
			ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				public void onConnectionDetermined(boolean connectionEstablished, boolean alreadyHandled) {
					if(connectionEstablished && !alreadyHandled) {
						new SyncPeopleTask().execute();
					}
				}
			});
	}

	/**
	 * Opens friend details, keyed by attendeeId, when the person is a friend; otherwise opens
	 * person details keyed by the numeric row id.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		
		PersonHolder holder = (PersonHolder) view.getTag();
		Bundle args = new Bundle();
		 if(friendServerIds.contains(holder.person.attendeeId)) {
			 
			 args.putString("serverid", holder.person.attendeeId);
			 
			 FriendDetailFragment friendDetailFragment = new FriendDetailFragment();
		     friendDetailFragment.setArguments(args);
		     this.addFragment(friendDetailFragment);
			 return;
		 }

            // rowid holds the people rowId read as text, so it parses as a long.
            args.putLong("id", Long.parseLong(holder.person.rowid));
            PersonDetailFragment personDetailFragment = new PersonDetailFragment();
            personDetailFragment.setArguments(args);
            this.addFragment(personDetailFragment);

	}

    /**
     * Flips the bookmark-only filter, swaps the action bar icon and re-runs the local query.
     */
    public void toggleBookmarkFilter() {
        this.filterFavorites = !this.filterFavorites;
        if(this.filterFavorites) {
            this.bookmarkFilter.setImageResource(R.drawable.favorite);
        } else {
            this.bookmarkFilter.setImageResource(R.drawable.favorite_selected);
        }

        this.updateList();
    }

    /**
     * An AsyncTask can execute only once, so a finished task is replaced, and a running or pending
     * one is cancelled and replaced before the new search starts.
     */
    public void filterList() {
        if (searchTask == null || searchTask.getStatus() == AsyncTask.Status.FINISHED) {
            searchTask = new SearchPeopleTask();
        }

        if(searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING) {
            searchTask.cancel(true);
            searchTask = new SearchPeopleTask();
        }

        searchTask.execute();
    }

    /**
     * Also stops an unfinished local search after the base class cancels its own search state.
     */
    public void cancelSearch() {
        super.cancelSearch();

        if(searchTask != null && (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING)) {
            searchTask.cancel(true);
        }
    }

	/**
	 * Chooses the groups screen when peopleGroups has any row, otherwise the flat list; any query
	 * failure falls back to the list.
	 */
	public static TimedFragment handlePeopleFragmentAction(Context ctx) {
		TimedFragment fragment;

        try {
            if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM peopleGroups", null)) {
                fragment = new PeopleGroupsFragment();
            } else {
                fragment = new PeopleListFragment();
            }
        } catch (Exception ex) {
            fragment = new PeopleListFragment();
        }

		return fragment;
	}

    /**
     * Returns serverIds of bookmarked people, skipping rows marked deleted; on failure the error
     * is reported, the ids read so far are returned and the cursor is closed.
     */
    protected List<String> getBookmarkedPersonIds() {
        List<String> ids = new ArrayList<String>();
        Cursor bookmarks = null;
        try {
            bookmarks = UserDatabase.getDatabase(this.activity).rawQuery("SELECT personServerId FROM userPersonTags WHERE isDeleted IS NULL OR isDeleted = 0", null);
            while(bookmarks.moveToNext()) {
                ids.add(bookmarks.getString(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FMApplication.handleSilentException(ex);
        } finally {
            if (bookmarks != null) {
                bookmarks.close();
            }
        }

        return ids;
    }

}

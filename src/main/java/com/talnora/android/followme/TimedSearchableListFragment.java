/*
 * Abstract list fragment with a search box, an optional global-search row, pull-to-refresh and
 * section-header helpers. onCreateView inflates the layout and wires the search through
 * initSearch. The debounced watcher, a pull to refresh and the keyboard search action set by
 * either initSearchUI all lead to the subclass's filterList. Tapping the global-search row opens
 * the app's search URI with the current filter. A list name given to setupBroadcastListener lets
 * local INVALIDATE_LIST broadcasts flag the list; the receiver is registered on resume and removed
 * on destroy.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

import java.text.Normalizer;

import org.json.JSONObject;

public abstract class TimedSearchableListFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener {
	private String filterText = null;
	private boolean globalSearchEnabled = false;
	
	public static String defaultProfilePhoto = "drawable://2130837672";
	
	protected RelativeLayout searchLayout;
	EditText etSearchText = null;
	ImageView searchHelp;
	TextView searchCancel;
	ProgressBar searchProgress;
	
	private String searchBoxHint;
	
	SwipeRefreshLayout swipeView;
	
	public static final String INVALIDATE_LIST = "invalidateList";
	
	private String listName;

	static final String FIRST_SECTION = "firstSection";
	/**
	 * Static, so every instance shares it: isListItemInNewSection sets it and the next
	 * getSectionTitle clears it.
	 */
	private static boolean normalizeSectionTitle = false;
	String currentSection;
	

	private View.OnClickListener universalSearchListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (filterText != null && filterText.length() > 0) {
				// The filter is URI-encoded, so "a b" becomes query=a%20b; a null or empty filter
				// does nothing.
				PanesURILauncher.launchUri(activity, Uri.parse(SyncEngine.urlscheme(activity) + "://search?query=" + Uri.encode(filterText)), TimedSearchableListFragment.this);
			}
		}
		
	};
	
	/**
	 * Updated by the scroll listener from initSearchUI(JSONObject) to the first visible list
	 * position.
	 */
	int scrollPosition = 0;
	boolean scrolling = false;
	
	View separator = null;
	String previousSection = FIRST_SECTION;
	boolean shouldNormalize = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
	}
	
	public void onRefresh () {
		// A pull to refresh only re-runs filterList.
		filterList();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layout) {
		View v = super.onCreateView(inflater, container, savedInstanceState, layout);

		swipeView = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
		// Starts disabled; pull-to-refresh works only after a subclass enables the view.
		swipeView.setEnabled(false);
		
		// The search is wired until initializationComplete sets the flag, and again whenever a
		// rebuilt view holds a search box that is not yet wired.
		if (!isInitialized() || etSearchText != parentView.findViewById(R.id.searchText)){
			initSearch();
		}

		
		return v;
	}
	
	public String getFilterText() {
		return filterText;
	}
	
	public void setSearchBoxHint(String searchBoxHint) {
		this.searchBoxHint = searchBoxHint;
		updateSearchBoxHint();
	}

	public void updateSearchBoxHint() {
		if (etSearchText != null) {
			// Posted to the UI thread so the method can be called from any thread. Unlike
			// initSearchUI, it sets the hint as given, without the localized "Search" prefix. It
			// does nothing before the box has been found.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					etSearchText.setHint(searchBoxHint);
				}
			});
		}
	}

	protected void resetSearchText() {
		// Clears only the stored filter, not the box's text, then refilters and hides the
		// global-search row.
		filterText = null;
		hideKeyboard();
		filterList();
		handleSearch();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-registers after a pause only for lists named through setupBroadcastListener.
		if (listName != null) {
			LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(INVALIDATE_LIST));
		}
	}

	public void cancelSearch() {
		// Uses the views looked up in initSearch, so initSearch must have run first.
		searchProgress.setVisibility(View.GONE);
		searchCancel.setVisibility(View.GONE);
		searchHelp.setVisibility(View.VISIBLE);
	}

	private void handleSearch() {
		if (globalSearchEnabled) {
			if (filterText != null && filterText.length() > 0) {
				searchLayout.setVisibility(View.VISIBLE);
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
			} else {
				searchLayout.setVisibility(View.GONE);
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
			}
		}
	}
	
	protected void initSearchUI() {
		String title = null;
		if (searchBoxHint != null) {
			title = searchBoxHint;
		}
		// The title is the hint, else the localized timed action; if both are null, the string
		// "null" is joined into the texts below.
		if (title == null && getTimedAction() != null) {
			title = SyncEngine.localizeString(activity, getTimedAction());
		}

		searchLayout.setMinimumHeight(50);

		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + title);
		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));
		
		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + title);

		// The keyboard's search key filters at once, skipping the auto-start length and delay, and
		// consumes the event; other actions fall through.
		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					filterList();
					return true;
				}
				return false;
			}
		});
		
		setEmptyText(title);
	}
	
	@Override
	public void onBackPressed(boolean hardwarePressed){
		// A software back press while the box has focus only drops focus and hides the keyboard; a
		// hardware press, or no focus, goes to the base handling.
		if (etSearchText.hasFocus() && !hardwarePressed) {
			etSearchText.clearFocus();
			hideKeyboard();
		} else {
			super.onBackPressed(hardwarePressed);
		}
	}

	/**
	 * Same setup as initSearchUI() plus styling from searchMetrics, which must hold a "row" object
	 * with a "separator" object; otherwise optJSONObject returns null and the chained call throws.
	 */
	protected void initSearchUI(JSONObject searchMetrics) {
		String title = null;
		if (searchBoxHint != null) {
			title = searchBoxHint;
		}
		if (title == null && getTimedAction() != null) {
			title = SyncEngine.localizeString(activity, getTimedAction());
		}

		searchLayout.setMinimumHeight(50);

		((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(SyncEngine.localizeString(activity, "Searching") + " " + title);
		((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(SyncEngine.localizeString(activity, "Tap here to search across all data"));

		etSearchText = (EditText)parentView.findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(activity, "Search") + " " + title);

		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideKeyboard();
					filterList();
					return true;
				}
				return false;
			}
		});

		LinearLayout searchBar = (LinearLayout) parentView.findViewById(com.evernote.androidsdk.R.id.search_bar);
		ListUtils.applySearchBarMetrics(activity, searchBar);

		// setup the separator under the search bar
		View separator = parentView.findViewById(R.id.search_separator);
		separator.setVisibility(View.VISIBLE);
		JSONObject separatorMetrics = searchMetrics.optJSONObject("row").optJSONObject("separator");
		LinearLayout.LayoutParams layoutParams;
		if (separator.getLayoutParams() != null) {
			layoutParams = (LinearLayout.LayoutParams) separator.getLayoutParams();
		} else {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		}
		layoutParams.height = Utils.dpToPx(activity, separatorMetrics.optInt("thickness"));
		separator.setLayoutParams(layoutParams);
		// A missing color gives an empty string, which parseColor rejects with
		// IllegalArgumentException.
		separator.setBackgroundColor(Color.parseColor(separatorMetrics.optString("color")));
        // hide the soft keyboard when the list is scrolled
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Fires on every scroll-state change, including when scrolling stops.
                hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                scrollPosition = absListView.getFirstVisiblePosition();
            }
        });
        getListView().setFastScrollEnabled(true);

	}
	
	public abstract void filterList();
	
	/**
	 * Set currentSection for the item before calling. Returns true only when previousSection is a
	 * real section and the collator ranks the titles differently. When the collator ranks them
	 * equal but the strings differ, it sets the flag so the next getSectionTitle normalizes.
	 */
	public boolean isListItemInNewSection() {
		boolean inNewSection = false;
		
		if (!previousSection.equals(FIRST_SECTION)) {

			if (ListUtils.getCollator().compare(currentSection, previousSection) != 0) {
				inNewSection = true;
			}
			
			if (shouldNormalize && !inNewSection && !currentSection.equals(previousSection)) {
				normalizeSectionTitle = true;
			}

		}
		 
		return inNewSection;
	}
	
	public String getSectionTitle() {
		String sectionTitle;
		if (normalizeSectionTitle == true) {
			normalizeSectionTitle = false;
			if (Build.VERSION.SDK_INT > 8) {
				// For example, NFD turns "É" into "E" plus a combining accent, which the regex
				// strips along with any other non-letter and non-digit, leaving "E".
				sectionTitle = Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "");
			} else {
				sectionTitle = previousSection.replaceAll("[^\\p{L}\\p{Nd}]", "");
			}
		} else {
			sectionTitle = previousSection;
		}
		
		return sectionTitle;
	}
	
	/**
	 * Call before rebuilding so the first item is not compared with the last section of the
	 * previous pass.
	 */
	public void resetPreviousSection() {
		previousSection = FIRST_SECTION;

	}
	 
    protected ListAdapter getListAdapter() {
    	return getListView().getAdapter();
    }
    
    protected void setListAdapter(ListAdapter adapter) {
    	getListView().setAdapter(adapter);
        // Gives subclasses a hook to refresh their empty view; here it does nothing.
        updateEmptyTextView(adapter);
    }
    
    protected ListView getListView() {
		// Looks the list up on each call, so the inflated layout must contain android.R.id.list.
		return (ListView) findViewById(android.R.id.list);
    }

    protected void updateEmptyTextView(ListAdapter adapter) {
    }

    protected void setEmptyText(final String dataType) {
    	// parentView must contain android.R.id.empty; for example, the result reads "There are no
    	// speakers".
    	TextView empty = (TextView)parentView.findViewById(android.R.id.empty);
		empty.setText(SyncEngine.localizeString(activity, "There are no") + " " + dataType);
	}
    
    /**
     * The layout must hold search_layout, searchText, search_help_button, searchProgress and
     * search_cancel_button; results_separator may be absent.
     */
    private void initSearch() {
		globalSearchEnabled = SyncEngine.isFeatureEnabled(activity, "globalSearch", true);
		searchLayout = (RelativeLayout)parentView.findViewById(R.id.search_layout);

		try {
			separator = parentView.findViewById(R.id.results_separator);
		} catch (Exception e) {
				e.printStackTrace();
		}

        if (globalSearchEnabled) {
            searchLayout.setOnClickListener(universalSearchListener);
 			LinearLayout.LayoutParams layoutParams;
 			if (searchLayout.getLayoutParams() != null) {
     			layoutParams = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
 			} else {
 				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
 			}
 			// The "default" list metrics must contain a table; its padding, if any, gives the
 			// vertical margins of the search row.
 			JSONObject padding = SyncEngine.getListMetrics(activity, "default").optJSONObject("table").optJSONObject("padding");
 			if (padding != null) {
 				// Vertical margins come from the top and bottom padding; optInt gives 0 for a
 				// missing side.
 				layoutParams.setMargins(0, padding.optInt("top"), 0, padding.optInt("bottom"));
 			}
            ListUtils.applySearchLayoutMetrics(activity, searchLayout, layoutParams);
        } else {
            searchLayout.setVisibility(View.GONE);
            if (separator != null) {
				separator.setVisibility(View.GONE);
			}
        }

        etSearchText = (EditText)parentView.findViewById(R.id.searchText);
        // Read once here; the watcher below keeps these copies until the search is wired again.
        final int searchAutoStartLength = ListUtils.getSearchAutoStartLength(activity);
        final int searchAutoStartDelay = ListUtils.getSearchAutoStartDelay(activity);
        
        etSearchText.addTextChangedListener(new TextWatcher() {

            Handler handler = new Handler();
            Runnable delayedAction = null;
        	
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			public void afterTextChanged(final Editable e) {
				// Text shorter than the auto-start length, other than empty, schedules nothing.
				// Otherwise any pending run is cancelled and a new one is posted after the delay,
				// so only the last edit within the delay leads to filtering.
				if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
                    if (delayedAction != null) {
                        handler.removeCallbacks(delayedAction);
                    }
					delayedAction = new Runnable() {
						
						public void run() {
                            // The Editable is read when the runnable runs, so the filter is the
                            // box's text at that moment.
                            filterText = e.toString();
                            filterList();
                            handleSearch();
						}
					};

                    handler.postDelayed(delayedAction, searchAutoStartDelay);
				}
			}
		});

        searchHelp = (ImageView)parentView.findViewById(R.id.search_help_button);

        searchProgress = (ProgressBar)parentView.findViewById(R.id.searchProgress);

        searchCancel = (TextView)parentView.findViewById(R.id.search_cancel_button);
        searchCancel.setText(SyncEngine.localizeString(activity, "Cancel"));
        searchCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelSearch();
            }
        });
    }

    @Override
    public void onPause() {
		super.onPause();
	}

	private boolean fragmentInitialized = false;
	
	@Override
	protected void initializationComplete() {
		// Once this is set, onCreateView re-wires the search only when the search box view has
		// changed.
		fragmentInitialized = true;
	}
	
	private boolean isInitialized() {
		return fragmentInitialized;
	}

    boolean listInvalidated = false;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flags only the list whose name matches the "list" extra; the qualified this
            // separates the field from the local of the same name.
            if (intent.getAction().equals(INVALIDATE_LIST)) {
                Bundle extras = intent.getExtras();
                String listInvalidated = extras.getString("list");

                if (listInvalidated.equals(listName)) {
                    TimedSearchableListFragment.this.listInvalidated = true;
                }
			}
		}
	};

	protected void hideSearchUI() {
		if (searchLayout != null) {
			searchLayout.setVisibility(View.GONE);
		}

        // The search bar may be absent from the layout, so it is checked for null.
        View v = findViewById(com.evernote.androidsdk.R.id.search_bar);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    protected void setupBroadcastListener(String listName) {
        // Registers at once; onResume registers again after each pause, and onDestroy unregisters.
        this.listName = listName;
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(INVALIDATE_LIST));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    }
}

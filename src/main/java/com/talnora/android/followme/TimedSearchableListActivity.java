/*
 * Abstract list screen that adds a search box, an optional global-search row and section-header
 * helpers to the timed dual-pane base. onCreate sets the layout and shows or hides the row by the
 * globalSearch feature. It also loads the auto-start length and delay through localization; once
 * both are in, a debounced text watcher stores the typed text, calls the subclass's filterList,
 * then handleSearch. onResume relabels the search UI and re-reads the box.
 */
package com.talnora.android.followme;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.agsconclave.R;

import java.text.Normalizer;

public abstract class TimedSearchableListActivity extends TimedDualPaneActivity {
	private String filterText = null;
	private boolean globalSearchEnabled = false;
	
	public static String defaultProfilePhoto = "drawable://2130837672";
	
	private RelativeLayout searchLayout;
	private EditText etSearchText = null;
	
	private String searchBoxHint;
	
	
	static final String FIRST_SECTION = "firstSection";
	/**
	 * Static, so every instance shares it: isListItemInNewSection sets it and the next
	 * getSectionTitle clears it.
	 */
	private static boolean normalizeSectionTitle = false;
	String currentSection;
	
	/**
	 * Both auto-start values are static and shared by all instances; each Localized flag marks its
	 * value as loaded, and setTextChangedListener waits for both.
	 */
	static int searchAutoStartLength  = 0;
	static boolean searchAutoStartLengthLocalized = false;
	static int searchAutoStartDelay = 0;
	static boolean searchAUtoStartDelayLocalized = false;

	private View.OnClickListener universalSearchListener= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (filterText != null && filterText.length() > 0) {
			}
		}
		
	};
	
	View separator = null;
	/**
	 * FIRST_SECTION means no section has been seen yet, so the first item is never reported as
	 * starting a new section.
	 */
	String previousSection = FIRST_SECTION;
	boolean shouldNormalize = true;
	
	public void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);

		setContentView(layout);
		

		globalSearchEnabled = SyncEngine.isFeatureEnabled(this, "globalSearch", true);
		searchLayout = (RelativeLayout)findViewById(R.id.search_layout);
		
		try {
			separator = findViewById(R.id.search_separator);
		} catch (Exception e) {
				e.printStackTrace();
		}
		
		if (globalSearchEnabled) {
			searchLayout.setOnClickListener(universalSearchListener);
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
		
		etSearchText = (EditText)findViewById(R.id.searchText);
		
		SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "searchAutoStartLength", "3", new SyncEngine.LocalizeStringListener() {
			
			public void onStringLocalized(String key, String originalText,
					String localizedText) {
				// A non-numeric localized value makes parseInt throw NumberFormatException; with
				// the default "3", searching starts at three characters.
				searchAutoStartLength = Integer.parseInt(localizedText);
				searchAutoStartLengthLocalized = true;
				// Called from both callbacks so that whichever completes second adds the watcher.
				setTextChangedListener();
			}
		});
		
		SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "searchAutoStartDelay", "500", new SyncEngine.LocalizeStringListener() {
			
			public void onStringLocalized(String key, String originalText,
					String localizedText) {
				searchAutoStartDelay = Integer.parseInt(localizedText);
				
				
				searchAUtoStartDelayLocalized= true;
				setTextChangedListener();
			}
		});
	}

	private void setTextChangedListener() {
		if (searchAUtoStartDelayLocalized && searchAutoStartLengthLocalized) {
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
					// Debounce: with length 3 and delay 500 ms, typing "a" or "ab" schedules
					// nothing, "abc" schedules a run 500 ms later, and "abcd" typed inside that
					// window cancels it and schedules again. Clearing the box also schedules a
					// run, so the full list comes back.
					if (e.toString().length() == 0 || e.toString().length() >= searchAutoStartLength) {
						if (delayedAction != null) {
							handler.removeCallbacks(delayedAction);
						}
						
						delayedAction = new Runnable() {
							
							public void run() {
								// The Editable is read when the runnable runs, so the filter is
								// the box's text at that moment, not at scheduling time.
								filterText = e.toString();
								filterList();
								handleSearch();
							}
						};
						
						handler.postDelayed(delayedAction, searchAutoStartDelay);
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, R.layout.generic_list_with_search);
	}
	
	public String getFilterText() {
		return filterText;
	}
	
	public void setSearchBoxHint(String searchBoxHint) {
		this.searchBoxHint = searchBoxHint;
		// Also sets the empty-list message; for example, the hint "speakers" gives "There are no
		// speakers".
		setEmptyText(searchBoxHint);
	}
	
	protected void resetSearchText() {
		filterText = null;
		filterList();
		handleSearch();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initSearchUI();
		// Re-reads the box so the global-search row matches text kept across a pause; filterList
		// is not called here.
		filterText = etSearchText.getText().toString();
		handleSearch();
	}
	
	/**
	 * Acts only when global search is on: the row is shown while the filter is non-empty and
	 * hidden when it is null or empty.
	 */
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
	
	private void initSearchUI() {
		String title = null;
		if (searchBoxHint != null) {
			title = searchBoxHint;
		}
		searchLayout.setMinimumHeight(50);
		
		// Without a hint, the title is the localized timed action name; for example, "Searching
		// Sessions". The lookups are nested so the localized prefix is joined to the localized
		// name.
		if (title == null) {
			SyncEngine.localizeStringSync(this, getTimedAction(), getTimedAction(), new SyncEngine.LocalizeStringListener() {
				
				public void onStringLocalized(String key, String originalText,
						String localizedText) {
					
					final String tempTitle = localizedText;
					
					SyncEngine.localizeStringSync(TimedSearchableListActivity.this, "Searching", "Searching", new SyncEngine.LocalizeStringListener() {
						
						public void onStringLocalized(String key, String originalText,
								String localizedText) {
							
							((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localizedText + " " + tempTitle);
						}
					});
				}
			});
		} else {
			
			final String finalTitle = title;
			SyncEngine.localizeStringSync(this, "Searching", "Searching", new SyncEngine.LocalizeStringListener() {
				
				public void onStringLocalized(String key, String originalText,
						String localizedText) {
					((TextView)searchLayout.findViewById(R.id.search_layout_title)).setText(localizedText + " " + finalTitle);
				}
			});
		}
		
		SyncEngine.localizeStringSync(this, "Tap here to search across all data", "Tap here to search across all data", new SyncEngine.LocalizeStringListener() {
			
			public void onStringLocalized(String key, String originalText,
					String localizedText) {
				((TextView)searchLayout.findViewById(R.id.search_layout_caption)).setText(localizedText);
			}
		});
		
		etSearchText = (EditText)findViewById(R.id.searchText);
		
		SyncEngine.localizeStringSync(this, "Search", "Search", new SyncEngine.LocalizeStringListener() {
			
			public void onStringLocalized(String key, String originalText,
					String localizedText) {
				etSearchText.setHint(localizedText);			
			}
		});
		
		if (separator != null) {
			separator.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		}
		
		// The empty-list text is only set here when a hint was given.
		if (title != null) {
			setEmptyText(title);
		}
	}
	
	public abstract void filterList();
	
	/**
	 * Set currentSection for the item before calling. Returns true only when previousSection is a
	 * real section and the collator ranks the two titles differently. When the collator ranks them
	 * equal but the strings differ, for example "É" and "E" under a collator that treats them
	 * alike, it sets the flag for getSectionTitle.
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
				// NFD splits "É" into "E" plus a combining accent, and the regex drops everything
				// that is not a letter or decimal digit, so the title becomes "E".
				sectionTitle = Normalizer.normalize(previousSection, Normalizer.Form.NFD).replaceAll("[^\\p{L}\\p{Nd}]", "");
			} else {
				// On SDK 8 and lower only the stripping runs, so precomposed letters such as "É"
				// keep their accents.
				sectionTitle = previousSection.replaceAll("[^\\p{L}\\p{Nd}]", "");
			}
		} else {
			sectionTitle = previousSection;
		}
		
		return sectionTitle;
	}
	
	/**
	 * Call before rebuilding the list so its first item is not compared with the last section of
	 * the previous pass.
	 */
	public void resetPreviousSection() {
		previousSection = FIRST_SECTION;

	}
	
	protected void setEmptyText(final String dataType) {
		SyncEngine.localizeStringSync(this, "There are no", "There are no", new SyncEngine.LocalizeStringListener() {
			
			public void onStringLocalized(String key, String originalText,
					String localizedText) {
				TextView empty = (TextView)findViewById(android.R.id.empty);
				
				empty.setText(localizedText + " " + dataType);
			}
		});
	}
}

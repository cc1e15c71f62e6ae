/*
 * Lets the user pick friends from the local user database to share an item with, or send the
 * item's share text to the system share chooser. The fragment arguments "type" and "id", set by
 * handleShareAction, drive getShareUrl, which builds the share text once and caches it.
 * InitializeShareTask must run first, because it fills the localized strings, theme variables,
 * selection map and adapter that every later step reads. Row 0 opens the chooser. Every other row
 * toggles that friend in selectedMap and reloads the list through UpdateFriendsListTask. The Next
 * action runs Share, which packs the selected server ids and the share text into arguments for a
 * SendMessageFragment.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.agsconclave.R;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFriendsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "ShareFriendsListFragment";
	/**
	 * Static, so the loader and display options are shared by all instances. The first
	 * InitializeShareTask sets them up once, before any adapter row is drawn.
	 */
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	/**
	 * Maps a friend's serverId to true. Deselecting removes the entry rather than storing false,
	 * so a non-empty map means at least one friend is selected. It is created in initMap during
	 * the init task.
	 */
	Map<String, Boolean> selectedMap;
	Map<String, ThemeVariable> themeVariables;
	String emptyString;
	String language, shareUsing, shareString;
	TextView next;
	private String shareUrl;

	public ShareFriendsListFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Reuses the base list-with-search layout but hides its search bar, since filterList does
		// nothing here.
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
		view.findViewById(R.id.search_bar).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	private void init(){
		new InitializeShareTask().execute();
	}

	private class InitializeShareTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		public void onPreExecute(){
			((TextView) findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(activity, "No friends to share with"));
			if (imageLoader == null) {
				imageLoader = ImageLoader.getInstance();
				imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			}

			if (options == null) {
				options = ListUtils.getListDisplayImageOptions();
			}
		}
		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Select Friends"));
			// Takes the localized no-friends text and replaces each "%@" with the show name from
			// SyncEngine.
			emptyString = SyncEngine.localizeString(activity, 
					"shareNoFriends", 
					"You don't currently have any friends at %@ to share with. "
					+ "If you would like to share via other services, select 'More Sharing Options'.").
					replace("%@", SyncEngine.getShowName(activity));
			shareUsing = SyncEngine.localizeString(activity, "Share using") + ":";
			language = SyncEngine.getLanguage(activity);
			themeVariables = SyncEngine.getThemeVariables(activity);
			initMap();
			// This is the first call to getShareUrl, so the database lookups and the caching of
			// shareUrl happen here, off the main thread.
			shareString = getShareUrl();
			return new ShareFriendsAdapter(getFriends());
		}
		
		@Override
		public void onPostExecute(ListAdapter adapter) {
			// Update the list
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(ShareFriendsListFragment.this);
			
			// Styling comes before the visibility update. It sets the text from emptyString, which
			// the background step just filled.
			styleNoFriendsMessage();
			updateNoFriendsMessage();
			helpManager.trigger("ch_tmpl_sharing trigger");
		}
		
	}
	
	/**
	 * Rebuilds the adapter from a fresh database read after a selection change. Checkmarks still
	 * show correctly because selection is kept by serverId in selectedMap, not by list position.
	 */
	private class UpdateFriendsListTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			return new ShareFriendsAdapter(getFriends());
		}

		@Override
		public void onPostExecute(ListAdapter adapter) {
			// Update the list
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			updateNoFriendsMessage();
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the "More Sharing Options" row. It has no Friend behind it, so it must be
		// handled before getItem is called.
		if (position == 0) {
			moreSharingOptions();
		} else {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			Friend selectedFriend = (Friend) lv.getAdapter().getItem(position);
			toggleSelected(selectedFriend);
			updateFriendsList();
		}
	}

	private void updateFriendsList(){
		new UpdateFriendsListTask().execute();
	}

	@Override
	public void filterList() {
		// Not implemented :(
	}

	private void initMap(){
		selectedMap = new HashMap<String, Boolean>();
	}
	
	private List<Friend> getFriends(){
		Cursor friendsCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid, firstName, lastName, serverId, encryptedAsJson FROM friends ORDER BY lastName", null);
		Friend friend;
		List<Friend> friendsList = new ArrayList<Friend>();
		
		// Rows come in lastName order. Column 4 is decrypted with the friend's serverId, and
		// optString returns an empty string when "profile_image_url" is missing.
		while (friendsCursor.moveToNext()){
			friend = new Friend();
			friend.rowid = friendsCursor.getLong(0);
			friend.firstName = friendsCursor.getString(1);
			friend.lastName = friendsCursor.getString(2);
			friend.serverId = friendsCursor.getString(3);
			JSONObject json = Utils.decryptAsJson(activity, friend.serverId, "", friendsCursor.getString(4));
			friend.profileThumbUrl = json.optString("profile_image_url");
			friendsList.add(friend);
		}
		return friendsList;
	}

	/**
	 * Presents one extra leading row ahead of the friends. Adapter position p maps to friendList
	 * index p - 1. For example, with 3 friends the count is 4, and position 3 is friendList index
	 * 2.
	 */
	private class ShareFriendsAdapter extends BaseAdapter {
		private List<Friend> friendList;		
		public ShareFriendsAdapter (List<Friend> friendsList){
			friendList = friendsList;
		}
		public int getCount() {
			return friendList.size() + 1;					
		}

		public Object getItem(int position) {
			// Only valid for positions of 1 or more. Position 0 would ask for index -1.
			return friendList.get(position - 1);
		}

		public long getItemId(int position) {
			// The options row reports id -1. Friend rows report their database rowid.
			return position == 0 ? -1 : friendList.get(position - 1).rowid;
		}

		@Override
		public int getViewTypeCount() {
			// There are two view types, matching the values 0 and 1 returned by getItemViewType,
			// so ListView keeps a separate recycling pool for each.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;

			// A new row view gets a holder with its four child views looked up once. A recycled
			// view reuses the holder stored in its tag.
			if(view == null){
				holder = new ListViewHolder();

				view = ListUtils.getListLayout(activity);

				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.listImage = (ImageView) view.findViewById(R.id.button);
				holder.listImage2 = (ImageView) view.findViewById(R.id.arrow);

				view.setTag(holder);
			}
			else{
				holder = (ListViewHolder) view.getTag();
			}
			if (position > 0){
				// actual friend row
				Friend f = friendList.get(position - 1);
				
				if (isFriendSelected(f)) {
					// Since rows are recycled, the check image must be set or hidden on every
					// bind. Otherwise a previous row's checkmark would stay visible.
					holder.listImage2.setImageDrawable(getResources().getDrawable(R.drawable.checked));
					holder.listImage2.setVisibility(View.VISIBLE);
				} else {
					holder.listImage2.setVisibility(View.INVISIBLE);
				}
				
				holder.listTitle.setText(f.firstName + " " + f.lastName);
				
				// Treats null, an empty string or the literal text "null" as having no photo, and
				// falls back to defaultProfilePhoto.
				if (f.profileThumbUrl != null && (f.profileThumbUrl.length() > 0)
						&& !f.profileThumbUrl.equals("null")) {
					// set image data
					imageLoader.displayImage(f.profileThumbUrl, holder.listImage, options);
					holder.listImage.setVisibility(View.VISIBLE);
					holder.listImage.invalidate();
					holder.listImage.setTag(f.profileThumbUrl);
					
				} else {
					imageLoader.displayImage(defaultProfilePhoto, holder.listImage, options);
					holder.listImage.setVisibility(View.VISIBLE);
					holder.listImage.invalidate();
				}

				// Friend rows are WRAP_CONTENT high; the fixed-height options row has its own view
				// type, so it is never recycled into a friend row.
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			} else {
				// other sharing options row
				TextView title = (TextView) view.findViewById(R.id.list_complex_title);
				TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
				
				title.setText(SyncEngine.localizeString(activity, "More Sharing Options"));
				title.setSingleLine(false);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setMaxLines(Integer.MAX_VALUE);
				title.setEllipsize(null);
				title.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				// Uses the theme's nav-bar text color and button background when they are present.
				// Otherwise it uses white text on light gray, and light gray alone when there are
				// no theme variables at all.
				if (themeVariables != null) {
					if (themeVariables.containsKey("nav-bar-text-fg")) {
						title.setTextColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
					} else {
						title.setTextColor(Color.WHITE);
					}
					
					if (themeVariables.containsKey("btn-bg-color")) {
						view.setBackgroundColor(Color.parseColor(themeVariables.get("btn-bg-color").value));
					} else {
						view.setBackgroundColor(Color.LTGRAY);
					}
				} else {
					view.setBackgroundColor(Color.LTGRAY);
				}

				title.setTextSize(16);
				caption.setVisibility(View.GONE);
				holder.listImage2.setVisibility(View.GONE);
				holder.listImage.setVisibility(View.GONE);
				AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
				// Gives the options row a fixed height of 50 dp, converted to pixels for the
				// device.
				params.height = Utils.dpToPx(activity, 50);
				view.setLayoutParams(params);
			}

			return view;
		}
		
	} 
	
	private boolean isFriendSelected(Friend f) {
		// A serverId that is absent from the map counts as not selected.
		return selectedMap.containsKey(f.serverId) ? selectedMap.get(f.serverId) : false;
	}

	private void toggleSelected(Friend f) {
		if (isFriendSelected(f)){
			selectedMap.remove(f.serverId);
		} else {
			selectedMap.put(f.serverId, true);
		}
	}
	
	@Override
	protected void populateActionBarMenuItems (List<View> menuItems){
		next = new TextView(activity);
		next.setText(SyncEngine.localizeString(activity, "Next"));
		next.setTextColor(Color.WHITE);
		next.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Checking for emptiness is enough, because selectedMap only ever holds true
				// values. This guarantees Share finds at least one id.
				if (selectedMap.isEmpty()) {
					AlertDialog.Builder b = new AlertDialog.Builder (activity);
					b.setTitle(SyncEngine.localizeString(activity, "No friends selected"))
					.setMessage(SyncEngine.localizeString(activity, "shareNoFriendsSelected", 
							"You must select at least one friend"))
							.setNegativeButton(SyncEngine.localizeString(activity, "OK"), null).create().show();
				} else {
					ShareFriendsListFragment.this.share();
				}
			}
			
		});
		
		menuItems.add(next);
	}

	private void moreSharingOptions(){
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		// shareString holds the cached result of getShareUrl, so the chooser sends the same text
		// that friends would receive.
		share.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
		UserDatabase.logAction(activity, "Sharing Externally", getSharedItemId());
		startActivity(Intent.createChooser(share, shareUsing));
	}
	
	private void share() {
		new Share().execute();
	}

	private class Share extends AsyncTask<Void, Void, Bundle> {
		ProgressDialog pd;
		private ArrayList<String> selectedServerIds;

		@Override
		public void onPreExecute() {
			// If the fragment is no longer attached, the task is cancelled before any dialog or
			// work starts.
			if (isAdded()) { // make sure the fragment is still attached
				selectedServerIds = new ArrayList<String>();
				pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Share"), 
						SyncEngine.localizeString(activity, "Please wait..."), false);
				pd.setCancelable(true);
				// Cancelling the dialog cancels the task, and onPostExecute then returns without
				// opening the message screen.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						cancel(true);
					}
				});
			} else {
				cancel(true);
			}
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle args = new Bundle();
			for (Map.Entry<String, Boolean> entry : selectedMap.entrySet()) {
				String key = entry.getKey();
				Boolean value = entry.getValue();
				if (value) {
					selectedServerIds.add(key);
				}
			}

			// Picks the key by count. Three selected friends go under "ids" as a list, while a
			// single friend goes under "id" as a string.
			if (selectedServerIds.size() > 1) {
				args.putSerializable("ids", selectedServerIds);
			} else {
				args.putString("id", selectedServerIds.get(0));
			}
			// getShareUrl returns the text cached by InitializeShareTask, so no queries run again
			// here.
			args.putString("message", getShareUrl());
			args.putBoolean("inSidebar", false);
			
			// Passes on the back-stack depth recorded by handleShareAction so the message screen
			// knows where this share flow began.
			if(getArguments().containsKey("initialFragmentIndex"))
			{
				args.putInt("initialFragmentIndex", getArguments().getInt("initialFragmentIndex"));
			}

			return args;
		}
		
		@Override
		public void onPostExecute(Bundle args) {
			if (pd != null && pd.isShowing()) { pd.dismiss(); }
			if (!isAdded() || isCancelled()){
				return;
			}
			UserDatabase.logAction(activity, "Composing Share Message For Friends", Integer.toString(selectedServerIds.size()));
			SendMessageFragment sendMessageFragment = new SendMessageFragment();
			sendMessageFragment.setArguments(args);
			addFragment(sendMessageFragment);
		}
	}
	
	/**
	 * Builds arguments from action parameters and pushes a new ShareFriendsListFragment. It does
	 * nothing for null or empty parameters.
	 */
	public static void handleShareAction(Activity activity, 
			HashMap<String, String> parameters, Fragment currentFragment) {
		
		// Checks the keys in this order: exhibitor, product, session, globalActivityFeed.
		// "session" maps to type "event", and the globalActivityFeed id is read from "ga_id". When
		// none of these keys is present, the arguments carry no type or id.
		if (parameters != null && !parameters.isEmpty()) {
			
			Bundle args = new Bundle();
			if (parameters.containsKey("exhibitor")) {
				args.putString("type", "exhibitor");
				args.putString("id", parameters.get("exhibitor"));
			} else if (parameters.containsKey("product")) {
				args.putString("type", "product");
				args.putString("id", parameters.get("product"));
			} else if (parameters.containsKey("session")) { 
				args.putString("type", "event");
				args.putString("id", parameters.get("session"));
			} else if (parameters.containsKey("globalActivityFeed")) {
				args.putString("type", "globalActivityFeed");
				args.putString("id", parameters.get("ga_id"));
			}
			
			if(activity instanceof FlexibleActionBarActivity)
			{
			    FragmentManager manager = ((FlexibleActionBarActivity)activity).getSupportFragmentManager();
				// Records how many back-stack entries existed when sharing began.
				int index = manager.getBackStackEntryCount();
				args.putInt("initialFragmentIndex", index);
			}
			
			ShareFriendsListFragment shareFriendsListFragment = new ShareFriendsListFragment();
			shareFriendsListFragment.setArguments(args);

			// The fragment is added only when the activity is a FragmentLauncher.
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity) activity).addFragment(currentFragment, shareFriendsListFragment);
			}			
		}
	}
	
	/**
	 * Relies on the next view created in populateActionBarMenuItems and on the list already having
	 * an adapter.
	 */
	private void updateNoFriendsMessage() {
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		TextView empty = (TextView) findViewById(R.id.noFriendsTv);
		// the first row is the "More Sharing Options" row, not a friend
		if (lv.getAdapter().getCount() - 1 > 0) {
			empty.setVisibility(View.GONE);
			next.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.VISIBLE);
			next.setVisibility(View.GONE);
		}
	}
	
	private void styleNoFriendsMessage() {
		TextView empty = (TextView) findViewById(R.id.noFriendsTv);
		empty.setText(emptyString);
		// The background color changes only when "secondary-theme-color" is set. Otherwise the
		// layout's own background stays.
		if (themeVariables != null) {
			if (themeVariables.containsKey("nav-bar-text-fg")) {
				empty.setTextColor(Color.parseColor(themeVariables.get("nav-bar-text-fg").value));
			} else {
				empty.setTextColor(Color.WHITE);
			}

			if (themeVariables.containsKey("secondary-theme-color")) {
				empty.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
			}
		}
		
	}
	
	private class Friend {
		public String title, firstName, lastName, company, profileThumbUrl, phone;
		public long rowid;
		public String serverId;
	}
	
	private String getSharedItemId() {
		return getArguments().getString("id");
	}
	
	private String getShareUrl() {
		// The text is computed once per fragment. Later calls return the cached string without
		// touching the database.
		if (shareUrl == null) {
			// get the string representing the item to share ie exhibitor name, product name etc
			String type = getArguments().getString("type");
			String id = getSharedItemId();
			
			String str = "";
			QueryResults results;
			// Only "product", "exhibitor" and "event" add a translated name followed by a space.
			// "globalActivityFeed" adds no name, only the timed action label.
			if (type.equals("product")) {
				results = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM products WHERE serverId = ?", new String [] {id});
				if (results.moveToFirst()) {
					str = str + Utils.getProductTranslation(activity, "name", results.getString(0), language, id) + " ";
				}
				setTimedAction("Sharing Product");
			} else if (type.equals("exhibitor")) {
				results = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String [] {id});
				if (results.moveToFirst()) {
					str = str + Utils.getExhibitorTranslation(activity, "name", results.getString(0), language, id) + " ";
				}
				setTimedAction("Sharing Exhibitor");
			} else if (type.equals("globalActivityFeed")) {
				setTimedAction("Sharing Global Activity");
			} else if (type.equals("event")) {
				
				// An event id is a schedule serverId. Its sessionID selects the session row whose
				// title is translated, so this takes two lookups.
				results = FMDatabase.getDatabase(activity).rawQuery("SELECT sessionID FROM schedules WHERE serverId = ?", new String [] {id});
				
				if (results.moveToFirst()) {
					String sessionId = results.getString(0);
					results = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM sessions WHERE rowId = ?", new String [] {sessionId});
					
					if (results.moveToFirst()) {
						str = str + Utils.getSessionTranslation(activity, "title", results.getString(0), language, sessionId) + " ";
					}
				}
				
				setTimedAction("Sharing Event");
			}
			// The label and id are recorded through the inherited setTimedAction and setTimedId.
			setTimedId(id);
			
			// Appends a link path made from the app abbreviation, then the type, then a query of
			// type=id. For example, type "product" with id 42 gives
			// ".../<abbreviation>/product?product=42", placed after the product name.
			str = str + Uri.parse("http://l.share-links.example/" +
					SyncEngine.abbreviation(activity) + "/" + type + "?" + type + "=" + id);

			shareUrl = str;
		}
		return shareUrl;
	}
}

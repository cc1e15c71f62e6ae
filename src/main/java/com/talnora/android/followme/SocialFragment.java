/*
 * Builds a tabbed social screen from the show record's "social_screen_features" array. Each entry
 * whose service is recognised becomes a Page, keyed by its name and position, plus a matching Tab;
 * other entries are skipped. A SocialTabController moves the ViewPager between those pages, hides
 * the old page, shows the new one and logs URL pages as they open. The fragment serves as the
 * pages' parent controller, giving them a context, action bar updates and a way to launch
 * fragments and activities. Activity results for picture requests are routed to SocialPictures,
 * and on destroy the controller unregisters the picture pages' receivers.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.agsconclave.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFragment extends TimedFragment implements Page.ParentController {
	
	/**
	 * Service names are compared with equals against each feature's "service" value, so matching
	 * is exact and case-sensitive.
	 */
	public static final String SERVICE_RSS = "RSS";
	public static final String SERVICE_TWITTER = "Twitter";
	public static final String SERVICE_PICTURES = "Pictures";
	public static final String SERVICE_URL = "URL";
	private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";
	
	private static final int PHOTO_PREVIEW_SIZE = 300;
	
	public static final String TAG = "SocialFragment";
	
	ViewPager pager;
	PagerTabBar tabBar;
	TabWidget tabWidget;
	ImageView moreButton;
	SocialTabController tabController;

	public SocialFragment() {
		super();
		this.fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState, R.layout.tabbed_pager);
		pager = (ViewPager) parentView.findViewById(R.id.pager);
		pager.setOffscreenPageLimit(0);
		tabWidget = (TabWidget) parentView.findViewById(R.id.tabbar);
		moreButton = (ImageView) parentView.findViewById(R.id.more_button);
		
		return parentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTimedAction(STATS_SCREEN_IDENTIFIER);
		this.setHasOptionsMenu(true);
		
		// optJSONArray yields null when the key is absent or not an array, which the check below
		// turns into an empty tab set.
		JSONObject db = SyncEngine.getShowRecord(activity);
		JSONArray tabsJson = db.optJSONArray("social_screen_features");
		
		Map<String, Page> pageList = new LinkedHashMap<String, Page>();
		List<Tab> tabList = new ArrayList<Tab>();

		if (tabsJson != null) {
			for (int i = 0; i < tabsJson.length(); i++) {
				JSONObject tabJson = tabsJson.optJSONObject(i);
				String service = tabJson.optString("service");
				String title = tabJson.optString("name");
				String icon = tabJson.optString("icon");
				icon = Utils.resourcePathForImage(activity, icon);
				// The null fallback applies only when the key is absent; a JSON null comes back
				// from org.json as the string "null", hence the check that follows.
				String target = tabJson.optString("target", null);
				if ("null".equals(target)) { // treat a literal "null" string as no target
					target = null; 
				}
				// The index suffix keeps tags unique when two features share a name, e.g. "News"
				// at position 2 becomes "News_2", so put never overwrites an earlier page.
				String tag = title + "_" + Integer.toString(i);
				// Defaults to true when the feature omits the flag; only URL pages read it.
				boolean controlVisibility = tabJson.optBoolean("control_visibility", true);

				if (SERVICE_TWITTER.equals(service)) {
					Page page = new SocialTwitterFeed(this, title);
					pageList.put(tag, page);
					tabList.add(new Tab(tag, title, icon));
				} else if (SERVICE_RSS.equals(service)) {
					Page page = new SocialRssFeed(this, title, target);
					pageList.put(tag, page);
					tabList.add(new Tab(tag, title, icon));
				} else if (SERVICE_URL.equals(service)) {
					Page page = new UrlPage(this, title, target, controlVisibility, false);
					pageList.put(tag, page);
					tabList.add(new Tab(tag, title, icon));
				} else if (SERVICE_PICTURES.equals(service)) {
					Page page = new SocialPictures(this, title);
					pageList.put(tag, page);
					tabList.add(new Tab(tag, title, icon));
				}
			}
		}
		
		// The LinkedHashMap keeps insertion order, so page order matches the order of tabList
		// handed to the tab bar.
		tabController = new SocialTabController(activity, pager, pageList);
		tabBar = new PagerTabBar(activity, tabController, tabList);
		tabBar.setTabWidget(tabWidget);
		tabBar.setMoreButton(moreButton);
		tabBar.load();
	}
	
	private class SocialTabController extends PagerTabController {
		public SocialTabController(Context c, ViewPager pager) {
			super(c, pager);
		}
		
		public SocialTabController(Context c, ViewPager pager, Map<String, Page> pageIndex) {
			super(c, pager, pageIndex);
		}

		/** Unregisters the picture pages' receivers, which live as long as this screen. */
		public void destroy() {
			for (int i = 0; i < mPageAdapter.getCount(); i++) {
				if (mPageAdapter.getPage(i) instanceof SocialPictures) {
					((SocialPictures) mPageAdapter.getPage(i)).unregisterReceivers();
				}
			}
		}

		/**
		 * Tags not in the index are ignored; the index maps each tag to its pager position.
		 */
		public void openPage(String tabTag) {
			if (mPageIndex.containsKey(tabTag)) {
				// The current page is read before setCurrentItem so the page being left, not the
				// new one, receives onHide.
				Page currentPage = getCurrentPage();
				int index = mPageIndex.get(tabTag);
				mPager.setCurrentItem(index, false);
				Page newPage = mPageAdapter.getPage(index);
				
				if (newPage instanceof UrlPage) {
					UrlPage p = (UrlPage) newPage;
					String url = p.getTarget();
					// Records which URL was opened, using the page's target as the logged value.
					UserDatabase.logAction(SocialFragment.this.getContext(), STATS_SCREEN_IDENTIFIER + " URL Opened", url);
				}
				
				if (currentPage != null) {
					currentPage.onHide();
				}
				newPage.onShow();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The controller exists only after onActivityCreated, so a pause before that skips it.
		if (tabController != null) {
			tabController.pause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the picture pages' receivers; skipped if the controller was never created.
		if (tabController != null) {
			tabController.destroy();
		}
	}

	@Override
	public void updateActionBar(String title) {
		setActionBarTitle(title);

		// Menu items are rebuilt from scratch on each update so items from the previously shown
		// page don't linger.
		this.removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	@Override
	public void launchFragment(Fragment fragment) {
		this.addFragment(fragment);
	}
	
	@Override
	public void launchActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void launchActivity(Intent intent) {
		startActivity(intent);
	}

	@Override
	public void finishActivity() {
		this.getActivity().finish();
	}

	public void handleUrl(String url) {
		PanesURILauncher.launchUri(activity, Uri.parse(url), this);

	}
	
	protected void populateActionBarMenuItems(List<View> mMenuItems) {
		// menu items come from the currently shown page
		Page t = tabController.getCurrentPage();
		if (t != null) {
			t.updateMenuItems(mMenuItems);
		}
	}
	
	@Override
	public Context getContext() {
		// getActivity returns null once the fragment is detached; the stored activity reference is
		// used then.
		Context c = this.getActivity();
		if (c != null) {
			return c;
		}
		return activity;
	}

	@Override
	public void runOnUiThread(Runnable runnable) {
		// When the fragment is detached the runnable is dropped rather than queued.
		Activity a = this.getActivity();
		if (a != null) {
			a.runOnUiThread(runnable);
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 

		// A chosen or taken picture's URI is passed on as null when the result carried no Intent.
		if (resultCode == Activity.RESULT_OK && requestCode == 1007) {
			Uri imageUri = null;
			if (data != null) {
				imageUri = data.getData();
			}
			SocialPictures.onChoosePicture(activity, imageUri);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 1008) {
			Uri imageUri = null;
			if (data != null) {
				imageUri = data.getData();
			}
			SocialPictures.onTakePicture(activity, imageUri);
		} else if (requestCode == 1009) {			
			if (resultCode == Activity.RESULT_OK) {
				Crouton crouton = Crouton.makeText(activity, SyncEngine.localizeString(activity, "Your picture has been uploaded."), Style.CONFIRM);
				crouton.show();
				
				UserDatabase.logAction(activity, "Photo Upload Successful", SocialFragment.STATS_SCREEN_IDENTIFIER);
				
				// Pictures are refreshed only when the check reports connected and not captured.
				ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
					@Override
					public void onConnectionDetermined(boolean connected, final boolean captured) {
						if (connected && !captured) {
							SocialPictures.updatePictures(activity);
						}
					}
				});				
			} else if (resultCode ==
				Activity.RESULT_CANCELED) {
				Crouton crouton = Crouton.makeText(activity, SyncEngine.localizeString(activity, "There was an error uploading this picture. Please try again later."), Style.ALERT);
				crouton.show();
				// Failures are logged under the same screen identifier as successes, so the two
				// outcomes can be compared.
				UserDatabase.logAction(activity, "Photo Upload Failed", SocialFragment.STATS_SCREEN_IDENTIFIER);
			}
		}
		
	}

}

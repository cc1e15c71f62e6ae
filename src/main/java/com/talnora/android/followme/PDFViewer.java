/*
 * Shows a handout PDF as a swipeable series of page images, with optional per-page notes and
 * bookmarks. onCreate reads the handout's row by type and row id, then GetPagesTask polls a
 * PDF-split service until it stops reporting "processing" and returns the page image URLs; the
 * delegate then loads PDFViewerFragment, whose ViewPager gets its images from
 * PDFViewerPagerAdapter. PDFNotesFragment edits the note for one page; on tablets it sits in the
 * right pane, and on phones it replaces the pager, with its own auto-save timer. The activity
 * fields handout and currentPageNo are shared by both fragments and the adapter, so a page change
 * made in either fragment shows up in the subtitle, the arrows, the bookmark icon and the notes.
 * Static helpers let other screens open a handout after a connectivity check, build the notes
 * email and choose a notes button label.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.InputStream;
import java.net.URI;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

/**
 * leftFragment, rightFragment, leftFragmentTag, rightFragmentTag, defaultBar and quickAccessBar
 * are used here but not declared here, so they come from TimedDualPaneActivity.
 */
public class PDFViewer extends TimedDualPaneActivity {
	/**
	 * These type strings are also table-name stems: "session" reads from sessionHandouts and
	 * sessions, and a product from productHandouts and products.
	 */
	public static final String TYPE_SESSION = "session";
	public static final String TYPE_EXHIBITOR = "exhibitor";
	public static final String TYPE_PRODUCT = "product";
	public static final String TYPE_DOCUMENT = "document";
	/**
	 * Replaced by a non-cancelable "Cancelling..." dialog when the user cancels. onPostExecute
	 * dismisses whichever dialog the field holds at that moment.
	 */
	private ProgressDialog pd;
	private boolean isTablet;
	/**
	 * Zero-based index of the page on screen. The pager, the arrows, the bookmark calls and the
	 * notes fragment all read or change it, and it is shown as index + 1.
	 */
	private int currentPageNo;
	/**
	 * Filled by getHandout in onCreate. Its handoutPages list stays null until GetPagesTask
	 * succeeds, so the pager and the arrows must not run before that.
	 */
	Handout handout;
	ImageLoader imageLoader;
	/**
	 * Built lazily, once per process, by getPDFViewerDisplayImageOptions.
	 */
	private static DisplayImageOptions pdfViewerDisplayImageOptions;
	/**
	 * Sizes passed to Utils.getActionBarDrawable. The favorite icon adds 5 to the width, giving 20
	 * by 20 with these defaults.
	 */
	int abIconWidth = 15;
	int abIconHeight = 20;
	int abArrowSize = 15;
	boolean hidQuickAccessBar = false;
	/**
	 * Kept so dismissAllCroutons can drop the reference after clearing croutons.
	 */
	Crouton noteSavedCrouton;
	/**
	 * Request code used by both handlePDFAction overloads when they start this activity.
	 */
	public static final int PDF_NAVIGATION_REQUEST = 9999;
	/**
	 * Set by the progress dialog's cancel listener on the UI thread and read by the polling loop
	 * in doInBackground. The loop notices it only between requests.
	 */
	boolean cancelled = false;

	// Same handling as the back button, used for the action bar icon
	View.OnClickListener defaultBarListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Notes are open when the phone's left pane holds the notes fragment, or when the
			// right pane is visible (tablet only). Passing true on a tablet makes the notes check
			// end by finishing the activity; on a phone it pops back to the pages.
			if (leftFragmentTag.equals(PDFNotesFragment.TAG) || rightFragment.getVisibility() == View.VISIBLE) {
				PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
				pdfNotesFragment.backButtonPressed(rightFragment.getVisibility() == View.VISIBLE ? true : false);
			} else {
				// The flag is written before finishing, so the next launch of the app skips its
				// splash screen.
				ShellUtils.getSharedPreferences(PDFViewer.this, "Prefs", MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
				PDFViewer.this.finish();
			}
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	tabletModeEnabled = false;
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Both extras are put in place by handlePDFAction: "type" is one of the TYPE_ constants
		// and "handoutId" is the table row id.
		String handoutFMDataType = extras.getString("type");
		long handoutId = extras.getLong("handoutId");
		isTablet = Utils.isTablet(this);
		if (isTablet) {
			// Weights 2 and 1 give the page images two thirds of the width and the notes pane one
			// third.
			leftFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
			rightFragment.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			
		}
		// Any exception during lookup or setup ends up in the catch below. It shows an error
		// dialog whose OK button finishes the activity.
		try {
			handout = getHandout(handoutId, handoutFMDataType);
			// logStats reads handout.type and related ids, so it must come after getHandout.
			logStats();

			// Shown before the page fetch starts and dismissed in onPostExecute, whether or not
			// the fetch succeeds.
			pd = ProgressDialog.show(this, ShellUtils.localizeString(this, "Please Wait"), ShellUtils.localizeString(this, "Loading PDF"));
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// The background loop stops after its current request. onPostExecute then sees
					// cancelled and finishes the activity.
					cancelled = true;
					// Assigning pd again means onPostExecute dismisses this "Cancelling..." dialog
					// rather than the one just cancelled.
					pd = ProgressDialog.show(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Please wait..."), SyncEngine.localizeString(PDFViewer.this, "Cancelling..."), true);
					pd.setCancelable(false);
				}
			});
	
			imageLoader = ImageLoader.getInstance();
			// The shared ImageLoader keeps downloaded page images on disk in the app's files
			// directory, naming each file by a hash code.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		        .discCache(new UnlimitedDiscCache(getFilesDir()))
		        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		        .build();
			imageLoader.init(config);
			// Hidden until loadNotesFrag shows notes on a tablet.
			rightFragment.setVisibility(View.GONE);
			
			defaultBar.setTitle(handout.name);
			// Asynchronous: the pager fragment is added only from the delegate once the page URLs
			// have arrived.
			getPages(handout);
		} catch(Exception e) {
			FMApplication.handleSilentException(e);
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Error"));
			builder.setMessage(SyncEngine.localizeString(this, "Error loading PDF"));
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					PDFViewer.this.finish();
					return;
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	}
    
    @Override
    public void onResume(){
    	// When nothing has focus, a new View is used, so the posted hide call always has a view to
    	// run on.
    	final View focusedView = getCurrentFocus() == null ? new View(this) : getCurrentFocus();
    	// Posted so the keyboard is hidden after the pending work of resuming has run. This keeps
    	// the keyboard closed when returning from another screen.
    	focusedView.post(new Runnable()
    	{
    	    @Override
    	    public void run()
    	    {
    	        InputMethodManager imm = (InputMethodManager)PDFViewer.this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	        imm.hideSoftInputFromWindow(focusedView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
    	    }
    	});
    	super.onResume();
    }
    
    @Override
    public void onDestroy(){
    	// Shows the quick access bar again if this screen recorded that it had hidden it.
    	if (hidQuickAccessBar) {
    		quickAccessBar.show();
    		hidQuickAccessBar = false;
    	}
    	super.onDestroy();
    	
    }
    
    TextView doneButton;
    /**
     * Swaps the title-bar icon for a "Done" text that acts as the back key. The TextView is
     * created once and reused by both fragments.
     */
    private void setDoneButton() {
		if (doneButton == null) {
			doneButton = new TextView(this);
			doneButton.setText(SyncEngine.localizeString(this, "Done"));
			doneButton.setTextColor(Color.WHITE);
			doneButton.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}
		// A view can have only one parent, and adding it to a second one throws
		// IllegalStateException. So it is detached from the bar it was last added to before being
		// added again.
		if (doneButton.getParent() != null) {
			((ViewGroup)doneButton.getParent()).removeView(doneButton);
		}
		defaultBar.setIconEnabled(false);
		defaultBar.addViewToRight(doneButton);
	}
    
    /**
     * Puts a new pager fragment in the left pane. That fragment opens at currentPageNo, which is
     * still 0 after onCreate.
     */
    private void loadFirstPage() {
    	FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PDFViewerFragment pdfViewerFragment = new PDFViewerFragment();
		ft.replace(R.id.leftFragment, pdfViewerFragment, PDFViewerFragment.TAG);
		leftFragmentTag = PDFViewerFragment.TAG;
		
		// Being on the back stack means the pager's view is rebuilt, by onActivityCreated, when a
		// phone's notes fragment is later popped.
		ft.addToBackStack(null);
		ft.commit();
    }
    
    /**
     * Creates a new notes fragment on each call. On a tablet it goes into the right pane, which is
     * made visible; on a phone it replaces the pager.
     */
    private void loadNotesFrag() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PDFNotesFragment pdfNotesFragment = new PDFNotesFragment(handout, currentPageNo);
		if (isTablet) {
			ft.replace(R.id.rightFragment, pdfNotesFragment, PDFNotesFragment.TAG);
			rightFragmentTag = PDFNotesFragment.TAG;
			rightFragment.setVisibility(View.VISIBLE);
		} else {		
			ft.replace(R.id.leftFragment, pdfNotesFragment, PDFNotesFragment.TAG);
			// Updating the tag routes the back key and the bar icon to the notes fragment's save
			// check instead of finishing.
			leftFragmentTag = PDFNotesFragment.TAG;
		}
		// popNotesFragment pops this back-stack entry to return to the pages.
		ft.addToBackStack(null);
		ft.commit();
	}
    
    /**
     * Builds a Handout from one of three row shapes chosen by type. Products give url and title,
     * documents give serverId, name and url, and sessions and exhibitors give permalink, name,
     * serverId and the optional holdUntil and removeAfter times.
     */
    private Handout getHandout(long handoutId, String type) {
    	Handout mHandout = new Handout();
    	mHandout.handoutId = handoutId;
    	mHandout.type = type;
		QueryResults handoutCursor;
		if (type.equals(PDFViewer.TYPE_PRODUCT)) {		
			handoutCursor = FMDatabase.getDatabase(this).rawQuery("SELECT " + type + "Id, url, title  FROM " + type + "Handouts WHERE rowId = ?", new String[] {Long.toString(handoutId)});
			handoutCursor.moveToFirst();
			mHandout.permalink = handoutCursor.getString(handoutCursor.getColumnIndex("url"));
			mHandout.name = handoutCursor.getString(handoutCursor.getColumnIndex("title"));
			// Column 0 is the owner's row id, for example productId, which is later used to look
			// up the owner's name and serverId.
			mHandout.owningId = handoutCursor.getLong(0);
			mHandout.canTakeNotes = true;
		}
		else if (type.equals(PDFViewer.TYPE_DOCUMENT)) {
			handoutCursor = FMDatabase.getDatabase(this).rawQuery("SELECT serverId, name, url, type FROM documents WHERE rowId = ?", new String[] {Long.toString(handoutId)});
			handoutCursor.moveToFirst();
			mHandout.permalink = handoutCursor.getString(handoutCursor.getColumnIndex("url"));
			mHandout.name = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
			mHandout.serverId = handoutCursor.getString(handoutCursor.getColumnIndex("serverId"));
			// Documents keep owningId at its default of 0, which is why getHandoutOwningName skips
			// the lookup for them.
			mHandout.canTakeNotes = true;
			// documents have no owningId and their owningName is null
		}
		else {
			handoutCursor = FMDatabase.getDatabase(this).rawQuery("SELECT " + type + "Id, permalink, name, holdUntil, removeAfter, type, serverId FROM " + type + "Handouts WHERE rowId = ?", new String[] {Long.toString(handoutId)});
			handoutCursor.moveToFirst();
			mHandout.permalink = handoutCursor.getString(handoutCursor.getColumnIndex("permalink"));
			mHandout.name = handoutCursor.getString(handoutCursor.getColumnIndex("name"));
			mHandout.serverId = handoutCursor.getString(handoutCursor.getColumnIndex("serverId"));
			mHandout.owningId = handoutCursor.getLong(0);
			if (!handoutCursor.isNull(handoutCursor.getColumnIndex("holdUntil"))) {
				// The column holds seconds and Date takes milliseconds, so 1500000000 becomes
				// 1500000000000.
				mHandout.holdUntil = new Date(handoutCursor.getLong(handoutCursor.getColumnIndex("holdUntil"))*1000);
			}
			if (!handoutCursor.isNull(handoutCursor.getColumnIndex("removeAfter"))) {
				mHandout.removeAfter = new Date(handoutCursor.getLong(handoutCursor.getColumnIndex("removeAfter"))*1000);
				// A handout with a removeAfter time is read-only: the notes menu item and the
				// notes entry in the overflow list are left out.
				mHandout.canTakeNotes = false;
			} else {
				mHandout.canTakeNotes = true;
			}
		}
		// Needs type and owningId to have been set above.
		mHandout.owningName = getHandoutOwningName(this, mHandout);
		return mHandout;
    }
    
    public static String getHandoutOwningName(Context ctx, Handout mHandout) {
    	return getHandoutOwningName(ctx, mHandout, FMDatabase.getDatabase(ctx));
    }
    /**
     * Takes the database explicitly so callers can pass one other than the default FMDatabase.
     */
    public static String getHandoutOwningName(Context ctx, Handout mHandout, ShowDatabase showDb) {
    	QueryResults c;
    	String owningName;
    	// Documents have no owner. Sessions take "title" from sessions, and other types take
    	// "name" from the plural table, for example exhibitor reads exhibitors.name.
    	if (mHandout.type.equals(PDFViewer.TYPE_DOCUMENT)) owningName = null;
		else if (mHandout.type.equals(PDFViewer.TYPE_SESSION)) {
			c = showDb.rawQuery("SELECT title FROM "+mHandout.type+"s WHERE rowId = ?", new String[] {Long.toString(mHandout.owningId)});
			c.moveToFirst();
			owningName = c.getString(0);
		} else {
			c = showDb.rawQuery("SELECT name FROM "+mHandout.type+"s WHERE rowId = ?", new String[] {Long.toString(mHandout.owningId)});
			c.moveToFirst();
			owningName = c.getString(0);
		}
    	return owningName;
    }
    
    /**
     * Called on the UI thread from onPostExecute, and only when the page list was parsed.
     */
    public interface GetPagesDelegate {
    	public void onPagesReceieved(ArrayList<HandoutPage> handoutPages);
    }
    
    GetPagesTask getPagesTask;
    /**
     * An AsyncTask can run only once, so a new task is made only when there is none or the last
     * one has finished. A running task is left alone.
     */
    private void getPages(Handout mHandout) {
    	if (getPagesTask == null || getPagesTask.getStatus() == AsyncTask.Status.FINISHED) {
    		getPagesTask = new GetPagesTask(mHandout.permalink, new GetPagesDelegate() {
				
				@Override
				public void onPagesReceieved(ArrayList<HandoutPage> pages) {
					handout.handoutPages = pages;
					loadFirstPage();
				}
			});
    	}
    	if (getPagesTask.getStatus() == AsyncTask.Status.RUNNING) {
    		
    	} else if (getPagesTask.getStatus() == AsyncTask.Status.PENDING) {
    		getPagesTask.execute();
    	}
    }
    
    @SuppressWarnings("deprecation")
    private static DisplayImageOptions getPDFViewerDisplayImageOptions() {
        if (pdfViewerDisplayImageOptions == null) {
        	pdfViewerDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.badimage)
                    .showImageForEmptyUri(R.drawable.badimage)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        	
    	}
    	return pdfViewerDisplayImageOptions;
    }
    
    /**
     * Fetches the list of page image URLs for one handout. It reports through GetPagesDelegate on
     * success, finishes the activity if cancelled, and shows an error crouton otherwise.
     */
    private class GetPagesTask extends AsyncTask<Void, Boolean, Boolean> {
    	private String url;
    	private ArrayList<HandoutPage> handoutPages;
    	private GetPagesDelegate delegate;

    	public GetPagesTask(String handoutUrl, GetPagesDelegate d) {
	    	super();
	    	// Uri.encode escapes the handout URL so that its own ?, & and / characters stay inside
	    	// the single url query parameter.
	    	url = getString(R.string.server_pdfsplitter_url) + "/pdf/split?url=" + Uri.encode(handoutUrl);
	    	this.delegate = d;
	    }
	    
    	@Override
		public void onPreExecute() {
    		
    	}
    	
    	@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret;
			boolean processing = true;
			JSONObject pdfDataJson = null;
			// poll the split service until it no longer reports "processing"
			do {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(new HttpGet(new URI(url)));
					InputStream in = response.getEntity().getContent();
					StringBuilder sb = new StringBuilder();
					byte[] buffer = new byte[1024];
					int bytesRead;
					// The body is built by casting each byte to one char.
					while ((bytesRead = in.read(buffer)) > 0) {
						for (int j = 0; j < bytesRead; j++) {
							sb.append((char)buffer[j]);
						}
					}
					pdfDataJson = new JSONObject(sb.toString());
					processing = pdfDataJson.optString("status","").equals("processing");
				} catch (Exception e) {
					e.printStackTrace();
					processing = false;
				}
			} while (processing && !cancelled);
			if (!cancelled) {
				try {
					// Expects "pages" to be an array of image URL strings. A missing array, or a
					// null object after a failed request, throws here and yields false.
					JSONArray pagesJson = pdfDataJson.getJSONArray("pages");
					handoutPages = new ArrayList<HandoutPage>();
					for (int i=0;i<pagesJson.length();i++) {
						HandoutPage mHp = new HandoutPage();
						// The position in the array becomes the zero-based page number, so
						// ["a.png","b.png"] gives pages 0 and 1.
						mHp.pageNumber = i;
						mHp.url = pagesJson.getString(i);
						handoutPages.add(mHp);
					}
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
					ret = false;
				}
			}
			else {
				ret = false;
			}
			return ret;
		}
	    @Override
		public void onPostExecute(Boolean result) {
	    	if (pd != null && pd.isShowing()) {
	    		pd.dismiss();
	    	}
	    	if (result) {
	    		delegate.onPagesReceieved(handoutPages);
	    	}
	    	else if (cancelled) {
	    		PDFViewer.this.finish();
	    	}
	    	else {
	    		Crouton.makeText(PDFViewer.this, SyncEngine.localizeString(PDFViewer.this, "Error"), Style.ALERT).show();
	    	}
	    }
    }
    
    /**
     * Inner class, so it reads and changes the activity's handout and currentPageNo directly.
     */
    private class PDFViewerFragment extends TimedFragment {
    	public static final String TAG = "PDFViewerFragment";
		ViewPager pager;
		PDFViewerPagerAdapter pdfViewerPagerAdapter;
		ImageView favoriteMenuItem = null;
		View mainLayout;
		ImageLoader imageLoader;
    	public PDFViewerFragment() {
			super();
			backButtonOverride = true;
			quickAccessBarVisible = false;
		}
    	
    	@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
			mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.pager_layout);
			disableCustomBackground();
			return mainLayout;
		}
		
		protected void toggleBackButton() {
			PDFViewer.this.setDoneButton();
		}

		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
			
			// Configures the shared ImageLoader again with the same disk cache as onCreate.
			imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
		        .discCache(new UnlimitedDiscCache(activity.getFilesDir()))
		        .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		        .build();
			imageLoader.init(config);
			pager = (ViewPager)mainLayout.findViewById(R.id.pager);
			
			// The title-bar icon goes through the same notes-aware back handling as the back key.
			defaultBar.setTvIconAction(PDFViewer.this.defaultBarListener);
			PDFViewer.this.updateActionBar();
			// Also runs when a phone pops back from the notes, so the rebuilt pager opens at any
			// page chosen with the notes arrows.
			loadImage();
			
		}

		@Override
		public void onBackPressed(boolean hardwarePressed) {
			PDFViewer.this.onBackPressed();
		}
		
		public void loadFirstImage() {
			loadImage(0);
		}
		
		/**
		 * Moves to a page by rebuilding the adapter at that index, which is how the arrow items
		 * change page.
		 */
		public void loadImage(int pageNumber) {
			currentPageNo = pageNumber;
			loadImage();
		}
		
		private void loadImage() {
			// A new adapter on each call makes the pager rebuild its pages. setCurrentItem comes
			// after setAdapter because the index is checked against the adapter's count.
			pdfViewerPagerAdapter = new PDFViewerPagerAdapter();
			pager.setAdapter(pdfViewerPagerAdapter);
			pager.setCurrentItem(currentPageNo);
			// The change listener is attached only after setCurrentItem. The first jump therefore
			// does not reach onPageSelected, so the subtitle and notes are refreshed here.
			PDFViewer.this.updateActionBar();
			updateNotesFrag();
			pager.setOnPageChangeListener(new OnPageChangeListener() {
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				   return;		
				}
				@Override
				public void onPageSelected(int newPosition) {
					// A swipe updates the shared page index first, so the subtitle, notes and
					// bookmark icon that follow all describe the new page.
					currentPageNo = newPosition;
					PDFViewer.this.updateActionBar();
					PDFViewerFragment.this.updateNotesFrag();
					Drawable icon = UserDatabase.isHandoutPageBookmarked(PDFViewer.this, handout, currentPageNo) ? Utils.getActionBarDrawable(PDFViewer.this, R.drawable.favorite_actionbar, abIconWidth + 5, abIconHeight) : Utils.getActionBarDrawable(PDFViewer.this, R.drawable.unfavorite_actionbar, abIconWidth + 5, abIconHeight);
					PDFViewerFragment.this.favoriteMenuItem.setImageDrawable(icon);
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
		
		/**
		 * Email is always offered. The notes label, Take or Edit, is added only when the handout
		 * allows notes.
		 */
		private String[] getOverflowMenuItems() {
			String emailNotes = SyncEngine.localizeString(PDFViewer.this, "Email Notes");
			String[] popupList;
			if(PDFViewer.this.handout.canTakeNotes) {
				popupList = new String[] {emailNotes,
										PDFViewer.getHandoutButtonText(activity, handout.handoutId, handout.type)
										};
			} else popupList = new String[] {emailNotes};
			return popupList;
		}
		
		@Override
		protected void populateActionBarMenuItems(List<View> menuItems) {
			ImageView emailMenuItem = new ImageView(activity);
			emailMenuItem.setClickable(true);
			Drawable emailIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.android_email_notes);
			emailMenuItem.setImageDrawable(emailIcon);
			emailMenuItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					PDFViewer.this.emailHandout();
				}
				
			});
			menuItems.add(emailMenuItem);
			favoriteMenuItem = new ImageView(activity);
			favoriteMenuItem.setClickable(true);
			Drawable favoriteIcon;
			if (UserDatabase.isHandoutPageBookmarked(PDFViewer.this, PDFViewer.this.handout, currentPageNo)) {
				favoriteIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.favorite_actionbar);
			}
			else {
				favoriteIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.unfavorite_actionbar);
			}
			favoriteMenuItem.setImageDrawable(favoriteIcon);
			favoriteMenuItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles first, then reads the stored state back, so the icon shows what was
					// saved rather than guessing.
					UserDatabase.toggleHandoutPageBookmark(PDFViewer.this, PDFViewer.this.handout, currentPageNo);
					Drawable icon;
					if (UserDatabase.isHandoutPageBookmarked(PDFViewer.this, PDFViewer.this.handout, currentPageNo)) {
						icon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.favorite_actionbar);
					}
					else {
						icon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.unfavorite_actionbar);
					}
					favoriteMenuItem.setImageDrawable(icon);

				}
			});
			menuItems.add(favoriteMenuItem);
			ImageView composeMenuItem = new ImageView(activity);
			composeMenuItem.setClickable(true);
			Drawable composeIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.android_edit_notes);
			composeMenuItem.setImageDrawable(composeIcon);
			composeMenuItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					PDFViewer.this.loadNotesFrag();
				}
				
			});
			menuItems.add(composeMenuItem);
		}
	
		/**
		 * Only an added notes fragment has a view to refresh. On a phone the notes fragment is not
		 * added while the pager shows, so this does nothing there.
		 */
		private void updateNotesFrag() {
			PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			if (pdfNotesFragment != null && pdfNotesFragment.isAdded()) {
				pdfNotesFragment.update();
			}			
		}

		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			// Called on every invalidate. Clearing first keeps items from piling up.
			// onOptionsItemSelected tells the items apart only by their titles.
			menu.clear();
			MenuItem send = menu.add(SyncEngine.localizeString(PDFViewer.this, "Email Notes"));
			send.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.messages, abIconWidth, abIconHeight));
			MenuItemCompat.setShowAsAction(send, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			
			if (PDFViewer.this.handout.canTakeNotes) {
				MenuItem note = menu.add(SyncEngine.localizeString(PDFViewer.this, "Take Notes"));
				note.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.notes_ab, abIconWidth, abIconHeight));
				MenuItemCompat.setShowAsAction(note, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);		
			}
			
			// The title is a fixed "Favorite" rather than a localized one, because
			// onOptionsItemSelected matches on that exact string.
			MenuItem favorite = menu.add("Favorite");
			if (UserDatabase.isHandoutPageBookmarked(PDFViewer.this, PDFViewer.this.handout, currentPageNo)) {
				favorite.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.favorite_actionbar, abIconWidth + 5, abIconHeight));
			}
			else {
				favorite.setIcon(Utils.getActionBarDrawable(PDFViewer.this, R.drawable.unfavorite_actionbar, abIconWidth + 5, abIconHeight));
			}
			MenuItemCompat.setShowAsAction(favorite, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			
			addActionBarArrows(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = true;
			
			if (item.getTitle().equals("Favorite")) {
				UserDatabase.toggleHandoutPageBookmark(PDFViewer.this, PDFViewer.this.handout, currentPageNo);
				PDFViewer.this.supportInvalidateOptionsMenu();
			} else if (item.getTitle().equals(SyncEngine.localizeString(PDFViewer.this, "Take Notes"))) {
				loadNotesFrag();
			} else if (item.getTitle().equals(SyncEngine.localizeString(PDFViewer.this, "Email Notes"))) {
				PDFViewer.this.emailHandout();
			} else if (item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
				// On a tablet the notes pane shows the current page, so its text is saved before
				// the page index moves.
				if (PDFViewer.this.isTablet) {
					PDFViewer.this.saveNotes();
				}
				if (item.getTitle().equals("leftActive")) {
					// The "leftActive" title appears only when currentPageNo > 0, and
					// "rightActive" only below the last page, so these steps stay in range.
					loadImage(currentPageNo - 1);
				} else {
					loadImage(currentPageNo + 1);
				}
			} else if (item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {	
			} else {
				ret = super.onOptionsItemSelected(item);
			}
			return ret;
		}

    }
    
    /**
     * Supplies one zoomable page view per handout page, loading each image by URL through the
     * shared ImageLoader.
     */
    private class PDFViewerPagerAdapter extends PagerAdapter {
    	private LayoutInflater inflater;

    	public PDFViewerPagerAdapter() {
            inflater = LayoutInflater.from(PDFViewer.this);
        }

        @Override
        public int getCount() {
            return handout.handoutPages.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object returned by instantiateItem is the page's View itself, so identity is the
            // key.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            final PhotoView imageView = (PhotoView) imageLayout.findViewById(com.evernote.androidsdk.R.id.image);
            // Allows up to 100 times zoom on a page image.
            imageView.setMaximumScale(100);
            final RelativeLayout loadingPanel = (RelativeLayout) imageLayout.findViewById(R.id.loadingPanel);
            @SuppressWarnings("deprecation")
			final TextView tv = (TextView) imageLayout.findViewById(R.id.photoCaption);
            tv.setVisibility(View.GONE);
            
            imageLoader.displayImage(handout.handoutPages.get(position).url, imageView, PDFViewer.getPDFViewerDisplayImageOptions(), new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String s, View view) {
					// The spinner panel covers the page while it downloads. Every outcome,
					// including failure and cancel, shows the image view again, so a failed page
					// shows the badimage placeholder.
					imageView.setVisibility(View.GONE);
					loadingPanel.setVisibility(View.VISIBLE);
				}
	
				@Override
				public void onLoadingFailed(String s, View view,
						FailReason failReason) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);					
				}
	
				@Override
				public void onLoadingComplete(String s, View view, Bitmap bitmap) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}
	
				@Override
				public void onLoadingCancelled(String s, View view) {
					imageView.setVisibility(View.VISIBLE);
					loadingPanel.setVisibility(View.GONE);
				}

			});

            // Index 0 places the new page first among the pager's children.
            view.addView(imageLayout, 0);

            return imageLayout;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
    
    /**
     * pageNumber is the zero-based position from the split service's "pages" array.
     */
    public static class HandoutPage {
    	public int pageNumber;
    	public String url;
    	public boolean bookmarked;
    	public String noteText;
    }
    
    /**
     * Arrows are added only for handouts of two or more pages, and their titles carry their state.
     * With 3 pages, page 0 gives leftDeactivated and rightActive, and page 2 gives leftActive and
     * rightDeactivated.
     */
    private void addActionBarArrows(Menu menu) {
    	if (handout.handoutPages.size() > 1) {
			MenuItem left;
			if (currentPageNo > 0) {
				left = menu.add("leftActive");
				left.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_white_2x, abArrowSize));
			} else {
				left = menu.add("leftDeactivated");
				left.setIcon(Utils.getActionBarDrawable(this, R.drawable.back_small_gray_2x, abArrowSize));
			}
			MenuItemCompat.setShowAsAction(left, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			MenuItem right;
			if (currentPageNo < (handout.handoutPages.size()-1)) {
				right = menu.add("rightActive");
				right.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_white_2x, abArrowSize));
			} else {
				right = menu.add("rightDeactivated");
				right.setIcon(Utils.getActionBarDrawable(this, R.drawable.forward_small_gray_2x, abArrowSize));
			}
			MenuItemCompat.setShowAsAction(right, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
    }
    
    /**
     * Saves the current page notes if the notes fragment is showing. Called before moving to another page.
     */
    public void saveNotes() {
    	PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
		if (pdfNotesFragment != null && pdfNotesFragment.isAdded()) {
			pdfNotesFragment.saveNote();
		}
    }
    
    private void updateActionBar() {
		// With currentPageNo 2 and 10 pages the subtitle reads "Page 3 of 10". The invalidate then
		// rebuilds the arrows and the bookmark icon for the new page.
		defaultBar.setSubtitle(SyncEngine.localizeString(this, "Page")+" "+(currentPageNo+1)+" "+SyncEngine.localizeString(this, "of")+" "+handout.handoutPages.size());
		supportInvalidateOptionsMenu();
	}
    
    private static void showPDFConnectivityError(Context ctx) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Error"));
		builder.setMessage(SyncEngine.localizeString(ctx, "You must be connected to the internet to download the PDF."));
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				return;
			}
		});
		builder.setCancelable(true);
		builder.show();
    }
    
    private void logAction(String action) {
    	// The page is logged as the zero-based index.
    	UserDatabase.logAction(this, action, handout.permalink, Integer.toString(currentPageNo));
    }
    
    /**
     * Logs one "Taking Notes" action per opening. Sessions and products look up the owner's
     * serverId first, and the argument order differs by type: exhibitors pass handout serverId and
     * owner row id, sessions handout and owner serverIds, products owner serverId and permalink,
     * documents serverId and permalink.
     */
    private void logStats() {
    	QueryResults c;
    	String type = handout.type;
    	if (type.equals(TYPE_EXHIBITOR)) UserDatabase.logAction(this, "Taking Notes On Exhibitor Handout", handout.serverId, Long.toString(handout.owningId));
    	else if (type.equals(TYPE_SESSION)) {
    		c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM sessions WHERE rowId = ?", new String[] {Long.toString(handout.owningId)});
    		c.moveToFirst();
    		UserDatabase.logAction(this, "Taking Notes On Event Handout", handout.serverId, c.getString(0));
    	}
    	else if (type.equals(TYPE_PRODUCT)) {
    		c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM products WHERE rowId = ?", new String[] {Long.toString(handout.owningId)});
    		c.moveToFirst();
    		UserDatabase.logAction(this, "Taking Notes On Product Handout", c.getString(0), handout.permalink);
    	}
    	else if (type.equals(TYPE_DOCUMENT)) {
    		UserDatabase.logAction(this, "Taking Notes On Daily/Doc", handout.serverId, handout.permalink);
    	}
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Recomputes the title bar's maximum width, since the screen width changed.
	    if (defaultBar != null) defaultBar.updateMaxWidth();
	}
    
	/**
	 * Holds everything about the open handout. handoutPages is null until the page fetch succeeds.
	 */
	public static class Handout {
    	long handoutId;
    	String type;
    	String permalink;
    	ArrayList<HandoutPage> handoutPages;
    	String name;
    	String owningName;
    	long owningId;
    	Date holdUntil;
    	Date removeAfter;
    	String serverId;
    	boolean canTakeNotes;
    }
    
    @Override
    public void onBackPressed() {
    	if (leftFragmentTag.equals(PDFNotesFragment.TAG) || rightFragment.getVisibility() == View.VISIBLE) {
    		PDFNotesFragment pdfNotesFragment = (PDFNotesFragment) getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG);
			pdfNotesFragment.backButtonPressed(rightFragment.getVisibility() == View.VISIBLE ? true : false);
    	} else {
    		ShellUtils.getSharedPreferences(this, "Prefs", MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
    		this.finish();
    	}
    }
    
    private static String getHandoutEmailBody(Context ctx, Handout mHandout) {
    	return getHandoutEmailBody(ctx, mHandout, null);
    }
    
	/**
	 * Returns HTML only when the handout has pages and at least one bookmarked page or non-empty
	 * note; otherwise it returns "". Pages are walked in order, and each page with a bookmark or
	 * note adds an image link and its note text.
	 */
	private static String getHandoutEmailBody(Context ctx, Handout mHandout, String captionContext) {
		String html = "";
		ArrayList<HandoutPage> mHandoutPages = mHandout.handoutPages;
		if (mHandout != null && mHandoutPages != null && !mHandoutPages.isEmpty()) {
			String[] args;
			HashMap<Integer, Boolean> bookmarkMap = new HashMap<Integer, Boolean>();
			HashMap<Integer, String> noteMap = new HashMap<Integer, String>();
			args = new String[] {Long.toString(mHandout.handoutId),mHandout.type};
			// Soft-deleted bookmarks, where isDeleted is set to a non-zero value, are left out.
			Cursor bookmarked = UserDatabase.getDatabase(ctx).rawQuery("SELECT page FROM userHandoutBookmarks WHERE handoutId = ? AND type = ? AND (isDeleted IS NULL or isDeleted = 0) ORDER BY page ASC", args);
			while (bookmarked.moveToNext()) {
				bookmarkMap.put(bookmarked.getInt(0), true);
			}
			bookmarked.close();
			Cursor note = UserDatabase.getDatabase(ctx).rawQuery("SELECT handoutPage, notes FROM userHandoutNotes WHERE handoutId = ? AND type = ? ORDER BY handoutPage ASC", args);
			while (note.moveToNext()) {
				// Null and empty notes are skipped, so a page whose note was cleared counts as
				// having no note.
				if (!note.isNull(1) && note.getString(1).length() > 0) {
					noteMap.put(note.getInt(0), note.getString(1));
				}
			}
			note.close();
			if (!bookmarkMap.isEmpty() || !noteMap.isEmpty()) {
				Template tpl = FMTemplateTheme.getTemplate(ctx, "notes_email", false, captionContext);
				tpl.assign("TITLE", mHandout.name);
				if (mHandout.owningName != null) tpl.assign("SUBTITLE", mHandout.owningName);
				else tpl.assign("SUBTITLE", "");
				// With five pages, a bookmark on index 1 and a note on index 3, two blocks are
				// produced, linked as "<name> page 2" and "<name> page 4". Only the second carries
				// text.
				for (int i=0;i<mHandoutPages.size();i++) {
					boolean hasBookmark = bookmarkMap.containsKey(i);
					String noteText = noteMap.get(i);
					boolean hasNote;
					if (noteText != null) hasNote = true;
					else hasNote = false;
					if (hasBookmark || hasNote) {
						HandoutPage mHandoutPage = mHandoutPages.get(i);
						tpl.assign("IMAGEURL", mHandoutPage.url);
						tpl.assign("IMAGELINKTEXT", mHandout.name + " "+ SyncEngine.localizeString(ctx, "page")+ " " + (mHandoutPage.pageNumber+1));
						// Blocks are parsed innermost first, following their dotted paths, before
						// the enclosing note and main blocks.
						tpl.parse("main.note.note_page.imagelink");
						if (hasNote) tpl.assign("TEXT", noteText);
						else tpl.assign("TEXT", "");
						tpl.parse("main.note.note_page");
					}
				}
				tpl.parse("main.note");
				tpl.parse("main");
				html = tpl.out();
				if (html == null) html = "";
			}
		}
		return html;
	}
	
	private void emailHandout() {
		logAction("Handout Note Emailed");
		// The body may be "" when nothing is bookmarked or noted.
		Utils.startEmailIntent(this,getHandoutEmailBody(this, handout));
	}
	
	/**
	 * Opens the viewer only when connected and not captured; otherwise it shows the connectivity
	 * alert. ctx must be an Activity, because the result is delivered with PDF_NAVIGATION_REQUEST.
	 */
	public static void handlePDFAction(final Context ctx, final long handoutId, final String type) {
		ConnectivityCheck.isConnected(ctx,
				new ConnectivityCheck.ConnectivityDeterminedListener2() {
					@Override
					public void onConnectionDetermined(boolean connected, boolean captured) {
						if (connected && !captured) {
							Intent i = new Intent(ctx, PDFViewer.class);
							i.putExtra("handoutId", handoutId);
							i.putExtra("type", type);
							((Activity) ctx).startActivityForResult(i, PDF_NAVIGATION_REQUEST);
						} else {
							showPDFConnectivityError(ctx);
						}
					}
				});

	}
	
	/**
	 * Maps a serverId to its row id, from documents or type + "Handouts", and then behaves like
	 * the row-id overload. When no row matches, nothing happens.
	 */
	public static void handlePDFAction(final Context ctx, final String serverId, final String type) {
		String table;
		if (type.equals(TYPE_DOCUMENT)) table = "documents";
		else table = type+"Handouts";
		final QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM " + table + " WHERE serverId = ?", new String[] {serverId});
		if (handout.moveToFirst()) {
			ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener2() {

				@Override
				public void onConnectionDetermined(boolean connected, boolean captured) {
					if (connected && !captured) {
						Intent i = new Intent(ctx, PDFViewer.class);
						// The cursor is read inside the callback, after the connectivity check has
						// answered.
						i.putExtra("handoutId", handout.getLong(0));
						i.putExtra("type", type);
						((Activity)ctx).startActivityForResult(i, PDF_NAVIGATION_REQUEST);
					} else {
						AlertDialog.Builder b = new AlertDialog.Builder(ctx);
						b.setTitle(SyncEngine.localizeString(ctx, "Error"));
						b.setMessage(SyncEngine.localizeString(ctx, "You must be connected to the internet to download the PDF."));
								
						b.setPositiveButton(SyncEngine.localizeString(ctx, "Ok"), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						b.create().show();		
					}
				}
				
			});
		}
	}
	
	public static String getHandoutButtonText(Context ctx, long handoutId, String type) {
		return getHandoutButtonText(ctx, handoutId, type, null);
	}
	
	/**
	 * Returns "Edit" when the handout has any page bookmark or any note, and "Take" otherwise.
	 * captionContext selects the localized caption variant.
	 */
	public static String getHandoutButtonText(Context ctx, long handoutId, String type, String captionContext) {
		if (!UserDatabase.handoutHasPageBookmark(ctx, handoutId, type) && !UserDatabase.handoutHasNotes(ctx, handoutId, type))
			return SyncEngine.localizeString(ctx, "Take Notes on Handout", "Take Notes on Handout", captionContext);
		else return SyncEngine.localizeString(ctx, "Edit Notes on Handout", "Edit Notes on Handout", captionContext);
	}
	
	public static String getHandoutButtonText(Context ctx, String serverId, String type) {
		return getHandoutButtonText(ctx, serverId, type, null);
	}
	
	public static String getHandoutButtonText(Context ctx, String serverId, String type, String captionContext) {
		String table;
		if (type.equals(TYPE_DOCUMENT)) table = "documents";
		else table = type + "Handouts";
		// Expects a row for serverId, since the row id is read right after moving to the first
		// row.
		QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowId FROM " + table + " WHERE serverId = ?", new String[] {serverId});
		handout.moveToFirst();
		return getHandoutButtonText(ctx, handout.getLong(0), type, captionContext);
		
	}
	
	/**
	 * Edits the note for the activity's current page of handout h, with an auto-save timer while
	 * it lives. h is set only by the two-argument constructor, which loadNotesFrag uses.
	 */
	private class PDFNotesFragment extends TimedFragment {
		public static final String TAG = "PDFNotesFragment";
		View mainLayout;
		ImageView favoriteMenuItem = null;
		private Handout h;
		/**
		 * The text loaded by update. saveAndFinish compares the field against it to decide whether
		 * anything needs writing.
		 */
		private String originalNoteText;
		/**
		 * Cleared in onDestroy so a run already in progress does not post itself again.
		 */
		boolean autoSaveActive = false;
		private AutoSaveTask autoSaveTask;
		private Handler autoSaveHandler;

		public PDFNotesFragment() {
			super();
			backButtonOverride = true;
		}
		
		public PDFNotesFragment(Handout h, int page) {
			super();
			this.h = h;
			backButtonOverride = true;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
			mainLayout = super.onCreateView(inflater, container, savedInstanceState, R.layout.notes);
			disableCustomBackground();
			return mainLayout;
		}

		@Override
		public void onBackPressed(boolean hardwarePressed) {
			PDFViewer.this.onBackPressed();
		}
		
		@Override
		protected void toggleBackButton() {
			PDFViewer.this.setDoneButton();
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
			final EditText noteField = (EditText)mainLayout.findViewById(R.id.noteEditText);
			noteField.setPadding(5, 5, 5, 5);
			// Posted so focus and the keyboard are requested once the field is laid out. The
			// keyboard is asked for only if the field accepted focus.
			noteField.post(new Runnable() {
				public void run() {
					if (noteField.requestFocus()) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(noteField, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			});	
			update();
			// Clears any "Note Saved" crouton left from a previous notes session.
			PDFViewer.this.dismissAllCroutons();
			defaultBar.setTvIconAction(PDFViewer.this.defaultBarListener);
		}

		@Override
		public void onStart() {
			super.onStart();
			// The handler is null only before the first start, so one auto-save chain is scheduled
			// per fragment instance however often onStart runs.
			if (autoSaveHandler == null) {
				autoSaveHandler = new Handler();
				autoSaveTask = new AutoSaveTask();
				autoSaveHandler.postDelayed(autoSaveTask, getAutoSaveInterval());
				autoSaveActive = true;
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (autoSaveHandler != null) {
				autoSaveActive = false;
				// Removes the pending run so no auto-save touches the view after the fragment is
				// gone.
				autoSaveHandler.removeCallbacks(autoSaveTask);
				autoSaveHandler = null;
			}
		}

		/**
		 * Reloads the stored note for currentPageNo and also resets originalNoteText. Page changes
		 * call this, so the field and the comparison always match the page on screen.
		 */
		public void update() {
			EditText noteField = (EditText)mainLayout.findViewById(R.id.noteEditText);
			originalNoteText = UserDatabase.getHandoutNoteText(PDFViewer.this, h, currentPageNo);
			// For page index 2 of "Guide" the hint reads "Guide Page 3 notes", using the localized
			// words.
			noteField.setHint(h.name + " " + SyncEngine.localizeString(PDFViewer.this, "Page") + " " + (currentPageNo+1) + " " + SyncEngine.localizeString(PDFViewer.this, "notes"));
			if (originalNoteText != null) {
				noteField.setText(originalNoteText);
				// Puts the cursor at the end of the loaded text.
				noteField.setSelection(originalNoteText.length());
			} else {
				noteField.setText("");
			}
		}
		
		public void saveNote() {
			EditText noteField = (EditText)mainLayout.findViewById(R.id.noteEditText);
			String newNoteText = noteField.getText().toString().trim();
			// Saves the trimmed text, even when empty, together with the page's image URL.
			UserDatabase.saveHandoutNotes(activity, h, currentPageNo, newNoteText, handout.handoutPages.get(currentPageNo).url);

			
			String id = h.serverId;
			String action;
			if (h.type.equals(TYPE_EXHIBITOR)) action = "exhibitorHandoutNotesUpdated";
			else if (h.type.equals(TYPE_SESSION)) action = "sessionHandoutNotesUpdated";
			else if (h.type.equals(TYPE_PRODUCT)) {
				action = "productHandoutNotesUpdated";
				// Product notes announce the handout row id, while sessions and exhibitors
				// announce the handout serverId.
				id = Long.toString(handout.handoutId);
			}
			else return; // no broadcast for documents
			Intent i = new Intent(action);
			i.putExtra("id", id);
			(LocalBroadcastManager.getInstance(activity)).sendBroadcast(i);
		}

		/**
		 * Prompts when the field differs from the stored note, or when there is no stored row but
		 * the field is not empty. Because auto-save stores non-empty text every interval, the
		 * prompt usually reflects only edits made since the last auto-save.
		 */
		public void validateAndSave(boolean shouldFinish) {
			EditText noteField = (EditText)mainLayout.findViewById(R.id.noteEditText);
			String newNoteText = noteField.getText().toString().trim();
			Cursor existing = null;
			try {
				existing = UserDatabase.getDatabase(activity).rawQuery("SELECT notes FROM userHandoutNotes WHERE handoutId = ? AND handoutPage = ? AND type = ?", 
						new String[] { Long.toString(h.handoutId), Integer.toString(currentPageNo), h.type });
				if (existing.moveToFirst()) {
					// Both sides are trimmed on save, so "abc " in the field matches a stored
					// "abc" and closes without a prompt.
					if (!existing.getString(0).equals(newNoteText)) {
						// Existing note text doesn't match, warning
						displayNoteValidationError(shouldFinish);
						return;
					}
				} else if (newNoteText.length() > 0) {
					// New note text exists, but no existing note, warning
					displayNoteValidationError(shouldFinish);
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);
			} finally {
				if (existing != null) {
					existing.close();
				}
			}
			saveAndFinish(shouldFinish);
		}

		protected void saveAndFinish(boolean shouldFinish) {
			EditText noteField = (EditText)mainLayout.findViewById(R.id.noteEditText);
			String newNoteText = noteField.getText().toString().trim();
			// Writes only when the text changed from what update loaded, counting a first
			// non-empty note as a change.
			if ((originalNoteText == null && newNoteText != null && newNoteText.length() > 0) || 
					(originalNoteText != null && !originalNoteText.equals(newNoteText))) 
			{
				saveNote();
			}
			closeNotes(shouldFinish);
		}
		
		/**
		 * Cancel keeps the notes open, No closes without saving, and Yes saves any change and then
		 * closes.
		 */
		protected void displayNoteValidationError(final boolean shouldFinish) {
			AlertDialog d = new AlertDialog.Builder(activity)
				.setTitle(SyncEngine.localizeString(activity, "Save Changes", "Save Changes", "Notes"))
				.setMessage(SyncEngine.localizeString(activity, "discardNotePrompt", "You have made changes to your notes without saving them. Would you like to save them?"))
				.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setNeutralButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						closeNotes(shouldFinish);
					}
				}).setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveAndFinish(shouldFinish);
					}
				}).create();
			d.show();
		}

		/**
		 * true finishes the whole viewer, as the back key does outside notes; false pops back to
		 * the pages without a "Note Saved" message.
		 */
		protected void closeNotes(boolean shouldFinish) {
			if (shouldFinish) {
				ShellUtils.getSharedPreferences(PDFViewer.this, "Prefs", MODE_PRIVATE).edit().putBoolean("skipSplashScreen", true).commit();
				PDFViewer.this.finish();
				return;
			}
			PDFViewer.this.popNotesFragment(false);
		}
		
		@Override
		protected void populateActionBarMenuItems(List<View> menuItems) {
			ImageView emailMenuItem = new ImageView(activity);
			emailMenuItem.setClickable(true);
			Drawable emailIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.android_email_notes);
			emailMenuItem.setImageDrawable(emailIcon);
			emailMenuItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Email saves the note first, so the built email includes the page being
					// edited.
					hideKeyboard();
					saveNote();
					emailHandout();
					PDFViewer.this.popNotesFragment(true);
				}
				
			});
			menuItems.add(emailMenuItem);
			favoriteMenuItem = new ImageView(activity);
			favoriteMenuItem.setClickable(true);
			Drawable favoriteIcon;
			if (UserDatabase.isHandoutPageBookmarked(PDFViewer.this, PDFViewer.this.handout, currentPageNo)) {
				favoriteIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.favorite_actionbar);
			}
			else {
				favoriteIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.unfavorite_actionbar);
			}
			favoriteMenuItem.setImageDrawable(favoriteIcon);
			favoriteMenuItem.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UserDatabase.toggleHandoutPageBookmark(PDFViewer.this, PDFViewer.this.handout, currentPageNo);
					Drawable icon;
					if (UserDatabase.isHandoutPageBookmarked(PDFViewer.this, PDFViewer.this.handout, currentPageNo)) {
						icon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.favorite_actionbar);
					}
					else {
						icon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.unfavorite_actionbar);
					}
					favoriteMenuItem.setImageDrawable(icon);

				}
			});
			menuItems.add(favoriteMenuItem);
			ImageView composeMenuItem = new ImageView(activity);
			composeMenuItem.setClickable(true);
			Drawable composeIcon = Utils.getActionBarDrawable(PDFViewer.this, R.drawable.android_edit_notes);
			composeMenuItem.setImageDrawable(composeIcon);
			composeMenuItem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					hideKeyboard();
					saveNote();
					// Always pops with the "Note Saved" crouton, since the note was just written.
					PDFViewer.this.popNotesFragment(true);
				}
				
			});
			menuItems.add(composeMenuItem);		
		}
		
		@Override
		public void onPrepareOptionsMenu(Menu menu) {
			// Rebuilt on each invalidate: Save plus the page arrows, which keep the same
			// title-based state.
			menu.clear();
			MenuItem save = menu.add(SyncEngine.localizeString(activity, "Save"));
			MenuItemCompat.setShowAsAction(save, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
			PDFViewer.this.addActionBarArrows(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean ret = true;
			
			if (item.getTitle().equals(SyncEngine.localizedStringResource(activity, "Save"))) {
				hideKeyboard();
				saveNote();
				PDFViewer.this.popNotesFragment(true);	
			} else if (item.getTitle().equals("leftActive") || item.getTitle().equals("rightActive")) {
				// The current page's text is saved before the index moves, because update then
				// replaces the field with the next page's note.
				PDFViewer.this.saveNotes();
				if (item.getTitle().equals("leftActive")) {
					// The index changes directly without the pager. On a phone the pager rebuilt
					// after popping opens at the new page.
					currentPageNo--;
				} else {
					currentPageNo++;
				}
				PDFNotesFragment pdfNotesFragment = (PDFNotesFragment)(getSupportFragmentManager().findFragmentByTag(PDFNotesFragment.TAG));
				if (pdfNotesFragment != null && pdfNotesFragment.isAdded()) {
					pdfNotesFragment.update();
					supportInvalidateOptionsMenu();
					PDFViewer.this.updateActionBar();
				}
			} else if (item.getTitle().equals("leftDeactivated") || item.getTitle().equals("rightDeactivated")) {
			} else {
				ret = super.onOptionsItemSelected(item);
			}
			return ret;
		}
        
    	public void hideKeyboard() {
    		EditText noteField = (EditText)mainLayout.findViewById(R.id.noteEditText);
			InputMethodManager imm = (InputMethodManager) PDFViewer.this.getSystemService(Activity.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
    	}
    	
    	public void backButtonPressed(boolean shouldFinish) {
			validateAndSave(shouldFinish);
    	}
    	
		/**
		 * Empty text is never auto-saved, so clearing the field is stored only by an explicit save
		 * or page change.
		 */
		private void autoSave() {
			try {
				EditText noteField = (EditText)mainLayout.findViewById(R.id.noteEditText);
				String newNoteText = noteField.getText().toString().trim();
				if (!newNoteText.isEmpty()) {
					saveNote();
				}
			} catch (Exception e) {
				e.printStackTrace();
				FMApplication.handleSilentException(e);
			}
		}

		/**
		 * Reschedules itself in finally, so a failed save does not stop later ones. The chain ends
		 * once onDestroy clears the flag or the handler.
		 */
		class AutoSaveTask implements Runnable {

			@Override
			public void run() {
				try {
					autoSave();
				} catch (Exception ex) {
					ex.printStackTrace();
					FMApplication.handleSilentException(ex);
				} finally {
					if (autoSaveHandler != null && autoSaveActive) {
						autoSaveHandler.postDelayed(this, getAutoSaveInterval());
					}
				}
			}

		}

		/**
		 * The show record gives seconds, with a default of 10, giving 10000 ms; a value of 2.5
		 * gives 2500 ms.
		 */
		private long getAutoSaveInterval() {
			JSONObject show = SyncEngine.getShowRecord(activity);
			return (long) (show.optDouble("noteSaveInterval", 10) * 1000L);
		}

	}

	/**
	 * Closes the notes pane and returns to the pages (loadNotesFrag put the notes on the back
	 * stack). noteSaved tells the user, in a crouton, that the note was saved.
	 */
	void popNotesFragment(boolean noteSaved) {
		// Undoes the back-stack entry from loadNotesFrag. On a phone this brings back the pager
		// fragment, which rebuilds at currentPageNo.
		getSupportFragmentManager().popBackStack();
		if (isTablet) {
			rightFragment.setVisibility(View.GONE);
		} else {
			// Resets the tag so the back key again finishes the viewer instead of going to the
			// notes check.
			leftFragmentTag = PDFViewerFragment.TAG;
		}
		if (noteSaved) {
			noteSavedCrouton = Crouton.makeText(this, SyncEngine.localizeString(this, "Note Saved"), Style.CONFIRM);
			noteSavedCrouton.show();
		}
	}

	void dismissAllCroutons() {
		// Clears every crouton queued for this activity, including error messages.
		Crouton.clearCroutonsForActivity(this);
		noteSavedCrouton = null;
	}
}

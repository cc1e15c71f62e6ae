/*
 * Builds and drives a product detail screen: a background task reads the product, its attributes,
 * categories, videos, handouts and pictures from the app database, fills an HTML template and
 * loads the result into the fragment's web view. Taps inside that page come back as app-scheme
 * URLs to overrideUrl, which parses the host and query and dispatches to bookmark toggling or to
 * dialogs and menus for videos, handouts and pictures. Download state from the user database sets
 * each resource button's look at render time, and again through handleHandouts whenever the
 * downloads manager or a local broadcast reports a change. The init task sets productRowId,
 * productServerId and language, which handleHandouts, the bookmark methods and getTranslation then
 * read. Static helpers let other screens open a product detail by server id or a handout menu by
 * URL.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.Template.DetailInterface;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateSidebar;
import com.mivarix.paneslayout.FragmentLauncher;
import com.mivarix.paneslayout.PanesActivity;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ProductDetailFragment extends FMTemplateFragment implements TranslationInterface, FMTemplateFragment.URLListener, DownloadsManager.DownloadListener {

	/**
	 * Sets the base-class tag and marks this fragment as not being a left-pane fragment.
	 */
	public ProductDetailFragment() {
		fragmentTag = "ProductDetailFragment";
		leftPaneFragment = false;
	}

	/**
	 * Created in doInBackground; the broadcast receiver uses it to add note adornments to handout
	 * buttons already in the page.
	 */
	private DetailInterface detailInterface;
	/**
	 * Built in doInBackground and later used by updateBookmarkUI to flip the favorite button;
	 * stays null if the sidebar constructor throws.
	 */
	private TemplateSidebar sidebar;
	/**
	 * Survey id from the product's "survey_id" attribute, or "" when the product has none; the
	 * show-wide id is used as a fallback when rendering.
	 */
	private String productSurveyId = "";
	String language;
	/**
	 * SQLite rowid of the product, taken from the "id" argument; the video and category queries
	 * key on it.
	 */
	long productRowId;
	/**
	 * The product's server id (column 4 of the product query); the download, bookmark and
	 * translation lookups key on it rather than on the row id.
	 */
	private String productServerId;
	/**
	 * Row ids of product handouts that have user notes; a handout whose id is in this list gets a
	 * notes adornment at render time.
	 */
	List<Long> handoutsWithNotes;
	long id;
	
	String chevronUrl = "file:///android_asset/chevron.png";
	public static final String TAG = "ProductDetailFragment";
	public static final String CAPTION_CONTEXT = "Products";
	/**
	 * Local broadcast action whose "id" extra names a handout whose notes changed; the receiver
	 * turns it into the page element id "handout_<id>".
	 */
	public static final String HANDOUT_NOTES_UPDATED = "productHandoutNotesUpdated";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setTimedAction("Product Item Detail");
		setUseActiveFragmentMenuOnly(true);
		// Registers this fragment so page loads reach onLoadFinished and link taps reach
		// overrideUrl.
		setURLListener(this);
		
		// Both actions go to the same receiver, which tells them apart by the intent action.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter(HANDOUT_NOTES_UPDATED));
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("productUpdated"));
		
		init();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registrations in onActivityCreated; a single unregister removes the
		// receiver for every filter it was registered with.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onStart() {
		// The listener is active only between onStart and onStop, so download changes made while
		// the fragment is stopped are not pushed to the page until the next change.
		DownloadsManager.addListener(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		DownloadsManager.removeListener(this);
		super.onStop();
	}
	
	@Override
	public void downloadsChanged() {
		// Re-reads the state of every handout and video rather than only the one that changed,
		// because the callback carries no item.
		handleHandouts();
	}

	@Override
	public void onLoadFinished(WebView view, String url) {
		helpManager.trigger("ch_tmpl_product");
	}
	
	/**
	 * Resolves the "product" parameter (a server id) to a local row id and wraps it in a new
	 * detail fragment; for example server id "abc" with rowid 12 gives arguments {id: 12}. Returns
	 * null when no product matches, so callers must handle null.
	 */
	public static TimedFragment handleProductAction(final Context ctx, HashMap<String, String> parameters) {
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products WHERE serverId = ?", new String[]{parameters.get("product")});
		if (!c.moveToFirst()) return null;
		
		Bundle args = new Bundle();
		args.putLong("id", c.getLong(0));
		
		TimedFragment productDetail = new ProductDetailFragment();
		productDetail.setArguments(args);
		
		return productDetail;
	}

	protected void init() {
		// Starts the background build of the page; see InitializeProductDetailTask for the order
		// of pre, background and post steps.
		new InitializeProductDetailTask().execute();
	}

	/**
	 * Created when the fragment instance is constructed, so it posts to that thread's looper;
	 * handleHandouts relies on this to touch the web view from that thread.
	 */
	Handler handler = new Handler();

	private void handleHandouts() {
		// Posting keeps every web view call on the handler's thread whichever thread calls
		// handleHandouts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Handouts are found through the product's server id and videos below through its
				// row id; both lists use the same ordering as the rendered page.
				QueryResults productHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT productHandouts.rowid as id, url FROM productHandouts INNER JOIN products ON productHandouts.productId = products.rowid WHERE products.serverId = ?  ORDER BY productHandouts.sortText, productHandouts.title COLLATE NOCASE", new String[]{productServerId});
				while (productHandouts.moveToNext()) {
					// Formats the id with Integer.toString, as the renderer does for ITEMID, so
					// "handout_<id>" matches the element id in the page.
					String handoutId = Integer.toString(productHandouts.getInt(0));
					String url = productHandouts.getString(1);
					
					Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{productServerId, url, url.substring(url.lastIndexOf("/")+1)});
					// Three states reach the page: completed equal to 1 sends (false, true); a row
					// that exists but is not completed sends (true, false); no row at all sends
					// (false, false).
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + handoutId +"\", false, true)");
						} else {
							webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + handoutId +"\", true, false)");
						}	
					} else {
						webView.loadUrl("javascript:Template.setButtonLoading(\"handout_" + handoutId +"\", false, false)");
					}
					c.close();
				}
				
				QueryResults productVideos = FMDatabase.getDatabase(activity).rawQuery("SELECT productVideos.rowid as id, productVideos.url as url FROM productVideos WHERE productId = ? ORDER BY sortText, title COLLATE NOCASE", new String[]{Long.toString(productRowId)});
				while (productVideos.moveToNext()) {
					// Same three-state update for videos; the id string matches the "video_"
					// ITEMID written at render time for integer row ids.
					String videoId = Long.toString(productVideos.getInt(0));
					String url = productVideos.getString(1);
					
					Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{productServerId, url, url.substring(url.lastIndexOf("/")+1)});
					if (c.moveToFirst()) {
						if (c.getInt(0) == 1) {
							webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + videoId +"\", false, true)");
						} else {
							webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + videoId +"\", true, false)");
						}	
					} else {
						webView.loadUrl("javascript:Template.setButtonLoading(\"video_" + videoId +"\", false, false)");
					}
					c.close();
				}
				
			}
		});
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(HANDOUT_NOTES_UPDATED)) {
			// The extra is read as a string and prefixed the same way handout ITEMIDs are
			// rendered, so the adornment lands on the matching button.
			String itemId = intent.getExtras().getString("id");
			detailInterface.addHandoutNotesAdornment("handout_"+itemId);
		} else if (intent.getAction().equals("productUpdated")) {
			// Re-reads the stored bookmark state, so a bookmark changed on another screen is
			// reflected here as well.
			updateBookmarkUI();
		}
	  }
	};

	@Override
	public boolean overrideUrl(WebView view, String url) {
		// Only URLs using the app's own scheme are handled here; every other URL, and any
		// app-scheme host not listed below, goes to the base class handler.
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals(SyncEngine.urlscheme(activity))){
			ArrayList<String> parts = new ArrayList<String>();
			parts.add(uri.getHost());
			parts.addAll(uri.getPathSegments());
			
			HashMap<String, String> parameters = new HashMap<String, String>();
			ArrayList<String> queryParts = new ArrayList<String>(Arrays.asList(uri.toString().split("\\?")));
			if (queryParts.size() > 1) {
				queryParts.remove(0);
				StringBuilder query = new StringBuilder();
				boolean isFirst = true;
				for (String qp : queryParts) {
					if (isFirst) {
						isFirst = false;
					} else {
						query.append("?");
					}
					query.append(qp);
				}
				String[] ss = query.toString().split("&");
				for (String s : ss) {
					String[] pparts = s.split("=");
					if (pparts.length > 1) {
						parameters.put(pparts[0], Uri.decode(pparts[1]));
					} else {
						parameters.put(pparts[0], null);
					}
				}
			}
			
			// The parameter names read here (video_id, handoutId, picture_id) are the ones written
			// into the ITEMURLs built in doInBackground.
			if ("toggleBookmark".equals(uri.getHost())) {
				toggleBookmark();
				return true;
			} else if ("video".equals(uri.getHost())) {
				handleProductVideo(activity, parameters.get("video_id"));
				return true;
			} else if ("handout".equals(uri.getHost())) {
				handleProductHandout(activity, parameters.get("handoutId"));
				return true;
			} else if ("picture".equals(uri.getHost())) {
				handleProductPicture(activity, parameters.get("picture_id"), this);
				return true;
			}
		}
		// Falls back to the base class's shouldOverrideUrlLoading with the same view and URL.
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * Stores the new bookmark state, notifies through FMPanesActivity.onProductUpdated, then
	 * refreshes the local button and spoken feedback.
	 */
	private void toggleBookmark() {
		UserDatabase.toggleProductBookmark(activity, productServerId);
		FMPanesActivity.onProductUpdated(activity, productServerId);
		updateBookmarkUI();
	}
	
	private void updateBookmarkUI() {
		// Reads the stored state instead of flipping a local flag, so the button always follows
		// the database; the result is also announced through speakText.
		boolean isBookmarked = UserDatabase.isProductBookmarked(activity, productServerId);
		if (isBookmarked) {
			speakText("Product Bookmarked");
		} else {
			speakText("Product Unbookmarked");
		}
		sidebar.toggleButton("add_favorite", (isBookmarked), CAPTION_CONTEXT);		
	}

	/**
	 * Shows a dialog for one product video; videoId must name an existing productVideos row whose
	 * product exists, since both moveToFirst results are ignored before the columns are read.
	 */
	private static void handleProductVideo(final Context ctx, final String videoId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this video?"));
		builder.setMessage(SyncEngine.localizeString(ctx, "Press back to cancel."));
		QueryResults video = FMDatabase.getDatabase(ctx).rawQuery("SELECT title, productId, url FROM productVideos WHERE rowid = ?", new String[]{videoId});
		video.moveToFirst();
		final String videoName = video.getString(0);
		final String url = video.getString(2);
		
		QueryResults product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name FROM products WHERE rowid = ?", new String[]{video.getString(1)});
		product.moveToFirst();
		final String productId = product.getString(0);
		final String productName = product.getString(1);
		
		// This lookup matches on URL only. A row with a non-null completed gives an Open button on
		// the local file; a row whose completed is null adds neither Open nor Download/Stream,
		// leaving only Email; no row gives Download and Stream.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[]{url});
		if (dl.moveToFirst() == true) { 
			if (dl.isNull(0) == false) {
				dl.getString(1);
				final String filePath = dl.getString(2);
				builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);
						Intent i = new Intent(ctx, VideoPlayer.class);
						i.setData(Uri.fromFile(new File(filePath)));
						ctx.startActivity(i);					
					}
				});										
			}
		} else {
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The download starts only inside onConnectionEstablished, after
					// ConnectivityCheck confirms a connection.
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						@Override
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Downloading Product Video", productId, videoId);
							DownloadsManager.addDownload(ctx, "productVideo", productId, productName, videoId, videoName, url);
						}
					});
				}
			});
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Stream"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						@Override
						public void onConnectionEstablished() {
							UserDatabase.logAction(ctx, "Opening Product Video", productId, videoId);
							Intent i = new Intent(ctx, VideoPlayer.class);
							
							// Streaming hands the remote URL straight to VideoPlayer instead of a
							// local file.
							i.setData(Uri.parse(url));
							ctx.startActivity(i);
						}
					});
				}
			});
		}
		dl.close();
		
		// Email is offered in every case and uses a mailto URI with no recipient, the product name
		// as subject and the video URL as body.
		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Product Video", productId, videoId);
	            	Intent i = new Intent(Intent.ACTION_VIEW);
	            	// Both values are percent-encoded; for example product name "Widget Pro"
	            	// becomes "subject=Widget%20Pro".
	            	i.setData(Uri.parse("mailto:" +
                            "?subject=" + Uri.encode(productName) +
                            "&body=" + Uri.encode(url)));
	            	ctx.startActivity(i);
	            }
	     });
		AlertDialog dialog = builder.create();
		dialog.show();		
	}

	/**
	 * Loads the picture's URL and title into the arguments of a new ProductPictureFragment; the
	 * fragment is only added when ctx implements FragmentLauncher, otherwise it is built and
	 * dropped.
	 */
	public static void handleProductPicture(Context ctx, String pictureId, TimedFragment parent) {

		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, title FROM productPictures WHERE rowId = ?", new String[]{pictureId});
		c.moveToFirst();
		Bundle args = new Bundle();

		args.putString("url", c.getString(0));
		args.putString("title", c.getString(1));
		
		TimedFragment f = new ProductPictureFragment();
		f.setArguments(args);
		if (ctx != null && ctx instanceof FragmentLauncher) {
			((PanesActivity) ctx).addFragment(parent, f);
		}
	}

	/**
	 * Builds a menu for one handout from two parallel lists: label i is paired with listener i, so
	 * every add to one list must be matched by an add to the other. The order is Open or Download,
	 * then Email, then Stream for mp3 URLs, then the notes item for PDFs.
	 */
	public static void handleProductHandout(final Context ctx, final String handoutId) {
		ArrayList<String> menuItems = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

		QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT url, productId, title FROM productHandouts WHERE rowId = ?", new String[]{handoutId});
		handout.moveToFirst();
		final String handoutName = handout.getString(2);
    	final String url = handout.getString(0);
		// Last path segment of the URL, used as the alternative name when matching a download row.
		final String cachedFilename = url.substring(url.lastIndexOf("/")+1);

		QueryResults product = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId,  name FROM products WHERE rowId = ?", new String[]{handout.getString(1)});
		product.moveToFirst();
		final String productId = product.getString(0);
		final String productName = product.getString(1);
		
		// Unlike handleHandouts, this lookup does not restrict the match to the owning product.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, cachedFilename});
		if (dl.moveToFirst() == true) {
			// A download row whose completed is null gives neither Open nor Download, the same
			// three cases as the video dialog.
			if (dl.isNull(0) == false) {
				final String filePath = dl.getString(2);
				menuItems.add(SyncEngine.localizeString(ctx, "Open"));
				listeners.add(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception while opening, including no app able to view a PDF, shows
                        // a localized error dialog instead.
                        try {
                        	// Turn off splash screen
            				ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putBoolean("skipSplashScreen", true).commit();
                        	
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            File file = new File(filePath);
                            i.setDataAndType(Uri.fromFile(file), "application/pdf");
							ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
							// Logged after startActivity, so an open that throws is not recorded.
							UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
                        } catch (Exception e) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			        		builder.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"));
			        		builder.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."));
			    			builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
			    			AlertDialog errorDialog = builder.create();
			    			errorDialog.show();
                        }
                    }
                });
			}
		} else {
			menuItems.add(SyncEngine.localizeString(ctx, "Download"));
			listeners.add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					// The download is wrapped in a Runnable so it can run from the connectivity
					// callback.
					Runnable downloader = new Runnable() {
						@Override
						public void run() {
			                UserDatabase.logAction(ctx, "Downloading Product Handout", productId, handoutId);
			                DownloadsManager.addDownload(ctx, "productHandout", productId, productName, handoutId, handout.getString(2), url);
						}
					};
					
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						@Override
						public void onConnectionEstablished() {
							downloader.run();		
						}
					});
                }
            });
		}

		menuItems.add(SyncEngine.localizeString(ctx, "Email"));
		listeners.add(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);
				
				Intent i = new Intent(Intent.ACTION_VIEW);
                // The subject reads "<handout> from <product>" with the spaces written as %20;
                // "Spec Sheet" and "Widget" give "subject=Spec%20Sheet%20from%20Widget".
                i.setData(Uri.parse("mailto:" +
                        "?subject=" + Uri.encode(handoutName) +
                        "%20from%20" + Uri.encode(productName) +
                        "&body=" + Uri.encode(url)));
                ctx.startActivity(i);
				
			}
			
		});

		// Safe to close here because every value the listeners need was copied into final strings
		// above.
		dl.close();

		// Case-insensitive suffix test, so ".MP3" also qualifies; in this menu Stream is offered
		// whether or not the file is already downloaded.
		if (url.toLowerCase().endsWith("mp3")){
			menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
			listeners.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
						@Override
						public void onConnectionEstablished() {
							try {
								UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
								Intent i = new Intent();
								i.setAction(Intent.ACTION_VIEW);
								i.setDataAndType(Uri.parse(url), "audio/*");
                                ctx.startActivity(i);
							} catch (Exception e) {
								e.printStackTrace();
							}						
						}
					});
				}
			});
		}
		
		// The notes item appears only for URLs ending in "pdf" when the "handoutsTakeNotes"
		// feature is enabled, defaulting to true; handoutId must parse as a long or parseLong
		// throws NumberFormatException.
		if (url.toLowerCase().endsWith("pdf") && SyncEngine.isFeatureEnabled(ctx,"handoutsTakeNotes",true)) {
			menuItems.add(PDFViewer.getHandoutButtonText(ctx, Long.parseLong(handoutId), "product"));
			listeners.add(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Turn off splash screen
    				ShellUtils.getSharedPreferences(ctx, "Prefs", 0).edit().putBoolean("skipSplashScreen", true).commit();

					PDFViewer.handlePDFAction(ctx, Long.parseLong(handoutId), "product");
				}
			});
		}
		Utils.showHandoutMenu(ctx, menuItems, listeners);

	}

	/**
	 * Runs the page build in three steps: onPreExecute shows the loading dialog, doInBackground
	 * queries the databases and fills the template, and onPostExecute loads the HTML and refreshes
	 * button states.
	 */
	private class InitializeProductDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		public void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		public void onPostExecute(String html) {
			// The HTML from finishParsingTemplate is loaded with a null base URL.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			// Both helpers are told the template has loaded only after the HTML has been handed to
			// the web view.
			sidebar.setTemplateLoaded(activity);
			detailInterface.setTemplateLoaded(activity);
			rebuildActionBarMenuItems();

			// Update handout and video buttons with their download state.
			handleHandouts();
			
			// updateBookmarkUI runs one second later on a Handler bound to the thread running
			// onPostExecute; it also speaks the bookmark state aloud.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateBookmarkUI();
				}
			}, 1000);
			
		}

		@Override
		protected String doInBackground(Void... params) {
			// The arguments must contain "id"; a missing id reads as 0 from getLong.
			Bundle extras = getArguments();
			
			detailInterface = new DetailInterface(activity, webView);
			
			// The list holds Long values, so contains(getLong(0)) below compares by value.
			handoutsWithNotes= UserDatabase.getHandoutIdsWithNotes(activity, "product");

			productRowId = extras.getLong("id");

			// Takes the first non-null "survey_id" attribute of the product, or "" when none
			// exists.
			QueryResults surveyAttribs = FMDatabase.getDatabase(activity).rawQuery("SELECT value FROM productAttributes WHERE productId = ? AND name = ? AND value IS NOT NULL", new String[]{Long.toString(productRowId), "survey_id"});
			if (surveyAttribs.moveToFirst()) {
				productSurveyId = surveyAttribs.getString(0);
			} else {
				productSurveyId = "";
			}
			
			QueryResults product = FMDatabase.getDatabase(activity).rawQuery("SELECT name, description, image_url, exhibitorId, serverId, website FROM products WHERE rowid = ?", new String[]{Long.toString(productRowId)});

			setActionBarTitle(SyncEngine.localizeString(activity, "Product"));
			
			language = SyncEngine.getLanguage(activity);

			product.moveToFirst();
			// Must be set before the sidebar, the download lookups and getTranslation run, since
			// all of them key on this server id.
			productServerId = product.getString(4);
			setTimedId(productServerId);

			// The "Products" template is fetched with the product's server id; the assigns below
			// set its page and body classes.
			Template tpl = FMTemplateTheme.getTemplate(activity, "Products", null, productServerId);
			tpl.assign("TMPLBODYCLASS","no_bg");
			tpl.assign("TMPLHTMLCLASS","no_bg");
			tpl.assign("TMPLHTMLBODYCLASS","no_bg");
			tpl.assign("DETAILTYPE","product");
			try {
				sidebar = new TemplateSidebar(activity, tpl, "product", webView);
				sidebar.setUrlVariable("SERVERID", productServerId);
				sidebar.setUrlVariable("URLSCHEME", SyncEngine.urlscheme(activity));
				
				// Bakes the bookmarked state into the initial sidebar HTML, so the button is
				// already toggled before updateBookmarkUI runs.
				if ((UserDatabase.isProductBookmarked(activity, productServerId))) {
					sidebar.addTitleOverride("add_favorite", sidebar.getButtonTitle("add_favorite", true, CAPTION_CONTEXT));
					sidebar.addClassOverride("add_favorite","toggled");
				}

				// Prefers the product's own survey id and falls back to the show record's
				// "product_survey_id". For example, with no attribute and a show value "s1", the
				// rate button links to "<scheme>://survey?survey=s1&otherId=<serverId>"; with both
				// empty the rate button is hidden.
				String surveyId = productSurveyId;
				if (surveyId == null || surveyId.isEmpty()) {
					surveyId = SyncEngine.getShowRecord(activity).optString("product_survey_id", "");
				}
				if (surveyId != null && !surveyId.isEmpty()) {
					sidebar.setUrlVariable("SURVEYID", surveyId);
					sidebar.setUrlVariable("OTHERID",productServerId);
					sidebar.setUrlOverride("product_rate", "{URLSCHEME}://survey?survey={SURVEYID}&otherId={OTHERID}");
				} else {
					sidebar.setVisible("product_rate", false);
				}

				sidebar.parse(CAPTION_CONTEXT);
			} catch (Exception e) {
				e.printStackTrace();
				com.rollbar.android.Rollbar.reportException(e);
			}
			try {
				// A blank image_url skips the image block. When no cached copy exists, caching
				// starts and the remote URL is used for this render.
				if (product.getString(2) != null && product.getString(2).trim().length() > 0) {
					Uri localUrl = ImageCaching.localURLForURL(activity, product.getString(2), false);
					if (localUrl == null) {
						ImageCaching.cacheURL(activity, product.getString(2), null);
						tpl.assign("IMAGEURL",product.getString(2));
					} else {
						tpl.assign("IMAGEURL",localUrl.toString());
					}
					// Each item is built by parsing its inner block and then the enclosing item,
					// the same order used for every block below.
					tpl.parse("main.content.section.item.image");

					tpl.parse("main.content.section.item");
				}
				
				// The title goes through getTranslation, keyed by field name, language and product
				// server id, with the stored name as the default.
				tpl.assign("TEXT", getTranslation("name", product.getString(0)));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");

				// SHOW EXHIBITOR LINK?

				if (!product.isNull(3) && product.getString(3).length() > 0) {
					QueryResults exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE rowId = ?", new String[]{product.getString(3)});
					String name = null;
					if (exhibitor.moveToFirst()) {
						name = exhibitor.getString(0);
					}

					if (name != null) {
						tpl.assign("BTNCLASS", "disclosed");
						tpl.assign("BTNURL", "exhibitor://" + product.getString(3));
						tpl.assign("BTNTEXT", Utils.getExhibitorTranslation(activity, "name", name, language, product.getString(3)));
						tpl.parse("main.content.section.item.link");
						tpl.parse("main.content.section.item");
					}
				}

				if (!product.isNull(5) && product.getString(5).length() > 0) {
					String website = product.getString(5);
					if (!website.contains("://")) {
						website = "http://"+website;
					}
					tpl.assign("NAME",SyncEngine.localizeString(activity,"Website","Website",CAPTION_CONTEXT));
					tpl.assign("BTNURL",website);
					tpl.assign("VALUE",website);
					tpl.parse("main.content.section.item.table.link_table_row");
					tpl.parse("main.content.section.item.table");
					tpl.parse("main.content.section.item");					
				}
				
				// Closes the header section, which holds the image, title, exhibitor link and
				// website items parsed above.
				tpl.assign("SECTIONCLASS", "section-header");
				tpl.assign("SECTIONHEADERCLASS", "header");
				tpl.parse("main.content.section");
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			// PRODUCT DETAILS SECTION
			
			String description = null;
			try {
				
				// A blank description becomes null and is passed to getTranslation as the default;
				// the section appears only when the translation result is non-null.
				if (product.getString(1) != null && product.getString(1).trim().length() > 0){
					description = product.getString(1);
				}			
				description = getTranslation("description", description);
				
				if (description != null) {
					tpl.assign("TEXT",SyncEngine.localizeString(activity,"Description","Description",CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
					
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 2));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
					
					tpl.assign("SECTIONCLASS", "section-about");
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.parse("main.content.section");	
				}
			
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			try {
				// GET PRODUCT CATEGORIES
				QueryResults c = FMDatabase.getDatabase(activity).rawQuery("SELECT level1, level2, level3 FROM productCategories WHERE productId = ?", new String[]{Long.toString(productRowId)});
	
				// The heading is added only when at least one category row exists.
				if (c != null && c.getCount() > 0) {
					tpl.assign("TEXT",SyncEngine.localizeString(activity,"Categories","Categories",CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");
	
					while (c.moveToNext()) {
						// The link always carries level1, adds level2 when it is non-blank, and
						// adds level3 only when level2 was added. ("Tools", "Saws", null) gives
						// "<scheme>://products?category1=Tools&category2=Saws" with the text
						// "Tools > Saws"; the values are not URL-encoded.
						StringBuilder catUrl = new StringBuilder(SyncEngine.urlscheme(activity)+"://products?category1="+c.getString(0));
						StringBuilder catText = new StringBuilder(c.getString(0));
						if (c.isNull(1) != true && c.getString(1).trim().length() > 0) {
							catUrl.append("&category2="+c.getString(1));
							catText.append(" > " + c.getString(1));
							
							if (c.isNull(2) != true && c.getString(2).length() > 0) {
								catUrl.append("&category3="+c.getString(2));
								catText.append(" > " + c.getString(2));
							}
						}
						tpl.assign("ITEMURL", catUrl.toString());
						tpl.assign("LINEONE", catText.toString());
						tpl.parse("main.content.section.item.list.list_item.lineone");
						tpl.parse("main.content.section.item.list.list_item");
					}
					tpl.parse("main.content.section.item.list");
					tpl.parse("main.content.section.item");

					tpl.assign("SECTIONCLASS", "section-categories");
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.parse("main.content.section");	
				}
			
			} catch (Exception ex){
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}

			//RESOURCES SECTION
			try {
				
				//BEGIN VIDEOS
				QueryResults productVideos = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, title, caption, url, thumbnail FROM productVideos WHERE productId = ? ORDER BY sortText", new String[]{Long.toString(productRowId)});
				
				
				// BEGIN HANDOUTS
				QueryResults productHandouts = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, title, description, url FROM productHandouts WHERE productId = ? ORDER BY sortText", new String[]{Long.toString(productRowId)});
				
				//BEGIN PICTURES		
				QueryResults productPictures = FMDatabase.getDatabase(activity).rawQuery("SELECT rowId, title, caption, url, thumbnail FROM  productPictures WHERE productId = ? ORDER BY sortText, main DESC", new String[]{Long.toString(productRowId)});
				
				// The Resources section is written only when at least one of videos, handouts or
				// pictures exists; each non-empty kind gets its own accordion list.
				if (productVideos.getCount() > 0 || productHandouts.getCount() > 0 || productPictures.getCount() > 0) {

					tpl.assign("TEXT",SyncEngine.localizeString(activity,"Resources","Resources",CAPTION_CONTEXT));
					tpl.parse("main.content.section.item.heading");
					tpl.parse("main.content.section.item");

					//BEGIN VIDEOS
					if (productVideos.getCount() > 0){
						tpl.assign("ACCRDBTNTITLE",SyncEngine.localizeString(activity,"Videos","Videos",CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.parse("main.content.section.item");
						tpl.assign("LISTCLASS", "btn_list-accordion");
						while (productVideos.moveToNext()){
							boolean downloadComplete = false;
							String url = productVideos.getString(3);
							// Same product-scoped lookup as handleHandouts; only completed equal
							// to 1 gives "disclosed", and both an in-progress row and a missing
							// row give "download".
							Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{productServerId, url, url.substring(url.lastIndexOf("/")+1)});
							if (c.moveToFirst()) {
								if (c.getInt(0) == 1) { 
									downloadComplete = true;
								} else {
									downloadComplete = false;
								}
							}
							c.close();

							if (downloadComplete) {
								tpl.assign("BTNCLASS", "disclosed");
							} else {
								tpl.assign("BTNCLASS", "download");
							}

							// Only video_id is read back by overrideUrl; the raw video URL is
							// inserted unencoded.
							tpl.assign("ITEMURL", SyncEngine.urlscheme(activity)+"://video?type=product&url=" + productVideos.getString(3) + "&video_id=" + productVideos.getString(0) + "&productId=" + Long.toString(productRowId));

							// When localURLForURL returns null, toString throws
							// NullPointerException; the inner catch starts caching and uses the
							// remote thumbnail. Any other failure is reported and the thumbnail is
							// skipped.
							try {
								try {
									tpl.assign("THUMBURL", ImageCaching.localURLForURL(activity,productVideos.getString(4), false).toString());
									tpl.parse("main.content.section.item.list.list_item.thumbnail");

								} catch (NullPointerException e) {
									e.printStackTrace();
									ImageCaching.cacheURL(activity,productVideos.getString(4), null);
									tpl.assign("THUMBURL", productVideos.getString(4));
									tpl.parse("main.content.section.item.list.list_item.thumbnail");
								}
							} catch (Exception ex) {
								com.rollbar.android.Rollbar.reportException(ex);
								ex.printStackTrace();
							}

							// This element id is the one handleHandouts targets with its
							// setButtonLoading calls.
							tpl.assign("ITEMID", "video_" + productVideos.getString(0));
							tpl.assign("LINEONE", productVideos.getString(1));
							tpl.parse("main.content.section.item.list.list_item.lineone");
							
							if (productVideos.isNull(2) != true) {
								tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, productVideos.getString(2), 2));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}
							tpl.parse("main.content.section.item.list.list_item");							
						}
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
					}
					//END VIDEOS
					
					//BEGIN HANDOUTS
					if (productHandouts.getCount() > 0) {
						tpl.assign("ACCRDBTNTITLE",SyncEngine.localizeString(activity,"Handouts","Handouts",CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.parse("main.content.section.item");
						tpl.assign("LISTCLASS", "btn_list-accordion");
						while (productHandouts.moveToNext()){
							// handoutId in this URL is the local row id, which overrideUrl passes
							// on to handleProductHandout.
							tpl.assign("ITEMURL", SyncEngine.urlscheme(activity)+"://handout?type=product&url=" + productHandouts.getString(3) + "&handoutId=" + productHandouts.getString(0) + "&productId=" + Long.toString(productRowId));
							// DOWNLOADS
							boolean downloadComplete = false;
							String url = productHandouts.getString(3);
							Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT completed FROM userDownloads WHERE owningServerId = ? AND (url = ? OR name = ?)", new String[]{productServerId, url, url.substring(url.lastIndexOf("/")+1)});
							if (c.moveToFirst()) {
								if (c.getInt(0) == 1) { 
									downloadComplete = true;
								} else {
									downloadComplete = false;
								}
							}
							c.close();
							
							if (downloadComplete) {
								tpl.assign("BTNCLASS", "disclosed");
							} else {
								tpl.assign("BTNCLASS", "download");
							}
							// Formatted with Integer.toString to match the ids produced by
							// handleHandouts and the notes broadcast.
							tpl.assign("ITEMID", "handout_" + Integer.toString(productHandouts.getInt(0)));
							tpl.assign("LINEONE", productHandouts.getString(1));
							tpl.parse("main.content.section.item.list.list_item.lineone");
							
							if (productHandouts.isNull(2) != true) {
								tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, productHandouts.getString(2), 2));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}
							// Notes added after rendering reach the page through the
							// HANDOUT_NOTES_UPDATED broadcast instead.
							if (handoutsWithNotes.contains(productHandouts.getLong(0))) {
								tpl.parse("main.content.section.item.list.list_item.adornments.notes");
								tpl.parse("main.content.section.item.list.list_item.adornments");
							}
							tpl.parse("main.content.section.item.list.list_item");							
							
						}								
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
					}
					// END HANDOUTS
					
					//BEGIN PICTURES			
					if (productPictures.getCount() > 0){
						tpl.assign("ACCRDBTNTITLE",SyncEngine.localizeString(activity,"Pictures","Pictures",CAPTION_CONTEXT));
						tpl.parse("main.content.section.item.list_accordion_button");
						tpl.parse("main.content.section.item");
						
						tpl.assign("LISTCLASS", "btn_list-accordion");
						
						while (productPictures.moveToNext()){
							String pictureUrl;
							try {
								// Catches every exception, including the NullPointerException from
								// an uncached URL, then falls back to the remote URL and starts
								// caching it.
								pictureUrl = ImageCaching.localURLForURL(activity, productPictures.getString(3), false).toString();
							} catch (Exception e) {
								e.printStackTrace();
								pictureUrl = productPictures.getString(3);
								ImageCaching.cacheURL(activity, productPictures.getString(3), null);
							}
							
							// Pictures always use "disclosed" because they have no download state.
							tpl.assign("BTNCLASS", "disclosed");
							tpl.assign("ITEMURL", SyncEngine.urlscheme(activity)+"://picture?url=" + pictureUrl + "&picture_id=" + productPictures.getString(0));


							// Uses the thumbnail column when it is non-empty, otherwise the
							// picture URL when the thumbnail is null; in both cases a cached local
							// copy is preferred over the remote URL.
							if (productPictures.isNull(4) == false && productPictures.getString(4).length() > 0){
								try {
									tpl.assign("THUMBURL", ImageCaching.localURLForURL(activity, productPictures.getString(4), false).toString());
								} catch (Exception e) {
									e.printStackTrace();
									ImageCaching.cacheURL(activity, productPictures.getString(4), null);
									tpl.assign("THUMBURL", productPictures.getString(4));
								}
							}else if (productPictures.isNull(4) == true && productPictures.isNull(3) == false && productPictures.getString(3).length() > 0){
								try {
									tpl.assign("THUMBURL", ImageCaching.localURLForURL(activity, productPictures.getString(3), false).toString());
								} catch (Exception e) {
									ImageCaching.cacheURL(activity, productPictures.getString(3), null);
									tpl.assign("THUMBURL", productPictures.getString(3));
								}
							}

							tpl.assign("LINEONE", productPictures.getString(1));
							tpl.parse("main.content.section.item.list.list_item.lineone");
							
							if (productPictures.isNull(2) != true) {
								tpl.assign("LINETWO", Utils.convertPlainTextToHtml(activity, productPictures.getString(2), 2));
								tpl.parse("main.content.section.item.list.list_item.linetwo");
							}
							tpl.parse("main.content.section.item.list.list_item");
						}	
						tpl.parse("main.content.section.item.list");
						tpl.parse("main.content.section.item");
					}
					//END PICTURES
					tpl.assign("SECTIONCLASS", "section-resources");
					tpl.assign("SECTIONHEADERCLASS", "");
					tpl.parse("main.content.section");					
				}				
				// Closes the content block whether or not any Resources section was written.
				tpl.parse("main.content");
				
			} catch (Exception ex) {
				ex.printStackTrace();
				com.rollbar.android.Rollbar.reportException(ex);
			}
			
			// Produces the final HTML string that onPostExecute loads into the web view.
			return finishParsingTemplate(tpl);
		}	
	}

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		// Depends on language and productServerId, which the init task sets.
		return Utils.getProductTranslation(activity, fieldName, defaultValue, language, productServerId);
	}

	/**
	 * Builds a handout menu from a handout URL. handoutId and productId here are server ids, not
	 * row ids as in handleProductHandout, and nothing is shown when no handout matches the URL.
	 */
	public static void handleHandoutAction(final Activity mActivity, final String url, Fragment mCurrentFragment) {
		final Context ctx = mActivity;
		
		ArrayList<String> menuItems = new ArrayList<String>();
		ArrayList<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>();

		QueryResults handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT productHandouts.serverId, products.serverId, productHandouts.title, products.name, productHandouts.url FROM productHandouts INNER JOIN products ON products.rowid = productHandouts.productId WHERE url = ?", new String[]{url});
		if (handout.moveToFirst()) {
			final String handoutId = handout.getString(0);
	    	final String productId = handout.getString(1);
			final String handoutName = handout.getString(2);
			final String productName = handout.getString(3);
	    	// The stored handout URL; the query matched it against url, so it equals the url
	    	// argument.
	    	final String permalink = handout.getString(4);
			final String cachedFilename = url.substring(url.lastIndexOf("/")+1);

	    	
			// Matches a download by the full URL or its last path segment, without restricting it
			// to the owning product.
			Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ? OR name = ?", new String[]{url, cachedFilename});
			if (dl.moveToFirst() == true) { 
				if (dl.isNull(0) == false) {
					dl.getString(1);
					final String filePath = dl.getString(2);
					menuItems.add(SyncEngine.localizeString(ctx, "Open", "Open", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
							// The type is chosen by whether the URL contains "pdf" or "mp3"
							// anywhere, not by suffix; for any other URL, Open only logs the
							// action.
							if (permalink.toLowerCase().contains("pdf")){
								try {
									Intent i = new Intent(Intent.ACTION_VIEW);
									File file = new File(filePath);
									i.setDataAndType(Uri.fromFile(file), "application/pdf");
									ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
								} catch (Exception e) {
									AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
									builder.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found", CAPTION_CONTEXT));
									builder.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."));
									builder.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null);
									AlertDialog errorDialog = builder.create();
									errorDialog.show();
								}
							} else if (permalink.toLowerCase().contains("mp3")){
								Intent i = new Intent(Intent.ACTION_VIEW);
								File file = new File(filePath);
								i.setDataAndType(Uri.fromFile(file), "audio/mp3");
	                            ctx.startActivity(i);
							}
						}
					});
				}
			} else {
				menuItems.add(SyncEngine.localizeString(ctx, "Download", "Download", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                	final Runnable downloader = new Runnable() {
							@Override
							public void run() {
								UserDatabase.logAction(ctx, "Downloading Product Handout", productId, handoutId);
								DownloadsManager.addDownload(ctx, "productHandout", productId, productName, handoutId, handoutName, url);
							}
	                	};
	                	
	                	// When the feature is locked, the download runs only if the unlock
	                	// callback lists "productHandouts" among its new features, and this path
	                	// does not wait for a connectivity check. When unlocked, the download
	                	// waits for ConnectivityCheck.
	                	if (SyncEngine.isFeatureLocked(ctx, "productHandouts", false)) {
							SyncEngine.handleUnlock(ctx, "productHandouts", new SyncEngine.UnlockDelegate() {
								public void unlockFinished(Context ctx, Boolean success, String[] newFeatures) {
									if (newFeatures != null) {
										for (String feature: newFeatures) {
											if ("productHandouts".equals(feature)) {
												downloader.run();
											}
										}
									}
								}
							});
						} else {
                			ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
            					@Override
            					public void onConnectionEstablished() {
            						downloader.run();
      				    		}
            				});                		
	                	}
	                }
	            });

				// In this menu Stream is offered only when the handout has no download row.
				if (permalink.toLowerCase().contains("mp3")) {
					menuItems.add(SyncEngine.localizeString(ctx, "Stream", "Stream", CAPTION_CONTEXT));
					listeners.add(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConnectivityCheck.isConnected(ctx, new ConnectivityCheck.ConnectivityDeterminedListener() {
								@Override
								public void onConnectionEstablished() {
									try {
										UserDatabase.logAction(ctx, "Opening Product Handout", productId, handoutId);
										Intent i = new Intent();
										i.setAction(Intent.ACTION_VIEW);
										i.setDataAndType(Uri.parse(permalink), "audio/*");
	                                    ctx.startActivity(i);
									} catch (Exception e) {
										e.printStackTrace();
									}						
								}
							});
						}
					});
				}
			}
			dl.close();
			
			// Email is controlled by the "emailProductHandouts" feature, enabled by default.
			if (SyncEngine.isFeatureEnabled(ctx, "emailProductHandouts", true)) {
				menuItems.add(SyncEngine.localizeString(ctx, "Email", "Email", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Emailing Product Handout", productId, handoutId);
						
						Intent i = new Intent(Intent.ACTION_VIEW);
		                i.setData(Uri.parse("mailto:" +
		                        "?subject=" + Uri.encode(handoutName) +
		                        "%20from%20" + Uri.encode(productName) +
		                        "&body=" + Uri.encode(permalink)));
		                ctx.startActivity(i);
		                
					}
				});
			}
			
			// The notes item uses the server-id variant of the PDFViewer calls, passing handoutId
			// as a string.
			if (permalink.toLowerCase().contains("pdf") &&  SyncEngine.isFeatureEnabled(ctx,"handoutsTakeNotes",true)) {
				menuItems.add(PDFViewer.getHandoutButtonText(ctx, handoutId, "product", CAPTION_CONTEXT));
				listeners.add(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PDFViewer.handlePDFAction(ctx, handoutId, "product");
					}
				});
			}
			
			// Shown only when the handout lookup matched, with labels and listeners paired by
			// index.
			Utils.showHandoutMenu(ctx, menuItems, listeners);
		}			
	}

}

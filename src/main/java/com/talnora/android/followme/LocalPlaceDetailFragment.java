/*
 * Shows the detail page for one local place. A background task reads the place's row from the
 * localPlaces table by rowid or serverId and fills an HTML template with the name, website, phone,
 * address and description, then loads the result into a WebView. When the page finishes loading,
 * the WebView client calls initMapView, which pins the place's coordinates on an osmdroid map.
 * Taps on links in the page come back through shouldOverrideUrlLoading. The static address and
 * placeTitle, set by the task, are later read by the link and map handlers.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.QueryResults;
import com.talnora.android.followme.DataTypes.ShowDatabase;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.agsconclave.R;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetailFragment extends TimedFragment implements TranslationInterface {

	public final static String TAG = "LocalPlaceDetailFragment";
	public final static String CAPTION_CONTEXT = "LocalPlaces";

	/**
	 * Row id of the place, taken from the "id" argument or, after a serverId lookup, from column
	 * 6. getTranslation unboxes it, so it must be set before any translation is requested.
	 */
	Long id;

	/**
	 * Query result whose column indexes follow the projection in the task: 0 name, 1 description,
	 * 2 website, 3 address, 4 latitude, 5 longitude, 6 rowid, 7 serverId, 8 phone. Every index
	 * lookup in this class depends on that order.
	 */
	QueryResults place;
	/**
	 * Static, so these are shared by all instances and overwritten by whichever task ran last.
	 * address is assigned only when the row has a non-empty address; otherwise it keeps its
	 * previous value.
	 */
	static String address, placeTitle, language;
	String serverId;
	
	
	public LocalPlaceDetailFragment() {
		fragmentTag = "LocalPlaceDetailFragment";
		leftPaneFragment = false;
	}
	
	/**
	 * Builds the fragment from URI parameters: the "localPlace" value becomes the serverId
	 * argument the task looks up.
	 */
	public static Fragment handleLocalPlace(HashMap<String, String> parameters) {
		Bundle args = new Bundle();
		args.putString("serverId", parameters.get("localPlace"));
		
		TimedFragment f = new LocalPlaceDetailFragment();
		f.setArguments(args);
		return f;
	}	
		

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Place");
		init();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// Swaps the current content for a freshly inflated local_place layout, then runs init
		// again so the new WebView and map get filled. Without that second init the new layout
		// would stay empty.
		FrameLayout parent = (FrameLayout) getView();
		parent.removeAllViews();
		parentView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.local_place, null);
		parentView.setBackgroundColor(Color.WHITE);
		parent.addView(parentView);
		init();
	}
	
	private void init() {
		// Each call starts a new task, so the database query and template rendering run again.
		new InitializeLocalPlaceTask().execute();
	}
	
	private void initMapView() {
        ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(activity);

		final FixedPointMapView mapView = (FixedPointMapView) parentView.findViewById(R.id.mapview);
        // Columns 4 and 5 hold latitude and longitude; the map is shown only when both are
        // present.
        if (place.isNull(4) || place.isNull(5)) {
        	mapView.setVisibility(View.GONE);
        } else {
        	mapView.setVisibility(View.VISIBLE);
        	// The map is still configured below, whatever the callback decides; the callback only
        	// hides it and shows the label when there is no connection or deviceOpted is true.
        	ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				public void onConnectionDetermined(boolean connected, boolean deviceOpted) {
					if (!connected || deviceOpted) {
						mapView.setVisibility(View.GONE);
						final TextView noConnectivityLabel = (TextView) findViewById(R.id.no_connectivity_label);
						noConnectivityLabel.setText(SyncEngine.localizeString(activity, 
						  "An internet connection is required to view %%Local Places%% on a map", 
						  "An internet connection is required to view %%Local Places%% on a map", 
						  CAPTION_CONTEXT));
						noConnectivityLabel.setVisibility(View.VISIBLE);
					}					
				}
    		});
	        mapView.setBuiltInZoomControls(true);
	        mapView.getController().setZoom(15);
	        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
	        ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
	        Drawable drawable = getResources().getDrawable(R.drawable.androidmarker);
	        // osmdroid's integer GeoPoint takes microdegrees, so a latitude of 51.5 becomes
	        // 51500000.
	        GeoPoint point = new GeoPoint((int)(place.getFloat(4) * 1E6), (int)(place.getFloat(5) * 1E6));
	        mapView.getController().setCenter(point);
	        // The OverlayItem title is the description (column 1) and its snippet is placeTitle.
	        // The tap dialog therefore uses the place name as its title and the description as its
	        // message.
	        OverlayItem pin = new OverlayItem(place.getString(1), placeTitle, point);
	        mapOverlayItems.add(pin);
	        ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(
	        	mapOverlayItems, 
	        	drawable, 
	        	new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
	                public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
	                	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	                    builder.setTitle(item.getSnippet());
	                    builder.setMessage(item.getTitle());	                    
	                    builder.show();
	                    return true;
	                }

	                // Returning false leaves long presses unconsumed.
	                public boolean onItemLongPress(final int arg0, final OverlayItem arg1) {
	                    return false;
	                }
	        	}, 
	        	mResourceProxy
	        );
	        mapView.getOverlays().add(itemizedOverlay);
	        mapView.invalidate();
        }
        
	}

	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =  super.onCreateView(inflater, container, savedInstanceState, R.layout.local_place);

        return v;
	}

	/**
	 * Looks up the translated value of a place field for the current language and this place's id,
	 * falling back to defaultValue.
	 */
	public String getTranslation(String fieldName, String defaultValue) {
	  return Utils.getPlaceTranslation(activity, fieldName, defaultValue, language, Long.toString(id));
	}

	/**
	 * Adds the show-level theme block only when the show features contain a "themeBlock" with
	 * "content" and a non-empty "themeSettings" object. JSON errors are printed and the template
	 * is returned as it stands.
	 */
	private Template parseTheme(Template tpl) {
		JSONObject showThemeSettings = null, showThemeData;
        
        try {
        	JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
        	if(showFeatures.has("themeSettings")) {
        		showThemeSettings = showFeatures.getJSONObject("themeSettings");
        	}
        	  	
        	if(showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0) {
        		showThemeData = showFeatures.getJSONObject("themeBlock");
        		if(showThemeData.has("content")) {
        			tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
        			tpl.parse("main.showthemeblock");			
        		}	        		
        	} 
        } catch(JSONException ex) {
        	ex.printStackTrace();
        }	
          
    	return tpl;
	}

	

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		final Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("location")) {
			// Only the stored static address is used, not the id carried in the location link;
			// spaces become '+', so "12 Main St" gives q=12+Main+St.
			Uri.Builder builder = Uri.parse("http://maps.google.com/maps" + "?q=" + address.replace(" ", "+")).buildUpon();
	        Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
			startActivity(intent);
		} else {
			PanesURILauncher.launchUri(activity, Uri.parse(url), this);
		}
		// Always returns true, so the WebView never loads a tapped URL itself.
		return true;
	}


	public class LocalPlaceWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  // The outer method always returns true, so every tapped URL is handled by the fragment.
		  return LocalPlaceDetailFragment.this.shouldOverrideUrlLoading(view, url) ? true : super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// The map is set up only after the page has loaded, once the task has positioned place
			// on its row.
			initMapView();
		}
	}
	
	/**
	 * Closes the main block and returns the finished HTML.
	 */
	protected String finishParsingTemplate(Template tpl) {
		tpl.parse("main");
		return tpl.out();
	}
	
	/**
	 * Builds the page HTML off the UI thread; onPostExecute hands it to the WebView.
	 */
	private class InitializeLocalPlaceTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Place", "Local Place", CAPTION_CONTEXT));

			Bundle extras = getArguments();
			// An "id" argument takes precedence over "serverId".
			if (extras.containsKey("id")) {
				id = Long.parseLong(extras.getLong("id") + "");
			} else if (extras.containsKey("serverId")) {
				serverId = extras.getString("serverId");
			}
			
			language = SyncEngine.getLanguage(activity);
			ShowDatabase db = FMDatabase.getDatabase(activity);

			if (id != null) {
				place = db.query("localPlaces",
						new String[] {"name", "description", "website",
						"address", "latitude", "longitude", "rowid", "serverId",
						"phone"}, "rowid = ?",
						new String[] {Long.toString(id)}, null, null, null);
			} else if (serverId != null) {
				place = db.query("localPlaces",
						new String[] {"name", "description", "website",
						"address", "latitude", "longitude", "rowid", "serverId",
						"phone"}, "serverId = ?",
						new String[] {serverId}, null, null, null);
			}

			// With no matching row the task returns null, and onPostExecute then leaves the view
			// unrendered.
			if (!place.moveToNext()) {
				return null;
			}
			// For serverId lookups, the rowid is taken from the row so that translations and
			// location links have an id.
			if (id == null) {
				id = place.getLong(6);
			}
			
			// serverId is refreshed from the row and used both as the timed id and for choosing
			// the template.
			serverId = place.getString(7);
			setTimedId(serverId);

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, serverId);
			tpl.assign("DETAILTYPE", "local-place");
			try {
				// Each template item is built by assigning variables, parsing the inner block,
				// then parsing the enclosing item, so items accumulate in the order they are
				// parsed: title first, then the attribute table, then the description.
				placeTitle = getTranslation("name", place.getString(0));
				tpl.assign("TEXT", TextUtils.htmlEncode(placeTitle));
				tpl.parse("main.content.section.item.title");
				tpl.parse("main.content.section.item");

			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}
	
			// Tracks whether any table row was parsed; the table and its item are emitted only if
			// at least one of website, phone or address exists.
			boolean hasAttributes = false;
			try {
				if (!place.isNull(2) && place.getString(2).length() > 0) {
					String url = place.getString(2);
					if (!url.contains("://")) {
						url = "http://" + url;
					}
					String encodedUrl = TextUtils.htmlEncode(url);
					String value = "<a href=\"" + encodedUrl + "\">" + encodedUrl + "</a>";
					tpl.assign("NAME", SyncEngine.localizeString(activity, "Website", "Website",CAPTION_CONTEXT));
					tpl.assign("VALUE", value);
					tpl.parse("main.content.section.item.table.table_row");
					hasAttributes = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			try {
				if (!place.isNull(8) && place.getString(8).length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(activity, "Phone", "Phone",CAPTION_CONTEXT));
					String phone = TextUtils.htmlEncode(place.getString(8).trim());
					String value = "<a href=\"tel://" + phone + "\">" + phone + "</a>";
					tpl.assign("VALUE", value);
					tpl.parse("main.content.section.item.table.table_row");
					hasAttributes = true;
				} 
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			try {
				if (!place.isNull(3) && place.getString(3).length() > 0) {
					address = place.getString(3);
					tpl.assign("NAME", SyncEngine.localizeString(activity, "Address", "Address",CAPTION_CONTEXT));
					String value = "<a href=\"location://"+ Long.toString(id) + "\">" + TextUtils.htmlEncode(address) + "</a>";
					tpl.assign("VALUE", value);
					tpl.parse("main.content.section.item.table.table_row");
					hasAttributes = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			if (hasAttributes) {
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
			}

			try {
				if (!place.isNull(1) && place.getString(1).length() > 0) {
					tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, place.getString(1),2));
					tpl.parse("main.content.section.item.paragraph");
					tpl.parse("main.content.section.item");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			// All items are wrapped in a single section with the "header" class;
			// finishParsingTemplate closes the main block.
			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");
			tpl.parse("main.content");
			return finishParsingTemplate(parseTheme(tpl));
		}

		public void onPostExecute(String html) {
			// The fragment may already be detached when the task finishes, and a null result means
			// no row was found.
			if (!isAdded() || html == null)
				return;
			
			WebView webView = (WebView) parentView.findViewById(R.id.webview);
			webView.getSettings().setAllowFileAccess(true);
			// A transparent background lets the white layout behind the WebView show through.
			webView.setBackgroundColor(0);
	
			// The client must be set before loading the page so that onPageFinished triggers
			// initMapView.
			webView.setWebViewClient(new LocalPlaceWebViewClient());
			webView.getSettings().setJavaScriptEnabled(true);
			// Add an interface class to handle JavaScript calls
			webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
			// The page is loaded from the HTML string with no base URL.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8",
					 null);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			helpManager.trigger("ch_tmpl_local_place");

		}
	}

}

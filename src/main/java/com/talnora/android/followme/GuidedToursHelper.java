/*
 * Keeps app-wide guided-tour state in static fields: standard and premium tour lists read from the
 * guidedTours table, in-app purchase SKUs and prices, views waiting for a price, one progress
 * dialog and the download-all flag. init fills the tour lists once, refreshGuidedTours rebuilds
 * them, and getGuidedTour reads a single tour afresh. Prices arrive through setPriceMap, which
 * fills in the text of views queued earlier with addToPriceWaitingList.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GuidedTour;
import com.talnora.android.followme.DataTypes.QueryResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GuidedToursHelper {
	// General Guided Tours data management 
	private static ArrayList<GuidedTour> standardTours;
	private static ArrayList<GuidedTour> premiumTours;
	public static boolean iapEnabled = true;
		
	public static void init(Context ctx){
		// Loads only when either list is missing, so repeated calls cost nothing.
		// refreshGuidedTours must be called directly to reload after the table changes.
		if (standardTours == null || premiumTours == null)
		  refreshGuidedTours(ctx);
	}
	
	public static ArrayList<GuidedTour> getStandardTours(){
		return standardTours;
	}
	
	public static ArrayList<GuidedTour> getPremiumTours(){
		return premiumTours;
	}
	
	public static void refreshGuidedTours(Context ctx){
		// Both queries share this clause, so each list is sorted by name, ascending.
		String queryOrder = "ORDER BY name ASC";
		standardTours = new ArrayList<GuidedTour>();
				
		// build standard guided tours list
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, imageURL, rowid FROM guidedTours WHERE product_id IS NULL " + queryOrder, null);
	    while (c.moveToNext()) {
	    	GuidedTour t = new GuidedTour();
	        t.serverId = c.getString(c.getColumnIndex("serverId"));
	    	t.name = c.getString(c.getColumnIndex("name"));
	        t.description = c.getString(c.getColumnIndex("description"));
	        t.rowId = c.getLong(c.getColumnIndex("rowid"));
	        if (!c.isNull(c.getColumnIndex("imageURL"))) {
	        	t.setTourImageUrl(ctx, c.getString(c.getColumnIndex("imageURL")));
	        }
	        // Each tour's stops are loaded now, so a refresh loads stops once for every tour in
	        // both lists.
	        t.refreshTourStops(ctx);
	        standardTours.add(t);
	    }
	    
	    premiumTours = new ArrayList<GuidedTour>();
		// build premium guided tours list
		c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, imageURL, rowid, product_id FROM guidedTours WHERE product_id IS NOT NULL " + queryOrder, null);
	    while (c.moveToNext()) {
	    	GuidedTour t = new GuidedTour();
	        t.serverId = c.getString(c.getColumnIndex("serverId"));
	    	t.name = c.getString(c.getColumnIndex("name"));
			t.description = c.getString(c.getColumnIndex("description"));
			t.rowId = c.getLong(c.getColumnIndex("rowid"));
			if (!c.isNull(c.getColumnIndex("product_id"))) {
				t.productId = c.getString(c.getColumnIndex("product_id")).toLowerCase();
			}
			if (!c.isNull(c.getColumnIndex("imageURL"))) {
				t.setTourImageUrl(ctx, c.getString(c.getColumnIndex("imageURL")));
	        }
	        t.refreshTourStops(ctx);
	    	premiumTours.add(t);
	    }
	}
	
	public static GuidedTour getGuidedTour(Context ctx, String tourId) {
		QueryResults c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, name, description, imageURL, rowid, product_id FROM guidedTours WHERE serverId = ?", new String[] { tourId });
		// tourId must name an existing row, since the columns are read right after moveToFirst.
		c.moveToFirst();
	    GuidedTour t = new GuidedTour();
	    t.serverId = c.getString(c.getColumnIndex("serverId"));
	    t.name = c.getString(c.getColumnIndex("name"));
		t.description = c.getString(c.getColumnIndex("description"));
	    t.rowId = c.getLong(c.getColumnIndex("rowid"));
		if (!c.isNull(c.getColumnIndex("product_id"))) {
			t.productId = c.getString(c.getColumnIndex("product_id")).toLowerCase();
		}
		if (!c.isNull(c.getColumnIndex("imageURL"))) {
		    t.setTourImageUrl(ctx, c.getString(c.getColumnIndex("imageURL")));
		}
		t.refreshTourStops(ctx);
		return t;
	}
	
	public static boolean hasStandardTours() {
		// Valid only after init or refreshGuidedTours has built the list.
		return (standardTours.size() > 0);
	}
	
	public static SharedPreferences getGuidedTourPrefs(Context ctx) {
	   // Purchases live in the private "Tours" preferences, one boolean per product id.
	   return ShellUtils.getSharedPreferences(ctx, "Tours", Context.MODE_PRIVATE);
	}
	
	public static void markTourPurchased(Context ctx, GuidedTour tour) {
		SharedPreferences purchased = getGuidedTourPrefs(ctx);
		// Keyed by the lowercased productId. commit writes synchronously.
		purchased.edit()
	             .putBoolean(tour.productId, true)
	             .commit();		
	}
	
	// Progress Dialog
	private static ProgressDialog progressDialog;
	
	public static void showProgressDialog(Context ctx) {
	     // An indeterminate dialog with no message. Only the latest dialog is kept in the shared
	     // field, so dismissProgressDialog reaches only that one.
	     progressDialog = ProgressDialog.show(ctx, SyncEngine.localizeString(ctx, "Loading..."), null, true);
	     progressDialog.setCancelable(true);
	}
	
	public static void dismissProgressDialog(Context ctx) {
	     if (progressDialog != null && progressDialog.isShowing()) {
   		     // cancel also runs any cancel listener. Nothing happens when no dialog is showing.
   		     progressDialog.cancel();
	     }
	}
	
/**
 * Set when the user accepts the download-all dialog in the tour detail screen, and reset whenever
 * that screen initialises.
 */
public static boolean downloadAllFilesStarted = false;
	
	// Interfaces for Audio Playback/Display 
	public interface AudioListener {
		public void loadAudoFile(String url);
		public void stopPlayback();
		public void loadAudioControls();
	}
	
   	public interface GuidedTourListListener {
		// note that tourId is serverId, stopNumber is the order number
		public void onGuidedTourStopSelected(String tourId, int stopNumber);
   		public void onGuidedTourSelected(String tourId);
   	}
	
	// Stores iap information for the current device
	private static List<String> ownedSkus;
	private static HashMap<String, String> priceMap;
	/**
	 * Views waiting for their SKU's price, one per SKU; adding another view for the same SKU
	 * replaces the earlier one.
	 */
	private static HashMap<String, View> priceViewQueue;
	
	public static void setOwnedSkus(List<String> ownedSkus) {
		GuidedToursHelper.ownedSkus = ownedSkus;
	}

	public static List<String> getOwnedSkus() {
		return ownedSkus;
	}
	
	public static void setPriceMap(Context ctx, HashMap<String, String> priceMap) {
		GuidedToursHelper.priceMap = priceMap;
	    // priceViewQueue must already exist, created by addToPriceWaitingList or
	    // clearPriceWaitingList.
	    updatePriceViewQueue(ctx);
	}
	
		
	private static void updatePriceViewQueue(Context ctx) {
		// Queued views whose SKU is in the price map get its price text. The others wait for a
		// later map, and no entry is removed.
		Set<String> skus = priceViewQueue.keySet(); 
		for (String sku : skus){
			if (priceMap.containsKey(sku)){
				Object o = priceViewQueue.get(sku);
				if (o instanceof TextView)
				   ((TextView)o).setText(priceMap.get(sku));
				else if (o instanceof Button)
                  ((Button)o).setText(SyncEngine.localizeString(ctx, "Purchase Tour")+" "+priceMap.get(sku));
			}
		}
	}
	
	public static String getPrice(String sku) {
		// Returns null for a null SKU, before any price map has been set, or for a SKU with no
		// price.
		if (sku == null || priceMap == null) { return null;}
		return priceMap.get(sku);
	}

	public static void addToPriceWaitingList(String sku, View view){
		// Creates the queue on first use.
		if (priceViewQueue == null){
		   clearPriceWaitingList();
		}	
		priceViewQueue.put(sku, view);
	}
	
	public static void clearPriceWaitingList(){
		priceViewQueue = new HashMap<String,View>();
	}

	public static  ArrayList<String> getAllSkus(Context ctx) {
	    ArrayList<String> allSkus = new ArrayList<String>();
	    QueryResults skuCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT product_id FROM guidedTours WHERE product_id IS NOT NULL", null);
	    while (skuCursor.moveToNext()){
	      // Lowercased to match the productId stored on premium tours; repeated ids are kept.
	      allSkus.add(skuCursor.getString(skuCursor.getColumnIndex("product_id")).toLowerCase());
	    }
	    return allSkus;
	}
}

/*
 * Contract for a view showing map routes: it accepts a route, exposes its place and context,
 * launches places, focuses or clears booths, and clears its cache.
 */
package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;

public interface IRoutingViewHandler {
	public void setRoute(MapRoute route);
	public Place getPlace();
	public void launchPlaceForRoute(Place place);
	public Context getContext();
	public void focusOnBooth(Booth booth);
	public void clearSelectedBooths();
	public void clearCache();
	

}

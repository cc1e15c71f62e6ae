/*
 * A tappable exit marker on a map place, holding its route point and connection, a background
 * color and an image. The marker position is converted into the place's scaled background-image
 * coordinates, and the libGDX Texture is loaded lazily by checkTexture and released by cleanup.
 * isTapped hit-tests a square of side dimensions, which starts at 0.
 */
package com.talnora.android.followme;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.RouteConnection;
import com.talnora.android.followme.DataTypes.RoutePoint;

public class MapExit {
	public Color backgroundColor;
	public float x, y, dimensions;
	public Texture texture;
	public RoutePoint routePoint;
	public RouteConnection routeConnection;
	public String resource;
	public Place place;
	public boolean oneWay = false;
	
	public MapExit(Place place, int color, String imgUrl, RoutePoint rp, RouteConnection rc, float x, float y, boolean oneWay) {
		this.backgroundColor = new Color();
		this.texture = null;
		this.place = place;
		this.dimensions = 0;
		// The color int is read as ARGB8888 into the libGDX Color.
		Color.argb8888ToColor(this.backgroundColor, color);
		this.resource = imgUrl;
		this.routePoint = rp;
		this.routeConnection = rc;
		// For example, x = 150 with offsetX = 50 and scale 0.5 gives 50.
		this.x = (x - place.offsetX) * place.backgroundImageScale;
		this.y = (y - place.offsetY) * place.backgroundImageScale;
		this.oneWay = oneWay;
	}
	
	/**
	 * Returns true when the texture is already loaded or loads now, and false when there is no
	 * resource or loading fails. After a failure the texture stays null, so the next call tries
	 * again.
	 */
	public boolean checkTexture() {
		boolean result = true;
		
		if (this.texture == null) {
			if (this.resource == null) {
				result = false;
			} else {
				try {					
					this.texture = new Texture(this.resource);
				} catch (Exception ex) {
					ex.printStackTrace();
					result = false;
				}
			}
		}

		return result;
	}

	public void cleanup() {
		if (this.texture != null) {
			this.texture.dispose();
			this.texture = null;
		}
		
		this.place = null;
	}

	public boolean isTapped(Vector3 pt, float imgHeight) {
		// y is flipped against the image height. For example, imgHeight 1000 and y 200 give 800;
		// with dimensions 40 the box spans 780 to 820.
		float altY = imgHeight - y;
		
		BoundingBox bb = new BoundingBox(new Vector3(x - dimensions/2, altY - dimensions/2, 0), new Vector3(x + dimensions/2, altY + dimensions/2, 0));
		
		return bb.contains(pt);
	}
}

package com.talnora.android.followme.DataTypes;

/**
 * A point on a map image, in map coordinates.
 */
public class Point {
	/**
	 * Map image coordinates, not view pixels.
	 */
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}

/*
 * Holds a drawable at x, y, linked to neighbouring tiles, with a stale flag.
 */
package com.talnora.android.followme.DataTypes;

import android.graphics.drawable.Drawable;

/**
 * Tile data type
 */

public class Tile {
	public Tile previous;
	public Tile next;
	public int x;
	public int y;
	public boolean stale = false;
	public Drawable drawable;
}

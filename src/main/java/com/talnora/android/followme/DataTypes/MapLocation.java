/*
 * Holds a map point with its accuracy, locating technology and place.
 */
package com.talnora.android.followme.DataTypes;

public class MapLocation {

    public Point location;
    public float accuracy;
    public String technology;
    public Place place;

}

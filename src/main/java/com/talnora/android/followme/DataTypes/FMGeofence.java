/*
 * A circular geofence, with name, id, latitude, longitude and radius, built from a server JSON
 * object and passed between Android components as a Parcelable. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.talnora.android.followme.DataTypes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FMGeofence implements Parcelable {
    private String name;
    private String fenceId;
    private double latitude;
    private double longitude;
    private double radius;

    public static final String NAME = "name";
    /**
     * The fence id comes from the external_id key.
     */
    public static final String SERVER_ID = "external_id";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String RADIUS = "radius";

    /**
     * Missing keys give optString's empty string and optDouble's NaN, so a fence with no
     * coordinates carries NaN instead of failing here.
     */
    public FMGeofence(JSONObject obj) {
        name = obj.optString(NAME);
        fenceId = obj.optString(SERVER_ID);
        latitude = obj.optDouble(LATITUDE);
        longitude = obj.optDouble(LONGITUDE);
        radius = obj.optDouble(RADIUS);
    }

    public FMGeofence(Parcel in) {
        name = in.readString();
        fenceId = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readDouble();
    }

    public String getName() {
        return name;
    }

    public String getFenceId() {
        return fenceId;
    }

    public void setFenceId(String id) {
        fenceId = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fenceId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(radius);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild instances through the Parcel
     * constructor, so the name must stay as is.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public FMGeofence createFromParcel(Parcel in) {
            return new FMGeofence(in);
        }

        public FMGeofence[] newArray(int size) {
            return new FMGeofence[size];
        }
    };
}

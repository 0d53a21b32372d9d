/*
 * Stand-in for Baidu's location SDK (com.baidu.location): one location result, made by the
 * LocationClient stand-in from an Android fix and the Geocoder's address for it.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    final int locType;
    final double latitude;
    final double longitude;
    final boolean hasAltitude;
    final double altitude;
    String addrStr;
    String locationDescribe;
    /** 1 in China, 0 outside, 2 not known (no address). */
    int locationWhere = 2;

    BDLocation(int locType, double latitude, double longitude, boolean hasAltitude, double altitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.hasAltitude = hasAltitude;
        this.altitude = altitude;
    }

    public int getLocType() {
        return locType;
    }

    public int getLocationWhere() {
        return locationWhere;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    /** The address, or null when there is none. */
    public String getAddrStr() {
        return addrStr;
    }

    /** Where it is, such as "在人民广场附近", or null when there is no address. */
    public String getLocationDescribe() {
        return locationDescribe;
    }
}

// SKELETON stand-in for Baidu location: to be completed (photo work).
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    public int getLocType() { return 0; }
    public int getLocationWhere() { return 1; }
    public double getLatitude() { return 0; }
    public double getLongitude() { return 0; }
    public double getAltitude() { return 0; }
    public boolean hasAltitude() { return false; }
    public String getAddrStr() { return null; }
    public String getLocationDescribe() { return null; }
}

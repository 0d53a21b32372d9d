// SKELETON stand-in for Baidu location: to be completed (photo work).
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}

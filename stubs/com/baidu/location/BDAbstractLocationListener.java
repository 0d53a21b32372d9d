/*
 * Stand-in for Baidu's location SDK (com.baidu.location): the listener a LocationClient hands
 * its results to, on the main thread.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}

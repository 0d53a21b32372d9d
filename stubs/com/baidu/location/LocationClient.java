/*
 * Stand-in for Baidu's location SDK (com.baidu.location.LocationClient). It hands on to Android:
 * the fix comes from LocationManager (GPS and network providers), the address and the place
 * description from Geocoder. Each start() gives the listeners one result: the providers' last known
 * fix if it is newer than the one given before, else the next fix they report. Coordinates are
 * the providers' own (WGS84).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean started;
    /** Time of the last fix handed on, so a restart waits for a newer one. */
    private long lastFixTime = Long.MIN_VALUE;

    private final LocationListener fixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onFix(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(app);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        try {
            Location last = null;
            for (String provider : PROVIDERS) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
            }
            if (last != null && last.getTime() > lastFixTime) {
                onFix(last);
                return;
            }
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, fixListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.i("LocationClient", "no location permission: " + e.getMessage());
        }
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(fixListener);
    }

    /** One fix per start: stops listening, looks up the address in the background, then hands it on. */
    private void onFix(final Location location) {
        lastFixTime = location.getTime();
        locationManager.removeUpdates(fixListener);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The latitude and longitude go out as the Android provider gave them. Baidu's own
                // client instead converts its results to the coordinate type set in its options,
                // which is GCJ02 by default.
                final BDLocation result = new BDLocation(
                        LocationManager.GPS_PROVIDER.equals(location.getProvider())
                                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation,
                        location.getLatitude(), location.getLongitude(), location.hasAltitude(), location.getAltitude());
                addAddress(result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) return;
                        for (BDAbstractLocationListener listener : listeners) listener.onReceiveLocation(result);
                    }
                });
            }
        }).start();
    }

    private void addAddress(BDLocation result) {
        // The address and the place description are filled in whenever Android's Geocoder finds
        // them, and no option is needed to ask for them. Baidu's client returns them only when its
        // options ask for the address and the location description.
        if (!Geocoder.isPresent()) return;
        try {
            List<Address> addresses = geocoder.getFromLocation(result.latitude, result.longitude, 1);
            if (addresses == null || addresses.isEmpty()) return;
            Address address = addresses.get(0);
            result.locationWhere = "CN".equalsIgnoreCase(address.getCountryCode()) ? 1 : 0;
            if (address.getMaxAddressLineIndex() >= 0) {
                result.addrStr = address.getAddressLine(0);
            } else {
                StringBuilder sb = new StringBuilder();
                for (String part : new String[]{address.getCountryName(), address.getAdminArea(), address.getLocality(),
                        address.getSubLocality(), address.getThoroughfare(), address.getSubThoroughfare()}) {
                    if (part != null) sb.append(part);
                }
                if (sb.length() > 0) result.addrStr = sb.toString();
            }
            if (address.getFeatureName() != null) result.locationDescribe = "在" + address.getFeatureName() + "附近";
        } catch (Exception e) {
            Log.i("LocationClient", "no address: " + e);
        }
    }
}

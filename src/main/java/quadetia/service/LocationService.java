package quadetia.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;

// SKELETON: to be completed (photo work).
public class LocationService {
    public LocationService(Context context) {
    }

    public boolean registerListener(BDAbstractLocationListener listener) {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }
}

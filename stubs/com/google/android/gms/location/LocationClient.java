// Stand-in for Google Play services location (not available here), a device: the fix is the "latitude,longitude"
// of the "location.fix" setting, or none when it is not set.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

/**
 * Unlike Google Play services, connecting never fails, the failure listener and request are
 * ignored, and an update request delivers at most one fix, only if still connected when it runs.
 */
public class LocationClient {
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }

    public Location getLastLocation() {
        String fix = System.getProperty("location.fix");
        if (fix == null || !fix.contains(",")) return null;
        Location location = new Location("stand-in");
        location.setLatitude(Double.parseDouble(fix.split(",")[0].trim()));
        location.setLongitude(Double.parseDouble(fix.split(",")[1].trim()));
        return location;
    }

    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        final Location location = getLastLocation();
        if (location == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connected) listener.onLocationChanged(location);
            }
        });
    }
}

// Stand-in for Google Play services location: answers with the newer of LocationManager's last
// known GPS and network fixes (set them in tests with Robolectric's ShadowLocationManager).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            // Works before connect(); the real API requires a connected client.
            LocationManager manager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null)
                return network;
            if (network == null)
                return gps;
            return gps.getTime() >= network.getTime() ? gps : network;
        }
    };

    private LocationServices() {
    }
}

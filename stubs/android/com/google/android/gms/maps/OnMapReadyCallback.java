// Stand-in for Google Play services maps: the callback that receives the (drawing-free) map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for Google Play services maps: a camera change, applied to the stand-in map's state.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera after this update, given the camera before it. */
    abstract CameraPosition apply(CameraPosition current);
}

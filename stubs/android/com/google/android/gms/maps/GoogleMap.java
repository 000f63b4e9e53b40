// Stand-in for Google Play services maps: keeps markers, circles, the camera, the map type and the
// listeners set; draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_TERRAIN = 3;

    /** Reason passed to OnCameraMoveStartedListener for moves made by the app's own calls. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap() {
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only stored; the real map throws SecurityException unless a location permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Removes all markers and circles. */
    public void clear() {
        markers.clear();
        circles.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        move(update);
    }

    /**
     * Runs as moveCamera: the camera lands at once and listeners are called inside this call,
     * whereas the real map animates and reports idle when the animation ends.
     */
    public void animateCamera(CameraUpdate update) {
        move(update);
    }

    /** The camera lands at once; the callback, if any, is told the move finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update);
        if (callback != null)
            callback.onFinish();
    }

    /** The markers currently on the map, for tests. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    private void move(CameraUpdate update) {
        if (onCameraMoveStartedListener != null)
            onCameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        cameraPosition = update.apply(cameraPosition);
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    }
}

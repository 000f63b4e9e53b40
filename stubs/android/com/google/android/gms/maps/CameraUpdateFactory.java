// Stand-in for Google Play services maps: builds camera updates for the stand-in map (no drawing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * These updates can be made at any time; the Play services factory throws until the maps library
 * has been initialized.
 */
public final class CameraUpdateFactory {

    /**
     * A fixed upper zoom used by zoomIn and newLatLngBounds; the real map's maximum depends on the
     * map type and place.
     */
    private static final float MAX_ZOOM = 21f;
    private static final double TILE_SIZE = 256.0;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, current.zoom, current.tilt);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, zoom, current.tilt);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(current.target, Math.min(MAX_ZOOM, current.zoom + 1), current.tilt);
            }
        };
    }

    /**
     * The zoom is stored as given, not clamped to the map's range as the real map does.
     */
    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(current.target, zoom, current.tilt);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return cameraPosition;
            }
        };
    }

    /**
     * Centres the bounds and picks the largest zoom at which they fit in width x height pixels
     * less the padding on each side (Web Mercator, 256-pixel tiles). Throws if no room is left.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int width, int height, int padding) {
        final int usableWidth = width - 2 * padding;
        final int usableHeight = height - 2 * padding;
        if (usableWidth <= 0 || usableHeight <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): View size is too small after padding is applied.");
        }
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                double north = bounds.northeast.latitude, south = bounds.southwest.latitude;
                double east = bounds.northeast.longitude, west = bounds.southwest.longitude;
                LatLng centre = new LatLng((north + south) / 2, (east + west) / 2);
                double lngFraction = (east - west) / 360.0;
                double latFraction = (mercatorY(north) - mercatorY(south)) / (2 * Math.PI);
                double zoom = MAX_ZOOM;
                if (lngFraction > 0)
                    zoom = Math.min(zoom, log2(usableWidth / TILE_SIZE / lngFraction));
                if (latFraction > 0)
                    zoom = Math.min(zoom, log2(usableHeight / TILE_SIZE / latFraction));
                return new CameraPosition(centre, (float) Math.max(0, zoom), current.tilt);
            }
        };
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

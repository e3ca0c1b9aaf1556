/*
 * Stand-in for the Maps API's GoogleMap, a renderer that is not rebuilt here: it draws nothing,
 * but keeps the markers and polylines it is given (removed ones are dropped), the map type, the
 * traffic and my-location flags and the camera, so that the app's code runs as on a device.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;
    private int mapType;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(GoogleMapOptions options) {
        cameraPosition = options.camera != null ? options.camera
                : new CameraPosition(new LatLng(0, 0), 2, 0);
        mapType = options.mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        synchronized (markers) {
            Marker marker = new Marker(markers, options);
            markers.add(marker);
            return marker;
        }
    }

    public Polyline addPolyline(PolylineOptions options) {
        synchronized (polylines) {
            Polyline polyline = new Polyline(polylines, options);
            polylines.add(polyline);
            return polyline;
        }
    }

    public List<Marker> getMarkers() {
        synchronized (markers) {
            return new ArrayList<>(markers);
        }
    }

    public List<Polyline> getPolylines() {
        synchronized (polylines) {
            return new ArrayList<>(polylines);
        }
    }

    /** Centres the camera on the update's box; the zoom stays as it was. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.bounds.getCenter(), cameraPosition.zoom, cameraPosition.tilt);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }
}

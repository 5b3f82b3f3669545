// Stand-in for Google Maps (a renderer that needs Play services on a device): keeps what the app gives it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker kept by its GoogleMap; showInfoWindow asks the map's InfoWindowAdapter for the view. */
public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private LatLng position;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public String getTitle() {
        return options.getTitle();
    }

    /** Stand-in read-back: the options the marker was added with (icon, title, draggable). */
    public MarkerOptions getOptions() {
        return options;
    }

    public void remove() {
        hideInfoWindow();
        map.getMarkers().remove(this);
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.showInfoWindow(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }
}

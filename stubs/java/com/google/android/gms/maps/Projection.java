// Stand-in for Google Maps (a renderer that needs Play services on a device): keeps what the app gives it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** The visible region of a 256 px square map around the camera target. */
public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double half = 180.0 / Math.pow(2, camera.zoom);
        LatLng c = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(c.latitude - half, c.longitude - half), new LatLng(c.latitude + half, c.longitude + half)));
    }
}

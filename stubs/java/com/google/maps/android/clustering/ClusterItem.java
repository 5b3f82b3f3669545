// Stand-in for android-maps-utils clustering over the Google Maps stand-in (Google Maps is a renderer that needs Play services on a device).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}

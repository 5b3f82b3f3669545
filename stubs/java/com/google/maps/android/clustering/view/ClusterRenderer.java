// Stand-in for android-maps-utils clustering over the Google Maps stand-in (Google Maps is a renderer that needs Play services on a device).
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;

public interface ClusterRenderer<T extends ClusterItem> {
    /** Draws the given items; this stand-in does not group them, so each item gets its own marker. */
    void onClustersChanged(Collection<T> items);
}

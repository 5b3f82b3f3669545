// Stand-in for android-maps-utils clustering over the Google Maps stand-in (Google Maps is a renderer that needs Play services on a device).
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps one marker per item: markers of items that are gone are removed, new items get one. */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private final GoogleMap map;
    private final Map<T, Marker> markers = new LinkedHashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    @Override
    public void onClustersChanged(Collection<T> items) {
        markers.keySet().removeIf(item -> {
            boolean gone = !items.contains(item) || !map.getMarkers().contains(markers.get(item));
            if (gone) {
                markers.get(item).remove();
            }
            return gone;
        });
        for (T item : items) {
            if (!markers.containsKey(item)) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                markers.put(item, map.addMarker(options));
            }
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    public Marker getMarker(T clusterItem) {
        return markers.get(clusterItem);
    }

    public T getClusterItem(Marker marker) {
        for (Map.Entry<T, Marker> entry : markers.entrySet()) {
            if (entry.getValue() == marker) {
                return entry.getKey();
            }
        }
        return null;
    }
}

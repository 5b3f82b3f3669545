package find.my.device.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import find.my.device.R;

/**
 * Draws the map's friends and events, each with the map marker icon. MapInfoWindowAdapter finds the
 * item behind a marker through getClusterItem.
 */
public class MarkerProvider extends DefaultClusterRenderer<ClusterItem> {

    public MarkerProvider(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
    }
}

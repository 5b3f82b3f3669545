/*
 * Builds the custom info window for a map marker by looking up the cluster item behind it through
 * MarkerProvider. UserProfile items get a name view, and friends also get a last-updated line and
 * a click-to-update hint. LocatedUser items get a name and a date line that is relative for future
 * times and a full date otherwise. The view is inflated fresh on every call.
 */
package find.my.device.ui.map;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.LocatedUser;
import find.my.device.data.UserProfile;
import find.my.device.cluster.MarkerProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Maps each marker back to its cluster item; set only by the public constructor.
     */
    private MarkerProvider markerProvider;

    private MapInfoWindowAdapter() {
    }

    public MapInfoWindowAdapter(MarkerProvider markerProvider) {
        this.markerProvider = markerProvider;
    }

    @Override
    public final View getInfoWindow(Marker marker) {
        // Themes the application context with MapInfoWindowTheme so the inflated views take that
        // style.
        ContextThemeWrapper context =
                new ContextThemeWrapper(App.getInstance(), R.style.MapInfoWindowTheme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;

        // Stays empty for an event with no timestamp, leaving the date line blank.
        CharSequence textForDateView = "";

        TextView dateView;
        ClusterItem mapItem = markerProvider.getClusterItem(marker);
        if (mapItem instanceof UserProfile) {
            // Inflated without a parent, since the map draws this view itself rather than adding
            // it to a layout.
            view = inflater.inflate(R.layout.item_map_info_window_user, null);
            TextView nameView = view.findViewById(R.id.item_user_name_text_view);
            dateView = view.findViewById(R.id.item_user_last_update_text_view);
            TextView clickToUpdateView = view.findViewById(R.id.item_user_click_to_update_text_view);

            UserProfile friend = (UserProfile) mapItem;
            nameView.setText(friend.getName());

            // Non-friends see only their name; returning here skips setting the date text.
            if (!friend.isFriend()) {
                dateView.setVisibility(View.GONE);
                clickToUpdateView.setVisibility(View.GONE);
                return view;
            }
            dateView.setVisibility(View.VISIBLE);
            clickToUpdateView.setVisibility(View.VISIBLE);
            textForDateView = view.getContext().getString(R.string.item_map_info_window_user_updated_time, friend.getRelativeLastTime());
        } else if (mapItem instanceof LocatedUser) {
            view = inflater.inflate(R.layout.item_map_info_window_event, null);
            TextView nameView = view.findViewById(R.id.item_event_name_text_view);
            dateView = view.findViewById(R.id.item_event_date_text_view);

            LocatedUser event = (LocatedUser) mapItem;
            nameView.setText(event.name);

            if (event.timestamp != null) {
                Date date = event.timestamp;
                Calendar calendarFromDatabase = Calendar.getInstance();
                calendarFromDatabase.setTime(date);
                // Pattern is hours:minutes then day.month.year, on a 24-hour clock.
                SimpleDateFormat df = new SimpleDateFormat("HH:mm dd.MM.yyyy");

                if (event.timestamp != null) {
                    long eventTime = event.timestamp.getTime();
                    long nowTime = System.currentTimeMillis();
                    // Future dates are shown relative to now, past ones as a full date
                    if (eventTime > nowTime) {
                        // Abbreviated relative span measured from now with second resolution.
                        textForDateView = DateUtils.getRelativeTimeSpanString(eventTime, nowTime, DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else {
                        textForDateView = df.format(calendarFromDatabase.getTime());
                    }
                }
            }
        } else {
            // null makes the map call getInfoContents, which also returns null, so the default
            // window is used.
            return null;
        }

        // Shared by both branches; dateView is always assigned by the time this runs.
        dateView.setText(textForDateView);

        return view;
    }

    @Override
    public final View getInfoContents(Marker marker) {
        return null;
    }


}

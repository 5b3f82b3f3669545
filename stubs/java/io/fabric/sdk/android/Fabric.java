// Stand-in for Fabric (shut down, not served here): records that the kits were started, in android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}

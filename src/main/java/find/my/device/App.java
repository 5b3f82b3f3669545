/*
 * Installs MultiDex before anything else loads. In onCreate it then starts crash reporting and the
 * VK, Facebook and Firebase SDKs, stores itself in a static field and records the locale's country
 * code. Other classes reach the Context through getInstance, so they rely on onCreate having run
 * first.
 */
package find.my.device;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.vk.sdk.VKSdk;

import io.fabric.sdk.android.Fabric;

public class App extends Application {

    private static App instance;
    public static String country;
    public static final String TAG = App.class.getCanonicalName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes kept in secondary
        // dex files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        // PreferenceStore reads SharedPreferences through this instance, so getInstance returns
        // null until this line has run.
        instance = this;
        VKSdk.initialize(this);
        // A device starts these two SDKs from their init providers; Robolectric does not.
        FacebookSdk.sdkInitialize(getApplicationContext());
        FirebaseApp.initializeApp(this);
        AppEventsLogger.activateApp(this);
        // This is the country code of the configuration's primary locale, such as "US". It can be
        // empty when that locale has no country.
        country = getResources().getConfiguration().locale.getCountry();
    }

    public static App getInstance() {
        return instance;
    }
}

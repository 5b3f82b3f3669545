/*
 * Routes app start: a stored profile id opens MainActivity, a missing one opens AuthActivity, and
 * then the splash screen closes.
 */
package find.my.device.ui.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import find.my.device.data.PreferenceStore;
import find.my.device.ui.auth.AuthActivity;
import find.my.device.ui.main.MainActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String profileId = PreferenceStore.getProfileId();
        Intent intent = profileId == null ? new Intent(this, AuthActivity.class) : new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing here removes the splash from the back stack, so Back from the next screen does
        // not return to it.
        finish();
    }
}

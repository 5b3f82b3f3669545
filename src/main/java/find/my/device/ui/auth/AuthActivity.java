/*
 * Hosts the sign-in screens in one activity with a toolbar, a progress bar and a fragment
 * container, and no bottom navigation. onCreate binds these views before wiring.dispatch(211), so
 * the getters return real views once that runs. The toolbar's home item goes back through
 * BaseActivity.goBack, and results of the VK and Facebook login requests are passed on to the
 * fragment tagged SignInFragment.TAG.
 */
package find.my.device.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.internal.CallbackManagerImpl;
import com.vk.sdk.VKServiceActivity;

import find.my.device.R;
import find.my.device.ui.BaseActivity;
import find.my.device.ui.signin.SignInFragment;

/**
 * Host activity for the sign-type, sign-in and sign-up screens. It has no bottom navigation.
 */
public class AuthActivity extends BaseActivity {

    private FrameLayout container;
    private ProgressBar progressBar;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        progressBar = findViewById(R.id.activity_auth_progress_bar);
        container = findViewById(R.id.activity_auth_container);
        toolbar = findViewById(R.id.activity_auth_toolbar);
        // Making the toolbar the action bar is what routes its home item to onOptionsItemSelected
        // as android.R.id.home.
        setSupportActionBar(toolbar);

        wiring.dispatch(211);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            BaseActivity.goBack(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VK and Facebook sign-in are started from this activity; their results belong to the
        // sign-in screen.
        if (requestCode == VKServiceActivity.VKServiceType.Authorization.getOuterCode()
                || requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(SignInFragment.TAG);
            // Without that fragment the result is dropped; other request codes go only to the
            // superclass.
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final int getFragmentContainerId() {
        // Reads the container's id, so it must not be called before onCreate has bound the view.
        return container.getId();
    }

    @Override
    public final Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public final AHBottomNavigation getBottomNavigation() {
        // Always null here, so callers must cope with a missing bottom navigation.
        return null;
    }

    @Override
    public final ProgressBar getProgressBar() {
        return progressBar;
    }
}

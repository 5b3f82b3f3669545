/*
 * Hosts the main screen. onCreate inflates the layout, binds a MainPresenterImpl, wires the bottom
 * navigation and toolbar, and initialises Signer. The presenter is started in onResume and stopped
 * in onPause, so its work repeats each time the activity returns to the foreground. Building the
 * toolbar menu and handling its clicks is delegated to a ToolbarMenuHandler that holds this
 * activity and the toolbar. The final overrides at the end hand out the container id, toolbar,
 * bottom navigation and progress bar.
 */
package find.my.device.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import find.my.device.R;
import find.my.device.navigation.NavigationSetup;
import find.my.device.navigation.ToolbarMenuHandler;
import find.my.device.ui.BaseActivity;
import find.my.device.ui.getting_subscription.SubscriptionFragment;
import find.my.device.util.Signer;

public class MainActivity extends BaseActivity implements MainContract.MainView {

    private FrameLayout container;
    private ProgressBar progressBar;

    private Toolbar toolbar;
    private AHBottomNavigation bottomNavigation;
    private ToolbarMenuHandler menuHelper;

    private MainContract.MainPresenter presenter;

    @Override
    public final void attach(MainContract.MainPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The presenter has to exist before onResume calls presenter.start(). Its constructor only
        // stores the view and fetches singletons, so it can be created before the views are looked
        // up.
        attach(new MainPresenterImpl(this));

        progressBar = findViewById(R.id.activity_main_progress_bar);
        container = findViewById(R.id.activity_main_container);
        bottomNavigation = findViewById(R.id.activity_main_bottom_navigation_view);
        NavigationSetup.setup(bottomNavigation, this);

        toolbar = findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);

        // Both handler fields are assigned here in onCreate, before any menu callback can reach
        // the handler.
        menuHelper = new ToolbarMenuHandler();
        menuHelper.activity = this;
        menuHelper.toolbar = toolbar;

        wiring.dispatch(200);
        // MainPresenterImpl.start calls Signer.sign from onResume, which runs after onCreate, so
        // Signer is initialised before it is first used.
        Signer.init(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        presenter.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        presenter.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code other than 1337 goes to the fragment registered under
        // SubscriptionFragment.TAG. If no such fragment is attached, findFragmentByTag returns
        // null, and the exception is caught and printed, so the result goes no further than the
        // super call. The super call runs for every code.
        if (requestCode != 1337) {
            try {
                getSupportFragmentManager().findFragmentByTag(SubscriptionFragment.TAG).onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The handler supplies the menu items each time the menu is prepared, and the superclass
        // result decides whether the menu is shown.
        menuHelper.inflateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        menuHelper.onMenuItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final int getFragmentContainerId() {
        return container.getId();
    }

    @Override
    public final Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public final AHBottomNavigation getBottomNavigation() {
        return bottomNavigation;
    }

    @Override
    public final ProgressBar getProgressBar() {
        return progressBar;
    }
}

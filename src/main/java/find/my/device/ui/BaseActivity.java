/*
 * Hosts one fragment container and moves between screens in response to integer event codes posted
 * on an EventBus. Wiring is built in onCreate. It creates a fresh bus, publishes it as
 * EventBus.instance and subscribes each code to a handler. A handler toggles the toolbar, progress
 * bar or bottom navigation, goes back, opens a screen or starts AuthActivity. Screens opened
 * through replaceFragment become the root and reset the in-memory fragmentStack, while
 * showFragment pushes onto it. navigateBack and onBackPressed walk that list rather than the
 * FragmentManager back stack, and onDestroy empties the bus that Wiring filled.
 */
package find.my.device.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import find.my.device.R;
import find.my.device.events.EventBus;
import find.my.device.ui.auth.AuthActivity;
import find.my.device.ui.contacts.ContactsFragment;
import find.my.device.ui.addplace.AddPlaceFragment;
import find.my.device.ui.dialogs.DialogsFragment;
import find.my.device.ui.finding.FindingLocationFragment;
import find.my.device.ui.follow.EditPlaceFragment;
import find.my.device.ui.friends.FriendsFragment;
import find.my.device.ui.invite.InviteFragment;
import find.my.device.ui.getting_subscription.SubscriptionFragment;
import find.my.device.ui.map.MapFragment;
import find.my.device.ui.messages.MessagesFragment;
import find.my.device.ui.places.PlacesFragment;
import find.my.device.ui.profile.ProfileEditFragment;
import find.my.device.ui.profile2.ProfileInfoFragment;
import find.my.device.ui.searchresult.SearchResultFragment;
import find.my.device.ui.searchuser.SearchUserFragment;
import find.my.device.ui.signin.SignInFragment;
import find.my.device.ui.signup.SignUpUserInfoFragment;
import find.my.device.ui.signtype.SignTypeFragment;
import find.my.device.ui.signup2.SignUpFragment;
import find.my.device.ui.visibility.VisibilityFragment;
import find.my.device.ui.user.UserFragment;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Set in onCreate; holds the bus whose collections onDestroy empties.
	 */
	public Wiring wiring;
	/**
	 * Tag passed to the most recent showFragment or replaceFragment call.
	 */
	public String currentTag;
	/**
	 * Record of shown screens, with the root at index 0 and the visible one last. The
	 * lower-bounded wildcard makes reads return Object, hence the casts to BaseFragment in
	 * navigateBack.
	 */
	private ArrayList<? super BaseFragment> fragmentStack = new ArrayList<>();
	private FragmentTransaction transaction;
	//Подготовка менеджера фрагментов
	private FragmentManager fragmentManager = getSupportFragmentManager();
	/**
	 * Epoch milliseconds of the previous root-level back press; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long lastBackPressed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Прикручиваем инфраструктуру к экрану
		wiring = new Wiring(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//Очищаем эвентбаc при закрытии экрана.
		EventBus bus = wiring.bus;
		// Empties all three collections of the bus this activity's Wiring created.
		bus.handlers.clear();
		bus.subscriptions.clear();
		bus.disposables.clear();
	}

	@Override
	public void onBackPressed() {
		// With only the root left, back becomes a two-press exit. Example: presses at t=10000 and
		// t=11500 finish the activity because 10000 + 2000 > 11500, while a second press at
		// t=12500 only shows the toast again.
		if (fragmentStack.size() == 1) {
			if (lastBackPressed + 2000 > System.currentTimeMillis()) {
				finish();
			} else
				Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_LONG).show();
			// Updated on both branches, so every press restarts the 2000 ms window.
			lastBackPressed = System.currentTimeMillis();
		} else
			navigateBack();
	}

	public abstract int getFragmentContainerId();

	/**
	 * This and the next two getters may return null; the Wiring visibility handlers check for that
	 * before touching the view.
	 */
	public abstract Toolbar getToolbar();

	public abstract AHBottomNavigation getBottomNavigation();

	public abstract ProgressBar getProgressBar();

	/**
	 * Pushes a screen: it replaces the container content without a FragmentManager back-stack
	 * entry, appends the fragment to fragmentStack and shows the up arrow. The title is set
	 * straight from the resource id.
	 */
	private void showFragment(int containerId, BaseFragment fragment, String tag) {
		transaction = fragmentManager.beginTransaction();
		transaction.disallowAddToBackStack();
		transaction.replace(containerId, fragment, tag);
		fragmentStack.add(fragment);
		currentTag = tag;
		setTitle(fragment.getTitleRes());
		setBackNavigation(true);
		invalidateOptionsMenu();
		transaction.commit();
	}

	/**
	 * Makes the fragment the new root. fragmentStack shrinks to just this fragment and the up
	 * arrow is hidden, so the next back press takes the exit path in onBackPressed.
	 */
	private void replaceFragment(int containerId, BaseFragment fragment, String tag) {
		// Очищаем бэкстек фрагментов
		for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++)
			fragmentManager.popBackStack();

		transaction = fragmentManager.beginTransaction();
		transaction.disallowAddToBackStack();

		transaction.replace(containerId, fragment, tag);
		fragmentStack.clear();

		fragmentStack.add(fragment);
		currentTag = tag;
		setTitle(getString(fragment.getTitleRes()));

		setBackNavigation(false);
		invalidateOptionsMenu();
		transaction.commit();
	}

	/**
	 * If no support action bar is installed, these calls throw and the exception is only printed,
	 * leaving the arrow as it was.
	 */
	private void setBackNavigation(boolean allowBackNavigate) {
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(allowBackNavigate);
			getSupportActionBar().setDisplayShowHomeEnabled(allowBackNavigate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static entry used by the Wiring handler for code 199.
	 */
	public static void goBack(BaseActivity activity) {
		activity.navigateBack();
	}

	/**
	 * The previous screen is removed along with the top one because showFragment appends it again.
	 * Example: [A, B, C] drops C, takes B, drops B and re-adds it, leaving [A, B]. With two or
	 * fewer entries the root at index 0 is re-shown through replaceFragment, so [A, B] becomes
	 * [A]. get(0) needs at least one entry.
	 */
	private void navigateBack() {
		if (fragmentStack.size() > 2) {
			fragmentStack.remove(fragmentStack.size() - 1);

			BaseFragment previousFragment = (BaseFragment) fragmentStack.get(fragmentStack.size() - 1);
			fragmentStack.remove(fragmentStack.size() - 1);
			showFragment(getFragmentContainerId(), previousFragment, previousFragment.getFragmentName());
		} else {
			BaseFragment rootFragment = (BaseFragment) fragmentStack.get(0);
			replaceFragment(getFragmentContainerId(), rootFragment, rootFragment.getFragmentName());
		}
	}

	/*Класс, через который происходит обмен событиями с фрагментами
	и на который перекладываются вызовы из activity*/
	public final class Wiring {
		/**
		 * Same instance the constructor receives; the screen handlers go through it, while the
		 * visibility handlers call the enclosing activity's getters directly.
		 */
		public BaseActivity activity;

		/**
		 * Created by this Wiring and also published as the static EventBus.instance.
		 */
		EventBus bus;

		public Wiring(BaseActivity activity) {
			this.activity = activity;

			// Each new Wiring replaces the global instance, so EventBus.instance points at the bus
			// of the most recently created activity.
			bus = EventBus.instance = new EventBus();

			//Связываем события с методами
			bus.subscribe(100, activity, this::setProgressVisible);
			bus.subscribe(101, activity, this::setToolbarVisible);
			bus.subscribe(102, activity, this::setBottomNavVisible);

			bus.subscribe(199, activity, this::goBack);

			// Codes 200, 201, 203, 204, 205 and 211 open root screens through replaceFragment. The
			// other 2xx codes push with showFragment, and 215 leaves for AuthActivity.
			bus.subscribe(211, activity, this::openSignType);
			bus.subscribe(214, activity, this::openSignIn);
			bus.subscribe(212, activity, this::openSignUp);
			bus.subscribe(213, activity, this::openSignUpUserInfo);
			bus.subscribe(203, activity, this::openFriends);
			bus.subscribe(217, activity, this::openFindingLocation);
			bus.subscribe(207, activity, this::openSearchUser);
			bus.subscribe(208, activity, this::openSearchResult);
			bus.subscribe(210, activity, this::openUser);
			bus.subscribe(209, activity, this::openInvite);
			bus.subscribe(205, activity, this::openDialogs);
			bus.subscribe(216, activity, this::openSubscription);
			bus.subscribe(206, activity, this::openMessages);
			bus.subscribe(200, activity, this::openMap);
			bus.subscribe(219, activity, this::openAddPlace);
			bus.subscribe(221, activity, this::openEditPlace);
			bus.subscribe(204, activity, this::openContacts);
			bus.subscribe(201, activity, this::openProfileInfo);
			bus.subscribe(220, activity, this::openPlaces);
			bus.subscribe(218, activity, this::openVisibility);
			bus.subscribe(202, activity, this::openProfileEdit);
			bus.subscribe(215, activity, this::openAuthScreen);
		}

		/**
		 * Posts a null payload, so it suits only codes whose handler ignores the payload; the
		 * 100–102 handlers unbox their payload to boolean and need a non-null Boolean.
		 */
		public final void dispatch(int action) {
			bus.post(action, null);
		}

		/**
		 * Payload true shows the bar, false hides it with GONE so it takes no space.
		 */
		private void setProgressVisible(Object isVisible) throws Exception {
			if (getProgressBar() != null)
				getProgressBar().setVisibility((boolean) isVisible ? View.VISIBLE : View.GONE);
		}

		private void setToolbarVisible(Object isVisible) throws Exception {
			if (getToolbar() != null)
				getToolbar().setVisibility((boolean) isVisible ? View.VISIBLE : View.GONE);
		}

		private void setBottomNavVisible(Object isVisible) throws Exception {
			if (getBottomNavigation() != null)
				getBottomNavigation().setVisibility((boolean) isVisible ? View.VISIBLE : View.GONE);
		}

		private void goBack(Object e) throws Exception {
			BaseActivity.goBack(activity);
		}

		/**
		 * Root screen: the stack is reset and the up arrow hidden.
		 */
		private void openSignType(Object e) throws Exception {
			activity.replaceFragment(activity.getFragmentContainerId(), new SignTypeFragment(), SignTypeFragment.TAG);
		}

		/**
		 * Pushed screen: back returns to the entry below it in fragmentStack.
		 */
		private void openSignIn(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new SignInFragment(), SignInFragment.TAG);
		}

		private void openSignUp(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new SignUpFragment(), SignUpFragment.TAG);
		}

		private void openSignUpUserInfo(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new SignUpUserInfoFragment(), SignUpUserInfoFragment.TAG);
		}

		private void openFriends(Object e) throws Exception {
			activity.replaceFragment(activity.getFragmentContainerId(), new FriendsFragment(), FriendsFragment.TAG);
		}

		private void openFindingLocation(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new FindingLocationFragment(), FindingLocationFragment.TAG);
		}

		private void openSearchUser(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new SearchUserFragment(), SearchUserFragment.TAG);
		}

		private void openSearchResult(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new SearchResultFragment(), SearchResultFragment.TAG);
		}

		/**
		 * Uses FRAGMENT_NAME as the transaction tag and currentTag.
		 */
		private void openUser(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new UserFragment(), UserFragment.FRAGMENT_NAME);
		}

		private void openInvite(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new InviteFragment(), InviteFragment.TAG);
		}

		private void openDialogs(Object e) throws Exception {
			activity.replaceFragment(activity.getFragmentContainerId(), new DialogsFragment(), DialogsFragment.TAG);
		}

		private void openSubscription(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new SubscriptionFragment(), SubscriptionFragment.TAG);
		}

		private void openMessages(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new MessagesFragment(), MessagesFragment.TAG);
		}

		private void openMap(Object e) throws Exception {
			activity.replaceFragment(activity.getFragmentContainerId(), new MapFragment(), MapFragment.TAG);
		}

		private void openAddPlace(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new AddPlaceFragment(), AddPlaceFragment.TAG);
		}

		private void openEditPlace(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new EditPlaceFragment(), EditPlaceFragment.TAG);
		}

		private void openContacts(Object e) throws Exception {
			activity.replaceFragment(activity.getFragmentContainerId(), new ContactsFragment(), ContactsFragment.TAG);
		}

		private void openProfileInfo(Object e) throws Exception {
			activity.replaceFragment(activity.getFragmentContainerId(), new ProfileInfoFragment(), ProfileInfoFragment.TAG);
		}

		/**
		 * Uses CLASS_NAME as the transaction tag and currentTag.
		 */
		private void openPlaces(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new PlacesFragment(), PlacesFragment.CLASS_NAME);
		}

		private void openVisibility(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new VisibilityFragment(), VisibilityFragment.TAG);
		}

		private void openProfileEdit(Object e) throws Exception {
			activity.showFragment(activity.getFragmentContainerId(), new ProfileEditFragment(), ProfileEditFragment.TAG);
		}

		/**
		 * NEW_TASK with CLEAR_TASK starts auth on a cleared stack. finish() then ensures
		 * back cannot return to this activity.
		 */
		private void openAuthScreen(Object o) throws Exception {
			Intent intent = new Intent(BaseActivity.this, AuthActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}
}

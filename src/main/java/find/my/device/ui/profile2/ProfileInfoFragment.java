/*
 * Renders the user's profile screen and forwards taps on its rows to a presenter created in
 * onCreateView. The fragment's onStart and onStop drive the presenter's start and stop, so the
 * profile is requested each time the screen becomes visible. The presenter then calls back into
 * showProfile, showMessage or showPurchaseLockDialog. Two taps are handled here without the
 * presenter: the manage-subscription row opens a store page, and logout first asks for
 * confirmation in a dialog.
 */
package find.my.device.ui.profile2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.ui.BaseFragment;

public class ProfileInfoFragment extends BaseFragment
    implements ProfileInfoContract.ProfileInfoView {
  public static final String TAG = ProfileInfoFragment.class.getCanonicalName();

  /**
   * Created in onCreateView and set again through attach when the presenter starts; onStart relies
   * on it being non-null, which holds because onCreateView runs before onStart in the fragment
   * lifecycle.
   */
  private ProfileInfoContract.ProfileInfoPresenter presenter;

  private View rootView;
  private CircleImageView imageView;
  private TextView nameTextView;
  private ConstraintLayout editLayout;
  private TextView subscriptionTypeTextView;
  private ConstraintLayout gettingSubscriptionLayout;
  private ConstraintLayout manageSubscriptionLayout;
  private ConstraintLayout userEventsLayout;
  private ConstraintLayout mapSettingsLayout;
  private ConstraintLayout supportLayout;
  private ConstraintLayout logoutLayout;


  @Override public int getTitleRes() {
    return R.string.fragment_profile_info_title;
  }

  @Override public String getFragmentName() {
    return TAG;
  }

  /**
   * The presenter calls this from its start method, so the field is set again there.
   */
  @Override public void attach(ProfileInfoContract.ProfileInfoPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    rootView = inflater.inflate(R.layout.fragment_profile_info, container, false);

    imageView = rootView.findViewById(R.id.fragment_profile_info_user_image_view);
    nameTextView = rootView.findViewById(R.id.fragment_profile_info_user_name_text_view);
    editLayout = rootView.findViewById(R.id.fragment_profile_info_edit_layout);

    editLayout.setOnClickListener(this::onEditClicked);

    subscriptionTypeTextView =
        rootView.findViewById(R.id.fragment_profile_info_subscription_type_text_view);
    gettingSubscriptionLayout =
        rootView.findViewById(R.id.fragment_profile_info_getting_subscription_layout);
    gettingSubscriptionLayout.setOnClickListener(this::onGettingSubscriptionClicked);

    manageSubscriptionLayout =
        rootView.findViewById(R.id.fragment_profile_info_manage_subscription_layout);
    manageSubscriptionLayout.setOnClickListener(this::onManageSubscriptionClicked);

    userEventsLayout = rootView.findViewById(R.id.fragment_profile_info_user_events_layout);
    userEventsLayout.setOnClickListener(this::onUserEventsClicked);

    mapSettingsLayout =
        rootView.findViewById(R.id.fragment_profile_info_map_visible_settings_layout);
    mapSettingsLayout.setOnClickListener(this::onMapSettingsClicked);

    supportLayout = rootView.findViewById(R.id.fragment_profile_info_support_layout);
    supportLayout.setOnClickListener(this::onSupportClicked);

    logoutLayout = rootView.findViewById(R.id.fragment_profile_info_logout_layout);
    logoutLayout.setOnClickListener(this::onLogoutClicked);

    // A fresh presenter is made with each new view hierarchy, and it holds no profile until the
    // request issued by its start() delivers one.
    presenter = new ProfileInfoPresenterImpl(this);

    return rootView;
  }

  @Override public void onStart() {
    super.onStart();
    presenter.start();
  }

  @Override public void onStop() {
    super.onStop();
    presenter.stop();
  }

  /**
   * The edit row opens profile editing.
   */
  private void onEditClicked(View v) {
    presenter.openProfileEdit();
  }

  private void onGettingSubscriptionClicked(View v) {
    presenter.showPurchaseLock();
  }

  private void onManageSubscriptionClicked(View v) {
    // Opens the store's subscription management page in whatever app handles ACTION_VIEW for that
    // URL, without going through the presenter.
    Intent browserIntent = new Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/account/subscriptions")
    );
    startActivity(browserIntent);
  }

  private void onUserEventsClicked(View v) {
    presenter.openUserEvents();
  }

  private void onMapSettingsClicked(View v) {
    presenter.openMapSettings();
  }

  private void onSupportClicked(View v) {
    presenter.sendSupportEmail(getContext());
  }

  private void onLogoutClicked(View v) {
    // Logout runs only from the positive button. The negative button's handler is empty, and the
    // dialog closes either way because AlertDialog buttons dismiss it.
    new AlertDialog.Builder(getContext())
        .setTitle(R.string.fragment_profile_info_logout)
        .setMessage(R.string.fragment_profile_info_logout_confirmation)
        .setPositiveButton(R.string.yes, (dialog, which) -> {
          onLogoutConfirmed(dialog, which);
        })
        .setNegativeButton(R.string.no, (dialog, which) -> {
          onDialogCancelled(dialog, which);
        }).create().show();
  }

  private static void onDialogCancelled(DialogInterface dialog, int which) {

  }

  private void onLogoutConfirmed(DialogInterface dialog, int which) {
    presenter.logout();
  }

  /**
   * Expects a non-null profile and is called by the presenter for each delivered result. The
   * picture is loaded from picUrl, with the stub drawable shown while it loads.
   */
  @Override public void showProfile(UserProfile data) {
    Glide.with(this)
        .asBitmap()
        .apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
        .load(data.picUrl)
        .into(imageView);

    nameTextView.setText(data.getName());
    // The premium level indexes the subscription_type string array directly, so the label text is
    // the entry at that position. The switch below then picks the colours: level 3 gets gray500
    // text on a cyan border, level 5 gets white text on a green border, and levels 0, 1, 2 and 4
    // get white text on a gray border.
    int subscriptionType = data.getPremiumLevel();
    subscriptionTypeTextView.setText(getResources().getStringArray(R.array.subscription_type)[subscriptionType]);
    switch (subscriptionType) {
      case 0:
        subscriptionTypeTextView.setTextColor(getResources().getColor(R.color.white));
        subscriptionTypeTextView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
        break;
      case 1:
        subscriptionTypeTextView.setTextColor(getResources().getColor(R.color.white));
        subscriptionTypeTextView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
        break;
      case 2:
        subscriptionTypeTextView.setTextColor(getResources().getColor(R.color.white));
        subscriptionTypeTextView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
        break;
      case 3:
        subscriptionTypeTextView.setTextColor(getResources().getColor(R.color.gray500));
        subscriptionTypeTextView.setBackgroundResource(R.drawable.rounded_cyan_border_1dp_background);
        break;
      case 4:
        subscriptionTypeTextView.setTextColor(getResources().getColor(R.color.white));
        subscriptionTypeTextView.setBackgroundResource(R.drawable.rounded_gray_border_1dp_background);
        break;
      case 5:
        subscriptionTypeTextView.setTextColor(getResources().getColor(R.color.white));
        subscriptionTypeTextView.setBackgroundResource(R.drawable.rounded_green_border_1dp_background);
        break;
      // Any other level hides the label instead of styling it.
      default:
        subscriptionTypeTextView.setVisibility(View.GONE);
        break;
    }

    // Only level 0 shows the get-subscription row. The manage row is set GONE in both branches.
    if (data.getPremiumLevel() == 0) {
      gettingSubscriptionLayout.setVisibility(View.VISIBLE);
      manageSubscriptionLayout.setVisibility(View.GONE);
    } else {
      gettingSubscriptionLayout.setVisibility(View.GONE);
      manageSubscriptionLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Reached through the presenter's showPurchaseLock after the get-subscription row is tapped;
   * only the positive button does anything.
   */
  @Override public void showPurchaseLockDialog() {
    new AlertDialog.Builder(getContext())
        .setMessage(R.string.purchase_lock_label)
        .setPositiveButton(R.string.purchase_lock_go_link_label, (dialog,
                                                  which) -> {
          onPurchaseLinkConfirmed(dialog, which);
        })
        .setNegativeButton(R.string.no, (dialog, which) -> {
          onDialogDismissed(dialog, which);
        })
        .create()
        .show();
  }

  @Override public void showMessage(String message) {
    // The presenter's error path calls this with the throwable's localized message. The toast is
    // built on App.getInstance() rather than on the fragment's context.
    Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
  }

  private static void onDialogDismissed(DialogInterface dialog, int which) {

  }

  private void onPurchaseLinkConfirmed(DialogInterface dialog, int which) {
    // The link comes from a string resource. NO_HISTORY keeps the opened activity out of the
    // history stack once the user leaves it, and MULTIPLE_TASK with NEW_DOCUMENT opens it as a new
    // document task each time. Any failure to start, such as no app handling the URL, is caught
    // and printed, so the dialog closes without a crash.
    Uri uri = Uri.parse(getString(R.string.purchase_lock_web_link));
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    int flags = Intent.FLAG_ACTIVITY_NO_HISTORY
        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
    intent.addFlags(flags);
    try {
      startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}

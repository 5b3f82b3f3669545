/*
 * Collects search input for finding another user and passes it to a presenter created in
 * onCreateView. A segmented control picks which one of three input rows is visible. The send
 * button's clicks, observed through RxView, build the search arguments from all three fields. The
 * presenter is started in onResume and stopped in onPause, and errors come back through showError
 * as a long toast.
 */
package find.my.device.ui.searchuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.hbb20.CountryCodePicker;
import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.util.Signer;
import find.my.device.ui.BaseFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SearchUserFragment extends BaseFragment implements SearchUserContract.SearchUserView {
  public static final String TAG = SearchUserFragment.class.getCanonicalName();

  private SearchUserContract.SearchUserPresenter presenter;

  private View rootView;
  private SegmentedGroup buttonGroup;
  private ConstraintLayout phoneNumberLayout;
  private CountryCodePicker countryCodePicker;
  private EditText phoneNumberEditText;
  private ConstraintLayout emailLayout;
  private EditText emailEditText;
  private ConstraintLayout nameLayout;
  private EditText nameEditText;
  private Button sendInviteButton;

  @Override public int getTitleRes() {
    return R.string.fragment_search_user_title;
  }

  @Override public String getFragmentName() {
    return TAG;
  }

  @Override public void attach(SearchUserContract.SearchUserPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_search_user, container, false);

    buttonGroup = rootView.findViewById(R.id.fragment_search_user_button_group);
    buttonGroup.setOnCheckedChangeListener(this::onSearchTypeChanged);

    phoneNumberLayout = rootView.findViewById(R.id.fragment_search_user_phone_number_layout);
    countryCodePicker = rootView.findViewById(R.id.fragment_search_user_country_code_picker);
    phoneNumberEditText = rootView.findViewById(
        R.id.fragment_search_user_phone_number_edit_text);

    emailLayout = rootView.findViewById(R.id.fragment_search_user_email_layout);
    emailEditText = rootView.findViewById(R.id.fragment_search_user_email_edit_text);

    nameLayout = rootView.findViewById(R.id.fragment_search_user_name_layout);
    nameEditText = rootView.findViewById(R.id.fragment_search_user_name_edit_text);

    sendInviteButton = rootView.findViewById(R.id.fragment_search_user_send_invite_button);

    // Each click reads the fields at that moment and calls the presenter. The presenter is created
    // just below, before the view is returned, so it exists by the time any click can arrive.
    RxView.clicks(sendInviteButton).subscribe(this::onSearchClicked);

    presenter = new SearchUserPresenterImpl(this);

    return rootView;
  }

  @Override public void showError(String message) {
    Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
  }

  @Override public void onResume() {
    super.onResume();
    presenter.start();
  }

  @Override public void onPause() {
    super.onPause();
    presenter.stop();
  }

  /**
   * Shows only the row for the checked button. An unrecognised id falls back to the phone row, the
   * same as the phone case.
   */
  private void onSearchTypeChanged(RadioGroup group, int id) {
    switch (id) {
      case R.id.fragment_search_user_phone_button:
        phoneNumberLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.GONE);
        break;

      case R.id.fragment_search_user_email_button:
        phoneNumberLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.VISIBLE);
        nameLayout.setVisibility(View.GONE);
        break;

      case R.id.fragment_search_user_name_button:
        phoneNumberLayout.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.VISIBLE);
        break;

      default:
        phoneNumberLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);
        nameLayout.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * All three fields are read whichever row is visible, so text left in a hidden field is still
   * sent. The phone number is the picker's code with a plus joined to the typed digits: "+1" and
   * "5551234" give "+15551234". A phone number or email that Signer rejects becomes an empty
   * string, which the presenter treats as absent. The name is sent unchecked.
   */
  private void onSearchClicked(Object event)
      throws Exception {
    String phoneNumber = countryCodePicker.getSelectedCountryCodeWithPlus()
        + phoneNumberEditText.getText().toString();
    if (!Signer.isValidPhoneNumber(phoneNumber)) {
      phoneNumber = "";
    }
    String email = emailEditText.getText().toString();
    if (!Signer.isValidEmail(email)) {
      email = "";
    }
    final String name = nameEditText.getText().toString();
    presenter.search(phoneNumber, email, name);
  }
}

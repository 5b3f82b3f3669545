/*
 * Renders the editable profile screen and forwards user actions to a presenter it creates in
 * onCreateView. onStart and onStop drive the presenter's start and stop, and the presenter answers
 * through the show methods here, mostly as toasts. Tapping the photo checks storage and camera
 * permissions and offers camera or gallery. The chosen image comes back through onActivityResult,
 * where it is saved to a file whose path goes to uploadPhoto. Password changes and account
 * deletion each pass through a dialog before reaching the presenter.
 */
package find.my.device.ui.profile;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding2.view.RxView;

import de.hdodenhof.circleimageview.CircleImageView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.data.UserProfile;
import find.my.device.dialog.ChangePasswordDialog;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;

import java.io.File;

public class ProfileEditFragment extends BaseFragment implements ProfileEditContract.ProfileEditView {

  public static final String TAG = ProfileEditFragment.class.getCanonicalName();
  private View rootView;
  private CircleImageView profileImageView;
  private EditText nameEditText;
  private EditText statusEditText;
  private ConstraintLayout changePasswordLayout;
  private ConstraintLayout deleteAccountLayout;
  /**
   * Set in onCreateView; the presenter's start then passes itself back through attach, so this
   * field keeps the same instance.
   */
  private ProfileEditContract.ProfileEditPresenter presenter;

  @Override
  public final int getTitleRes() {
    return R.string.fragment_profile_edit_title;
  }

  @Override
  public final void attach(ProfileEditContract.ProfileEditPresenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public final String getFragmentName() {
    return TAG;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
    profileImageView = rootView.findViewById(R.id.fragment_profile_edit_image_view);
    // Photo taps arrive as an RxBinding click stream; onImageClicked receives the emitted object
    // and does not use it.
    RxView.clicks(profileImageView).subscribe(this::onImageClicked);
    nameEditText = rootView
        .findViewById(R.id.fragment_profile_edit_name_edit_text);
    statusEditText = rootView
        .findViewById(R.id.fragment_profile_edit_status_edit_text);
    changePasswordLayout =
        rootView.findViewById(R.id.fragment_profile_edit_change_password_layout);
    changePasswordLayout.setOnClickListener(this::onChangePasswordClicked);
    deleteAccountLayout =
        rootView.findViewById(R.id.fragment_profile_edit_delete_account_layout);
    deleteAccountLayout.setOnClickListener(this::onDeleteAccountClicked);

    // A new presenter is built each time the view is inflated, and it must exist before onStart
    // calls presenter.start.
    presenter = new ProfileEditPresenterImpl(this);
    return rootView;
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Attaches the presenter and starts the profile load; stop drops the presenter's event
    // subscriptions, so the profile is reloaded on every restart.
    presenter.start();
  }

  @Override
  public final void onStop() {
    super.onStop();
    presenter.stop();
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 3413: photo taken with the camera
    if (requestCode == 3413 && resultCode == Activity.RESULT_OK) {
      Bundle extras = data.getExtras();
      // A result with no extras, or with no bitmap under the data key, is dropped with no message
      // to the user.
      if (extras == null) {
        return;
      }
      Object imageBitmap = extras.get("data");
      if (imageBitmap == null) {
        return;
      }
      Bitmap bitmap = (Bitmap) imageBitmap;
      // Saved to a file so the presenter receives a path; uploadPhoto then checks again that the
      // file exists before uploading.
      File file = Signer.saveBitmap(getContext(), bitmap, 100);
      presenter.uploadPhoto(file.getPath());
    // 3414: image picked from the gallery
    } else if (requestCode == 3414 && resultCode == Activity.RESULT_OK) {
      Uri uri = data.getData();
      Bitmap bitmap;
      // If decoding the picked content URI throws, the message is shown as a toast and nothing is
      // uploaded.
      try {
        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
      } catch (Exception e) {
        e.printStackTrace();
        showError(e.getLocalizedMessage());
        return;
      }
      // Gallery images pass 50 to saveBitmap where camera images pass 100, then follow the same
      // upload path.
      File file = Signer.saveBitmap(getContext(), bitmap, 50);
      presenter.uploadPhoto(file.getPath());
    }
  }

  @Override public final void showProfile(UserProfile profile) {
    // The placeholder shows until the picture from picUrl loads; name and status fill the fields
    // that requestProfileSubmit later reads back.
    Glide.with(this).asBitmap()
        .apply(new RequestOptions().placeholder(R.drawable.ic_man_user_image_stub)).load(profile.picUrl)
        .into(profileImageView);
    nameEditText.setText(profile.getName());
    statusEditText.setText(profile.getStatus());
  }

  @Override public final void showChangePasswordDialog(String oldPassword) {
    ChangePasswordDialog dialog = new ChangePasswordDialog();
    // The dialog receives the stored password supplied by the presenter; a new password it returns
    // goes to presenter.changePassword, while errors raised inside the dialog are only toasted.
    dialog.currentPassword = oldPassword;
    dialog.listener = new ChangePasswordDialog.PasswordListener() {
      @Override public void onPasswordChanged(String newPassword) {
        presenter.changePassword(newPassword);
      }

      @Override public void onPasswordError(String errorMessage) {
        Toast.makeText(App.getInstance(), errorMessage, Toast.LENGTH_SHORT).show();
      }
    };
    dialog.show(getFragmentManager(), ChangePasswordDialog.TAG);
  }

  @Override public final void showPasswordChanged() {
    // Result toasts here use the application instance as context rather than the fragment.
    Toast.makeText(App.getInstance(),
        getString(R.string.fragment_profile_edit_change_password_success),
        Toast.LENGTH_SHORT).show();
  }

  @Override public final void showError(String localizedMessage) {
    Toast.makeText(App.getInstance(), localizedMessage, Toast.LENGTH_SHORT).show();
  }

  @Override public final void showAccountDeleted() {
    Toast.makeText(App.getInstance(),
        getString(R.string.fragment_profile_edit_delete_account_success),
        Toast.LENGTH_SHORT).show();
  }

  @Override public final void showDeleteAccountError(String localizedMessage) {
    // The failure text is passed as a format argument to the error string resource.
    Toast.makeText(App.getInstance(),
        getString(R.string.fragment_profile_edit_delete_account_error, localizedMessage),
        Toast.LENGTH_SHORT).show();
  }

  @Override public final void requestProfileSubmit() {
    // Called by the presenter when event 404 arrives; the current field text, empty strings
    // included, goes to updateProfile.
    presenter.updateProfile(nameEditText.getText().toString(),
        statusEditText.getText().toString());
  }

  @Override public final void showProfileUpdated() {
    Toast.makeText(App.getInstance(),
        App.getInstance().getResources().getString(R.string.fragment_profile_edit_update_profile_success),
        Toast.LENGTH_SHORT).show();
  }

  @Override public final void showUpdateProfileError(String localizedMessage) {
    Toast.makeText(App.getInstance(),
        App.getInstance().getResources().getString(R.string.fragment_profile_edit_update_profile_error, localizedMessage),
        Toast.LENGTH_SHORT).show();
  }

  @Override public final void showProfileImage(String url) {
    // Any exception from starting the Glide load is printed and swallowed, leaving the previous
    // image or placeholder in place.
    try {
      Glide.with(this).asBitmap()
          .apply(new RequestOptions().placeholder(R.drawable.ic_man_user_image_stub)).load(url)
          .into(profileImageView);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Used by the presenter for upload outcomes, including raw server text that is not a URL.
   */
  @Override public final void showLongMessage(String message) {
    Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
  }

  private void onChangePasswordClicked(View view) {
    presenter.onChangePasswordClick();
  }

  private void onDeleteAccountClicked(View view) {
    // Deletion needs an explicit yes; only the positive button reaches the presenter.
    new AlertDialog.Builder(getContext())
        .setTitle(R.string.fragment_profile_edit_delete_account_warning)
        .setMessage(R.string.fragment_profile_edit_delete_account_are_you_sure)
        .setPositiveButton(R.string.yes, this::onDeleteConfirmed)
        .setNegativeButton(R.string.no, ProfileEditFragment::onDialogCancelled)
        .create().show();
  }

  private void onDeleteConfirmed(DialogInterface dialog, int which) {
    presenter.deleteAccount();
  }

  /**
   * Does nothing; the dialog closes when the button is pressed.
   */
  private static void onDialogCancelled(DialogInterface dialog,
      int which) {
  }

  private void onImageClicked(Object o) throws Exception {
    // All three permissions must already be granted before the photo chooser opens. If any is
    // missing, all three are requested with code 3435, and nothing opens until the image is tapped
    // again.
    if (ContextCompat
        .checkSelfPermission(getContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED
        && ContextCompat
        .checkSelfPermission(getContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED
        && ContextCompat
        .checkSelfPermission(getContext(), Manifest.permission.CAMERA)
        == PackageManager.PERMISSION_GRANTED) {
      PhotoDialog dialog = new PhotoDialog();
      // Each choice dismisses the chooser first; gallery and camera start with request codes 3414
      // and 3413, which onActivityResult matches.
      dialog.listener = new PhotoDialog.PhotoListener() {
        @Override public void onGalleryChosen() {
          dialog.dismiss();
          Signer.openGallery(ProfileEditFragment.this, 3414);
        }

        @Override public void onCameraChosen() {
          dialog.dismiss();
          Signer.openCamera(ProfileEditFragment.this, 3413);
        }

        @Override public void onCancelled() {
          dialog.dismiss();
        }
      };
      dialog.show(getFragmentManager(), PhotoDialog.TAG);
    } else {
      ActivityCompat.requestPermissions(getActivity(),
          new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.CAMERA}, 3435);
    }
  }
}

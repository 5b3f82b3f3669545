/*
 * Collects a name, matching passwords and an optional avatar photo, and hands them to
 * SignUpPresenterImpl, which reports back through the view methods. onCreateView builds the
 * presenter and wires the clicks, and onStart and onStop bracket its event subscription. An avatar
 * tap checks storage and camera permissions. A dialog then starts the camera or the gallery under
 * request codes 3445 and 3446, and onActivityResult saves the returned image to a file and passes
 * it to uploadAvatar. On successful registration openMain replaces this screen with the main
 * activity.
 */
package find.my.device.ui.signup;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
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

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jakewharton.rxbinding2.view.RxView;

import de.hdodenhof.circleimageview.CircleImageView;

import find.my.device.App;
import find.my.device.R;
import find.my.device.dialog.PhotoDialog;
import find.my.device.ui.BaseFragment;
import find.my.device.ui.main.MainActivity;
import find.my.device.util.Signer;

import java.io.File;

public class SignUpUserInfoFragment extends BaseFragment implements SignUpContract.SignUpView {

    /**
     * Returned by getFragmentName as this fragment's name.
     */
    public static final String TAG = SignUpUserInfoFragment.class.getCanonicalName();

    private CircleImageView avatarImage;

    private EditText nameEdit;

    private EditText passwordEdit;

    private EditText repeatPasswordEdit;

    private ConstraintLayout confirmLayout;

    /**
     * Null until onCreateView; start later passes the same instance back through attach.
     */
    private SignUpContract.SignUpPresenter presenter;

    private View rootView;

    @Override
    public int getTitleRes() {
        return R.string.fragment_sign_up_user_info_title;
    }

    @Override
    public void attach(SignUpContract.SignUpPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_sign_up_user_info, container, false);
        avatarImage = rootView.findViewById(R.id.fragment_sign_up_user_info_image_view);
        // Each tap on the avatar goes to onAvatarClicked; taps on confirmLayout below go to
        // onConfirmClicked.
        RxView.clicks(avatarImage).subscribe(this::onAvatarClicked);
        nameEdit = rootView.findViewById(R.id.fragment_sign_up_user_info_name_edit_text);
        passwordEdit = rootView.findViewById(R.id.fragment_sign_up_user_info_password_edit_text);
        repeatPasswordEdit = rootView.findViewById(R.id.fragment_sign_up_user_info_password_repeat_edit_text);

        confirmLayout = rootView.findViewById(R.id.fragment_sign_up_user_info_confirm_layout);
        RxView.clicks(confirmLayout).subscribe(this::onConfirmClicked);

        // Assigned here because onCreateView runs before onStart, which calls presenter.start().
        // start() then hands the same presenter back through attach.
        presenter = new SignUpPresenterImpl(this);
        return rootView;
    }

    private void onConfirmClicked(Object o) throws Exception {
        String name = nameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String repeatPassword = repeatPasswordEdit.getText().toString();

        // Only an empty name is rejected; the name is not trimmed, so a name made of spaces
        // passes.
        if (name == null || name.isEmpty()) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_up_user_info_need_name), Toast.LENGTH_SHORT).show();
            return;
        }

        // Equality is the only password rule checked here: abc and abd show the mismatch toast,
        // while two equal strings go on to signUp.
        if (password == null
                || repeatPassword == null
                || !password.equals(repeatPassword)) {
            Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_up_user_info_password_not_equals), Toast.LENGTH_SHORT).show();
            return;
        }

        presenter.signUp(name, password);
    }

    private void onAvatarClicked(Object o) throws Exception {
        // If any of the three permissions is missing, all three are requested together under code
        // 3435 and the tap ends there, so the dialog opens only on a tap made once all are
        // granted.
        if (ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            READ_EXTERNAL_STORAGE,
                            WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    3435);
            return;
        }
        PhotoDialog dialog = new PhotoDialog();
        // Each choice dismisses the dialog first; gallery and camera start their pickers with the
        // request codes that onActivityResult matches.
        dialog.listener = new PhotoDialog.PhotoListener() {
            @Override
            public void onGalleryChosen() {
                dialog.dismiss();
                Signer.openGallery(SignUpUserInfoFragment.this, 3446);
            }

            @Override
            public void onCameraChosen() {
                dialog.dismiss();
                Signer.openCamera(SignUpUserInfoFragment.this, 3445);
            }

            @Override
            public void onCancelled() {
                dialog.dismiss();
            }
        };

        dialog.show(getFragmentManager(), PhotoDialog.TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The presenter listens for the login only between start and stop.
        presenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribes the presenter, so a login posted while stopped is not received.
        presenter.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results arrive as a Bitmap in the data extra; a missing bundle or extra ends the
        // handler with nothing uploaded.
        if (requestCode == 3445 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras == null) return;
            if (extras.get("data") == null) return;
            Bitmap mImageBitmap = (Bitmap) extras.get("data");
            // The camera bitmap is saved with 100 and the gallery one below with 50 before the
            // file path goes to the presenter.
            File file = Signer.saveBitmap(getContext(), mImageBitmap, 100);
            presenter.uploadAvatar(file.getPath());
        } else if (requestCode == 3446 && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = data.getData();
            Bitmap bitmap = null;
            // If the image at the returned Uri cannot be read, the trace is printed and no upload
            // starts.
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            File file = Signer.saveBitmap(getContext(), bitmap, 50);
            presenter.uploadAvatar(file.getPath());
        }
    }

    @Override
    public void showAvatar(String url) {
        // Glide shows the placeholder drawable until the bitmap at the URL loads into the avatar
        // view.
        Glide.with(this).asBitmap()
                .apply(new RequestOptions().placeholder(R.drawable.ic_place_image_stub))
                .load(url)
                .into(avatarImage);
    }

    @Override
    public void showUploadError(String url) {
        // The text shown is the string resource formatted with the rejected URL or the Unknown
        // error text.
        Toast.makeText(App.getInstance(), getString(R.string.fragment_sign_up_user_info_upload_image_error, url), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMessage(String text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void openMain() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        // With NEW_TASK and CLEAR_TOP, activities above an existing MainActivity in the task are
        // cleared, and finish removes the hosting activity so back does not return to sign-up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}

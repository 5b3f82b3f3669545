/*
 * Shows two buttons and forwards their clicks to a SignTypePresenterImpl created in onCreateView.
 * The presenter is started and stopped together with the fragment. Its start() calls attach() with
 * itself, which stores the same instance the fragment already holds.
 */
package find.my.device.ui.signtype;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.R;
import find.my.device.ui.BaseFragment;

public class SignTypeFragment extends BaseFragment implements SignTypeContract.SignTypeView {

    public static final String TAG = SignTypeFragment.class.getCanonicalName();
    private View view;
    private Button signUpButton;
    private Button signInButton;

    private SignTypeContract.SignTypePresenter presenter;

    @Override
    public void attach(SignTypeContract.SignTypePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_type, container, false);

        // Init fields
        signUpButton = view.findViewById(R.id.fragment_sign_type_sign_up_button);
        RxView.clicks(signUpButton)
                .subscribe(clicked -> onSignUpClicked(clicked));
        signInButton = view.findViewById(R.id.fragment_sign_type_sign_in_button);
        RxView.clicks(signInButton)
                .subscribe(clicked -> onSignInClicked(clicked));

        // Assigned here, after the buttons are wired, so a click only reaches the presenter once
        // the view has been created.
        presenter = new SignTypePresenterImpl(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs onCreateView to have run first, because the presenter is only assigned there.
        presenter.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.stop();
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_sign_type_title;
    }

    /* Handlers */

    private void onSignUpClicked(Object clicked) throws Exception {
        // The presenter only posts an event; the screen change itself happens wherever that event
        // is handled.
        presenter.showSignUp();
    }

    private void onSignInClicked(Object clicked) throws Exception {
        presenter.showSignIn();
    }
}

/*
 * Lets the user ask the server where a person is. send() reads the name, e-mail, phone and secret
 * key fields and calls getUserLocationByName with the stored profile id and a signature built from
 * that id. It then writes the server's success text or error into the answer view. While the
 * fragment is resumed it listens for code 217, and fill() copies a Contact into a form whose name
 * field is still empty. Code 100 gets true before each request and false once the request
 * completes or fails.
 */
package find.my.device.ui.finding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import find.my.device.R;
import find.my.device.data.Contact;
import find.my.device.data.PreferenceStore;
import find.my.device.events.EventBus;
import find.my.device.ui.BaseFragment;
import find.my.device.util.Signer;
import find.my.device.utility_api.ApiManager;

/**
 * Asks the server for someone's location by name, secret key and e-mail or phone
 * (userLocationbyName) and shows its answer. A Contact posted with 217 fills the form.
 */
public class FindingLocationFragment extends BaseFragment {

    /**
     * Identifier returned by getFragmentName.
     */
    public static final String TAG = FindingLocationFragment.class.getCanonicalName();

    private EditText nameEditText;
    private EditText secretKeyEditText;
    private EditText emailEditText;
    private EditText phoneEditText;
    private TextView answerTextView;

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public int getTitleRes() {
        return R.string.fragment_finding_location_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finding_location, container, false);
        nameEditText = rootView.findViewById(R.id.fragment_finding_location_name_edit_text);
        secretKeyEditText = rootView.findViewById(R.id.fragment_finding_location_secret_key_edit_text);
        emailEditText = rootView.findViewById(R.id.fragment_finding_location_email_edit_text);
        phoneEditText = rootView.findViewById(R.id.fragment_finding_location_phone_edit_text);
        answerTextView = rootView.findViewById(R.id.fragment_finding_location_answer_text_view);
        // The click stream is subscribed once per view creation, so each inflated view sends
        // through its own subscription.
        RxView.clicks(rootView.findViewById(R.id.fragment_finding_location_send_button)).subscribe(click -> send());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription exists only between onResume and onPause, where unsubscribe(this)
        // removes everything this fragment registered.
        EventBus.getInstance().subscribe(217, this, this::fill);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unsubscribe(this);
    }

    private void fill(Object payload) {
        // Non-Contact payloads are ignored, and a typed name blocks the fill so user input is not
        // overwritten; only the name is checked, so e-mail and phone are replaced whenever the
        // name is empty.
        if (!(payload instanceof Contact) || !nameEditText.getText().toString().isEmpty()) return;
        Contact contact = (Contact) payload;
        nameEditText.setText(contact.name);
        // Only the first e-mail and first phone are used; an empty list leaves that field as it
        // was.
        if (!contact.getEmails().isEmpty()) emailEditText.setText(contact.getEmails().get(0));
        if (!contact.getPhones().isEmpty()) phoneEditText.setText(contact.getPhones().get(0));
    }

    private void send() {
        // Name, e-mail and phone are trimmed, while the secret key is sent exactly as typed, so
        // leading or trailing spaces in it count.
        String name = nameEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        String phone = phoneEditText.getText().toString().trim();
        String secretKey = secretKeyEditText.getText().toString();
        EventBus.getInstance().post(100, true);
        String me = PreferenceStore.getProfileId();
        // A response whose success is TRUE shows the sent text with the name; anything else,
        // including a null success, shows response.error in the same view.
        ApiManager.getInstance().getUserLocationByName(me, name, secretKey, Signer.sign(me + "SIGNING_SALT_PLACEHOLDER"), email, phone)
                .subscribe(response -> answerTextView.setText(Boolean.TRUE.equals(response.success)
                                ? getString(R.string.fragment_finding_location_sent, name) : response.error),
                        error -> {
                            // The error path resets code 100 itself because the completion
                            // callback does not run after an error.
                            EventBus.getInstance().post(100, false);
                            answerTextView.setText(error.getLocalizedMessage());
                        }, () -> EventBus.getInstance().post(100, false));
    }
}

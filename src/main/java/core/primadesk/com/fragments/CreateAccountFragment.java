/*
 * Inflates the four-field form, validates it when the button is pressed, and sends one register
 * request. Checks run in order and stop at the first problem, focusing the field at fault. Success
 * is reported through RegisterResultListner and failure as a long toast. The listener is optional
 * and can be set any time before the response arrives.
 */
package core.primadesk.com.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import core.primadesk.com.R;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.utils.Utils;

/**
 * The registration form: creates the user on the server, which signs it in.
 */
public class CreateAccountFragment extends BaseFragment {

    public interface RegisterResultListner {
        void registerDone();
    }

    /**
     * Set by the host; when it is null, a successful registration only dismisses the dialog.
     */
    private RegisterResultListner mRegisterResultListner;
    private EditText firstName, lastName, email, password;

    public void setRegisterResultListner(RegisterResultListner listener) {
        this.mRegisterResultListner = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_account_fragment, container, false);
        firstName = (EditText) v.findViewById(R.id.registerFirstName);
        lastName = (EditText) v.findViewById(R.id.registerLastName);
        email = (EditText) v.findViewById(R.id.registerEmail);
        password = (EditText) v.findViewById(R.id.registerPassword);
        v.findViewById(R.id.createAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
        return v;
    }

    private void register() {
        // Fields are checked top to bottom, so with both first name and email blank the first name
        // gets focus. Whitespace-only input counts as blank.
        for (EditText field : new EditText[]{firstName, lastName, email, password}) {
            if (field.getText().toString().trim().isEmpty()) {
                Toast.makeText(getActivity(), R.string.registration_dialog_fields_empty, Toast.LENGTH_SHORT).show();
                field.requestFocus();
                return;
            }
        }
        // The email is trimmed both for this check and for the request, so surrounding spaces
        // never fail validation.
        if (!Utils.isValidEmail(email.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.registration_dialog_email_invalid, Toast.LENGTH_SHORT).show();
            email.requestFocus();
            return;
        }
        hideKeyboard();
        showProgressDialog(null);
        // Names and email are trimmed, but the password is sent as typed, so spaces at either end
        // stay part of it.
        ValtarenNetworkManager.getInstanceSharedManager().register(firstName.getText().toString().trim(), lastName.getText().toString().trim(),
                email.getText().toString().trim(), password.getText().toString(), new ResponseListener(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        dismissProgressDialog();
                        // The response can arrive after the fragment is detached. The toast and
                        // the listener need a live screen, so nothing more happens in that case.
                        if (!isAdded()) {
                            return;
                        }
                        if (response.isSucces()) {
                            if (mRegisterResultListner != null) {
                                mRegisterResultListner.registerDone();
                            }
                        } else {
                            Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}

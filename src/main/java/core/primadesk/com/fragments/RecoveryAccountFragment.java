/*
 * Shows one e-mail field and a button. On a tap, the trimmed address is checked locally, then sent
 * to the shared network manager's password recovery call, and the reply is shown as a toast.
 * Nothing is stored, so the form can be sent again after any result.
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
 * The password recovery form: the server sends the password to a known e-mail.
 */
public class RecoveryAccountFragment extends BaseFragment {

    private EditText email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recovery_fragment, container, false);
        email = (EditText) v.findViewById(R.id.recoveryEmail);
        v.findViewById(R.id.recoveryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recover();
            }
        });
        return v;
    }

    private void recover() {
        // Trimming before the check and again before sending means surrounding spaces neither fail
        // validation nor reach the server.
        if (!Utils.isValidEmail(email.getText().toString().trim())) {
            Toast.makeText(getActivity(), R.string.registration_dialog_email_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only with a valid address; an invalid one returns above with no request and no
        // progress dialog.
        hideKeyboard();
        showProgressDialog(null);
        ValtarenNetworkManager.getInstanceSharedManager().recoverPassword(email.getText().toString().trim(), new ResponseListener(getActivity()) {
            @Override
            public void onResponse(NetworkManager.NetworkResult response) {
                dismissProgressDialog();
                if (!isAdded()) {
                    return;
                }
                if (response.isSucces()) {
                    Toast.makeText(getActivity(), R.string.recovery_success, Toast.LENGTH_LONG).show();
                } else if (response.getResponseCode() == NetworkManager.NetworkResult.PASSWORD_RECOVERY_ERROR) {
                    Toast.makeText(getActivity(), response.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

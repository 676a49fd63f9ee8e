/*
 * Gives each activity one reusable, non-cancelable progress dialog that is created on first use,
 * plus keyboard hiding. onDestroy dismisses the dialog so it does not outlive its window.
 */
package core.primadesk.com.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import core.primadesk.com.R;

/**
 * Base of the app's activities: a progress dialog while requests run, and hiding the keyboard.
 */
public class BaseActivity extends FragmentActivity {

    private ProgressDialog progressDialog;

    /**
     * @param message shown in the dialog; null for "Please wait"
     */
    public void showProgressDialog(String message) {
        // A finishing activity should not show a new window, so late callers from network
        // responses are ignored.
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        // On a dialog that is already visible, this only swaps the message text; show is reached
        // only while it is hidden.
        progressDialog.setMessage(message == null ? getString(R.string.please_wait) : message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }
}

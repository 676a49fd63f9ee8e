/*
 * Lets fragments reach the progress dialog and keyboard helpers of their host. Each helper does
 * nothing when the host is not a BaseActivity or the fragment is not attached, because getActivity
 * is then null and the instanceof check fails.
 */
package core.primadesk.com.fragments;

import android.support.v4.app.Fragment;

import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.models.Document;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.provider.Provider;

import java.util.ArrayList;

/**
 * Base of the app's fragments: the progress dialog and keyboard of their BaseActivity.
 */
public class BaseFragment extends Fragment {

    /**
     * What a screen hands to its fragments.
     */
    public interface GetDataFromActivity {
        Provider getProvider();

        ArrayList<Document> getDocs();

        String getUrl();

        DocumentAccount getDocumentAccount();

        /**
         * Null at an account's root, which is how DocumentsActivity implements it.
         */
        Document getFolder();

        String getCrumb();
    }

    public void showProgressDialog(String message) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgressDialog(message);
        }
    }

    public void dismissProgressDialog() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).dismissProgressDialog();
        }
    }

    public void hideKeyboard() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideKeyboard();
        }
    }
}

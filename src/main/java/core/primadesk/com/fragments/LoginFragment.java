/*
 * Presents the sign-in screen and runs two sign-in paths against the URL in the server field:
 * email and password through doLogin, and SAML through doSamlLogin. Both check the URL, point
 * ValtarenNetworkManager at it, show a progress dialog and keep isSigning true until the network
 * callback runs. That lets onResume restore the dialog after the retained fragment gets a new
 * view. Each callback branches on the response: an SSL error offers to allow SSL and retry, a 307
 * carries SAML URLs for the host activity, and anything else reports success or the error message
 * to the activity.
 */
package core.primadesk.com.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.citrix.worx.sdk.MDXApplication;
import com.citrix.worx.sdk.MDXPolicies;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.R;
import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.dialogs.ConfirgmDialog;
import core.primadesk.com.network.NetworkManager;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.network.ResponseListener;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    /**
     * Implemented by the host activity; receives either the final sign-in result or the three URLs
     * needed to continue a SAML sign-in outside this fragment.
     */
    public interface LoginResultListner {
        public void loginDoneWithSuccess(boolean succes, String error);

        public void samlLogin(String successUrl, String errorUrl, String samlUrl);
    }

    /**
     * Implemented by the host activity; called only from the register button.
     */
    public interface RegisterRequerListener {
        public void doRegister();
    }

    private LoginResultListner mLoginResultListner;
    private RegisterRequerListener mRegisterRequerListener;
    private EditText emailTextField;
    private EditText passwordTextField;
    private EditText serverTextField;
    /**
     * True from the moment a sign-in request is sent until its callback starts; kept across view
     * rebuilds because the instance is retained.
     */
    private boolean isSigning;
    private boolean isSaml;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both interfaces, or these casts throw
        // ClassCastException when the fragment attaches.
        mLoginResultListner = (LoginResultListner) activity;
        mRegisterRequerListener = (RegisterRequerListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip the listener calls, which all check
        // for null first.
        mRegisterRequerListener = null;
        mLoginResultListner = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request still in flight when the view was rebuilt needs its progress dialog shown
        // again.
        if(isSigning){
            showProgressDialog(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.login_fragment, container, false);

        Button loginButton = (Button) v.findViewById(R.id.loginButton);


        // Keeps this instance, and with it isSigning and the pending callbacks' outer reference,
        // across configuration changes; only the view is inflated again.
        setRetainInstance(true);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doLogin();
            }
        });

        Button samlloginButton = (Button) v.findViewById(R.id.samlLoginButton);
        samlloginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSamlLogin();


            }
        });

        Button registerButton = (Button) v.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRegisterRequerListener != null) {
                    mRegisterRequerListener.doRegister();
                }
            }
        });


        emailTextField = (EditText) v.findViewById(R.id.loginUserEmail);
        passwordTextField = (EditText) v.findViewById(R.id.loginUserPassword);

        // When stored credentials carry a non-empty user name, it is prefilled and focus moves to
        // the password field, so the user only types the password.
        if (UserMgr.getInstance().getCredentials() != null &&
                !"".equals(UserMgr.getInstance().getCredentials().getUserName())) {
            emailTextField.setText(UserMgr.getInstance().getCredentials().getUserName());
            emailTextField.setFocusable(false);
            emailTextField.setFocusableInTouchMode(true);
            passwordTextField.requestFocus();
        }


        passwordTextField = (EditText) v.findViewById(R.id.loginUserPassword);

        serverTextField = (EditText) v.findViewById(R.id.loginServerChange);
        String url = null;
        // When the app runs wrapped, the server URL comes from the MDX "ServerUrl" policy. Any
        // Throwable from the wrapper calls is caught and treated as no policy value.
        try {
            if (MDXApplication.isWrapped(getActivity())) {
                url = MDXPolicies.getPolicyValue(getActivity(), "ServerUrl");
            }
        } catch (Throwable e) {
            url = "";
        }

        // If there is no policy value, either null or empty, the field shows the network manager's
        // current API URL.
        if (TextUtils.isEmpty(url)) {
            url = ValtarenNetworkManager.SERVER_API_URL();
        }

        serverTextField.setText(url);
        serverTextField.setVisibility(View.VISIBLE);
        serverTextField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int key, KeyEvent keyevent) {
                // Returning false leaves every key press to the field's default handling.
                return false;
            }
        });


        // A non-empty web-view cookie for the single-sign-on host means an earlier browser sign-in
        // left a session there; this decides which controls stay visible.
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();

        String cookie = cookieManager.getCookie("http://sso.vendor.example");

        // With that cookie, only the SAML path stays usable: the email, password, login and
        // register controls are hidden. If a SAML URL was saved under "url_key", it goes into the
        // server field and SAML sign-in starts at once.
        if (cookie != null && cookie.length() > 0) {

            emailTextField.setVisibility(View.GONE);
            passwordTextField.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            registerButton.setVisibility(View.GONE);
            SharedPreferences pref = getActivity().getSharedPreferences(
                    "standardUserDefaults", Context.MODE_PRIVATE);
            String samlurl = pref.getString("url_key", null);
            // A retained fragment's new view, as after a rotation, leaves a sign-in in progress.
            if (samlurl != null && !isSigning) {
                serverTextField.setText(samlurl);
                doSamlLogin();
            }

        }

        return v;
    }

    /**
     * Returns true once the request is sent, and false when the URL is rejected. Before sending,
     * it logs out the current user, clears the file table and the stored HTTP cookies, and sets
     * ALLOW_SSL and AUTOSYNC to false. The web-view cookie is read here, before the request, and
     * later decides whether a 307 is finished in-app or handed to the activity.
     */
    private boolean doSamlLogin() {

        UserMgr.getInstance().logoutUser();
        PDFileDao.getInstance().deleteTable();
        UserMgr.getInstance().getCredentials().getCookieManager().getCookieStore().removeAll();
        SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
        settings.edit().putBoolean("ALLOW_SSL", false).apply();
        settings.edit().putBoolean("AUTOSYNC", false).apply();
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie("http://sso.vendor.example");

        String inputURL = serverTextField.getText().toString();
        if (inputURL.toLowerCase(Locale.getDefault()).contains("http") && // to manage both http and https and also prevent crashes
                inputURL.lastIndexOf("/") >= 10) {
            ValtarenNetworkManager.setUrl(inputURL);
            hideKeyboard();
            showProgressDialog(null);
            // Set before the request so onResume can restore the dialog. The callback resets it
            // first, even if the fragment is no longer added.
            isSigning = true;
            showProgressDialog("");
            ValtarenNetworkManager.getInstanceSharedManager().loginSaml(false, new ResponseListener(getActivity()) {
                @Override
                public void onResponse(NetworkManager.NetworkResult response) {
                    isSigning = false;
                    // The response can arrive after the fragment is detached; every use of the
                    // activity, its resources or its dialogs sits behind this check.
                    if (LoginFragment.this.isAdded()) {
                        dismissProgressDialog();
                        Log.e("resp1", response.getResponseString());
                        // On an SSL error, Yes in the dialog relaxes SSL checking in the network
                        // manager, stores ALLOW_SSL as true and calls doSamlLogin again. No only
                        // closes the dialog.
                        if (response.getResponseCode() == NetworkManager.NetworkResult.SSL_ERROR) {
                            String title = getString(R.string.ssl_error_title);
                            String message = getString(R.string.ssl_error_text);
                            Drawable icon = getResources().getDrawable(android.R.drawable.ic_dialog_alert);
                            ConfirgmDialog.newInstance(title, message, icon, new ConfirgmDialog.ConfigDialogListener() {

                                @Override
                                public void configDialogYes(DialogInterface dialog) {
                                    ValtarenNetworkManager.getInstanceSharedManager().allowSSL();
                                    SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
                                    settings.edit().putBoolean("ALLOW_SSL", true).apply();
                                    doSamlLogin();
                                }

                                @Override
                                public void configDialogNo(DialogInterface dialog) {

                                    dialog.dismiss();
                                }
                            }).show(getActivity().getSupportFragmentManager(), null);
                        } else if (response.getResponseCode() == 307) {
                            // A 307 body is JSON with redirectUrl, successUrl and loginUrl. Unless
                            // all three are non-empty, nothing further happens, with the progress
                            // dialog already dismissed. A parse failure is only printed.
                            try {
                                JSONObject result = new JSONObject(response.getResponseString());
                                String samlUrl = result.optString("redirectUrl", "");
                                String succesUrl = result.optString("successUrl", "");
                                String errorUrl = result.optString("loginUrl", "");

                                if ((samlUrl.length() > 0) && (succesUrl.length() > 0) && (errorUrl.length() > 0)) {
                                    // With the single-sign-on cookie read before the request,
                                    // samlAuthn follows the redirect in-app and sends that cookie
                                    // as a Cookie header. Without it, the activity gets the URLs
                                    // to run the browser flow.
                                    if (cookie != null && cookie.length() > 0) {

                                        ArrayList<Pair<String, String>> cookies = new ArrayList<>();
                                        Pair<String, String> pair = new Pair<String, String>("Cookie", cookie);
                                        cookies.add(pair);
                                        showProgressDialog("");
                                        ValtarenNetworkManager.getInstanceSharedManager().samlAuthn(cookies, samlUrl, new ResponseListener() {
                                            @Override
                                            public void onResponse(NetworkManager.NetworkResult response) {

                                                Log.e("TEST_COOK", "123");

                                                if (isAdded()) {
                                                    dismissProgressDialog();
                                                    // The result object is expected to be a cookie
                                                    // string. The session id is cut from after
                                                    // "JSESSIONID=" to the next ';'. For "a=1;
                                                    // JSESSIONID=abc; b=2" that gives "abc". Without
                                                    // "JSESSIONID=", no result is reported at all.
                                                    if ((response.getResultObj() != null) && (response.getResultObj() instanceof String)) {
                                                        String cook = (String) response.getResultObj();
                                                        if (cook.contains("JSESSIONID=")) {
                                                            String start = "JSESSIONID=";
                                                            String end = ";";
                                                            int startIndex = cook.indexOf(start) + start.length();
                                                            int endIndex = cook.indexOf(end, startIndex);
                                                            // the session id may be the last cookie, without a trailing ';'
                                                            if (endIndex < 0) {
                                                                endIndex = cook.length();
                                                            }
                                                            String result = cook.substring(startIndex, endIndex);
                                                            // Stored and installed as the current credentials
                                                            // before the success call, so the activity already
                                                            // sees the signed-in user when it handles that call.
                                                            Credentials loginCredentials = Credentials.makeSamlCredentials("JSESSIONID", result);
                                                            loginCredentials.store(PrimadeskCoreApplication.getAppContext());
                                                            UserMgr.getInstance().setCredentials(loginCredentials);
                                                            if (mLoginResultListner != null) {
                                                                // Posted to the UI thread, so the activity's handler
                                                                // runs there whichever thread delivered this
                                                                // response.
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mLoginResultListner.loginDoneWithSuccess(true, "");
                                                                    }
                                                                });
                                                            }
                                                        }

                                                    }
                                                }

                                            }
                                        });

                                    } else {
                                        if (mLoginResultListner != null) {
                                            mLoginResultListner.samlLogin(succesUrl, errorUrl, samlUrl);
                                        }
                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other code passes the response's success flag and error message
                            // straight to the activity.
                            if (mLoginResultListner != null) {
                                mLoginResultListner.loginDoneWithSuccess(response.isSucces(), response.getErrorMessage());
                            }
                        }
                    }

                }
            });
            return true;
        } else {
            Toast.makeText(getActivity(), R.string.login_server_url, Toast.LENGTH_SHORT).show();
            serverTextField.requestFocus();
            return false;
        }
    }

    /**
     * Returns true once the request is sent. It returns false for an empty email, an empty
     * password or a rejected URL, checked in that order. Only the first problem gets a toast and
     * focus.
     */
    private boolean doLogin() {
        String email = emailTextField.getText().toString();
        String password = passwordTextField.getText().toString();
        if (email.isEmpty()) {
            Toast.makeText(getActivity(), R.string.login_email_empty, Toast.LENGTH_SHORT).show();
            emailTextField.requestFocus();
        } else if (password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.login_password_empty, Toast.LENGTH_SHORT).show();
            passwordTextField.requestFocus();
        } else {
            String inputURL = serverTextField.getText().toString();
            if (inputURL.toLowerCase(Locale.getDefault()).contains("http") && // to manage both http and https and also prevent crashes
                    inputURL.lastIndexOf("/") >= 10) {
                // The shared URL is replaced only when the typed one differs from the current API
                // URL.
                if (!ValtarenNetworkManager.SERVER_API_URL().equals(inputURL)) {
                    ValtarenNetworkManager.setUrl(inputURL);
                }
                hideKeyboard();
                showProgressDialog(null);
                isSigning = true;
                ValtarenNetworkManager.getInstanceSharedManager().loginWithEmailPassword(email, password,false, new ResponseListener(getActivity()) {
                    @Override
                    public void onResponse(NetworkManager.NetworkResult response) {
                        isSigning = false;
                        if (isAdded()) {
                            dismissProgressDialog();
                            // Yes in the dialog allows SSL, stores ALLOW_SSL as true and calls
                            // doLogin again, which reads the fields anew.
                            if (response.getResponseCode() == NetworkManager.NetworkResult.SSL_ERROR) {
                                String title = getString(R.string.ssl_error_title);
                                String message = getString(R.string.ssl_error_text);
                                Drawable icon = getResources().getDrawable(android.R.drawable.ic_dialog_alert);
                                ConfirgmDialog.newInstance(title, message, icon, new ConfirgmDialog.ConfigDialogListener() {

                                    @Override
                                    public void configDialogYes(DialogInterface dialog) {
                                        ValtarenNetworkManager.getInstanceSharedManager().allowSSL();
                                        SharedPreferences settings = PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE);
                                        settings.edit().putBoolean("ALLOW_SSL", true).apply();
                                        doLogin();
                                    }

                                    @Override
                                    public void configDialogNo(DialogInterface dialog) {

                                        dialog.dismiss();
                                    }
                                }).show(getActivity().getSupportFragmentManager(), null);
                            } else if (response.getResponseCode() == 307) {
                                try {
                                    JSONObject result = new JSONObject(response.getResponseString());
                                    String samlUrl = result.optString("redirectUrl", "");
                                    String succesUrl = result.optString("successUrl", "");
                                    String errorUrl = result.optString("loginUrl", "");

                                    if (samlUrl.length() > 0 && succesUrl.length() > 0 && errorUrl.length() > 0) {
                                        if (mLoginResultListner != null) {
                                            mLoginResultListner.samlLogin(succesUrl, errorUrl, samlUrl);
                                        }

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                if (mLoginResultListner != null) {
                                    mLoginResultListner.loginDoneWithSuccess(response.isSucces(), response.getErrorMessage());
                                }
                            }
                        }

                    }
                });
                return true;
            } else {
                Toast.makeText(getActivity(), R.string.login_server_url, Toast.LENGTH_SHORT).show();
                serverTextField.requestFocus();
            }
        }
        return false;
    }


}

/*
 * Hosts a JavaScript-enabled WebView that opens the SAML URL and watches each page start. A URL
 * beginning with the success prefix has its cookies scanned for JSESSIONID, which becomes the
 * stored SAML credentials; the code then sets WAS_LOGGED in the ValtarenCore preferences, starts
 * home and finishes. A URL beginning with the error prefix shows a toast and finishes. The three
 * setters must run before the view is created, since loadUrl uses samlUrl right away.
 */
package core.primadesk.com.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import core.primadesk.com.PrimadeskCoreApplication;
import core.primadesk.com.R;
import core.primadesk.com.user.Credentials;
import core.primadesk.com.user.UserMgr;

/**
 * The SAML sign-in page. Reaching the success URL turns the session cookie into the user's SAML
 * credentials and opens home; reaching the error URL goes back to login.
 */
public class SamlWebFragment extends BaseFragment {

    /**
     * The app's home screen, opened as HomeActivity.getHomeActivity(context, HomeActivity.HOME) does.
     */
    private static final String HOME_ACTIVITY = "com.valtaren.primadeskenterprise.activities.HomeActivity";

    private String samlUrl;
    private String succesUrl;
    private String errorUrl;

    public void setSamlUrl(String samlUrl) {
        this.samlUrl = samlUrl;
    }

    public void setSuccesUrl(String succesUrl) {
        this.succesUrl = succesUrl;
    }

    public void setErrorUrl(String errorUrl) {
        this.errorUrl = errorUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps the three URLs, held only in fields, across configuration
        // changes.
        setRetainInstance(true);
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This is a prefix test, so a success URL followed by a query string still
                // matches; a null prefix turns that branch off.
                if (succesUrl != null && url.startsWith(succesUrl)) {
                    // Cookies are read for the URL about to load, at page start, before its
                    // content is shown.
                    signedIn(CookieManager.getInstance().getCookie(url));
                } else if (errorUrl != null && url.startsWith(errorUrl)) {
                    Toast.makeText(getActivity(), R.string.saml_login_error, Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            }
        });
        webView.loadUrl(samlUrl);
        return webView;
    }

    private void signedIn(String cookies) {
        // A null cookie string becomes empty, which splits into one empty piece that fails the
        // length check, so nothing happens and the page keeps loading.
        for (String cookie : (cookies == null ? "" : cookies).split(";")) {
            // Limit 2 keeps any '=' inside the value: "JSESSIONID=ab=c" gives the name JSESSIONID
            // and the value "ab=c".
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("JSESSIONID")) {
                Credentials credentials = Credentials.makeSamlCredentials("JSESSIONID", pair[1]);
                UserMgr.getInstance().setCredentials(credentials);
                PrimadeskCoreApplication.getAppContext().getSharedPreferences("ValtarenCore", Context.MODE_PRIVATE).edit()
                        .putBoolean("WAS_LOGGED", true).apply();
                startActivity(new Intent().setClassName(getActivity(), HOME_ACTIVITY).putExtra("content_type", 0));
                getActivity().finish();
                // Only the first JSESSIONID cookie is used; returning stops the loop, so home is
                // started once.
                return;
            }
        }
    }
}

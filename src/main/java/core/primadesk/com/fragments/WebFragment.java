/*
 * Shows a JavaScript-enabled WebView loading the URL that its delegate returns. The delegate is
 * either set explicitly or, if none is set by attach time, taken from the host activity when that
 * activity implements GetURLDelegate. With no delegate or a null URL, the view stays blank.
 */
package core.primadesk.com.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web page: the URL that its delegate gives.
 */
public class WebFragment extends BaseFragment {

    public interface GetURLDelegate {
        String getUrlToLoad();
    }

    private GetURLDelegate mUrlDelegate;

    public void setUrlDelegate(GetURLDelegate urlDelegate) {
        this.mUrlDelegate = urlDelegate;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An explicitly set delegate wins over the activity.
        if (mUrlDelegate == null && activity instanceof GetURLDelegate) {
            mUrlDelegate = (GetURLDelegate) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view rather than handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // getUrlToLoad is called twice, once for the check and once for the load, so it should
        // return the same value both times.
        if (mUrlDelegate != null && mUrlDelegate.getUrlToLoad() != null) {
            webView.loadUrl(mUrlDelegate.getUrlToLoad());
        }
        return webView;
    }
}

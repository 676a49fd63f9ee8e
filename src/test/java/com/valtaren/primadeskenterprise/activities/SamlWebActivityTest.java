/*
 * Covers SamlWebActivity's two outcomes, success and failure. setUp starts a fresh process and
 * asks the network manager's loginSaml for the SAML URLs. It builds the activity from successUrl,
 * loginUrl and redirectUrl, then takes the WebView from the fragment in
 * R.id.container_webactivity.
 */
package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.TestSupport.Answer;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.provider.DocumentAccount;
import core.primadesk.com.user.UserMgr;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric's WebView fetches no pages: the tests play the browser's part, handing the page's
 * client the URLs and cookie that the stand-in sign-in page gives.
 */
@RunWith(RobolectricTestRunner.class)
public class SamlWebActivityTest {

    private JSONObject urls;
    private SamlWebActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        Answer<Object> saml = new Answer<Object>();
        ValtarenNetworkManager.getInstanceSharedManager().loginSaml(false, saml);
        // take blocks until the callback answers; the response is JSON carrying the three URLs.
        urls = new JSONObject(saml.take().getResponseString());
        activity = Robolectric.buildActivity(SamlWebActivity.class, SamlWebActivity.getWebIntent(RuntimeEnvironment.getApplication(),
                urls.getString("successUrl"), urls.getString("loginUrl"), urls.getString("redirectUrl"))).setup().get();
        webView = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container_webactivity).getView();
    }

    @Test
    public void successUrlTurnsTheSessionCookieIntoSamlCredentialsAndOpensHome() throws Exception {
        // The page first loaded is redirectUrl.
        assertEquals(urls.getString("redirectUrl"), shadowOf(webView).getLastLoadedUrl());
        HttpURLConnection signIn = (HttpURLConnection) new URL(urls.getString("redirectUrl") + "?email=saml.user@example.com").openConnection();
        // Redirects are turned off so the 307 answer's Location and Set-Cookie headers can be
        // read.
        signIn.setInstanceFollowRedirects(false);
        assertEquals(307, signIn.getResponseCode());
        String successUrl = signIn.getHeaderField("Location");
        // Stores the session cookie under the success URL before the page start is reported.
        CookieManager.getInstance().setCookie(successUrl, signIn.getHeaderField("Set-Cookie"));

        shadowOf(webView).getWebViewClient().onPageStarted(webView, successUrl, null);

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
        assertTrue(UserMgr.getInstance().getCredentials().isSaml());
        // A request for the account list succeeds, so the SAML credentials are accepted by the
        // server.
        Answer<ArrayList<DocumentAccount>> accounts = new Answer<>();
        ValtarenNetworkManager.getInstanceSharedManager().getUserDocumentAccounts(false, accounts);
        assertTrue(accounts.take().isSucces());
    }

    @Test
    public void errorUrlGoesBackToLoginWithAMessage() throws Exception {
        // A page start at loginUrl counts as a failed sign-in: it shows a toast and finishes the
        // activity.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, urls.getString("loginUrl"), null);

        TestSupport.toastShows("SAML sign-in failed");
        assertTrue(activity.isFinishing());
    }
}

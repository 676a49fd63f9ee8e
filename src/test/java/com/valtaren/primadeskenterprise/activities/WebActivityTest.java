/*
 * Checks that WebActivity loads the URL its intent carries. It also checks that an expired account
 * leads from DocumentsActivity to a renewal URL, and that once the URL is requested the account's
 * documents can be listed again.
 */
package com.valtaren.primadeskenterprise.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.TestSupport;
import core.primadesk.com.provider.DocumentAccount;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        TestSupport.signUp();
    }

    @Test
    public void loadsTheUrlItWasGiven() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                WebActivity.getWebIntent(RuntimeEnvironment.getApplication(), "https://www.valtaren.com/")).setup().get();

        // The WebView is the view of the fragment in container_webactivity; its shadow records the
        // last URL passed to loadUrl.
        WebView webView = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.container_webactivity).getView();
        assertEquals("https://www.valtaren.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void expiredAccountOffersItsRenewalPageWhichRenewsIt() throws Exception {
        DocumentAccount myDocuments = TestSupport.accounts().get(2);
        TestSupport.upload(myDocuments.getFullPath() + "/", "plan.txt", "p");
        // Marks My Documents expired on the test server, so opening it shows an alert offering
        // renewal.
        TestSupport.server().expire(myDocuments.getId());
        DocumentsActivity documents = Robolectric.buildActivity(DocumentsActivity.class,
                new Intent().putExtra("PARENT_OBJECT", myDocuments)).setup().get();

        TestSupport.shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click so that the start of the web activity is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();

        String renewal = shadowOf(documents).getNextStartedActivity().getStringExtra(WebActivity.WEB_ACTIVITY_URL);
        // Expected form: the server's base URL, then renew/, the account id and ?mobile=true.
        assertEquals(TestSupport.server().url() + "renew/" + myDocuments.getId() + "?mobile=true", renewal);
        // the browser's part: Robolectric's WebView loads no page
        assertEquals(200, ((HttpURLConnection) new URL(renewal).openConnection()).getResponseCode());
        DocumentsActivity renewed = DocumentsActivityTest.open(myDocuments);
        // Polls until plan.txt, uploaded before the expiry, is listed again through a freshly
        // opened DocumentsActivity.
        TestSupport.idleUntil(() -> DocumentsActivityTest.names(renewed).contains("plan.txt"));
    }
}

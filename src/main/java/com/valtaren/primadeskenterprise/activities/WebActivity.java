/*
 * Displays a web page in a WebFragment. getWebIntent packs the URL into an extra, onCreate copies
 * it into url, and the fragment reads it back through getUrlToLoad. The fragment is only created
 * when none exists under WEB_TAG.
 */
package com.valtaren.primadeskenterprise.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valtaren.primadeskenterprise.R;

import core.primadesk.com.activities.BaseActivity;
import core.primadesk.com.fragments.WebFragment;

public class WebActivity extends BaseActivity implements WebFragment.GetURLDelegate {

    public static final String HELP = "https://support.helpdesk.example";
    public static final String FEEDBACK_URL = "https://www.company.example/";
    public static final String TERMS_AND_CONDITIONS = "https://www.company.example/";
    public static final String WEB_ACTIVITY_URL = "WEB_ACTIVITY_URL";

    private static final String WEB_TAG = "WEB_TAG";
    /**
     * Starts empty but is overwritten by getStringExtra, which yields null when the intent carries
     * no URL extra.
     */
    private String url = "";

    /**
     * Callers should use this to build the launch intent so the URL ends up under the key onCreate
     * reads.
     */
    public static Intent getWebIntent(Context c, String url) {
        Intent intent = new Intent(c, WebActivity.class);
        intent.putExtra(WEB_ACTIVITY_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        if (getIntent() != null) {
            url = getIntent().getStringExtra(WEB_ACTIVITY_URL);
        }


        final Fragment curFragment = getSupportFragmentManager().findFragmentByTag(WEB_TAG);
        if (curFragment == null) {
            WebFragment webFragment = new WebFragment();
            webFragment.setUrlDelegate(this);
            // The delegate is set before the commit so the fragment can ask for the URL as soon as
            // it attaches.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_webactivity, webFragment, WEB_TAG).commit();
        }
    }

    @Override
    public String getUrlToLoad() {
        return url;
    }



}
